package com.ralsalin.sdk.bean;

/**
 * One ad of the config; the field names are the config's keys. html holds the markup fetched for
 * web and CPC ads and is never read from the config.
 */
public class AdsBean {
    private int child_cat;
    private String mediaKey;
    private String adUnitId;
    private String gAppId;
    private String admobKey;
    private String url;
    private String imgUrl;
    private String clickUrl;
    private transient String html;

    public int getChild_cat() {
        return child_cat;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getgAppId() {
        return gAppId;
    }

    public String getAdmobKey() {
        return admobKey;
    }

    public String getUrl() {
        return url;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public String getHtml() {
        return html;
    }

    public void setHtml(String html) {
        this.html = html;
    }
}
