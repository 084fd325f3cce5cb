/*
 * Adapts a ViewPager to a holder-style API. instantiateItem creates a holder for the position,
 * binds it, adds its view and returns that view as the page key. isViewFromObject matches that key
 * by identity, and destroyItem removes it. Holders are never reused, so every page is created
 * fresh.
 */
package melvilor.relaxandsleep.whitenoise.base.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

/**
 * Pager adapter written like a RecyclerView adapter: every page is a holder created and bound on
 * demand.
 */
public abstract class BaseRecyclerAdapter<VH extends BaseRecyclerAdapter.BaseViewHolder> extends PagerAdapter {

    public abstract VH onCreateViewHolder(ViewGroup parent, int position);

    public abstract void onBindViewHolder(VH holder, int position);

    public abstract int getItemCount();

    @Override
    public int getCount() {
        return getItemCount();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        VH holder = onCreateViewHolder(container, position);
        // The holder is bound before its view is added to the container.
        onBindViewHolder(holder, position);
        container.addView(holder.itemView);
        // The view itself is the key, which is why destroyItem can cast it back to View.
        return holder.itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Every page counts as changed, so notifyDataChanged rebuilds and rebinds them all.
     */
    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }

    public void notifyDataChanged() {
        // After this call the pager reads getCount again.
        notifyDataSetChanged();
    }

    public static class BaseViewHolder {
        public final View itemView;

        public BaseViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }
}
