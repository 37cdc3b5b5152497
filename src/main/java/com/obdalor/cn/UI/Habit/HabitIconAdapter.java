/*
 * Lists the habits from HabitResources as rows with a name, an icon and either an add button or a
 * done mark. RecyclerView's create and bind callbacks pass straight to inflateViewHolder and
 * bindItem. Whether a habit counts as added is asked of the shared habit model by its localized
 * name at bind time. The click listener must be set before any holder is created, since a holder
 * wires its add button only if a listener exists at that moment.
 */
package com.obdalor.cn.UI.Habit;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

public class HabitIconAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * String resource ids of the habit names; its length sets the item count, so the icon array
     * may be shorter.
     */
    private int[] names;
    private int[] icons;
    private OnItemClickListener itemClickListener;

    public HabitIconAdapter(Context context) {
        this.context = context;

        names = HabitResources.nameResIds;
        icons = HabitResources.iconResIds;
    }

    public IconViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        IconViewHolder holder = new IconViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_habit_icon,
                                                                                                    parent,
                                                                                                    false));
        return holder;
    }

    public void bindItem(IconViewHolder holder, int position) {
        final String name = context.getString(names[position]);
        holder.titleView.setText(names[position]);
        // A position past the end of the icon array falls back to the default habit icon; for
        // example, position 5 with four icons uses the default.
        if (icons.length > position) {
            holder.iconView.setImageResource(icons[position]);
        } else {
            holder.iconView.setImageResource(R.drawable.habit_icon_default);
        }

        // Habits already added show the done icon instead of the add button
        if (AppManager.getInstance().getHabitModel().isHabitAdded(name)) {
            holder.doneIcon.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.GONE);
        } else {
            holder.doneIcon.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
        }
    }

    public void setItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * Gives the localized name for a position, the same string bindItem uses for the added check;
     * positions past the names array give an empty string.
     */
    public String getItemName(int position) {
        if (names.length > position)
            return context.getString(names[position]);
        return "";
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((IconViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return names.length;
    }

    protected class IconViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView titleView;
        TextView addButton;
        ImageView doneIcon;

        public IconViewHolder(View view) {
            super(view);

            iconView = (ImageView)view.findViewById(R.id.iconView);
            titleView = (TextView)view.findViewById(R.id.titleView);
            addButton = (TextView)view.findViewById(R.id.addButton);
            doneIcon = (ImageView)view.findViewById(R.id.doneIcon);
            // This is checked once per holder, at construction, so a listener set after holders
            // exist never reaches them. A click reports the holder's current adapter position.
            if (itemClickListener != null) {
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }
}
