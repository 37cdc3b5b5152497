/*
 * Shows one day's study result from the StudyProgressInfo passed as a serializable extra: the
 * date, word count, answer count, accuracy and time taken. Each number is inserted into its own
 * format string resource.
 */
package com.obsalin.watch2.Iflytek.UI.Study;

import android.os.Bundle;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Model.Study.StudyProgressInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.common.subscription.DateCodec;

public class StudyProgressDetailActivity extends BaseActivity {
    private StudyProgressInfo progressInfo;
    private TextView dateView;
    private TextView wordCountView;
    private TextView answerCountView;
    private TextView wrongCountView;
    private TextView timeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.study_progress_detail_activity);
        this.setToolbarTitle(R.string.complete_result);
        progressInfo = (StudyProgressInfo) getIntent().getSerializableExtra("INTENT_KEY_STUDY_PROGRESS_INFO");
        refreshUserInfo();
    }

    /**
     * Writes nothing when the extra is missing. Otherwise it requires non-null answer statistics,
     * which StudyProgressActivity checks before opening this screen.
     */
    private void refreshUserInfo() {
        dateView = findViewById(R.id.tv_date);
        wordCountView = findViewById(R.id.tv_word_count);
        answerCountView = findViewById(R.id.tv_answer_count);
        wrongCountView = findViewById(R.id.tv_wrong_count);
        timeView = findViewById(R.id.tv_time);
        if (progressInfo != null) {
            dateView.setText(progressInfo.getStudyTime());
            String wordCount = String.format(getString(R.string.word_count), progressInfo.getAnswerStatisticsInfo().getWordCount());
            wordCountView.setText(wordCount);
            String answerCount = String.format(getString(R.string.answer_count), progressInfo.getAnswerStatisticsInfo().getAnswerCount());
            answerCountView.setText(answerCount);
            // Despite the view and variable names, this shows getAccuracy in the right_rate
            // format.
            String wrongCount = String.format(getString(R.string.right_rate), progressInfo.getAnswerStatisticsInfo().getAccuracy());
            wrongCountView.setText(wrongCount);
            // getTimeout is first turned into text by formatDuration, and that text fills the
            // take_time format.
            String time = DateCodec.formatDuration(progressInfo.getAnswerStatisticsInfo().getTimeout());
            String timeout = String.format(getString(R.string.take_time), time);
            timeView.setText(timeout);
        }
    }
}
