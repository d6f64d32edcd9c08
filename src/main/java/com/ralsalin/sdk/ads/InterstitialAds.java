/*
 * Manages one interstitial ad slot for an activity. It picks an ad config from a fetched list,
 * loads it by category, and shows it either at once or after a preload. Configs come from
 * Utils.initAdsJson and are cached in mAdBeanList. getAdJob rotates through categories using a job
 * map persisted through Utils, and the chosen entry stays in mAdBean until isShowed marks it
 * spent. Category 1001 uses the AdMixer SDK, 1004 the AdMob SDK, 1002 and 1005 fetch HTML into the
 * bean, and 1003 shows an image dialog. Callers set a listener and call preLoad then
 * showInterstitial, or showInterstitial alone, while isLoaded reports readiness of the current
 * choice.
 */
package com.ralsalin.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.webkit.WebView;

import com.admixer.ads.InterstitialAd;
import com.google.android.gms.ads.AdRequest;
import com.ralsalin.sdk.base.BaseAds;
import com.ralsalin.sdk.bean.AdsBean;
import com.ralsalin.sdk.bean.WebAdsBean;
import com.ralsalin.sdk.callback.AdsBeanCallback;
import com.ralsalin.sdk.callback.InternalAdListener;
import com.ralsalin.sdk.callback.InterstitialAdListener;
import com.ralsalin.sdk.callback.RequestCallback;
import com.ralsalin.sdk.helper.Paran;
import com.ralsalin.sdk.utils.NLog;
import com.ralsalin.sdk.utils.Utils;

import java.util.HashMap;
import java.util.List;

public class InterstitialAds extends BaseAds {
    /**
     * Used as the context for setup, SDK objects and dialogs, and to post work to the UI thread.
     */
    Activity mActivity;
    private InterstitialAd mInterstitialAd;//Interstitial Ads
    private InterstitialAdListener mAdListener;//callback
    /**
     * The currently chosen config, where null means the next initAds call must pick or fetch one;
     * web and CPC paths also store fetched HTML into it.
     */
    AdsBean mAdBean;
    private InterstitialDialogView mInterstitialDialogView;

    /**
     * When true, an AdMob load that completes shows the ad at once; preLoad clears it, and the
     * show paths set it.
     */
    private boolean isShowNow = false;
    private com.google.android.gms.ads.InterstitialAd mAdMobInterstitialAd;

    /**
     * Set once an ad of the current choice has been shown, started or requested for display;
     * initAds then drops mAdBean so the next request rotates to another category.
     */
    private boolean isShowed = false;

    /**
     * Config list cached from the last successful fetch, so the network fetch in initAds runs only
     * while it is null or empty.
     */
    List<AdsBean> mAdBeanList;

