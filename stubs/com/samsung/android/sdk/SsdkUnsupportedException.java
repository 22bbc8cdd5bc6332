/*
 * Stand-in, not the vendor's code: the SDK's "unsupported device" exception, written for this
 * project because no registry serves the Edge panel SDK. See README.md.
 */
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    private final int mType;

    public SsdkUnsupportedException(String message, int type) {
        super(message);
        mType = type;
    }

    public int getType() {
        return mType;
    }
}
