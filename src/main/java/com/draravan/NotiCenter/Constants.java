/*
 * Holds the app's shared constants: size limits, intent action strings, other key strings, and the
 * extra keys and click-type codes used for list-item intents. All of them are static final
 * primitives or strings, so Java inlines their values into the classes that use them. Changing a
 * value therefore needs those classes recompiled as well. Of the actions, this document only sends
 * ACTION_CHANGE_VIEW_TYPE, from NotiCenterListenerService.
 */
package com.draravan.NotiCenter;

public class Constants
{
    public final static int MESSAGE_TABLE_MAX_COUNT = 1000;
    public final static int MESSAGE_TABLE_DELTA = 100;

    public final static int MAX_LENGTH = 5000;

    public final static int VISIBLE = 1;
    public final static int PAGE_UNIT = 6;

    /**
     * Receivers compare action strings by their exact value, so each one must stay unique and be
     * spelled the same by every sender and receiver.
     */
    public static final String ACTION_REFRESH_VIEW_DATA = "com.example.edgewidepanelsample.REFRESH_VIEW_DATA";
    public static final String ACTION_UPDATE_EDGE_PANEL = "com.example.edgewidepanelsample.UPDATE_EDGE_PANEL";
    public static final String ACTION_PERMISSION_SETTING_CLICKED = "com.example.edgewidepanelsample.PERMISSION_SETTING_CLICKED";
    public static final String ACTION_SORT_BY_APP_CLICKED = "com.example.edgewidepanelsample.ACTION_SORT_BY_APP_CLICKED";
    public static final String ACTION_SORT_BY_TIME_CLICKED = "com.example.edgewidepanelsample.ACTION_SORT_BY_TIME_CLICKED";
    public static final String ACTION_MESSAGE_CLICKED_ON_NOTI_CENTER_PANEL = "com.example.edgewidepanelsample.ACTION_MESSAGE_CLICKED_ON_NOTI_CENTER_PANEL";
    public static final String ACTION_MESSAGE_CLICKED_ON_FILTERED_PANEL = "com.example.edgewidepanelsample.ACTION_MESSAGE_CLICKED_ON_FILTERED_PANEL";

    public static final String ACTION_PRE_INDEX_CLICKED = "com.example.edgewidepanelsample.ACTION_PRE_INDEX_CLICKED";
    public static final String ACTION_NEXT_INDEX_CLICKED = "com.example.edgewidepanelsample.ACTION_NEXT_INDEX_CLICKED" ;
    public static final String ACTION_CLEAR_ALL_BTN_CLICKED = "com.example.edgewidepanelsample.ACTION_CLEAR_ALL_BTN_CLICKED";
    public static final String ACTION_CHANGE_VIEW_TYPE = "com.example.edgewidepanelsample.ACTION_CHANGE_VIEW_TYPE";

    public static final String ACTION_NOTI_CENTER_TAB_CLICKED = "com.example.edgewidepanelsample.ACTION_NOTI_CENTER_TAB_CLICKED";
    public static final String ACTION_FILTERED_TAB_CLICKED = "com.example.edgewidepanelsample.ACTION_FILTERED_TAB_CLICKED";

    public static final String ACTION_CLEAR_ITEM_BTN_CLICKED = "com.example.edgewidepanelsample.ACTION_CLEAR_ITEM_BTN_CLICKED";

    public final static String COCKTAIL_BAR_ENABLED_COCKTAILS = "cocktail_bar_enabled_cocktails";
    public final static String ENABLED_NOTIFICATION_LISTENERS = "enabled_notification_listeners";

    /**
     * EXTRA_LIST_ITEM_CLICK_TYPE carries one of the three codes below. The codes must stay
     * distinct so a reader can tell a delete, a launch and a show-more apart.
     */
    public static final String EXTRA_LIST_ITEM_INT_ID =  "delete_position";
    public static final String EXTRA_LIST_ITEM_STRING_PACKAGE = "launch_package";
    public static final String EXTRA_LIST_ITEM_CLICK_TYPE = "click_type";
    public static final int EXTRA_LIST_ITEM_CLICK_DELETE = 0;
    public static final int EXTRA_LIST_ITEM_CLICK_LAUNCH = 1;
    public static final int EXTRA_LIST_ITEM_CLICK_SHOW_MORE = 2;

    /**
     * PermissionDialog passes this value to Window.setType for its window.
     */
    public static final int SEM_TYPE_EDGE_OVERLAY = 2226;
}