    public InterstitialAds(Activity activity) {
        try {
            mActivity = activity;
            Utils.getGoogleAdId(activity);
            Utils.initHelperJob(mActivity, "com.gttv.sdk.jobs.StartTask", "initialize");
            initJson(mActivity);
            Paran.initialize(mActivity);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // On Android 9 and later, gives this process's WebView data its own directory
                // suffix; the platform accepts this only before the first WebView in the process
                // is created, and any exception here is ignored along with the rest of the setup.
                WebView.setDataDirectorySuffix("paraninters");
            }
        } catch (Exception e) {

        }
    }

    /**
     * Handle error loading ad event.
     */
    final void failedToReceivedAd(int errorCode) {
        // Both SDK instances are dropped so the next showInterstitial builds a fresh one instead
        // of reusing a failed object.
        mInterstitialAd = null;
        if (mAdMobInterstitialAd != null) {
            mAdMobInterstitialAd = null;
        }
        if (mAdListener == null) return;
        mAdListener.onFailedToReceiveAd(errorCode);
    }

    /**
     * Picks the first ad whose category has not been served yet in the stored job map;
     * once every category was served, the map is reset and the lookup runs once more.
     */
    final AdsBean getAdJob(List<AdsBean> list, boolean isloop) {
        // Stays null, and is returned as null, only when the list is empty or an exception occurs
        // before the loop assigns an entry.
        AdsBean backAds = null;
        try {
            boolean gotJob = false;
            HashMap jobMap = Utils.json2InterstitialMap(mActivity, "CONSTANT_PARAN_INTERSTITIAL_JOB_MAP");
            for (int i = 0; i < list.size(); i++) {
                backAds = list.get(i);
                // With an empty map the first list entry is taken, recorded as served and
                // persisted.
                if (jobMap.size() == 0) {
                    jobMap.put("" + backAds.getChild_cat(), true);
                    gotJob = true;
                    Utils.interstialMap2Json(mActivity, jobMap, "CONSTANT_PARAN_INTERSTITIAL_JOB_MAP");
                    break;
                } else {
                    String key = "" + backAds.getChild_cat();
                    boolean isDone = false;
                    try {
                        // A key that is not in the map yields null, and unboxing that throws; the
                        // catch leaves isDone false, so an unseen category is picked.
                        isDone = (Boolean) jobMap.get(key);
                    } catch (Exception e) {

                    }
                    NLog.i("==>" + key + " " + isDone);
                    if (isDone) {
                        continue;
                    } else {
                        jobMap.put(key, true);
                        gotJob = true;
                        Utils.interstialMap2Json(mActivity, jobMap, "CONSTANT_PARAN_INTERSTITIAL_JOB_MAP");
                        break;
                    }
                }
            }
            // Example: with list categories 1001 and 1004 and map {1001:true, 1004:true}, the loop
            // finds nothing and leaves backAds at the last entry. The stored map is reset, and the
            // recursive call, whose isloop false prevents further recursion, picks again. If that
            // pass also finds nothing, the last entry is still returned.
            if (!gotJob && isloop) {
                Utils.interstialMap2Json(mActivity, null, "CONSTANT_PARAN_INTERSTITIAL_JOB_MAP");
                backAds = getAdJob(list, false);
            }
            return backAds;
        } catch (Exception e) {
        }
        return backAds;
    }

    /**
     * Load admixer interstitial ad
     */
    final void initAdMixer(final boolean isLoad) {
        try {
            if (mAdBean == null) {
                failedToReceivedAd(103);
                return;
            }
            // A missing or empty media key or unit id fails with code 103 before any SDK object is
            // made.
            if (mAdBean.getMediaKey() == null || mAdBean.getMediaKey().equalsIgnoreCase("")
                    || mAdBean.getAdUnitId() == null || mAdBean.getAdUnitId().equalsIgnoreCase("")) {
                failedToReceivedAd(103);
                return;
            }
            mInterstitialAd = initInterstitialAdMixer(mActivity, new InternalAdListener() {
                @Override
                public void onFailedToReceiveAd(int errorCode) {
                    mInterstitialAd = null;
                    if (mAdListener == null) return;
                    mAdListener.onFailedToReceiveAd(errorCode);
                }

                @Override
                public void onReceivedAd() {
                    if (mAdListener == null) return;
                    mAdListener.onReceivedAd();
                }

                @Override
                public void onClosed() {
                }

                @Override
                public void onShown() {
                    // Once shown, the instance is dropped so a later show creates a new one rather
                    // than reusing it.
                    mInterstitialAd = null;
                }

            }, mAdBean.getMediaKey(), mAdBean.getAdUnitId(), mAdBean.getgAppId());
            // A null result from the inherited factory method is reported as code 500.
            if (mInterstitialAd == null) {
                NLog.i("interstitialAd null 1");
                failedToReceivedAd(500);
                return;
            }
            // Preload only loads; show mode calls startInterstitial and marks the choice spent.
            if (isLoad) {
                mInterstitialAd.loadInterstitial();
            } else {
                mInterstitialAd.startInterstitial();
                isShowed = true;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Load admob
     *
     * @param isLoad Whether preloaded
     */
    final void initAdMob(boolean isLoad) {
        try {
            if (mAdBean == null) {
                failedToReceivedAd(103);
                return;
            }
            if (mAdBean.getAdmobKey() == null || mAdBean.getAdmobKey().equalsIgnoreCase("")) {
                failedToReceivedAd(103);
                return;
            }
            mAdMobInterstitialAd = null;
            mAdMobInterstitialAd = initInterstitialAdMob(mActivity, new InterstitialAdListener() {
                @Override
                public void onFailedToReceiveAd(int errorCode) {
                    mAdMobInterstitialAd = null;
                    if (mAdListener == null) return;
                    mAdListener.onFailedToReceiveAd(errorCode);
                }

                @Override
                public void onReceivedAd() {
                    // In show mode the ad is displayed as soon as it arrives, before the listener
                    // is told.
                    if (isShowNow) {
                        if (mAdMobInterstitialAd != null) {
                            mAdMobInterstitialAd.show();
                        }
                    }
                    if (mAdListener == null) return;
                    mAdListener.onReceivedAd();
                }

            }, mAdBean.getgAppId(), mAdBean.getAdmobKey());
            if (mAdMobInterstitialAd == null) {
                NLog.i("interstitialAd null 4");
                failedToReceivedAd(500);
                return;
            }
            // isShowNow is set after the SDK object exists and before loadAd, so the received
            // callback sees the mode of this request.
            isShowNow = !isLoad;
            NLog.i("isShow:" + isShowNow);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdMobInterstitialAd.loadAd(adRequest);
            // Only show mode marks the choice spent; a preloaded AdMob ad keeps mAdBean for the
            // later showInterstitial.
            if (isShowNow) isShowed = true;
        } catch (Exception e) {
        }
    }

    /**
     * Chooses a config and dispatches it by category on the UI thread. When no usable config
     * exists, it fetches the list and calls itself again. isLoad true means preload only, and
     * false means show once ready.
     */
    private void initAds(final Context context, final int delayTime, final boolean isLoad) {
        try {
            // After any ad was shown, the current choice is dropped so a new one is picked; an
            // unshown choice is kept. If the list is missing or yields nothing, the code falls
            // through and fetches the config again.
            if (isShowed) mAdBean = null;
            NLog.i("showed:" + isShowed);
            // isShowed is reset with each new pick, so it only ever tracks the current choice.
            if (mAdBean == null && mAdBeanList != null && mAdBeanList.size() > 0) {
                mAdBean = getAdJob(mAdBeanList, true);
                isShowed = false;
            }
            if (mAdBean != null) {
                // Dispatch runs on the UI thread, where dialogs and SDK views are created.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (mAdBean.getChild_cat() == 1001) {
                                initAdMixer(isLoad);
                            } else if (mAdBean.getChild_cat() == 1002) {
                                initWebAds(isLoad);
                            } else if (mAdBean.getChild_cat() == 1003) {
                                // Image ads need no fetch, so success is reported at once, and the
                                // dialog opens only in show mode.
                                receivedAd();
                                if (!isLoad) {
                                    initImgAds();
                                }
                            } else if (mAdBean.getChild_cat() == 1004) {
                                initAdMob(isLoad);
                            } else if (mAdBean.getChild_cat() == 1005) {
                                initCPCAds(isLoad);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
                return;
            }
            Utils.initAdsJson(context, new AdsBeanCallback() {
                @Override
                public void getResult(List<AdsBean> data) {
                    // A null or empty fetch result ends with code 103 and leaves mAdBeanList as it
                    // was.
                    if (data == null || data.size() == 0) {
                        failedToReceivedAd(103);
                        return;
                    }
                    mAdBeanList = data;
                    // The recursive call now sees a non-empty list and takes the dispatch branch
                    // whenever getAdJob returns an entry.
                    initAds(context, delayTime, isLoad);
                }
            });
        } catch (Exception e) {
            failedToReceivedAd(500);
        }

    }

    /**
     * Fetches the bean's URL, expects JSON whose adm field holds HTML, stores that HTML in mAdBean
     * and reports success. In show mode the dialog is opened on the UI thread. Invalid JSON, a
     * null parse or an empty adm fail with 103, and exceptions in the callback fail with 500.
     */
    final void initCPCAds(final boolean isLoad) {
        try {
            if (mAdBean == null) {
                failedToReceivedAd(103);
                return;
            }
            if (mAdBean.getUrl() == null || mAdBean.getUrl().equalsIgnoreCase("")) {
                failedToReceivedAd(103);
                return;
            }
            Utils.requestAd(mActivity, mAdBean.getUrl(), new RequestCallback() {
                @Override
                public void getResult(String data) {
                    try {
                        if (!Utils.isJsonValid(data)) {
                            failedToReceivedAd(103);
                            return;
                        }
                        WebAdsBean adsBean = (WebAdsBean) Utils.getObject(data, WebAdsBean.class);
                        if (adsBean == null) {
                            failedToReceivedAd(103);
                            return;
                        }
                        if (adsBean.getAdm() == null || adsBean.getAdm().equalsIgnoreCase("")) {
                            failedToReceivedAd(103);
                            return;
                        }
                        mAdBean.setHtml(adsBean.getAdm());
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (!isLoad) {
                                    showInterstitialDialog(mAdBean);
                                }
                            }
                        });
                        // Success is reported once the dialog is posted, and runOnUiThread may run
                        // it later than this call.
                        receivedAd();
                    } catch (Exception e) {
                        failedToReceivedAd(500);
                        e.printStackTrace();
                    }
                }
            });
            // isShowed is set right after the request is issued, in preload mode as well, so the
            // next initAds call picks a new config.
            isShowed = true;
        } catch (Exception e) {
        }

    }

    /**
     * Shows the image dialog straight from the config, which needs non-empty image and click URLs
     * or else fails with 103.
     */
    final void initImgAds() {
        if (mAdBean == null) {
            failedToReceivedAd(103);
            return;
        }
        if (mAdBean.getImgUrl() == null || mAdBean.getImgUrl().equalsIgnoreCase("")
                || mAdBean.getClickUrl() == null || mAdBean.getClickUrl().equalsIgnoreCase("")) {
            failedToReceivedAd(103);
            return;
        }
        showInterstitialDialog(mAdBean);
        isShowed = true;
    }

    /**
     * Runs the Utils setup calls in order; an exception skips the remaining calls and is ignored.
     */
    private void initJson(Activity activity) {
        try {
            Utils.dailyClear(activity);
            Utils.getJson(activity);
            Utils.requestDailyReport(activity);
        } catch (Exception e) {
        }
    }

    /**
     * Follows the same flow as initCPCAds, and also logs the fetched HTML.
     */
    final void initWebAds(boolean isLoad) {
        try {
            if (mAdBean == null) {
                failedToReceivedAd(103);
                return;
            }
            if (mAdBean.getUrl() == null || mAdBean.getUrl().equalsIgnoreCase("")) {
                failedToReceivedAd(103);
                return;
            }
            Utils.requestAd(mActivity, mAdBean.getUrl(), new RequestCallback() {
                @Override
                public void getResult(String data) {
                    try {
                        if (!Utils.isJsonValid(data)) {
                            failedToReceivedAd(103);
                            return;
                        }
                        WebAdsBean adsBean = (WebAdsBean) Utils.getObject(data, WebAdsBean.class);
                        if (adsBean == null) {
                            failedToReceivedAd(103);
                            return;
                        }
                        if (adsBean.getAdm() == null || adsBean.getAdm().equalsIgnoreCase("")) {
                            failedToReceivedAd(103);
                            return;
                        }
                        NLog.i("html:" + adsBean.getAdm());
                        mAdBean.setHtml(adsBean.getAdm());
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isLoad) {
                                    showInterstitialDialog(mAdBean);
                                }
                            }
                        });
                        receivedAd();
                    } catch (Exception e) {
                        failedToReceivedAd(500);
                        e.printStackTrace();
                    }
                }
            });
            // As in initCPCAds, the choice is marked spent as soon as the request is issued.
            isShowed = true;
        } catch (Exception e) {
        }
    }

    /**
     * Handle event of ad loaded successfully.
     */
    final void receivedAd() {
        if (mAdListener == null) return;
        mAdListener.onReceivedAd();
    }

    /**
     * Opens the dialog with the listener that is current at that moment; a null bean fails with
     * 103 and any exception with 500.
     */
    private void showInterstitialDialog(AdsBean adsBean) {
        try {
            if (adsBean == null) {
                failedToReceivedAd(103);
                return;
            }
            mInterstitialDialogView = new InterstitialDialogView(mActivity, adsBean, mAdListener);
            mInterstitialDialogView.show();
            // Blanking the HTML after showing makes isLoaded false for web and CPC ads, so the
            // next showInterstitial fetches again.
            adsBean.setHtml("");
        } catch (Exception e) {
            e.printStackTrace();
            failedToReceivedAd(500);
        }
    }

    /**
     * Judges readiness only for the current choice: SDK state for AdMixer and AdMob, non-empty
     * HTML for web and CPC, and non-empty URLs for images. With no choice or an unknown category,
     * the result is false.
     */
    public boolean isLoaded() {
        try {
            boolean isLoaded = false;
            if (mAdBean != null) {
                if (mAdBean.getChild_cat() == 1001) {//admixer
                    if (mInterstitialAd != null && mInterstitialAd.hasInterstitial) isLoaded = true;
                } else if (mAdBean.getChild_cat() == 1002) {//web
                    String html = mAdBean.getHtml();
                    if (html == null || html.equalsIgnoreCase("")) {
                        isLoaded = false;
                    } else {
                        isLoaded = true;
                    }
                } else if (mAdBean.getChild_cat() == 1003) {//images
                    String imgUrl = mAdBean.getImgUrl();
                    String clickUrl = mAdBean.getClickUrl();
                    if (imgUrl == null || imgUrl.equalsIgnoreCase("")
                            || clickUrl == null || clickUrl.equalsIgnoreCase("")) {
                        isLoaded = false;
                    } else {
                        isLoaded = true;
                    }
                } else if (mAdBean.getChild_cat() == 1004) {//admob
                    if (mAdMobInterstitialAd != null && mAdMobInterstitialAd.isLoaded()) isLoaded = true;
                } else if (mAdBean.getChild_cat() == 1005) {
                    String html = mAdBean.getHtml();
                    if (html == null || html.equalsIgnoreCase("")) {
                        isLoaded = false;
                    } else {
                        isLoaded = true;
                    }

                }
            }
            return isLoaded;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Pause current Interstitial activity
     */
    public void pause() {
        // With no choice made there is nothing to pause.
        if (mAdBean == null) return;
        try {
            if (mInterstitialAd != null) {
                mInterstitialAd.onPause();
                // The AdMixer instance is dropped after pausing, so the next show creates a new
                // one.
                mInterstitialAd = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load ads
     */
    public void preLoad() {
        try {
            // Clearing isShowNow keeps a pending AdMob reload from showing itself once this
            // preload starts.
            isShowNow = false;
            initAds(mActivity, 10, true);
        } catch (Exception e) {
            failedToReceivedAd(500);
        }
    }

    /**
     * add ad callback
     */
    public void setListener(InterstitialAdListener listener) {
        // Callbacks that fire with no listener set are silently dropped.
        this.mAdListener = listener;
    }

    /**
     * show ads
     */
    public void showInterstitial() {
        try {
            // Without a choice, the whole pick-and-show path runs in show mode.
            if (mAdBean == null) {
                initAds(mActivity, 10, false);
            } else {
                if (mAdBean.getChild_cat() == 1001) {//admixer
                    if (mInterstitialAd != null) {
                        // An AdMixer ad that has already loaded is shown directly; otherwise
                        // startInterstitial is called.
                        if (mInterstitialAd.hasInterstitial) {
                            NLog.i("start inters has....");
                            mInterstitialAd.showInterstitial();
                        } else {
                            mInterstitialAd.startInterstitial();
                        }
                        isShowed = true;
                    } else {
                        initAdMixer(false);
                    }
                } else if (mAdBean.getChild_cat() == 1002) {//web
                    // Preloaded HTML is shown from the bean; without it, the fetch runs in show
                    // mode.
                    if (mAdBean.getHtml() != null && !mAdBean.getHtml().equalsIgnoreCase("")) {
                        showInterstitialDialog(mAdBean);
                    } else {
                        initWebAds(false);
                    }
                } else if (mAdBean.getChild_cat() == 1003) {//images
                    initImgAds();
                } else if (mAdBean.getChild_cat() == 1004) {//admob
                    if (mAdMobInterstitialAd != null) {
                        if (mAdMobInterstitialAd.isLoaded()) {
                            mAdMobInterstitialAd.show();
                        } else {
                            // When the AdMob object exists but has not loaded, isShowNow makes the
                            // received callback show the ad when this new load completes.
                            isShowNow = true;
                            AdRequest adRequest = new AdRequest.Builder().build();
                            mAdMobInterstitialAd.loadAd(adRequest);
                        }
                        // The choice is marked spent here even when the ad has not appeared yet.
                        isShowed = true;
                    } else {
                        initAdMob(false);
                    }
                } else if (mAdBean.getChild_cat() == 1005) {//Cpc
                    // CPC ads reuse preloaded HTML in the same way as web ads.
                    if (mAdBean.getHtml() != null && !mAdBean.getHtml().equalsIgnoreCase("")) {
                        showInterstitialDialog(mAdBean);
                    } else {
                        initCPCAds(false);
                    }
                }
            }
        } catch (Exception e) {
            failedToReceivedAd(500);
        }
    }
}
