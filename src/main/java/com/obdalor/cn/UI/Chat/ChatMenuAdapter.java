/*
 * Binds a list of ChatMenuItem objects to RecyclerView tiles inflated from item_chat_menu. Each
 * holder caches its icon and title views once. Binding then copies the item's drawable id, title
 * and listener onto the recycled holder.
 */
package com.obdalor.cn.UI.Chat;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;

import java.util.List;

/**
 * Tiles of the chat media panel: each shows its item's icon (the item id is a drawable) and title,
 * and a tap runs the item's click listener.
 */
public class ChatMenuAdapter extends RecyclerView.Adapter<ChatMenuAdapter.MenuViewHolder> {
    private List<ChatMenuItem> items;

    public ChatMenuAdapter(List<ChatMenuItem> items) {
        this.items = items;
    }

    /**
     * This only swaps the list reference. Rows are not redrawn until the adapter is notified, for
     * example with notifyDataSetChanged.
     */
    public void setItems(List<ChatMenuItem> items) {
        this.items = items;
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_chat_menu, parent, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        ChatMenuItem item = items.get(position);
        // The item id is passed straight to setImageResource, so it must be a valid drawable
        // resource id.
        holder.icon.setImageResource(item.getItemId());
        holder.title.setText(item.getTitle());
        // Holders are recycled, so each bind replaces the listener left by the row's previous
        // item.
        holder.itemView.setOnClickListener(item.getClickListener());
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before any items are given.
        return items == null ? 0 : items.size();
    }

    static class MenuViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView title;

        MenuViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.iv_chat_menu_icon);
            title = (TextView) itemView.findViewById(R.id.tv_chat_menu_title);
        }
    }
}
