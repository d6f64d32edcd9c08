/*
 * Shows one ad in a full-screen Dialog on the given Activity. Category 1003 becomes an ImageView
 * whose bitmap is downloaded on its own thread and then handed back through runOnUiThread. Every
 * other category becomes a WebView that loads the bean's html, which therefore has to be set
 * before show runs. A close button sits over the ad, and if building or showing the dialog throws,
 * the listener, when one is given, gets onFailedToReceiveAd(500).
 */
package com.ralsalin.sdk.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralsalin.sdk.bean.AdsBean;
import com.ralsalin.sdk.callback.InterstitialAdListener;

import java.io.InputStream;
import java.net.URL;

/**
 * Full-screen dialog of a web, CPC or image ad, with a close button.
 */
public class InterstitialDialogView {
    private final Activity mActivity;
    private final AdsBean mAdBean;
    private final InterstitialAdListener mAdListener;

    public InterstitialDialogView(Activity activity, AdsBean adsBean, InterstitialAdListener listener) {
        mActivity = activity;
        mAdBean = adsBean;
        mAdListener = listener;
    }

    public void show() {
        try {
            final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            FrameLayout layout = new FrameLayout(mActivity);
            // Only category 1003 is drawn as an image; web, CPC and any unknown category all go
            // through the markup branch.
            if (mAdBean.getChild_cat() == 1003) {
                layout.addView(initImageView());
            } else {
                WebView webView = new WebView(mActivity);
                // With a null base URL, the markup is loaded as given and relative links in it
                // have nothing to resolve against.
                webView.loadDataWithBaseURL(null, mAdBean.getHtml(), "text/html", "utf-8", null);
                layout.addView(webView);
            }
            Button close = new Button(mActivity);
            close.setText("Close");
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing only dismisses the dialog; no listener method is called on close.
                    dialog.dismiss();
                }
            });
            // The button is added after the ad view, so it draws above it in the FrameLayout, at
            // the top end corner.
            layout.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
            dialog.setContentView(layout);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // Code 500 covers only exceptions thrown inside show itself; errors in the later image
            // download never reach the listener.
            if (mAdListener != null) mAdListener.onFailedToReceiveAd(500);
        }
    }

    /**
     * The image at imgUrl, fetched in the background; a tap opens clickUrl in the browser.
     */
    private ImageView initImageView() {
        final ImageView imageView = new ImageView(mActivity);
        final String imgUrl = mAdBean.getImgUrl();
        final String clickUrl = mAdBean.getClickUrl();
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)));
            }
        });
        // The download needs its own thread because network access cannot run on the main thread,
        // so the view is returned empty and filled in later.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(imgUrl).openStream()) {
                    // decodeStream returns null for data it cannot decode, which leaves the image
                    // blank.
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // Views may only be changed on the UI thread, so the bitmap is posted there.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception e) {
                    // A failed download is only printed, so the dialog stays open with an empty
                    // image.
                    e.printStackTrace();
                }
            }
        }).start();
        return imageView;
    }
}
