/*
 * Lists AMap offline map cities for download and update in three sections: search results filtered
 * from the text box, cities recommended from the current location, and cities already downloaded.
 * Each section is backed by an OfflineCityAdapter, and all three share one OfflineMapManager. The
 * activity is the manager's listener, so download progress and update checks come back through
 * onDownload and onCheckUpdate. Pressing update asks the manager to check every downloaded city;
 * onCheckUpdate counts the replies, starts downloads for cities with new data and records them in
 * updatingCities, and onDownload removes each city as it finishes or fails, re-enabling the button
 * once the set is empty. Every dialog is shown only while the visible flag is set.
 */
package com.obsalin.watch2.Iflytek.UI.Map;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.UI.Base.BaseActivity;
import com.obsalin.watch2.Iflytek.UI.Shared.CommonDialog;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obsalin.watch2.Iflytek.UI.Shared.RecyclerView.RecyclerItemAnimator;

import java.util.ArrayList;
import java.util.List;

public class OffLineMapActivity extends BaseActivity implements OfflineMapManager.OfflineMapDownloadListener
{
   //成员变量
   private OfflineMapManager offlineMapManager = null;

   private EditText searchEdit;
   private RecyclerView searchResultList;
   private RecyclerView recommendCityList;
   private RecyclerView downloadedCityList;
   private Button updateButton;


   //数据列表
   private List<OfflineMapCity> allCities;
   /**
    * These lists are replaced wholesale rather than edited, and the adapters receive each new list
    * through setCities.
    */
   private List<OfflineMapCity> downloadedCities;
   private List<OfflineMapCity> recommendCities;
   private List<OfflineMapCity> searchResults;
   /**
    * Names of cities whose update download is in progress; onCheckUpdate fills it and the terminal
    * statuses in onDownload drain it.
    */
   private List<String> updatingCities;

   /**
    * Compared with downloadedCities.size() to detect when every city in the current update round
    * has replied.
    */
   private int checkedCount=0;//已经检测是否更新的city数
   /**
    * Set when any reply in the round reports new data; cleared together with checkedCount when the
    * round ends.
    */
   private boolean hasUpdate=false;//城市中是否有更新

   //用于区分显示区域
   private LinearLayout searchResultLayout;
   private LinearLayout recommendCityLayout;
   private LinearLayout downloadedCityLayout;

   //适配器
   private OfflineCityAdapter searchAdapter;
   private OfflineCityAdapter recommendAdapter;
   private OfflineCityAdapter downloadedAdapter;

