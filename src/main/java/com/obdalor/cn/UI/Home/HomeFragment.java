/*
 * Builds the home screen: a grid of feature rows that each open their own Activity, kept in step
 * with the currently selected watch. onCreateView inflates the layout, stores the row views in
 * fields, sets click handlers and subscribes to the watch, album and shared-data subjects. Every
 * subscription is filed under this fragment's toString key and released together in onDestroyView.
 * applyModuleVisibility picks the visible rows from the enabled home function keys and the current
 * ProductModel, and updateUnreadBadge and updateBindDot refresh the markers on resume and when a
 * subject emits. A gesture listener on the root turns taps and horizontal flings into banner
 * actions, and a delayed runnable resumes auto-flipping.
 */
package com.obdalor.cn.UI.Home;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdalor.cn.R;
import com.obdalor.cn.Framework.WatchApplication;
import com.obdalor.cn.UI.Base.BaseFragment;
import com.obdalor.cn.UI.Album.AlbumActivity;
import com.obdalor.cn.UI.Call.CallMonitorActivity;
import com.obdalor.cn.UI.Contacts.ContactsActivity;
import com.obdalor.cn.UI.CustomView.CustomViewFlipper;
import com.obdalor.cn.UI.JCCall.ExtVideoActivity;
import com.obdalor.cn.UI.Msg.MsgNotificationActivity;
import com.obsalin.watch2.Iflytek.UI.Schedule.ScheduleActivity;
import com.obdalor.cn.UI.Setting.HelpActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.RecyclerView.ListItem;
import com.obdalor.cn.UI.Stat.StatActivity;
import com.obdalor.cn.UI.Temperature.TemperatureActivity;
import com.obdalor.cn.UI.WatchConfigAndStatus.ClassTimeActivity;
import com.obdalor.cn.UI.WatchConfigAndStatus.WatchQuickSwitchActivity;
import com.obdalor.cn.UI.voice.RNPageActivity;
import com.obdalor.cn.UI.webpage.WebViewHost;
import com.obdalor.cn.productmanager.ProductModel;
import com.obdalor.cn.productmanager.ProductUtils;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.Album.AlbumModel;
import com.obsalin.watch2.Iflytek.Model.Msg.BindRequestInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;
import rx.functions.Action1;

