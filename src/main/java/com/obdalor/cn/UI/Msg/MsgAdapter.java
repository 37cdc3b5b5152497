package com.obdalor.cn.UI.Msg;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Shared.RecyclerView.OnButtonClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemLongClickListener;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.Msg.MsgInfo;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.util.List;

/**
 * Shows a mixed list: BindRequestInfo items become bind-request rows (view type 0) and all other
 * items become message rows cast to MsgInfo, so the list must hold only these two types.
 */
public class MsgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Object> items;
    private Context context;
    /**
     * In mode 0 a bind row shows an arrow, and its unread dot follows the model's global
     * new-request flag. In other modes the row shows a status text or a cancel button, and the dot
     * is decided per request.
     */
    private int mode; // 0 或其他值，两种模式下绑定请求的显示方式不同

    /**
     * -1 means no row is highlighted; every bind compares its position against this value.
     */
    private int selectedPosition = -1;

    // 绑定请求按钮的监听
    private OnButtonClickListener agreeListener;
    private OnButtonClickListener refuseListener;
    private OnButtonClickListener cancelListener;

    // 条目点击和消息长按的监听
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /**
     * items may be null; getItemCount then reports 0. Listeners must be set before the first
     * holders are created, because each holder attaches click handlers only for listeners that are
     * already set at that moment.
     */
    public MsgAdapter(Context context, List<Object> items, int mode) {
        this.context = context;
        this.items = items;
        this.mode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType comes from getItemViewType, which returns 0 only for BindRequestInfo.
        if (viewType == 0) {
            return new BindRequestViewHolder(LayoutInflater.from(context).inflate(R.layout.item_bind_msg, parent, false));
        } else {
            return new MsgViewHolder(LayoutInflater.from(context).inflate(R.layout.item_msg, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Holders are recycled, so each branch below sets every toggled visibility, text and color
        // itself instead of relying on layout defaults.
        if (holder instanceof BindRequestViewHolder) {
            // 将item转为BindRequestInfo
            BindRequestInfo info = (BindRequestInfo) items.get(position);
            // Views are null-checked because findViewById returns null when the inflated layout
            // lacks that id.
            if (null != ((BindRequestViewHolder) holder).avatar) {
                ((BindRequestViewHolder) holder).avatar.setImageResource(R.drawable.avatar_watch_1);
            }
            if (null != ((BindRequestViewHolder) holder).timeText) {
                ((BindRequestViewHolder) holder).timeText.setText(info.getTime());
            }
            // 消息框头部显示关系
            if (null != ((BindRequestViewHolder) holder).relationText) {
                String relation = String.format(context.getString(R.string.msg_relation_holder), info.getRelation());
                ((BindRequestViewHolder) holder).relationText.setText(relation);
            }
            // 请求人的name，如果是自己发送，就显示“你”
            String userName;
            // The request counts as the user's own when its phone equals the logged-in user's
            // phone; info.getPhone() must not be null here.
            if (info.getPhone().equals(AppManager.getInstance().getUserModel().getUserInfo().getPhone())) {
                userName = context.getString(R.string.msg_request_sender_you);
                // 模式不同，主要区别是显示内容不同
                if (mode == 0) {
                    // 向别人发起的绑定请求
                    if (null != ((BindRequestViewHolder) holder).arrowIcon) {
                        ((BindRequestViewHolder) holder).arrowIcon.setVisibility(View.VISIBLE);
                    }
                    if (null != ((BindRequestViewHolder) holder).cancelButton) {
                        ((BindRequestViewHolder) holder).cancelButton.setVisibility(View.GONE);
                    }
                    if (null != ((BindRequestViewHolder) holder).statusText) {
                        ((BindRequestViewHolder) holder).statusText.setVisibility(View.GONE);
                    }
                } else {
                    if (null != ((BindRequestViewHolder) holder).arrowIcon) {
                        ((BindRequestViewHolder) holder).arrowIcon.setVisibility(View.GONE);
                    }
                    if (null != ((BindRequestViewHolder) holder).cancelButton) {
                        ((BindRequestViewHolder) holder).cancelButton.setVisibility(View.GONE);
                    }
                    if (null != ((BindRequestViewHolder) holder).statusText) {
                        ((BindRequestViewHolder) holder).statusText.setVisibility(View.VISIBLE);
                    }
                    // 自己发的请求，显示请求状态
                    if (null != ((BindRequestViewHolder) holder).statusText) {
                        // Own request outside mode 0: 0 is waiting (orange), 1 is agreed (green),
                        // 2 is refused (red).
                        int bindState = info.getBindState();
                        switch (bindState) {
                            case 0:
                                ((BindRequestViewHolder) holder).statusText.setText(R.string.msg_request_status_wait);
                                ((BindRequestViewHolder) holder).statusText.setTextColor(context.getResources().getColor(R.color.colorOrange));
                                break;
                            case 1:
                                ((BindRequestViewHolder) holder).statusText.setText(R.string.msg_request_status_agree);
                                ((BindRequestViewHolder) holder).statusText.setTextColor(context.getResources().getColor(R.color.colorGreen));
                                break;
                            case 2:
                                ((BindRequestViewHolder) holder).statusText.setText(R.string.msg_request_status_refuse);
                                ((BindRequestViewHolder) holder).statusText.setTextColor(context.getResources().getColor(R.color.colorRed));
                                break;
                        }
                    }
                }
            } else {
                userName = info.getUserName();
                // 模式不同，主要区别是显示内容不同
                if (mode == 0) {
                    // 别人向自己发送绑定请求
                    if (null != ((BindRequestViewHolder) holder).arrowIcon) {
                        ((BindRequestViewHolder) holder).arrowIcon.setVisibility(View.VISIBLE);
                    }
                    if (null != ((BindRequestViewHolder) holder).cancelButton) {
                        ((BindRequestViewHolder) holder).cancelButton.setVisibility(View.GONE);
                    }
                    if (null != ((BindRequestViewHolder) holder).statusText) {
                        ((BindRequestViewHolder) holder).statusText.setVisibility(View.GONE);
                    }
                } else {
                    // 显示右边部分
                    if (null != ((BindRequestViewHolder) holder).arrowIcon) {
                        ((BindRequestViewHolder) holder).arrowIcon.setVisibility(View.GONE);
                    }
                    // 不同的状态
                    int bindState = info.getBindState();
                    // Someone else's request outside mode 0: a pending request (0) shows the
                    // cancel button, and decided requests (1, 2) show a status text instead.
                    switch (bindState) {
                        case 0:
                            // 0-等待回应，显示"取消申请"的按钮
                            if (null != ((BindRequestViewHolder) holder).cancelButton) {
                                ((BindRequestViewHolder) holder).cancelButton.setVisibility(View.VISIBLE);
                            }
                            if (null != ((BindRequestViewHolder) holder).statusText) {
                                ((BindRequestViewHolder) holder).statusText.setVisibility(View.GONE);
                            }
                            break;
                        case 1:
                            // 1-申请同意
                            if (null != ((BindRequestViewHolder) holder).cancelButton) {
                                ((BindRequestViewHolder) holder).cancelButton.setVisibility(View.GONE);
                            }
                            if (null != ((BindRequestViewHolder) holder).statusText) {
                                ((BindRequestViewHolder) holder).statusText.setVisibility(View.VISIBLE);
                                ((BindRequestViewHolder) holder).statusText.setText(R.string.msg_request_status_committed);
                                ((BindRequestViewHolder) holder).statusText.setTextColor(context.getResources().getColor(R.color.colorGreen));
                            }
                            break;
                        case 2:
                            // 2-申请拒绝
                            if (null != ((BindRequestViewHolder) holder).cancelButton) {
                                ((BindRequestViewHolder) holder).cancelButton.setVisibility(View.GONE);
                            }
                            if (null != ((BindRequestViewHolder) holder).statusText) {
                                ((BindRequestViewHolder) holder).statusText.setVisibility(View.VISIBLE);
                                ((BindRequestViewHolder) holder).statusText.setText(R.string.msg_request_status_rejected);
                                ((BindRequestViewHolder) holder).statusText.setTextColor(context.getResources().getColor(R.color.colorGreen));
                            }
                            break;
                    }
                }
            }
            // 内容显示请求人和手表的名字
            if (null != ((BindRequestViewHolder) holder).contentText) {
                // The format string takes two arguments in this order: the requester name, then
                // the watch name.
                String content = String.format(context.getString(R.string.msg_request_content_holder), userName, info.getWatchName());
                ((BindRequestViewHolder) holder).contentText.setText(content);
            }
            // 显示小红点，两种模式的显示逻辑不一样
            if (mode == 0) {
                // In mode 0 every bind row shows the same dot state, taken from the message model
                // rather than from the item.
                if (AppManager.getInstance().getMsgModel().hasUnreadBindRequest()){
                    ((BindRequestViewHolder) holder).unreadDot.setVisibility(View.VISIBLE);
                }else{
                    ((BindRequestViewHolder) holder).unreadDot.setVisibility(View.INVISIBLE);
                }
            } else {
                // With the default 0, every request flagged unread shows the dot until a last-read
                // time has been stored.
                long latestAddedBindRequestTime = PrefsHelper.getLong("APP_SP_KEY_LAST_READ_BIND_REQUEST_TIME", 0L);
                // Both conditions must hold: the item is flagged unread, and its time parsed with
                // TIME_SDF is later than the stored last-read time. The stored value must use the
                // same units that toUnixTime returns.
                if (info.isUnreadRequest() && (DateUtils.toUnixTime(info.getTime(), BindRequestInfo.TIME_SDF) > latestAddedBindRequestTime)) {
                    ((BindRequestViewHolder) holder).unreadDot.setVisibility(View.VISIBLE);
                } else {
                    ((BindRequestViewHolder) holder).unreadDot.setVisibility(View.INVISIBLE);
                }
            }
        }
        // 消息
        else if (holder instanceof MsgViewHolder) {
            // MsgInfo
            MsgInfo info = (MsgInfo) items.get(position);
            // Types 20–23 share the battery icon, and types 51, 52, 53, 55 and 57 share the
            // exception icon.
            if (null != ((MsgViewHolder) holder).icon) {
                // 根据不同的类型，显示不同的消息icon
                switch (info.getType()) {
                    case 0:
                        ((MsgViewHolder) holder).icon.setImageResource(R.drawable.msg_icon_sos_alarm);
                        break;
                    case 1:
                        ((MsgViewHolder) holder).icon.setImageResource(R.drawable.msg_icon_bind);
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        ((MsgViewHolder) holder).icon.setImageResource(R.drawable.msg_icon_battery_alarm);
                        break;
                    case 51:
                    case 52:
                    case 53:
                    case 55:
                    case 57:
                        ((MsgViewHolder) holder).icon.setImageResource(R.drawable.msg_icon_abnormal_exception_alarm);
                        break;
                }
            }

            if (null != ((MsgViewHolder) holder).timeText) {
                ((MsgViewHolder) holder).timeText.setText(info.getTime());
            }
            // Every occurrence of the default family name in the title is replaced with the
            // default watch name; titles without it are shown unchanged.
            if (null != ((MsgViewHolder) holder).titleText) {
                // 默认标题
                if (info.getTitle().contains(context.getString(R.string.default_family_name))) {
                    // 将默认标题中的默认名称替换成手表名称
                    String defaultTitle = info.getTitle().replace(context.getString(R.string.default_family_name), context.getString(R.string.default_watch_name));
                    ((MsgViewHolder) holder).titleText.setText(defaultTitle);
                } else {
                    ((MsgViewHolder) holder).titleText.setText(info.getTitle());
                }
            }
            if (null != ((MsgViewHolder) holder).contentText) {
                if (info.getType() == 1) {
                    // 普通文本消息
                    String defaultContent = String.format(context.getString(R.string.msg_content_holder), info.getData());
                    ((MsgViewHolder) holder).contentText.setText(defaultContent);
                }
                // 有定位信息
                if (info.getMsgLocationInfo() != null) {
                    ((MsgViewHolder) holder).contentText.setText(context.getString(R.string.msg_tv_location_msg));
                } else {
                    ((MsgViewHolder) holder).contentText.setText("");
                }
            }
            if (null != ((MsgViewHolder) holder).unreadDot) {
                // 是否已读
                if (info.getState() == 0) {
                    ((MsgViewHolder) holder).unreadDot.setVisibility(View.VISIBLE);
                } else {
                    ((MsgViewHolder) holder).unreadDot.setVisibility(View.INVISIBLE);
                }
            }
        }
        // 设置点亮效果
        if (position == selectedPosition) {
            // Set on every bind, not only on a match, so a recycled view does not keep the
            // highlight from an earlier position.
            holder.itemView.setSelected(true);
        } else {
            holder.itemView.setSelected(false);
        }
    }

    @Override
    public int getItemCount() {
        // Guards against a null list, so getItemViewType and onBindViewHolder are never reached
        // while items is null.
        if (items == null) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Any element that is not a BindRequestInfo is treated as a message row.
        if (items.get(position) instanceof BindRequestInfo) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Only swaps the reference; the caller must notify the adapter before the list redraws.
     */
    public void setItems(List<Object> items) {
        this.items = items;
    }

    class BindRequestViewHolder extends RecyclerView.ViewHolder {

        ImageView avatar;
        TextView timeText;
        // 头部显示关系，
        TextView relationText;
        TextView contentText;
        // 请求的状态
        TextView statusText;
        LinearLayout buttonLayout;
        Button agreeButton;
        Button refuseButton;
        // 取消申请的按钮
        Button cancelButton;

        ImageView unreadDot;

        ImageView arrowIcon;

        public BindRequestViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            timeText = itemView.findViewById(R.id.time_text);
            contentText = itemView.findViewById(R.id.content_text);
            relationText = itemView.findViewById(R.id.relation_text);

            statusText = itemView.findViewById(R.id.requester_status_text);
            buttonLayout = itemView.findViewById(R.id.button_layout);
            agreeButton = itemView.findViewById(R.id.agree_button);
            refuseButton = itemView.findViewById(R.id.refuse_button);
            cancelButton = itemView.findViewById(R.id.cancel_button);

            unreadDot = itemView.findViewById(R.id.unread_dot);

            arrowIcon = itemView.findViewById(R.id.iv_go_to_set_bind);


            // Handlers read getAdapterPosition at click time. It returns RecyclerView.NO_POSITION
            // (-1) while the item is being removed or before layout, so listeners must handle -1.
            if (itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }

            // Each button is wired only if its listener was already set when this holder was
            // created; setting a listener later does not reach existing holders.
            if (agreeListener != null) {
                agreeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        agreeListener.onButtonClick(view, getAdapterPosition());
                    }
                });
            }

            if (refuseListener != null) {
                refuseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        refuseListener.onButtonClick(view, getAdapterPosition());
                    }
                });
            }

            if (cancelListener != null) {
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        cancelListener.onButtonClick(view, getAdapterPosition());
                    }
                });
            }

        }
    }

    class MsgViewHolder extends RecyclerView.ViewHolder {

        ImageView icon;
        TextView timeText;
        TextView titleText;
        TextView contentText;
        ImageView unreadDot;

        public MsgViewHolder(View itemView) {
            super(itemView);
            // titleText is bound to R.id.content_text and contentText to R.id.relation_text, so
            // item_msg must provide these ids.
            icon = itemView.findViewById(R.id.avatar);
            timeText = itemView.findViewById(R.id.time_text);
            titleText = itemView.findViewById(R.id.content_text);
            contentText = itemView.findViewById(R.id.relation_text);
            unreadDot = itemView.findViewById(R.id.unread_dot);

            if (itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }

            // The listener's result is returned, so the listener decides whether the long click is
            // consumed.
            if (itemLongClickListener != null) {
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return itemLongClickListener.onItemLongClick(view, getAdapterPosition());
                    }
                });
            }

        }
    }

    public void setItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setAgreeListener(OnButtonClickListener agreeListener) {
        this.agreeListener = agreeListener;
    }

    public void setRefuseListener(OnButtonClickListener refuseListener) {
        this.refuseListener = refuseListener;
    }

    public void setCancelListener(OnButtonClickListener cancelListener) {
        this.cancelListener = cancelListener;
    }


}
