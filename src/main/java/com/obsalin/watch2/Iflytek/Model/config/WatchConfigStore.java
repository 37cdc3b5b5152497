package com.obsalin.watch2.Iflytek.Model.config;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.LongTimeoutRequest;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;
import com.obsalin.watch2.Iflytek.Model.response.ResponseParser;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.OurRequest;
import com.obsalin.watch2.Iflytek.OurUtility.OurRequestManager.RequestCallback;
import com.obsalin.watch2.Iflytek.prefs.PrefsHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *  手表配置能力存储器
 */

public class WatchConfigStore extends ResponseParser {
    // region   ________________观察者模式________________
    private rx.subjects.PublishSubject<Integer> refreshSubject = rx.subjects.PublishSubject.create();

    /**
     * Emits 0 after each successful custom-config fetch, whether the file was written or deleted.
     * Nothing is emitted on failure, or if an exception occurs before the emit.
     */
    public rx.subjects.PublishSubject<Integer> getRefreshSubject() {
        return refreshSubject;
    }
    // endregion ________________观察者模式________________

    public boolean isFeatureShownByAbility(Activity context) {
        return isFlagEnabled(context, "is_show_watch_height");
    }

    public boolean isWatchWeightShown(Activity context) {
        return isFlagEnabled(context, "is_show_watch_weight");
    }

    public boolean isWatchAlertModeShown(Activity context) {
        return isFlagEnabled(context, "is_show_watch_alert_mode");
    }

    public boolean isWatchVolumeShown(Activity context) {
        return isFlagEnabled(context, "is_show_watch_volume");
    }

    public boolean isTimingSwitchShown(Activity context) {
        return isFlagEnabled(context, "is_show_timing_switch");
    }

    public boolean isTrackShown(Activity context) {
        return isFlagEnabled(context, "is_show_track");
    }

    public boolean isWifiSettingShown(Activity context) {
        return isFlagEnabled(context, "is_show_wifi_setting");
    }

    public boolean isExerciseShown(Activity context) {
        return isFlagEnabled(context, "is_show_exercise");
    }

    public boolean isAlbumShown(Activity context) {
        return isFlagEnabled(context, "is_show_album");
    }

    public boolean isRemoteCameraShown(Activity context) {
        return isFlagEnabled(context, "is_show_remote_camera");
    }

    /**
     * Lookup order for every "is_show_*" flag: the per-watch custom file wins, then the product
     * config (cached or built in). A key missing from both means shown (true). Any parse or read
     * failure means hidden (false). The order of these two outcomes matters.
     */
    private boolean isFlagEnabled(Activity context, String key) {
        try {
            // 检查定制版本
            String customJson = readCustomConfigFile(context);
            // With no current watch, readCustomConfigFile returns "{}". That is not empty, so it
            // parses to an empty object, has no key, and falls through to the product config.
            if (!TextUtils.isEmpty(customJson)) {
                JSONObject customConfig = JSON.parseObject(customJson);
                if (customConfig.containsKey(key)) {
                    // Values are quoted strings such as "0" or "1", and getIntValue converts them.
                    // Only exactly 1 enables the flag, so "2" or a non-numeric string counts as
                    // off.
                    return customConfig.getIntValue(key) == 1;
                }
            }
            // 检查通用版本
            String json = loadConfigJson(context);
            JSONObject jsonObject = JSON.parseObject(json);
            if (jsonObject.containsKey(key)) {
                return jsonObject.getIntValue(key) == 1;
            }
        } catch (Exception e) {
            return false;
        }
        return true;// 默认显示
    }

    /**
     * Reads only the product config, never the per-watch custom file. Returns 20 if the key is
     * absent or parsing fails.
     */
    public int getMaxContacts(Context context) {
        try {
            JSONObject config = JSON.parseObject(loadConfigJson(context));
            if (config.containsKey("max_contacts")) {
                return config.getIntValue("max_contacts");
            }
        } catch (Exception e) {
            // 忽略
        }
        return 20;// 默认的联系人数量
    }

