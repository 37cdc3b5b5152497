/*
 * Shows the watch's sport report as a step count plus a list of calorie and distance rows and,
 * when tracks are shown, a track row that opens TrackActivity. Data reaches the screen in two
 * ways. loadSportInfo asks the stat model to fetch a report and uses the request's state only to
 * drive the sync button's ring animation and error dialog. A subscription to the model's sport
 * subject redraws from the model's stored SportInfo each time the subject emits. showSportInfo
 * ignores any report whose watch id differs from the current watch. The page hides the activity's
 * delete button whenever it becomes visible.
 */
package com.obdalor.cn.UI.Stat;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseFragment;
import com.obdalor.cn.UI.CustomView.RoundImageView;
import com.obdalor.cn.UI.Map.TrackActivity;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Stat.SportInfo;
import com.obsalin.watch2.Iflytek.OurUtility.FrameAnimator;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.dialog.ErrorDialogs;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import rx.Subscription;
import rx.functions.Action1;

public class StatSportFragment extends BaseFragment {
    private TextView stepCountView;
    private ImageView syncButton;
    private SportAdapter sportAdapter;
    private FrameAnimator progressRing;
    // 同步按钮的帧动画图片
    private int[] ringImages = {
            R.drawable.circle_0000,
            R.drawable.circle_0001, R.drawable.circle_0002, R.drawable.circle_0003, R.drawable.circle_0004,
            R.drawable.circle_0005, R.drawable.circle_0006, R.drawable.circle_0007, R.drawable.circle_0008,
            R.drawable.circle_0009, R.drawable.circle_0010, R.drawable.circle_0011, R.drawable.circle_0012,
            R.drawable.circle_0013, R.drawable.circle_0014, R.drawable.circle_0015, R.drawable.circle_0016,
            R.drawable.circle_0017, R.drawable.circle_0018, R.drawable.circle_0019, R.drawable.circle_0020,
            R.drawable.circle_0021, R.drawable.circle_0022, R.drawable.circle_0023, R.drawable.circle_0024,
            R.drawable.circle_0025, R.drawable.circle_0026, R.drawable.circle_0027, R.drawable.circle_0028 };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stat_sport, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        sportAdapter = new SportAdapter();
        sportAdapter.setItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // 第3项为轨迹
                if (position == 2) {
                    // In power-save mode a dialog warns first. Its one button, set here, still
                    // opens the track screen, so the warning does not block the user.
                    if (isPowerSaveOn()) {
                        // Fills the track menu label into the power-save message format.
                        String msg = String.format(getActivity().getString(R.string.message_power_save), getActivity().getString(R.string.my_menu_track));
                        new CustomDialog.Builder(getActivity())
                                .setTitle(R.string.title_dialog_notice)
                                .setMessage(msg)
                                .setNegativeButton(R.string.label_track_continue, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getActivity(), TrackActivity.class);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else {
                        Intent intent = new Intent(getActivity(), TrackActivity.class);
                        StatSportFragment.this.startActivity(intent);
                    }
                }
            }
        });
        recyclerView.setAdapter(sportAdapter);
        syncButton = (ImageView) view.findViewById(R.id.btn_sync);
        // Cycles the sync button through ringImages, passing 100 as FrameAnimator's timing value.
        // When the animation finishes, frame 0 is set again as the resting image.
        progressRing = new FrameAnimator(syncButton, ringImages, 100, new FrameAnimator.AnimationListener() {
            @Override
            public void onFinished() {
                syncButton.setImageResource(ringImages[0]);
            }
        });
        stepCountView = (TextView) view.findViewById(R.id.text_step_count);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the ring is active, so a sync that is already showing
                // progress is not started again from this button.
                if (!progressRing.isActive()) {
                    loadSportInfo();
                }
            }
        });
        // The emitted Integer is not used. Each emission just reads the model's current SportInfo
        // again and redraws it.
        Subscription subscription = AppManager.getInstance().getStatModel().getSportSubject().subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                SportInfo info = AppManager.getInstance().getStatModel().getSportInfo();
                showSportInfo(info);
            }
        });
        // Stored under this fragment's toString key and released in onDestroyView.
        SubscriptionManager.addSubscription(this.toString(), subscription);

        loadSportInfo();
        // The cached report is drawn right away instead of waiting for the fetch started just
        // above.
        SportInfo info = AppManager.getInstance().getStatModel().getSportInfo();
        showSportInfo(info);
        Log.d("test","StatSportFragment onCreateView");
        return view;
    }

    @Override
    public void onDestroyView() {
        // Releases the sport subscription before the view is torn down, so later emissions do not
        // reach views that are being destroyed.
        SubscriptionManager.unsubscribeAll(this.toString());
        super.onDestroyView();
    }

    public void showSportInfo(SportInfo sportInfo) {
        // A null report, a null watch id or a report for another watch leaves the current display
        // unchanged.
        if (sportInfo != null && sportInfo.getWatchId() != null && sportInfo.getWatchId().equals(AppManager.getInstance().getWatchManagerModel().getCurrentWatchId())) {
            sportAdapter.setSportInfo(sportInfo);
            sportAdapter.notifyDataSetChanged();
            stepCountView.setText(String.valueOf(sportInfo.getWalkNum()));
        }
    }

    private void loadSportInfo() {
        // Unlike the chat loaders, there is no pending-request guard here, so each call starts a
        // new report request.
        final LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The ring is started and stopped on this page directly.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    // Skipped when the fragment has no activity, because the ring and the error
                    // dialog belong to a live screen.
                    if (getActivity() != null) {
                        setLoading(true);
                    }
                } else if (request.isFinished()) {
                    if (getActivity() != null) {
                        setLoading(false);
                        // Any status other than 10000 is shown as an error code under the notice
                        // title.
                        if (request.statusCode != 10000) {
                            ErrorDialogs.showErrorCode(getActivity(), R.string.title_dialog_notice, request.statusCode);
                        }
                    }
                }
            }
        });
        AppManager.getInstance().getStatModel().loadReport(request);
    }

    private boolean isPowerSaveOn() {
        // Defaults to 0 when no watch config is loaded, so a missing config counts as power save
        // off; only mode 1 counts as on.
        int mode = 0;
        if (AppManager.getInstance().getWatchConfigModel().getWatchConfig() != null) {
            mode = AppManager.getInstance().getWatchConfigModel().getWatchConfig().getPowerSaveMode();
        }
        return mode == 1;
    }

    public void setLoading(boolean isLoading) {
        // progressRing stays null until onCreateView builds it, so calls made earlier do nothing.
        if (progressRing != null) {
            if (isLoading) {
                progressRing.start();
            } else {
                progressRing.stop();
            }
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hides the shared delete button whenever this page becomes the visible one.
        if(getUserVisibleHint()){
            ((StatActivity) getActivity()).setDeleteVisible(false);
        }
    }

    private class SportAdapter extends RecyclerView.Adapter {
        /**
         * Starts with an empty SportInfo so that rows can be bound before any report arrives.
         */
        private SportInfo sportInfo = new SportInfo();
        private OnItemClickListener itemClickListener;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createSportViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindSportViewHolder((SportViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            // Three rows when tracks are shown, otherwise two, which leaves out the track row at
            // position 2.
            return AppManager.getInstance().getExtraModel().isTrackShown(getActivity()) ? 3 : 2;
        }

        public void setSportInfo(SportInfo sportInfo) {
            this.sportInfo = sportInfo;
        }

        public void setItemClickListener(OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        public SportViewHolder createSportViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sport, parent, false);
            SportViewHolder viewHolder = new SportViewHolder(view);
            return viewHolder;
        }

        public void bindSportViewHolder(SportViewHolder viewHolder, int position) {
            // Each position maps to a fixed row: 0 is calories, 1 is distance and 2 is track. Only
            // the track row shows the arrow, and it sets no value text.
            switch (position) {
                case 0:
                    viewHolder.iconView.setTypeRound(0);
                    viewHolder.iconView.setImageResource(R.drawable.sport_calorie_bg);
                    viewHolder.titleView.setText(R.string.label_calorie);
                    viewHolder.valueView.setText(String.valueOf(sportInfo.getCalories()));
                    viewHolder.arrowView.setVisibility(View.GONE);
                    break;
                case 1:
                    viewHolder.iconView.setTypeRound(0);
                    viewHolder.iconView.setImageResource(R.drawable.sport_distance_bg);
                    viewHolder.titleView.setText(R.string.label_distance);
                    viewHolder.valueView.setText(String.valueOf(sportInfo.getDistance()));
                    viewHolder.arrowView.setVisibility(View.GONE);
                    break;
                case 2:
                    viewHolder.iconView.setTypeRound(0);
                    viewHolder.iconView.setImageResource(R.drawable.sport_track_bg);
                    viewHolder.titleView.setText(R.string.label_track);
                    viewHolder.arrowView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        public class SportViewHolder extends RecyclerView.ViewHolder {
            private RoundImageView iconView;
            private TextView titleView;
            private TextView valueView;
            private ImageView arrowView;

            public SportViewHolder(final View itemView) {
                super(itemView);
                iconView = (RoundImageView) itemView.findViewById(R.id.image_icon);
                titleView = (TextView) itemView.findViewById(R.id.text_title);
                valueView = (TextView) itemView.findViewById(R.id.text_value);
                arrowView = (ImageView) itemView.findViewById(R.id.image_arrow);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            // getAdapterPosition gives the position at the moment of the click;
                            // the listener acts only when it equals 2.
                            itemClickListener.onItemClick(itemView, getAdapterPosition());
                        }
                    }
                });
            }
        }
    }
}
