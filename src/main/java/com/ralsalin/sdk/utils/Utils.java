/*
 * Sends the SDK's GET requests to the server named in the manifest meta-data. It keeps its state
 * in the private "paran_sdk" preferences: the advertising id, the cached config, the map of served
 * categories, and the days of the last clear and the last report. Because every queued task shares
 * one executor, call order matters. For example, getGoogleAdId queued before getJson makes the
 * config request carry the stored adid, while the reverse order sends an empty adid.
 */
package com.ralsalin.sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.ralsalin.sdk.bean.AdsBean;
import com.ralsalin.sdk.callback.AdsBeanCallback;
import com.ralsalin.sdk.callback.RequestCallback;
import com.ralsalin.sdk.helper.Paran;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The SDK's requests and stored state. Requests run one after another on one background thread,
 * and their callbacks come back on it.
 */
public class Utils {
    /**
     * Because there is only one thread, a slow request holds back every task queued after it.
     */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("paran_sdk", Context.MODE_PRIVATE);
    }

    private static String getToday() {
        // Days are compared as plain yyyyMMdd strings in the local time zone, so equal strings
        // mean the same calendar day.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static String getServerUrl(Context context, String path) {
        // With no server set, the url begins with "null", new URL rejects it for lacking a
        // protocol, and request returns null. The adid stays empty until getGoogleAdId has stored
        // one.
        return Paran.getServer(context) + path + "?pkg=" + context.getPackageName()
                + "&adid=" + getPrefs(context).getString("adid", "");
    }

    /**
     * GET the url; the body on 200, else null.
     */
    private static String request(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200, 404 included, counts as failure and no body is read.
                if (connection.getResponseCode() != 200) return null;
                // The delimiter "\\A" matches only at the start of input, so next returns the
                // whole body as one token. An empty body has no token, which gives "" rather than
                // null, so an empty 200 still counts as success.
                Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            } finally {
                // The finally block disconnects even on the early non-200 return.
                connection.disconnect();
            }
        } catch (Exception e) {
            // Network errors and bad urls both end here, so callers see the same null as for a
            // non-200 answer.
            NLog.i("request failed: " + url);
            return null;
        }
    }

    private static String fetchJson(Context context) {
        String data = request(getServerUrl(context, "/config"));
        // Only a JSON object or array is cached; a null or non-JSON answer is returned without
        // being stored, so the next initAdsJson fetches again.
        if (isJsonValid(data)) getPrefs(context).edit().putString("config", data).apply();
        return data;
    }

    public static void getGoogleAdId(final Context context) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The lookup blocks, which is why it runs on the executor; if it fails, the
                    // previously stored adid, or none, is kept.
                    String id = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                    getPrefs(context).edit().putString("adid", id).apply();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Calls the static methodName(Context) of a companion SDK's class; an absent SDK is skipped.
     */
    public static void initHelperJob(Context context, String className, String methodName) {
        try {
            // invoke with a null target only works for a static method taking exactly one Context.
            Class.forName(className).getMethod(methodName, Context.class).invoke(null, context);
        } catch (Exception e) {
            // A missing class, a missing method or an exception thrown inside the method all end
            // in this same log line.
            NLog.i("no helper job " + className);
        }
    }

    /**
     * On a new day, drops the stored job map and the cached config.
     */
    public static void dailyClear(Context context) {
        String today = getToday();
        SharedPreferences prefs = getPrefs(context);
        // On first use the stored day is "", so the first call always clears and records today;
        // later calls that day return here.
        if (today.equals(prefs.getString("clear_date", ""))) return;
        // Dropping the config forces the next initAdsJson to fetch, and dropping the job map
        // restarts the category rotation.
        prefs.edit().remove("CONSTANT_PARAN_INTERSTITIAL_JOB_MAP").remove("config")
                .putString("clear_date", today).apply();
    }

    public static void getJson(final Context context) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                fetchJson(context);
            }
        });
    }

    /**
     * Answers the ads of the cached config, fetched first when none is cached, or null.
     */
    public static void initAdsJson(final Context context, final AdsBeanCallback callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                List<AdsBean> list = null;
                try {
                    String data = getPrefs(context).getString("config", null);
                    // A cached config skips the network; the fetch can still return null or text
                    // that is not JSON.
                    if (data == null) data = fetchJson(context);
                    // Gson returns null for null input, and its lenient reading accepts unquoted
                    // keys. Text it cannot parse throws, and the empty catch leaves the list null.
                    list = new Gson().fromJson(data, new TypeToken<List<AdsBean>>() {
                    }.getType());
                } catch (Exception e) {
                }
                // The callback runs once for every call, on the executor thread, whether parsing
                // succeeded or not.
                callback.getResult(list);
            }
        });
    }

    /**
     * Sends the daily report at most once a day; the day is stored only after it was received.
     */
    public static void requestDailyReport(final Context context) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String today = getToday();
                // If a report was already recorded today, no request is sent.
                if (today.equals(getPrefs(context).getString("report_date", ""))) return;
                // The day is stored only on a non-null answer, so a 404 or network error is
                // retried on the next call the same day.
                if (request(getServerUrl(context, "/report") + "&date=" + today) != null) {
                    getPrefs(context).edit().putString("report_date", today).apply();
                }
            }
        });
    }

    public static void requestAd(Context context, final String url, final RequestCallback callback) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // The url is used exactly as given, without the pkg and adid query.
                callback.getResult(request(url));
            }
        });
    }

    /**
     * Whether data is a JSON object or array.
     */
    public static boolean isJsonValid(String data) {
        try {
            // Null or unparsable text throws and yields false; a bare number or string parses but
            // is neither an object nor an array, so "42" gives false.
            JsonElement element = JsonParser.parseString(data);
            return element.isJsonObject() || element.isJsonArray();
        } catch (Exception e) {
            return false;
        }
    }

    public static Object getObject(String data, Class cls) {
        // The return type is untyped Object, so callers must cast the result.
        return new Gson().fromJson(data, cls);
    }

    /**
     * The stored map of served categories, empty when none is stored.
     */
    public static HashMap json2InterstitialMap(Context context, String key) {
        String data = getPrefs(context).getString(key, null);
        // Values are read back as Gson's generic types, so numbers come back as Double: a stored 2
        // reads as 2.0.
        return data == null ? new HashMap() : new Gson().fromJson(data, HashMap.class);
    }

    /**
     * Stores the map under key; null clears it.
     */
    public static void interstialMap2Json(Context context, HashMap map, String key) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        // Removing the key makes json2InterstitialMap return an empty map afterwards.
        if (map == null) editor.remove(key).apply();
        else editor.putString(key, new Gson().toJson(map)).apply();
    }
}
