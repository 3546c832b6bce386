package com.melnovio.gps.kilometer.mile.util;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

/**
 * Stand-in for the app's ad service, which is not rebuilt here: it serves no ad, so every banner
 * request reports an error and the caller hides the banner area.
 */
public class Ads {

    public static void initAds(Context context) {
    }

    public static void loadBanner(Activity activity, RelativeLayout layout, OnAdsListener listener) {
        listener.onError();
    }

    public interface OnAdsListener {
        void onError();

        void onAdLoaded();

        void onAdOpened();
    }
}
