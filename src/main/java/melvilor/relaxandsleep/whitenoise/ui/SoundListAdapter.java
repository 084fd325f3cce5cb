/*
 * Fills a grid with sound cards plus up to two kinds of ad slot. setItems copies the sounds and,
 * when MixManager's loadAd returns true, inserts a house-ad entry (a MixSound of type -1) drawn by
 * AdViewHolder. showAd separately inserts a null entry, which SoundViewHolder renders as a
 * native-ad placeholder. Card taps and action-icon taps go to SoundActionListener, and moveItem
 * reorders cards, swaps their stored order values and saves them through MixManager.
 * getItemViewType, refreshItem and moveItem check for the null entry.
 */
package melvilor.relaxandsleep.whitenoise.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obrobex.baseadlib.util.AdTracker;
import com.obrobex.zjad.AppAd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import melvilor.relaxandsleep.whitenoise.R;
import melvilor.relaxandsleep.whitenoise.adviews.NativeAdManager;
import melvilor.relaxandsleep.whitenoise.base.data.model.MixSound;
import melvilor.relaxandsleep.whitenoise.analytics.Analytics;
import melvilor.relaxandsleep.whitenoise.ads.AdConfig;
import melvilor.relaxandsleep.whitenoise.notification.MixManager;
import melvilor.relaxandsleep.whitenoise.util.DisplayUtils;
import melvilor.relaxandsleep.whitenoise.util.link.ExternalLauncher;
import melvilor.relaxandsleep.whitenoise.util.image.ImageLoader;
import melvilor.relaxandsleep.whitenoise.utils.log.Logger;

