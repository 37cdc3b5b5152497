/*
 * Backs a RecyclerView that lists city names, each row with a text label and a check box that is
 * ticked only for the row whose position equals selectedIndex. Rows are inflated by
 * onCreateViewHolder and filled by onBindViewHolder, which hand off to createItemView and
 * bindItemView. A row click is passed to the caller's OnItemClickListener with that row's adapter
 * position.
 */
package com.obdalor.cn.UI.Map;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;

import java.util.List;

public class CityListAdapter extends RecyclerView.Adapter {
    private OnItemClickListener itemClickListener;
    private List<String> cities;
    private Context context;
    /**
     * Compared with each bound position in bindItemView; setSelectedIndex does not redraw any
     * rows, so the caller must notify the adapter for the check mark to move.
     */
    private int selectedIndex;

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public class CityViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        CheckBox checkBox;

        public CityViewHolder(View itemView) {
            super(itemView);
            // The click listener is read once, when the holder is created, so
            // setOnItemClickListener must be called before the list first lays out its rows;
            // holders made earlier never report clicks.
            if (itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // getAdapterPosition can return RecyclerView.NO_POSITION (-1) when the row
                        // is no longer bound to an item.
                        itemClickListener.onItemClick(view, getAdapterPosition());
                    }
                });
            }

            titleView = (TextView) itemView.findViewById(R.id.tv_city_description);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox_city);
            checkBox.setButtonDrawable(R.drawable.selector_download_select);
        }
    }

    public CityListAdapter(Context context, List<String> cities, int index) {
        this.context = context;
        this.cities = cities;
        selectedIndex = index;
    }

    public CityViewHolder createItemView(ViewGroup parent, int viewType) {
        return new CityViewHolder(LayoutInflater.from(this.context).inflate(R.layout.list_item_city_list, parent, false));
    }

    public void bindItemView(CityViewHolder holder, int position) {
        holder.titleView.setText(cities.get(position));
        holder.checkBox.setChecked(position == this.selectedIndex);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemView((CityViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }
}
