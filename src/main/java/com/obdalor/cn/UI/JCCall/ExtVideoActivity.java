/*
 * Hosts video calls in one screen, entered two ways. With launch extras it goes straight to an
 * outgoing call or an incoming-call answer screen, and for incoming calls it plays a looping ring
 * under audio focus. Without extras it shows the chat groups that contain both the signed-in user
 * and the current watch, and tapping a row starts a call. The list is refilled from the chat
 * model's cached groups now and again whenever groupsChanged fires, while a group request drives a
 * loading dialog. callDirection decides which fragment gets back presses.
 */
package com.obdalor.cn.UI.JCCall;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.cydetra.juphoonvideolib.Push.PushContent;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.PermissionHelper;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

/**
 * Extras are read before anything else is built, so an activity opened for a call never builds the
 * group list, subscription or request.
 */
public class ExtVideoActivity extends BaseActivity {

    GroupAdapter groupAdapter;
    /**
     * Replaced, not mutated, by updateGroupList; the adapter gets the new list through setGroups.
     */
    List<GroupInfo> videoGroupInfos = new ArrayList<>();
    /**
     * Exists only while the incoming ring is set up or playing; it is null at any other time,
     * including after a failed setup.
     */
    private MediaPlayer ringtonePlayer;
    private LoadingDialog loadingDialog;
    /**
     * Stays 0 when the activity opens without extras, until a row tap sets it to 1; with 0,
     * onBackPressed goes straight to the default handling.
     */
    private int callDirection;
    private AudioManager audioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ext_video);
        // Lets an incoming call wake the device and appear over the lock screen, and keeps the
        // screen on during the call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setTitleResId(R.string.video_call);
        // Asks for both permissions if either one is missing; the answer arrives in
        // onRequestPermissionsResult with request code 101.
        if (!PermissionChecker.hasCameraPermission(this) || !PermissionChecker.hasMicrophonePermission()) {
            requestCallPermissions();
        }
        // Must be set before handleIntentExtras, because the answer path calls syncUserInfo, which
        // requests audio focus through this manager.
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        // Any extras bundle counts as a call launch and returns true, so setup stops here even if
        // the direction is neither 1 nor 2.
        boolean isAnswerCall = handleIntentExtras();
        if (isAnswerCall) {
            return;
        }
        initGroupList();
        // Every groupsChanged emission refills the list from the chat model's cached groups; the
        // emitted integer is ignored.
        Subscription subscription = AppManager.getInstance().getChatModel().groupsChanged.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                updateGroupList();
            }
        });

        // The subscription is kept under this activity's toString() key in SubscriptionManager.
        SubscriptionManager.addSubscription(this.toString(), subscription);
        listenRequestState();
        // Shows whatever groups are already cached, while listenRequestState asks for a fresh set.
        updateGroupList();
    }

    /**
     * Despite its name, this starts the incoming-call ring: it asks for music-stream focus, then
     * loops the raw ring resource at full volume. If any step of loading or starting throws, the
     * player is set to null, so the focus listener and stopPlayRingTone then skip it.
     */
    public void syncUserInfo() {

        if (ringtonePlayer == null) {
            ringtonePlayer = new MediaPlayer();
        }
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        ringtonePlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        ringtonePlayer.setVolume(1f, 1f);
        ringtonePlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Rewinds the player to the start each time playback completes.
                mp.seekTo(0);
            }
        });
        AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.call_notification_ring);
        try {
            ringtonePlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor is closed once setDataSource has taken it; if setDataSource throws,
            // this close is skipped.
            fd.close();
            ringtonePlayer.setLooping(true);
            ringtonePlayer.prepare();
            ringtonePlayer.start();
        } catch (Exception ex) {
            ringtonePlayer = null;
        }
    }

    /**
     * Registered in syncUserInfo and dropped in stopPlayRingTone; it only acts on the ring player
     * while that field is non-null.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

            Log.d(logTag, "onAudioFocusChange: " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    //重新获得焦点
                    if (ringtonePlayer != null && !ringtonePlayer.isPlaying()) {
                        ringtonePlayer.start();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    //永久的失去焦点，清理掉mediaplayer
                    Log.d(logTag, "onAudioFocusChange: AUDIOFOCUS_LOSS");
                    stopPlayRingTone();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    //短暂性丢失焦点，暂停播放
                    if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
                        ringtonePlayer.pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    //短暂性丢失焦点但是可以压混，不做处理
                    break;
            }
        }
    };

    /**
     * Stops, releases and clears the player only while it is playing; audio focus is abandoned on
     * every call.
     */
    public void stopPlayRingTone() {
        Log.d(logTag, "stopPlayRingTone: ");

        if (ringtonePlayer != null && ringtonePlayer.isPlaying()) {
            ringtonePlayer.stop();
            ringtonePlayer.release();
            ringtonePlayer = null;
        }

        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    /**
     * Builds the list screen. The tip text is shown only when a product model is selected and it
     * has no robot; the empty-tip layout starts visible and is hidden only when a row starts a
     * call.
     */
    private void initGroupList() {
        RecyclerView groupRecyclerView = (RecyclerView) findViewById(R.id.videoCallGroupLiistRV);
        final LinearLayout emptyTipLinearLayout = (LinearLayout) findViewById(R.id.emptyTipLinearLayout);
        TextView tvTip = (TextView) findViewById(R.id.tv_tip);
        ProductModel selectedProductModel = ProductUtils.getCurrentProductModel();
        if (selectedProductModel != null && !selectedProductModel.isHasRobot()) {
            tvTip.setVisibility(View.VISIBLE);
        } else {
            tvTip.setVisibility(View.GONE);
        }
        emptyTipLinearLayout.setVisibility(View.VISIBLE);

        // If the layout has no list view, groupAdapter stays null.
        if (groupRecyclerView != null) {
            groupRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            groupRecyclerView.setHasFixedSize(true);
            groupRecyclerView.addItemDecoration(new DividerItemDecoration(this, 1));
            // The adapter starts with the current list, which is empty until updateGroupList runs.
            groupAdapter = new GroupAdapter(ExtVideoActivity.this, videoGroupInfos, R.layout.video_call_group_list_item);
            groupAdapter.setItemClickListener(new OnItemClickListener() {
                @Override public void onItemClick(View view, int position) {
                    // 主动发起呼叫
                    callDirection = 1;
                    GroupInfo groupInfo = groupAdapter.getGroupInfo(position);
                    // 10 为视频通话，20 为语音通话
                    int videoCallType;
                    // Any click view other than the two call buttons falls back to type 10.
                    if (view.getId() == R.id.btnVideoChat) {
                        videoCallType = 10;
                    } else if (view.getId() == R.id.btnVideoMonitor) {
                        videoCallType = 20;
                    } else {
                        videoCallType = 10;
                    }
                    String groupId;
                    // A null group at that position does nothing: no fragment is added and the
                    // screens stay as they are.
                    if (groupInfo != null) {
                        groupId = groupInfo.getId();
                        emptyTipLinearLayout.setVisibility(View.GONE);
                        findViewById(R.id.app_title_container_rl).setVisibility(View.GONE);
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        VideoCallFragment videoCallFragment = VideoCallFragment.newInstance(groupId, videoCallType);
                        ft.add(R.id.video_fragment_container,
                                videoCallFragment, VideoCallFragment.LOG_TAG);
                        // commitAllowingStateLoss keeps the commit from throwing if the activity
                        // state has already been saved.
                        ft.commitAllowingStateLoss();
                    }
                }
            });
            groupRecyclerView.setAdapter(groupAdapter);
        }
    }

    /**
     * Needs groupAdapter, which is set only by initGroupList after it finds the list view. A null
     * result from getVideoGroups leaves the adapter showing its old rows.
     */
    public void updateGroupList() {

        videoGroupInfos = getVideoGroups();
        if (videoGroupInfos != null) {
            Log.d(logTag, "onRequestStateChange: videoGroupInfos.size=="
                    + videoGroupInfos.size());
            groupAdapter.setGroups(videoGroupInfos);
            groupAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Adds the call fragment that matches the extras and returns true whenever there is any extras
     * bundle; returns false when there is no intent or no extras.
     */
    private boolean handleIntentExtras() {
        if (getIntent() == null) {
            return false;
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // 1 为主动呼叫，2 为接听来电
            callDirection = bundle.getInt("type_call_direction", 1);
            String groupId = bundle.getString("group_id");
            // Without a "call_type" extra the outgoing call defaults to type 10.
            int callType = 10;
            if (bundle.containsKey("call_type")) {
                callType = bundle.getInt("call_type");

            }
            if (callDirection == 1) {
                // The title bar is hidden so the call fragment fills the screen.
                findViewById(R.id.app_title_container_rl).setVisibility(View.GONE);
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                VideoCallFragment videoCallFragment = VideoCallFragment.newInstance(groupId, callType);
                ft.add(R.id.video_fragment_container,
                        videoCallFragment, VideoCallFragment.LOG_TAG);
                ft.commitAllowingStateLoss();
            } else if (callDirection == 2) {
                findViewById(R.id.app_title_container_rl).setVisibility(View.GONE);
                // Only incoming calls start the ring here.
                syncUserInfo();
                String token = (String) bundle.get("token");
                int type = (Integer) bundle.get("type");
                // Stays null unless the launcher added push content; the notification receiver
                // does not add it.
                PushContent pc = null;
                if (bundle.containsKey("key_push_content")) {
                    pc = bundle.getParcelable("key_push_content");
                }
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                VideoCallAnswerFragment videoCallAnswerFragment = VideoCallAnswerFragment.newInstance(groupId, type, token, pc);
                ft.add(R.id.video_fragment_container,
                        videoCallAnswerFragment, "AnswerFragment");
                ft.commitAllowingStateLoss();

            }
            return true;
        } else {
            return false;
        }
    }


    /**
     * Keeps the groups of type 2 whose members include both the user id and the current watch id.
     * For example, members [user, watch] are kept and [user, other] are dropped. Returns null when
     * the chat model has no groups, and an empty list when none match.
     */
    private List<GroupInfo> getVideoGroups() {
        List<GroupInfo> groupInfos = AppManager.getInstance().getChatModel().getGroups();
        if (groupInfos != null && groupInfos.size() > 0) {
            List<GroupInfo> filterGroupInfos = new ArrayList<>();
            String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
            UserInfo user = AppManager.getInstance().getUserModel().getUserInfo();
            ProductModel currentProductModel = ProductUtils.getCurrentProductModel();
            for (int i = 0; i < groupInfos.size(); i++) {
                boolean hasUser = false;
                boolean hasWatchId = false;
                GroupInfo groupInfo = groupInfos.get(i);
                if (groupInfo.getType() == 2) {

                    List<GroupMemberInfo> groupMemberInfos = groupInfo.getGroupMemberInfoList();
                    for (int j = 0; j < groupMemberInfos.size(); j++) {
                        GroupMemberInfo groupMemberInfo = groupMemberInfos.get(j);
                        // else-if: a member that matches the user id is not also checked against
                        // the watch id.
                        if (groupMemberInfo.getId().equals(user.getId())) {
                            hasUser = true;
                        } else if (groupMemberInfo.getId().equals(watchId)) {
                            hasWatchId = true;
                        }
                    }
                    if (hasUser && hasWatchId) {
                        filterGroupInfos.add(groupInfo);
                    }
                }
            }
            return filterGroupInfos;
        }
        return null;

    }

    /**
     * Sends a LongTimeoutRequest for the groups and ties the loading dialog to its state. Getting
     * shows the dialog and returns, while Timeout or a finished request dismisses it.
     */
    private void listenRequestState() {

        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                Log.d(logTag, "onRequestStateChange: rr.state==" + request.state);
                if (request.state == OurRequest.ResRequestState.Getting) {
                    // show() returns the dialog to keep, so later calls reuse it and dismiss()
                    // gets the same instance.
                    loadingDialog = LoadingDialogHelper.show(ExtVideoActivity.this, loadingDialog);
                    return;
                } else if (request.state == OurRequest.ResRequestState.Timeout) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                }

                if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                    int res = request.statusCode;

                }
            }
        });
        // The listener is attached before requestGroups is called, so it is already in place when
        // any state change is reported.
        AppManager.getInstance().getChatModel().requestGroups(request);
    }

    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed: mTypeCallDirection==" + callDirection);
        // Passes back to the active call fragment, found by the same tag it was added with, so
        // that fragment decides what back does. If that fragment is missing, the activity uses the
        // default back handling.
        if (callDirection == 1) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(VideoCallFragment.LOG_TAG);
            if (fragment != null) {
                VideoCallFragment f = (VideoCallFragment) fragment;
                f.onBackPressed();
            } else {
                super.onBackPressed();
            }
        } else if (callDirection == 2) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("AnswerFragment");
            if (fragment != null) {
                VideoCallAnswerFragment f = (VideoCallAnswerFragment) fragment;
                f.onBackPressed();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void requestCallPermissions() {
        // Request code 101 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA}, 101);
    }

    /**
     * Returns the label the system shows for a permission, or the raw permission string if the
     * system does not know it.
     */
    private CharSequence getPermissionLabel(String permission) {
        try {
            return getPackageManager().getPermissionInfo(permission, 0).loadLabel(getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            return permission;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 101) {
            //记录申请的敏感权限是否全部被允许,如果全部被允许,就该为true,那么后面就可以根据需要进行什么逻辑操作,
            //如果不允许,就可以提示用户.
            boolean permissionAllGranted = true;
            //如果有权限没有被允许
            String noPermissionsName = "";
            // Collects the names of denied permissions, each followed by "、". For example, two
            // denied permissions with labels A and B give "A、B、", trimmed to "A、B" below.
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    permissionAllGranted = false;
                    switch (permissions[i]) {
                        case Manifest.permission.CAMERA:
                        case Manifest.permission.RECORD_AUDIO:
                            noPermissionsName += getPermissionLabel(permissions[i]) + "、";
                            break;
                        case Manifest.permission.READ_PHONE_STATE:
                            noPermissionsName += getString(R.string.storage) + "、";
                            break;
                        case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                            noPermissionsName += getString(R.string.phone) + "、";
                            break;
                    }
                }
            }
            if (!permissionAllGranted) {
                // If every denied permission falls outside the switch, the name stays empty and no
                // dialog is shown.
                if (!TextUtils.isEmpty(noPermissionsName)) {
                    noPermissionsName = noPermissionsName.endsWith("、") ? noPermissionsName.substring(0, noPermissionsName.length() - 1) : noPermissionsName;
                    // Both dialog buttons close the activity.
                    PermissionHelper.showPermissionDialog(this, noPermissionsName, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("test", "!permissionAllGranted  return");
                            finish();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.d("test", "!permissionAllGranted  return");
                            finish();
                        }
                    });
                }
            }

        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
