/*
 * Bean holding one product's feature configuration, filled by fastjson from the server's "result"
 * array, the saved copy of it, or the bundled asset. ProductUtils matches an entry to a watch by
 * factoryType, productType and versionPrefix. fastjson maps each JSON key to the setter with the
 * same property name, so renaming a setter changes which key is read. A key absent from the JSON
 * leaves a boolean false, an int 0 and a String null. The saved file holds the server's raw JSON
 * rather than re-serialized beans, so keys with no matching setter are kept there but not loaded
 * here.
 */
package com.obdalor.cn.productmanager;

import java.io.Serializable;

/**
 * ProductModel
 * 产品项目的功能配置
 * <p>
 * 按 【厂家】factoryType-【产品】productType-【版本】versionPrefix 匹配
 */

public class ProductModel implements Serializable {

    /**
     * Filled from the "id" key; it stays 0 when the key is absent.
     */
    private int id;
    /**
     * 厂商
     */
    private String factoryType;
    /**
     * 一级产品名字
     */
    private String productType;
    /**
     * 展示用的假一级产品名字
     */
    private String productTypeMock;
    /**
     * 展示用二级产品名字
     */
    private String showProductType;
    /**
     * 展示用 版本号字符串 固件编号
     */
    private String showFirmwareVersion;
    /**
     * 版本前缀，判断产品属于哪个版本
     */
    private String versionPrefix;
    /**
     * 版本描述
     */
    private String typeDesc;
    /**
     * 网络类型 sim
     */
    private String networkType;
    /**
     * 位置导航
     */
    private boolean positionNavi;
    /**
     * 学习
     */
    private boolean study;
    /**
     * 联系人数量
     */
    private int contactsCount;
    /**
     * 轨迹
     */
    private boolean track;
    /**
     * 电子围栏
     */
    private boolean fence;
    /**
     * 相册
     */
    private boolean album;
    /**
     * 省电模式
     */
    private boolean powerSaveMode;
    /**
     * 勿扰
     */
    private boolean noDisturb;
    /**
     * volte设置
     */
    private boolean volte;
    /**
     * 预留电量
     */
    private boolean reservedPower;
    /**
     * 数据控制
     */
    private boolean dataControl;
    /**
     * 是否是精准计步
     */
    private boolean accurateStep;
    /**
     * wifi设置
     */
    private boolean wifiSetting;
    /**
     * 是否支持使用统计（对应app中应用使用时间）
     */
    private boolean usageStatistics;
    /**
     * 上课禁用
     */
    private boolean classTime;
    /**
     * 闹钟提醒方式
     */
    private boolean alertMode;
    /**
     * 手表音量
     */
    private boolean watchVolume;
    /**
     * pad与手表时间校准
     */
    private boolean timeSwitching;
    /**
     * 聊天功能
     */
    private boolean chat;
    /**
     * 聊天支持图片
     */
    private boolean chatSupportImage;
    /**
     * 聊天支持文字
     */
    private boolean chatSupportText;
    /**
     * 离线地图
     */
    private boolean offlineMap;
    /**
     * 远程拍照
     */
    private boolean remoteTakePic;
    /**
     * 远程录音
     */
    private boolean remoteRecord;
    /**
     * 单向监听
     */
    private boolean singleListening;
    /**
     * 陌生号码监听
     */
    private boolean strangePhone;
    /**
     * 禁止关机
     */
    private boolean stopShutdown;
    /**
     * 自动监听
     */
    private boolean autoListening;
    /**
     * 支付宝
     */
    private boolean alipay;
    /**
     * 外呼定位
     */
    private boolean callPosition;
    /**
     * 图灵H5聊天
     */
    private boolean turingH5;
    /**
     * 机器人配置
     */
    private boolean hasRobot;
    /**
     * 是否有短视频配置
     */
    private boolean hasShortVideo;
    /**
     * 是否有视频通话配置
     */
    private boolean videoChat;
    /**
     * 视频监控配置
     */
    private boolean videoMonitor;
    /**
     * 网页帮助
     */
    private String helpUrl;
    /**
     * 网页协议
     */
    private String clauseUrl;
    /**
     * Kept as the raw string from the "add_time" key. The underscore in setAdd_time is what makes
     * fastjson match that key.
     */
    private String add_time;

