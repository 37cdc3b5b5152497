/*
 * Turns a list of MenuItem objects into RecyclerView rows inflated from item_menu_item. Each bind
 * copies the item's icon, title and subtitle into a cached view holder. The item's arrow flag
 * decides two things together: whether the arrow shows, and whether the row gets the item's click
 * listener. setItems only replaces the list reference and calls no notify method, so the caller
 * refreshes the RecyclerView.
 */
package com.obdalor.cn.UI.WatchManager;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;

import java.util.List;

public class MenuItemAdapter extends RecyclerView.Adapter<MenuItemAdapter.MenuItemViewHolder> {

    private List<MenuItem> items;

    public MenuItemAdapter(List<MenuItem> items) {
        this.items = items;
    }

    @Override
    public MenuItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_menu_item, parent, false);
        MenuItemViewHolder holder = new MenuItemViewHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(MenuItemViewHolder holder, int position) {
        MenuItem info = items.get(position);
        // With an icon resource of 0 the ImageView is left untouched, so a reused holder keeps
        // whatever image it showed last.
        if (info.getIconRes() != 0)
            holder.icon.setImageResource(info.getIconRes());
        holder.titleView.setText(info.getTitle());
        holder.subtitleView.setText(info.getSubtitle());
        // The listener is cleared to null in the else branch so a reused holder does not keep the
        // click handler of the row it showed before.
        if (info.isShowArrow()) {
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.itemView.setOnClickListener(info.getClickListener());
        } else {
            holder.arrowView.setVisibility(View.GONE);
            holder.itemView.setOnClickListener(null);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows instead of throwing.
        return items == null ? 0 : items.size();
    }

    public void setItems(List<MenuItem> items) {
        this.items = items;
    }

    /**
     * Looks the four child views up once per inflated row so onBindViewHolder does no findViewById
     * calls.
     */
    public class MenuItemViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView titleView;
        TextView subtitleView;
        ImageView arrowView;

        public MenuItemViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            titleView = (TextView) itemView.findViewById(R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            arrowView = (ImageView) itemView.findViewById(R.id.arrow);
        }

    }


}
