/*
 * Four compile-time boolean flags that other code can test to switch behaviour on or off.
 */
package com.draravan.NotiCenter;

public class Feature
{
    public static final boolean DEBUG = true;
    public static final boolean FEATURE_HEADER_VISIBLE = false;
    public static final boolean FEATURE_DATABASE_TEST = false;
    public static final boolean FEATURE_EDGE_LIGHTING = false;
}
