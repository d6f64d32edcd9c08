/*
 * Tests InterstitialAds under Robolectric against an in-process HTTP server on a free loopback
 * port. The server answers each path from BODIES, 404 when the path is absent, and records every
 * request URI in REQUESTS. setUp points the manifest server setting at it and resets the bodies.
 * Each test serves a config through newAds, drives preLoad, showInterstitial or pause, and polls
 * while idling the main looper, because results arrive from background threads. Listener calls are
 * recorded as strings such as "received" or "failed 103" and compared in order.
 */
package com.ralsalin.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ralsalin.sdk.callback.InterstitialAdListener;
import com.ralsalin.sdk.helper.Paran;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdsTest {
    /**
     * These are static because the server is built once per class; concurrent collections are used
     * because the server thread writes them while tests read them.
     */
    static final Map<String, byte[]> BODIES = new ConcurrentHashMap<>();
    static final List<String> REQUESTS = new CopyOnWriteArrayList<>();
    static String sServer;

    static {
        try {
            // Port 0 lets the system choose a free port, and backlog 0 takes the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                REQUESTS.add(exchange.getRequestURI().toString());
                byte[] body = BODIES.get(exchange.getRequestURI().getPath());
                // A length of -1 sends no body, so a zero-length entry answers 200 with an empty
                // body, which request turns into "".
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    if (body != null) out.write(body);
                }
            });
            server.start();
            // This base address replaces SERVER in the ad literals.
            sServer = "http://127.0.0.1:" + server.getAddress().getPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Listener calls can come from the executor thread, hence the copy-on-write list.
     */
    final InterstitialAdListener listener = new InterstitialAdListener() {
        @Override
        public void onReceivedAd() {
            events.add("received");
        }

        @Override
        public void onFailedToReceiveAd(int errorCode) {
            events.add("failed " + errorCode);
        }
    };
    Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Applied again before each test because some tests clear the server, and Paran keeps the
        // value in a static field until initialize reruns.
        setServer(sServer);
        BODIES.clear();
        REQUESTS.clear();
        // The report succeeds with an empty body by default; one test removes it to force a first
        // failure.
        BODIES.put("/report", new byte[0]);
        BODIES.put("/web", "{\"adm\": \"<b>web</b>\"}".getBytes());
        BODIES.put("/cpc", "{\"adm\": \"<b>cpc</b>\"}".getBytes());
        // The image is read through a relative path, so tests must run from the project root.
        BODIES.put("/ad.png", Files.readAllBytes(Paths.get("stubs/server/ad.png")));
    }

    void setServer(String server) {
        Bundle metaData = new Bundle();
        // Without the key, getString returns null and Paran stores no server.
        if (server != null) metaData.putString("PARAN_SERVER", server);
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        Paran.initialize(activity);
    }

    /** Serves a config of the given ads, with urls on the test server. */
    InterstitialAds newAds(String... ads) {
        BODIES.put("/config", ("[" + String.join(",", ads) + "]").replace("SERVER", sServer).getBytes());
        InterstitialAds interstitialAds = new InterstitialAds(activity);
        interstitialAds.setListener(listener);
        return interstitialAds;
    }

    /**
     * Ad literals, one per category, each carrying only the fields that category reads.
     */
    static final String WEB = "{child_cat: 1002, url: 'SERVER/web'}";
    static final String IMAGE = "{child_cat: 1003, imgUrl: 'SERVER/ad.png', clickUrl: 'https://example.com/'}";
    static final String ADMIXER = "{child_cat: 1001, mediaKey: 'media', adUnitId: 'unit'}";
    static final String ADMOB = "{child_cat: 1004, gAppId: 'app', admobKey: 'key'}";
    static final String CPC = "{child_cat: 1005, url: 'SERVER/cpc'}";

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 10 ms for up to 5 seconds. Each loop idles the main looper so posted
        // runnables and dialogs run, and the test fails with "timed out" when the deadline passes.
        for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    void waitForEvents(String... expected) throws Exception {
        // The wait ends at the expected count, then the lists are compared whole, so an extra or
        // out-of-order event fails.
        waitFor(() -> events.size() >= expected.length);
        assertEquals(Arrays.asList(expected), events);
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        // Depth-first search that checks the view itself first and returns the first match, or
        // null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** Waits for the ad dialog, checks that its close button dismisses it, and returns its view. */
    static View showDialogAndClose() throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View content = dialog.getWindow().getDecorView();
        // The close button is the only Button in the dialog, so the first Button found is it.
        find(content, Button.class).performClick();
        assertFalse(dialog.isShowing());
        return content;
    }

    static int countRequests(String prefix) {
        int count = 0;
        for (String request : REQUESTS) if (request.startsWith(prefix)) count++;
        return count;
    }

    /**
     * Set by initialize when initHelperJob calls it through reflection.
     */
    public static Context helperJobContext;

    /**
     * Public, static and taking one Context, as initHelperJob's reflective lookup requires.
     */
    public static void initialize(Context context) {
        helperJobContext = context;
    }

    @Test
    public void setUpFetchesConfigAndSendsDailyReportOnce() throws Exception {
        // Without a report body, the first report gets 404 and no day is stored.
        BODIES.remove("/report");
        newAds(IMAGE);
        // The adid must match what getGoogleAdId stored, which holds because that lookup runs
        // before the config request on the single executor.
        String query = "?pkg=" + activity.getPackageName() + "&adid="
                + AdvertisingIdClient.getAdvertisingIdInfo(activity).getId();
        String today = new SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        waitFor(() -> REQUESTS.size() >= 2);
        // Exactly two requests, in this order: the config, then the report carrying the date.
        assertEquals(Arrays.asList("/config" + query, "/report" + query + "&date=" + today), REQUESTS);

        BODIES.put("/report", new byte[0]);
        // Removing the config proves that later loads use the cached copy.
        BODIES.remove("/config");
        for (int i = 0; i < 2; i++) {
            InterstitialAds again = new InterstitialAds(activity);
            again.setListener(listener);
            again.preLoad();
            waitForEvents("received");
            events.clear();
            assertTrue(again.isLoaded());
        }
        // One failed report plus one successful one; the third instance skips because today is now
        // stored.
        assertEquals(2, countRequests("/report"));

        com.ralsalin.sdk.utils.Utils.initHelperJob(activity, getClass().getName(), "initialize");
        assertEquals(activity, helperJobContext);
    }

    @Test
    public void setUpWithoutServerSettingFailsPreLoadWith103() throws Exception {
        // With no server, the urls start with "null", nothing reaches the server, and preLoad
        // fails with 103.
        setServer(null);
        InterstitialAds ads = newAds(WEB);
        ads.preLoad();
        waitForEvents("failed 103");
        assertTrue(REQUESTS.isEmpty());
    }

    @Test
    public void webAdPreLoadsAndShowsItsMarkup() throws Exception {
        InterstitialAds ads = newAds(WEB);
        ads.preLoad();
        waitForEvents("received");
        assertTrue(ads.isLoaded());
        ads.showInterstitial();
        WebView webView = find(showDialogAndClose(), WebView.class);
        // The shadow records the data passed to loadDataWithBaseURL, which is the adm of the web
        // answer.
        assertEquals("<b>web</b>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        // Showing the ad uses it up, so nothing is loaded afterwards.
        assertFalse(ads.isLoaded());
    }

    @Test
    public void cpcAdShowsInOneStepWithoutPreLoad() throws Exception {
        InterstitialAds ads = newAds(CPC);
        // Without preLoad, showInterstitial fetches the CPC markup itself and reports received
        // before showing.
        ads.showInterstitial();
        WebView webView = find(showDialogAndClose(), WebView.class);
        assertEquals("<b>cpc</b>", shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertEquals(Arrays.asList("received"), events);
        assertFalse(ads.isLoaded());
    }

    @Test
    public void imageAdShowsImageAndOpensClickUrl() throws Exception {
        InterstitialAds ads = newAds(IMAGE);
        ads.preLoad();
        waitForEvents("received");
        assertTrue(ads.isLoaded());
        ads.showInterstitial();
        ImageView image = find(showDialogAndClose(), ImageView.class);
        // The bitmap arrives from the download thread, so the test waits for the drawable.
        waitFor(() -> image.getDrawable() != null);
        image.performClick();
        // The shadow records the started intent instead of opening a browser.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/", intent.getDataString());
    }

    @Test
    public void missingFieldsOrBadAnswersFailWith103() throws Exception {
        BODIES.put("/bad", "not json".getBytes());
        BODIES.put("/empty", "{\"adm\": \"\"}".getBytes());
        // Each of these fails at preLoad with 103: an empty url, a non-JSON answer, an empty adm,
        // an empty or missing AdMixer key, and an empty AdMob key.
        for (String ad : new String[]{"{child_cat: 1002, url: ''}", "{child_cat: 1005, url: 'SERVER/bad'}",
                "{child_cat: 1002, url: 'SERVER/empty'}", "{child_cat: 1001, mediaKey: '', adUnitId: 'unit'}",
                "{child_cat: 1001, mediaKey: 'media'}", "{child_cat: 1004, gAppId: 'app', admobKey: ''}"}) {
            events.clear();
            newAds(ad).preLoad();
            waitForEvents("failed 103");
        }
        // Image ads with an empty imgUrl or no clickUrl report received, then 103 on show, and no
        // dialog ever opens.
        for (String ad : new String[]{"{child_cat: 1003, imgUrl: '', clickUrl: 'c'}", "{child_cat: 1003, imgUrl: 'i'}"}) {
            events.clear();
            newAds(ad).showInterstitial();
            waitForEvents("received", "failed 103");
        }
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void adMixerAdPreLoadsShowsAndIsDropped() throws Exception {
        InterstitialAds ads = newAds(ADMIXER);
        ads.preLoad();
        waitForEvents("received");
        assertTrue(ads.isLoaded());
        ads.showInterstitial();
        assertFalse(ads.isLoaded());
        // The AdMixer class logs "shown" under its tag, and exactly one such line is expected.
        assertEquals(1, ShadowLog.getLogsForTag("AdMixerStandIn").stream().filter(l -> l.msg.startsWith("shown")).count());
    }

    @Test
    public void pauseStopsAndDropsTheAdMixerAd() throws Exception {
        InterstitialAds ads = newAds(ADMIXER);
        ads.preLoad();
        waitForEvents("received");
        ads.pause();
        assertFalse(ads.isLoaded());
        // Log index 0 is the "loaded" line, so the pause must be the very next entry.
        assertEquals("paused media/unit", ShadowLog.getLogsForTag("AdMixerStandIn").get(1).msg);
    }

    @Test
    public void adMobAdPreLoadsAndShowsAlsoWhenAskedBeforeArrival() throws Exception {
        InterstitialAds ads = newAds(ADMOB, IMAGE);
        ads.preLoad();
        waitForEvents("received");
        assertTrue(ads.isLoaded());
        ads.showInterstitial();
        assertFalse(ads.isLoaded());
        // Asking with nothing loaded loads again and shows once the ad arrives, which gives the
        // second received and the second shown.
        ads.showInterstitial();
        waitForEvents("received", "received");
        assertEquals(2, ShadowLog.getLogsForTag("AdMobStandIn").stream().filter(l -> l.msg.startsWith("shown")).count());
        // With the AdMob ad shown, the next preLoad takes the image ad.
        assertEquals("1003", preLoadPick(ads));
    }

    /** Which ad each preLoad took, by category and url. */
    String preLoadPick(InterstitialAds ads) throws Exception {
        events.clear();
        ads.preLoad();
        waitForEvents("received");
        // Each pick is written as the category plus the url path, for example "1002/web"; ads
        // without a url give just "1003".
        return ads.mAdBean.getChild_cat() + (ads.mAdBean.getUrl() == null ? "" : ads.mAdBean.getUrl().replace(sServer, ""));
    }

    @Test
    public void categoriesRotateAcrossLoadsAndResetDaily() throws Exception {
        // This second 1002 ad points at /cpc, so picking it would read "1002/cpc".
        String secondWeb = "{child_cat: 1002, url: 'SERVER/cpc'}";
        InterstitialAds ads = newAds(WEB, IMAGE, CPC, secondWeb);
        List<String> picks = Arrays.asList(preLoadPick(ads), preLoadPick(ads), preLoadPick(ads));
        // The first three preLoads pick 1002, then 1003 twice.
        assertEquals(Arrays.asList("1002/web", "1003", "1003"), picks);
        ads.showInterstitial();
        // After a show, the rotation moves to 1005, then back to the first 1002 ad; secondWeb is
        // not picked.
        assertEquals(Arrays.asList("1005/cpc", "1002/web"), Arrays.asList(preLoadPick(ads), preLoadPick(ads)));
        // A new instance continues from the stored job map, so the rotation state lives in
        // preferences.
        assertEquals("1003", preLoadPick(newAds(WEB, IMAGE, CPC, secondWeb)));
        // An old clear date makes dailyClear drop the job map and the config, so the rotation
        // restarts at 1002/web.
        activity.getSharedPreferences("paran_sdk", 0).edit().putString("clear_date", "20000101").apply();
        assertEquals("1002/web", preLoadPick(newAds(WEB, IMAGE, CPC, secondWeb)));
    }
}
