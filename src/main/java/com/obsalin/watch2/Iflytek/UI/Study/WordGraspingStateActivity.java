/*
 * Shows word-learning counts and details for one book, always read from the study model's stored
 * state. At creation it subscribes to the model's word-grasping-state events, sends a refresh
 * request, and immediately shows whatever is already stored. Each event re-reads the stored state
 * and redraws it. The subscription is filed under this activity's toString key and removed with
 * that key in onDestroy. The request itself only drives the loading dialog.
 */
package com.obsalin.watch2.Iflytek.UI.Study;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.Model.Study.WordGraspingStateInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.subscription.SubscriptionManager;

import rx.Subscription;
import rx.functions.Action1;

public class WordGraspingStateActivity extends BaseActivity {
    private TextView wordCountView;
    private TextView reciteCountView;
    private TextView reciteDetailView;
    private TextView graspingCountView;
    private TextView graspingDetailView;

    private WordGraspingStateInfo stateInfo;
    private int                   bookId;
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study_word_grasping_state_activity);
        setToolbarTitle(R.string.word_study_statistics);
        bookId = getIntent().getIntExtra("INTENT_KEY_STUDY_BOOK", 0);
        wordCountView = findViewById(R.id.tv_word_count);
        reciteCountView = findViewById(R.id.tv_recite_count);
        reciteDetailView = findViewById(R.id.tv_recite_detail);
        graspingCountView = findViewById(R.id.tv_grasping_count);
        graspingDetailView = findViewById(R.id.tv_grasping_detail);

        // The Integer carried by an event is ignored; any event triggers a full re-read for
        // bookId.
        Subscription subscription = AppManager.getInstance().getStudyModel().wordGraspingStateEvents.a(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                refreshUserInfo();
            }
        });
        // onDestroy must use the same key; otherwise the subscription outlives the activity.
        SubscriptionManager.addSubscription(this.toString(), subscription);
        // The request goes out before the first redraw, so stored values appear at once while
        // fresh ones are fetched.
        requestState();
        refreshUserInfo();
    }

    @Override
    protected void onDestroy() {
        SubscriptionManager.removeSubscriptions(this.toString());
        super.onDestroy();
    }

    private void refreshUserInfo() {
        // Returns null when nothing is stored for this book, and then every view keeps its current
        // text.
        stateInfo = AppManager.getInstance().getStudyModel().getWordGraspingStateInfo(bookId);
        if (stateInfo != null) {
            String wordCount = String.format(getString(R.string.word_count), stateInfo.getWordCount());
            wordCountView.setText(wordCount);
            String reciteCount = String.format(getString(R.string.recite_word_count), stateInfo.getReciteCount());
            reciteCountView.setText(reciteCount);
            // An empty detail leaves the previous text in the view instead of clearing it.
            if (!TextUtils.isEmpty(stateInfo.getReciteDetail())) {
                reciteDetailView.setText(stateInfo.getReciteDetail());
            }
            String graspingCount = String.format(getString(R.string.grasping_word_count), stateInfo.getGraspingCount());
            graspingCountView.setText(graspingCount);
            if (!TextUtils.isEmpty(stateInfo.getGraspingDetail())) {
                graspingDetailView.setText(stateInfo.getGraspingDetail());
            }
        }
    }

    /**
     * Only shows and dismisses the dialog. New data reaches the screen through the event
     * subscription, not through this callback.
     */
    private void requestState() {
        final RequestTask task = new RequestTask();
        task.callbacks.add(new RequestCallback() {
            @Override
            public void onRequestState() {
                if (task.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogs.showLoading(WordGraspingStateActivity.this, loadingDialog);
                }
                else if (task.isFinished()) {
                    LoadingDialogs.dismissLoading(loadingDialog);
                }
            }
        });
        // No bookId is sent; the book is picked out later, in refreshUserInfo's lookup.
        AppManager.getInstance().getStudyModel().requestWordGraspingState(task);
    }
}
