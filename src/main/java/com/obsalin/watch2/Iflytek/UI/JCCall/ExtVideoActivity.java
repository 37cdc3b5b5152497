/*
 * Shows the video-call screen: opened with call extras it goes straight to an outgoing
 * VideoChatFragment or, with a ring tone, to an incoming VideoAnswerFragment; opened without
 * extras it lists the video groups shared by the current user and current watch and starts an
 * outgoing call from a tapped row. callDirection records which fragment is on screen, set from the
 * extras or to 1 on a row tap, and onBackPressed uses it to route Back to that fragment. The ring
 * tone player and the audio focus listener work together, so playback pauses, resumes or stops as
 * focus changes.
 */
package com.obsalin.watch2.Iflytek.UI.JCCall;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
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
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupInfo;
import com.obsalin.watch2.Iflytek.Model.Chat.GroupMemberInfo;
import com.obsalin.watch2.Iflytek.Model.User.UserInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.common.subscription.PermissionDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductManager;
import com.obsalin.watch2.Iflytek.productmanager.ProductModel;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class ExtVideoActivity extends BaseActivity {

    List<GroupInfo> videoGroupInfos = new ArrayList<>();
    VideoGroupAdapter adapter;
    private int callDirection;

    private LoadingDialog loadingDialog;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    /**
     * Full loss stops and releases the ring tone and gives up focus; a transient loss only pauses,
     * and regaining focus resumes a paused player that has not been released.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(logTag, "onAudioFocusChange: " + focusChange);
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d(logTag, "onAudioFocusChange: AUDIOFOCUS_LOSS");
                    stopPlayRingTone();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ext_video_activity);
        // These flags keep the screen on and let the activity appear over the lock screen and wake
        // the display, so an incoming call is visible on a locked device.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setToolbarTitle(R.string.home_video_title);
        // Asks for microphone and camera when either is missing; the outcome arrives in
        // onRequestPermissionsResult under request code 101, while the setup below continues
        // without waiting.
        if (!CallPermissionUtils.hasRecordAudioPermission(this)
                || !CallPermissionUtils.isCameraUsable()) {
            requestPermissions();
        }
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }

        // Without call extras, show the list of video groups
        if (!handleIntentExtras()) {

            // The list, its subscription and the call-state request are set up only in this
            // branch, so an activity opened with call extras has no adapter.
            initGroupList();
            // Each emission of the chat manager's group list rebuilds the shown groups; the
            // subscription is registered with SubscriptionManager under this activity's toString()
            // key.
            Subscription videoGroupToSub = AppManager.getInstance().getChatManager().groupListObservable
                    .subscribe(new Action1<Integer>() {
                        @Override
                        public void call(Integer integer) {
                            refreshVideoGroups();
                        }
                    });
            SubscriptionManager.add(toString(), videoGroupToSub);
            requestCallState();
            refreshVideoGroups();
        }


    }

    /**
     * Requests music-stream audio focus and plays the raw audio_ring resource on a loop at full
     * volume, reusing an existing player if one is left. In the shown code it is called only for
     * incoming calls, callDirection 2.
     */
    public void refreshUserInfo() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setVolume(1.0f, 1.0f);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                mediaPlayer.seekTo(0);
            }
        });


        // The resource is opened as a file descriptor with offset and length because raw resources
        // are stored inside the APK rather than as separate files.
        AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.audio_ring);
        try {
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();

            mediaPlayer.start();

        } catch (Exception e) {
            // Any failure while setting up or starting drops the reference to the player, so
            // stopPlayRingTone and the focus listener then treat the tone as absent.
            mediaPlayer = null;
        }
    }

    /**
     * Stops and releases the player only while it is playing, so a paused player stays referenced;
     * audio focus is abandoned in every case.
     */
    public void stopPlayRingTone() {
        Log.d(logTag, "stopPlayRingTone: ");
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioManager != null && audioFocusListener != null) {
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initGroupList() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.rv_video_groups);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.ll_vedio_main);
        TextView tvHint = (TextView) findViewById(R.id.tv_auto_start_up_hint);
        ProductModel productModel = ProductManager.getCurrentProduct();
        // The auto-start hint shows only when the current product is known and has no robot; with
        // no current product it stays hidden.
        if (productModel != null && !productModel.isHasRobot()) {
            tvHint.setVisibility(View.VISIBLE);
        } else {
            tvHint.setVisibility(View.GONE);
        }
        mainLayout.setVisibility(View.VISIBLE);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);

            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1));

            // The adapter starts with the activity's videoGroupInfos list; later refreshes pass a
            // new list through setData.
            adapter = new VideoGroupAdapter(
                    this,
                    videoGroupInfos,
                    R.layout.adapter_home_video_groups);
            adapter.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // A tapped row always starts an outgoing call, so Back is then routed to the
                    // VideoChatFragment.
                    callDirection = 1;
                    GroupInfo groupInfo = adapter.getItem(position);
                    // The chat button and any other view give call type 10; only the monitor
                    // button gives 20.
                    int callType = 10;
                    if (view.getId() == R.id.btn_video_chat) {
                        callType = 10;
                    } else if (view.getId() == R.id.btn_video_monitor) {
                        callType = 20;
                    }
                    if (groupInfo != null) {
                        // Hides the group list and the toolbar back button before the fragment is
                        // added to video_main under VideoChatFragment.TAG, the tag onBackPressed
                        // looks up.
                        mainLayout.setVisibility(View.GONE);
                        findViewById(R.id.iv_toolbar_back).setVisibility(View.GONE);
                        FragmentManager manager = getSupportFragmentManager();
                        FragmentTransaction ft = manager.beginTransaction();
                        VideoChatFragment fgm = VideoChatFragment.newInstance(groupInfo.getId(), callType);
                        ft.add(R.id.video_main, fgm, VideoChatFragment.TAG);
                        // commitAllowingStateLoss lets the transaction go through even if the
                        // activity's state has already been saved, where commit would throw.
                        ft.commitAllowingStateLoss();
                    }
                }
            });

            recyclerView.setAdapter(adapter);
        }
    }

    public void refreshVideoGroups() {
        // loadVideoGroups returns null when the chat manager has no groups, in which case the
        // adapter keeps its previous rows; this method relies on initGroupList having created the
        // adapter.
        videoGroupInfos = this.loadVideoGroups();
        if (videoGroupInfos != null) {
            Log.d(logTag, "onRequestStateChange: videoGroupInfos.size==" + videoGroupInfos.size());
            adapter.setData(videoGroupInfos);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns true whenever the intent carries any extras bundle, even when callDirection is
     * neither 1 nor 2 and no fragment is added, so the group list is then not set up.
     */
    private boolean handleIntentExtras() {
        if (getIntent() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                String groupId;
                // Missing extras default to direction 1 and call type 10, the same values a
                // chat-button tap uses.
                callDirection = extras.getInt("type_call_direction", 1);
                groupId = extras.getString("group_id");
                int callType = 10;
                if (extras.containsKey("call_type")) {
                    callType = extras.getInt("call_type");
                }

                if (callDirection == 1) {
                    findViewById(R.id.iv_toolbar_back).setVisibility(View.GONE);
                    FragmentManager manager = getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    VideoChatFragment fgm = VideoChatFragment.newInstance(groupId, callType);
                    ft.add(R.id.video_main, fgm, VideoChatFragment.TAG);
                    ft.commitAllowingStateLoss();
                } else if (callDirection == 2) {
                    // The ring tone starts before the answer fragment is added; token and type
                    // come from the extras, and type is unboxed from the bundle, so it must be
                    // present as an int.
                    findViewById(R.id.iv_toolbar_back).setVisibility(View.GONE);
                    refreshUserInfo();
                    String token = (String) extras.get("token");
                    int type = (int) extras.get("type");
                    FragmentManager manager = getSupportFragmentManager();
                    FragmentTransaction ft = manager.beginTransaction();
                    VideoAnswerFragment fgm = VideoAnswerFragment.newInstance(groupId, type, token);
                    // "AnswerFragment" is the tag onBackPressed uses to find this fragment.
                    ft.add(R.id.video_main, fgm, "AnswerFragment");
                    ft.commitAllowingStateLoss();

                }
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps each group of type 2 whose member list holds both the current user's id and the
     * current watch id, preserving the chat manager's order. Returns null rather than an empty
     * list when there are no groups at all, but an empty list when groups exist and none match.
     */
    private List<GroupInfo> loadVideoGroups() {
        List<GroupInfo> videoGroups = null;
        List<GroupInfo> groups = com.obsalin.watch2.Iflytek.Framework.AppManager.getInstance().getChatManager().getGroupInfoList();
        if (groups != null && groups.size() > 0) {
            videoGroups = new ArrayList<GroupInfo>();
            String currentWatchId = com.obsalin.watch2.Iflytek.Framework.AppManager.getInstance().getWatchManager().getCurrentWatchId();
            UserInfo userInfo = com.obsalin.watch2.Iflytek.Framework.AppManager.getInstance().getUserManager().getUserInfo();
            ProductManager.getCurrentProduct();
            for (int i = 0; i < groups.size(); i++) {
                GroupInfo groupInfo = groups.get(i);
                if (groupInfo.getType() == 2) {
                    List<GroupMemberInfo> memberInfos = groupInfo.getGroupMemberInfoList();
                    // Keep only groups that contain both the current user and the current watch
                    boolean hasWatch = false;
                    boolean hasMe = false;
                    for (int j = 0; j < memberInfos.size(); j++) {
                        GroupMemberInfo memberInfo = memberInfos.get(j);
                        // The else-if means a member matching the user id is not also tested
                        // against the watch id. E.g. members [user, watch] set both hasMe and
                        // hasWatch and the group is kept; [user, anotherWatch] leaves hasWatch
                        // false and drops it.
                        if (memberInfo.getId().equals(userInfo.getId())) {
                            hasMe = true;
                        } else if (memberInfo.getId().equals(currentWatchId)) {
                            hasWatch = true;
                        }
                    }
                    if (hasMe && hasWatch) {
                        videoGroups.add(groupInfo);
                    }

                }
            }
        }
        return videoGroups;
    }

    /**
     * Sends a call-state request through the chat manager and ties the loading dialog to its
     * state.
     */
    private void requestCallState() {
        final RequestTask rr = new RequestTask();
        rr.callbacks.add(new RequestCallback() {

            @Override
            public void onRequestStateChange() {
                Log.d(logTag, "onRequestStateChange: rr.state==" + rr.state);
                // LoadingDialogs.show receives the current dialog and its result replaces the
                // field, so the later dismiss calls act on that same dialog.
                if (rr.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.show(
                            ExtVideoActivity.this, loadingDialog);

                } else {
                    // Both a timeout and completion dismiss the dialog; the completed result is
                    // not otherwise used here.
                    if (rr.state == OurRequest.ResRequestState.Timeout) {
                        LoadingDialogs.dismiss(loadingDialog);
                    }
                    if (rr.isCompleted()) {
                        LoadingDialogs.dismiss(loadingDialog);
                        if (rr.resultCode == 10000) {
                        }
                    }
                }
            }
        });
        AppManager.getInstance().getChatManager().requestCallState(rr);
    }

    @Override
    public void onBackPressed() {
        Log.d(logTag, "onBackPressed: mTypeCallDirection==" + callDirection);
        // Back goes to the fragment matching callDirection, found by its tag, and falls back to
        // the default behaviour when that fragment is not present or the direction is neither 1
        // nor 2.
        if (callDirection == 1) {
            VideoChatFragment fragment = (VideoChatFragment)
                    getSupportFragmentManager().findFragmentByTag(VideoChatFragment.TAG);
            if (fragment != null) {
                fragment.onBackPressed();
            } else {
                super.onBackPressed();
            }
        } else if (callDirection == 2) {
            VideoAnswerFragment fragment = (VideoAnswerFragment)
                    getSupportFragmentManager().findFragmentByTag("AnswerFragment");
            if (fragment != null) {
                fragment.onBackPressed();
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

    private void requestPermissions() {
        // Request code 101 is the one matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.CAMERA
        }, 101);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 101) {
            boolean permissionAllGranted = true;
            String errPermission = "";
            // Each denied permission adds its label followed by the separator 、; e.g. both denied
            // gives "录音、相机、", cut to "录音、相机" before display.
            if (permissions.length >= 1) {
                for (int i = 0; i < permissions.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                        permissionAllGranted = false;
                        switch (permissions[i]) {
                            case Manifest.permission.RECORD_AUDIO:
                                errPermission += "录音、";
                                break;
                            case Manifest.permission.CAMERA:
                                errPermission += "相机、";
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            // The dialog appears only when a denied permission is one of the two requested here;
            // either of its buttons closes the activity.
            if (!permissionAllGranted&&!TextUtils.isEmpty(errPermission)) {
                PermissionDialogs.show(
                        this,
                        errPermission.endsWith("、") ? errPermission.substring(0, errPermission.length() - 1) : errPermission,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d("test", "!permissionAllGranted  return");
                                finish();
                            }
                        },
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Log.d("test", "!permissionAllGranted  return");
                                finish();
                            }
                        }
                );
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
