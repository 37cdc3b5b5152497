/*
 * Lets the user set a new target: a reward title chosen in EditTitleActivity and a point count
 * from 1 to 999 adjusted with plus and minus icons. Next step is allowed only after a title has
 * come back from the title editor. Submitting sends the title and points for the current watch. On
 * success the activity opens the habit editor with type 0 and finishes.
 */
package com.obsalin.watch2.Iflytek.UI.Habit;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.RequestTask;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.LoadingDialogs;
import com.obsalin.watch2.Iflytek.common.toast.ToastUtils;

public class HabitSetTargetActivity extends BaseActivity
{
    private LoadingDialog loadingDialog;
    
    private TextView pointsText;
    private ImageView addPointIcon;
    private ImageView minusPointIcon;
    private TextView rewardText;
    
    /**
     * Set only from the title editor's result, never from the reward text view's initial content.
     */
    private String rewardTitle;
    /**
     * Mirrors the number shown in pointsText and starts from the layout's text.
     */
    private int points;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.habit_set_target_activity);
        setToolbarTitle(R.string.title_target_reward);
        
        refreshUserInfo();
    }
    
    private void refreshUserInfo()
    {
        pointsText = (TextView)findViewById(R.id.tv_target_points);
        // The layout must give this view an integer text, or parseInt throws during onCreate.
        points = Integer.parseInt(pointsText.getText().toString());
        rewardText = (TextView)findViewById(R.id.tv_reward);
        addPointIcon = (ImageView)findViewById(R.id.iv_add_point);
        minusPointIcon = (ImageView)findViewById(R.id.iv_minus_point);
    }
    
    public void onClickIvAddPoint(View view)
    {
        // Keeps points within 1 to 999. Going from 1 to 2 re-enables minus, and reaching 999
        // disables plus.
        if(points < 999)
        {
            ++points;
            pointsText.setText(String.valueOf(points));
            if(points >= 999)
            {
                addPointIcon.setEnabled(false);
            }
            else if(points > 1)
            {
                minusPointIcon.setEnabled(true);
            }
        }
    }
    
    public void onClickIvMinusPoint(View view)
    {
        // The mirror of the plus icon. Reaching 1 disables minus, and going from 999 to 998
        // re-enables plus.
        if(points > 1)
        {
            --points;
            pointsText.setText(String.valueOf(points));
            if(points <= 1)
            {
                minusPointIcon.setEnabled(false);
            }
            else if(points < 999)
            {
                addPointIcon.setEnabled(true);
            }
        }
    }
    
    public void onClickLlReward(View view)
    {
        Intent intent = new Intent(this, EditTitleActivity.class);
        intent.putExtra("INTENT_KEY_HABIT_EDIT_TITLE_TYPE", 1);
        intent.putExtra("INTENT_KEY_HABIT_TITLE", rewardText.getText().toString());
        // Request code 23 is the one onActivityResult checks to take the returned title.
        startActivityForResult(intent, 23);
    }
    
    public void onClickBtnNextStep(View view)
    {
        // Checks the stored title, not the text view, so a title that only came from the layout
        // does not count.
        if(TextUtils.isEmpty(rewardTitle))
        {
            ToastUtils.show(this, getString(R.string.target_reward_empty_hint));
        }
        else
        {
            submitTarget();
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A null result, for example leaving the editor without returning data, keeps the previous
        // title.
        if(null != data)
        {
            if(requestCode == 23)
            {
                rewardTitle = data.getStringExtra("INTENT_KEY_HABIT_TITLE");
                rewardText.setText(rewardTitle);
            }
        }
    }
    
    private void submitTarget()
    {
        final RequestTask task = new RequestTask();
        task.listeners.add(new RequestCallback()
        {
            @Override
            public void onChanged()
            {
                if(task.state == OurRequest.ResRequestState.Getting)
                {
                    loadingDialog = LoadingDialogs.show(HabitSetTargetActivity.this, loadingDialog);
                }
                else if(task.isCompleted())
                {
                    LoadingDialogs.dismiss(loadingDialog);
                    if(task.resultCode == 10000)
                    {
                        Intent intent = new Intent(HabitSetTargetActivity.this, EditHabitsActivity.class);
                        intent.putExtra("INTENT_KEY_EDIT_HABITS_TYPE", 0);
                        startActivity(intent);
                        // The activity finishes after opening the habit editor, so going back
                        // skips this screen.
                        finish();
                    }
                    else
                    {
                        ToastUtils.showError(HabitSetTargetActivity.this, R.string.get_contacts_fail, task.resultCode);
                    }
                }
            }
        });
        // Points are read again from the text view, which always matches the points field.
        AppManager.getInstance().getHabitModel().requestSetTarget(task,
                AppManager.getInstance().getWatchModel().getCurrentWatchId(),
                rewardTitle,
                Integer.parseInt(pointsText.getText().toString()));
    }
}