    //-----------------------get&set----------------------------------

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * findProductModel compares this with equals against the requested factory type.
     * getCurrentProductModel always requests "cydetra".
     */
    public String getFactoryType() {
        return factoryType;
    }

    public void setFactoryType(String factoryType) {
        this.factoryType = factoryType;
    }

    /**
     * Must equal, case-sensitively, the product type reported in the current WatchInfo for this
     * entry to be chosen.
     */
    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    /**
     * isHbxenModel and isLoveMeModel both decide by comparing this value for exact equality.
     */
    public String getProductTypeMock() {
        return productTypeMock;
    }

    public void setProductTypeMock(String productTypeMock) {
        this.productTypeMock = productTypeMock;
    }

    public String getShowProductType() {
        return showProductType;
    }

    public void setShowProductType(String showProductType) {
        this.showProductType = showProductType;
    }

    public String getShowFirmwareVersion() {
        return showFirmwareVersion;
    }

    public void setShowFirmwareVersion(String showFirmwareVersion) {
        this.showFirmwareVersion = showFirmwareVersion;
    }

    /**
     * For a match, the device firmware version must start with this value. For example, the prefix
     * "AB_V" matches the firmware "AB_V1.3" but not "XAB_V1.3". isMftF1Model instead tests whether
     * the prefix contains a substring.
     */
    public String getVersionPrefix() {
        return versionPrefix;
    }

    public void setVersionPrefix(String versionPrefix) {
        this.versionPrefix = versionPrefix;
    }

    public String getTypeDesc() {
        return typeDesc;
    }

    public void setTypeDesc(String typeDesc) {
        this.typeDesc = typeDesc;
    }

    public String getNetworkType() {
        return networkType;
    }

    public void setNetworkType(String networkType) {
        this.networkType = networkType;
    }

    public boolean isPositionNavi() {
        return positionNavi;
    }

    public void setPositionNavi(boolean positionNavi) {
        this.positionNavi = positionNavi;
    }

    public boolean isStudy() {
        return study;
    }

    public void setStudy(boolean study) {
        this.study = study;
    }

    /**
     * Number of contacts as given in the data; it is 0 when the key is absent.
     */
    public int getContactsCount() {
        return contactsCount;
    }

    public void setContactsCount(int contactsCount) {
        this.contactsCount = contactsCount;
    }

    public boolean isTrack() {
        return track;
    }

    public void setTrack(boolean track) {
        this.track = track;
    }

    public boolean isFence() {
        return fence;
    }

    public void setFence(boolean fence) {
        this.fence = fence;
    }

    public boolean isAlbum() {
        return album;
    }

    public void setAlbum(boolean album) {
        this.album = album;
    }

    public boolean isPowerSaveMode() {
        return powerSaveMode;
    }

    public void setPowerSaveMode(boolean powerSaveMode) {
        this.powerSaveMode = powerSaveMode;
    }

    public boolean isNoDisturb() {
        return noDisturb;
    }

    public void setNoDisturb(boolean noDisturb) {
        this.noDisturb = noDisturb;
    }

    public boolean isVolte() {
        return volte;
    }

    public void setVolte(boolean volte) {
        this.volte = volte;
    }

    public boolean isReservedPower() {
        return reservedPower;
    }

    public void setReservedPower(boolean reservedPower) {
        this.reservedPower = reservedPower;
    }

    public boolean isDataControl() {
        return dataControl;
    }

    public void setDataControl(boolean dataControl) {
        this.dataControl = dataControl;
    }

    public boolean isAccurateStep() {
        return accurateStep;
    }

    public void setAccurateStep(boolean accurateStep) {
        this.accurateStep = accurateStep;
    }

    public boolean isWifiSetting() {
        return wifiSetting;
    }

    public void setWifiSetting(boolean wifiSetting) {
        this.wifiSetting = wifiSetting;
    }

    public boolean isUsageStatistics() {
        return usageStatistics;
    }

    public void setUsageStatistics(boolean usageStatistics) {
        this.usageStatistics = usageStatistics;
    }

    public boolean isClassTime() {
        return classTime;
    }

