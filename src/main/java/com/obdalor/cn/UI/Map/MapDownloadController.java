/*
 * Drives one city row of an offline map download list: bindCity fills in the name and size from an
 * AMap OfflineMapCity, and the row's action button starts, restarts or reports that city's
 * download depending on its state. State changes go through updateState, which stores the state
 * and completion percentage on the city and posts them to a Handler as a Message. The Handler's
 * callback then picks which view update to show, so state-driven view changes run on the thread
 * whose Looper created the controller.
 */
package com.obdalor.cn.UI.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.offlinemap.OfflineMapCity;
import com.amap.api.maps.offlinemap.OfflineMapManager;
import com.obdalor.cn.R;
import com.obsalin.watch2.Iflytek.Framework.AppManager;

public class MapDownloadController {

    private Context context;
    /**
     * One controller is tied to one view holder for its whole life; bindCity may be called again
     * to point the button at a different city.
     */
    private CityAdapter.CityViewHolder views;
    private OfflineMapManager offlineMapManager;
    private Handler handler;
    private OfflineMapCity city;
    private boolean downloading = false;

    public MapDownloadController(Context context, OfflineMapManager offlineMapManager, CityAdapter.CityViewHolder viewHolder) {
        this.context = context;
        this.offlineMapManager = offlineMapManager;
        views = viewHolder;
        // The callback field's initializer has already run at this point, because Java runs field
        // initializers before the constructor body, so the Handler never gets a null callback.
        handler = new Handler(callback);
        bindClickListener();
    }

