/*
 * Feeds a RecyclerView with rows, each showing colored text and running an optional click
 * listener. The ItemData list is held by reference. Each row is inflated from one layout and bound
 * by position, and the RecyclerView callbacks hand off to createItemHolder and bindHolder.
 */
package com.obdalor.cn.UI.Shared;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

public class ItemAdapter extends RecyclerView.Adapter {

    protected class ItemViewHolder extends RecyclerView.ViewHolder {
        private final TextView textView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            textView = (TextView) itemView.findViewById(2131297108);
        }
    }

    public static class ItemData {
        /**
         * newColor is passed to setTextColor as a color value, not as a resource id.
         */
        public ItemData(int newColor, String newText, View.OnClickListener listener) {
            color = newColor;
            text = newText;
            this.listener = listener;
        }

        int color;
        String text;
        View.OnClickListener listener;
    }

    private ArrayList<ItemData> items;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast always holds, because every holder is made by createItemHolder.
        bindHolder((ItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public ItemAdapter(ArrayList<ItemData> items) {
        this.items = items;
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the rows itself.
        return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(2131493019, parent, false));
    }

    public void bindHolder(final ItemViewHolder holder, final int position) {
        final ItemData data = items.get(position);
        holder.textView.setText(data.text);
        holder.textView.setTextColor(data.color);
        // A new listener is set on every bind, replacing the one left from the row's previous
        // position. Clicks do nothing when the item has no listener.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (data.listener != null) {
                    data.listener.onClick(v);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }
}