    public void setClassTime(boolean classTime) {
        this.classTime = classTime;
    }

    public boolean isAlertMode() {
        return alertMode;
    }

    public void setAlertMode(boolean alertMode) {
        this.alertMode = alertMode;
    }

    public boolean isWatchVolume() {
        return watchVolume;
    }

    public void setWatchVolume(boolean watchVolume) {
        this.watchVolume = watchVolume;
    }

    public boolean isTimeSwitching() {
        return timeSwitching;
    }

    public void setTimeSwitching(boolean timeSwitching) {
        this.timeSwitching = timeSwitching;
    }

    public boolean isChat() {
        return chat;
    }

    public void setChat(boolean chat) {
        this.chat = chat;
    }

    /**
     * The chat flags are stored independently, so nothing here sets chatSupportImage or
     * chatSupportText to false when chat is false.
     */
    public boolean isChatSupportImage() {
        return chatSupportImage;
    }

    public void setChatSupportImage(boolean chatSupportImage) {
        this.chatSupportImage = chatSupportImage;
    }

    public boolean isChatSupportText() {
        return chatSupportText;
    }

    public void setChatSupportText(boolean chatSupportText) {
        this.chatSupportText = chatSupportText;
    }

    public boolean isOfflineMap() {
        return offlineMap;
    }

    public void setOfflineMap(boolean offlineMap) {
        this.offlineMap = offlineMap;
    }

    public boolean isRemoteTakePic() {
        return remoteTakePic;
    }

    public void setRemoteTakePic(boolean remoteTakePic) {
        this.remoteTakePic = remoteTakePic;
    }

    public boolean isRemoteRecord() {
        return remoteRecord;
    }

    public void setRemoteRecord(boolean remoteRecord) {
        this.remoteRecord = remoteRecord;
    }

    public boolean isSingleListening() {
        return singleListening;
    }

    public void setSingleListening(boolean singleListening) {
        this.singleListening = singleListening;
    }

    public boolean isStrangePhone() {
        return strangePhone;
    }

    public void setStrangePhone(boolean strangePhone) {
        this.strangePhone = strangePhone;
    }

    public boolean isStopShutdown() {
        return stopShutdown;
    }

    public void setStopShutdown(boolean stopShutdown) {
        this.stopShutdown = stopShutdown;
    }

    public boolean isAutoListening() {
        return autoListening;
    }

    public void setAutoListening(boolean autoListening) {
        this.autoListening = autoListening;
    }

    public boolean isAlipay() {
        return alipay;
    }

    public void setAlipay(boolean alipay) {
        this.alipay = alipay;
    }

    public boolean isCallPosition() {
        return callPosition;
    }

    public void setCallPosition(boolean callPosition) {
        this.callPosition = callPosition;
    }

    public boolean isTuringH5() {
        return turingH5;
    }

    public void setTuringH5(boolean turingH5) {
        this.turingH5 = turingH5;
    }

    /**
     * fastjson drops the "is" prefix, so this getter and setHasRobot both map to the "hasRobot"
     * key.
     */
    public boolean isHasRobot() {
        return hasRobot;
    }

    public void setHasRobot(boolean hasRobot) {
        this.hasRobot = hasRobot;
    }

    /**
     * Like isHasRobot, this pair maps to the "hasShortVideo" key.
     */
    public boolean isHasShortVideo() {
        return hasShortVideo;
    }

    public void setHasShortVideo(boolean hasShortVideo) {
        this.hasShortVideo = hasShortVideo;
    }

    public boolean isVideoChat() {
        return videoChat;
    }

    public void setVideoChat(boolean videoChat) {
        this.videoChat = videoChat;
    }

    public boolean isVideoMonitor() {
        return videoMonitor;
    }

    public void setVideoMonitor(boolean videoMonitor) {
        this.videoMonitor = videoMonitor;
    }

    /**
     * Kept as a plain string with no format check; it is null when the key is absent.
     */
    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public String getClauseUrl() {
        return clauseUrl;
    }

    public void setClauseUrl(String clauseUrl) {
        this.clauseUrl = clauseUrl;
    }

    public String getAdd_time() {
        return add_time;
    }

    public void setAdd_time(String add_time) {
        this.add_time = add_time;
    }
}
