/*
 * Runs a group chat screen: it loads the group's messages from the shared chat model into a
 * RecyclerView and keeps them current through model subscriptions, an EventBus result event and a
 * 30-second poll. It also sends text, voice, image and video messages. Media files are first
 * written under StoragePaths.tempDirWithSlash and uploaded by bare file name through CloudStorage
 * with the IM token, and the returned fid is then sent as the message content through sendMessage.
 * Incoming videos are downloaded on demand and played in an overlay VideoView, and tapped pictures
 * fill a full-screen ImageView; the back key closes either overlay before leaving the screen.
 * onCreate builds the views, cloud storage, recycler and adapter before reloadMessages and the
 * subscriptions, which read them; the subscriptions and the EventBus registration are released in
 * onDestroy.
 */
package com.obdalor.cn.UI.Chat;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.JCCall.ChatMsgReqeustService;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.GridSpacingItemDecoration;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.cloud.storage.HttpResponseListener;
import com.iflytek.cloud.storage.parameters.ResponseParameters;
import com.iflytek.download.DownloadObserverInfo;
import com.iflytek.download.DownloadTaskCallBack;
import com.iflytek.download.impl.DownloadStatus;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.common.util.FileUriUtil;
import com.obsalin.watch2.Iflytek.prefs.PermissionHelper;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscription;
import rx.functions.Action1;
import com.obsalin.watch2.Iflytek.UI.Chat.GroupSetActivity;

public class ChatActivity extends BaseActivity {


    /**
     * Starts false and is only read, in onEvent, never assigned in this class.
     */
    private boolean loading;


    /**
     * Passed to CloudStorage.createCloudStorage in initCloudStorage.
     */
    private String cloudAppKey = "YOUR_CLOUD_APP_ID";


    /**
     * Created in initCloudStorage before the adapter, which is constructed with it, and used for
     * every upload and video download.
     */
    private CloudStorage cloudStorage;
    /**
     * IM token sent with each upload; initUploadToken refills it from the shared model at start
     * and again whenever tokenSubject emits.
     */
    private String uploadToken;

    private int[] recordIcons = new int[]{
            2131230935,
            2131230932,
            2131230933,
            2131230934
    };

    private int[] recordIconsPressed = new int[]{
            2131230940,
            2131230938,
            2131230939,
            2131230937
    };


    /**
     * Read from the INTENT_KEY_GROUP_ID extra; every model query, server request and the group
     * settings screen are keyed by it.
     */
    private String groupId;
    /**
     * Null until the first reloadMessages, which replaces it with the model's filtered list; its
     * first and last entries give the ids that loadOlderMessages and loadNewerMessages page from.
     */
    private List<ChatMsgInfo> msgList;



    private ChatAudioRecordButton audioRecordButton;
    private ChatMsgAdapter chatAdapter;
    private SwipeRefreshLayout refreshLayout;
    private MediaPlayer mediaPlayer;
    private GroupInfo groupInfo;

    //定时刷新新消息任务
    private Handler refreshHandler = new Handler();

    /**
     * A single instance, so cancelRefresh can remove exactly the callback that scheduleRefresh or
     * the task itself posted.
     */
    private RefreshTask refreshTask = new RefreshTask();

    /**
     * Polls the server for this group every 30 seconds, reposting itself after each run until
     * cancelRefresh removes it in onStop.
     */
    private class RefreshTask implements Runnable {

        @Override
        public void run() {
            // When isAppBackground reports true the task returns before reposting, so polling
            // stays off until onResume calls scheduleRefresh again.
            if (isAppBackground(ChatActivity.this)) {
                return;
            }

            long msgId = AppManager.getInstance().getChatModel().getLastMsgId(groupId);
            // The last message id and the count of 20 are only written to the log by
            // requestChatMessages, which starts ChatMsgReqeustService for this group.
            requestChatMessages(msgId, 20, false);
            refreshHandler.postDelayed(refreshTask, 30000);
        }
    }

    /**
     * Overlay for a tapped picture; while it is visible, onGlobalLayout and syncUserInfo do
     * nothing and the back key closes it first.
     */
    private ImageView fullImageView; //全屏显示图片的ImageView

    // 虚拟键盘的显示状态
    private boolean keyboardVisible;

    //录语音
    private ImageView audioInputButton;
    private ImageView audioModeButton;
    private ImageView textModeButton;
    private ImageView extraButton;
    private EditText inputEdit;
    private ImageView sendButton;
    private LinearLayout expandPanel;
    private RecyclerView gridMenu;


    /**
     * Set in onCreate when any member has type 1 and a product type other than "SF3"; it picks the
     * record button layout and hides the audio and extra input controls in initViews.
     */
    private boolean hasWatchMember;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");

        groupInfo = AppManager.getInstance().getChatModel().getGroup(groupId);

        if (groupInfo != null && groupInfo.getGroupMemberInfoList() != null) {
            // The loop stops at the first matching member, since one match is enough to set the
            // flag.
            for (GroupMemberInfo info : groupInfo.getGroupMemberInfoList()) {
                if (info.getType() == 1 && !info.getProductType().equals("SF3")) {
                    hasWatchMember = true;
                    break;
                }
            }
        }

        // Runs before setContentView, so the chosen layout id is already set when the layout
        // holding the ChatAudioRecordButton is inflated.
        if (hasWatchMember) {
            ChatAudioRecordButton.setLayoutResourcesId(2131492936);
        } else {
            ChatAudioRecordButton.setLayoutResourcesId(2131492937);
        }

        setContentView(2131492930);
        // initViews must run before the listeners below, which read fullImageView, videoContainer,
        // inputEdit and expandPanel.
        initViews();
        requestChatMessages(AppManager.getInstance().getChatModel().getLastMsgId(groupId), 20, true);
        mediaPlayer = new MediaPlayer();
        // cloudStorage has to exist before the adapter is built, because the adapter receives it
        // in its constructor.
        initCloudStorage();

        chatRecycler = (RecyclerView) findViewById(2131296899);

