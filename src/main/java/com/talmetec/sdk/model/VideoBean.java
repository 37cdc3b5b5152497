package com.talmetec.sdk.model;

import java.util.List;

/**
 * A plain mutable holder: every setter stores its argument as is, with no validation. Unset int
 * fields read 0 and unset references read null.
 */
public class VideoBean {
    private int index;
    private String name;
    private int count;
    private String url;
    private List<AdsBean> ads;

    public String getName() {
        return name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Keeps the caller's list reference, not a copy, so later changes to that list show through
     * getAds.
     */
    public void setAds(List<AdsBean> ads) {
        this.ads = ads;
    }

    public int getIndex() {
        return index;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public int getCount() {
        return count;
    }


    /**
     * Returns the stored list itself, or null if it was never set. A caller that modifies it
     * changes this bean's state.
     */
    public List<AdsBean> getAds() {
        return ads;
    }


    /**
     * Static nested, so an ad can be built without a VideoBean instance. Each ad carries its own
     * tracking entries and meta groups.
     */
    public static class AdsBean {

        /**
         * These fields are package-private, unlike the private fields of the other classes. Code
         * in com.talmetec.sdk.model can therefore read and write them directly, skipping the
         * setters.
         */
        String adKey;
        String adlogo;
        String adslotId;
        String adtext;
        int antiTag;
        int buyerId;
        int cpmBid;
        List<AdTracking> adTrackings;

        public String getAdKey() {
            return adKey;
        }

        public List<AdTracking> getAdTrackings() {
            return adTrackings;
        }

        public String getAdlogo() {
            return adlogo;
        }

        public String getAdslotId() {
            return adslotId;
        }

        public String getAdtext() {
            return adtext;
        }

        public int getAntiTag() {
            return antiTag;
        }

        public int getBuyerId() {
            return buyerId;
        }

        public int getCpmBid() {
            return cpmBid;
        }

        public List<MetaGroupBean> getMetaGroup() {
            return metaGroup;
        }

        /**
         * Declared after its getter. Placement has no effect on behaviour, because fields are
         * resolved by name across the whole class body.
         */
        List<MetaGroupBean> metaGroup;

        public void setAdKey(String adKey) {
            this.adKey = adKey;
        }

        public void setAdTrackings(List<AdTracking> adTrackings) {
            this.adTrackings = adTrackings;
        }

        public void setAdlogo(String adlogo) {
            this.adlogo = adlogo;
        }

        public void setAdslotId(String adslotId) {
            this.adslotId = adslotId;
        }

        public void setAdtext(String adtext) {
            this.adtext = adtext;
        }

        public void setAntiTag(int antiTag) {
            this.antiTag = antiTag;
        }

        public void setBuyerId(int buyerId) {
            this.buyerId = buyerId;
        }

        public void setCpmBid(int cpmBid) {
            this.cpmBid = cpmBid;
        }

        public void setMetaGroup(List<MetaGroupBean> metaGroup) {
            this.metaGroup = metaGroup;
        }

        /**
         * Static nested, so an AdTracking can be created without an AdsBean instance.
         */
        public static class AdTracking{
            String trackingEvent;
            String trackingUrl;

            public String getTrackingEvent() {
                return trackingEvent;
            }

            public String getTrackingUrl() {
                return trackingUrl;
            }

            public void setTrackingEvent(String trackingEvent) {
                this.trackingEvent = trackingEvent;
            }

            public void setTrackingUrl(String trackingUrl) {
                this.trackingUrl = trackingUrl;
            }
        }

        /**
         * Holds creative data for one ad. Int fields default to 0 when not set, so a width,
         * height, app size or duration of 0 may only mean the value was never supplied.
         */
        public static class MetaGroupBean {
            private String adTitle;
            private int adStyle;
            private String brandName;

            private List<String> descs;

            private List<String> imageUrl;
            private int appSize;
            private String packageName;
            private String strLinkUrl;

            private String deepLink;

            private List<String> iconUrls;


            private String downloadLink;
            private String creativeType;


            private int currentIndex;
            private int totalNum;
            private int materialWidth;
            private int materialHeight;
            private String videoUrl;
            private int videoDuration;
            private String interactionType;


            public String getAdTitle() {
                return adTitle;
            }

            public int getAdStyle() {
                return adStyle;
            }

            public int getAppSize() {
                return appSize;
            }

            /**
             * Tracking URL lists are returned as stored and may be null. Unlike several string
             * getters, no empty default is substituted, so check before iterating.
             */
            public List<String> getArrDownloadTrackUrl() {
                return arrDownloadTrackUrl;
            }

            public List<String> getArrDownloadedTrakUrl() {
                return arrDownloadedTrakUrl;
            }

            public List<String> getArrIntallTrackUrl() {
                return arrIntallTrackUrl;
            }

            public List<String> getArrIntalledTrackUrl() {
                return arrIntalledTrackUrl;
            }

            public List<String> getArrSkipTrackUrl() {
                return arrSkipTrackUrl;
            }

            public String getBrandName() {
                // Returns "" instead of null, so callers can use the brand name without a null
                // check. An unset value and an empty one look the same from here.
                return brandName == null ? "" : brandName;
            }

            public String getClickUrl() {
                // Follows the same null-to-"" rule as the brand name. The click, impression and
                // conversion keys, the deep link and the ad mark do too, while the other string
                // getters can still return null.
                return clickUrl == null ? "" : clickUrl;
            }

            public String getClick_key() {
                return click_key == null ? "" : click_key;
            }

            public String getConversion_key() {
                return conversion_key == null ? "" : conversion_key;
            }

            public String getCreativeType() {
                return creativeType;
            }

            public int getCurrentIndex() {
                return currentIndex;
            }

            public String getDeepLink() {
                return deepLink == null ? "" : deepLink;
            }

            public List<String> getDescs() {
                return descs;
            }

            public String getDownloadLink() {
                return downloadLink;
            }

            public List<String> getIconUrls() {
                return iconUrls;
            }

            public List<String> getImageUrl() {
                return imageUrl;
            }

            public String getImpression_key() {
                return impression_key == null ? "" : impression_key;
            }

            public String getInteractionType() {
                return interactionType;
            }

            public int getMaterialHeight() {
                return materialHeight;
            }

            public int getMaterialWidth() {
                return materialWidth;
            }

            public String getPackageName() {
                return packageName;
            }

            public String getStrLinkUrl() {
                return strLinkUrl;
            }

            public int getTotalNum() {
                return totalNum;
            }

            public int getVideoDuration() {
                return videoDuration;
            }

            public String getVideoUrl() {
                return videoUrl;
            }

            public List<String> getWinCNoticeUrls() {
                return winCNoticeUrls;
            }

            public List<String> getWinNoticeUrls() {
                return winNoticeUrls;
            }

            public void setAdTitle(String adTitle) {
                this.adTitle = adTitle;
            }

            public void setAdStyle(int adStyle) {
                this.adStyle = adStyle;
            }

            public void setAppSize(int appSize) {
                this.appSize = appSize;
            }

            public void setArrDownloadTrackUrl(List<String> arrDownloadTrackUrl) {
                this.arrDownloadTrackUrl = arrDownloadTrackUrl;
            }

            public void setArrDownloadedTrakUrl(List<String> arrDownloadedTrakUrl) {
                this.arrDownloadedTrakUrl = arrDownloadedTrakUrl;
            }

            public void setArrIntallTrackUrl(List<String> arrIntallTrackUrl) {
                this.arrIntallTrackUrl = arrIntallTrackUrl;
            }

            public void setArrIntalledTrackUrl(List<String> arrIntalledTrackUrl) {
                this.arrIntalledTrackUrl = arrIntalledTrackUrl;
            }

            public void setArrSkipTrackUrl(List<String> arrSkipTrackUrl) {
                this.arrSkipTrackUrl = arrSkipTrackUrl;
            }

            public void setBrandName(String brandName) {
                this.brandName = brandName;
            }

            public void setClickUrl(String clickUrl) {
                this.clickUrl = clickUrl;
            }

            public void setClick_key(String click_key) {
                this.click_key = click_key;
            }

            public void setConversion_key(String conversion_key) {
                this.conversion_key = conversion_key;
            }

            public void setCreativeType(String creativeType) {
                this.creativeType = creativeType;
            }

            public void setCurrentIndex(int currentIndex) {
                this.currentIndex = currentIndex;
            }

            public void setDeepLink(String deepLink) {
                this.deepLink = deepLink;
            }

            public void setDescs(List<String> descs) {
                this.descs = descs;
            }

            public void setDownloadLink(String downloadLink) {
                this.downloadLink = downloadLink;
            }

            public void setIconUrls(List<String> iconUrls) {
                this.iconUrls = iconUrls;
            }

            public void setImageUrl(List<String> imageUrl) {
                this.imageUrl = imageUrl;
            }

            public void setImpression_key(String impression_key) {
                this.impression_key = impression_key;
            }

            public void setInteractionType(String interactionType) {
                this.interactionType = interactionType;
            }

            public void setMaterialHeight(int materialHeight) {
                this.materialHeight = materialHeight;
            }

            public void setMaterialWidth(int materialWidth) {
                this.materialWidth = materialWidth;
            }

            public void setPackageName(String packageName) {
                this.packageName = packageName;
            }

            public void setStrLinkUrl(String strLinkUrl) {
                this.strLinkUrl = strLinkUrl;
            }

            public void setTotalNum(int totalNum) {
                this.totalNum = totalNum;
            }

            public void setVideoDuration(int videoDuration) {
                this.videoDuration = videoDuration;
            }

            public void setVideoUrl(String videoUrl) {
                this.videoUrl = videoUrl;
            }

            public void setWinCNoticeUrls(List<String> winCNoticeUrls) {
                this.winCNoticeUrls = winCNoticeUrls;
            }

            public void setWinNoticeUrls(List<String> winNoticeUrls) {
                this.winNoticeUrls = winNoticeUrls;
            }

            private String adMark;

            public String getAdMark() {
                // Maps null to "", like the key and link getters above.
                return adMark == null ? "" : adMark;
            }

            public void setAdMark(String adMark) {
                this.adMark = adMark;
            }

            /**
             * These fields are declared after the accessors that use them. Java allows this, since
             * a field declaration may follow the methods in the class body that read it.
             */
            private List<String> arrDownloadTrackUrl;
            private List<String> arrDownloadedTrakUrl;
            private List<String> arrIntallTrackUrl;
            private List<String> arrIntalledTrackUrl;
            private List<String> arrSkipTrackUrl;

            private String impression_key;
            private String click_key;
            private String conversion_key;
            private String clickUrl;
            private List<String> winCNoticeUrls;
            private List<String> winNoticeUrls;

        }
    }
}
