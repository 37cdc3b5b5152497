/*
 * Runs the screen for one audio or video call tied to a chat group. onCreate reads the group id
 * and call type from the arguments and, when logged in, posts a type-1005 call message through
 * VideoCallPresenter. onViewCreated binds views, registers the phone-state listener and EventBus,
 * starts a login if the client is idle, and then calls refreshCallState. Call events delivered on
 * the main thread drive refreshCallState, which switches between the waiting and in-call layouts,
 * attaches or detaches the local and remote video canvases, and runs a one-second duration timer.
 * Hangup, remote removal, request failure and the 60-second no-answer wait all leave through a
 * delayed message on timeoutHandler, which ends in leaveCall finishing the activity.
 */
package com.obdalor.cn.UI.JCCall;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseFragment;
import com.obdalor.cn.UI.CustomView.CircularImageView;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.CustomView.WaveLineView;
import com.obdalor.cn.UI.JCCall.entity.VideoStatusData;
import com.obdalor.cn.UI.JCCall.event.VideoChatRequestFailureEvent;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obdalor.cn.productmanager.TaskExecutor;
import com.obdalor.cn.utils.DisplayUtils;
import com.juphoon.cloud.JCCallItem;
import com.juphoon.cloud.JCClient;
import com.juphoon.cloud.JCMediaDeviceVideoCanvas;
import com.juphoon.cloud.JCMessageChannelItem;
import com.justalk.cloud.lemon.MtcMedia;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cydetra.juphoonvideolib.JCWrapper.CallManager;
import com.cydetra.juphoonvideolib.JCWrapper.JCClientHolder;
import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.CallMessageEvent;
import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.JCEvent;
import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.MessageEvent;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoCallFragment extends BaseFragment {
    public static final String LOG_TAG = "d";
    /**
     * Message code that timeoutHandler acts on. scheduleTimeout removes any pending message with
     * this code before sending, so at most one leave is queued at a time.
     */
    private final int leaveMessageWhat = 10;
    /**
     * Default wait of 60000 ms (60 s) used by scheduleLeave; if no call connects within it,
     * leaveCall closes the screen.
     */
    private long timeoutMillis = 60000;
    private FrameLayout ringContainer;
    private TelephonyManager telephonyManager;
    private Handler timeoutHandler;
    private KProgressHUD progressHud;

    private CircularImageView smallAvatarImage;
    private RoundImageView avatarImage;
    private ImageButton hangupButton;
    private TextView nameText;
    private TextView statusText;
    private ImageButton acceptButton;
    private Chronometer callTimer;

    private WaveLineView waveLineView;
    private GroupInfo groupInfo;
    private String groupId;
    /**
     * Compared against 10 and 20 elsewhere: at 20 the local camera is never started and the mic is
     * muted on CALL_ADD, while at 10 the mic is unmuted.
     */
    private int callType = 0;
    private boolean pendingFlag = false;
    /**
     * Set on CALL_REMOVE so the refresh that follows, which sees no call items, does not fall back
     * to the waiting UI and restart the 60 s timeout. Cleared on CALL_ADD and in onDestroyView.
     */
    private boolean remoteHungUp = false;
    private ConstraintLayout videoLayout;
    private TextView timeText;
    private Timer refreshTimer;
    /**
     * Null means no local preview is attached; when non-null its video view is a child of
     * videoLayout. remoteCanvas follows the same rule for the other side's video.
     */
    private JCMediaDeviceVideoCanvas localCanvas;
    private JCMediaDeviceVideoCanvas remoteCanvas;

    private PhoneStateListener phoneListener;

    public VideoCallFragment() {

        // Handler(Callback) with no Looper argument binds to the Looper of the thread that
        // constructs the fragment, and every delayed leave message is delivered there.
        timeoutHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Only the leave code triggers leaveCall. Returning true marks every message as
                // handled, including any other codes.
                if (msg.what == leaveMessageWhat) {
                    leaveCall();
                }
                return true;
            }
        });
        phoneListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String phoneNumber) {
                super.onCallStateChanged(state, phoneNumber);
                // A ringing or off-hook phone call ends this call through the same path as the
                // hangup button; returning to idle is ignored.
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        onHangupClicked();
                        break;
                }
            }
        };
    }

    /**
     * Puts the group id and call type into the argument Bundle, so onCreate can read them back
     * even after the fragment is recreated.
     */
    public static VideoCallFragment newInstance(String groupId, int callType) {
        VideoCallFragment fragment = new VideoCallFragment();
        Bundle args = new Bundle();
        args.putString("group_id", groupId);
        args.putInt("call_type", callType);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing "group_id" key yields an empty string rather than null, so later equals
            // checks against groupId do not see null.
            groupId = getArguments().getString("group_id", "");
            callType = getArguments().getInt("call_type");
            groupInfo = AppManager.getInstance().getChatModel().getGroup(groupId);
        }
        // getActivity() is used without a check because onCreate runs while the fragment is
        // attached. registerPhoneListener depends on this field being set here first.
        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        Log.d(LOG_TAG, "onCreate: " + CallManager.isLoggedIn());
        // The call message is posted only when the call client reports a login. Otherwise nothing
        // is sent from here, and onViewCreated may start the login.
        if (CallManager.isLoggedIn()) {
            //添加音视频到会话窗口
            VideoCallPresenter.getInstance().sendVideoMsg(getActivity(), groupId, 1005, callType, 10);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout from its raw resource id without attaching it; the fragment manager
        // adds the returned view to the container.
        View rootView = inflater.inflate(2131492984, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: views must be bound before any UI update, and EventBus must be registered
        // before refreshCallState so no call event that follows it is missed.
        bindViews(view);
        initProgressHud();
        bindHangupClick();
        registerPhoneListener();
        EventBus.getDefault().register(this);
        Log.d(LOG_TAG, "onViewCreated: " + CallManager.isLoggedIn());
        if (getActivity() != null
                && getActivity() instanceof ExtVideoActivity) {
            if (CallManager.isLoggedIn()) {
                ((ExtVideoActivity) getActivity()).syncUserInfo();
            }
        }
        Log.d(LOG_TAG, "onViewCreated: JCClient STATE =" + (JCClientHolder.getInstance().client != null
                ? String.valueOf(JCClientHolder.getInstance().client.getState()) : "null"));
        // A login starts only when a client exists and is neither logged in nor logging in, which
        // prevents a second concurrent login. A null client skips the login entirely.
        if (JCClientHolder.getInstance().client != null && JCClientHolder.getInstance().client.getState() != JCClient.STATE_LOGINED
                && JCClientHolder.getInstance().client.getState() != JCClient.STATE_LOGINING) {
            //需要先登录
            VideoCallPresenter.getInstance().loginToJuphoon();
        }
        // Chooses the initial UI from the current call items: the waiting screen with the 60 s
        // timeout if there are none, otherwise the in-call screen.
        refreshCallState();
    }

    private void bindViews(final View rootView) {
        timeText = rootView.findViewById(R.id.time_text);
        videoLayout = rootView.findViewById(R.id.video_view_layout);
        ringContainer = rootView.findViewById(R.id.ring_view_container);
        smallAvatarImage = rootView.findViewById(R.id.small_avatar_view);
        avatarImage = rootView.findViewById(R.id.avatar_view);
        hangupButton = rootView.findViewById(R.id.hangup_btn);

        nameText = rootView.findViewById(R.id.name_text);
        statusText = rootView.findViewById(R.id.status_text);
        acceptButton = rootView.findViewById(R.id.accept_btn);
        callTimer = rootView.findViewById(R.id.audio_call_timer);
        waveLineView = rootView.findViewById(R.id.audio_wave_line);
        // Initial look: the accept button and small avatar are hidden and the large avatar is
        // shown. updateUiForState changes these values afterwards.
        acceptButton.setVisibility(View.GONE);
        avatarImage.setVisibility(View.VISIBLE);
        smallAvatarImage.setVisibility(View.GONE);
    }

    @Override
    public void onDestroyView() {
        Log.d(LOG_TAG, "onDestroyView: ");
        super.onDestroyView();
        if (getActivity() != null
                && getActivity() instanceof ExtVideoActivity) {
            ((ExtVideoActivity) getActivity()).stopPlayRingTone();
        }
        unregisterPhoneListener();
        EventBus.getDefault().unregister(this);
        timeoutHandler.removeCallbacksAndMessages(null);
        stopDurationTimer();
        remoteHungUp = false;
        WatchApplication.getInstance().setJcCallStatus(0);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "onPause: ");
        if (getActivity() != null && getActivity() instanceof ExtVideoActivity) {
            ((ExtVideoActivity) getActivity()).stopPlayRingTone();
        }
        // Each pause stores a snapshot with 1, the call type, message type 1005, the group id and
        // the presenter's current call id, through the presenter.
        VideoCallPresenter.getInstance().saveVideoStatus(
                new VideoStatusData(1,
                        callType,
                        1005,
                        groupId,
                        VideoCallPresenter.getInstance().getCallId()));
    }

    @Override
    public boolean onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed: ");
        return super.onBackPressed();
    }

    private void registerPhoneListener() {
        // LISTEN_CALL_STATE makes onCallStateChanged fire; unregisterPhoneListener passes
        // LISTEN_NONE to the same listener to stop it.
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void unregisterPhoneListener() {
        telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
    }

    private void initProgressHud() {
        // The HUD is only created here. leaveCall shows it and dismisses it just before finishing
        // the activity, and the user can cancel it.
        progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
    }

    private void bindHangupClick() {
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onHangupClicked();
            }
        });
    }

    private void releaseResources() {

    }

    /**
     * Used when no call exists yet: it shows the waiting UI and arms the 60 s leave, which a later
     * CALL_UPDATE or new timeout replaces.
     */
    private void resetCallUi() {
        updateUiForState(1);
        scheduleLeave(true);
    }

    // state 1: no call yet, waiting for the other side; state 2: call in progress
    private void updateUiForState(int state) {
        // Waiting state: sets the global call status to 2 and shows the ring container and wave
        // animation. Name and avatar come from the current watch. With no watch, or a watch with
        // an empty image URL, the fallback drawable is loaded directly.
        if (state == 1) {
            WatchApplication.getInstance().setJcCallStatus(2);
            acceptButton.setVisibility(View.GONE);
            callTimer.setVisibility(View.GONE);
            ringContainer.setVisibility(View.VISIBLE);
            setWaveAnimation(true);
            statusText.setText(getString(2131755170));
            WatchInfo callWatch = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
            if (callWatch != null) {
                nameText.setText(callWatch.getName());
            }
            if (callWatch != null && !TextUtils.isEmpty(callWatch.getHeadImageUrl())) {
                GlideImageLoader.with(getActivity())
                        .load(callWatch.getHeadImageUrl())
                        .placeholder(2131231042)
                        .error(2131230981)
                        .into(avatarImage);
            } else {
                GlideImageLoader.with(getActivity())
                        .load(2131230981)
                        .into(avatarImage);
            }
        } else if (state == 2) {
            // In-call state: sets the global status to 1, then hides the ring container and wave
            // animation. Video views are handled separately by updateVideoViews.
            WatchApplication.getInstance().setJcCallStatus(1);
            ringContainer.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            setWaveAnimation(false);

        }
    }

    private void startDurationTimer() {
        // Cancels any running timer first, so repeated refreshCallState calls never leave two
        // timers updating timeText.
        if (refreshTimer != null) {
            stopDurationTimer();
        }
        refreshTimer = new Timer();
        // Fires at once and then every 1000 ms on the Timer's own thread. Posting to timeText
        // moves the text update onto the UI thread. The text changes only when exactly one call
        // item exists and a current item is found.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeText.post(new Runnable() {
                    @Override
                    public void run() {
                        if (JCClientHolder.getInstance().call.getCallItems().size() == 1) {
                            JCCallItem jcCallItem = CallManager.getCurrentCallItem();
                            if (jcCallItem != null) {
                                timeText.setText(CallManager.formatCallDuration(jcCallItem));
                            }
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    private void stopDurationTimer() {
        if (refreshTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is cleared and
            // startDurationTimer builds a new one. The null check makes repeated stops harmless.
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private void setWaveAnimation(final boolean show) {

        // Skipped when the fragment is detached or its activity is finishing. runOnUiThread runs
        // the block at once when already on the UI thread.
        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (waveLineView != null) {
                        if (show) {
                            waveLineView.setVisibility(View.VISIBLE);
                            waveLineView.startAnim();
                        } else {
                            waveLineView.setVisibility(View.GONE);
                            waveLineView.stopAnim();
                        }
                    }
                }
            });

        }
    }

    private void scheduleTimeout(boolean enable, long interval) {
        // Any pending leave is dropped first, so each call replaces the earlier deadline; passing
        // false only cancels. Example: hangup calls this with 10 ms, replacing a pending 60 s
        // wait.
        timeoutHandler.removeMessages(leaveMessageWhat);
        if (enable) {
            timeoutHandler.sendEmptyMessageDelayed(leaveMessageWhat, interval);
        }
    }

    private void scheduleLeave(boolean enable) {
        scheduleTimeout(enable, timeoutMillis);
    }

    /**
     * Cancels the pending leave so it cannot fire twice, shows the HUD, then goes through
     * TaskExecutor back to the UI thread to dismiss the HUD and finish the activity. If the
     * activity is already gone or finishing when that task runs, nothing more happens.
     */
    private void leaveCall() {
        Log.d(LOG_TAG, "intentLeaveAll: ");
        scheduleLeave(false);
        if (getActivity() != null && !getActivity().isFinishing()) {
            if (progressHud != null) {
                progressHud.show();
            }
        }

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final FragmentActivity activity = getActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (progressHud != null) {
                                progressHud.dismiss();
                            }
                            releaseResources();
                            getActivity().finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Called at view creation and on each CALL_UI event. An empty call list stops the timer and,
     * unless the remote side hung up, shows the waiting UI. Otherwise it switches to the in-call
     * UI, restarts the timer, syncs video, and then terminates the item that CallManager returns
     * as the other call.
     */
    private void refreshCallState() {
        // Check state of current call
        List<JCCallItem> allCallItems = JCClientHolder.getInstance().call.getCallItems();
        if (allCallItems.size() == 0) {
            stopDurationTimer();
            if (!remoteHungUp) {
                // Maybe outgoing
                resetCallUi();
            }
        } else {
            JCCallItem jcCallItem = CallManager.getCurrentCallItem();
            int callsCount = allCallItems.size();
            boolean video = false;
            updateUiForState(2);
            startDurationTimer();
            if (jcCallItem.getDirection() == 0) {
                int callState = jcCallItem.getState();
            }

            // Because video starts false on every call, this reduces to two cases: when the item
            // has video, updateVideoViews runs; when it does not, stopVideoAndCamera runs.
            boolean videoNow = jcCallItem.getVideo();
            if (videoNow != video) {
                video = videoNow;
                if (video) {
                    updateVideoViews(jcCallItem);
                } else {
                    stopVideoAndCamera();
                }
            } else if (!video) {
                stopVideoAndCamera();
            } else {
                updateVideoViews(jcCallItem);
            }
            hangUpCurrentCall();
        }
    }

    private void hangUpCurrentCall() {
        JCCallItem callItem = CallManager.getOtherCallItem();
        // Terminates the item from getOtherCallItem with reason code 8 and an empty description.
        JCClientHolder.getInstance().call.term(callItem, 8, "");
    }

    /**
     * Brings the local and remote canvases in line with the call item's upload flags. Each start
     * or stop sets a flag, and the layout is rebuilt only when a canvas was added or removed,
     * because the arrangement changes only then.
     */
    private void updateVideoViews(JCCallItem jcCallItem) {
        //激活本地视频和对端视频
        boolean addOrRemoveLocal = false;
        // Call type 20 never creates or removes a local canvas, so localCanvas keeps whatever
        // state it had.
        if (callType != 20) {
            // Local
            if (localCanvas == null && jcCallItem.getUploadVideoStreamSelf()) {
                // startCameraVideo may return null. In that case nothing is added and
                // addOrRemoveLocal stays false, so the layout is left unchanged.
                localCanvas = JCClientHolder.getInstance().mediaDevice.startCameraVideo(0);
                if (localCanvas != null) {
                    // Marks the local surface as a media overlay so it draws above the remote
                    // video surface when both are shown.
                    localCanvas.getVideoView().setZOrderMediaOverlay(true);
                    // ConstraintSet refers to views by id, so each video view gets a unique
                    // generated id before being added.
                    localCanvas.getVideoView().setId(View.generateViewId());
                    videoLayout.addView(localCanvas.getVideoView(), 0);
                    addOrRemoveLocal = true;
                } else {
                    addOrRemoveLocal = false;
                }
            } else if (localCanvas != null && !jcCallItem.getUploadVideoStreamSelf()) {
                JCClientHolder.getInstance().mediaDevice.stopVideo(localCanvas);
                videoLayout.removeView(localCanvas.getVideoView());
                localCanvas = null;
                addOrRemoveLocal = true;
            } else {
                addOrRemoveLocal = false;
            }
        }

        boolean addOrRemoveRemote = false;
        // Remote video is handled only while talking. Reaching this state also stops the ring tone
        // held by ExtVideoActivity.
        if (jcCallItem.getState() == JCCallItem.STATE_TALKING) {
            if (CallManager.getCurrentCallItem() != null
                    && getActivity() != null
                    && getActivity() instanceof ExtVideoActivity) {
                ((ExtVideoActivity) getActivity()).stopPlayRingTone();
            }
            if (remoteCanvas == null && jcCallItem.getUploadVideoStreamOther()) {
                // Start remote video
                remoteCanvas = JCClientHolder.getInstance().mediaDevice.startVideo(jcCallItem.getRenderId(), 0);
                remoteCanvas.getVideoView().setId(View.generateViewId());
                videoLayout.addView(remoteCanvas.getVideoView(), 0);
                addOrRemoveRemote = true;
            } else if (remoteCanvas != null && !jcCallItem.getUploadVideoStreamOther()) {
                //停止对端视频
                JCClientHolder.getInstance().mediaDevice.stopVideo(remoteCanvas);
                videoLayout.removeView(remoteCanvas.getVideoView());
                remoteCanvas = null;
                addOrRemoveRemote = true;
            }
        }

        if (addOrRemoveLocal || addOrRemoveRemote) {
            /**
             * 布局只需在JCMediaDeviceVideoCanvas的所在的父容器所改变时才需要处理
             */
            if (localCanvas != null && remoteCanvas != null) {
                videoLayout.removeView(localCanvas.getVideoView());
                videoLayout.removeView(remoteCanvas.getVideoView());
                videoLayout.addView(remoteCanvas.getVideoView(), 0);
                videoLayout.addView(localCanvas.getVideoView(), 1);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(videoLayout);
                constraintSet.constrainWidth(localCanvas.getVideoView().getId(), DisplayUtils.dpToPx(getActivity(), 80.0f));
                constraintSet.constrainHeight(localCanvas.getVideoView().getId(), DisplayUtils.dpToPx(getActivity(), 120.0f));

                constraintSet.connect(localCanvas.getVideoView().getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, DisplayUtils.dpToPx(getActivity(), 8.0f));
                constraintSet.connect(localCanvas.getVideoView().getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, DisplayUtils.dpToPx(getActivity(), 24.0f));
                constraintSet.applyTo(videoLayout);
            } else {
                // With only one canvas, it is re-added at index 0 with MATCH_PARENT in both
                // directions so it fills videoLayout.
                if (localCanvas != null) {
                    videoLayout.removeView(localCanvas.getVideoView());
                    videoLayout.addView(localCanvas.getVideoView(), 0, new ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));
                } else if (remoteCanvas != null) {
                    videoLayout.removeView(remoteCanvas.getVideoView());
                    videoLayout.addView(remoteCanvas.getVideoView(), 0, new ConstraintLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                    ));
                }
            }
        }
    }

    /**
     * Shared by the hangup button and the phone-state listener. Without a current call item, the
     * other side has not connected, so a type-900 message is posted to the group. With one, the
     * call is terminated with reason code 6. Both paths leave after 10 ms.
     */
    private void onHangupClicked() {
        if (getActivity() != null
                && getActivity() instanceof ExtVideoActivity) {
            ((ExtVideoActivity) getActivity()).stopPlayRingTone();
        }
        JCCallItem jcCallItem = CallManager.getCurrentCallItem();
        if (jcCallItem == null) {
            //如果挂断时没有通话，代表双方还没连接，就取消本次会话
            VideoCallPresenter.getInstance().sendVideoMsg(getActivity(), groupId,
                    900, callType, 10);
            scheduleTimeout(true, 10L);
        } else {
            JCClientHolder.getInstance().call.term(jcCallItem, 6, "");
            scheduleTimeout(true, 10L);
        }
    }

    /**
     * Views are removed before their video is stopped. Fields are nulled so a later
     * updateVideoViews starts fresh canvases, and the camera is stopped in every case, even for
     * call type 20.
     */
    private void stopVideoAndCamera() {
        if (callType != 20) {
            //stop local video
            if (localCanvas != null) {
                videoLayout.removeView(localCanvas.getVideoView());
                JCClientHolder.getInstance().mediaDevice.stopVideo(localCanvas);
                localCanvas = null;
            }
        }
        //stop remote video
        if (remoteCanvas != null) {
            videoLayout.removeView(remoteCanvas.getVideoView());
            JCClientHolder.getInstance().mediaDevice.stopVideo(remoteCanvas);
            remoteCanvas = null;
        }
        JCClientHolder.getInstance().mediaDevice.stopCamera();
    }

    //自己接收音视频会话消息的处理函数
    //此处进入视频会话中
    public void onMessageReceived(JCMessageChannelItem messageChannelItem) {
        if (messageChannelItem != null) {
            String content = messageChannelItem.getText();
            Log.d(LOG_TAG, "onMessageRecv: content= " + content);
            if (!TextUtils.isEmpty(content)) {
                try {
                    JSONObject contentJson = new JSONObject(content);
                    final String token = contentJson.optString("token");
                    final String beCallId = contentJson.optString("be_call_user_id");
                    //发起音视频请求
                    sendAudioCallRequest(token, beCallId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Does nothing when the callee id is empty. The extra JSON carries type 1005, the token and
     * this fragment's group id, and a failed put is only printed. Camera properties and sawtooth
     * are set before call() places the call. The boolean result is only logged and never retried.
     */
    public void sendAudioCallRequest(String token, String mBeCallId) {
        if (!TextUtils.isEmpty(mBeCallId)) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("type", 1005);
                jObject.put("token", token);
                jObject.put("group_id", groupId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            //设置视频属性
            JCClientHolder.getInstance().mediaDevice.setCameraProperty(640, 480, 15);
            JCClientHolder.getInstance().mediaDevice.setSawtooth(true);
            boolean bRet = JCClientHolder.getInstance().call.call(mBeCallId, true, jObject.toString());
            if (bRet) {
                Log.d(LOG_TAG, "onAudioCall: Call sucess");
            } else {
                Log.d(LOG_TAG, "onAudioCall: Call Function Error");
            }
        }
    }

    /**
     * MAIN thread mode delivers these events on the UI thread, so the view updates below run
     * there. Only one branch runs per event, chosen by its type.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onEvent(JCEvent event) {
        Log.d(LOG_TAG, "onEvent: " + event.getEventType());

        if (event.getEventType() == JCEvent.EventType.CALL_UI) {
            //更新页面显示
            refreshCallState();
        } else if (event.getEventType() == JCEvent.EventType.CALL_UPDATE) {
            // A call update cancels the pending leave, for example the 60 s wait set by
            // resetCallUi, and switches audio to the speaker.
            scheduleLeave(false);
            JCClientHolder.getInstance().mediaDevice.enableSpeaker(true);
        } else if (event.getEventType() == JCEvent.EventType.CALL_MESSAGE_RECEIVED && event instanceof CallMessageEvent) {
            // call messages need no handling here
        } else if (event.getEventType() == JCEvent.EventType.MESSAGE) {
            // A message event is passed to onMessageReceived only when its success flag is false.
            if (!((MessageEvent) event).success) {
                MessageEvent messageEvent = (MessageEvent) event;
                onMessageReceived(messageEvent.channelItem);
            }
        } else if (event.getEventType() == JCEvent.EventType.CALL_ADD) {
            // A new call clears remoteHungUp so a later empty refresh can show the waiting UI
            // again. The mic mute follows the call type, and types other than 10 and 20 leave it
            // unchanged.
            remoteHungUp = false;
            if (callType == 20) {
                MtcMedia.Mtc_MediaSetMicMute(true);
            } else if (callType == 10) {
                MtcMedia.Mtc_MediaSetMicMute(false);
            }
        } else if (event.getEventType() == JCEvent.EventType.CALL_REMOVE) {
            // Set before the CALL_UI refresh with an empty list so that refresh does not re-arm
            // the 60 s wait. The status text changes, video and camera stop, and the screen closes
            // 10 ms later.
            remoteHungUp = true;
            if (callType == 20) {
                MtcMedia.Mtc_MediaSetMicMute(false);
            }
            statusText.setText(getString(2131755133));
            stopVideoAndCamera();
            scheduleTimeout(true, 10L);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(VideoChatRequestFailureEvent event) {
        Log.d(LOG_TAG, "onEvent: VideoChatRequestFailureEvent");
        int type = event.getType();
        String groupId = event.getGroupId();
        event.getChatMsgInfo();
        String token = event.getToken();
        int detailType = event.getDetailType();
        Log.d(LOG_TAG, "VideoChatRequestFailureEvent: type=" + type +
                " groupId=" + groupId +
                " token=" + token +
                " detailType=" + detailType);
        Log.d(LOG_TAG, "onEvent: mGroupId = " + this.groupId + " cur_call_token = " + VideoCallPresenter.getInstance().getCallId());
        if (type == 1000
                && groupId.equals(this.groupId)
                && token.equals(VideoCallPresenter.getInstance().getCallId())) {
            String tipContent = CallFailureTips.getTipText(getActivity(), detailType);
            statusText.setText(tipContent);
            scheduleTimeout(true, 1000L);
        }
    }

}
