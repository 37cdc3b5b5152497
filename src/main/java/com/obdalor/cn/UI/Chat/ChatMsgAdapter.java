/*
 * Binds a list of chat messages to a RecyclerView, choosing a right-hand layout for messages sent
 * by the logged-in user and a left-hand one otherwise, then filling the bubble by message type:
 * voice, text, picture, big emoji or an unknown-type notice. Voice messages play through one
 * MediaPlayer owned by the adapter; tapping a bubble whose file is missing starts a CloudStorage
 * download whose status callbacks update the message state, save it and then play it.
 * mPlayingPosition and mPlayingAnim track the single playing item across playAudio, stopPlaying,
 * binding and insertMessages. Pictures and emoji load through Glide into targets tied to each
 * holder.
 */
package com.obdalor.cn.UI.Chat;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;
import com.iflytek.download.impl.DownloadStatus;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMsgAdapter extends RecyclerView.Adapter<ChatMsgAdapter.MessageViewHolder> {

    private Context mContext;
    private List<ChatMsgInfo> mMessages;
    int selectedPosition = 0;
    private MediaPlayer mMediaPlayer;
    /**
     * Adapter index of the voice message now playing, or NO_POSITION; playAudio sets it,
     * stopPlaying clears it and insertMessages shifts it when rows are inserted before it.
     */
    private int mPlayingPosition = RecyclerView.NO_POSITION;
    private int mPendingPosition = RecyclerView.NO_POSITION;
    /**
     * Animation of the holder last bound in state 4, kept so stopPlaying and a bubble tap can halt
     * it and return it to its first frame.
     */
    private AnimationDrawable mPlayingAnim;
    private OnBitmapClickListener mOnBitmapClickListener;
    private OnRowClickListener itemLongClickListener;
    /**
     * Storage client used by downloadMessage to fetch voice files that are not on disk.
     */
    private CloudStorage mCloudStorage;

    public static interface OnBitmapClickListener {
        void onBitmapClick(Bitmap bitmap);
    }

    public void setBitmapClickListener(OnBitmapClickListener l) {
        mOnBitmapClickListener = l;
    }


    public static interface OnMsgActionListener {
        void onMsgAction(ChatMsgInfo msg, int pos);
    }

    private OnMsgActionListener mOnMsgActionListener;

    public void setMsgActionListener(OnMsgActionListener l) {
        mOnMsgActionListener = l;
    }

    /**
     * The list is kept by reference, so insertMessages changes the caller's list and it must be
     * mutable; one MediaPlayer is created here and reused for every voice message.
     */
    public ChatMsgAdapter(Context context, List<ChatMsgInfo> objects, CloudStorage cloudStorage) {
        mContext = context;
        mMessages = objects;
        mMediaPlayer = new MediaPlayer();
        mCloudStorage = cloudStorage;
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMessageViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final MessageViewHolder holder, final int position) {
        bindMessageViewHolder(holder, position);
    }

    public static interface OnRowClickListener {
        void onRowClick(View v, int position);
    }

    /**
     * Swaps the backing list without any notify call and without touching mPlayingPosition, so the
     * caller must notify the RecyclerView and the playing index then refers to the new list.
     */
    public void setMessages(List<ChatMsgInfo> newMessages) {
        this.mMessages = newMessages;
    }

    /**
     * Inserting at size() puts the new messages after the last one, so the shift step in
     * insertMessages never moves the playing index here.
     */
    public void appendMessages(List<ChatMsgInfo> objects) {
        insertMessages(objects, mMessages.size());
    }

    /**
     * insertPos must lie between 0 and the current size, or addAll throws
     * IndexOutOfBoundsException. Example: playing index 3 and two messages inserted at 1, so the
     * playing message moves to 5, its id is matched there, its state is copied and
     * mPlayingPosition becomes 5; an insert after index 3 leaves it unchanged.
     */
    public void insertMessages(List<ChatMsgInfo> objects, int insertPos) {
        ChatMsgInfo targetMsg = null;

        // The playing message is captured before the insert, while mPlayingPosition still points
        // at it.
        if (mPlayingPosition != RecyclerView.NO_POSITION && mMessages.size() > mPlayingPosition) {
            targetMsg = mMessages.get(mPlayingPosition);
        }

        mMessages.addAll(insertPos, objects);

        // keep the playing message's state and position after the insert shifts it
        if (targetMsg != null && mPlayingPosition >= insertPos) {
            if (mMessages.get(mPlayingPosition + objects.size()).getMsgId() == targetMsg.getMsgId()) {
                mMessages.get(mPlayingPosition + objects.size()).setState(targetMsg.getState());
                mPlayingPosition = mPlayingPosition + objects.size();
            }
        }

        // Every row from insertPos to the end is rebound because each row's time header depends on
        // the message above it, which changes for the row just after the inserted block.
        notifyItemRangeInserted(insertPos, objects.size());
        notifyItemRangeChanged(insertPos, mMessages.size() - insertPos);
    }

    private void saveMessage(ChatMsgInfo message) {
        AppManager.getInstance().getSharedDataModel().saveChatMsg(message);
    }

    /**
     * An existing local file is played, or stopped on a second tap; an empty path or a missing
     * file goes to downloadMessage, whose completion calls back into this method.
     */
    private void playAudio(final ChatMsgInfo msg, final int position) {

        String filePath = "";

        if (!TextUtils.isEmpty(msg.getFilePath())) {
            filePath = msg.getFilePath();
            File audioFile = new File(filePath);
            if (audioFile.exists()) {

                // Captured before stopPlaying, which resets mPlayingPosition to NO_POSITION.
                Boolean selfPlaying = mPlayingPosition == position;
                stopPlaying();
                // reset returns the player to its idle state so a new data source can be set
                // whatever state the last playback left it in.
                mMediaPlayer.reset();

                // a second tap on the playing item only stops it
                if (selfPlaying) {
                    return;
                }

                try {
                    // State 4 makes the rebind show the playing animation and store it in
                    // mPlayingAnim.
                    mPlayingPosition = position;
                    msg.setState(4);
                    notifyItemChanged(position);
                    mMediaPlayer.setDataSource(audioFile.getAbsolutePath());
                    mMediaPlayer.prepare();
                    mMediaPlayer.start();
                    // On completion stopPlaying puts the message back to state 1 and rebinds its
                    // row.
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stopPlaying();
                        }
                    });
                } catch (IOException io) {
                    // A file that cannot be prepared has its path cleared and saved, so the next
                    // tap downloads it again, and an error dialog is shown.
                    msg.setFilePath("");
                    saveMessage(msg);
                    stopPlaying();
                    new CustomDialog.Builder(mContext).setTitle(R.string.error).setMessage(R.string.get_message_audio_failed)
                            .setNegativeButton(R.string.positive, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            } else {
                downloadMessage(msg, position);
            }
        } else {
            downloadMessage(msg, position);
        }
    }

    /**
     * Can be called when nothing is playing, as each step checks its own state: the player stops,
     * the animation returns to its first frame, and the playing message goes back to state 1 and
     * is rebound before the index is cleared.
     */
    public void stopPlaying() {

        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }

        if (mPlayingAnim != null) {
            mPlayingAnim.stop();
            mPlayingAnim.selectDrawable(0);
            mPlayingAnim = null;
        }

        if (mPlayingPosition != RecyclerView.NO_POSITION) {
            if (mMessages.get(mPlayingPosition) != null) {
                mMessages.get(mPlayingPosition).setState(1);
                notifyItemChanged(mPlayingPosition);
            }
            mPlayingPosition = RecyclerView.NO_POSITION;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty here, while the other methods index mMessages directly.
        return mMessages == null ? 0 : mMessages.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0, the right layout, when the sender id equals the logged-in user's id, and 1,
        // the left layout, otherwise; equals is called on the sender id, so it must not be null.
        ChatMsgInfo message = mMessages.get(position);
        if (message.getSenderId().equals(AppManager.getInstance().getUserModel().getUserInfo().getId())) {
            return 0;
        }
        return 1;
    }

    public MessageViewHolder createMessageViewHolder(ViewGroup parent, int viewType) {
        MessageViewHolder vh;
        if (viewType == 0) {
            vh = new MessageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat_msg_right, parent, false));
        } else {
            vh = new MessageViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_chat_message_left, parent, false));
        }

        return vh;
    }

    /**
     * Sets the time header, sender name and avatar, then shows the views for the message type and
     * hides the rest; visibility and bubble width are set in each branch because a recycled holder
     * may come from another type.
     */
    public void bindMessageViewHolder(final MessageViewHolder holder, int position) {

        ChatMsgInfo msg = mMessages.get(position);
        Long timedelta = 0L;
        // A header shows above the first row and above any message whose time exceeds the previous
        // one's by more than 180; times 1000 then 1200 give 200 and show it, while 1000 then 1100
        // give 100 and hide it.
        if (position > 0) {
            ChatMsgInfo msgPre = mMessages.get(position - 1);
            timedelta = Long.valueOf(msg.getTime()) - Long.valueOf(msgPre.getTime());
            if (timedelta > 180) {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setText(DateUtils.formatSecondsString(msg.getTime(), ChatMsgInfo.TIME_SDF));
            } else {
                holder.timeText.setVisibility(View.VISIBLE);
                holder.timeText.setVisibility(View.GONE);
            }
        } else {
            holder.timeText.setVisibility(View.VISIBLE);
            holder.timeText.setText(DateUtils.formatSecondsString(msg.getTime(), ChatMsgInfo.TIME_SDF));
        }

        // An empty sender name leaves whatever text the recycled view already held.
        if (!TextUtils.isEmpty(msg.getSenderName())) {
            holder.senderName.setText(msg.getSenderName());
        }

        // Types 10 and 11 skip avatar loading; other types load the sender's head image with the
        // contact placeholder on error, or the default avatar when there is no URL.
        if (msg.getType() != 10 && msg.getType() != 11) {
            if (!TextUtils.isEmpty(msg.getSenderHeadImageUrl())) {
                Log.d("chatImageView", "onBindViewHolder: SenderHeadImageUrl= " + msg.getSenderHeadImageUrl());
                GlideImageLoader
                        .with(mContext)
                        .load(msg.getSenderHeadImageUrl())
                        .placeholder(R.drawable.default_contact_avatar)
                        .error(R.drawable.default_contact_avatar)
                        .into(holder.avatarView);
            } else {
                GlideImageLoader
                        .with(mContext)
                        .load(Integer.valueOf(R.drawable.default_avatar))
                        .placeholder(R.drawable.default_avatar)
                        .into(holder.avatarView);
            }
        }

        ViewGroup.LayoutParams para = holder.voiceBubble.getLayoutParams();
        switch (msg.getType()) {
            case 1:
                // voice message
                holder.contentLayout.setVisibility(View.VISIBLE);
                holder.textContent.setVisibility(View.GONE);
                holder.imageContent.setVisibility(View.GONE);
                holder.imageBubble.setVisibility(View.GONE);
                holder.durationText.setText(String.valueOf(msg.getDuration()) + mContext.getString(R.string.second));
                // Bubble width grows linearly with duration: with the min dimension at 60px and
                // the other at 5px, a 4-second clip gets 60 + 4 * 5 = 80px.
                para.width = (int) (mContext.getResources().getDimension(R.dimen.voice_message_view_min_width) + msg.getDuration() * mContext.getResources().getDimension(R.dimen.voice_message_view_max_width));
                holder.voiceBubble.setLayoutParams(para);

                switch (msg.getState()) {
                    // State 0 differs from state 1 only by showing stateIcon.
                    case 0:
                        holder.stateIcon.setVisibility(View.VISIBLE);
                        holder.voiceIconRight.setVisibility(View.GONE);
                        holder.voiceIconLeft.setVisibility(View.GONE);
                        holder.voiceAnimPlaying.stop();
                        holder.voiceAnimPlaying.selectDrawable(0);
                        break;
                    case 1:
                        holder.stateIcon.setVisibility(View.GONE);
                        holder.voiceIconRight.setVisibility(View.GONE);
                        holder.voiceIconLeft.setVisibility(View.GONE);
                        holder.voiceAnimPlaying.stop();
                        holder.voiceAnimPlaying.selectDrawable(0);
                        break;
                    case 2:
                        // downloading
                        holder.stateIcon.setVisibility(View.GONE);
                        holder.voiceIconRight.setVisibility(View.GONE);
                        holder.voiceIconLeft.setVisibility(View.VISIBLE);
                        holder.voiceAnimLeft.start();
                        holder.voiceAnimPlaying.stop();
                        holder.voiceAnimPlaying.selectDrawable(0);
                        break;
                    case 3:
                        // download failed
                        holder.stateIcon.setVisibility(View.GONE);
                        // The right-hand icon shown in this state is the one whose click goes to
                        // onRowClick.
                        holder.voiceIconRight.setVisibility(View.VISIBLE);
                        holder.voiceAnimLeft.stop();
                        holder.voiceIconLeft.setVisibility(View.GONE);
                        holder.voiceAnimPlaying.stop();
                        holder.voiceAnimPlaying.selectDrawable(0);
                        break;
                    case 4:
                        // playing
                        holder.stateIcon.setVisibility(View.GONE);
                        holder.voiceIconRight.setVisibility(View.GONE);
                        holder.voiceAnimLeft.stop();
                        holder.voiceIconLeft.setVisibility(View.GONE);
                        // Only the holder bound last in state 4 is remembered, so stopPlaying
                        // halts that view's animation.
                        mPlayingAnim = holder.voiceAnimPlaying;
                        holder.voiceAnimPlaying.start();
                        break;
                }
                // The tap stops any running animation and marks this message 1, then playAudio
                // either toggles playback or starts a download.
                holder.contentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mPlayingAnim != null) {
                            mPlayingAnim.stop();
                            mPlayingAnim.selectDrawable(0);
                            mPlayingAnim = null;
                        }
                        msg.setState(1);
                        notifyItemChanged(position);
                        playAudio(msg, position);
                    }
                });

                break;
            case 3:
                // picture message
                holder.contentLayout.setVisibility(View.GONE);
                holder.textContent.setVisibility(View.GONE);
                holder.imageBubble.setVisibility(View.GONE);
                holder.imageContent.setVisibility(View.VISIBLE);
                // Width goes back to wrap content, as in every non-voice branch, because a
                // recycled holder may still carry a voice width.
                para.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.voiceBubble.setLayoutParams(para);
                holder.stateIcon.setVisibility(View.GONE);
                // Prefers the local path and otherwise the download URL; unlike resolveFileUrl, a
                // non-empty path is used without checking that the file exists.
                String imgUrl = TextUtils.isEmpty(msg.getFilePath()) ? msg.getDownloadFileUrl() : msg.getFilePath();

                // The view is reset to a square placeholder so a recycled holder shows neither the
                // previous picture nor its size while loading.
                ViewGroup.LayoutParams lp = holder.imageContent.getLayoutParams();
                lp.width = (int) mContext.getResources().getDimension(R.dimen.image_view_min_width);
                lp.height = (int) mContext.getResources().getDimension(R.dimen.image_view_min_width);
                holder.imageContent.setLayoutParams(lp);
                holder.imageContent.setImageResource(R.drawable.pictures_no);
                // cancel the load still pending for a recycled view
                Object tag = holder.imageContent.getTag();
                if (tag instanceof com.bumptech.glide.request.target.SimpleTarget) {
                    Glide.with(mContext).clear((com.bumptech.glide.request.target.SimpleTarget) tag);
                }

                // Integer.MIN_VALUE for both sizes is Glide's SIZE_ORIGINAL, so the bitmap arrives
                // at full size and the layout params below scale it.
                com.bumptech.glide.request.target.SimpleTarget<Bitmap> target = new com.bumptech.glide.request.target.SimpleTarget<Bitmap>(
                        Integer.MIN_VALUE, Integer.MIN_VALUE) {
                    @Override
                    public void onResourceReady(
                            @NonNull final Bitmap bitmap,
                            @Nullable com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        int imageViewMinWidth = (int) mContext.getResources().getDimension(R.dimen.image_view_min_width);
                        int imageViewMinHeight = (int) mContext.getResources().getDimension(R.dimen.image_view_min_width);
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        // scale large pictures down to the bubble size, keeping the aspect ratio
                        ViewGroup.LayoutParams para = holder.imageContent.getLayoutParams();
                        // Both bounds come from image_view_min_width; with it at 200, 800x400
                        // becomes 200x100, 300x600 becomes 100x200 and 120x80 stays 120x80, with
                        // integer division truncating.
                        if (width >= height && width >= imageViewMinWidth) {
                            para.width = imageViewMinWidth;
                            para.height = imageViewMinHeight * height / width;
                        } else if (height >= width && height >= imageViewMinHeight) {
                            para.width = imageViewMinWidth * width / height;
                            para.height = imageViewMinHeight;
                        } else {
                            para.width = width;
                            para.height = height;
                        }
                        Log.d("chatImageView", "parawidth:" + para.width + "paraheight: " + para.height);
                        holder.imageContent.setLayoutParams(para);
                        holder.imageContent.setImageBitmap(bitmap);
                        // The picture becomes clickable only after it loads and only if a bitmap
                        // listener is already set.
                        if (mOnBitmapClickListener != null) {
                            holder.imageContent.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mOnBitmapClickListener.onBitmapClick(bitmap);
                                }
                            });
                        }
                        // When the adapter's context is a ChatActivity, its syncUserInfo is called
                        // after each picture loads.
                        if (mContext instanceof ChatActivity) {
                            (((ChatActivity) mContext)).syncUserInfo();
                        }
                        System.gc();
                    }
                };
                // The target is kept in the tag so the next bind of this holder can clear it.
                holder.imageContent.setTag(target);
                // RESOURCE caches the decoded picture on disk rather than the source data.
                GlideImageLoader.with(mContext).asBitmap().load(imgUrl).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.RESOURCE)
                        .into(target);

                break;
            case 4:
                // big emoji message
                holder.contentLayout.setVisibility(View.GONE);
                holder.textContent.setVisibility(View.GONE);
                holder.imageContent.setVisibility(View.GONE);
                holder.imageBubble.setVisibility(View.VISIBLE);

                para.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.voiceBubble.setLayoutParams(para);
                holder.stateIcon.setVisibility(View.GONE);
                // resolveFileUrl picks an existing local file first, then an http or https content
                // URL, then a file-service URI built from the content as file id.
                GlideImageLoader
                        .with(mContext)
                        .load(resolveFileUrl(msg.getContent(), msg.getFilePath()))
                        .into(
                                new com.bumptech.glide.request.target.CustomViewTarget<ImageView, Drawable>(
                                        holder.imageMessage) {
                                    @Override
                                    public void onResourceReady(@NonNull Drawable resource,
                                                  @Nullable com.bumptech.glide.request.transition.Transition<? super Drawable> transition) {
                                        holder.imageMessage.setImageDrawable(resource);
                                    }

                                    @Override
                                    protected void onResourceCleared(@Nullable Drawable errorDrawable) {
                                    }

                                    @Override
                                    public void onLoadFailed(@Nullable Drawable placeholder) {

                                    }
                                });

                // The tap passes the message and its bind-time position to the action listener
                // when one is set.
                holder.imageMessage.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (mOnMsgActionListener != null) {
                            mOnMsgActionListener.onMsgAction(msg, position);
                        }
                    }
                });
                break;
            case 2:
                // text message
                holder.contentLayout.setVisibility(View.GONE);
                holder.textContent.setVisibility(View.VISIBLE);
                holder.imageContent.setVisibility(View.GONE);
                holder.imageBubble.setVisibility(View.GONE);

                holder.textContent.setText(msg.getContent());

                para.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.voiceBubble.setLayoutParams(para);
                holder.stateIcon.setVisibility(View.GONE);
                break;
            default:
                holder.contentLayout.setVisibility(View.GONE);
                holder.textContent.setVisibility(View.VISIBLE);
                holder.imageContent.setVisibility(View.GONE);
                holder.imageBubble.setVisibility(View.GONE);
                // The span colors the first five characters, so the resource text must be at least
                // five characters long or setSpan throws.
                String unknownText = mContext.getString(R.string.unknown_message_type);
                SpannableString unknownError = new SpannableString(unknownText);
                unknownError.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.accent_pink)), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.textContent.setText(unknownError);

                para.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                holder.voiceBubble.setLayoutParams(para);
                holder.stateIcon.setVisibility(View.GONE);
                break;
        }
    }


    /**
     * Both item layouts must contain every id looked up here, and the two voice icons must hold
     * AnimationDrawable drawables, or the casts fail when a holder is created.
     */
    class MessageViewHolder extends RecyclerView.ViewHolder {
        LinearLayout root;
        LinearLayout contentLayout;
        TextView textContent;
        TextView timeText;
        TextView senderName;
        ImageView imageContent;
        RoundImageView avatarView;
        TextView durationText;
        FrameLayout voiceBubble;
        ImageView stateIcon;
        ImageView voiceIconLeft, voiceIconRight;
        AnimationDrawable voiceAnimLeft, voiceAnimPlaying;
        ImageView voiceIconPlaying;
        FrameLayout imageBubble;
        ImageView imageStatus;
        ImageView imageMessage;

        public MessageViewHolder(View itemView) {
            super(itemView);

            root = (LinearLayout) itemView.findViewById(R.id.root);
            contentLayout = (LinearLayout) itemView.findViewById(R.id.item_id_content_length);
            textContent = (TextView) itemView.findViewById(R.id.item_id_text_content);
            imageContent = (ImageView) itemView.findViewById(R.id.item_id_image_content);
            timeText = (TextView) itemView.findViewById(R.id.time_text);
            senderName = (TextView) itemView.findViewById(R.id.sender_name);
            avatarView = (RoundImageView) itemView.findViewById(R.id.chat_item_avatar);
            durationText = (TextView) itemView.findViewById(R.id.item_id_time);

            voiceBubble = (FrameLayout) itemView.findViewById(R.id.item_id_voice_bubble);
            stateIcon = (ImageView) itemView.findViewById(R.id.state_icon);

            voiceIconLeft = (ImageView) itemView.findViewById(R.id.item_id_voice_icon_left);
            voiceIconRight = (ImageView) itemView.findViewById(R.id.item_id_voice_icon_right);
            voiceAnimLeft = (AnimationDrawable) voiceIconLeft.getDrawable();

            voiceIconPlaying = (ImageView) itemView.findViewById(R.id.item_id_voice_icon_playing);
            voiceAnimPlaying = (AnimationDrawable) voiceIconPlaying.getDrawable();

            imageBubble = (FrameLayout) itemView.findViewById(R.id.item_id_big_image_bubble);
            imageStatus = (ImageView) itemView.findViewById(R.id.big_image_state);
            imageMessage = (ImageView) itemView.findViewById(R.id.item_id_image_message);

            // Listeners are attached only if already set when the holder is created; a click
            // reports getAdapterPosition at click time, not the position from binding.
            if (itemClickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        itemClickListener.onItemClick(v, getAdapterPosition());
                    }
                });
            }

            if (itemLongClickListener != null) {
                // A plain click on the right-hand voice icon, visible in state 3, is reported
                // through onRowClick.
                voiceIconRight.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        itemLongClickListener.onRowClick(v, getAdapterPosition());
                    }
                });
            }
        }
    }

    private OnItemClickListener itemClickListener;

    /**
     * The message content is sent as the file id together with the IM token; the callback updates
     * msg in place and rebinds the row at position as the status changes.
     */
    private void downloadMessage(final ChatMsgInfo msg, final int position) {

        Map<String, String> params = new HashMap<String, String>();
        String fid = msg.getContent();
        String token = AppManager.getInstance().getSharedModel().getImToken();
        params.put("fid", fid);
        params.put("token", token);

        mCloudStorage.download(params, new DownloadTaskCallBack() {
            @Override
            public void onAdded(DownloadObserverInfo downloadObserverInfo) {

            }

            @Override
            public void onRemoved(DownloadObserverInfo downloadObserverInfo) {

            }

            @Override
            public void onProgress(DownloadObserverInfo downloadObserverInfo) {

            }

            @Override
            public void onStatusChanged(DownloadObserverInfo downloadObserverInfo) {
                int downloadStatus = downloadObserverInfo.getStatus();
                Log.i("", "onStatusChanged " + downloadStatus);
                // Status 2 shows the downloading state, status 4 handles completion, and a stopped
                // or failed download (5 or 6) marks the message as failed. All other statuses are
                // only logged.
                if (downloadStatus == 2) {
                    msg.setState(2);
                    notifyItemChanged(position);
                    Log.i("ChatMsgAdapter", "下载开始");
                }
                if (downloadStatus == 4) {
                    Log.i("ChatMsgAdapter", "下载完成");
                    String fid = downloadObserverInfo.getUrl();
                    String fileName = downloadObserverInfo.getFilePath();
                    // The callback is removed here only when the finished URL equals the URL built
                    // from the same params.
                    if (mCloudStorage.getDownloadUrl(params).equals(fid)) {
                        mCloudStorage.removeDownloadCallback(downloadObserverInfo.getUrl());
                    }
                    // A completed download with a file path is saved in state 1 and played at
                    // once; one with no path is marked 3 and saved.
                    if (!TextUtils.isEmpty(fileName)) {
                        msg.setFilePath(fileName);
                        msg.setState(1);

                        saveMessage(msg);

                        playAudio(msg, position);
                    } else {
                        msg.setState(3);
                        saveMessage(msg);
                    }
                    notifyItemChanged(position);
                }
                if (downloadStatus == DownloadStatus.STATUS_STOPPED || downloadStatus == DownloadStatus.STATUS_ERROR) {
                    mCloudStorage.removeDownloadCallback(downloadObserverInfo.getUrl());
                    msg.setState(3);
                    saveMessage(msg);
                    notifyItemChanged(position);
                }

            }
        });

    }

    @Override
    public long getItemId(int position) {
        // Returns the message id, which RecyclerView uses as the item key when stable ids are
        // enabled.
        return mMessages.get(position).getMsgId();
    }

    /**
     * Runs the base recycling, then logs the holder's image tag and text.
     */
    public void recycleViewHolder(@NonNull MessageViewHolder holder) {
        super.onViewRecycled(holder);
        Log.d("onViewRecycled", ""+holder.imageContent.getTag()+holder.textContent.getText());
    }

    @Override
    public void onViewRecycled(@NonNull MessageViewHolder holder) {
        recycleViewHolder(holder);
    }

    public String resolveFileUrl(String url, String filePath) {
        if (!TextUtils.isEmpty(filePath) && fileExists(filePath)) {
            return filePath;
        }
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            return url;
        }
        // Content that is not an http or https URL is treated as a file id.
        return buildFileUri(AppManager.getInstance().getSharedModel().getImToken(), url).toString();
    }

    /**
     * The id is escaped as one path segment, and the token and appid are query parameters that
     * the builder encodes.
     */
    public Uri buildFileUri(String token, String id) {
        String server = "http://files.example";
        String path = server + "/rest/v1/file/" + Uri.encode(id);
        // encodedPath keeps the already encoded id from being escaped a second time.
        return new Uri.Builder().encodedPath(path).appendQueryParameter("token", token)
                .appendQueryParameter("appid", "YOUR_APP_ID").build();
    }

    /**
     * Checks only that the path exists, not that it can be read.
     */
    public boolean fileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }
}