public class HomeFragment extends BaseFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.home_fragment, container, false);

        // Read later by the gesture listener and by flipRunnable, so it has to be set before any
        // touch can arrive.
        flipper = (CustomViewFlipper)root.findViewById(R.id.home_viewFlipper);
        gestureDetector = new GestureDetector(getActivity(), new HomeGestureListener());
        // Returning the detector's result matters: HomeGestureListener.onDown returns true, which
        // keeps the rest of the gesture coming so taps and flings reach the listener.
        root.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        firstRow = (LinearLayout) root.findViewById(R.id.home_ll_first_row);
        secondRow = (LinearLayout) root.findViewById(R.id.home_ll_second_row);
        thirdRow = (LinearLayout) root.findViewById(R.id.home_ll_third_row);

        headerIcon = (ImageView)root.findViewById(R.id.home_iv_user_header_icon);
        statIcon = (ImageView) root.findViewById(R.id.home_iv_stat_icon);

        msgRow = (RelativeLayout) root.findViewById(R.id.home_rl_msg);
        bindDot = (ImageView)root.findViewById(R.id.main_iv_admin_bind_dot);

        videoRow = (LinearLayout)root.findViewById(R.id.home_ll_video);
        videoRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ExtVideoActivity.class));

            }
        });

        robotRow = (LinearLayout)root.findViewById(R.id.home_ll_robot);
        robotRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RNPageActivity.class);
                getActivity().startActivity(intent);

            }
        });

        turingRow = (LinearLayout)root.findViewById(R.id.home_ll_turing);
        turingRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LocationActivityShell.class);
                startActivity(intent);
            }
        });

        // applyModuleVisibility never leaves this row and statRow visible at the same time.
        msgRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), MsgNotificationActivity.class);
                startActivity(intent);
            }
        });


        statRow = (LinearLayout)root.findViewById(R.id.home_ll_stat);
        statRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), StatActivity.class);
                startActivity(intent);
            }
        });

        albumRow = (RelativeLayout)root.findViewById(R.id.home_ll_album);
        albumRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AlbumActivity.class);
                startActivity(intent);
            }
        });

        learnRow = (LinearLayout)root.findViewById(R.id.home_ll_learn);
        learnRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LearnActivity.class);
                startActivity(intent);
            }
        });

        classTimeRow = (LinearLayout)root.findViewById(R.id.home_ll_class_time);
        classTimeRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ClassTimeActivity.class);
                startActivity(intent);
            }
        });

        scheduleRow = (LinearLayout)root.findViewById(R.id.home_ll_schedule);
        scheduleRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ScheduleActivity.class);
                startActivity(intent);
            }
        });

        contactsRow = (LinearLayout)root.findViewById(R.id.home_ll_contacts);
        contactsRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ContactsActivity.class);
                startActivity(intent);
            }
        });

        singleListenRow = (LinearLayout)root.findViewById(R.id.home_ll_single_listen);
        singleListenRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 德国版不提供这个功能，只弹出提示
                if (WatchApplication.getInstance().isInGermany()) {
                    // The prompt's only button just closes it; CallMonitorActivity is never opened
                    // on this path.
                    new CustomDialog.Builder(getActivity())
                            .setTitle(R.string.prompt_title)
                            .setMessage(R.string.function_skip_tips)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                } else {
                    Intent intent = new Intent(getActivity(), CallMonitorActivity.class);
                    startActivity(intent);
                }
            }
        });

        temperatureRow = (LinearLayout)root.findViewById(R.id.home_ll_temperature);
        temperatureRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), TemperatureActivity.class);
                startActivity(intent);
            }
        });

        callRow = (LinearLayout)root.findViewById(R.id.home_ll_call);
        callRow.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Collects up to three entries from the current watch's main, short and second
                // numbers, skipping empty ones, then branches on the count. If there is no current
                // watch (null), the tap does nothing.
                WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
                if (watchInfo != null) {
                    List<ListItem> phoneNumInfoList=new ArrayList<>();
                    if(!TextUtils.isEmpty(watchInfo.getWatchPhoneNum())) {
                        ListItem m = new ListItem();
                        m.setTitle(getString(R.string.watch_call_center));
                        m.setSubtitle(watchInfo.getWatchPhoneNum());
                        phoneNumInfoList.add(m);
                    }
                    if(!TextUtils.isEmpty(watchInfo.getShortPhoneNum())) {
                        ListItem m = new ListItem();
                        m.setTitle(getString(R.string.short_number_call));
                        m.setSubtitle(watchInfo.getShortPhoneNum());
                        phoneNumInfoList.add(m);
                    }
                    if(!TextUtils.isEmpty(watchInfo.getSecondPhoneNum())) {
                        ListItem m = new ListItem();
                        m.setTitle(getString(R.string.watch_second_phone_number));
                        m.setSubtitle(watchInfo.getSecondPhoneNum());
                        phoneNumInfoList.add(m);
                    }
                    // Example: a watch with a main number and a short number but no second number
                    // gives a list of size 2, which skips the first two branches and opens
                    // CallChooserDialog with two rows. With none, the host is cast to MainActivity
                    // to prompt for a number.
                    if (phoneNumInfoList.size() == 0)
                        ((MainActivity)getActivity()).promptSetPhoneNum(watchInfo.getId());
                    else if (phoneNumInfoList.size() == 1) {
                        // Copied into a final local because the permission callbacks below run
                        // after this handler returns and still need the number.
                        final String phoneNo = phoneNumInfoList.get(0).getSubtitle().toString();
                        Uri uri = Uri.parse("tel:" + phoneNumInfoList.get(0).getSubtitle());
                        Intent intent = new Intent(Intent.ACTION_CALL, uri);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The catch switches to ACTION_VIEW, which opens the dialer with the
                            // number filled in and needs no CALL_PHONE permission, so the tap
                            // still does something if the call is refused.
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                try {
                                    // 先尝试使用ACTION_CALL直接拨打电话
                                    startActivity(intent);
                                } catch (SecurityException e) {
                                    // 如果出现异常，则使用ACTION_VIEW替代
                                    uri = Uri.parse("tel:" + phoneNo);
                                    intent = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(intent);
                                }
                            } else {
                                // Same rationale flow as in CallChooserDialog: a denied-before
                                // permission gets an explanation dialog first. Otherwise
                                // MainActivity is asked directly, and only when it is the host.
                                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.CALL_PHONE)) {
                                    new CustomDialog.Builder(getActivity())
                                            .setTitle(R.string.prompt_title)
                                            .setMessage(R.string.call_permission_message)
                                            .setPositiveButton(R.string.authorization, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (getActivity() instanceof MainActivity)
                                                        ((MainActivity) getActivity()).requestCallPermission(phoneNo);
                                                    dialog.dismiss();
                                                }
                                            }).show();
                                } else {
                                    if (getActivity() instanceof MainActivity)
                                        ((MainActivity)getActivity()).requestCallPermission(phoneNo);
                                }
                            }
                        } else {
                            // Below Android M no runtime check is needed, but the same ACTION_VIEW
                            // fallback covers a SecurityException from the direct call.
                            try {
                                // 先尝试使用ACTION_CALL直接拨打电话
                                startActivity(intent);
                            } catch (SecurityException e) {
                                // 如果出现异常，则使用ACTION_VIEW替代
                                uri = Uri.parse("tel:" + phoneNo);
                                intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        }
                    }
                    else if (phoneNumInfoList.size() <= 3) {
                        CallChooserDialog callChooserDialog = new CallChooserDialog(getActivity(), phoneNumInfoList);
                        callChooserDialog.show();
                    }
                }
            }
        });

        // Set before the subscriptions below, so updateUnreadBadge never sees this field null when
        // a subject emits.
        badgeView = (ImageView)root.findViewById(R.id.home_iv_badge_single_listen);

        // Each value from the current-watch subject (the Integer itself is not read) redoes row
        // visibility and both markers, then posts a new WebViewHost event on the default EventBus.
        Subscription subscription = AppManager.getInstance().getWatchManagerModel().getCurrentWatchSubject()
            .subscribe(new Action1<Integer>() {
               @Override
               public void call(Integer i) {
                   applyModuleVisibility();
                   updateUnreadBadge();
                   updateBindDot();
                   EventBus.getDefault().post(new WebViewHost());
               }
            });
        // The key must match the one passed to unsubscribeAll in onDestroyView, or the
        // subscription outlives the view it updates.
        SubscriptionManager.addSubscription(this.toString(), subscription);

        // 订阅相册模块的远程拍照结果
        subscription = AppManager.getInstance().getAlbumModel().cameraStateSubject.subscribe(new Action1<AlbumModel.REMOTE_CAMERA_STATE>() {
                @Override
                public void call(AlbumModel.REMOTE_CAMERA_STATE state) {
                    // Other camera states are ignored; only a successful remote photo can change
                    // the unread picture count.
                    if (state == AlbumModel.REMOTE_CAMERA_STATE.Success) {
                        updateUnreadBadge();
                    }
                }
            });
        SubscriptionManager.addSubscription(this.toString(), subscription);
        // Any value from this subject refreshes the badge; the number itself is not used.
        subscription = AppManager.getInstance().getAlbumModel().integerSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                updateUnreadBadge();
            }
        });
        SubscriptionManager.addSubscription(this.toString(), subscription);

        // 监听共享数据的更新，以便更新管理权限通知点
        subscription = AppManager.getInstance().getSharedDataModel().msgChangeSubject
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer result) {
                        updateBindDot();
                    }
                });
        SubscriptionManager.addSubscription(this.toString(), subscription);

        // Called once here so the rows are correct even before any subject emits.
        applyModuleVisibility();

        return root;
    }

    @Override
    public void onViewCreated(@NonNull View root, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

    }

    /**
     * Order matters: the key checks run first, then the ProductModel rules below assign most of
     * the same rows again, and the last assignment wins. Album, statistic, schedule,
     * single_listen, english and classtime are always overridden, so only the contacts and call
     * rows follow the key list alone.
     */
    private void applyModuleVisibility() {
        List<String> enableModules = AppManager.getInstance().getExtraModel().getHomeFunctionKeys(getActivity());

        // 以下几个模块根据场景是否启用
        if (enableModules.contains("album"))
            albumRow.setVisibility(View.VISIBLE);
        else
            albumRow.setVisibility(View.GONE);
        if (enableModules.contains("statistic"))
            statRow.setVisibility(View.VISIBLE);
        else
            statRow.setVisibility(View.GONE);
        if (enableModules.contains("schedule"))
            scheduleRow.setVisibility(View.VISIBLE);
        else
            scheduleRow.setVisibility(View.GONE);
        if (enableModules.contains("contacts"))
            contactsRow.setVisibility(View.VISIBLE);
        else
            contactsRow.setVisibility(View.GONE);
        if (enableModules.contains("single_listen"))
            singleListenRow.setVisibility(View.VISIBLE);
        else
            singleListenRow.setVisibility(View.GONE);
        if (enableModules.contains("english"))
            learnRow.setVisibility(View.VISIBLE);
        else
            learnRow.setVisibility(View.GONE);
        if (enableModules.contains("classtime"))
            classTimeRow.setVisibility(View.VISIBLE);
        else
            classTimeRow.setVisibility(View.GONE);
        if (enableModules.contains("call"))
            callRow.setVisibility(View.VISIBLE);
        else
            callRow.setVisibility(View.GONE);

        // With no product model, statistics wins: statRow is shown, msgRow hidden, and the stat
        // icon uses message_icon.
        ProductModel productModel = ProductUtils.getCurrentProductModel();
        if (productModel != null) {
            // 是否使用统计模块
            if (productModel.isUsageStatistics()) {
                statIcon.setImageResource(R.drawable.second_child_iocn);
                statRow.setVisibility(View.VISIBLE);
                msgRow.setVisibility(View.GONE);
            } else {
                statIcon.setImageResource(R.drawable.message_icon);
                statRow.setVisibility(View.GONE);
                msgRow.setVisibility(View.VISIBLE);
            }
        } else {
            statRow.setVisibility(View.VISIBLE);
            msgRow.setVisibility(View.GONE);
            statIcon.setImageResource(R.drawable.message_icon);
        }

        // 是否有相册功能
        boolean useEveryComAdapter = productModel != null ? productModel.isAlbum() : false;

        if (useEveryComAdapter) {
            // 有相册功能的，隐藏消息或统计入口
            if (productModel != null && !productModel.isUsageStatistics())
                msgRow.setVisibility(View.GONE);
            else
                statRow.setVisibility(View.GONE);
            albumRow.setVisibility(View.VISIBLE);
        } else {
            // 没有相册功能的，显示消息或统计入口
            if (productModel != null && !productModel.isUsageStatistics())
                msgRow.setVisibility(View.VISIBLE);
            else
                statRow.setVisibility(View.VISIBLE);
            albumRow.setVisibility(View.GONE);
        }

        // 有视频功能的，不显示课程安排
        if (productModel != null && (productModel.isVideoChat() || productModel.isVideoMonitor())) {
            scheduleRow.setVisibility(View.GONE);
            videoRow.setVisibility(View.VISIBLE);
        } else {
            videoRow.setVisibility(View.GONE);
            scheduleRow.setVisibility(View.VISIBLE);
        }

        // Defaults for the study and class-time rules below, which only change them for a non-null
        // model without study features.
        temperatureRow.setVisibility(View.GONE);
        classTimeRow.setVisibility(View.VISIBLE);
        // Example: a non-study model with class time and a version prefix starting "LYS7_V2" ends
        // with temperatureRow visible and classTimeRow hidden. A non-study model without class
        // time hides both.
        if (productModel != null && !productModel.isStudy()) {
            // 没有学习类功能的，隐藏学习
            learnRow.setVisibility(View.GONE);
            // 是否使用课堂模式
            if (productModel != null && !productModel.isClassTime()) {
                classTimeRow.setVisibility(View.GONE);
            } else {
                if (productModel.getVersionPrefix().startsWith("LYS7_V1") || productModel.getVersionPrefix().startsWith("LYS7_V2")) {
                    temperatureRow.setVisibility(View.VISIBLE);
                    classTimeRow.setVisibility(View.GONE);
                } else {
                    temperatureRow.setVisibility(View.GONE);
                    classTimeRow.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // 有学习类功能的，显示学习功能
            learnRow.setVisibility(View.VISIBLE);
        }

        // The turing row, which opens LocationActivityShell, is shown only when the model reports
        // isTuringH5; a null model hides it.
        boolean useJcchatAdapter = productModel != null ? productModel.isTuringH5() : false;

        if (useJcchatAdapter) {
            turingRow.setVisibility(View.VISIBLE);
        } else {
            turingRow.setVisibility(View.GONE);
        }

        // The robot row and the single-listen row are mutually exclusive, so without a robot the
        // single-listen row is visible whatever the "single_listen" key said.
        boolean useRobotAdapter = productModel != null ? productModel.isHasRobot() : false;

        if (useRobotAdapter) {
            singleListenRow.setVisibility(View.GONE);
            robotRow.setVisibility(View.VISIBLE);
        } else {
            robotRow.setVisibility(View.GONE);
            singleListenRow.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onDestroyView() {
        // Releases every subscription filed under this key, so later emissions can no longer touch
        // the views of a destroyed layout.
        super.onDestroyView();

        // 取消所有订阅
        SubscriptionManager.unsubscribeAll(this.toString());
    }

    @Override
    public void onResume() {
        Log.d("HomeFragment", "onResume() called");

        super.onResume();

        // Both markers read shared model state that can change while another Activity is in front,
        // so they are recomputed each time the fragment comes back.
        updateUnreadBadge();
        updateBindDot();
    }

    @Override
    public void onPause() {
        Log.d("HomeFragment", "onPause() called");

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("HomeFragment", "onDestroy() called");
    }
    /**
     * Adds the current watch's unread picture counts for the two type values 1 and 2; for example
     * 0 and 3 give 3, which shows the badge. It also asks the host MainActivity to sync user info
     * on every call, so the host must be a MainActivity.
     */
    private void updateUnreadBadge() {
        String watchUid = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();

        int unreadCount = AppManager.getInstance().getSharedDataModel().getUnreadPictureCount(watchUid, 1);
        unreadCount += AppManager.getInstance().getSharedDataModel().getUnreadPictureCount(watchUid, 2);

        if (unreadCount > 0)
            badgeView.setVisibility(View.VISIBLE);
        else
            badgeView.setVisibility(View.GONE);

        MainActivity activity = (MainActivity)getActivity();
        activity.syncUserInfo();
    }

    /**
     * 有待处理的绑定通知，或有上次阅读之后收到的未处理绑定请求时，显示小红点
     */
    private void updateBindDot() {
        // A pending bind-state change shows the dot at once. Otherwise the dot needs a request
        // with bind state 0 whose time, parsed with TIME_SDF, is later than the stored last-read
        // time. That stored time defaults to 0, so any pending request counts if none was ever
        // read. Example: last read 1000 and a request at 1500 shows the dot.
        boolean showDot = false;
        int bindStateChangedCount = AppManager.getInstance().getSharedDataModel().getBindStateChangedCount();
        if (bindStateChangedCount > 0)
            showDot = true;
        else {
            List<BindRequestInfo> requests = AppManager.getInstance().getMsgModel().getBindRequests();
            if (requests != null && requests.size() > 0) {
                for (BindRequestInfo request : requests) {
                    if (request.getBindState() == 0) {
                        long lastReadTimestamp = PrefsHelper.getLong("APP_SP_KEY_LAST_READ_BIND_REQUEST_TIME", 0);
                        long reqTimestamp = DateUtils.toUnixTime(request.getTime(), BindRequestInfo.TIME_SDF);
                        if (reqTimestamp > lastReadTimestamp) {
                            showDot = true;
                            break;
                        }
                    }
                }
            }
        }

        if (showDot)
            bindDot.setVisibility(View.VISIBLE);
        else
            bindDot.setVisibility(View.GONE);
    }

    /**
     * Turns taps and horizontal swipes on the root view into actions on the banner flipper.
     */
    private class HomeGestureListener implements GestureDetector.OnGestureListener {
        public boolean onSingleTapUp(MotionEvent e) {
            ProductModel productModel = ProductUtils.getCurrentProductModel();
            // Pages 0 and 1 open an Activity, pages 2 and 3 take the tap without doing anything,
            // and any other page returns false so the tap is not treated as handled.
            switch (flipper.getDisplayedChild()) {
                case 0:
                    Intent intent = new Intent(getActivity(), HelpActivity.class);
                    startActivity(intent);
                    break;
                case 1:
                    // A null product model opens StatActivity, matching applyModuleVisibility,
                    // which shows the statistics row in that case.
                    if (productModel != null && !productModel.isUsageStatistics()) {
                        Intent intent1 = new Intent(getActivity(), WatchQuickSwitchActivity.class);
                        startActivity(intent1);
                    } else {
                        Intent intent1 = new Intent(getActivity(), StatActivity.class);
                        startActivity(intent1);
                    }
                    break;
                case 2:
                    break;
                case 3:
                    break;
                default:
                    return false;
            }
            return true;
        }

        public boolean onDown(MotionEvent e) {
            // GestureDetector delivers later callbacks such as onSingleTapUp and onFling only when
            // onDown returns true.
            return true;
        }

        public void onShowPress(MotionEvent e) {

        }

        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            return false;
        }

        public void onLongPress(MotionEvent e) {
        }

        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                               float velocityY) {
            // The detector can pass a null first event, for example when it never saw the down
            // event, so such flings are ignored.
            if (e1==null || e2==null)
                return false;
            float xDistance= Math.abs(e1.getX()-e2.getX());
            float yDistance=Math.abs(e1.getY()-e2.getY());
            // Only mostly-horizontal swipes count: dx 150 and dy 80 are rejected (150 ≤ 160),
            // while dx 200 and dy 80 are accepted.
            if(xDistance <= yDistance*2)
                return false;

            // A leftward swipe of more than 100 px that starts above the flipper's bottom edge
            // shows the next page; a rightward one shows the previous page. Both stop
            // auto-flipping and re-post flipRunnable 4000 ms later, removing the earlier post
            // first so only one is pending.
            if (e1.getX() - e2.getX() > 100 && e1.getY() < flipper.getBottom()) {
                flipper.stopFlipping();
                flipper.showNext();
                handler.removeCallbacks(flipRunnable);
                handler.postDelayed(flipRunnable, 4000);
                return true;
            } else if (e1.getX() - e2.getX() < -100 && e1.getY() < flipper.getBottom()) {
                flipper.stopFlipping();
                flipper.showPrevious();
                handler.removeCallbacks(flipRunnable);
                handler.postDelayed(flipRunnable, 4000);
                return true;
            }
            return false;
        }
    }

    private LinearLayout firstRow;
    private LinearLayout secondRow;
    private LinearLayout thirdRow;
    private LinearLayout statRow;
    private LinearLayout learnRow;
    private LinearLayout classTimeRow;
    private LinearLayout scheduleRow;
    private LinearLayout contactsRow;
    private LinearLayout singleListenRow;
    private LinearLayout callRow;
    private LinearLayout turingRow;
    private LinearLayout robotRow;
    private LinearLayout videoRow;
    private LinearLayout temperatureRow;
    private RelativeLayout msgRow;
    private RelativeLayout albumRow;
    private ImageView headerIcon;
    private ImageView statIcon;
    private ImageView badgeView;
    private ImageView bindDot;
    private CustomViewFlipper flipper;
    private GestureDetector gestureDetector;
    /**
     * Created at field initialisation, so it uses the looper of the thread that builds the
     * fragment, and flipRunnable runs there.
     */
    private Handler handler = new Handler();
    /**
     * Moves one page forward and then restarts automatic flipping; onFling posts it after a manual
     * swipe so the pause lasts 4000 ms.
     */
    private Runnable flipRunnable = new Runnable() {
        @Override
        public void run() {
            flipper.showNext();
            flipper.startFlipping();
        }
    };
}