    /**
     * A custom list replaces the product list entirely; the two are not merged. If any item is not
     * a JSON object, the exception is swallowed and the whole result becomes an empty list. An
     * item without "key" adds null.
     */
    public List<String> getHomeFunctionKeys(Activity context) {
        try {
            // 检查用户配置
            String customJson = readCustomConfigFile(context);
            if (!TextUtils.isEmpty(customJson)) {
                JSONObject customConfig = JSON.parseObject(customJson);
                if(customConfig.containsKey("main_home_function_info_list")) {
                    JSONArray keyList = customConfig.getJSONArray("main_home_function_info_list");
                    List<String> keys = new ArrayList<>();
                    for (Object item : keyList) {
                        keys.add(((JSONObject) item).getString("key"));
                    }
                    return keys;
                }
            }

            // 从通用配置获取
            String json = loadConfigJson(context);
            JSONObject jsonObject = JSON.parseObject(json);
            if (jsonObject.containsKey("main_home_function_info_list")) {
                JSONArray keyList = jsonObject.getJSONArray("main_home_function_info_list");
                List<String> keys = new ArrayList<>();
                for (Object item : keyList) {
                    keys.add(((JSONObject) item).getString("key"));
                }
                return keys;
            }
        } catch (Exception e) {
            // 忽略
        }
        return new ArrayList<>();// 默认显示空
    }

