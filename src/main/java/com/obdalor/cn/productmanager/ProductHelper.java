package com.obdalor.cn.productmanager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Framework.constants.StoragePaths;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ProductHelper {

    public final static String PROJECT_CATE_PATH = StoragePaths.appDataDir + "/projectCate.txt";
    public static ProductHelper instance = null;
    public List<ProductModel> productModels = new ArrayList<>();
    private boolean dataLoaded = false;

    private List<AdvertisingEntity> advertisements = null;

    public static synchronized ProductHelper getInstance() {
        if (instance == null) {
            instance = new ProductHelper();
        }
        return instance;
    }

    public String readAssetProductJson(Context context) {

        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("projectCate.json");
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (inputStream != null) {
            try {
                return StreamUtils.readStream(inputStream, "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static List<ProductModel> parseProductModels(String str) {
        return JSON.parseArray(str, ProductModel.class);
    }

    public List<ProductModel> loadBackupProductList() {
        String originData = readAssetProductJson(AppManager.getInstance().getContext());

        if (!TextUtils.isEmpty(originData)) {
            return parseProductModels(originData);
        }

        return null;
    }

    private void saveToSdcard(final String fileName, final String content) {
        Log.d("ProductHelper", "saveDataToSdcard: fileName==" + fileName);
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {

                    File file = new File(fileName);
                    if (!file.exists()) {
                        file.getParentFile().mkdirs();
                        file.createNewFile();
                    } else {
                        file.delete();
                        file.createNewFile();
                    }

                    FileWriter fileWritter = new FileWriter(file, true);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWritter);
                    bufferedWriter.write(content);
                    bufferedWriter.newLine();

                    bufferedWriter.close();
                    fileWritter.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * 拉取产品型号列表
     */
    public void fetchProductList(final OnFinishListener listener) {

        OkHttpClient okHttpClient = new OkHttpClient();
        // 请求接口
        Request request = new Request.Builder().url("http://products.example:8099/api/watchList/").get().build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                setProductModels(null);
                if (listener != null) {
                    listener.onFinish();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String originStr = response.body().string();

                if (TextUtils.isEmpty(originStr)) {
                    if (listener != null) {
                        listener.onFinish();
                    }
                    return;
                }

                try {
                    JSONObject jObject = JSON.parseObject(originStr);
                    JSONArray result = jObject.getJSONArray("result");
                    if (null != result && !result.isEmpty()) {
                        saveToSdcard(PROJECT_CATE_PATH, result.toJSONString());

                        if (productModels != null) {
                            productModels.clear();
                        } else {
                            productModels = new ArrayList<>();
                        }
                        productModels = JSONObject.parseArray(result.toJSONString(), ProductModel.class);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (listener != null) {
                    listener.onFinish();
                }
            }
        });
    }

    public List<ProductModel> getProductModels() {
        return productModels;
    }

    public void setProductModels(List<ProductModel> productModels) {
        this.productModels = productModels;
    }
}