   //activity是否可显示对话框
   private boolean visible=true;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.offline_map_activity);
       setToolbarTitle(R.string.offline_map);


      // 初始化 OfflineMapManager
      offlineMapManager = new OfflineMapManager(this, this);
      // The full city catalogue is read once here; search and recommendations both filter this
      // list.
      allCities=offlineMapManager.getOfflineMapCityList();
      updatingCities=new ArrayList<String>();

      //获取三组区域
      recommendCityLayout=(LinearLayout)findViewById(R.id.ll_recommend_city);
      searchResultLayout=(LinearLayout)findViewById(R.id.ll_search_result);
      downloadedCityLayout=(LinearLayout)findViewById(R.id.ll_downloaded_city);
      // Only the downloaded section starts visible; refreshUserInfo decides the rest.
      recommendCityLayout.setVisibility(View.GONE);
      searchResultLayout.setVisibility(View.GONE);

      //获取对应组件
      searchEdit=(EditText)findViewById(R.id.et_search_city);
      searchResultList=(RecyclerView)findViewById(R.id.rv_search_city_result);
      recommendCityList=(RecyclerView)findViewById(R.id.rv_recommend_city);
      downloadedCityList=(RecyclerView)findViewById(R.id.rv_downloaded_city);
      updateButton=(Button)findViewById(R.id.btn_update_offline_map);

      //初始化适配器和RecyclerView
      //搜索城市RecyclerView
      if(searchResultList!=null){
         searchResultList.setLayoutManager(new LinearLayoutManager(this));
         searchResultList.setHasFixedSize(true);
         searchResultList.addItemDecoration(new DividerItemDecoration(this,1));
         searchResultList.setItemAnimator(new RecyclerItemAnimator());
         // searchResults, recommendCities and downloadedCities are still null at this point; each
         // adapter gets its data later through setCities.
         searchAdapter =new OfflineCityAdapter(this,searchResults,offlineMapManager);
         searchResultList.setAdapter(searchAdapter);
      }
      //推荐城市RecyclerView
      if(recommendCityList!=null){
         recommendCityList.setLayoutManager(new LinearLayoutManager(this));
         recommendCityList.setHasFixedSize(true);
         recommendCityList.addItemDecoration(new DividerItemDecoration(this,1));
         recommendCityList.setItemAnimator(new RecyclerItemAnimator());
         recommendAdapter =new OfflineCityAdapter(this,recommendCities,offlineMapManager);
         recommendCityList.setAdapter(recommendAdapter);
      }
      //已下载城市RecyclerView
      if(downloadedCityList!=null){
         downloadedCityList.setLayoutManager(new LinearLayoutManager(this));
         downloadedCityList.setHasFixedSize(true);
         downloadedCityList.addItemDecoration(new DividerItemDecoration(this,1));
         downloadedCityList.setItemAnimator(new RecyclerItemAnimator());
         downloadedAdapter =new OfflineCityAdapter(this,downloadedCities,offlineMapManager);
         downloadedCityList.setAdapter(downloadedAdapter);
      }

      // 添加EditText的输入监听器
      searchEdit.addTextChangedListener(new TextWatcher()
      {
         @Override
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
         }

         @Override
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
         }


         @Override
         public void afterTextChanged(Editable s)
         {
            // Every edit refilters, including deleting the text back to an empty box.
            filterSearchCities(searchEdit.getText().toString());
         }
      });


      //获取城市信息
      final Handler handler = new Handler();
      final Runnable r = new Runnable(){
         @Override
         public void run(){
            refreshUserInfo();
         }
      };
      // The first load of downloaded and recommended cities runs through this handler one second
      // after creation, not directly in onCreate.
      handler.postDelayed(r , 1000);
      }

   @Override
   protected void onDestroy(){
      super.onDestroy();
      // Manager callbacks that arrive after destruction skip their dialogs, because every dialog
      // path here checks this flag.
      visible=false;
   }


   //刷新city信息
   private void refreshUserInfo(){
      //更新已下载的城市
      downloadedCities=offlineMapManager.getDownloadOfflineMapCityList();
      // The downloaded section is shown only when the manager reports at least one downloaded
      // city.
      if(downloadedCities.size() > 0){
         downloadedCityLayout.setVisibility(View.VISIBLE);
         downloadedAdapter.setCities(downloadedCities);
         downloadedAdapter.notifyDataSetChanged();
      }
      else
         downloadedCityLayout.setVisibility(View.GONE);

      //更新推荐城市
      if(AppManager.getInstance().getLocationModel().currentLocation == null){
         recommendCityLayout.setVisibility(View.GONE);
         searchResultLayout.setVisibility(View.INVISIBLE);
      }
      else{
         updateRecommendCities(AppManager.getInstance().getLocationModel().currentLocation.getCity());
      }

   }


   //点击更新按钮
   public void onClickBtnUpdateOfflineMap(View view){
      //更新地图
      downloadedCities=offlineMapManager.getDownloadOfflineMapCityList();
      // With nothing downloaded there is nothing to check, so the no-new-version hint is shown
      // directly.
      if(downloadedCities.isEmpty()){
         if(visible){
            CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog
                    .AlertDialogBuilder(OffLineMapActivity.this)
                    .setTitle(R.string.hint)
                    .setMessage(R.string.offline_map_no_new_version)
                    .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener()
                    {
                       @Override
                       public void onClick(DialogInterface dialog, int which)
                       {
                          dialog.dismiss();
                       }
                    });
            dialogBuilder.show();
         }
      }
      else {
         // A fresh updatingCities starts the round; the button stays disabled until onCheckUpdate
         // finds no update or onDownload empties the set.
         updatingCities=new ArrayList<String>();
         updateButton.setText(R.string.offline_map_checking_update);
         updateButton.setClickable(false);
         // onCheckUpdate counts the replies to these checks against downloadedCities.size(), which
         // is why the list is reloaded at the top of this method.
         for (OfflineMapCity city : downloadedCities) {
            try {
               offlineMapManager.updateOfflineCityByName(city.getCity());
            } catch (AMapException e) {
               e.printStackTrace();
            }
         }
      }
   }

   //更新推荐列表
   private void updateRecommendCities(String cityName){
      // Recommends catalogue entries whose name equals the located city exactly, skipping any
      // already in downloadedCities.
      recommendCities=new ArrayList<OfflineMapCity>();
      for( OfflineMapCity city : allCities){
         if(city.getCity().equals(cityName)){
            if(downloadedCities==null || !(downloadedCities.contains(city))){
               recommendCities.add(city);
            }
         }
      }
      // Showing recommendations hides the search area; with none, both sections are hidden and the
      // search area is left INVISIBLE.
      if(recommendCities.size() > 0){
         recommendCityLayout.setVisibility(View.VISIBLE);
         searchResultLayout.setVisibility(View.GONE);
         recommendAdapter.setCities(recommendCities);
         recommendAdapter.notifyDataSetChanged();
      }
      else{
         recommendCityLayout.setVisibility(View.GONE);
         searchResultLayout.setVisibility(View.INVISIBLE);
      }
   }


   // 过滤出需要显示的城市
   private void filterSearchCities(String string)
   {
      //更新搜索结果
      searchResults=new ArrayList<OfflineMapCity>();
      // An empty query adds nothing; otherwise a city matches when the query is a substring of
      // getCity, getJianpin or getPinyin, compared case-sensitively by String.contains.
      for(OfflineMapCity city: allCities){
         if(TextUtils.isEmpty(string)==false){
            if(city.getCity().contains(string)||city.getJianpin().contains(string)||city.getPinyin().contains(string)){
               searchResults.add(city);
            }
         }
      }
      if(searchResults.size() >= 0){
         // The search adapter always receives the new list, even an empty one, so stale results
         // are cleared.
         searchAdapter.setCities(searchResults);
         searchAdapter.notifyDataSetChanged();
      }

      //更新布局组间显示
      recommendCityLayout.setVisibility(View.GONE);
      downloadedCityLayout.setVisibility(View.GONE);
      searchResultLayout.setVisibility(View.VISIBLE);
      if(TextUtils.isEmpty(string)){
         refreshUserInfo();
      }
   }

   @Override public void onDownload(int status, int completeCode, String cityName) {
      // Some log tags name their status (0 download, 2 waiting, 3 pause, -1 error, 101, 102 and
      // 103 exceptions); 4 is handled as completion, and only 4, -1, 101, 102 and 103 end a city's
      // update.
      switch (status) {
         case 0:
            Log.d("amap-download", "download: " + completeCode + "%," + cityName);
            break;
         case 1:
            Log.d("", "" + completeCode + "%," + cityName);
            break;
         case 2:
            Log.d("amap-waiting", "WAITING: " + completeCode + "%," + cityName);
            break;
         case 3:
            Log.d("amap-pause", "pause: " + completeCode + "%," + cityName);
            break;
         case 4:
            // A finished city leaves updatingCities, and when the last one leaves the button is
            // restored and success is shown; cities outside the set only get the row refresh
            // below.
            if(updatingCities.contains(cityName)){
               updatingCities.remove(cityName);
               if(updatingCities.isEmpty()){
                  updateButton.setText(R.string.update_offline_map);
                  updateButton.setClickable(true);
                  if(visible){
                     CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog
                             .AlertDialogBuilder(OffLineMapActivity.this)
                             .setTitle(R.string.hint)
                             .setMessage(R.string.offline_map_update_success)
                             .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener()
                             {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                   dialog.dismiss();
                                }
                             });
                     dialogBuilder.show();
                  }
               }
            }
            break;
         // Each failure ends that city's update the same way success does, so a failing city
         // cannot keep the button disabled; the final dialog's message depends on the status of
         // whichever city empties the set.
         case -1:
            Log.e("amap-download", "download:  ERROR " + cityName);
            if(updatingCities.contains(cityName)){
               updatingCities.remove(cityName);
               if(updatingCities.isEmpty()){
                  updateButton.setText(R.string.update_offline_map);
                  updateButton.setClickable(true);
                  if(visible){
                     CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog
                             .AlertDialogBuilder(OffLineMapActivity.this)
                             .setTitle(R.string.hint)
                             .setMessage(R.string.http_error_general)
                             .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener()
                             {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                   dialog.dismiss();
                                }
                             });
                     dialogBuilder.show();
                  }
               }
            }
            break;
         case 102:
            Log.e("amap-download", "download:  EXCEPTION_AMAP " + cityName);
            if(updatingCities.contains(cityName)){
               updatingCities.remove(cityName);
               if(updatingCities.isEmpty()){
                  updateButton.setText(R.string.update_offline_map);
                  updateButton.setClickable(true);
                  if(visible){
                     CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog
                             .AlertDialogBuilder(OffLineMapActivity.this)
                             .setTitle(R.string.hint)
                             .setMessage(R.string.http_error_general)
                             .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener()
                             {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                   dialog.dismiss();
                                }
                             });
                     dialogBuilder.show();
                  }
               }
            }
            break;
         case 101:
            Log.e("amap-download", "download:  EXCEPTION_NETWORK_LOADING " + cityName);
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show();
            if(updatingCities.contains(cityName)){
               updatingCities.remove(cityName);
               if(updatingCities.isEmpty()){
                  updateButton.setText(R.string.update_offline_map);
                  updateButton.setClickable(true);
                  if(visible){
                     CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog
                             .AlertDialogBuilder(OffLineMapActivity.this)
                             .setTitle(R.string.hint)
                             .setMessage(R.string.http_error_general)
                             .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener()
                             {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                   dialog.dismiss();
                                }
                             });
                     dialogBuilder.show();
                  }
               }
            }
            // A network exception also pauses the manager after the same bookkeeping.
            offlineMapManager.pause();
            break;
         case 103:
            Log.e("amap-download", "download:  EXCEPTION_SDCARD " + cityName);
            if(updatingCities.contains(cityName)){
               updatingCities.remove(cityName);
               if(updatingCities.isEmpty()){
                  updateButton.setText(R.string.update_offline_map);
                  updateButton.setClickable(true);
                  if(visible){
                     CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog
                             .AlertDialogBuilder(OffLineMapActivity.this)
                             .setTitle(R.string.hint)
                             .setMessage(R.string.http_error_general)
                             .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener()
                             {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                   dialog.dismiss();
                                }
                             });
                     dialogBuilder.show();
                  }
               }
            }
            break;
         default:
            break;
      }
      // Rows naming this city in the search and recommendation lists are redrawn to show the new
      // status; the downloaded list is not redrawn here.
      if(searchResults != null){
         for(int i=0;i<searchResults.size();i++){
            if(cityName.equals(searchResults.get(i).getCity())){
               searchAdapter.notifyItemChanged(i);
            }
         }
      }

      if(recommendCities != null){
         for(int i=0;i<recommendCities.size();i++){
            if(cityName.equals(recommendCities.get(i).getCity())){
               recommendAdapter.notifyItemChanged(i);
            }
         }
      }

   }

   //市检查更新后使用
   @Override
   public void onCheckUpdate(boolean hasNew, String cityName) {
      Log.d("amap update", cityName + hasNew);
      // Example with three downloaded cities, one of them with new data: that reply adds the city
      // to updatingCities and starts its download, and after the third reply the counters reset
      // while the button stays disabled until onDownload drains the set. If none of the three has
      // new data, the third reply restores the button and shows the no-new-version hint.
      checkedCount++;
      if (hasNew) {
         hasUpdate = true;
         updatingCities.add(cityName);
         downloadCity(cityName);
      }

     // The round ends when the number of replies equals the downloaded city count reloaded at the
     // start of the round.
     if(downloadedCities != null &&  checkedCount==downloadedCities.size()){
         if(hasUpdate){
            Log.d("amap update","hasUpdate");
            hasUpdate=false;
            checkedCount=0;
         }
         else{
            Log.d("amap update","has no Update");
            checkedCount=0;
            updateButton.setText(R.string.update_offline_map);
            updateButton.setClickable(true);
            if(visible){
               CommonDialog.AlertDialogBuilder dialogBuilder = new CommonDialog
                       .AlertDialogBuilder(OffLineMapActivity.this)
                       .setTitle(R.string.hint)
                       .setMessage(R.string.offline_map_no_new_version)
                       .setPositiveButton(R.string.got_it, new DialogInterface.OnClickListener()
                       {
                          @Override
                          public void onClick(DialogInterface dialog, int which)
                          {
                             dialog.dismiss();
                          }
                       });
               dialogBuilder.show();
            }
         }
      }
   }

   @Override public void onRemove(boolean success, String cityName, String cityCode)
   {

   }

   /**
    * Starts a download by city name and returns false if the manager throws AMapException; the
    * exception is printed, not rethrown.
    */
   private synchronized boolean downloadCity(String cityname) {
      boolean result=true;
      try {
         offlineMapManager.downloadByCityName(cityname);
      } catch (AMapException e) {
         result=false;
         e.printStackTrace();
      }
      return result;
   }
}