    private String loadConfigJson(Context context) {
        final WatchInfo currentWatch = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        if (currentWatch == null || currentWatch.getProductType() == null) return "{}";
        final String product = currentWatch.getProductType();
        final String configName = "cydetra";
        String json = readConfigFile(context, configName, product);
        // No file is cached from the server for this product, so a built-in config is returned
        // instead. Unknown products are first remembered, so prefetchAllConfigs fetches them on
        // later runs.
        if (TextUtils.isEmpty(json)) {
            rememberProductType(product);
            int idx = -1;
            if (currentWatch.getProductType().equals("HBX")) idx = 0;
            if (currentWatch.getProductType().equals("D1")) idx = 1;
            if (currentWatch.getProductType().equals("SF2")) idx = 2;
            if (currentWatch.getProductType().equals("XSL")) idx = 3;
            if (currentWatch.getProductType().equals("SF3")) idx = 4;
            // idx maps HBX=0, D1=1, SF2=2, XSL=3, SF3=4. Any other product gets the same built-in
            // config as HBX.
            switch (idx) {
                case 1:
                case 2:
                    // The repeated "#" entries are human-readable notes. No getter in this class
                    // reads "#", so which duplicate survives parsing does not affect the result.
                    return "{" +
                            "\"is_show_watch_alert_mode\":\"0\"," +
                            "\"is_show_watch_volume\":\"0\"," +
                            "\"is_show_no_disturb\":\"0\"," +
                            "\"is_show_exercise\":\"0\"," +
                            "\"refresh_current_state_timer_period\":\"60\"," +
                            "\"network_timeout\":\"150\"," +
                            "\"is_show_track\":\"0\"," +
                            "\"is_show_fence\":\"0\"," +
                            "\"is_show_exact_step\":\"0\"," +
                            "\"is_show_power_saver\":\"0\"," +
                            "\"is_show_wifi_setting\":\"0\"," +
                            "\"max_contacts\":\"2000\"," +
                            "\"#\": \"手表相册。1=开启；0=关闭；注意加双引号。\", \"is_show_album\": \"0\"," +
                            "\"#\": \"远程拍照。1=开启；0=关闭；注意加双引号。\", \"is_show_remote_camera\": \"0\"," +
                            "\"#\": \"使用统计。1=开启；0=关闭；注意加双引号。\",\"is_show_statistic\":\"0\"," +
                            "\"#\": \"上课禁用。1=开启；0=关闭；注意加双引号。\",\"is_show_classtime\":\"1\"," +
                            "\"main_home_function_info_list\" :[{\"#\": \"使用统计\", \"key\":\"statistic\" }, {\"#\": \"日程提醒\", \"key\":\"schedule\" }, {\"#\": \"通讯录\", \"key\":\"contacts\" }, {\"#\": \"单向聆听\", \"key\":\"single_listen\" }, {\"#\": \"英语\", \"key\":\"english\" },{\"#\": \"打电话\", \"key\":\"call\" }]," +
                            "\"#\": \"------注意：编辑完成后要进行 [Json校验] ------\"" +
                            "}";
                case 3:
                    return "{" +
                            "\"is_show_watch_alert_mode\":\"0\"," +
                            "\"is_show_watch_volume\":\"0\"," +
                            "\"is_show_no_disturb\":\"0\"," +
                            "\"is_show_exercise\":\"0\"," +
                            "\"refresh_current_state_timer_period\":\"60\"," +
                            "\"network_timeout\":\"150\"," +
                            "\"is_show_track\":\"0\"," +
                            "\"is_show_fence\":\"0\"," +
                            "\"is_show_exact_step\":\"0\"," +
                            "\"is_show_power_saver\":\"0\"," +
                            "\"is_show_wifi_setting\":\"0\"," +
                            "\"is_show_data_limit\":\"0\"," +
                            "\"max_contacts\":\"2000\"," +
                            "\"#\": \"手表相册。1=开启；0=关闭；注意加双引号。\", \"is_show_album\": \"0\"," +
                            "\"#\": \"远程拍照。1=开启；0=关闭；注意加双引号。\", \"is_show_remote_camera\": \"0\"," +
                            "\"#\": \"使用统计。1=开启；0=关闭；注意加双引号。\",\"is_show_statistic\":\"0\"," +
                            "\"#\": \"上课禁用。1=开启；0=关闭；注意加双引号。\",\"is_show_classtime\":\"1\"," +
                            "\"main_home_function_info_list\" :[{\"#\": \"使用统计\", \"key\":\"statistic\" }, {\"#\": \"日程提醒\", \"key\":\"schedule\" }, {\"#\": \"通讯录\", \"key\":\"contacts\" }, {\"#\": \"单向聆听\", \"key\":\"single_listen\" }, {\"#\": \"英语\", \"key\":\"english\" },{\"#\": \"打电话\", \"key\":\"call\" }]," +
                            "\"#\": \"------注意：编辑完成后要进行 [Json校验] ------\"" +
                            "}";

                // SF3 is the only built-in config that shows the album, remote camera and
                // statistic, hides class time, and puts album and classtime on the home screen.
                case 4:
                    return "{" +
                            "\"is_show_watch_alert_mode\": \"0\", " +
                            "\"is_show_watch_volume\": \"0\", " +
                            "\"is_show_wifi_setting\": \"0\", " +
                            "\"is_show_no_disturb\": \"0\", " +
                            "\"is_show_power_saver\": \"0\", " +
                            "\"is_show_exact_step\": \"0\", " +
                            "\"refresh_current_state_timer_period\": \"60\", " +
                            "\"network_timeout\": \"150\", " +
                            "\"is_show_track\": \"0\", " +
                            "\"is_show_fence\": \"0\", " +
                            "\"is_show_volte\": \"0\", " +
                            "\"max_contacts\": \"2000\", " +
                            "\"is_show_exercise\": \"0\", " +
                            "\"is_show_data_limit\": \"1\"," +
                            "\"#\": \"手表相册。1=开启；0=关闭；注意加双引号。\", \"is_show_album\": \"1\"," +
                            "\"#\": \"远程拍照。1=开启；0=关闭；注意加双引号。\", \"is_show_remote_camera\": \"1\"," +
                            "\"#\": \"使用统计。1=开启；0=关闭；注意加双引号。\",\"is_show_statistic\":\"1\"," +
                            "\"#\": \"上课禁用。1=开启；0=关闭；注意加双引号。\",\"is_show_classtime\":\"0\"," +
                            "\"main_home_function_info_list\" :[ " +
                            "{\"#\": \"相册\", \"key\":\"album\" }, " +
                            "{\"#\": \"日程提醒\", \"key\":\"schedule\" }, " +
                            "{\"#\": \"通讯录\", \"key\":\"contacts\" }, " +
                            "{\"#\": \"单向聆听\", \"key\":\"single_listen\" }, " +
                            "{\"#\": \"上课禁用\", \"key\":\"classtime\" }," +
                            "{\"#\": \"打电话\", \"key\":\"call\" }" +
                            "]," +
                            "\"#\": \"------注意：编辑完成后要进行 [Json校验] ------\"" +
                            "}";
                case 0:
                default:
                    // This config has no max_contacts key, so getMaxContacts returns 20 for HBX
                    // and unknown products until a server config is cached.
                    return  "{" +
                            "\"is_show_watch_alert_mode\":\"0\"," +
                            "\"is_show_watch_volume\":\"0\"," +
                            "\"is_show_no_disturb\":\"0\"," +
                            "\"is_show_reserve_power\":\"0\"," +
                            "\"refresh_current_state_timer_period\":\"60\"," +
                            "\"network_timeout\":\"150\"," +
                            "\"#\": \"手表相册。1=开启；0=关闭；注意加双引号。\", \"is_show_album\": \"0\"," +
                            "\"#\": \"远程拍照。1=开启；0=关闭；注意加双引号。\", \"is_show_remote_camera\": \"0\"," +
                            "\"#\": \"使用统计。1=开启；0=关闭；注意加双引号。\",\"is_show_statistic\":\"0\"," +
                            "\"#\": \"上课禁用。1=开启；0=关闭；注意加双引号。\",\"is_show_classtime\":\"1\"," +
                            "\"main_home_function_info_list\" :[{\"#\": \"使用统计\", \"key\":\"statistic\" }, {\"#\": \"日程提醒\", \"key\":\"schedule\" }, {\"#\": \"通讯录\", \"key\":\"contacts\" }, {\"#\": \"单向聆听\", \"key\":\"single_listen\" }, {\"#\": \"英语\", \"key\":\"english\" },{\"#\": \"打电话\", \"key\":\"call\" }]," +
                            "\"#\": \"------注意：编辑完成后要进行 [Json校验] ------\"" +
                            "}";
            }
        }
        return json;
    }