        if (chatRecycler != null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            chatRecycler.setLayoutManager(linearLayoutManager);
            // Move and change animations are turned off, so notifyItemChanged after a video
            // download and the bulk inserts redraw rows in place.
            chatRecycler.setHasFixedSize(false);
            chatRecycler.getItemAnimator().setMoveDuration(0);
            ((SimpleItemAnimator) chatRecycler.getItemAnimator()).setSupportsChangeAnimations(false);

            // Watches layout passes to keep the newest message in view when the list height
            // changes, and to detect the soft keyboard from the visible window frame.
            chatRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                private int previousHeight;

                @Override
                public void onGlobalLayout() {
                    // While the picture or video overlay is visible, layout passes are ignored
                    // entirely, so neither previousHeight nor keyboardVisible changes.
                    if (fullImageView.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    if (videoContainer.getVisibility() == View.VISIBLE) {
                        return;
                    }
                    int newHeight = chatRecycler.getHeight();
                    // The first measured height becomes the reference height for the layoutRestore
                    // check.
                    if (listBaseHeight == 0) {
                        listBaseHeight = newHeight;
                    }
                    // Example: base height 1000 px; the keyboard opening shrinks the list to 600,
                    // so previousHeight 1000 > 600 marks a change and the list jumps to the last
                    // row unless that row is already the last visible one.
                    boolean layoutChanged = previousHeight > newHeight;
                    boolean layoutRestore = listBaseHeight > 0 && previousHeight > listBaseHeight;
                    if (layoutChanged || layoutRestore) {
                        if (((LinearLayoutManager) chatRecycler.getLayoutManager()).findLastVisibleItemPosition()
                                != chatAdapter.getItemCount() - 1) {
                            scrollToBottom();
                        }
                    }
                    previousHeight = newHeight;
                    Rect r = new Rect();
                    //获取当前界面可视部分
                    ChatActivity.this.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                    //获取屏幕的高度
                    int screenHeight = ChatActivity.this.getWindow().getDecorView()
                            .getRootView().getHeight();
                    //此处就是键盘的高度
                    int softKeyboardHeight = screenHeight - r.bottom;
                    Log.e("TAG", r.bottom + "#" + screenHeight);
                    // Example: root height 1920 and visible bottom 1100 give 820, more than a
                    // third (640), so the keyboard counts as shown and the media panel is closed;
                    // onClickExpandMore reads keyboardVisible.
                    if (softKeyboardHeight > screenHeight / 3) {
                        keyboardVisible = true;
                        Log.d(logTag, "onGlobalLayout: 软键盘显示");
                        if (expandPanel.getVisibility() == View.VISIBLE) {
                            expandPanel.setVisibility(View.GONE);
                        }
                    } else {
                        keyboardVisible = false;
                        Log.d(logTag, "onGlobalLayout: 软键盘隐藏");
                    }
                }
            });

