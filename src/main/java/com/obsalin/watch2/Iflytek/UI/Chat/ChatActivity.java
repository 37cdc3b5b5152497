/*
 * Runs a group chat screen: it loads the group's messages from the shared chat model into a
 * RecyclerView adapter, sends text, recorded audio and gallery images, and keeps the list in step
 * with model changes. Audio and images are first uploaded through CloudStorage with a session
 * token, and the returned file id becomes the message body passed to sendChatMsg. Subscriptions to
 * model subjects and an EventBus event from the message-request service drive reloads, while a
 * handler polls every 30 seconds between onResume and onStop. Global-layout callbacks track the
 * soft keyboard and the full-screen image, and these decide scrolling and which input panels show.
 */
package com.obsalin.watch2.Iflytek.UI.Chat;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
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
import android.widget.TextView;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.iflytek.cloud.storage.CloudStorage;
import com.iflytek.cloud.storage.HttpResponseListener;
import com.iflytek.cloud.storage.parameters.ResponseParameters;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Framework.config.AppPathConfig;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.JCCall.ChatMsgReqeustService;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.glide.ImageLoader;
import com.obsalin.watch2.Iflytek.common.subscription.PermissionDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.common.subscription.UriUtils;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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

public class ChatActivity extends BaseActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private final static int REQUEST_RECORD_PERMISSION = 203;
    /**
     * Request code for the gallery pick started in onClickIvInputImage and handled in
     * onActivityResult.
     */
    private final static int REQUEST_IMAGE = 16;

    private String groupId;
    /**
     * Set in onCreate when the group holds a member of type 1 whose product type is not "SF3". It
     * selects the large record-button layout and hides the text, picture and video-call controls.
     */
    private boolean hasTypeOneMember;
    private GroupInfo groupInfo;

    private ImageView videoCallButton;
    private ImageView inputTextButton;
    private ImageView inputAudioButton;
    private ImageView inputPictureButton;
    private EditText inputEditText;
    private ImageView fullScreenImage;
    private RecyclerView msgRecyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ChatAudioRecordButton recordButton;
    private RecyclerView extraRecyclerView;
    private LinearLayout extraLayout;

    private MediaPlayer mediaPlayer;
    private CloudStorage cloudStorage;
    /**
     * Key passed to CloudStorage.createCloudStorage in initCloudStorage.
     */
    private String appKey = "YOUR_IFLYTEK_APP_ID";
    /**
     * Session token sent with every upload. It is read from the token model in loadToken and
     * refreshed whenever tokenSubject fires.
     */
    private String token;
    private int[] leftAnimFrames = new int[] {R.drawable.chat_msg_play_anim_left_04, R.drawable.chat_msg_play_anim_left_01, R.drawable.chat_msg_play_anim_left_02, R.drawable.chat_msg_play_anim_left_03};
    private int[] rightAnimFrames = new int[] {R.drawable.chat_msg_play_anim_right_04, R.drawable.chat_msg_play_anim_right_02, R.drawable.chat_msg_play_anim_right_03, R.drawable.chat_msg_play_anim_right_01};
    /**
     * Single dialog reference shared by uploads, sends and token requests. LoadingDialogs.show
     * receives the current instance and its return value replaces it, so overlapping requests act
     * on the same dialog.
     */
    private LoadingDialog loadingDialog;

    /**
     * Runs refreshTask on the thread that created the activity, the main thread. scheduleRefresh
     * and cancelRefresh bound it to the span from onResume to onStop.
     */
    private Handler refreshHandler = new Handler();
    private ChatActivity.ChatServiceWatchdog refreshTask = new ChatActivity.ChatServiceWatchdog();
    /**
     * First list height recorded by the list's layout listener. It serves as the reference height
     * for deciding when to scroll to the bottom.
     */
    private int lastListHeight = 0;
    /**
     * Written by the input field's layout listener. onClickIvVedioCall reads it to ignore the
     * extra-panel toggle while the keyboard is up.
     */
    private boolean softKeyboardShown = false;

    /**
     * Current filtered message list, replaced by reloadMessages. Its first and last ids anchor
     * loadOlderMessages and loadNewerMessages.
     */
    private List<ChatMsgInfo> msgList;

    private ChatMsgAdapter chatAdapter;

    /**
     * Gates the loading dialog in onEvent. No code shown assigns it, so it stays at its default of
     * false.
     */
    private boolean showingLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The group id comes from the launching intent. Every model lookup, message request and
        // notify clear below is keyed by it.
        groupId = getIntent().getStringExtra("INTENT_KEY_GROUP_ID");
        groupInfo = AppManager.getInstance().getChatModel().getGroupInfo(groupId);
        if ((groupInfo != null) && (groupInfo.getGroupMemberInfoList() != null)) {
            for (GroupMemberInfo groupMemberInfo: groupInfo.getGroupMemberInfoList()) {
                // getProductType() is dereferenced directly, so each type-1 member must carry a
                // non-null product type.
                if ((groupMemberInfo.getType() == 1) && (!groupMemberInfo.getProductType().equals("SF3"))) {
                    hasTypeOneMember = true;
                    break;
                }
            }
        }

        if (hasTypeOneMember) {
            // The static layout choice is made before setContentView, so it is already in place
            // when the layout holding the record button is inflated.
            ChatAudioRecordButton.setLayoutResourcesId(R.layout.chat_record_button_layout_big);
        } else {
            ChatAudioRecordButton.setLayoutResourcesId(R.layout.chat_record_button_layout_small);
        }
        setContentView(R.layout.chat_activity);
        // initViews reads hasTypeOneMember, so the member scan above has to finish first.
        initViews();
        // requestChatMessages ignores its id, size and dialog arguments. It only starts
        // ChatMsgReqeustService for this group, and the result comes back through onEvent.
        requestChatMessages(AppManager.getInstance().getChatModel().getLatestMsgId(groupId), 20, true);
        mediaPlayer = new MediaPlayer();

        // The adapter built below receives cloudStorage, so the storage has to be created before
        // it.
        initCloudStorage();
        msgRecyclerView = (RecyclerView) findViewById(R.id.rv_chat_msg_list);
        if (msgRecyclerView != null) {
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            msgRecyclerView.setLayoutManager(linearLayoutManager);
            msgRecyclerView.setHasFixedSize(false);
            // Zero move duration and no change animations stop rows from flickering or sliding
            // when the adapter is refreshed wholesale or items are prepended.
            msgRecyclerView.getItemAnimator().setMoveDuration(0);
            ((SimpleItemAnimator)msgRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

            // previousHeight starts at 0 and keeps the last height seen, so each layout pass
            // compares the new list height with the one before.
            msgRecyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                int previousHeight;

                @Override
                public void onGlobalLayout() {
                    // The full-screen image adds window flags that resize the layout. Returning
                    // early keeps those passes from moving the list or updating previousHeight.
                    if (fullScreenImage.getVisibility() == View.VISIBLE) {
                        return;
                    }

                    int currentHeight = msgRecyclerView.getHeight();
                    if (lastListHeight == 0) {
                        lastListHeight = currentHeight;
                    }

                    // The list scrolls to its end when it got shorter, as when the keyboard opens,
                    // or when the last height was above the first recorded one. Example: heights
                    // 1000 then 600 give 1000 > 600, so the newest message stays in view.
                    if (previousHeight > currentHeight || (lastListHeight > 0 && previousHeight > lastListHeight)) {
                        scrollToBottom();
                    }

                    previousHeight = currentHeight;
                }
            });

            msgRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // isDestroyed exists only from API 17. On older releases the check is skipped
                    // and the image loader is always called.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (isDestroyed()) return;
                    }
                    // Image loading pauses while the list is dragged or settling and resumes once
                    // it is idle. This spares decode work during flings.
                    switch (newState) {
                        case RecyclerView.SCROLL_STATE_IDLE:
                            Log.d("scrolling", "resume 0");
                            ImageLoader.with(ChatActivity.this).resumeRequests();
                            break;
                        case RecyclerView.SCROLL_STATE_DRAGGING:
                            Log.d("scrolling", "pause 1");
                            ImageLoader.with(ChatActivity.this).pauseRequests();
                            break;
                        case RecyclerView.SCROLL_STATE_SETTLING:
                            Log.d("scrolling", "pause 2");
                            ImageLoader.with(ChatActivity.this).pauseRequests();
                            break;
                    }
                }
            });

            // msgList is still null at this point. The real list reaches the adapter later through
            // setMsgList in reloadMessages.
            chatAdapter = new ChatMsgAdapter(ChatActivity.this, msgList, cloudStorage);
            // Stable ids rely on the adapter's getItemId to identify messages across the full
            // reloads and prepends used below.
            chatAdapter.setHasStableIds(true);
            chatAdapter.setImageClickListener(new ChatMsgAdapter.ImageClickListener() {
                @Override
                public void onImageClick(Bitmap bitmap) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    fullScreenImage.setImageBitmap(bitmap);
                    fullScreenImage.setVisibility(View.VISIBLE);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }
            });
            msgRecyclerView.setAdapter(chatAdapter);
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.srl_chat_msg_list);
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_line_1));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // With no messages loaded, a pull asks the service for the latest messages, and
                // onEvent stops the spinner when that request finishes. Otherwise older messages
                // come from the local model and the spinner is stopped after one second.
                if (msgList == null || msgList.isEmpty()) {
                    requestChatMessages(AppManager.getInstance().getChatModel().getLatestMsgId(groupId), 20, false);
                } else {
                    loadOlderMessages();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshLayout.setRefreshing(false);
                        }
                    }, 1000);
                }
            }
        });

        // Needs msgRecyclerView, its layout manager and chatAdapter, so it has to run after the
        // list setup above.
        reloadMessages();

        recordButton = (ChatAudioRecordButton) findViewById(R.id.crb_record);
        recordButton.setAudioFinishRecorderListener(new ChatAudioRecordButton.AudioRecordListener() {

            @Override
            public void onFinished(float seconds, String filePath) {
                // filePath is relative to CHAT_FILE_PATH. A missing or zero-length file is treated
                // as a denied microphone, and only an empty path shows the generic record-failure
                // dialog.
                if (!TextUtils.isEmpty(filePath)) {
                    File file = new File(AppPathConfig.CHAT_FILE_PATH + filePath);
                    if (file.exists()) {
                        if (file.length() == 0) {
                            onNoPermission();
                        } else {
                            uploadAudio(seconds, filePath);
                        }
                    } else {
                        onNoPermission();
                    }
                } else {
                    new CommonDialog.AlertDialogBuilder(ChatActivity.this).setTitle(R.string.hint)
                            .setMessage(R.string.record_fail)
                            .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();
                }
            }


            @Override
            public void onNoPermission() {
                String description = String.format(getString(R.string.record_no_permission_hint), getString(R.string.app_name));
                new CommonDialog.AlertDialogBuilder(ChatActivity.this).setTitle(R.string.record_fail)
                        .setMessageText(description)
                        .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }


            @Override
            public void onRequestPermission() {
                // Runtime permission requests run only from API 23. When the system says a
                // rationale should be shown, an explanation dialog comes first and its button
                // triggers the request.
                if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(ChatActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        new CommonDialog.AlertDialogBuilder(ChatActivity.this).setTitle(R.string.hint)
                                .setMessage(R.string.tour_permission_hint)
                                .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestRecordPermission();
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        requestRecordPermission();
                    }
                }
            }
        });
        recordButton.setOnFocusChangeListener(new ChatAudioRecordButton.RecordFocusListener() {
            @Override
            public void onFocusChanged(boolean hasFocus) {
                // Playback of any message is stopped when the record button gains focus, so
                // playback and recording do not overlap.
                if (hasFocus){
                    chatAdapter.stopPlaying();
                }
            }
        });

        // All four subscriptions are registered under this activity's toString() key, and
        // onDestroy clears them with that same key. Each subscriber ignores the emitted integer.
        Subscription userInfoSubscription = AppManager.getInstance().getChatModel().newMsgSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer accountId) {
                // Appends only messages newer than the last one shown, instead of reloading the
                // whole list.
                loadNewerMessages();
            }
        });
        SubscriptionManager.add(toString(), userInfoSubscription);

        Subscription tokenSubscription = AppManager.getInstance().getTokenModel().tokenSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer accountId) {
                // Picks up the token again after the token model publishes a change. loadToken
                // requests a new token if the stored one is still empty.
                loadToken();
            }
        });
        SubscriptionManager.add(toString(), tokenSubscription);

        Subscription pendingCountSubscription = AppManager.getInstance().getNotifyModel().pendingCount.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer accountId) {
                requestChatMessages(AppManager.getInstance().getChatModel().getLatestMsgId(groupId), 20, false);
            }
        });
        SubscriptionManager.add(toString(), pendingCountSubscription);

        Subscription reloadSubscription = AppManager.getInstance().getChatModel().msgListSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer accountId) {
                reloadMessages();
            }
        });
        SubscriptionManager.add(toString(), reloadSubscription);

        // Asks for a fresh token even when loadToken already found one. EventBus registration
        // comes last, after every view that onEvent touches exists.
        requestSessionToken();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the group name, which may have arrived through fetchGroupDetail while the screen
        // was away. It then restarts the 30-second poll that onStop cancelled.
        refreshTitle();
        scheduleRefresh();
    }

    private void initViews() {
        ImageView imageView = (ImageView) findViewById(R.id.iv_toolbar_back);
        // Both toolbar icons hide the keyboard on any touch. They return false, so the touch still
        // reaches their normal click handling.
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });

        imageView = (ImageView) findViewById(R.id.iv_group_set);
        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                return false;
            }
        });

        refreshTitle();

        videoCallButton = (ImageView) findViewById(R.id.iv_vedio_call);

        inputTextButton = (ImageView) findViewById(R.id.iv_input_text);
        inputAudioButton = (ImageView) findViewById(R.id.iv_input_audio);
        inputPictureButton = (ImageView) findViewById(R.id.iv_input_picture);
        inputEditText = (EditText) findViewById(R.id.et_input_text);
        // No line cap and no horizontal scrolling let a long message wrap onto more lines while
        // the IME action stays Send.
        inputEditText.setMaxLines(Integer.MAX_VALUE);
        inputEditText.setHorizontallyScrolling(false);
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEND:
                        String query = inputEditText.getText().toString();
                        // Empty input is ignored silently. Input made only of whitespace gets a
                        // dialog instead, and any other text is sent as type 2 with its character
                        // count as length.
                        if (!TextUtils.isEmpty(query)) {
                            if (!TextUtils.isEmpty(query.trim())) {
                                sendMessage(query,query.length(),2,"");
                            } else {
                                new CommonDialog.AlertDialogBuilder(ChatActivity.this).setTitle(R.string.hint)
                                        .setMessage(R.string.not_support_blank_msg)
                                        .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                        }
                        break;
                }
                // Returning true for every action consumes it, so the IME never falls back to its
                // default handling such as closing the keyboard.
                return true;
            }
        });
        inputEditText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                //获取当前界面可视部分
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                //获取屏幕的高度
                int screenHeight = getWindow().getDecorView().getRootView().getHeight();
                Log.e("TAG", r.bottom + "#" + screenHeight);
                //被遮挡部分超过屏幕高度的三分之一时视为键盘弹出
                int keyHeight = screenHeight - r.bottom > screenHeight / 3 ? 1 : 0;

                if (keyHeight != 0) {
                    //键盘显示
                    softKeyboardShown = true;
                    android.util.Log.d(BaseActivity.logTag, "onGlobalLayout: 软键盘显示");
                    // The extra panel is hidden whenever the keyboard appears, so the two never
                    // share the screen.
                    extraLayout.setVisibility(View.GONE);
                } else {
                    //键盘隐藏
                    softKeyboardShown = false;
                    android.util.Log.d(BaseActivity.logTag, "onGlobalLayout: 软键盘隐藏");
                }
            }
        });

        fullScreenImage = (ImageView) findViewById(R.id.iv_image_full_screen);
        fullScreenImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the full-screen image clears the same two flags that onImageClick added.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                fullScreenImage.setVisibility(View.GONE);
            }
        });

        // For groups with such a member only voice input is offered. In the other case the
        // video-call button keeps its layout default.
        if (hasTypeOneMember) {
            inputTextButton.setVisibility(View.GONE);
            inputPictureButton.setVisibility(View.GONE);
            videoCallButton.setVisibility(View.GONE);
        } else {
            inputTextButton.setVisibility(View.VISIBLE);
            inputPictureButton.setVisibility(View.VISIBLE);
        }

        // extraLayout is assigned only here, at the end of initViews. The keyboard listener
        // registered above reads it, which works because layout callbacks run after onCreate
        // returns.
        extraLayout = (LinearLayout)findViewById(R.id.extra_layout);
        extraRecyclerView = (RecyclerView)findViewById(R.id.extra_rv);
    }

    private void refreshTitle() {
        // groupInfo is refetched on every call. If the group is still unknown, a default title is
        // shown and the group list is requested.
        groupInfo = AppManager.getInstance().getChatModel().getGroupInfo(groupId);
        if (groupInfo != null) {
            setToolbarTitle(groupInfo.getName());
        } else {
            setToolbarTitleRes(R.string.wechat);
            fetchGroupDetail();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Audio stops and the poll is cancelled whenever the screen is no longer visible. onResume
        // restarts the poll.
        stopPlayback();
        cancelRefresh();
    }

    @Override
    protected void onDestroy() {
        // Clears every subscription stored under this activity's key in onCreate, so model
        // subjects stop calling into the finished activity.
        SubscriptionManager.clear(toString());
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first leaves full-screen image mode. Only when no image is shown does it close the
        // activity.
        if (fullScreenImage.getVisibility() == View.VISIBLE) {
            fullScreenImage.setVisibility(View.GONE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            super.onBackPressed();
        }
    }

    private void initCloudStorage()
    {
        // The token is loaded right after creation, and the upload and download directories are
        // both set to CHAT_FILE_PATH, where the recorder and the image path write files.
        cloudStorage = CloudStorage.createCloudStorage(this, appKey);
        loadToken();
        cloudStorage.setIsTestUrlString(false);
        cloudStorage.setDownloadPath(AppPathConfig.CHAT_FILE_PATH);
        cloudStorage.setUploadPath(AppPathConfig.CHAT_FILE_PATH);
    }

    private void loadToken() {
        token = AppManager.getInstance().getTokenModel().getToken();
        // An empty token triggers a request. The new value is read here again when tokenSubject
        // fires.
        if (TextUtils.isEmpty(token)) {
            requestSessionToken();
        }
    }

    public void onClickIvGroupSet(View view) {
        Intent intent = new Intent(this, GroupSetActivity.class);
        intent.putExtra("INTENT_KEY_GROUP_ID", groupId);
        startActivity(intent);
    }

    /**
     * Switches to typing: the text button hides, the audio button and edit field appear, focus
     * moves to the field and the keyboard is asked for. onClickIvInputAudio reverses each of these
     * steps.
     */
    public void onClickIvInputText(View view) {
        inputTextButton.setVisibility(View.GONE);
        inputAudioButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.GONE);
        inputEditText.setVisibility(View.VISIBLE);
        inputEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(inputEditText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void onClickIvInputAudio(View view) {
        inputTextButton.setVisibility(View.VISIBLE);
        inputAudioButton.setVisibility(View.GONE);
        recordButton.setVisibility(View.VISIBLE);
        inputEditText.setVisibility(View.GONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inputEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public void onClickIvInputImage(View view) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, REQUEST_IMAGE);
        } catch (Exception e) {
            Toast.makeText(this, "打开相册失败", Toast.LENGTH_SHORT).show();
        }
    }

    public void onClickIvVedioCall(View view) {
        // The toggle is ignored while the keyboard is shown, because the keyboard listener would
        // hide the panel again at once.
        if (softKeyboardShown) {
            return;
        }

        if (extraLayout.getVisibility() != View.VISIBLE) {
            extraLayout.setVisibility(View.VISIBLE);
        } else {
            extraLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_IMAGE:
                    // The picked content URI is turned into a file path. The bitmap is decoded at
                    // the sample size from computeSampleSize to limit memory use.
                    String path = UriUtils.getPath(this, data.getData());
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = computeSampleSize(path);
                    Bitmap orgBitmap = BitmapFactory.decodeFile(path, opts);
                    if (orgBitmap != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        orgBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        // The quality comes from the full-quality JPEG size, limited to 1 to 60.
                        // Example: a 2,097,152-byte JPEG gives 104,857,600 / 2,097,152 = 50, while
                        // anything at or under 1 MiB gives 100 or more and is capped at 60.
                        int compressPercent = 100 * 1024 * 1024 / bos.toByteArray().length;
                        compressPercent = compressPercent < 1 ? 1 : compressPercent;
                        compressPercent = compressPercent > 60 ? 60 : compressPercent;
                        bos.reset();
                        orgBitmap.compress(Bitmap.CompressFormat.JPEG, compressPercent, bos);
                        // The bitmap is recycled once the final JPEG bytes are in bos. After this
                        // only the byte array is used.
                        orgBitmap.recycle();
                        try {
                            // A random UUID name keeps new uploads from overwriting each other. An
                            // existing file at that path is deleted before the write.
                            String fileName = UUID.randomUUID().toString() + ".jpg";
                            String srcFilePath = AppPathConfig.CHAT_FILE_PATH + fileName;
                            File file = new File(AppPathConfig.CHAT_FILE_PATH);
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            file = new File(srcFilePath);
                            if (file.exists()) {
                                file.delete();
                            }
                            FileOutputStream outputStream = new FileOutputStream(file);
                            outputStream.write(bos.toByteArray());
                            outputStream.flush();
                            outputStream.close();
                            bos.close();
                            file = new File(srcFilePath);
                            // The cast happens before the division, so the size is whole KiB
                            // rounded down. Example: 150,000 bytes gives 146, which becomes the
                            // length of the type-3 message.
                            int size = (int) file.length() / 1024;
                            uploadImage(fileName, size);
                        } catch (Exception e) {
                            e.printStackTrace();
                            String message = getString(R.string.upload_fail);
                            new CommonDialog.AlertDialogBuilder(ChatActivity.this).setTitle(R.string.hint)
                                    .setMessageText(message)
                                    .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The file is uploaded by its name relative to CHAT_FILE_PATH, with the current token. On
     * success the returned file id is sent as a type-1 message whose length is the duration in
     * whole seconds.
     */
    private void uploadAudio(final float seconds, final String filePath) {
        Map<String, String> paramters = new HashMap<String, String>();
        paramters.put("fileName", filePath);
        paramters.put("token", token);
        paramters.put("fmt", "amr");
        paramters.put("uid", "test");
        // The same loadingDialog field is shown here and dismissed in both upload callbacks.
        loadingDialog = LoadingDialogs.show(this, loadingDialog);
        cloudStorage.uploadSmallFile(paramters, new HttpResponseListener() {
            @Override
            public void onSuccess(long taskId, ResponseParameters responseParameters) {
                LoadingDialogs.dismiss(loadingDialog);
                String fid = responseParameters.getFid();
                sendMessage(fid, (int)seconds, 1, filePath);
            }


            @Override
            public void onFailed(long taskId, int errorCode) {
                LoadingDialogs.dismiss(loadingDialog);
                String message = getString(R.string.upload_fail) + "[" + String.valueOf(errorCode) + "]";
                new CommonDialog.AlertDialogBuilder(ChatActivity.this).setTitle(R.string.hint)
                        .setMessageText(message)
                        .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Same flow as uploadAudio, but the format is jpg and the message is type 3 with the file size
     * in KiB as its length.
     */
    private void uploadImage(final String filePath, final int size) {
        Map<String, String> paramters = new HashMap<String, String>();
        paramters.put("fileName", filePath);
        paramters.put("token", token);
        paramters.put("fmt", "jpg");
        paramters.put("uid", "test");
        loadingDialog = LoadingDialogs.show(this, loadingDialog);
        cloudStorage.uploadSmallFile(paramters, new HttpResponseListener() {
            @Override
            public void onSuccess(long taskId, ResponseParameters responseParameters) {
                LoadingDialogs.dismiss(loadingDialog);
                String fid = responseParameters.getFid();
                sendMessage(fid, size, 3, filePath);
            }


            @Override
            public void onFailed(long taskId, int errorCode) {
                LoadingDialogs.dismiss(loadingDialog);
                String message = getString(R.string.upload_fail) + "[" + String.valueOf(errorCode) + "]";
                new CommonDialog.AlertDialogBuilder(ChatActivity.this).setTitle(R.string.hint)
                        .setMessageText(message)
                        .setNegativeButton(R.string.got_it, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    private void stopPlayback() {
        // Relies on chatAdapter existing. It is built in onCreate only when the list view is
        // found.
        chatAdapter.stopPlaying();
    }

    private void reloadMessages() {
        // Whether the last row is visible is measured before the list is replaced. Only a user
        // already at the bottom is moved to the newest message after the reload.
        boolean isAtBottom = (((LinearLayoutManager) (msgRecyclerView.getLayoutManager())).findLastVisibleItemPosition() ==
                chatAdapter.getItemCount() - 1);

        // The model's list is filtered in place and handed whole to the adapter.
        // notifyDataSetChanged then rebinds every row.
        msgList = AppManager.getInstance().getChatModel().getChatMsgList(groupId);
        msgList = filterChatMsgList(msgList);
        chatAdapter.setMsgList(msgList);
        chatAdapter.notifyDataSetChanged();
        if (isAtBottom) {
            scrollToBottom();
        }
    }

    private void loadOlderMessages() {
        // The id of the first shown message anchors the query, or -1 when nothing is loaded. The
        // model returns messages older than that id.
        long refMsgId = -1;
        if (msgList != null && msgList.size() > 0) {
            ChatMsgInfo chatMsgInfo = msgList.get(0);
            refMsgId = chatMsgInfo.getMsgId();
        }
        List<ChatMsgInfo> newerList = AppManager.getInstance().getChatModel().getOlderChatMsgList(groupId, refMsgId);
        newerList = filterChatMsgList(newerList);
        if (newerList != null && newerList.size() > 0) {
            chatAdapter.addMsgList(newerList, 0);
            LinearLayoutManager layoutManager = (LinearLayoutManager)msgRecyclerView.getLayoutManager();
            // Keeps the reading position after prepending. Example: when 5 older messages arrive,
            // position 4 goes to the top, so the message that was first sits just below it.
            layoutManager.scrollToPositionWithOffset(newerList.size() - 1, 0);
        }
    }

    private void loadNewerMessages() {
        // Computed before appending, because afterwards the last visible position can no longer
        // equal the new item count minus one.
        boolean isAtBottom = (((LinearLayoutManager) (msgRecyclerView.getLayoutManager())).findLastVisibleItemPosition() ==
                chatAdapter.getItemCount() - 1);

        // Anchored on the last shown message. Only messages newer than it are appended.
        long refMsgId = -1;
        if (msgList != null && msgList.size() > 0) {
            ChatMsgInfo chatMsgInfo = msgList.get(msgList.size() - 1);
            refMsgId = chatMsgInfo.getMsgId();
        }
        List<ChatMsgInfo> newerList = AppManager.getInstance().getChatModel().getNewerChatMsgList(groupId, refMsgId);
        newerList = filterChatMsgList(newerList);
        if (newerList != null && newerList.size() > 0) {
            chatAdapter.appendMsgList(newerList);
            if (isAtBottom) {
                scrollToBottom();
            }
        }
    }

    private void scrollToBottom() {
        // Skipped for an empty adapter, since position -1 is not valid.
        if (chatAdapter.getItemCount() > 0) {
            msgRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
        }
    }

    public void refreshUserInfo() {
        // Keeps the list pinned to the newest message only when the user is already at the bottom
        // and no full-screen image is open.
        if (fullScreenImage.getVisibility() == View.VISIBLE) {
            return;
        }
        if (((LinearLayoutManager) msgRecyclerView.getLayoutManager()).findLastVisibleItemPosition() == chatAdapter.getItemCount() - 1) {
            if (chatAdapter.getItemCount() > 0) {
                msgRecyclerView.scrollToPosition(chatAdapter.getItemCount() - 1);
            }
        }
    }

    /**
     * type 2 is text with its character count as length, type 1 is audio with seconds, and type 3
     * is an image with its size in KiB. filePath is empty for text.
     */
    private void sendMessage(final String query, final int length, final int type, final String filePath) {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                // The loading dialog appears while the task is in the Getting state and closes
                // once it finishes. A result code of 10000 counts as success and any other code is
                // shown in an error toast.
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ChatActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.resultCode == 10000) {
                        scrollToBottom();
                        if (type == 2) {
                            // Only text sends clear the input field. The field keeps its text
                            // after a failed send, so it can be resent.
                            inputEditText.setText("");
                        }
                    } else {
                        ToastUtils.showError(ChatActivity.this, R.string.send_msg_fail, task.resultCode);
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().sendChatMsg(this, task, groupId, query, type, length, filePath);
    }

    private void requestChatMessages(long minMsgId, int sizeEveryTime, boolean showLoadingDialog) {
        android.util.Log.d(logTag, "requestGetChatMsg: msgId=" + minMsgId + "-number=" + sizeEveryTime);
        // The passed id, size and dialog flag are logged but not forwarded. Only the group id goes
        // to the service, together with a fixed true flag.
        ChatMsgReqeustService.start(ChatActivity.this, groupId, true);
    }

    private void requestSessionToken() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                // The same show-and-dismiss handling as sendMessage. The new token itself reaches
                // this screen through tokenSubject and loadToken, not through this callback.
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(ChatActivity.this, loadingDialog);
                } else if (task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.resultCode == 10000) {

                    }
                }
            }
        });
        AppManager.getInstance().getTokenModel().requestToken(task);
    }

    private void scheduleRefresh() {
        // Any pending run is removed first, so repeated onResume calls never queue more than one
        // poll.
        cancelRefresh();
        refreshHandler.postDelayed(refreshTask, 30 * 1000);
    }

    private void cancelRefresh() {
        refreshHandler.removeCallbacks(refreshTask);
    }

    /**
     * Each run checks isAppInBackground. While that returns false, it requests messages for the
     * group and posts itself again 30 seconds later. The first true result ends the cycle until
     * scheduleRefresh is called again.
     */
    private class ChatServiceWatchdog implements Runnable {
        @Override
        public void run() {
            if (!isAppInBackground(ChatActivity.this)) {
                long minMsgId = AppManager.getInstance().getChatModel().getLatestMsgId(groupId);
                requestChatMessages(minMsgId, 20, false);
                refreshHandler.postDelayed(refreshTask, 30 * 1000);
            }
        }
    }

    private void fetchGroupDetail() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onStateChanged() {
                // Only closes the shared loading dialog when the group-list request finishes. The
                // updated group info is picked up by the next refreshTitle.
                if (task.state != OurRequest.ResRequestState.Getting && task.isFinished()) {
                    LoadingDialogs.dismiss(loadingDialog);
                    if (task.resultCode == 10000) {
                    }
                }
            }
        });
        AppManager.getInstance().getChatModel().requestGroupList(task);
    }

    private void requestRecordPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RECORD_PERMISSION: {
                // Only a denial with at least one result shows the denied dialog. Both of its
                // buttons just log, and a grant needs no further action here.
                if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    PermissionDialogs.showDeniedDialog(this, "录音", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("test", "!permissionAllGranted  return");
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("test", "!permissionAllGranted  return");
                        }
                    });
                }
            }
        }
    }

    /**
     * 计算图片的缩放值
     *
     * @param path 图片路径
     * @return 采样率
     */
    private int computeSampleSize(String path) {
        //首先不加载图片,仅获取图片尺寸
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, so this first
        // pass is cheap.
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        BitmapFactory.decodeFile(path, options);

        int originalWidth = options.outWidth;
        int originalHeight = options.outHeight;

        int be = 1;//be=1表示不缩放
        int hfz, wfz;
        // Odd dimensions are rounded up to the next even number before the ratio is taken.
        if (originalWidth % 2 == 1) {
            wfz = originalWidth + 1;
        } else {
            wfz = originalWidth;
        }
        if (originalHeight % 2 == 1) {
            hfz = originalHeight + 1;
        } else {
            hfz = originalHeight;
        }

        int max = hfz > wfz ? hfz : wfz;  //得到长和宽较大的一个
        int min = hfz < wfz ? hfz : wfz;
        // scale is the short side over the long side, from 0 to 1. Example: 1920 x 1080 gives
        // 0.5625.
        float scale =(float)min /(float)max;
        // Near-square images step by the long side. Example: 4000 x 3000 has scale 0.75 and max
        // 4000, which falls in 1664 to 4989, so the sample size is 2.
        if (scale <= 1 && scale > 0.5625) {
            if (max < 1664) {
                be = 1;
            } else if (max >= 1664 && max < 4990) {
                be = 2;
            } else if (max > 4990 && max < 10240){
                be = 4;
            } else {
                be = max / 1280 == 0 ? 1 : max / 1280;
            }
        } else if (scale <= 0.5625 && scale > 0.5) {
            if (max / 1280 == 0) {
                be = 1;
            } else {
                be = max / 1280;
            }
        } else {
            // Long, narrow images divide the long side by 1280 / scale and round up. Example: 3000
            // x 1000 has scale about 0.333, 3000 / 3840 is about 0.78, and that rounds up to 1.
            be = (int) Math.ceil((double) max / (1280.0 / scale));
        }
        return be;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ChatMsgEvent event) {
        RequestTask task = event.getRequestTask();
        android.util.Log.d(logTag, "ChatMsgReqeustService onEvent: " + task.state);
        if (task.state == OurRequest.ResRequestState.Getting) {
            if (showingLoading) {
                loadingDialog = LoadingDialogs.show(ChatActivity.this, loadingDialog);
            }
        } else if (task.isFinished()) {
            if (showingLoading) {
                LoadingDialogs.dismiss(loadingDialog);
            }
            // The pull-to-refresh spinner stops on every finished request, success or failure.
            // This also ends the spinner for the empty-list refresh path.
            refreshLayout.setRefreshing(false);
            if (task.resultCode == 10000) {
                if ((task.resultMap != null) && ((Integer) task.resultMap.get("ungetcount") > 0)) {
                }
                // A successful fetch clears this group's pending notifications in the notify
                // model.
                AppManager.getInstance().getNotifyModel().clearGroupNotify(groupId);
            } else {
                ToastUtils.showError(ChatActivity.this, R.string.get_msg_fail, task.resultCode);
            }
        }
    }

    /**
     * The input must be non-null and its iterator must support remove. The same list is changed in
     * place, with messages of type 10 or 11 dropped, and returned.
     */
    public List<ChatMsgInfo> filterChatMsgList(List<ChatMsgInfo> chatMsgList) {
        Iterator<ChatMsgInfo> iterator = chatMsgList.iterator();
        while (iterator.hasNext()) {
            ChatMsgInfo chatMsgInfo = iterator.next();
            if (chatMsgInfo.getType() == 11 || chatMsgInfo.getType() == 10) {
                iterator.remove();
            }
        }
        return chatMsgList;
    }

    public static boolean isAppInBackground(Context context) {
        // Compares each running service's class name with this simple class name. The first match
        // ends the scan and returns true.
        final String SERVICE_NAME = ChatMsgReqeustService.class.getSimpleName();
        boolean isInBackground = false;
        ActivityManager mActivityManager = (ActivityManager)context.getSystemService(ACTIVITY_SERVICE);
        // Only the first 30 running services that ActivityManager reports are checked.
        List<ActivityManager.RunningServiceInfo> rs = mActivityManager.getRunningServices(30);
        if (rs.size() > 0) {
            for (int i = 0; i < rs.size(); i++) {
                if (rs.get(i).service.getClassName().equals(SERVICE_NAME)) {
                    isInBackground = true;
                    break;
                }
            }
        }
        return isInBackground;
    }
}
