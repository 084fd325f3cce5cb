/*
 * Lists MixPage names as labels and highlights exactly one selected row, starting at position 0. A
 * tap reports the position to the listener and moves the highlight; selectPosition moves it from
 * code without calling the listener. The highlight lives only in selectedPosition, so
 * onBindViewHolder repaints each row from that field.
 */
package melvilor.relaxandsleep.whitenoise.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import melvilor.relaxandsleep.whitenoise.R;

public class CategoryAdapter extends RecyclerView.Adapter {

    private LayoutInflater inflater;
    private List<MixPage> names;

    /**
     * Index into names that setItems does not reset. If a shorter list leaves it past the end, no
     * row is highlighted.
     */
    private int selectedPosition;

    private OnItemSelectedListener listener;

    interface OnItemSelectedListener {
        void onItemClick(int position);
    }

    public CategoryAdapter(Context context, List<MixPage> names, OnItemSelectedListener listener) {
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.names = names;
        selectedPosition = 0;
    }

    @Override
    public int getItemCount() {
        return names.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NameViewHolder nameViewHolder = (NameViewHolder) holder;
        nameViewHolder.label.setText(names.get(position).name);

        if (position == selectedPosition) {
            nameViewHolder.label.setBackgroundResource(2131231094);
        } else {
            nameViewHolder.label.setBackgroundResource(2131231095);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new NameViewHolder(inflater.inflate(2131492963, parent, false));
    }

    public void setItems(List<MixPage> items) {
        names = items;
        notifyDataSetChanged();
    }

    class NameViewHolder extends RecyclerView.ViewHolder {

        TextView label;

        public NameViewHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.category_name_item_label);
            // Uses the holder's current adapter position, which can be -1 during layout changes;
            // such taps are ignored. Example: with the selection at 0, a tap on row 2 gives 2 to
            // the listener, paints this label as selected at once, and rebinds row 0 to drop its
            // highlight. With no listener the selection does not move.
            itemView.setOnClickListener(v -> {
                int position = this.getAdapterPosition();
                if (position < 0 || position >= names.size()) {
                    return;
                }
                if (listener != null) {
                    listener.onItemClick(position);
                    int oldPosition = selectedPosition;
                    selectedPosition = position;
                    label.setBackgroundResource(2131231094);
                    notifyItemChanged(oldPosition);
                }
            });
        }
    }

    public void selectPosition(int position) {
        if (position < 0 || position >= names.size()) {
            return;
        }
        int old = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(old);
        notifyItemChanged(selectedPosition);
    }
}
