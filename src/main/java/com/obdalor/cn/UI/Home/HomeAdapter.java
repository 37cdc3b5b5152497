/*
 * Builds the rows of a RecyclerView menu from a shared list of MenuItem objects. getItemViewType
 * uses each item's display mode as the view type, and onCreateViewHolder turns that type into one
 * of five holder classes, each with its own layout. onBindViewHolder then checks which holder
 * class it got and copies the item's title, hint, icon, checked flag and click listener into that
 * holder's views. The list is held by reference, so the owner changes it and then calls the
 * adapter's notify methods.
 */
package com.obdalor.cn.UI.Home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;

import java.util.List;

/**
 * HomeFragment3的适配器, 用于展示功能列表
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used only as the context for Glide loads in onBindViewHolder; the layouts are inflated from
     * the parent's context instead.
     */
    private Context context;
    /**
     * The same list object the caller passed in, so changes the caller makes later show up here
     * once it notifies the adapter.
     */
    private List<MenuItem> items;

    public HomeAdapter(Context context, List<MenuItem> modes) {
        this.context = context;
        this.items = modes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Display modes 0, 1, 3 and 4 each get their own layout, and every other value, including
        // 2, falls back to the image-text row. Each layout is inflated with attachToRoot false
        // because RecyclerView attaches the row view itself.
        switch (viewType) {
            case 0:
                return new TextHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_text, parent, false));
            case 1:
                return new AvatarHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_avatar, parent, false));
            case 3:
                return new ButtonHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_button, parent, false));
            case 4:
                return new SpaceHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_spacer, parent, false));
            default:
                return new ImageTextHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_imagetext, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Rows are recycled, so each text branch writes an empty string when the field is empty;
        // otherwise a reused row would still show the text of the item it last held.
        MenuItem item = items.get(position);
        if (holder instanceof TextHolder) {
            TextHolder textHolder = (TextHolder) holder;
            if (textHolder.text != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    ((TextHolder) holder).text.setText(items.get(position).getTitle());
                } else {
                    ((TextHolder) holder).text.setText("");
                }
            }
            // Text rows get no click action.
            textHolder.itemView.setOnClickListener(null);
        } else if (holder instanceof AvatarHolder) {
            AvatarHolder avatarHolder = (AvatarHolder) holder;
            if (avatarHolder.avatar != null) {
                // The item's subtitle is the image source for the avatar, while its hint fills the
                // subtitle text view. With no subtitle, the default watch drawable is loaded
                // instead.
                if (!TextUtils.isEmpty(item.getSubtitle())) {
                    GlideImageLoader.with(context)
                            .load(item.getSubtitle())
                            .placeholder(2131231042)
                            .error(R.drawable.watch_default).into(avatarHolder.avatar);
                } else {
                    GlideImageLoader.with(context).load(R.drawable.watch_default).into(avatarHolder.avatar);
                }
            }
            if (avatarHolder.title != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    avatarHolder.title.setText(items.get(position).getTitle());
                } else {
                    avatarHolder.title.setText("");
                }
            }
            if (avatarHolder.subtitle != null) {
                if (!TextUtils.isEmpty(item.getHint())) {
                    avatarHolder.subtitle.setText(items.get(position).getHint());
                } else {
                    avatarHolder.subtitle.setText("");
                }
            }
            avatarHolder.itemView.setOnClickListener(item.getClickListener());
        } else if (holder instanceof ImageTextHolder) {
            ImageTextHolder imageTextHolder = (ImageTextHolder) holder;
            // An icon resource id of 0 means the item has no icon, so no load is started.
            if (imageTextHolder.icon != null && item.getIconResId() != 0) {
                GlideImageLoader.with(context).load(item.getIconResId()).into(imageTextHolder.icon);
            }
            if (imageTextHolder.title != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    imageTextHolder.title.setText(items.get(position).getTitle());
                } else {
                    imageTextHolder.title.setText("");
                }
            }
            if (imageTextHolder.subtitle != null) {
                if (!TextUtils.isEmpty(item.getHint())) {
                    imageTextHolder.subtitle.setText(items.get(position).getHint());
                } else {
                    imageTextHolder.subtitle.setText("");
                }
            }
            // INVISIBLE rather than GONE keeps the badge's space, so the row's text doesn't shift
            // when the checked state changes.
            if (item.isChecked()) {
                imageTextHolder.badge.setVisibility(View.VISIBLE);
            } else {
                imageTextHolder.badge.setVisibility(View.INVISIBLE);
            }
            imageTextHolder.itemView.setOnClickListener(item.getClickListener());
        } else if (holder instanceof ButtonHolder) {
            ButtonHolder buttonHolder = (ButtonHolder) holder;
            // The click listener goes on the button itself, not on the whole row as in the avatar
            // and image-text branches.
            if (buttonHolder.button != null) {
                if (!TextUtils.isEmpty(item.getTitle())) {
                    buttonHolder.button.setText(item.getTitle());
                } else {
                    buttonHolder.button.setText("");
                }
                buttonHolder.button.setOnClickListener(item.getClickListener());
                // A nonzero badge count is applied as the button's background resource id; 0
                // leaves the layout's background as it is.
                if (item.getBadgeCount() != 0) {
                    buttonHolder.button.setBackgroundResource(item.getBadgeCount());
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows as an empty list instead of throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's display mode is the view type, so it must be one of the values
        // onCreateViewHolder handles or it gets the image-text layout.
        return items.get(position).getDisplayMode();
    }

    class TextHolder extends RecyclerView.ViewHolder {

        TextView text;

        public TextHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView.findViewById(R.id.item_text_text);
        }
    }

    /**
     * Looks up the same view ids as ImageTextHolder, but in the avatar layout. A view the layout
     * lacks stays null, and onBindViewHolder skips it.
     */
    class AvatarHolder extends RecyclerView.ViewHolder {

        RoundImageView avatar;
        TextView title;
        TextView subtitle;

        public AvatarHolder(View itemView) {
            super(itemView);
            avatar = (RoundImageView) itemView.findViewById(R.id.item_imagetext_icon);
            title = (TextView) itemView.findViewById(R.id.item_text_text);
            subtitle = (TextView) itemView.findViewById(R.id.item_text_subtext);
        }
    }

    class ImageTextHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView title;
        TextView subtitle;
        ImageView badge;

        public ImageTextHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.item_imagetext_icon);
            title = (TextView) itemView.findViewById(R.id.item_text_text);
            subtitle = (TextView) itemView.findViewById(R.id.item_text_subtext);
            badge = (ImageView) itemView.findViewById(R.id.item_imagetext_badge);
        }
    }

    class ButtonHolder extends RecyclerView.ViewHolder {

        Button button;

        public ButtonHolder(View itemView) {
            super(itemView);
            button = (Button) itemView.findViewById(R.id.button);
        }
    }

    /**
     * Spacer rows carry no data and fall through every branch of onBindViewHolder.
     */
    class SpaceHolder extends RecyclerView.ViewHolder {
        Space space;

        public SpaceHolder(View itemView) {
            super(itemView);
            space = (Space) itemView.findViewById(R.id.space);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) space.getLayoutParams();
            // The height is set once per holder from item_spacer_height. getDimension returns
            // pixels as a float and the cast truncates it, so 12.75 px becomes 12.
            params.height = (int) (itemView.getResources().getDimension(R.dimen.item_spacer_height));
            space.setLayoutParams(params);
        }
    }
}
