/*
 * Finds the configuration entry that matches a watch and answers model checks against it.
 * findProductModel searches ProductHelper's in-memory list. If that list is null or empty, it
 * reads the file saved by fetchProductList, and if that yields nothing, the bundled asset. The
 * file fallback goes through parseProductList, which also stores the result back into
 * ProductHelper, so later lookups skip the file. getCurrentProductModel feeds this lookup from the
 * current WatchInfo.
 */
package com.obdalor.cn.productmanager;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.obsalin.watch2.Iflytek.Framework.AppManager;
import com.obsalin.watch2.Iflytek.Model.WatchManager.WatchInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.List;

public class ProductUtils {

    /**
     * isKnownModelCode accepts only exact, case-sensitive matches against these codes.
     */
    public static final String[] MODEL_CODES = new String[]{
            "SHD-CWT-4MU-01-D",
            "SHD-CWT-4MU-01"
    };

    /**
     * Returns null when any argument is empty or when no entry matches. The list is scanned in
     * order and the first match wins, so a shorter version prefix earlier in the list hides a
     * longer one that appears later.
     */
    public static ProductModel findProductModel(String factoryType, String productType, String firmwareVersion) {

        if (TextUtils.isEmpty(factoryType) || TextUtils.isEmpty(productType) || TextUtils.isEmpty(firmwareVersion)) {
            return null;
        } else {
            List<ProductModel> productModelList = ProductHelper.getInstance().getProductModels();

            // Only a null or empty in-memory list triggers the fallbacks; a non-empty list without
            // a matching entry does not.
            if (null == productModelList || productModelList.size() <= 0) {
                Log.d("ProductFeaturesImpl", "getProductModel: productModelList1数据丢失了，继续读取本地");
                String originData = readFileText(ProductHelper.PROJECT_CATE_PATH);
                productModelList = parseProductList(originData);

                if (null == productModelList || productModelList.size() <= 0) {
                    Log.d("ProductFeaturesImpl", "getProductModel: 读取app内部备份配置");
                    // Unlike the file fallback, the asset list is used only for this call and is
                    // not stored in ProductHelper, so it is parsed again on every lookup that
                    // reaches this point.
                    productModelList = ProductHelper.getInstance().loadBackupProductList();
                }
            }

            if (null != productModelList) {
                for (int i = 0; i < productModelList.size(); i++) {
                    ProductModel productModel = productModelList.get(i);
                    // Null entries are skipped. Factory and product types must match exactly, and
                    // the firmware version must start with the entry's prefix.
                    if (null != productModel
                            && productModel.getFactoryType().equals(factoryType)
                            && productModel.getProductType().equals(productType)
                            && firmwareVersion.startsWith(productModel.getVersionPrefix())) {
                        return productModel;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Joins the lines with no separator, which drops the newline that saveToSdcard appends.
     * Returns "" when the file is missing; on an exception it returns whatever was read before the
     * error.
     */
    private static String readFileText(String filePath) {
        String fileContent = "";

        try {
            File file = new File(filePath);

            if (file.exists()) {
                InputStreamReader read = new InputStreamReader(new FileInputStream(file), "UTF-8");
                BufferedReader bufferedReader = new BufferedReader(read);

                String lineTxt;
                while ((lineTxt = bufferedReader.readLine()) != null) {
                    fileContent += lineTxt;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        return fileContent;
    }

    /**
     * Returns null for empty input without touching ProductHelper. Otherwise it stores the result
     * in ProductHelper before returning it, including null when parsing fails.
     */
    public static List<ProductModel> parseProductList(String str) {
        List<ProductModel> productList = null;
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        try {
            productList = JSON.parseArray(str, ProductModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ProductHelper.getInstance().setProductModels(productList);
        return productList;
    }

    /**
     * 获取当期model
     *
     * @return #ProductModel
     */
    public static ProductModel getCurrentProductModel() {
        ProductModel productModel = null;
        WatchInfo watchInfo = AppManager.getInstance().getWatchManagerModel().getCurrentWatchInfo();
        if (watchInfo != null) {
            // The factory type is fixed. A null firmware version becomes "", which
            // findProductModel treats as empty and answers with null.
            productModel = ProductUtils.findProductModel("cydetra", watchInfo.getProductType(), watchInfo.getFirmwareVersion() == null ? "" : watchInfo.getFirmwareVersion());
        }
        return productModel;
    }

    /**
     * 判断是否是假 HBX WatchEn
     */
    public static boolean isHbxenModel(ProductModel productModel) {
        // Checks the display-only mock product name; only the exact string "HBXEN" counts.
        return productModel != null && productModel.getProductTypeMock().equals("HBXEN");
    }

    /**
     * 判断是否是 love me 机型
     */
    public static boolean isLoveMeModel(ProductModel productModel) {
        return productModel != null && productModel.getProductTypeMock().equals("LOVE-ME");
    }

    /**
     * 判断是否是 MFTF1
     */
    public static boolean isMftF1Model(ProductModel productModel) {
        // Uses a substring test on the version prefix rather than equality, so any prefix
        // containing "MFT F1_V" counts.
        return productModel != null && productModel.getVersionPrefix().contains("MFT F1_V");
    }

    /**
     * 判断model code是否在已知列表中
     */
    public static boolean isKnownModelCode(String modelCode) {
        if (TextUtils.isEmpty(modelCode)) {
            return false;
        }
        for (int i = 0; i < MODEL_CODES.length; i++) {
            if (MODEL_CODES[i].equals(modelCode)) {
                return true;
            }
        }
        return false;
    }
}
