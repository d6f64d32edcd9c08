/*
 * Receives the ads parsed from the config, or null when none could be read.
 */
package com.ralsalin.sdk.callback;

import com.ralsalin.sdk.bean.AdsBean;

import java.util.List;

public interface AdsBeanCallback {
    void getResult(List<AdsBean> data);
}
