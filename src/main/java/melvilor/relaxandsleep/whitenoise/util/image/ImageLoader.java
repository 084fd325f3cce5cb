/*
 * Hands any model Glide accepts, such as a resource id, file or URL, to Glide for an image view,
 * either plainly or with corners rounded to a pixel radius. The rounded path adds a request
 * listener that only observes. It reports success through an optional callback and leaves Glide to
 * put the picture or the error into the view.
 */
package melvilor.relaxandsleep.whitenoise.util.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Loads pictures (a drawable id, a file, a URL...) into image views with Glide.
 */
public class ImageLoader {

    public static void load(Context context, Object model, ImageView imageView) {
        Glide.with(context).load(model).into(imageView);
    }

    /**
     * Loads with rounded corners; onLoaded (may be null) runs once the picture is ready.
     */
    public static void loadRoundedImage(Context context, Object model, ImageView imageView, int radiusPx,
                                        @Nullable final Runnable onLoaded) {
        // Glide.with ties the request to the context's lifecycle, and the RoundedCorners radius is
        // given in pixels, not dp.
        Glide.with(context).load(model)
                .transform(new RoundedCorners(radiusPx))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target,
                                                boolean isFirstResource) {
                        // Returning false lets Glide go on and handle the failure in the view as
                        // usual; the callback is not run on failure.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target,
                                                   DataSource dataSource, boolean isFirstResource) {
                        if (onLoaded != null) {
                            onLoaded.run();
                        }
                        // The callback runs before the drawable is set into the view, because
                        // returning false leaves that step to the target.
                        return false;
                    }
                })
                .into(imageView);
    }
}
