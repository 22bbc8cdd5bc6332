/*
 * Stand-in, not the vendor's code: plays a device that has the Edge panel, so initialize
 * succeeds and COCKTAIL_PANEL is enabled once initialized. See README.md.
 */
package com.samsung.android.sdk.look;

import android.content.Context;

import com.samsung.android.sdk.SsdkUnsupportedException;

public class Slook {
    public static final int COCKTAIL_PANEL = 1;

    private boolean mInitialized;

    public void initialize(Context context) throws SsdkUnsupportedException {
        mInitialized = true;
    }

    public boolean isFeatureEnabled(int type) {
        return mInitialized && type == COCKTAIL_PANEL;
    }
}