    private String readConfigFile(Context context, String watchFactory, String watchProduct) {
        // The cache file name is "<factory>_<product>", for example "cydetra_SF3". fetchConfig
        // writes under the same name. Returns "" when the file is absent or unreadable, and
        // loadConfigJson then falls back to the built-in config.
        File file = new File(context.getFilesDir(),watchFactory+"_"+watchProduct);
        if (file.exists()) {
            try{
                StringBuilder builder = new StringBuilder();
                FileInputStream inputStream = context.openFileInput(file.getName());
                int c;
                while( (c = inputStream.read()) != -1){
                  builder.append((char) c);
                }
                inputStream.close();
                return builder.toString();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return "";
    }
    private String readCustomConfigFile(Context context) {
        WatchInfo info = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        // Returns "{}" rather than "" here. Callers treat both as "no custom keys".
        if (info == null || info.getProductType() == null || info.getId() == null) return "{}";
        final String watchFactory = "cydetra";
        final String watchProduct = info.getProductType();
        final String watchId = info.getId();
        // For example "cydetra_SF3_<watch id>". This must match the name fetchCustomConfig writes
        // and deletes.
        final String fname = watchFactory + "_" + watchProduct + "_" + watchId;
        File file = new File(context.getFilesDir(),fname);
        if (file.exists()) {
            try{
                StringBuilder builder = new StringBuilder();
                FileInputStream inputStream = context.openFileInput(file.getName());
                int c;
                while( (c = inputStream.read()) != -1){
                    builder.append((char) c);
                }
                inputStream.close();
                return builder.toString();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        return "";
    }

    // region   ================预取配置================

    // 请求所有型号的配置
    public void prefetchAllConfigs(final Context context) {
        // The five built-in products are always fetched. Products recorded by rememberProductType
        // are fetched afterwards, and that set never contains these five.
        prefetchProductConfig(context, "HBX");
        prefetchProductConfig(context, "D1");
        prefetchProductConfig(context, "SF2");
        prefetchProductConfig(context, "XSL");
        prefetchProductConfig(context, "SF3");
        // 拉取已记录型号的配置
        final Set<String> config = PrefsHelper.getStringSet(
                "APP_SP_KEY_PRODUCT_TYPE_SET",
                new HashSet<String>()
        );
        for (String productType : config) {
            prefetchProductConfig(context, productType);
        }
    }

    private void prefetchProductConfig(final Context context, final String productType) {
        final LongTimeoutRequest request = new LongTimeoutRequest();

        // fetchConfig registers its own listener and enqueues the request before the listener
        // below is added, so that listener runs second on completion.
        fetchConfig(request,context, "cydetra", productType);
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                if (request.state == OurRequest.ResRequestState.Getting) return;
                request.isFinished();
            }
        });
    }

    public void fetchConfig(final LongTimeoutRequest request, final Context context,final String watchFactory, final String watchProduct){
        Map<String, String> params = new HashMap<>();
        params.put("factory", watchFactory);
        params.put("product", watchProduct);
        request.params = params;
        request.url = "https://api.watchcloud.example/Watch/GetWatchConfig";
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                // Only a finished, successful request updates the cache. On failure the previous
                // file, or the built-in fallback, stays in use.
                if (request.isFinished() && request.state == OurRequest.ResRequestState.Success) {
                    try{
                        JSONObject res = JSON.parseObject(request.response);
                        if (res != null && !res.isEmpty()) {
                            String configJson = res.getString("content");
                            File file = new File(context.getFilesDir(),watchFactory+"_"+watchProduct);
                            if (!file.exists()) {
                                try {
                                    file.createNewFile();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            try {
                                // Mode 0 is Context.MODE_PRIVATE, which overwrites any earlier
                                // content of the file.
                                FileOutputStream fileOutputStream = context.openFileOutput(file.getName(),0);
                                fileOutputStream.write(configJson.getBytes());
                                fileOutputStream.close();
                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                            JSONObject product = JSON.parseObject(configJson);
                            if (product != null && product.containsKey("network_timeout")) {
                                // The server value is in seconds and is stored in milliseconds:
                                // 150 becomes 150000.
                                PrefsHelper.putLong(
                                        "APP_SP_KEY_NETWORK_TIMEOUT",
                                        product.getIntValue("network_timeout") * 1000L);
                            }
                            if (product != null && product.containsKey("refresh_current_state_timer_period")) {
                                // Also seconds to milliseconds, 60 becomes 60000. Here the product
                                // is computed in int before being stored as long.
                                PrefsHelper.putLong(
                                        "APP_SP_KEY_REFRESH_CURRENT_STATE_TIMER_PERIOD",
                                        product.getIntValue("refresh_current_state_timer_period") * 1000);
                            }
                        }
                        // Runs even when the response is empty, so an unknown product is still
                        // queued for future prefetches.
                        rememberProductType(watchProduct);
                    }catch(JSONException e){
                        e.printStackTrace();
                        // Only JSON parse failures reach here, and the raw response body is sent
                        // to analytics for diagnosis.
                        MobclickAgent.reportError(context,request.response);
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    private void rememberProductType(String productType) {
        // Only products without a built-in config are recorded. The set is written back only when
        // a new entry is added, so repeated calls do not rewrite preferences.
        if (!productType.equals("HBX")
                && !productType.equals("D1")
                && !productType.equals("SF2")
                && !productType.equals("XSL")
                && !productType.equals("SF3")) {
            // 保存为特殊处理过的型号
            Set<String> config = PrefsHelper.getStringSet(
                    "APP_SP_KEY_PRODUCT_TYPE_SET",
                    new HashSet<String>()
            );
            if (!config.contains(productType)) {
                config.add(productType);
                PrefsHelper.putStringSet("APP_SP_KEY_PRODUCT_TYPE_SET", config);
            }
        }
    }

    // endregion ================预取配置================

    // region   ================预取定制配置================

    public void fetchCustomConfig(final WatchInfo currentWatch) {
        // currentWatch must be non-null. Its product type and id form the same file name that
        // readCustomConfigFile opens.
        final String fname = "cydetra_" + currentWatch.getProductType() + "_" + currentWatch.getId();
        final LongTimeoutRequest request = new LongTimeoutRequest();
        Map<String, String> params = new HashMap<>();
        params.put("factory", "cydetra");
        params.put("product", currentWatch.getProductType());
        params.put("watchid", currentWatch.getId());
        request.params = params;
        request.url = "https://api.watchcloud.example/watch/GetWatchConfigCustomize";
        request.method = OurRequest.ResRequestMethod.Get;
        request.listeners.add(new RequestCallback() {
            @Override
            public void onComplete() {
                applyResult(request);
                if (request.isFinished() && request.state == OurRequest.ResRequestState.Success) {
                    try{
                        // The application context from AppManager is used because this method
                        // receives no Context.
                        Context context = AppManager.getInstance().getContext();
                        JSONObject res = JSON.parseObject(request.response);
                        // An empty or null response means the watch has no custom config. Deleting
                        // the file makes every getter fall back to the product config.
                        if (res == null || res.isEmpty()) {
                            // 没有定制配置时删除本地文件
                            File file = new File(context.getFilesDir(),fname);
                            if (file.exists()) {
                                file.delete();
                            }
                        }else{
                            String configJson = res.getString("content");
                            File file = new File(context.getFilesDir(),fname);
                            if (!file.exists()) {
                                file.createNewFile();
                            }
                            // The content replaces the whole file, so keys dropped on the server
                            // disappear locally too.
                            FileOutputStream fileOutputStream = context.openFileOutput(file.getName(),0);
                            fileOutputStream.write(configJson.getBytes());
                            fileOutputStream.close();
                        }
                        // 通知观察者：定制配置更新
                        refreshSubject.onNext(0);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        AppManager.getInstance().getRequestManager().enqueue(request);
    }

    // endregion ================预取定制配置================
}