            // Glide image requests are paused while the list is dragged or flung and resumed once
            // it is idle, so rows passing by quickly do not start loads.
            chatRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // isDestroyed exists only from API 17; on those versions scroll states
                    // arriving after destruction are ignored before Glide is touched.
                    if (Build.VERSION.SDK_INT >= 17) {
                        if (isDestroyed()) {
                            return;
                        }
                    }

                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            Log.d("scrolling", "resume 0");
                            GlideImageLoader.with(ChatActivity.this).resumeRequests();
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            Log.d("scrolling", "pause 1");
                            GlideImageLoader.with(ChatActivity.this).pauseRequests();
                            break;
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            Log.d("scrolling", "pause 2");
                            GlideImageLoader.with(ChatActivity.this).pauseRequests();
                            break;
                        default:
                            break;
                    }
                }
            });

            // msgList is still null at this point; reloadMessages further down hands the adapter
            // the real list.
            chatAdapter = new ChatMsgAdapter(this, msgList, cloudStorage);
            // Stable ids let RecyclerView match rows across the notifyDataSetChanged in
            // reloadMessages.
            chatAdapter.setHasStableIds(true);
            chatAdapter.setBitmapClickListener(new ChatMsgAdapter.OnBitmapClickListener() {
                @Override
                public void onBitmapClick(Bitmap bitmap) {
                    // The keyboard is hidden first, then the window goes full screen;
                    // fullImageView's click handler and onBackPressed clear both flags again.
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    fullImageView.setImageBitmap(bitmap);
                    fullImageView.setVisibility(View.VISIBLE);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            });

            chatAdapter.setMsgActionListener(new ChatMsgAdapter.OnMsgActionListener() {
                @Override
                public void onMsgAction(ChatMsgInfo info, int position) {
                    // A local copy is played directly when the message has a path and the file
                    // still exists; otherwise the video is fetched by downloadVideo, which starts
                    // playback when the file arrives.
                    videoContainer.setVisibility(View.VISIBLE);
                    if (!TextUtils.isEmpty(info.getFilePath())) {
                        String filePath = info.getFilePath();
                        File file = new File(filePath);
                        if (file.exists()) {
                            videoView.setVideoPath(filePath);
                            videoView.start();
                            videoView.requestFocus();
                        } else {
                            downloadVideo(info, position);
                        }
                    } else {
                        downloadVideo(info, position);
                    }
                }
            });

            chatRecycler.setAdapter(chatAdapter);
        }

        // Pull-to-refresh either requests messages from the server, when nothing is loaded yet, or
        // pages in older local messages.
        refreshLayout = (SwipeRefreshLayout) findViewById(2131296987);
        refreshLayout.setColorSchemeColors(getResources().getColor(2131099716));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (msgList == null || msgList.isEmpty()) {
                    //先获取消息时如果发生错误或没消息，则会出现这种情况
                    requestChatMessages(AppManager.getInstance().getChatModel().getLastMsgId(groupId), 20, false);

                } else {
                    //其他情况下下拉刷新为加载更多历史消息
                    loadOlderMessages();
                    // getChatMsgsBefore returns its list directly, so the spinner is stopped on a
                    // one-second timer here; in the empty-list case onEvent stops it when the
                    // server request finishes.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    }, 1000);
                }
            }
        });

        // Needs chatRecycler and chatAdapter, which are both set up above.
        reloadMessages();

        audioRecordButton = (ChatAudioRecordButton) findViewById(2131296449);
        audioRecordButton.setAudioFinishRecorderListener(new ChatAudioRecordButton.AudioFinishListener() {
            @Override
            public void onRecordFinished(float audioTime, String path) {
                // path is a file name relative to StoragePaths.tempDirWithSlash, the same
                // directory uploads are read from.
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(StoragePaths.tempDirWithSlash + path);
                    if (file.exists()) {
                        // A zero-length or missing file is handled like an interrupted recording:
                        // the onRecordStop dialog is shown and nothing is uploaded.
                        if (file.length() == 0) {
                            this.onRecordStop();
                        } else {
                            sendAudio(audioTime, path);
                        }
                    } else {
                        this.onRecordStop();
                    }
                } else {
                    // An empty path shows a separate dialog and skips the file checks.
                    new CustomDialog.Builder(ChatActivity.this)
                            .setTitle(2131755471)
                            .setMessage(2131755737)
                            .setNegativeButton(2131755428, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                }
            }

            @Override
            public void onRecordStop() {
                // The message string is formatted with the application name before being shown.
                String text = String.format(getString(2131755738),
                        getString(R.string.app_name));
                new CustomDialog.Builder(ChatActivity.this)
                        .setTitle(2131755737)
                        .setMessage(text)
                        .setNegativeButton(2131755428, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }

            @Override
            public void onRecordStart() {
                // The runtime check only happens on API 23 and above; on older versions starting a
                // recording triggers no dialog here.
                if (Build.VERSION.SDK_INT >= 23) {
                    // When the system asks for a rationale, a dialog explains first and its button
                    // makes the request; otherwise the request goes out at once, with request code
                    // 203 that onRequestPermissionsResult matches.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ChatActivity.this,
                            android.Manifest.permission.RECORD_AUDIO)) {
                        new CustomDialog.Builder(ChatActivity.this)
                                .setTitle(2131755471)
                                .setMessage(2131755948)
                                .setPositiveButton(2131755428, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestRecordPermission();
                                        dialog.dismiss();
                                    }
                                }).show();
                    } else {
                        requestRecordPermission();
                    }
                }
            }
        });
        // This call registers a RecordModeListener; whenever the record button reports the idle
        // mode, any voice message the adapter is playing is stopped.
        audioRecordButton.setOnFocusChangeListener(new ChatAudioRecordButton.RecordModeListener() {

            @Override
            public void onModeChanged(boolean isIdle) {
                if (isIdle) {
                    chatAdapter.stopPlaying();
                }
            }

        });

        // All four subscriptions are stored under this.toString(), the same key onDestroy uses to
        // unsubscribe them together.
        Subscription msgScription = AppManager.getInstance().getChatModel().newMsgReceived.subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        // New messages are read from the local chat model after the id of the last
                        // message already shown.
                        loadNewerMessages();
                    }
                }
        );
        SubscriptionManager.addSubscription(this.toString(), msgScription);

        Subscription tokenSubscription = AppManager.getInstance().getSharedModel().tokenSubject.subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        // A new token from the shared model replaces uploadToken for later
                        // uploads.
                        initUploadToken();
                    }
                }
        );
        SubscriptionManager.addSubscription(this.toString(), tokenSubscription);

        Subscription sharedDataScription = AppManager.getInstance().getSharedDataModel().unreadChangeSubject.subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        // An unread-count change triggers a server request; its result comes back
                        // through onEvent.
                        requestChatMessages(AppManager.getInstance().getChatModel().getLastMsgId(groupId), 20, false);
                    }
                }
        );
        SubscriptionManager.addSubscription(this.toString(), sharedDataScription);

        Subscription groupSubscription = AppManager.getInstance().getChatModel().groupsChanged.subscribe(
                new Action1<Integer>() {
                    @Override
                    public void call(Integer id) {
                        // A group change reloads the whole list from the model.
                        reloadMessages();
                    }
                }
        );
        SubscriptionManager.addSubscription(this.toString(), groupSubscription);

        // Runs even when initUploadToken already found a token, so a token request always goes out
        // on creation.
        fetchToken();

        // Registration lets onEvent receive ChatContextHolder results from the message request
        // service; onDestroy unregisters.
        EventBus.getDefault().register(this);

        // Must come after initViews, which assigns gridMenu.
        initMediaPanel();

    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshTitle();
        // Restarts the 30-second poll that onStop cancels.
        scheduleRefresh();
    }

    /**
     * Looks up the input bar, overlays and panels and wires their listeners; sendButton,
     * expandPanel and gridMenu are assigned last, so only listeners that fire later may use them.
     */
    private void initViews() {
        //整个屏幕隐藏键盘
        ImageView ivGroupSet = (ImageView) findViewById(2131296682);
        // Both touch listeners hide the keyboard and return false, so the touch still reaches the
        // view's normal click handling.
        ivGroupSet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        ImageView rootView = (ImageView) findViewById(2131296605);
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });
        refreshTitle();
        audioInputButton = (ImageView) findViewById(2131296647);
        audioModeButton = (ImageView) findViewById(2131296626);
        textModeButton = (ImageView) findViewById(2131296624);
        extraButton = (ImageView) findViewById(2131296625);
        inputEdit = (EditText) findViewById(2131296490);
        // With unlimited lines and no horizontal scrolling the input wraps long text onto new
        // lines.
        inputEdit.setMaxLines(Integer.MAX_VALUE);
        inputEdit.setHorizontallyScrolling(false);
        inputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the send action is handled, but the method returns true for every action,
                // so none reach the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {

                    String content = inputEdit.getText().toString();
                    // Empty input is ignored silently; whitespace-only input shows a dialog. Text
                    // is sent as type 2 with its full untrimmed length, e.g. "hi " is sent with
                    // length 3.
                    if (!TextUtils.isEmpty(content)) {
                        if (!TextUtils.isEmpty(content.trim())) {
                            sendMessage(content, content.length(), 2, "");
                        } else {
                            new CustomDialog.Builder(ChatActivity.this)
                                    .setTitle(2131755471)
                                    .setMessage(2131755635)
                                    .setPositiveButton(2131755428, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    }
                }

                return true;
            }
        });
        inputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String content = s.toString();
                // Whitespace does not count: "  " hides the send button and brings back the voice
                // input button.
                if (content.trim().length() > 0) {
                    sendButton.setVisibility(View.VISIBLE);
                    audioInputButton.setVisibility(View.GONE);
                } else {
                    sendButton.setVisibility(View.GONE);
                    audioInputButton.setVisibility(View.VISIBLE);
                }
            }
        });
        fullImageView = (ImageView) findViewById(2131296622);
        fullImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                fullImageView.setVisibility(View.GONE);
            }
        });
        videoContainer = (RelativeLayout) findViewById(2131296880);
        videoView = (VideoView) findViewById(2131296980);

        // With a watch member only the text input controls remain available.
        if (hasWatchMember) {
            audioModeButton.setVisibility(View.GONE);
            extraButton.setVisibility(View.GONE);
            audioInputButton.setVisibility(View.GONE);
        } else {
            audioModeButton.setVisibility(View.VISIBLE);
        }

        expandPanel = (LinearLayout) findViewById(2131296509);
        gridMenu = (RecyclerView) findViewById(2131296510);
        sendButton = (ImageView) findViewById(2131296671);
    }

    private void refreshTitle() {
        // The group is read again from the model on each call, so a rename made elsewhere shows
        // after onResume.
        groupInfo = AppManager.getInstance().getChatModel().getGroup(groupId);
        if (groupInfo != null) {
            setTitle2(groupInfo.getName());
        } else {
            // For a group not in the model a fixed title is shown and a group list request is
            // started; the name appears on a later refreshTitle once the model holds the group.
            setTitleResId(2131756056);
            fetchGroupInfo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops voice playback, the poll, and any playing video, so nothing keeps running while
        // the screen is hidden.
        releaseAdapter();
        cancelRefresh();
        if (videoContainer.getVisibility() == View.VISIBLE) {
            videoView.stopPlayback();
            videoContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Uses the same this.toString() key as the subscriptions added in onCreate.
        SubscriptionManager.unsubscribeAll(this.toString());
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Overlays close in order, full-screen picture first, then video, and only with neither
        // visible does back leave the screen.
        if (fullImageView.getVisibility() == View.VISIBLE) {
            fullImageView.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (videoContainer.getVisibility() == View.VISIBLE) {
            videoContainer.setVisibility(View.GONE);
            if (videoView.isPlaying()) {
                videoView.stopPlayback();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the storage client and points both downloads and uploads at
     * StoragePaths.tempDirWithSlash, which is why the send methods pass bare file names.
     */
    private void initCloudStorage() {
        cloudStorage = CloudStorage.createCloudStorage(this, cloudAppKey);
        // Runs right after the client is created, so uploadToken is filled from the shared model
        // before any upload can start.
        initUploadToken();
        cloudStorage.setIsTestUrlString(false); // 是否为测试环境
        cloudStorage.setDownloadPath(StoragePaths.tempDirWithSlash); // 设置下载文件路径
        cloudStorage.setUploadPath(StoragePaths.tempDirWithSlash); // 设置上传文件路径
    }

    /**
     * One dialog reference is shared by uploads, sends, downloads and token requests; each show
     * passes the current instance to LoadingDialogHelper and keeps the one it returns.
     */
    private LoadingDialog loadingDialog;

    private void initUploadToken() {
        // An empty token triggers fetchToken; the new token arrives later through tokenSubject.
        uploadToken = AppManager.getInstance().getSharedModel().getImToken();
        if (TextUtils.isEmpty(uploadToken)) {
            fetchToken();
        }
    }

    public void onClickIvGroupSet(View view) {
        Intent intent = new Intent(this, GroupSetActivity.class);
        // Passes the group id under the same extra key this screen reads it from.
        intent.putExtra("INTENT_KEY_GROUP_ID", groupId);
        startActivity(intent);
    }

    /**
     * Switches the bar to text mode and shows the send button even for empty input, in which case
     * onClickInputTextSend does nothing.
     */
    public void onClickIvInputText(View view) {
        audioModeButton.setVisibility(View.GONE);
        textModeButton.setVisibility(View.VISIBLE);
        audioRecordButton.setVisibility(View.GONE);
        inputEdit.setVisibility(View.VISIBLE);
        inputEdit.requestFocus();
        audioInputButton.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputEdit, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Switches the bar back to voice recording and hides the keyboard.
     */
    public void onClickIvInputAudio(View view) {
        audioModeButton.setVisibility(View.VISIBLE);
        textModeButton.setVisibility(View.GONE);
        audioRecordButton.setVisibility(View.VISIBLE);
        inputEdit.setVisibility(View.GONE);
        sendButton.setVisibility(View.GONE);
        audioInputButton.setVisibility(View.VISIBLE);

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Same rules as the keyboard send action: empty input does nothing, whitespace-only input
     * shows a dialog.
     */
    public void onClickInputTextSend(View v) {
        String content = inputEdit.getText().toString();
        if (!TextUtils.isEmpty(content)) {
            if (!TextUtils.isEmpty(content.trim())) {
                sendMessage(content, content.length(), 2, "");
            } else {
                new CustomDialog.Builder(this)
                        .setTitle(2131755471)
                        .setMessage(2131755635)
                        .setPositiveButton(2131755428, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        }
    }

    public void onClickIvInputImage(View v) {
        // startActivityForResult throws when no activity can handle the pick intent; any exception
        // here ends in a toast.
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, RESULT_LOAD_IMAGE);
        } catch (Exception e) {
            Toast.makeText(this, getString(2131755653), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Three cases: with the keyboard up the tap only hides it, leaving the panel unchanged;
     * otherwise the tap toggles the media panel.
     */
    public void onClickExpandMore(View view) {
        if (keyboardVisible) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } else if (expandPanel.getVisibility() != View.VISIBLE) {
            expandPanel.setVisibility(View.VISIBLE);
        } else {
            expandPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Request code shared by both image picker entry points, so either one ends in the same branch
     * of onActivityResult.
     */
    private static final int RESULT_LOAD_IMAGE = 16;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //选择图片
        if (resultCode == RESULT_OK && requestCode == RESULT_LOAD_IMAGE) {
            Uri uri = data.getData();
            String filePath = FileUriUtil.getPath(this, uri);
            sendImage(filePath);
        }

        //结束拍照后回调
        if (requestCode == ChatResultCodes.RESULT_CAPTURE_BASE) {
            if (resultCode == ChatResultCodes.RESULT_CAPTURE_ERROR) {
                //拍照/录像失败
                Toast.makeText(this, getString(2131755172), Toast.LENGTH_SHORT).show();

            } else if (resultCode == ChatResultCodes.RESULT_CAPTURE_PHOTO) {
                //拍照
                String path = data.getStringExtra("path");
                Log.d(logTag, "onActivityResult: picture_path" + path);
                sendImage(path);
            } else if (resultCode == ChatResultCodes.RESULT_CAPTURE_VIDEO) {
                //录制
                String path = data.getStringExtra("path");

                // A random UUID name keeps each recording apart in the shared temp directory, and
                // any file already at that path is deleted first.
                String fileName = UUID.randomUUID().toString() + ".mp4";
                String filePath = StoragePaths.tempDirWithSlash + fileName;
                File tempDir = new File(StoragePaths.tempDirWithSlash);
                if (!tempDir.exists()) {
                    tempDir.mkdirs();
                }
                File external3File = new File(filePath);
                if (external3File.exists()) {
                    external3File.delete();
                }

                // The recording is copied into the temp directory under the new name and, only
                // when the copy succeeds, renameFile is called with the same two paths.
                boolean copyResult = com.cjt2325.cameralibrary.util.FileUtil.copyFile(path, filePath);
                if (copyResult) {
                    Log.d(logTag, "onActivityResult: 拷贝成功");
                    com.cjt2325.cameralibrary.util.FileUtil.renameFile(path, filePath);
                    Log.d(logTag, "onActivityResult: 重命名");
                }

                // Only the bare name is passed; the upload reads it from the upload path set in
                // initCloudStorage.
                sendVideo(fileName);
            }
        }
    }

    /**
     * Picks a BitmapFactory sample size from the image's bounds, which are read without decoding
     * any pixels.
     */
    private int calculateSampleSize(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(filePath, options);
        int origWidth = options.outWidth;
        int origHeight = options.outHeight;

        // Odd sides are rounded up to even, e.g. 1687 becomes 1688, before the ratio is taken.
        if (origWidth % 2 == 1) {
            origWidth += 1;
        }
        if (origHeight % 2 == 1) {
            origHeight += 1;
        }

        int maxSide = Math.max(origWidth, origHeight);
        int minSide = Math.min(origWidth, origHeight);
        float ratio = ((float) minSide) / ((float) maxSide);

        int finalSize = 0;
        do {
            // Example: 4000x3000 gives ratio 0.75 and max side 4000, which falls in the 1664 to
            // 4989 range, so every second pixel is kept (size 2).
            if (ratio <= 1 && ratio > 0.5625) {
                if (maxSide < 1664) {
                    finalSize = 1;
                    break;
                } else if (maxSide >= 1664 && maxSide < 4990) {
                    finalSize = 2;
                    break;
                } else if (maxSide > 4990 && maxSide < 10240) {
                    finalSize = 4;
                    break;
                } else {
                    finalSize = maxSide / 1280;
                    break;
                }
            } else if (ratio <= 0.5625 && ratio > 0.5) {
                finalSize = maxSide / 1280;
                break;
            } else {
                // Very narrow images return here directly. Example: 4000x1000 gives ratio 0.25,
                // 4000/(1280/0.25) = 4000/5120 = 0.78, rounded up to 1.
                return (int) Math.ceil(maxSide / (1280.0 / ratio));
            }
        } while (false);

        // Integer division can give 0, e.g. 3000x1600 scaled down to 1000x533 gives 1000/1280 = 0;
        // the size is then raised to 1.
        if (finalSize == 0) {
            finalSize = 1;
        }
        return finalSize;
    }

    //发送图片
    private void sendImage(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = calculateSampleSize(filePath);
        Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
        // A file that cannot be decoded is skipped silently, without a dialog.
        if (bitmap == null) {
            return;
        }

        ByteArrayOutputStream baos;
        int maxSize = 100 * 1024 * 1024;//100MB
        baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        int curSize = baos.toByteArray().length;
        // Quality is 100 MB divided by the size at quality 100, clamped to 1..60. Example: 2 MB
        // gives 50; 1 MB gives 100, clamped to 60; anything over 100 MB gives 0, raised to 1.
        int quility = maxSize / curSize;
        if (quility < 1) {
            quility = 1;
        } else if (quility > 60) {
            quility = 60;
        }
        // The stream is reset so only the second compression, at the chosen quality, is written to
        // disk.
        baos.reset();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quility, baos);
        // The bitmap is no longer needed once the JPEG bytes are in the stream.
        bitmap.recycle();

        File outputHeadImg = null;
        try {
            String fileName = UUID.randomUUID().toString() + ".jpg";
            String uploadilePath = StoragePaths.tempDirWithSlash + fileName;

            File tempDir = new File(StoragePaths.tempDirWithSlash);
            if (!tempDir.exists())
                tempDir.mkdirs();

            File external3File = new File(uploadilePath);
            if (external3File.exists()) {
                external3File.delete();
            }
            FileOutputStream fos = new FileOutputStream(external3File);
            outputHeadImg = external3File;
            fos.write(baos.toByteArray());
            fos.flush();
            fos.close();
            baos.close();

            // The cast applies to the length before the division, so the size is in whole
            // kilobytes, e.g. 250000 bytes gives 244.
            sendImageFile(fileName, (int) outputHeadImg.length() / 1024);

        } catch (Exception e) {
            e.printStackTrace();

            String text = getString(2131755981);
            new CustomDialog.Builder(ChatActivity.this)
                    .setTitle(2131755471)
                    .setMessage(text)
                    .setNegativeButton(2131755428, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
        }
    }

    //发送视频
    private void sendVideo(String fileName) {
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("fileName", fileName);
        extraParams.put("token", uploadToken);
        extraParams.put("fmt", "mp4");
        extraParams.put("uid", "test");

        loadingDialog = LoadingDialogHelper.show(ChatActivity.this, loadingDialog);
        cloudStorage.uploadSmallFile(extraParams, new HttpResponseListener() {

            @Override
            public void onSuccess(long id, ResponseParameters parameters) {
                LoadingDialogHelper.dismiss(loadingDialog);
                String fid = parameters.getFid();
                // fileName is passed along so the message keeps the local file name next to the
                // fid.
                sendMessage(fid, 0, 4, fileName);
            }

            @Override
            public void onFailed(long id, int errorCodeInt) {
                LoadingDialogHelper.dismiss(loadingDialog);
                // The failure dialog appends the storage error code in brackets to the message
                // text.
                String errMsg = getString(2131755981) + "[" + String.valueOf(errorCodeInt) + "]";

                new CustomDialog.Builder(ChatActivity.this)
                        .setTitle(2131755471)
                        .setMessage(errMsg)
                        .setNegativeButton(2131755428, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

    }

    /**
     * Uploads a voice file; on success the fid is sent as a type 1 message whose length is the
     * recording time cut to whole units, e.g. 3.8 becomes 3.
     */
    private void sendAudio(final float audioTime, final String fileName) {
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("fileName", fileName);
        extraParams.put("token", uploadToken);
        extraParams.put("fmt", "amr");
        extraParams.put("uid", "test");
        loadingDialog = LoadingDialogHelper.show(ChatActivity.this, loadingDialog);
        cloudStorage.uploadSmallFile(extraParams, new HttpResponseListener() {

            @Override
            public void onSuccess(long id, ResponseParameters parameters) {
                LoadingDialogHelper.dismiss(loadingDialog);
                String fid = parameters.getFid();
                sendMessage(fid, (int) audioTime, 1, fileName);
            }

            @Override
            public void onFailed(long id, int errorCodeInt) {
                LoadingDialogHelper.dismiss(loadingDialog);
                String errMsg = getString(2131755981) + "[" + String.valueOf(errorCodeInt) + "]";
                new CustomDialog.Builder(ChatActivity.this)
                        .setTitle(2131755471)
                        .setMessage(errMsg)
                        .setNegativeButton(2131755428, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });

    }

    //上传图片后发送
    private void sendImageFile(String fileName, final int imageSize) {
        Map<String, String> extraParams = new HashMap<>();
        extraParams.put("fileName", fileName);
        extraParams.put("token", uploadToken);
        extraParams.put("fmt", "jpg");
        extraParams.put("uid", "test");

        loadingDialog = LoadingDialogHelper.show(ChatActivity.this, loadingDialog);
        cloudStorage.uploadSmallFile(extraParams, new HttpResponseListener() {

            @Override
            public void onSuccess(long id, ResponseParameters parameters) {
                LoadingDialogHelper.dismiss(loadingDialog);
                String fid = parameters.getFid();
                sendMessage(fid, imageSize, 3, fileName);
            }

            @Override
            public void onFailed(long id, int errorCodeInt) {
                LoadingDialogHelper.dismiss(loadingDialog);
                String errMsg = getString(2131755981) + "[" + String.valueOf(errorCodeInt) + "]";
                new CustomDialog.Builder(ChatActivity.this)
                        .setTitle(2131755471)
                        .setMessage(errMsg)
                        .setNegativeButton(2131755428, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    //停止chatAdapter中的播放
    private void releaseAdapter() {
        chatAdapter.stopPlaying();
    }

    /**
     * Replaces the list with the model's filtered messages and keeps the view pinned to the bottom
     * only if it was there before.
     */
    private void reloadMessages() {
        // Measured before the data changes. With an empty adapter both sides are -1 (no visible
        // item, count 0 minus 1), so the first load also scrolls to the bottom.
        boolean oldIsBottomState = ((LinearLayoutManager) chatRecycler.getLayoutManager()).findLastVisibleItemPosition()
                == chatAdapter.getItemCount() - 1;
        msgList = AppManager.getInstance().getChatModel().getChatMsgs(groupId);

        msgList = filterHiddenMessages(msgList);

        chatAdapter.setMessages(msgList);
        chatAdapter.notifyDataSetChanged();
        if (oldIsBottomState) {
            scrollToBottom();
        }

    }

    //列表头部加载历史消息
    private void loadOlderMessages() {
        // -1 is passed when nothing is loaded yet.
        long startId = -1;
        if (msgList != null && msgList.size() > 0) {
            startId = msgList.get(0).getMsgId();
        }
        List<ChatMsgInfo> list = AppManager.getInstance().getChatModel().getChatMsgsBefore(groupId, startId);
        list = filterHiddenMessages(list);
        if (list != null && list.size() > 0) {
            // Example: 20 older messages inserted at 0 put row 19 at the top, so the message that
            // was first before is just below the visible top and the view does not jump.
            chatAdapter.insertMessages(list, 0);
            ((LinearLayoutManager) chatRecycler.getLayoutManager()).scrollToPositionWithOffset(list.size() - 1, 0);
        }
    }

    //加载最新消息
    private void loadNewerMessages() {
        boolean oldIsBottomState = ((LinearLayoutManager) chatRecycler.getLayoutManager()).findLastVisibleItemPosition()
                == chatAdapter.getItemCount() - 1;
        long msgId = -1;
        if (msgList != null && msgList.size() > 0) {
            msgId = msgList.get(msgList.size() - 1).getMsgId();
        }

        List<ChatMsgInfo> newerMessages = AppManager.getInstance().getChatModel().getChatMsgsAfter(groupId, msgId);
        newerMessages = filterHiddenMessages(newerMessages);
        if (newerMessages != null && newerMessages.size() > 0) {
            chatAdapter.appendMessages(newerMessages);
            if (oldIsBottomState) {
                scrollToBottom();
            }
        }
    }

    //滚动到列表底部显示最新的消息
    private void scrollToBottom() {
        Log.d(logTag, "scrollToBottom: ");
        // With no rows nothing is scrolled, since position -1 is not valid.
        if (chatAdapter.getItemCount() > 0) {
            chatRecycler.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    /**
     * Re-scrolls to the last row only when it is already the last visible row and the list is not
     * empty; it does nothing while an overlay is showing.
     */
    public void syncUserInfo() {
        if (fullImageView.getVisibility() == View.VISIBLE) {
            return;
        }
        if (videoContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        if (((LinearLayoutManager) chatRecycler.getLayoutManager()).findLastVisibleItemPosition()
                == chatAdapter.getItemCount() - 1 && chatAdapter.getItemCount() > 0) {
            chatRecycler.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    /**
     * Sends one message through the chat model. As used here, type 1 is voice (length in time
     * units), 2 text (character count), 3 image (kilobytes) and 4 video (0); content is the text
     * or the uploaded fid.
     */
    private void sendMessage(String content, int len, int type, String fileName) {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The same callback runs on each state change: the dialog is shown while the
                // request is in the Getting state and dismissed once it has finished.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ChatActivity.this, loadingDialog);
                } else if (request.isFinished()) {//结束
                    LoadingDialogHelper.dismiss(loadingDialog);

                    // 10000 is the only status treated as success; any other code opens an error
                    // dialog with that code.
                    if (request.statusCode == 10000) {
                        scrollToBottom();
                        // Only a text send clears the input, so text typed before a voice, image
                        // or video send stays in the field.
                        if (type == 2) {
                            inputEdit.setText("");
                        }
                    } else {
                        ErrorDialogs.showErrorCode(ChatActivity.this, 2131755830, request.statusCode);
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().requestSendMsg(this, request, groupId, content, type, len, fileName);
    }

    /**
     * The id and count are only logged; the request itself is made by ChatMsgReqeustService, which
     * reports through onEvent.
     */
    private void requestChatMessages(long msgNewestId, final int msgCount, final boolean isInit) {
        Log.d(logTag, "requestGetChatMsg: msgId=" + msgNewestId + "-number=" + msgCount);
        ChatMsgReqeustService.start(this, groupId, true);
    }

    /**
     * Requests a new IM token with the loading dialog showing; the token reaches uploadToken
     * through the tokenSubject subscription.
     */
    private void fetchToken() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {

            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(ChatActivity.this, loadingDialog);
                } else {
                    if (request.isFinished()) {
                        LoadingDialogHelper.dismiss(loadingDialog);
                    }
                }
            }
        });
        AppManager.getInstance().getSharedModel().fetchImToken(request);
    }

    //保存消息的文件路径与状态
    private void saveMessage(ChatMsgInfo msgInfo) {
        AppManager.getInstance().getSharedDataModel().updateChatMsg(msgInfo);
    }


    private void scheduleRefresh() {
        // Removing first leaves a single pending task even when onResume runs repeatedly.
        cancelRefresh();
        refreshHandler.postDelayed(refreshTask, 30000);
    }

    private void cancelRefresh() {
        refreshHandler.removeCallbacks(refreshTask);
    }

    /**
     * Zero until the first onGlobalLayout records the list's height.
     */
    private int listBaseHeight = 0;


    /**
     * Requests the group list with no dialog of its own; on finish it only dismisses the shared
     * loading dialog.
     */
    private void fetchGroupInfo() {
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {

            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) {
                } else {
                    if (request.isFinished()) {
                        LoadingDialogHelper.dismiss(loadingDialog);
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().requestGroups(request);
    }

    private RecyclerView chatRecycler;

    private void requestRecordPermission() {
        // 203 is the request code onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.RECORD_AUDIO},
                203);
    }

    private RelativeLayout videoContainer;
    private VideoView videoView;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 203) {
            // Only the first result is examined; on denial a permission dialog is shown whose two
            // buttons only write to the log.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                PermissionHelper.showPermissionDialog(ChatActivity.this, getString(2131755675),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("test", "!permissionAllGranted  return");
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Log.d("test", "!permissionAllGranted  return");
                            }
                        }
                );

            }
        }
    }


    /**
     * Builds the media panel: a four-column grid with a picture entry always and a video entry
     * only when the current product model supports short video.
     */
    private void initMediaPanel() {
        List<ChatMenuItem> chatMenuItemList = new ArrayList<>();

        // The adapter starts with the empty list; setItems and notifyDataSetChanged at the end
        // hand it the filled list.
        ChatMenuAdapter chatMenuAdapter = new ChatMenuAdapter(chatMenuItemList);

        ProductModel productModel = ProductUtils.getCurrentProductModel();

        if (gridMenu != null) {
            gridMenu.setHasFixedSize(true);
            gridMenu.setNestedScrollingEnabled(false);
            gridMenu.setLayoutManager(new GridLayoutManager(this, 4));
            gridMenu.addItemDecoration(new GridSpacingItemDecoration(this, 20, 8), 0);
            gridMenu.setAdapter(chatMenuAdapter);
        }

        ChatMenuItem menuPic = new ChatMenuItem();
        menuPic.setItemId(2131230920);
        menuPic.setTitle(getString(2131755556));
        menuPic.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent = new Intent(Intent.ACTION_PICK,
                            android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // Restricts the picker to images, unlike the plain pick in
                    // onClickIvInputImage.
                    intent.setType("image/*");
                    startActivityForResult(intent, RESULT_LOAD_IMAGE);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(ChatActivity.this, getString(2131755653), Toast.LENGTH_SHORT).show();
                }
            }
        });

        ChatMenuItem menuVideo = new ChatMenuItem();
        menuVideo.setItemId(2131230921);
        menuVideo.setTitle(getString(2131755557));
        menuVideo.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChatActivity.this, ShootActivity.class);
                // ShootActivity answers with one of the ChatResultCodes handled in
                // onActivityResult.
                startActivityForResult(intent, ChatResultCodes.RESULT_CAPTURE_BASE);
            }
        });

        chatMenuItemList.add(menuPic);
        // A null product model leaves the video entry out.
        if (productModel != null && productModel.isHasShortVideo()) {
            chatMenuItemList.add(menuVideo);
        }

        chatMenuAdapter.setItems(chatMenuItemList);
        chatMenuAdapter.notifyDataSetChanged();
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatContextHolder chatContextHolder) {

        // loading gates the dialog, while the refresh spinner is stopped on every finished
        // request. On status 10000 the shared data model clears the unread count of this
        // group; other codes show an error dialog.
        LongTimeoutRequest request = chatContextHolder.getSession();
        Log.d(logTag, "ChatMsgReqeustService onEvent: " + request.state);
        if (request.state == OurRequest.ResRequestState.Getting) {
            if (loading) {
                loadingDialog = LoadingDialogHelper.show(ChatActivity.this, loadingDialog);
            }

        } else if (request.isFinished()) {//结束
            if (loading) {
                LoadingDialogHelper.dismiss(loadingDialog);
            }
            // The spinner is stopped on every finished request, including the one started by a
            // pull on an empty list in onRefresh.
            refreshLayout.setRefreshing(false);

            if (request.statusCode == 10000) {
                if (request.extras != null) {

                    int unGetCount = (int) request.extras.get("ungetcount");
                }

                AppManager.getInstance().getSharedDataModel().clearUnreadCount(groupId);

            } else {
                ErrorDialogs.showErrorCode(this, 2131755410, request.statusCode);
            }

        }
    }

    /**
     * Removes type 10 and 11 messages from the list it is given, in place, and returns that same
     * list.
     */
    public List<ChatMsgInfo> filterHiddenMessages(List<ChatMsgInfo> msg) {
        Iterator<ChatMsgInfo> iterator = msg.iterator();
        while (iterator.hasNext()) {
            ChatMsgInfo i = iterator.next();
            if (i.getType() == 11 || i.getType() == 10) {
                iterator.remove();
            }
        }
        return msg;
    }

    /**
     * Returns true only when one of up to 30 running services reports a class name equal to the
     * simple name of ChatMsgReqeustService; an empty service list gives false.
     */
    public static boolean isAppBackground(Context context) {
        boolean isBack = false;
        String serviceName = ChatMsgReqeustService.class.getSimpleName();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(30);
        if (runningServices.size() <= 0) {
            return false;
        }
        for (int i = 0; i < runningServices.size(); i++) {
            // getClassName is compared as a whole string with the simple name, so both must match
            // exactly.
            if (runningServices.get(i).service.getClassName().equals(serviceName)) {
                isBack = true;
                break;
            }
        }
        return isBack;
    }

    //下载视频并在完成后播放
    private void downloadVideo(final ChatMsgInfo message, final int position) {
        Map<String, String> params = new HashMap<>();
        params.put("fid", message.getContent());
        params.put("token", AppManager.getInstance().getSharedModel().getImToken());
        cloudStorage.download(params, new DownloadTaskCallBack() {

            @Override
            public void onAdded(DownloadObserverInfo observerInfo) {
                //无需处理
            }

            @Override
            public void onStatusChanged(DownloadObserverInfo observerInfo) {
                int downloadStatus = observerInfo.getStatus();
                Log.i("", "onStatusChanged " + downloadStatus);
                // Status 2 shows the loading dialog; status 4 hides it and handles the saved file,
                // and a stopped or failed download (5 or 6) hides it and marks the message failed.
                if (downloadStatus == 2) {
                    Log.i("ChatMsgAdapter", "下载开始");
                    loadingDialog = LoadingDialogHelper.show(ChatActivity.this, loadingDialog);
                }
                if (downloadStatus == 4) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    Log.i("ChatMsgAdapter", "下载完成");
                    String downloadUrl = observerInfo.getUrl();
                    String savePath = observerInfo.getFilePath();
                    // The callback is removed only when the finished URL equals the URL built from
                    // this download's parameters.
                    if (cloudStorage.getDownloadUrl(params).equals(downloadUrl)) {
                        // 注销下载监听
                        cloudStorage.removeDownloadCallback(observerInfo.getUrl());
                    }
                    // A saved file marks the message with state 1 and plays it at once; an empty
                    // path marks it with state 3; the row at position is redrawn either way.
                    if (!TextUtils.isEmpty(savePath)) {
                        message.setFilePath(savePath);
                        message.setState(1);
                        saveMessage(message);
                        videoView.setVideoPath(savePath);
                        videoView.start();
                        videoView.requestFocus();
                    } else {
                        message.setState(3);
                        saveMessage(message);
                    }
                    chatAdapter.notifyItemChanged(position);
                }
                if (downloadStatus == DownloadStatus.STATUS_STOPPED || downloadStatus == DownloadStatus.STATUS_ERROR) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    cloudStorage.removeDownloadCallback(observerInfo.getUrl());
                    message.setState(3);
                    saveMessage(message);
                    chatAdapter.notifyItemChanged(position);
                }
            }

            @Override
            public void onProgress(DownloadObserverInfo observerInfo) {

            }

            @Override
            public void onRemoved(DownloadObserverInfo observerInfo) {
            }
        });
    }

    /**
     * While the video overlay is visible every touch is consumed without dispatch, so only the
     * back key or onStop closes it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (videoContainer.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }
}
