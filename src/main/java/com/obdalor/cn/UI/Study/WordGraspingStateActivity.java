/*
 * Shows how far the words of one book have been learned: the total word count, the recite and
 * grasping counts, and optional detail text. It subscribes to the study model's graspingSubject,
 * so each emission re-reads the stored state for bookId. It then starts loadGraspingStates with a
 * loading dialog and, straight away, draws whatever state the model already holds. The
 * subscription is stored under this activity's toString() key and released in onDestroy.
 */
package com.obdalor.cn.UI.Study;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.Study.WordGraspingStateInfo;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.SubscriptionManager;

import rx.functions.Action1;
import rx.Subscription;

public class WordGraspingStateActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_grasping_state);

        setTitleResId(R.string.word_study_state);

        Intent intent = getIntent();
        // Defaults to 0 when no book id was passed; getGraspingState is then asked for book 0.
        bookId = intent.getIntExtra("INTENT_KEY_STUDY_BOOK", 0);

        wordCountView = (TextView)findViewById(R.id.tv_word_cnt);
        reciteCountView = (TextView)findViewById(R.id.tv_recite);
        reciteDetailView = (TextView)findViewById(R.id.tv_recite_detail);
        graspingCountView = (TextView)findViewById(R.id.tv_grasping);
        graspingDetailView = (TextView)findViewById(R.id.tv_grasping_detail);

        // refresh the shown state whenever the model reports a change
        Subscription subscription = AppManager.getInstance().getStudyModel().graspingSubject.subscribe(new Action1<Integer>() {
            @Override
            public void call(Integer integer) {
                // The emitted integer is ignored; the state for this book is always read again
                // from the model.
                syncStateInfo();
            }
        });
        // Keyed by this instance's toString(), so unsubscribeAll in onDestroy releases the
        // subscriptions added under this key.
        SubscriptionManager.addSubscription(toString(), subscription);

        // The request carries no book id; syncStateInfo later picks this book's entry from the
        // model.
        loadState();

        // Draws any state the model already holds, so the screen is filled before the load
        // finishes.
        syncStateInfo();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribes before super.onDestroy, so later emissions do not update the views of a
        // finished activity.
        SubscriptionManager.unsubscribeAll(toString());
        super.onDestroy();
    }

    private void syncStateInfo()
    {
        // Null when the model has no state for this book; the views then keep their current text.
        stateInfo = AppManager.getInstance().getStudyModel().getGraspingState(bookId);

        if(stateInfo != null)
        {
            String wordCount    =   String.format(getString(R.string.word_cnt), stateInfo.getWordCount());
            wordCountView.setText(wordCount);

            String contentText  =   String.format(getString(R.string.recite), stateInfo.getReciteCount());
            reciteCountView.setText(contentText);
            // Detail lines are set only when they have text; otherwise the view keeps what it
            // showed before.
            if(!TextUtils.isEmpty(stateInfo.getReciteDetail()))
            {
                reciteDetailView.setText(stateInfo.getReciteDetail());
            }

            String graspingCount  =   String.format(getString(R.string.grasping), stateInfo.getGraspingCount());
            graspingCountView.setText(graspingCount);
            if(!TextUtils.isEmpty(stateInfo.getGraspingDetail()))
            {
                graspingDetailView.setText(stateInfo.getGraspingDetail());
            }
        }
    }

    private void loadState() {
        LongTimeoutRequest request = new LongTimeoutRequest();
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                // The dialog shows while Getting and is dismissed once finished, whatever the
                // outcome; this screen reports no errors.
                if (request.state == OurRequest.ResRequestState.Getting) {
                    loadingDialog = LoadingDialogHelper.show(WordGraspingStateActivity.this, loadingDialog);
                } else if (request.isFinished()) {
                    LoadingDialogHelper.dismiss(loadingDialog);
                }
            }
        });
        AppManager.getInstance().getStudyModel().loadGraspingStates(request);
    }

    private TextView wordCountView;
    private TextView reciteCountView;
    private TextView reciteDetailView;
    private TextView graspingCountView;
    private TextView graspingDetailView;

    /**
     * Passed back into LoadingDialogHelper.show, so repeated Getting states reuse the same dialog.
     */
    private LoadingDialog loadingDialog;

    private WordGraspingStateInfo stateInfo;
    private int bookId;
}
