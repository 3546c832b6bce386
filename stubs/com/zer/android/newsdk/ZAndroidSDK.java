/*
 * Stand-in for the ZAndroidSDK, an outside SDK that no registry serves. MainActivity starts it at
 * launch; this plain stand-in has nothing to start.
 */
package com.zer.android.newsdk;

import android.content.Context;

public final class ZAndroidSDK {
    private ZAndroidSDK() {
    }

    public static void init(Context context) {
    }
}
