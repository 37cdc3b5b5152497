/*
 * Shows one day's answer statistics from the StudyProgressInfo passed as a serializable intent
 * extra: the date, word count, answer count, accuracy and a formatted timeout duration. The
 * progress list starts it only for rows whose answer statistics are present, and initViews reads
 * those statistics without a null check.
 */
package com.obdalor.cn.UI.Study;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.Model.Study.StudyProgressInfo;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;

public class StudyProgressDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_study_progress_detail);

        setTitleResId(R.string.study_record);

        Intent intent = getIntent();
        // Key must match the one StudyProgressActivity uses when it puts the extra.
        progressInfo    =   (StudyProgressInfo)intent.getSerializableExtra("INTENT_KEY_STUDY_PROGRESS_INFO");
        initViews();
    }

    private void initViews()
    {
        studyTimeView = (TextView)findViewById(R.id.tv_study_time);
        wordCountView = (TextView)findViewById(R.id.tv_word_cnt);
        answerCountView = (TextView)findViewById(R.id.tv_answer_cnt);
        accuracyView = (TextView)findViewById(R.id.tv_study_accuracy);
        timeoutView = (TextView)findViewById(R.id.tv_study_timeout);
        // With no extra, the views keep their layout defaults.
        if(progressInfo != null)
        {
            studyTimeView.setText(progressInfo.getStudyTime());

            String wordCountStr = String.format(getString(R.string.word_cnt), progressInfo.getAnswerStatisticsInfo().getWordCount());
            wordCountView.setText(wordCountStr);

            String answerCountStr = String.format(getString(R.string.answer_cnt), progressInfo.getAnswerStatisticsInfo().getAnswerCount());
            answerCountView.setText(answerCountStr);

            String accuracyStr = String.format(getString(R.string.study_accuracy), progressInfo.getAnswerStatisticsInfo().getAccuracy());
            accuracyView.setText(accuracyStr);

            // The raw timeout value becomes a duration string through DateUtils.formatDuration
            // before it goes into the template.
            String timeout  =   DateUtils.formatDuration(progressInfo.getAnswerStatisticsInfo().getTimeout());
            String timeoutStr   =   String.format(getString(R.string.study_timeout), timeout);
            timeoutView.setText(timeoutStr);
        }
    }

    private TextView studyTimeView;
    private TextView wordCountView;
    private TextView answerCountView;
    private TextView accuracyView;
    private TextView timeoutView;

    private StudyProgressInfo progressInfo;
}
