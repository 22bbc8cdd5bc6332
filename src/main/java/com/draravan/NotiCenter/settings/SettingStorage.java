/*
 * Reads and writes the app's user settings in one private SharedPreferences file and answers two
 * questions about incoming messages from them: whether a package is in the selected-app list, and
 * which filter string a message matches. Every setter gets an editor and calls commit, so the
 * write has finished before the method returns. Getters fall back to defaults when a key is
 * absent. The selected-app list is seeded by initializeAppList, replaced by
 * putSeletedAppPkgListToSPreference and reread by isRelevant on each call, while the page counter
 * lives only in a static field.
 */
package com.draravan.NotiCenter.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.draravan.NotiCenter.provider.MessageDBItem;
import com.draravan.NotiCenter.utils.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SettingStorage {
    private static final String PREF_NAME  = "pref";
    private static final String KEY_SORT_BY  = "sort_by";
    private static final String KEY_APP_LIST = "app_list";
    private static final String FIRST_BOOT = "first_boot";
    private static final String KEY_FILTER_LIST = "filter_list";
    public static final int SORT_BY_TIME = 1;
    public static final int SORT_BY_APP = 2;

    private static final String PREF_VIEW_TYPE = "view_type";
    public static final int VIEW_TYPE_LIST_ORIDINAL = 1;
    public static final int VIEW_TYPE_CARD_ORIDINAL = 0;

    private static final String KEY_PERMISSION_OBTAINED = "permission_obtained";

    private static final String TAG = SettingStorage.class.getSimpleName();
    /**
     * Lazy holder idiom: INSTANCE is built by class initialization the first time getInstance
     * runs; every other member is static, so the instance carries no state of its own.
     */
    public static SettingStorage getInstance() {
        return SingletonHolder.INSTANCE;
    }
    private static class SingletonHolder {
        private static final SettingStorage INSTANCE = new SettingStorage();
    }
    /**
     * Not stored in preferences, so it starts at 1 again whenever the process restarts;
     * inCreaseCurrentPageNum adds one with no upper bound.
     */
    private static int mCurrentPageNum = 1;
    public static void inCreaseCurrentPageNum() {
        mCurrentPageNum++;
    }
    public static void setCurrentPageNum(int pageNum) {
        mCurrentPageNum = pageNum;
    }
    public static int getCurrentPageNum() {
        return mCurrentPageNum;
    }
    public static void putSortByToSPreference(Context context, int sortby) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(KEY_SORT_BY, sortby);

        editor.commit();
    }

    /**
     * Returns SORT_BY_TIME when nothing has been stored; a stored int comes back as is, without
     * being checked against SORT_BY_TIME or SORT_BY_APP.
     */
    public static int getSortByFromSPreference(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        return pref.getInt(KEY_SORT_BY, SORT_BY_TIME);
    }

    public static void putSeletedAppPkgListToSPreference(Context context, HashSet<String> app_list) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putStringSet(KEY_APP_LIST, app_list);

        editor.commit();
    }

    public static ArrayList<String> getSeletedAppPkgListFromSPreference(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Copies the stored set into a new list, so its order is the set's iteration order and
        // callers may change it freely; an unset key yields an empty list.
        return new ArrayList<String>(pref.getStringSet(KEY_APP_LIST, new HashSet<String>()));
    }

    /**
     * Reading the flag also consumes it: the first call ever writes 1 under FIRST_BOOT and returns
     * true, and every later call returns false, even within the same launch, so call it once and
     * keep the answer.
     */
    public static boolean isFirstBoot(Context context) {
        boolean ret = true;
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (pref.getInt(FIRST_BOOT, 0) == 0) {
            //isFirstBoot = True
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(FIRST_BOOT, 1);
            editor.commit();
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * Overwrites any stored selection with ten fixed package names rather than merging with it.
     */
    public static void initializeAppList(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        Set<String> list = new HashSet<String>();

        list.add("com.android.mms");
        list.add("com.samsung.android.messaging");
        list.add("com.kakao.talk");
        list.add("com.tencent.mm");
        list.add("com.whatsapp");
        list.add("com.google.android.talk");
        list.add("jp.naver.line.android");
        list.add("org.telegram.messenger");
        list.add("com.facebook.orca");
        list.add("com.sds.mysinglesquare");

        editor.putStringSet(KEY_APP_LIST, list);

        editor.commit();
    }

    public static void putFilterListToSPreference(Context context, HashSet<String> app_list) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Filters share the preferences file with the app list but use their own key, so the two
        // sets never overwrite each other.
        editor.putStringSet(KEY_FILTER_LIST, app_list);

        editor.commit();
    }

    public static ArrayList<String> getFilterListFromSPreference(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        return new ArrayList<String>(pref.getStringSet(KEY_FILTER_LIST, new HashSet<String>()));
    }

    /**
     * Exact, case-sensitive comparison against every stored package; the loop does not stop at a
     * hit, and an empty or unset list gives false.
     */
    public static boolean isRelevant(Context context, String packageName) {
        boolean result = false;
        ArrayList<String> appPkgList = SettingStorage.getSeletedAppPkgListFromSPreference(context);

        if (appPkgList != null && appPkgList.size() > 0) {
            for (String appName : appPkgList) {
                if (packageName.equals(appName)) {
                    result = true;
                }
            }
        }

        Log.d(TAG, "isRelevant packageName=" + packageName + ","
                + "appPkgList=" + appPkgList + " result=" + result);
        return  result;
    }

    /**
     * Returns the matching filter string, or null if none matches. For each filter, the sender is
     * tested first and then the main text, both with case-sensitive contains. The loop never
     * breaks, so the last matching filter in list order wins: with filters ["ad", "sale"] and main
     * text "ad sale", the result is "sale".
     */
    public static String containFilter(Context context, MessageDBItem item) {
        String result = null;
        ArrayList<String> filterList = SettingStorage.getFilterListFromSPreference(context);
        if (filterList != null && filterList.size() > 0) {
            for (String item_filter : filterList) {
                String sender = item.getSender();
                String msg = null;
                if (item.getMainText() != null) {
                    msg = item.getMainText();
                }
                if (sender != null && sender.contains(item_filter)) {
                    result = item_filter;
                } else if (msg != null &&  msg.contains(item_filter)) {
                    result = item_filter;
                }
            }
        }
        Log.d(TAG, "containFilter() / sender=" + item.getSender() + " mainText=" + item.getMainText()
        + " result=" + result);
        return result;
    }

    /**
     * Saved by ordinal, so reordering or inserting constants changes what already stored ints
     * mean.
     */
    public enum ViewType {
        CARD1,
        CARD2
    }

    public static void setViewType(Context context, ViewType viewType) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(PREF_VIEW_TYPE, viewType.ordinal());

        editor.commit();
    }
    public static ViewType getViewType(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Unset falls back to CARD1's ordinal; the stored int indexes values() directly.
        int index = pref.getInt(PREF_VIEW_TYPE, ViewType.CARD1.ordinal());
        return  ViewType.values()[index];
    }

    public enum SwitchType {
        EDGE_LIGHTING,
        SHOW_ON_LOCK
    }
    /**
     * Each switch is saved under its enum constant's name as the key, so renaming a constant
     * orphans its stored value.
     */
    public static void setSwitchType(Context context, SwitchType switchType, boolean data) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean(switchType.name(), data);

        editor.commit();
    }
    /**
     * The default is supplied by the caller, so every reader of one switch needs to pass the same
     * default to agree on its unset state.
     */
    public static boolean isSwitchOn(Context context,SwitchType switchType, boolean defaultValue ) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(switchType.name(), defaultValue);
    }

}
