/*
 * Drives the incoming video call screen, from ringing through answering and the live video to
 * closing the activity. In mode 1 the screen shows the caller's name, avatar and a wave animation;
 * in mode 2 it hides those and shows the video layout. Call events from EventBus run
 * refreshCallState, which adds or removes the local and remote video views and restarts a
 * once-per-second timer for the elapsed-time text. Every hang-up path goes through scheduleHangUp,
 * which posts one delayed handler message; the handler then runs finishCall, which closes the
 * hosting ExtVideoActivity. onCreateView registers the EventBus and phone-state listeners and
 * onDestroyView removes them, so the two must stay paired.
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

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseFragment;
import com.obdalor.cn.UI.CustomView.CircularImageView;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.CustomView.WaveLineView;
import com.obdalor.cn.UI.JCCall.entity.VideoStatusData;
import com.obdalor.cn.UI.JCCall.event.RequestVideoLiveFailureEvent;
import com.obdalor.cn.UI.Shared.glide.GlideImageLoader;
import com.obdalor.cn.productmanager.TaskExecutor;
import com.obdalor.cn.utils.DisplayUtils;
import com.juphoon.cloud.JCCallItem;
import com.juphoon.cloud.JCClient;
import com.juphoon.cloud.JCMediaDeviceVideoCanvas;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.cydetra.juphoonvideolib.JCWrapper.CallManager;
import com.cydetra.juphoonvideolib.JCWrapper.JCClientHolder;
import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.CallMessageEvent;
import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.JCEvent;
import com.cydetra.juphoonvideolib.JCWrapper.JCEvent.MessageEvent;
import com.cydetra.juphoonvideolib.Push.PushContent;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoCallAnswerFragment extends BaseFragment {

    /**
     * Read from the "key_push_content" argument; used only when the group lookup in setMode fails,
     * to find the caller's name.
     */
    PushContent pushContent;

    private boolean unusedFlag = false;
    private FrameLayout callInfoLayout;
    private TextView timeText;
    private RoundImageView avatarImage;
    private TextView nameText;
    private TextView statusText;
    private ImageButton answerButton;
    private Chronometer callTimer;
    private KProgressHUD progressHud;
    private WaveLineView waveLineView;
    private TelephonyManager telephonyManager;
    String token;
    int callType;
    private String groupId;
    private ConstraintLayout videoLayout;
    private JCMediaDeviceVideoCanvas localVideoCanvas;
    private JCMediaDeviceVideoCanvas remoteVideoCanvas;
    private ImageButton hangUpButton;

    private Timer refreshTimer;


    /**
     * Handler message code for the delayed finishCall; scheduleHangUp removes any earlier message
     * with this code before it sends a new one, so only one finish is ever pending.
     */
    private final int hangUpMessageId = 10;
    /**
     * 60 000 ms delay used by scheduleHangUpTimeout; in this class that method is only called with
     * false, so the value is never passed to the handler.
     */
    private long hangUpDelayMillis = 60 * 1000;
    private boolean hungUpBySelf = false;
    /**
     * Set by the CALL_REMOVE event so the next refreshCallState with no call items shows the "call
     * ended" text instead of calling showNoCallState; cleared on LOGIN, CALL_ADD and in
     * onDestroyView.
     */
    private boolean remoteHungUp = false;

    /**
     * The Handler is built in a field initializer, so it binds to the Looper of the thread that
     * creates the fragment and runs finishCall there.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == hangUpMessageId) {
                finishCall();
            }
            return true;
        }
    });

    /**
     * Ends the video call whenever the phone's own call state changes to ringing or off-hook, so a
     * cellular call interrupts the video call.
     */
    private PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:

                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    hangUpBySelf();
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    hangUpBySelf();


                    break;
            }
        }
    };

    /**
     * Reads the values newInstance stored, using the same keys. Without arguments the fields keep
     * their defaults: null strings, null push content and callType 0.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            groupId = getArguments().getString("group_id");
            token = getArguments().getString("token");
            callType = getArguments().getInt("type");
            pushContent = getArguments().getParcelable("key_push_content");
        }

        telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Packs the call parameters into the fragment's arguments so that onCreate can read them back,
     * including after the system recreates the fragment.
     */
    public static VideoCallAnswerFragment newInstance(String groupId, int type, String token, PushContent pushContent) {
        VideoCallAnswerFragment fragment = new VideoCallAnswerFragment();
        Bundle args = new Bundle();
        args.putString("group_id", groupId);
        args.putInt("type", type);
        args.putString("token", token);
        args.putParcelable("key_push_content", pushContent);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The order matters: the views must be bound before listeners and setMode use them, and
     * EventBus is registered before refreshCallState draws the calls that already exist.
     */
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_call_answer_new, container, false);
        bindViews(view);
        initProgressHud();
        bindClickListeners();
        setupInitialMode();
        listenPhoneState();
        EventBus.getDefault().register(this);
        refreshCallState();
        return view;
    }


    /**
     * Shows the RoundImageView avatar, which setMode loads through Glide, and hides the circular
     * image from the same layout.
     */
    private void bindViews(View view) {
        videoLayout = view.findViewById(R.id.call_video_layout);
        timeText = view.findViewById(R.id.time_text);
        callInfoLayout = view.findViewById(R.id.call_info_layout);
        avatarImage = view.findViewById(R.id.avatar_img);
        hangUpButton = view.findViewById(R.id.hang_up_button);
        nameText = view.findViewById(R.id.name_text);
        statusText = view.findViewById(R.id.status_text);
        answerButton = view.findViewById(R.id.answer_button);
        callTimer = view.findViewById(R.id.timer);
        CircularImageView circular_img = view.findViewById(R.id.circular_img);
        waveLineView = view.findViewById(R.id.wave_line_view);

        circular_img.setVisibility(View.GONE);
        avatarImage.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onBackPressed() {
        Log.d("AnswerFragment", "onBackPressed: ");

        return super.onBackPressed();
    }

    /**
     * Saves a status record through VideoCallPresenter each time the fragment pauses, with the
     * call type, group id and token it was started with.
     */
    @Override
    public void onPause() {
        super.onPause();
        VideoCallPresenter.getInstance().saveVideoStatus(new VideoStatusData(2, 10, callType, groupId, token));
    }

    /**
     * Undoes the work of onCreateView: the phone listener and EventBus stop,
     * removeCallbacksAndMessages(null) drops any pending finishCall so it cannot run on a
     * destroyed view, and the timer stops.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.d("AnswerFragment", "onDestroyView: ");

        stopListenPhoneState();
        EventBus.getDefault().unregister(this);
        handler.removeCallbacksAndMessages(null);
        cancelDurationTimer();
        this.remoteHungUp = false;
        WatchApplication.getInstance().setJcCallStatus(0);
    }


    private void listenPhoneState() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    private void stopListenPhoneState() {
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
    }

    /**
     * Cancellable, dimmed spinner; finishCall shows it and dismisses it again just before it
     * closes the activity.
     */
    private void initProgressHud() {
        progressHud = KProgressHUD.create(getActivity())
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setCancellable(true)
                .setAnimationSpeed(2)
                .setDimAmount(0.5f);
    }

    /**
     * Both buttons stop the ring tone first, but only while the activity is still live, because
     * the cast to ExtVideoActivity needs an attached activity.
     */
    private void bindClickListeners() {
        hangUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((ExtVideoActivity) getActivity()).stopPlayRingTone();
                }
                hangUpBySelf();
            }
        });

        answerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    ((ExtVideoActivity) getActivity()).stopPlayRingTone();
                }

                // With no current call there is nothing to answer, so the screen closes 10 ms
                // later.
                if (CallManager.getCurrentCall() == null) {
                    scheduleHangUp(true, 10);
                    return;
                }

                // state 3: client is logged in
                if (JCClientHolder.getInstance().client != null && JCClientHolder.getInstance().client.getState() == JCClient.STATE_LOGINED) {
                    // Sets a 640x480 camera at 15 fps before answering with video on, and turns on
                    // the speaker. setHasAccept(true) is what refreshCallState later checks before
                    // it draws any video.
                    JCClientHolder.getInstance().mediaDevice.setCameraProperty(640, 480, 15);
                    JCClientHolder.getInstance().mediaDevice.setSawtooth(true);
                    JCClientHolder.getInstance().call.answer(CallManager.getCurrentCall(), true);
                    JCClientHolder.getInstance().mediaDevice.enableSpeaker(true);
                    WatchApplication.getInstance().setHasAccept(true);
                } else {
                    // When the client is not logged in, the call is answered later by the LOGIN
                    // branch of onEvent, once the login finishes.
                    VideoCallPresenter.getInstance().loginToJuphoon();
                }

                // Switches to mode 2 in both branches, even while the login is still pending.
                setMode(2);
            }
        });
    }

    private void setupInitialMode() {
        setMode(1);
    }

    /**
     * Mode 1 is the ringing view and mode 2 the connected view. Each mode also passes a status
     * code to WatchApplication: 2 for mode 1 and 1 for mode 2, and onDestroyView sets 0.
     */
    private void setMode(int mode) {
        if (mode == 1) {
            WatchApplication.getInstance().setJcCallStatus(2);
            callInfoLayout.setVisibility(View.VISIBLE);
            setWaveAnimation(true);
            Log.d("AnswerFragment", "setMode: mGroupId=" + groupId);
            GroupInfo groupInfo = AppManager.getInstance().getChatModel().getGroup(groupId);
            if (groupInfo != null) {
                statusText.setText(getString(R.string.talk_sp_video_wait));

                // Every member whose type is 1 writes the name and avatar, so if there are several
                // such members the last one in the list is what stays on screen.
                for (GroupMemberInfo memberInfo : groupInfo.getGroupMemberInfoList()) {
                    if (memberInfo.getType() == 1) {
                        nameText.setText(memberInfo.getNickName());

                        String headImageUrl = memberInfo.getHeadImageUrl();

                        // An empty URL falls back to the default group drawable; a non-empty one
                        // shows bg_avatar while it loads.
                        if (!TextUtils.isEmpty(headImageUrl)) {
                            GlideImageLoader.with(getActivity())
                                    .load(headImageUrl)
                                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                                    .placeholder(R.drawable.bg_avatar)
                                    .into(avatarImage);
                        } else {
                            GlideImageLoader.with(getActivity())
                                    .load(Integer.valueOf(R.drawable.ic_group_head))
                                    .into(avatarImage);
                        }
                    }
                }
            } else {

                if (pushContent != null) {
                    List<WatchInfo> watchInfoList = AppManager.getInstance().getWatchManagerModel().getWatchList();

                    // Shows the name of the watch whose id equals the caller id. If the list is
                    // empty the raw caller id is shown; if the list has watches but none matches,
                    // the name text is left as it is.
                    if (watchInfoList != null && watchInfoList.size() > 0) {
                        for (int i = 0; i < watchInfoList.size(); i++) {
                            WatchInfo watchInfo = watchInfoList.get(i);
                            if (watchInfo != null && watchInfo.getId().equals(pushContent.getCaller())) {
                                nameText.setText(watchInfo.getName());
                            }
                        }
                    } else {
                        nameText.setText(pushContent.getCaller());
                    }
                }

                // Without a known group the screen shows a hint and closes itself:
                // scheduleHangUp(true, 2000) runs finishCall 2 seconds later.
                statusText.setText(getString(R.string.friend_id_hint));

                scheduleHangUp(true, 2000);
            }
        } else if (mode == 2) {
            WatchApplication.getInstance().setJcCallStatus(1);
            callInfoLayout.setVisibility(View.GONE);
            answerButton.setVisibility(View.GONE);
            setWaveAnimation(false);
        }
    }

    /**
     * Starts or stops the wave on the UI thread, but only while the fragment is added and its
     * activity is not finishing, because the runnable needs a live activity.
     */
    private void setWaveAnimation(final boolean show) {
        if (getActivity() != null && !getActivity().isFinishing() && isAdded()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (show) {
                        waveLineView.setVisibility(View.VISIBLE);
                        waveLineView.startAnim();
                    } else {
                        waveLineView.setVisibility(View.GONE);
                        waveLineView.stopAnim();
                    }
                }
            });
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Call processes
    ///////////////////////////////////////////////////////////////////////////

    private void refreshCallState() {
        // Called from onCreateView and on every CALL_UI event. With no call items it stops the
        // timer and shows either the end text or the no-call state. Otherwise it restarts the
        // timer, draws the video only if the current call has video and has been accepted, and
        // then terminates the pending call.
        List<JCCallItem> callItems = JCClientHolder.getInstance().call.getCallItems();

        if (callItems.size() == 0) {
            cancelDurationTimer();

            if (!remoteHungUp) {
                showNoCallState();
            } else {
                timeText.setText(getString(R.string.vc_call_end));
            }
            return;
        }

        // This line takes the current call from CallManager, not the first entry of callItems,
        // even though the local name says first.
        JCCallItem firstCallItem = CallManager.getCurrentCall();

        // startDurationTimer cancels any running timer first, so repeated refreshes never leave
        // more than one timer running.
        startDurationTimer();

        if (firstCallItem.getVideo() && WatchApplication.getInstance().isHasAccept()) {
            updateVideoViews(firstCallItem);
        } else {
            stopVideoStreams();
        }

        // Terminates the call CallManager reports as pending, with reason code 8 and an empty
        // message.
        rejectCall();
    }

    private void showNoCallState() {

    }

    /**
     * Keeps the two video views in line with the call's upload flags. The local camera view can
     * appear at any state, but the remote view is only added or removed while the call is talking.
     * Each change sets redrawVideoViews, which rebuilds the layout once at the end.
     */
    private void updateVideoViews(JCCallItem callItem) {
        boolean redrawVideoViews = false;

        if (this.localVideoCanvas == null && callItem.getUploadVideoStreamSelf()) {
            // startCameraVideo can return null; in that case no view is added and nothing needs to
            // be redrawn.
            this.localVideoCanvas = JCClientHolder.getInstance().mediaDevice.startCameraVideo(0);

            if (this.localVideoCanvas == null) {
            } else {
                // setZOrderMediaOverlay(true) lets the local surface draw above the remote surface
                // when they overlap in the small-window layout.
                this.localVideoCanvas.getVideoView().setZOrderMediaOverlay(true);
                // A generated id is needed because ConstraintSet finds views by id when it builds
                // the small-window layout.
                localVideoCanvas.getVideoView().setId(View.generateViewId());
                videoLayout.addView(localVideoCanvas.getVideoView(), 0);
                redrawVideoViews = true;
            }
        } else if (localVideoCanvas != null && !callItem.getUploadVideoStreamSelf()) {
            JCClientHolder.getInstance().mediaDevice.stopVideo(localVideoCanvas);
            videoLayout.removeView(localVideoCanvas.getVideoView());
            localVideoCanvas = null;
            redrawVideoViews = true;
        }

        // state 3: call is talking
        if (callItem.getState() == JCCallItem.STATE_TALKING) {
            // Reaching the talking state forces mode 2 and stops the ring tone, for example when
            // the call was answered through the login path.
            setMode(2);

            if (CallManager.getCurrentCall() == null) {

            } else {
                if (getActivity() != null && getActivity() instanceof ExtVideoActivity) {
                    ((ExtVideoActivity) getActivity()).stopPlayRingTone();
                }
            }

            if (this.remoteVideoCanvas == null && callItem.getUploadVideoStreamOther()) {
                this.remoteVideoCanvas = JCClientHolder.getInstance().mediaDevice.startVideo(callItem.getRenderId(), 0);
                remoteVideoCanvas.getVideoView().setId(View.generateViewId());
                videoLayout.addView(remoteVideoCanvas.getVideoView(), 0);
                redrawVideoViews = true;
            } else if (remoteVideoCanvas != null && !callItem.getUploadVideoStreamOther()) {
                JCClientHolder.getInstance().mediaDevice.stopVideo(remoteVideoCanvas);
                videoLayout.removeView(remoteVideoCanvas.getVideoView());
                this.remoteVideoCanvas = null;
                redrawVideoViews = true;
            }
        }

        if (redrawVideoViews) {
            // With both views present, the remote view is re-added at index 0 so it fills the back
            // and the local view goes to index 1. The local view is then set to 80x120 dp, 8 dp
            // from the start edge and 24 dp from the top of the parent.
            if (localVideoCanvas != null && remoteVideoCanvas != null) {
                videoLayout.removeView(localVideoCanvas.getVideoView());
                videoLayout.removeView(remoteVideoCanvas.getVideoView());
                videoLayout.addView(remoteVideoCanvas.getVideoView(), 0);
                videoLayout.addView(localVideoCanvas.getVideoView(), 1);

                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(videoLayout);
                constraintSet.constrainWidth(localVideoCanvas.getVideoView().getId(), DisplayUtils.dipToPx(getActivity(), 80));
                constraintSet.constrainHeight(localVideoCanvas.getVideoView().getId(), DisplayUtils.dipToPx(getActivity(), 120));
                constraintSet.connect(localVideoCanvas.getVideoView().getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, DisplayUtils.dipToPx(getActivity(), 8));
                constraintSet.connect(localVideoCanvas.getVideoView().getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, DisplayUtils.dipToPx(getActivity(), 24));
                constraintSet.applyTo(videoLayout);
            } else if (localVideoCanvas != null) {
                videoLayout.removeView(localVideoCanvas.getVideoView());
                videoLayout.addView(localVideoCanvas.getVideoView(), 0, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
            } else if (remoteVideoCanvas != null) {
                videoLayout.removeView(remoteVideoCanvas.getVideoView());
                videoLayout.addView(remoteVideoCanvas.getVideoView(), 0, new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
            }
        }
    }

    /**
     * Removes each view from the layout before it stops its stream, then clears the field so
     * updateVideoViews can create it again later.
     */
    private void stopVideoStreams() {
        if (localVideoCanvas != null) {
            videoLayout.removeView(localVideoCanvas.getVideoView());
            JCClientHolder.getInstance().mediaDevice.stopVideo(localVideoCanvas);
            localVideoCanvas = null;
        }

        if (remoteVideoCanvas != null) {
            videoLayout.removeView(remoteVideoCanvas.getVideoView());
            JCClientHolder.getInstance().mediaDevice.stopVideo(remoteVideoCanvas);
            remoteVideoCanvas = null;
        }
    }

    /**
     * java.util.Timer runs on its own thread, so each tick posts to timeText to update the view on
     * the UI thread. The first tick runs at once and then every 1000 ms. The text only changes
     * while exactly one call item exists.
     */
    private void startDurationTimer() {
        if (refreshTimer != null) {
            cancelDurationTimer();
        }

        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeText.post(new Runnable() {
                    @Override
                    public void run() {
                        if (JCClientHolder.getInstance().call.getCallItems().size() == 1) {
                            JCCallItem jcCallItem = CallManager.getCurrentCall();
                            if (jcCallItem != null) {
                                timeText.setText(CallManager.formatCallTime(jcCallItem));
                            }
                        }
                    }
                });
            }
        }, 0, 1000);
    }

    /**
     * Setting the field to null is what lets startDurationTimer tell that no timer is running.
     */
    private void cancelDurationTimer() {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    private void rejectCall() {
        JCCallItem jcCallItem = CallManager.getPendingCall();
        JCClientHolder.getInstance().call.term(jcCallItem, 8, "");
    }

    /**
     * Any exception from getCurrentCall leaves the call null, so only the termination is skipped.
     * The screen still closes 10 ms later whether a call existed or not.
     */
    private void hangUpBySelf() {
        Log.d("AnswerFragment", "hangUpBySelf: ");
        JCCallItem jcCallItem = null;

        try {
            jcCallItem = CallManager.getCurrentCall();
        } catch (Exception e) {
            e.printStackTrace();

        }

        hungUpBySelf = true;

        if (jcCallItem != null) {
            // Terminates with reason code 6, which differs from the code 8 that rejectCall uses.
            JCClientHolder.getInstance().call.term(jcCallItem, 6, "");
        }

        scheduleHangUp(true, 10);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Timeout processes
    ///////////////////////////////////////////////////////////////////////////

    private void scheduleHangUp(boolean schedule, long delay) {
        // When schedule is false the call only cancels the pending message. For example,
        // scheduleHangUp(true, 2000) and then scheduleHangUp(true, 10) leave one finish, due 10 ms
        // after the second call.
        handler.removeMessages(hangUpMessageId);

        if (schedule) {
            handler.sendEmptyMessageDelayed(hangUpMessageId, delay);
        }
    }

    private void scheduleHangUpTimeout(boolean schedule) {
        scheduleHangUp(schedule, hangUpDelayMillis);
    }

    /**
     * Cancels any other pending finish and shows the spinner, then hands the closing work to
     * TaskExecutor. That runnable returns to the UI thread to stop the ring tone, dismiss the
     * spinner and finish the activity, but only while the activity is still live.
     */
    private void finishCall() {
        scheduleHangUpTimeout(false);

        if (getActivity() != null && !getActivity().isFinishing()) {
            if (progressHud != null) {
                progressHud.show();
            }
        }

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                FragmentActivity activity = getActivity();

                if (activity != null && !activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.d("AnswerFragment", "run: ");
                            ((ExtVideoActivity) getActivity()).stopPlayRingTone();

                            if (progressHud != null) {
                                progressHud.dismiss();
                            }

                            getActivity().finish();
                        }
                    });
                }
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////
    // Handle events
    ///////////////////////////////////////////////////////////////////////////

    @Subscribe
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onEvent(JCEvent event) {
        // @Subscribe without a thread mode uses EventBus's default posting mode, so this method
        // runs on the thread that posted the event. CALL_UI redraws the calls, LOGIN answers the
        // call whose answer waited on login, CALL_ADD cancels the pending finish, and CALL_REMOVE
        // closes the screen.
        if (event.getEventType() == JCEvent.EventType.CALL_UI) {
            refreshCallState();
        } else if (event.getEventType() == JCEvent.EventType.CALL_UPDATE || (event.getEventType() == JCEvent.EventType.CALL_MESSAGE_RECEIVED && event instanceof CallMessageEvent)) {

        } else if (event.getEventType() == JCEvent.EventType.LOGIN) {
            // Uses the same camera and speaker setup as the answer button, but only if a call
            // still exists once the login finishes.
            if (CallManager.getCurrentCall() != null) {
                JCClientHolder.getInstance().mediaDevice.setCameraProperty(640, 480, 15);
                JCClientHolder.getInstance().mediaDevice.setSawtooth(true);
                JCClientHolder.getInstance().call.answer(CallManager.getCurrentCall(), true);
                JCClientHolder.getInstance().mediaDevice.enableSpeaker(true);
                WatchApplication.getInstance().setHasAccept(true);
            }

            setMode(2);

            // Drops a pending finish, for example one scheduled by an earlier CALL_REMOVE, so the
            // screen stays open after a new login.
            scheduleHangUpTimeout(false);
            remoteHungUp = false;
        } else if (event.getEventType() == JCEvent.EventType.CALL_ADD) {
            JCClientHolder.getInstance().mediaDevice.enableSpeaker(true);
            // A new call cancels a pending finish, such as a 10 ms one left by an earlier removal.
            scheduleHangUpTimeout(false);
            remoteHungUp = false;
        } else if (event.getEventType() == JCEvent.EventType.CALL_REMOVE) {
            // Marks the hang-up as remote so refreshCallState shows the end text, clears the
            // accept flag so video is not drawn again, releases both streams and closes the screen
            // 10 ms later.
            remoteHungUp = true;
            WatchApplication.getInstance().setHasAccept(false);
            stopVideoStreams();
            scheduleHangUp(true, 10);
        } else if (event.getEventType() == JCEvent.EventType.MESSAGE) {
            // The cast relies on MESSAGE events being posted as MessageEvent instances.
            MessageEvent messageEvent = (MessageEvent) event;
            Log.d("AnswerFragment", "onEvent: messageEvent - " + messageEvent.channelItem.getText());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestVideoLiveFailureEvent event) {
        Log.d("AnswerFragment", "onEvent: RequestVideoLiveFailureEvent");
    }
}
