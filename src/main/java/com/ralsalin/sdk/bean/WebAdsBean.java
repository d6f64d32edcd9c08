package com.ralsalin.sdk.bean;

/**
 * The answer to a web or CPC ad's url: the markup to show.
 */
public class WebAdsBean {
    private String adm;

    public String getAdm() {
        return adm;
    }
}