public class SoundListAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;

    private Context context;
    /**
     * The adapter's own list: setItems clears and refills it rather than keeping the caller's
     * list. Besides sounds it may hold the type -1 ad entry and a null native-ad slot.
     */
    private List<MixSound> items = new ArrayList<>();

    private SoundActionListener listener;

    interface SoundActionListener {
        void onSoundSelected(MixSound sound);

        void onSoundAction(MixSound sound);
    }

    public SoundListAdapter(Context context, SoundActionListener itemActionListener) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        listener = itemActionListener;
    }


    /**
     * Records whether showAd has already inserted the null slot. setItems resets it because
     * clearing items drops that slot too.
     */
    private boolean adPlaced = false;

    public void setItems(final List<MixSound> data) {
        adPlaced = false;
        items.clear();
        items.addAll(data);
        // Adds the house ad only when MixManager's loadAd returns true for this refill.
        if (MixManager.getInstance(context).loadAd(context)) {
            addAdItem();
        }

        notifyDataSetChanged();
    }

    public void addAdItem() {
        MixSound ad = new MixSound();
        ad.setType(-1);
        // Puts the ad at the configured 1-based position, or at the end if the list is shorter.
        // Example: position 4 with 6 sounds inserts at index 3, making it the 4th card; with 2
        // sounds it is appended at index 2.
        if (items.size() < AdConfig.getFeatureAdPosition()) {
            items.add(ad);
        } else {
            items.add(AdConfig.getFeatureAdPosition() - 1, ad);
        }
    }

    public void removeAdItem() {
        // Removes the first null slot, then in a second pass the first type -1 entry. The second
        // loop skips nulls, so getType is never called on one.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null) {
                items.remove(i);
                break;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == null || items.get(i).getType() != -1) {

            } else {
                items.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }


    public void showAd() {
        Logger.log("showAD");
        // Once the slot is placed, later calls only rebind the existing null slot so the native ad
        // can refresh. The first call inserts it at index 3 when there are more than 3 entries,
        // and otherwise at the end. Example: 5 entries put it at index 3 and raise the count to 6.
        if (adPlaced) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == null) {
                    notifyItemChanged(i);
                    break;
                }
            }
        } else {
            adPlaced = true;
            if (items.size() > 3) {
                items.add(3, null);
            } else {
                items.add(null);
            }
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public int getItemViewType(int position) {
        MixSound data = items.get(position);
        // Type 2 is the house-ad card. Sounds and the null native-ad slot both use type 1, so they
        // share SoundViewHolder.
        if (data != null&&data.getType() == -1) {
            return 2;
        } else {
            return 1;
        }
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 2) {
            AdViewHolder adHolder = (AdViewHolder) holder;
            ViewGroup.LayoutParams lp = adHolder.root.getLayoutParams();
            // Card width is half of 85% of the screen width, and height is 0.833 of that width.
            // For a 1080 px wide screen that gives 459 by 382 px.
            int size = (int) (DisplayUtils.getScreenWidth(context) * 0.85 / 2);
            lp.width = size;
            lp.height = (int) (size * 0.833);
            // The card root is made visible from the Runnable passed to the rounded image load.
            ImageLoader.loadRoundedImage(context, 2131231043, adHolder.backgroundImage, DisplayUtils.dpToPx(context, 7), new Runnable() {
                @Override
                public void run() {
                    adHolder.root.setVisibility(View.VISIBLE);
                }
            });
            final AppAd ad = MixManager.getInstance(context).getAdObject();
            // Without an ad object the card keeps its size but gets no text, icon or click handler
            // here.
            if (ad != null) {
                ImageLoader.load(context, ad.appIcon, adHolder.logoImage);
                adHolder.titleText.setText(ad.appName);
                adHolder.bodyText.setText(ad.appDes);
                adHolder.bannerText.setText(ad.action);
                // A tap logs an analytics event naming the package, opens the market URL and
                // records the tap with AdTracker.
                adHolder.root.setOnClickListener(v -> {
                    Analytics.logEvent(context, "点击 " + ad.packageName);
                    ExternalLauncher.open(context, ad.marketUrl);
                    AdTracker.track(context, ad.packageName, 3);
                });
            }
        } else {
            SoundViewHolder soundHolder = (SoundViewHolder) holder;
            if (items.get(position) == null) {
                ViewGroup.LayoutParams lp = soundHolder.placeholder.getLayoutParams();
                int size = (int) (DisplayUtils.getScreenWidth(context) * 0.85 / 2);
                lp.width = size;
                lp.height = (int) (size * 0.833);
                soundHolder.placeholder.setVisibility(View.VISIBLE);
                soundHolder.content.setVisibility(View.GONE);
                // Subscribers get the sized placeholder with no native ad shown in it.
                if (MixManager.getInstance(context).hasSubscription()) {

                } else {
                    NativeAdManager.getInstance().showAd((Activity) context, soundHolder.adContainer);
                }
                // Clears any click handler left from a sound this recycled holder showed earlier.
                soundHolder.root.setOnClickListener(null);
            } else {
                ViewGroup.LayoutParams lp = soundHolder.content.getLayoutParams();
                int size = (int) (DisplayUtils.getScreenWidth(context) * 0.85 / 2);
                lp.width = size;
                lp.height = (int) (size * 0.833);

                // Reads the item through the holder's current position rather than the bound one,
                // and returns early when that position is -1 or past the end.
                int itemPosition = holder.getAdapterPosition();
                if (itemPosition < 0 || itemPosition >= items.size()) {
                    return;
                }
                final MixSound item = items.get(itemPosition);

                // The overlay is hidden here and shown again by the image-load Runnable, so a
                // recycled holder does not show its overlay before the new cover.
                soundHolder.overlay.setVisibility(View.GONE);
                soundHolder.placeholder.setVisibility(View.GONE);
                soundHolder.content.setVisibility(View.VISIBLE);

                ImageLoader.loadRoundedImage(context, item.getImage(), soundHolder.coverImage, DisplayUtils.dpToPx(context, 7), new Runnable() {
                    @Override
                    public void run() {
                        soundHolder.overlay.setVisibility(View.VISIBLE);
                    }
                });
                soundHolder.titleText.setText(item.getName());

                soundHolder.badge.setVisibility(item.getStatus() == 1 ? View.VISIBLE : View.GONE);

                boolean premium = item.isPremium();
                boolean purchased = item.isPurchased(context);
                boolean canAdd = item.getStatus() == 1;

                // Premium or purchased sounds show an icon that selects the sound: one icon for
                // purchased, another for premium but not purchased. Otherwise, status 1 shows an
                // icon that triggers onSoundAction, and any other status hides the icon. Every
                // branch sets visibility, so a recycled holder never keeps a stale icon state.
                if (premium || purchased) {
                    soundHolder.actionButton.setVisibility(View.VISIBLE);
                    if (purchased) {
                        soundHolder.actionButton.setImageResource(2131231048);
                    } else {
                        soundHolder.actionButton.setImageResource(2131231139);
                    }
                    soundHolder.actionButton.setOnClickListener(v -> {
                        if (listener != null) {
                            listener.onSoundSelected(item);
                        }
                    });
                } else {
                    if (canAdd) {
                        soundHolder.actionButton.setVisibility(View.VISIBLE);
                        soundHolder.actionButton.setImageResource(2131231136);
                        soundHolder.actionButton.setClickable(true);
                        soundHolder.actionButton.setOnClickListener(v -> {
                            if (listener != null) {
                                listener.onSoundAction(item);
                            }
                        });
                    } else {
                        soundHolder.actionButton.setVisibility(View.GONE);
                    }
                }

                soundHolder.root.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onSoundSelected(item);
                    }
                });
            }


        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        if (viewType == 2) {
            // Type 2 inflates the ad layout. Anything else, including the null slot, gets the
            // sound card layout.
            return new AdViewHolder(inflater.inflate(2131492958, parent, false));
        }
        return new SoundViewHolder(inflater.inflate(2131492959, parent, false));
    }

    class SoundViewHolder extends RecyclerView.ViewHolder {
        View root;
        View placeholder;
        View content;
        ImageView coverImage;
        View overlay;
        TextView titleText;
        View badge;
        ImageView actionButton;
        LinearLayout adContainer;

        public SoundViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            placeholder = itemView.findViewById(R.id.item_audio_track_title_placeholder);
            content = itemView.findViewById(R.id.item_feature);
            adContainer = itemView.findViewById(R.id.item_audio_track_ad);
            coverImage = itemView.findViewById(R.id.item_feature_image);
            overlay = itemView.findViewById(R.id.item_feature_overlay);
            titleText = itemView.findViewById(R.id.item_feature_title);
            badge = itemView.findViewById(R.id.item_feature_icon_background);
            actionButton = itemView.findViewById(R.id.item_feature_icon);
        }
    }

    class AdViewHolder extends RecyclerView.ViewHolder {

        View root;
        ImageView backgroundImage;
        ImageView logoImage;
        TextView titleText;// title
        TextView bodyText; //中间文案
        TextView bannerText; // banner

        public AdViewHolder(View itemView) {
            super(itemView);
            root = itemView.findViewById(R.id.item_feature);
            backgroundImage = itemView.findViewById(R.id.item_feature_image);
            logoImage = itemView.findViewById(R.id.logo_area_logo);
            titleText = itemView.findViewById(R.id.title_area_title);
            bodyText = itemView.findViewById(R.id.text_area_text);
            bannerText = itemView.findViewById(R.id.banner_area_banner);
        }
    }

    public void refreshItem(int itemId) {

        // Skips null slots, which have no id, and rebinds only the first matching id.
        for (int i = 0, size = items.size(); i < size; i++) {
            if (items.get(i) == null) {
                continue;
            }
            if (items.get(i).getId() == itemId) {
                notifyItemChanged(i);
                break;
            }
        }
    }

    public void moveItem(int fromPosition, int toPosition) {
        // Moves the item one step at a time. At each step it swaps the item's stored order with
        // the neighbour's, but only for a non-null neighbour whose id is at least 0. Null slots
        // and negative ids still shift in the list without exchanging order values. Example:
        // moving 1 to 3 swaps indexes 1-2, then 2-3, exchanging order with the items that were at
        // 2 and 3.
        MixSound moved = items.get(fromPosition);
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                MixSound neighbour = items.get(i + 1);
                Collections.swap(items, i, i + 1);
                if (moved != null && neighbour != null && neighbour.getId() >= 0) {
                    moved.swapOrder(neighbour);
                }
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                MixSound neighbour = items.get(i - 1);
                Collections.swap(items, i, i - 1);
                if (moved != null && neighbour != null && neighbour.getId() >= 0) {
                    moved.swapOrder(neighbour);
                }
            }
        }

        // Notifies before persisting the new order through saveMixOrders.
        notifyItemMoved(fromPosition, toPosition);
        MixManager.getInstance(context).saveMixOrders(context);

    }
}
