/*
 * Runs the temperature screen for the current watch: a dashboard gauge with the latest reading, a
 * list of readings for a chosen day, the alarm threshold label and a measure button. onCreate
 * binds views, attaches listeners, then loads cached values, the threshold and today's records.
 * Network calls run on TaskExecutor or OkHttp threads and post view changes through runOnUiThread.
 * Measuring pushes a command to the watch; once the command is accepted, a countdown dialog opens
 * whose ticks reload today's records in urgent mode. The static warnThreshold is shared by the
 * dashboard, the picker and the threshold requests, and tempRecords is the list the adapter shows.
 */
package com.obdalor.cn.UI.Temperature;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdalor.cn.R;
import com.obdalor.cn.UI.Base.BaseActivity;
import com.obdalor.cn.UI.Shared.AnimatedCountdownDialog;
import com.obdalor.cn.UI.Shared.CustomDialog;
import com.obdalor.cn.UI.Shared.LoadingDialog;
import com.obdalor.cn.UI.Shared.LoadingDialogHelper;
import com.obdalor.cn.UI.Shared.RecyclerView.DividerItemDecoration;
import com.obdalor.cn.UI.Shared.pickerview.builder.date.DatePickerBuilder;
import com.obdalor.cn.UI.Shared.pickerview.builder.option.OptionPickerBuilder;
import com.obdalor.cn.productmanager.TaskExecutor;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurHttpClient;
import com.obsalin.watch2.Iflytek.Model.Chat.ChatMsgInfo;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.prefs.DateUtils;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.view.LineChartView;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemperatureActivity extends BaseActivity {
    //默认报警温度，如果接口没获得数据，就用这个默认的
    // The default alarm temperature is used if the interface does not get the data.
    private final static Float defaultTemp = 37.3f;
    //报警温度
    // Alarm temperature
    public static Float warnThreshold = defaultTemp;

    /**
     * Used to parse the end-of-day string in the date picker callback, which runs on the UI
     * thread; SimpleDateFormat keeps internal state and is not thread-safe.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    //展示的统计线图,折线图
    private LineChartView chartView;
    //使用的是自定义的仪表盘view
    private TempDashboardView dashboard;
    private String[] hourLabels = new String[24];
    private int[] tempOptions = new int[]{34, 35, 36, 37, 38, 39, 40, 41};
    private List<lecho.lib.hellocharts.model.PointValue> points = new ArrayList<>();
    private List<Line> lines = new ArrayList<>();

    //返回按钮
    //Return button
    private ImageView backView;

    private TextView timeView;
    //测量按钮
    // Measure button
    private Button measureButton;
    //显示并设置报警温度
    // Shows the alarm temperature, click to change it
    private TextView warnValueView;

    //温度记录列表
    // Temperature detail list
    private RecyclerView recyclerView;

    private LoadingDialog loadingDialog;

    private TextView dateView;

    // 列表显示的温度记录
    // Temperature records shown in the list
    private List<TemperatureEntity> tempRecords = new ArrayList<>();
    private TemperatureAdapter adapter;

    private LinearLayout emptyLayout;

    /**
     * Countdown dialog created by showConfirmDialog; both loadTemperatures callbacks close it if
     * it is showing.
     */
    private AnimatedCountdownDialog progressDialog;
    /**
     * Loaded from preferences in loadData and updated when records arrive; setWarnTemperature
     * redraws the dashboard with it.
     */
    private Float currentTemp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hbx_activity_temperature);

        // Views must be bound first, because the listeners and the loaders dereference the view
        // fields.
        initViews();
        bindListeners();
        loadData();
    }

    private void bindListeners() {
        //监听 测量按钮的点击事件
        // Listener to measure button click event
        measureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //测量命令
                // measure command
                pushMeasureCommand();
            }
        });
        //监听“返回”按钮的点击事件
        // Listener to return button click event.
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //监听“设置”的点击事件，弹出选择温度的选择器
        // Listener to "setting  temperatrue" click event
        warnValueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OptionPickerBuilder optionPickerBuilder = new OptionPickerBuilder(TemperatureActivity.this, (left, right, rate) -> {
                    Log.d(BaseActivity.logTag,
                            "onTempSelectPickCompleted() called with: left = [" + left + "], right = [" + right + "], desc = [" + rate + "]");
                    // The picker's third argument is the chosen value as text; it is parsed and
                    // sent to the server, and the local threshold changes only when the server
                    // answers with code 0.
                    setWarnTemperature(Float.parseFloat(rate));
                });
                optionPickerBuilder
                        .setCancelText(getString(R.string.utils_cancel))
                        .setConfirmText(getString(R.string.utils_confirm))
                        .setTitleSize(20)
                        .setContentSize(34)
                        .setCancelColor(Color.parseColor("#999999"))
                        .setConfirmColor(Color.parseColor("#009900"))

                        .setDefaultValue(warnThreshold)   // 设置初始默认值
                        .build()

                        .show(TemperatureActivity.this);

            }
        });


        //监听“日期”的点击事件，弹出选择日期的选择器
        // Listener to date click event, shows a date picker
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerBuilder datePickerBuilder = new DatePickerBuilder(TemperatureActivity.this, (year, month, day, date) -> {
                    dateView.setText(date);
                    //获取0点和24点的时间戳
                    // Obtain the timestamp of 0 and 24 points
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    // The picker month is treated as 1-based, while Calendar months are 0-based,
                    // hence month - 1.
                    calendar.set(Calendar.MONTH, month - 1);
                    calendar.set(Calendar.DATE, day);
                    // Digits and colons are not pattern letters, so these patterns print the
                    // picked day followed by a fixed time. Parsing that text back gives midnight
                    // and 23:59:59 of that day in the default time zone, 86399 seconds apart.
                    SimpleDateFormat simpleDateFormat_0 = new SimpleDateFormat("yyyy-MM-dd 00:00:00");
                    SimpleDateFormat simpleDateFormat_24 = new SimpleDateFormat("yyyy-MM-dd 23:59:59");

                    String start_time = simpleDateFormat_0.format(calendar.getTime());
                    String end_time = simpleDateFormat_24.format(calendar.getTime());
                    // If a parse fails, that bound stays 0 and the query still runs with it.
                    long s_timestamp = 0;
                    long e_timestamp = 0;
                    try {
                        s_timestamp = simpleDateFormat_0.parse(start_time).getTime();
                        s_timestamp = s_timestamp / 1000;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        e_timestamp = dateFormat.parse(end_time).getTime();
                        e_timestamp = e_timestamp / 1000;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // isUrgent is false, so a first record of 0.1 or 0.2 is skipped rather than
                    // opening the connection dialog.
                    loadTemperatures(s_timestamp, e_timestamp, false);
                });
                datePickerBuilder
                        .setCancelText(getString(R.string.utils_cancel))
                        .setConfirmText(getString(R.string.utils_confirm))
                        .setTitleSize(20)
                        .setContentSize(34)
                        .setCancelColor(Color.parseColor("#999999"))
                        .setConfirmColor(Color.parseColor("#009900"))
                        .setStartYear(1990)
                        .setEndYear(2050)
                        .setSelectedDate(dateView.getText().toString())
                        .build()
                        .show(TemperatureActivity.this);

            }
        });
    }


    private void initViews() {
        timeView = (TextView) findViewById(R.id.timeText);
        emptyLayout = (LinearLayout) findViewById(R.id.temp_empty_view);
        warnValueView = (TextView) findViewById(R.id.warn_temp_value);
        chartView = (LineChartView) findViewById(R.id.chart);
        dashboard = (TempDashboardView) findViewById(R.id.arcView);
        measureButton = (Button) findViewById(R.id.measure);
        recyclerView = (RecyclerView) findViewById(R.id.rv_all_msgs);
        if (recyclerView != null) {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setHasFixedSize(true);
            recyclerView.addItemDecoration(new DividerItemDecoration(this, 1, false));
            // The adapter wraps tempRecords directly, so later clear and addAll calls on that list
            // show up after notifyDataSetChanged.
            adapter = new TemperatureAdapter(this, tempRecords);
            recyclerView.setAdapter(adapter);
        }
        dateView = (TextView) findViewById(R.id.date);
        backView = (ImageView) findViewById(R.id.back);
        // The label starts at today, matching the range that loadData queries.
        dateView.setText(DateUtils.formatSeconds((System.currentTimeMillis() / 1000), DateUtils.DATE_FORMAT));
    }

    private void loadData() {
        // The cached reading and its time are shown before the network answers; a stored time of 0
        // leaves the time label empty.
        currentTemp = Float.parseFloat(PrefsHelper.getString("share_key_temp", "36.5"));
        long time = PrefsHelper.getLong("share_key_temp_time", 0L);
        // Stored seconds are shifted by 8 * 60 * 60 = 28800 before formatting, the same shift used
        // when a fresh record arrives.
        String date = time == 0 ? "" : DateUtils.formatSeconds(time + 8 * 60 * 60, ChatMsgInfo.TIME_SDF);
        timeView.setText(date);

        // Both requests run on background threads with no ordering, so the threshold that
        // loadTemperatures passes to the dashboard is whatever warnThreshold holds when its
        // response arrives.
        requestWarnTemperature();

        loadTemperatures(DateUtils.startOfToday(), DateUtils.endOfToday(), false);

    }

    //取回温度数据；然后处理
    //Get back the temperature data and then deal with it.
    private void loadTemperatures(long s_time, long e_time, boolean isUrgent) {
        // The list is cleared on the calling thread before the request; the adapter sees the
        // change only at the next notifyDataSetChanged.
        if (tempRecords != null && tempRecords.size() > 0) {
            tempRecords.clear();
        }
        // The previous dialog is passed in and the result is kept, so both callbacks can dismiss
        // the one now showing.
        loadingDialog = LoadingDialogHelper.show(this, loadingDialog);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
                // Without a current watch the guid stays an empty string and the request is still
                // sent.
                String guid = "";
                if (watchInfo != null) {
                    guid = watchInfo.getId();
                }
                OkHttpClient okHttpClient = new OkHttpClient();
                JSONObject requestParam = null;
                try {
                    requestParam = new JSONObject();
                    requestParam.put("guid", guid);
                    // Bounds are epoch seconds, sent as strings.
                    requestParam.put("s_timestamp", String.valueOf(s_time));
                    requestParam.put("e_timestamp", String.valueOf(e_time));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON text is sent as the request body with a JSON media type.
                RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), requestParam.toString());
                // enqueue runs the callbacks on an OkHttp thread, so view changes below go through
                // runOnUiThread.
                okHttpClient.newCall(new Request.Builder().url(OurHttpClient.resolveUrl("https://temp-service.example/watch/gettemperature/")).post(requestBody).build()).enqueue(new Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        // Each callback closes the loading dialog and any measuring countdown, so
                        // an urgent reload ends the countdown whatever the outcome.
                        LoadingDialogHelper.dismiss(loadingDialog);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }

                        TemperatureActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                emptyLayout.setVisibility(View.VISIBLE);
                                Toast.makeText(TemperatureActivity.this, R.string.temp_loaded_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, final Response response) throws IOException {
                        LoadingDialogHelper.dismiss(loadingDialog);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        String responseString = response.body().string();
                        // An empty body returns without touching the list or the empty view.
                        if (TextUtils.isEmpty(responseString)) {
                            return;
                        }
                        Log.d(BaseActivity.logTag, "requestTemperatureData: responseString = " + responseString);
                        JSONObject jsResonse;
                        try {
                            jsResonse = new JSONObject(responseString);
                            int code = jsResonse.optInt("code");
                            // Only code 0 is handled; any other code leaves the screen as it was,
                            // with no message.
                            if (code == 0) {
                                //正常返回
                                // Return to normal
                                final List<TemperatureEntity> records = new ArrayList<>();
                                JSONArray jsonArray = jsResonse.optJSONArray("data");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        long timestamp = object.optLong("timestamp");
                                        // Converting to float first lets the exact comparisons
                                        // with 0.1f and 0.2f below match; a missing field gives
                                        // NaN from optDouble, which matches neither and is kept.
                                        float temp = Double.valueOf(object.optDouble("temperature")).floatValue();
                                        // 0.1 和 0.2 不计入记录；测量后第一条即为此值时弹出提示并结束处理
                                        if (temp == 0.1f || temp == 0.2f) {
                                            // In urgent mode, a reload after a measure command, a
                                            // first entry of 0.1 or 0.2 shows the connection
                                            // warning and drops the whole response, leaving list
                                            // and dashboard unchanged. Such entries at later
                                            // positions, or in non-urgent mode, are only skipped.
                                            if (isUrgent && i == 0) {
                                                TemperatureActivity.this.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        new CustomDialog.Builder(TemperatureActivity.this).setTitle(R.string.temp_warn_title)
                                                                .setMessage(R.string.temp_warn_connection).setNegativeButton(R.string.dialog_btnCancel, new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }).show();
                                                    }
                                                });
                                                return;
                                            }
                                            continue;
                                        } else {
                                            TemperatureEntity entity = new TemperatureEntity(timestamp, temp);
                                            records.add(entity);

                                        }
                                    }

                                    Log.d(BaseActivity.logTag, "requestTemperatureData: dataMap = " + Arrays.asList(records));
                                }

                                TemperatureActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // Records are parsed off the UI thread into a local list
                                        // and swapped into tempRecords here, so the adapter's list
                                        // changes only on the UI thread.
                                        tempRecords.clear();
                                        tempRecords.addAll(records);
                                        if (tempRecords != null && tempRecords.size() > 0) {
                                            // The first record is taken as the latest reading: it
                                            // drives the time label, the dashboard and
                                            // currentTemp, and is cached under the same preference
                                            // keys that loadData reads.
                                            TemperatureEntity temperatureEntity = tempRecords.get(0);
                                            if (temperatureEntity != null) {
                                                float temperature = temperatureEntity.getTemperature();
                                                long timestamp = temperatureEntity.getTimestamp();
                                                String date = DateUtils.formatSeconds(timestamp + 8 * 60 * 60, ChatMsgInfo.TIME_SDF);
                                                timeView.setText(date);
                                                dashboard.setData(temperature, warnThreshold);
                                                currentTemp = temperature;

                                                emptyLayout.setVisibility(View.GONE);

                                                PrefsHelper.putString("share_key_temp", String.valueOf(temperature));
                                                PrefsHelper.putLong("share_key_temp_time", timestamp);
                                            }

                                        } else {
                                            // An empty or fully skipped result shows the empty
                                            // view but leaves the dashboard on its previous
                                            // reading.
                                            emptyLayout.setVisibility(View.VISIBLE);
                                        }

                                        // Urgent reloads always query today, so the date label is
                                        // reset to today to match.
                                        if (isUrgent) {
                                            dateView.setText(DateUtils.formatSeconds((System.currentTimeMillis() / 1000), DateUtils.DATE_FORMAT));
                                        }
                                        adapter.setTemperatures(tempRecords);
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });

    }

    //测量命令
    // Measurement command
    private void pushMeasureCommand() {
        // The command is sent with a blocking execute on a TaskExecutor thread, and the outcome is
        // then posted to the UI thread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
                // The watch command is a fixed JSON string in the text form field, next to the
                // current watch id; the token header comes from the logged-in user.
                FormBody formBody = new FormBody.Builder()
                        .add("text", "{\"cmd\":\"notity_temp_measure\",\"desc\":\"notity_temp_measure\",\"platform\":\"android\"}")
                        .add("watchid", watchId)
                        .build();
                okhttp3.Call call = okHttpClient.newCall(new Request.Builder().addHeader("token", AppManager.getInstance().getUserModel().getUserInfo().getToken())
                        .url(OurHttpClient.resolveUrl("https://push-service.example/watch/PushCommonText")).post(formBody).build());

                try {
                    final okhttp3.Response response = call.execute();
                    String resultStr = response.body().string();
                    // Success means a non-empty body that contains the text 10000; anything else
                    // shows the failure toast.
                    final boolean success = !TextUtils.isEmpty(resultStr) && resultStr.contains("10000");
                    TemperatureActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                //发送命令成功，弹出动态框
                                // Command sent successfully, pop up dialog box
                                showConfirmDialog();
                            } else {
                                Toast.makeText(TemperatureActivity.this, R.string.temp_measured_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                } catch (IOException e) {
                    // A network error is only logged, and no toast or dialog appears.
                    e.printStackTrace();
                }
            }
        });
    }

    //设置警报温度
    //Set alert temperature
    private void setWarnTemperature(float warnTemperature) {
        // warnTemperature is captured by the runnables and applied locally only after the server
        // accepts it.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
                String guid = "";
                if (watchInfo != null) {
                    guid = watchInfo.getId();
                }
                OkHttpClient okHttpClient = new OkHttpClient();
                JSONObject requestParam = null;
                try {
                    requestParam = new JSONObject();
                    requestParam.put("guid", guid);
                    // The threshold is sent as text; for example 38.0f becomes "38.0".
                    requestParam.put("temperature", String.valueOf(warnTemperature));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                RequestBody requestBody = FormBody.create(MediaType.parse("application/json; charset=utf-8"), requestParam.toString());
                okhttp3.Call call = okHttpClient.newCall(new Request.Builder().url(OurHttpClient.resolveUrl("https://temp-service.example/watch/wanrtemperature/")).post(requestBody).build());
                try {
                    final okhttp3.Response response = call.execute();
                    String respStr = response.body().string();
                    if (!TextUtils.isEmpty(respStr)) {
                        JSONObject jsObject = new JSONObject(respStr);
                        int code = jsObject.optInt("code");
                        if (code == 0) {
                            // The static threshold, the label and the dashboard are updated
                            // together on the UI thread, so the gauge recolors against the new
                            // value using the last shown currentTemp.
                            TemperatureActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(TemperatureActivity.this, getString(R.string.temp_set_temperature_success), Toast.LENGTH_SHORT).show();
                                    warnThreshold = warnTemperature;
                                    warnValueView.setText(warnTemperature + "℃");
                                    dashboard.setData(currentTemp, warnThreshold);
                                }
                            });
                            //成功后，通知手表报警温度已修改
                            //After success, notify the watch that the alarm temperature changed
                            sendWarnValueSet();
                        }
                    }
                } catch (Exception e) {
                    // Network, parsing and JSON errors all end here and are only logged; the
                    // previous threshold stays in effect.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Notifies the watch through the same push form as pushMeasureCommand but with a different
     * command string; the outcome is not shown on screen.
     */
    private void sendWarnValueSet() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                OkHttpClient okHttpClient = new OkHttpClient();
                String watchId = AppManager.getInstance().getWatchManagerModel().getCurrentWatchId();
                FormBody formBody = new FormBody.Builder()
                        .add("text", "{\"cmd\":\"temp_warn_value_set\",\"desc\":\"temp_warn_value_set\",\"platform\":\"android\"}")
                        .add("watchid", watchId)
                        .build();
                okhttp3.Call call = okHttpClient.newCall(new Request.Builder().addHeader("token", AppManager.getInstance().getUserModel().getUserInfo().getToken())
                        .url(OurHttpClient.resolveUrl("https://push-service.example/watch/PushCommonText")).post(formBody).build());
                try {
                    final okhttp3.Response response = call.execute();
                    String resultStr = response.body().string();
                    if (!TextUtils.isEmpty(resultStr)) {
                        resultStr.contains("10000");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //加载报警温度
    // Load alarm temperature
    private void requestWarnTemperature() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
                String guid = "";
                if (watchInfo != null) {
                    guid = watchInfo.getId();
                }
                // The guid goes into the query string as is, and an empty guid still sends the
                // request.
                String urlStr = OurHttpClient.resolveUrl("https://temp-service.example/watch//wanrtemperature?guid=" + guid);
                Log.d(BaseActivity.logTag, "requestGetTempWarn: url= " + urlStr);
                OkHttpClient okHttpClient = new OkHttpClient();
                okhttp3.Call call = okHttpClient.newCall(new Request.Builder()
                        .url(urlStr).get().build());
                try {
                    final okhttp3.Response response = call.execute();
                    String respStr = response.body().string();
                    if (!TextUtils.isEmpty(respStr)) {
                        JSONObject jsObject = new JSONObject(respStr);
                        int code = jsObject.optInt("code");
                        Log.d(BaseActivity.logTag, "requestGetTempWarn: code = " + code);
                        if (code == 0) {
                            // getJSONObject and getDouble throw when data or temperature is
                            // missing; the catch below then skips the label update.
                            JSONObject respObject = jsObject.getJSONObject("data");
                            Double temperature = respObject.getDouble("temperature");
                            Log.d(BaseActivity.logTag, "requestGetTempWarn: temperature=" + temperature);
                            warnThreshold = temperature.floatValue();
                        }
                        // The label is refreshed for any parsed response, so a non-zero code shows
                        // the existing threshold; for example the default 37.3 renders as "37.3℃".
                        TemperatureActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                warnValueView.setText(warnThreshold+"℃");
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    //弹出检测动态框
    // Pop up detection dynamic box
    private void showConfirmDialog() {
        // Each periodic tick reloads today's records in urgent mode; the first response or failure
        // after a tick closes this dialog, because loadTemperatures dismisses progressDialog in
        // both callbacks.
        progressDialog = new AnimatedCountdownDialog(this, null, null);
        progressDialog.setCallback(new AnimatedCountdownDialog.TickListener() {
            @Override
            public void onPeriodicTick() {
                loadTemperatures(DateUtils.startOfToday(), DateUtils.endOfToday(), true);
            }
        });
        progressDialog.show();
    }

}
