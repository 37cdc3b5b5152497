/*
 * Adapter for a flat list of ListItem rows, where rows flagged as headers use a header layout and
 * all others use an item layout, both supplied by the caller. Headers bind only a title, while
 * items bind a thumbnail, title, subtitle and badge. Each view is optional, because a layout
 * without that id leaves its field null. One selected position is tracked, and that row's view is
 * marked as selected. Click handling is wired when item holders are created, so the listener must
 * be set before the list first lays out its rows.
 */
package com.obdalor.cn.UI.Shared.RecyclerView;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;

import java.util.List;

/* view type 0 is a section header, 1 is a regular item */
public class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;



    private List<ListItem> items;

    private int headerLayoutRes;
    private int itemLayoutRes;
    /**
     * NO_POSITION (-1) means no row is selected, so at first every row binds as unselected.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;


    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;


    public SectionAdapter(Context context, List<ListItem> items, int headerLayoutRes, int itemLayoutRes) {
        this.context = context;
        this.items = items;
        this.headerLayoutRes = headerLayoutRes;
        this.itemLayoutRes = itemLayoutRes;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

        if (type == 0) {
            return new HeaderViewHolder(LayoutInflater.from(context)
                    .inflate(headerLayoutRes, viewGroup, false));
        } else {
            return new ItemViewHolder(LayoutInflater.from(context)
                    .inflate(itemLayoutRes, viewGroup, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ListItem item = items.get(position);

        // Branches on the holder class made in onCreateViewHolder, which matches the type
        // getItemViewType gave for this position.
        if (viewHolder instanceof HeaderViewHolder) {
            HeaderViewHolder holder = (HeaderViewHolder) viewHolder;

            if (holder.titleText != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    holder.titleText.setText(items.get(position).getTitle());
                } else {
                    // Holders are recycled, so empty text must be written explicitly or the
                    // previous row's title would remain.
                    holder.titleText.setText("");
                }
            }
        } else if (viewHolder instanceof ItemViewHolder) {
            ItemViewHolder holder = (ItemViewHolder) viewHolder;

            if (holder.thumbnail != null) {
                // A non-empty URL wins over the resource id, and with neither no image load is
                // issued for this row.
                if (TextUtils.isEmpty(item.getImageUrl())) {
                    if (item.getImageResId() != 0) {
                        GlideImageLoader.with(context).load(Integer.valueOf(item.getImageResId()))
                                .placeholder(2131231042)
                                .error(2131230981)
                                .into(holder.thumbnail);
                    }
                } else {

                    GlideImageLoader.with(context).load(item.getImageUrl())
                            .placeholder(2131231042)
                            .error(2131230981)
                            .into(holder.thumbnail);
                }
            }
            if (holder.titleText != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    holder.titleText.setText(items.get(position).getTitle());
                } else {
                    holder.titleText.setText("");
                }
            }
            if (holder.subtitleText != null) {
                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    holder.subtitleText.setText(items.get(position).getSubtitle());
                } else {
                    holder.subtitleText.setText("");
                }
            }
            if (holder.badge != null) {
                // GONE removes the badge from the layout rather than leaving an empty gap.
                if (item.isMarked()) {
                    holder.badge.setVisibility(View.VISIBLE);
                } else {
                    holder.badge.setVisibility(View.GONE);
                }
            }
        }
        // Applies to headers and items alike, and the explicit false clears the selected state a
        // recycled view may carry.
        if (position == selectedPosition) {
            viewHolder.itemView.setSelected(true);
        }
        else {
            viewHolder.itemView.setSelected(false);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as empty instead of throwing.
        if (items == null) {
            return 0;
        }
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (items.get(position).isHeader()) {
            return 0;
        } else {
            return 1;
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    /**
     * Rebinds both the previously selected row and the new one so the selected state moves from
     * one to the other.
     */
    public void setSelectedPosition(int position)
    {
        int oldSelection = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(oldSelection);
        notifyItemChanged(position);
    }

    /**
     * Header rows get no click or long-click handling, because only ItemViewHolder attaches
     * listeners.
     */
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;

        public HeaderViewHolder(View itemView) {
            super(itemView);


            titleText = (TextView) itemView.findViewById(R.id.text1);
        }
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        RoundImageView thumbnail;
        TextView titleText;
        TextView subtitleText;
        ImageView badge;

        public ItemViewHolder(View itemView) {
            super(itemView);
            // The listener is read once here, so holders created before setOnItemClickListener
            // never report clicks.
            if (clickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Passes the holder's current adapter position, which is NO_POSITION (-1)
                        // if the row is no longer in the adapter.
                        clickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }

            if (longClickListener != null) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return longClickListener.onItemLongClick(v, getAdapterPosition());
                    }
                });
            }



            thumbnail = (RoundImageView) itemView.findViewById(R.id.logo);
            titleText = (TextView) itemView.findViewById(R.id.text1);
            subtitleText = (TextView) itemView.findViewById(R.id.text2);
            badge = (ImageView) itemView.findViewById(R.id.badge);
        }
    }
}
