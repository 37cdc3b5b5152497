/*
 * Turns a list of chat records into RecyclerView rows, each showing a question and its answer
 * under the current watch's name and avatar. The constructor keeps the caller's list itself, not a
 * copy, so the owner edits that list and then calls notifyDataSetChanged; nothing in this adapter
 * changes it. When a row is bound, its creation time is compared with the previous row's to decide
 * whether a timestamp header appears, so the result depends on the order of the list.
 */
package com.obdalor.cn.UI.Stat;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Stat.DeviceChatInfo;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class DeviceChatAdapter extends RecyclerView.Adapter {
    private List<DeviceChatInfo> chatInfos;
    private Context context;
    /**
     * Static pattern shared by every row, passed to DateUtils.formatSeconds together with the
     * record's createTime.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    public DeviceChatAdapter(Context context, List<DeviceChatInfo> chatInfos) {
        this.context = context;
        this.chatInfos = chatInfos;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChatViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindChatViewHolder((ChatViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // A null list reports zero rows, so the binding code never reads from it.
        return chatInfos == null ? 0 : chatInfos.size();
    }

    public ChatViewHolder createChatViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; viewType is ignored
        // because there is only one kind of row.
        View view = LayoutInflater.from(context).inflate(R.layout.list_item_device_chat, parent, false);
        return new ChatViewHolder(view);
    }

    /**
     * Fills one row from the record at position and, for the header decision, from the record just
     * before it.
     */
    public void bindChatViewHolder(ChatViewHolder viewHolder, int position) {
        DeviceChatInfo chatInfo = chatInfos.get(position);
        if (position > 0) {
            DeviceChatInfo prevChat = chatInfos.get(position - 1);
            // Example: previous time 1000 and current time 1100 give a gap of 100, so the header
            // is hidden; a current time of 1200 gives 200, which exceeds 180, so the header is
            // shown.
            long diffTime = chatInfo.getCreateTime() - prevChat.getCreateTime();
            // 与上一条相隔超过180秒才显示时间
            if (diffTime > 180) {
                viewHolder.timeView.setVisibility(View.VISIBLE);
                viewHolder.timeView.setText(DateUtils.formatSeconds(chatInfo.getCreateTime(), DATE_FORMAT));
            } else {
                viewHolder.timeView.setVisibility(View.VISIBLE);
                viewHolder.timeView.setVisibility(View.GONE);
            }
        } else {
            // The first row has nothing to compare against, so its time header is always shown.
            viewHolder.timeView.setVisibility(View.VISIBLE);
            viewHolder.timeView.setText(DateUtils.formatSeconds(chatInfo.getCreateTime(), DATE_FORMAT));
        }
        // Name and avatar come from the currently selected watch, not from the chat record, so
        // every row shows the same sender.
        viewHolder.nameView.setText(AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo().getName());
        String headImageURL = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo().getHeadImageUrl();
        // The default avatar drawable stays in place until the URL's image has loaded.
        GlideImageLoader.with(context).load(headImageURL).placeholder(R.drawable.default_avatar).into(viewHolder.avatarView);
        viewHolder.questionView.setText(chatInfo.getRawText());
        viewHolder.answerView.setText(chatInfo.getAnswerText());
    }

    /**
     * Looks up the row's views once per inflated row so that rebinding does not search the layout
     * again.
     */
    class ChatViewHolder extends RecyclerView.ViewHolder {
        TextView timeView;
        TextView nameView;
        RoundImageView avatarView;
        TextView questionView;
        TextView answerView;

        public ChatViewHolder(View itemView) {
            super(itemView);
            timeView = (TextView) itemView.findViewById(R.id.text_time);
            nameView = (TextView) itemView.findViewById(R.id.text_name);
            avatarView = (RoundImageView) itemView.findViewById(R.id.image_avatar);
            questionView = (TextView) itemView.findViewById(R.id.text_question);
            answerView = (TextView) itemView.findViewById(R.id.text_answer);
        }
    }
}
