/*
 * Lets the user choose how an electronic fence alerts: on entry, on leaving, or at a set time on
 * chosen weekdays. It edits an ElectronicFenceInfo that comes from saved state or the launching
 * intent. refreshUserInfo maps the fence type onto the selected list row and onto whether the week
 * and time rows are visible, and it loads the trigger time into the hour and minute wheels; list
 * clicks write the type back. Weekdays are picked in SelectActivity, which onClickLlWeek launches
 * and onActivityResult reads back. The toolbar next-step button checks the input, stores the
 * trigger time and returns the edited fence as the activity result.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Model.Map.ElectronicFenceInfo;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.WheelView;
import com.obsalin.watch2.Iflytek.UI.CustomView.WheelView.adapter.NumericWheelAdapter;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.OnItemClickListener;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.RecyclerItemAnimator;
import com.obsalin.watch2.Iflytek.UI.Shared.SelectActivity;
import com.obsalin.watch2.Iflytek.common.subscription.DateCodec;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ElectronicFenceSetRemindWayActivity extends BaseActivity
{
   //**************进入和离开时的提醒****************
   private int remindWayIndex;
   private List<String> remindWayNames;
   private RemindWayAdapter remindWayAdapter;
   private WheelView hourWheel;
   private WheelView minuteWheel;
   private TextView weekTextView;
   private LinearLayout weekLayout;
   private LinearLayout timeLayout;
   //用于在下级活动中设置可供选择的内容
   private ArrayList<String> weekSelectableNames;
   /**
    * Short day labels for the week text, indexed by weekday minus one; weekSelectableNames above
    * holds the full labels offered in SelectActivity, whose zero-based positions are what it
    * returns.
    */
   private ArrayList<String> dayNames;
   private String listSeparator;   //列表之间的分隔符

   //电子围栏信息
   private ElectronicFenceInfo fenceInfo;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
       super.onCreate(savedInstanceState);

       setContentView(R.layout.electronic_fence_set_remind_way_activity);
       setToolbarTitle(R.string.remind_way);

      // Saved state takes precedence over the launching intent so edits survive recreation;
      // onSaveInstanceState writes the same key.
      if(null != savedInstanceState) {
         fenceInfo = (ElectronicFenceInfo) savedInstanceState.getSerializable("INTENT_KEY_ELECTRONICFENCE_INFO");
      } else {
         fenceInfo = (ElectronicFenceInfo) this.getIntent().getSerializableExtra("INTENT_KEY_ELECTRONICFENCE_INFO");
      }

      weekTextView=(TextView)findViewById(R.id.tv_fence_remind_week);
      weekLayout=(LinearLayout)findViewById(R.id.ll_week);
      // These views and the lists built next must exist before refreshUserInfo, which toggles
      // these layouts and, through updateWeekText, reads dayNames and listSeparator; it also sets
      // remindWayIndex, so it has to run before the adapter below is created.
      timeLayout=(LinearLayout) findViewById(R.id.ll_time);

      //初始化
      initRemindWayLists();

      //刷新界面
      refreshUserInfo();

      //初始化RecyclerView
      RecyclerView view=(RecyclerView) findViewById(R.id.rv_remind_way);
      if(view!=null)
      {
         view.setHasFixedSize(true);
         view.setLayoutManager(new LinearLayoutManager(this));
         view.setItemAnimator(new RecyclerItemAnimator());
         remindWayAdapter = new RemindWayAdapter(this,remindWayNames,remindWayIndex);
         remindWayAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
               // Out-of-range positions and taps on the row already selected are ignored, so the
               // type is only rewritten on a real change.
               if (position < 0 || position >= remindWayAdapter.getItemCount() || position == remindWayAdapter.getSelectedPosition()) {
                  return;
               }
               // Both the previously and the newly selected rows are redrawn so only one shows as
               // selected.
               int oldPosition = remindWayAdapter.getSelectedPosition();
               remindWayAdapter.setSelectedPosition(position);
               //刷新数据
               remindWayAdapter.notifyItemChanged(oldPosition);
               remindWayAdapter.notifyItemChanged(position);
               // Positions follow the order of remindWayNames: 0 (enter) sets type 2, 1 (leave)
               // sets type 3, and anything else, the timed row 2, sets type 0, shows the week and
               // time rows and refills the week text from the fence's stored days.
               if(position==0){         //设置为进入时提醒
                  weekLayout.setVisibility(View.GONE);         //隐藏weekLayout
                  timeLayout.setVisibility(View.GONE);         //隐藏timeLayout
                  weekTextView.setText(" ");               //set the weekTextView empty
                  fenceInfo.setType(2);         //设置围栏信息中的守护选项
               } else if(position==1){     //设置为离开时提醒
                  weekLayout.setVisibility(View.GONE);
                  timeLayout.setVisibility(View.GONE);
                  weekTextView.setText(" ");
                  fenceInfo.setType(3);
               } else{              //设置为定时守护
                  weekLayout.setVisibility(View.VISIBLE);      //显示weekLayout
                  timeLayout.setVisibility(View.VISIBLE);      //显示timeLayout
                  fenceInfo.setType(0);
                  updateWeekText();
               }
            }
         });
         view.setAdapter(remindWayAdapter);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // With no returned data the fence is left unchanged.
      if (data == null) return;

      switch (requestCode) {
      case 0:
         // SelectActivity returns zero-based positions; adding one stores weekdays as 1..7, so
         // positions [0, 2] become [1, 3].
         ArrayList<Integer> selectedWeeks = data.getIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST");
         for(int i=0;i<selectedWeeks.size();i++)
            selectedWeeks.set(i, selectedWeeks.get(i).intValue()+1);
         fenceInfo.setWeekByIntList(selectedWeeks);
         updateWeekText();
         break;
      default:
         break;
      }
      // refreshUserInfo resets the wheels from the fence's stored trigger time, which is why
      // onClickLlWeek writes the wheel time into the fence before leaving.
      refreshUserInfo();
   }

   @Override
   protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      outState.putSerializable("INTENT_KEY_ELECTRONICFENCE_INFO", fenceInfo);
   }


   //根据围栏信息刷新界面
   private void refreshUserInfo() {
      if(null != fenceInfo){
         // Maps fence type to list row and row visibility: 0 is timed (row 2, week and time
         // shown), 2 is enter (row 0), 3 is leave (row 1); any other type leaves remindWayIndex
         // and the layouts as they were.
         if(fenceInfo.getType()==0){
            remindWayIndex=2;
            timeLayout.setVisibility(View.VISIBLE);      //显示timeLayout
            weekLayout.setVisibility(View.VISIBLE);
            updateWeekText();
         }else if(fenceInfo.getType()==2){
            remindWayIndex=0;
            timeLayout.setVisibility(View.GONE);      //隐藏timeLayout
            weekLayout.setVisibility(View.GONE);      //隐藏weekLayout
            weekTextView.setText("");
         }else if(fenceInfo.getType()==3){
            remindWayIndex=1;
            weekLayout.setVisibility(View.GONE);
            timeLayout.setVisibility(View.GONE);
            weekTextView.setText("");
         }


         Date date;
         // An empty trigger time, or the "0" written for the enter and leave modes, is passed to
         // the parser as an empty string instead of being parsed as-is.
         if(!fenceInfo.getTriggerTime().equals("") && !fenceInfo.getTriggerTime().equals("0") )
            date=DateCodec.parseDate(fenceInfo.getTriggerTime());
         else
            date=DateCodec.parseDate("");
         Calendar c=Calendar.getInstance();
         c.setTime(date);
         hourWheel = (WheelView)findViewById(R.id.wv_hour);
         minuteWheel = (WheelView)findViewById(R.id.wv_minute);
         // Wheel item indices equal the values, 0..23 and 0..59, so getCurrentItem later yields
         // the hour and minute directly; cyclic wheels wrap, for example from 59 back to 0.
         hourWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 23));
         hourWheel.setCurrentItem(c.get(Calendar.HOUR_OF_DAY));
         hourWheel.setVisibleItems(3);
         hourWheel.setCyclic(true);
         minuteWheel.setViewAdapter(new NumericWheelAdapter(this, 0, 59));
         minuteWheel.setCurrentItem(c.get(Calendar.MINUTE));
         minuteWheel.setVisibleItems(3);
         minuteWheel.setCyclic(true);
      }

      ImageView mDownloadBtn = (ImageView) findViewById(R.id.iv_toolbar_next_step);
      mDownloadBtn.setVisibility(View.VISIBLE);
      // Registered again on every refresh; setting a click listener replaces the previous one on
      // the same view.
      mDownloadBtn.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Timed mode stores the wheel time formatted with TRIGGERTIME_SDF and will not finish
            // until at least one weekday is chosen; the hint dialog path returns early without
            // setting a result.
            if(fenceInfo.getType()==0){      //设置为定时守护
               Calendar cal = Calendar.getInstance();
               int hour = hourWheel.getCurrentItem();
               int minute = minuteWheel.getCurrentItem();
               cal.set(Calendar.HOUR_OF_DAY,hour);
               cal.set(Calendar.MINUTE, minute);
               fenceInfo.setTriggerTime(ElectronicFenceInfo.TRIGGERTIME_SDF.format(cal.getTime()));

               String week=fenceInfo.getWeek();
               if(TextUtils.isEmpty(week)) {
                  CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog
                          .AlertDialogBuilder(ElectronicFenceSetRemindWayActivity.this)
                          .setTitle(R.string.hint)
                          .setMessage(R.string.please_choose_week)
                          .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener()
                          {
                             @Override
                             public void onClick(DialogInterface dialog, int which)
                             {
                                dialog.dismiss();
                             }
                          });
                  dialogBuilder.show();
                  return;
               }
            }else{   //设置为进入离开时提醒,将trggertime置为0
               fenceInfo.setTriggerTime("0");
            }

            // The edited fence goes back under the same key it arrived with, together with
            // RESULT_OK.
            Intent intent = new Intent();
            intent.putExtra("INTENT_KEY_ELECTRONICFENCE_INFO", fenceInfo);
            setResult(RESULT_OK, intent);
            finish();
         }
      });
   }

   //点击周的选择
   public void onClickLlWeek(View view) {
      //在下级活动中选择星期
      //保存时间
      Calendar cal = Calendar.getInstance();
      // The wheel time is written into the fence first because onActivityResult calls
      // refreshUserInfo, which reloads the wheels from the stored trigger time.
      int hour = hourWheel.getCurrentItem();
      int minute = minuteWheel.getCurrentItem();
      cal.set(Calendar.HOUR_OF_DAY,hour);
      cal.set(Calendar.MINUTE, minute);
      fenceInfo.setTriggerTime(ElectronicFenceInfo.TRIGGERTIME_SDF.format(cal.getTime()));

      Intent intent = new Intent(this, SelectActivity.class);
      intent.putExtra("INTENT_KEY_TITLE_RES_ID", R.string.week);
      intent.putExtra("INTENT_KEY_IS_SINGLE_SELECT", false);
      intent.putStringArrayListExtra("INTENT_KEY_SELECTABLE_CONTENT_LIST", weekSelectableNames);
      // Stored weekdays 1..7 are shifted to zero-based positions so SelectActivity can preselect
      // them, e.g. [1, 3] becomes [0, 2]; with no stored days no preselection is sent.
      List<Integer>selectedWeeks=fenceInfo.getWeekIntList();
      if(null!=selectedWeeks&&!selectedWeeks.isEmpty()){
         for(int i=0;i<selectedWeeks.size();i++)
            selectedWeeks.set(i, selectedWeeks.get(i).intValue()-1);
         intent.putIntegerArrayListExtra("INTENT_KEY_SELECTED_POSITION_LIST",(ArrayList<Integer>)selectedWeeks);
      }
      // Request code 0 is the one onActivityResult handles.
      startActivityForResult(intent, 0);
   }

   // 初始化列表
   private void initRemindWayLists() {
      //初始化列表
      remindWayNames = new ArrayList<String>();
      // Order matters: the click handler reads positions 0, 1 and 2 as enter, leave and timed.
      remindWayNames.add(getString(R.string.fence_remind_way_enter));
      remindWayNames.add(getString(R.string.fence_remind_way_leave));
      remindWayNames.add(getString(R.string.fence_remind_way_not_enter_at_time));


      weekSelectableNames = new ArrayList<String>();
      // Seven entries in weekday order, so position i stands for weekday i + 1.
      weekSelectableNames.add(getString(R.string.week)+getString(R.string.one));
      weekSelectableNames.add(getString(R.string.week)+getString(R.string.two));
      weekSelectableNames.add(getString(R.string.week)+getString(R.string.three));
      weekSelectableNames.add(getString(R.string.week)+getString(R.string.four));
      weekSelectableNames.add(getString(R.string.week)+getString(R.string.five));
      weekSelectableNames.add(getString(R.string.week)+getString(R.string.six));
      weekSelectableNames.add(getString(R.string.week)+getString(R.string.seven));

      dayNames = new ArrayList<String>();
      dayNames.add(getString(R.string.one));
      dayNames.add(getString(R.string.two));
      dayNames.add(getString(R.string.three));
      dayNames.add(getString(R.string.four));
      dayNames.add(getString(R.string.five));
      dayNames.add(getString(R.string.six));
      dayNames.add(getString(R.string.seven));
      // Separator that updateWeekText places between day labels.
      listSeparator = getString(R.string.pause_mark);
   }


   //更新星期的显示文字
   private void updateWeekText(){
      List<Integer> selectedDays = fenceInfo.getWeekIntList();
      String weekText = "";
      if(selectedDays != null && !selectedDays.isEmpty()){
         for(int day: selectedDays){
            // Values outside 1..7 are skipped, and the separator goes only between labels, so days
            // [1, 3] give dayNames[0], separator, dayNames[2].
            if(day>0 && day<=7){
               if(!weekText.equals(""))   weekText+=listSeparator;
               weekText += dayNames.get(day - 1);
            }
         }
      }
      weekTextView.setText(weekText);
   }
}