    private void bindClickListener()
    {
      this.views.actionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
              // Clicks made before bindCity has set a city do nothing.
              if(city == null)
                  return;
              int state = city.getState();
              int completeCode = city.getcompleteCode();

              Log.d("amap: button",Integer.toString(state) + "  " + Integer.toString(completeCode));
              // State values are the AMap offline map states
              switch (state)
              {
                  // State 0 pauses and restarts the manager's downloads, state 1 is ignored, and
                  // state 4 only redraws the finished view; every other state, failure codes
                  // included, asks the manager to download the city by name.
                  case 0:
                      pauseAndRestart();
                      refreshCompleteCode(completeCode);
                      break;
                  case 1:
                      break;
                  case 4:
                      showDownloadComplete();
                      break;
                  default:
                      // The waiting text appears as soon as the request is accepted without an
                      // exception; later view changes come through updateState.
                      if(downloadCity())
                          showWaiting(completeCode);
                      else
                          showDownloadFailed();
                      break;
              }
          }
      });
    }

    public  void bindCity(OfflineMapCity c)
    {
        if(c == null)
            return;
        this.city = c;

        // When the city matches the name of the map model's last known location, a marker string
        // is appended to the name.
        if(AppManager.getInstance().getMapModel().lastLocation != null && this.city.getCity().equals(AppManager.getInstance().getMapModel().lastLocation.getCity())) {
            this.views.nameText.setText(this.city.getCity() + this.context.getString(R.string.str_default_map_mark1));
        }
        else
            this.views.nameText.setText(this.city.getCity());

        // Converts bytes to megabytes, truncated rather than rounded to two decimals: 5,000,000
        // bytes is 4.768... MB, times 100 is 476.8, the cast gives 476, and the row shows 4.76.
        double size = (int)(this.city.getSize() / 1024.0 / 1024.0 * 100) / 100.0;
        this.views.statusText.setText(String.valueOf(size) + " M");
        updateState(this.city.getState(),this.city.getcompleteCode(), downloading);
    }

    private void updateState(int code, int completeCode, boolean downloading)
    {
        if(this.city != null) {
            this.city.setState(code);
            this.city.setCompleteCode(completeCode);
        }
        // Posting instead of updating the views directly moves the redraw onto the Handler's
        // thread and queue, after any messages already waiting there.
        Message msg = new Message();
        msg.what = code;
        msg.obj = completeCode;
        this.handler.sendMessage(msg);
    }

    private void  showDownloadButton()
    {
        this.views.actionButton.setVisibility(View.VISIBLE);
        this.views.sizeText.setVisibility(View.GONE);
        this.views.progressBar.setProgress(0);
        this.views.actionButton.setText("下载");
        this.views.sizeText.setText("");
    }

    private void showUpdateAvailable()
    {
        this.views.actionButton.setVisibility(View.GONE);
        this.views.sizeText.setVisibility(View.VISIBLE);
        this.views.sizeText.setText("有更新");
    }

    private void showWaiting(int completeCode)
    {
        this.views.actionButton.setVisibility(View.GONE);
        this.views.sizeText.setVisibility(View.VISIBLE);
        this.views.sizeText.setText("等待中");
    }

    private void showDownloadFailed()
    {
        this.views.actionButton.setVisibility(View.VISIBLE);
        this.views.sizeText.setVisibility(View.VISIBLE);
        this.views.sizeText.setText("下载失败");
        this.views.actionButton.setText("重新下载");
        this.views.progressBar.setProgress(0);

    }

    private void refreshCompleteCode(int completeCode)
    {
        if(this.city != null) {
            int code = this.city.getcompleteCode();
        }
    }

    private void showDownloadComplete()
    {
        this.views.actionButton.setVisibility(View.GONE);
        this.views.sizeText.setVisibility(View.VISIBLE);
        this.views.sizeText.setText("下载完成");
        this.views.progressBar.setProgress(0);
        // Clears every queued message and callback on this Handler, so state updates posted before
        // completion cannot redraw the row afterwards.
        this.handler.removeCallbacksAndMessages(null);
    }

    private void showUnzipping(int completeCode)
    {
        Log.d("amap unzip","unzip");
        if(this.city == null)
            return;

        this.views.actionButton.setVisibility(View.GONE);
        this.views.sizeText.setVisibility(View.VISIBLE);
        this.views.sizeText.setText("解压中");
        this.views.progressBar.setProgress(100);
    }

    private void showProgress(int completeCode)
    {
        if(this.city == null)
            return;

        this.views.actionButton.setVisibility(View.GONE);
        this.views.sizeText.setVisibility(View.VISIBLE);
        // The text shows the percentage passed in, while the bar reads it back from the city;
        // updateState stores it on the city before posting, so the two agree.
        this.views.sizeText.setText("下载中"+ completeCode + "%");
        this.views.progressBar.setProgress(city.getcompleteCode());
    }

    Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Log.d("amap: msg",Integer.toString(msg.what) + "  " + msg.obj );
            int code = 0;
            // Unboxes the Integer that updateState put in obj; a message without an Integer obj
            // would throw here.
            code = (int)msg.obj;
            // msg.what carries the AMap offline map state, msg.obj the completion percentage
            switch (msg.what) {

                case 0:
                    showProgress(code);
                    break;

                case 1:
                    showUnzipping(code);
                    break;

                case 4:
                    showDownloadComplete();
                    break;

                // State -1 and codes 101 to 103 all share the failed view, which brings back the
                // retry button.
                case -1:
                case 101:
                case 102:
                case 103:
                    showDownloadFailed();
                    break;

                case 5:
                    break;

                case 2:
                    showWaiting(code);
                    break;

                case 3:
                    refreshCompleteCode(code);
                    break;

                case 6:
                    showDownloadButton();
                    break;

                case 7:
                    showUpdateAvailable();
                    break;

                default:
                    break;
            }

            // Returning true marks the message as consumed, so the Handler does not also call its
            // own handleMessage.
            return true;
        }
    };

    /**
     * Synchronized on the controller so that a pause and the restart that follows cannot
     * interleave with a download call from the same controller.
     */
    private synchronized void pauseAndRestart() {
        this.offlineMapManager.pause();
        this.offlineMapManager.restart();
    }

    private synchronized boolean downloadCity()
    {
        try {
            this.offlineMapManager.downloadByCityName(this.city.getCity());
            return true;
        } catch (AMapException e) {
            e.printStackTrace();
        }

        return false;
    }
}
