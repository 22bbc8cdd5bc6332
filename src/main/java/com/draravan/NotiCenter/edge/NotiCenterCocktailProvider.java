/*
 * Drives the edge panel: a broadcast receiver that builds the panel's RemoteViews, handles clicks
 * that come back to it as broadcasts, and tells the list to reload. Full redraws go through
 * updateCocktail, which fetches the panel ids for this component and pushes getRemoteView, plus
 * getHelpViews while mNeedToUpdateHelpView holds. refreshViewData only asks each panel's list_view
 * to refetch its rows from NotiCenterRemoteViewsService. getRemoteView shows an unlock prompt, a
 * permission prompt or the message list, using the static mHideByKeyguard flag kept by
 * onVisibilityChanged, and it wires button and row PendingIntents back to onReceive. Actions that
 * change what the panel shows call updateCocktail before refreshViewData, and onEnabled and
 * onDisabled register and remove the observer on the notification-listener setting.
 */
package com.draravan.NotiCenter.edge;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.draravan.NotiCenter.Constants;
import com.draravan.NotiCenter.NotiCenterListenerService;
import com.draravan.NotiCenter.R;
import com.draravan.NotiCenter.data.NotificationManager;
import com.draravan.NotiCenter.provider.NotiCenterDatabaseHelper;
import com.draravan.NotiCenter.settings.SettingStorage;
import com.draravan.NotiCenter.utils.Log;
import com.draravan.NotiCenter.utils.Utils;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;

public class NotiCenterCocktailProvider extends SlookCocktailProvider {
    private String TAG = getClass().getSimpleName();
    /**
     * Panel ids cached by ensureCocktailId; a null or empty array means they must be fetched
     * again.
     */
    private int[] mCockTailIds;
    /**
     * Set when the panel became visible on the lock screen with the SHOW_ON_LOCK switch off. It is
     * cleared on a later visible event where that no longer holds. Static, as each broadcast
     * reaches a new instance.
     */
    private static boolean mHideByKeyguard = false;
    /**
     * Starts true on each instance; getHelpViews clears it once the listener service reports a
     * first notification, and from then on updateCocktail on this instance stops sending help
     * views.
     */
    private boolean mNeedToUpdateHelpView = true;

    @Override
    public void onUpdate(Context context, SlookCocktailManager cocktailManager, int[] cocktailIds) {
        // Get the Remote View
        for (int cocktailId : cocktailIds) {
            // Unlike updateCocktail, this path sends a help view for each id whatever
            // mNeedToUpdateHelpView holds.
            cocktailManager.updateCocktail(cocktailId, getRemoteView(context), getHelpViews(context));
        }
    }

    /**
     * Static so that unRegisterSettingObserver, reached through onDisabled on another receiver
     * instance, can find the observer that onEnabled registered.
     */
    private static ContentObserver permissionObserver;

    public void registerSettingObserver(final Context context) {
        Log.d(TAG, "registerSettingObserver()");
        // Callbacks run on the main thread, and each change to the listener setting rebuilds the
        // panel through Utils.updateEdgePanel, so granting or revoking access swaps the permission
        // prompt and the list.
        permissionObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Log.d(TAG, "selfChange = " + selfChange);
                Utils.updateEdgePanel(context);
            }
        };
        // notifyForDescendants is false, so only changes to this exact setting URI fire the
        // observer.
        context.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Constants.ENABLED_NOTIFICATION_LISTENERS), false, permissionObserver);
    }

    public void unRegisterSettingObserver(Context context) {
        // Does nothing when no observer has been registered in this process.
        if (permissionObserver != null)
            context.getContentResolver().unregisterContentObserver(permissionObserver);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        String action = intent.getAction();
        Log.d(TAG, "onReceive() / action :" + action);
        if (Constants.ACTION_UPDATE_EDGE_PANEL.equals(action)) {
            updateCocktail(context);
        } else if (Constants.ACTION_MESSAGE_CLICKED_ON_NOTI_CENTER_PANEL.equals(action)) {
            // -1 is the fallback when the fill-in intent carried no click type, and it falls to
            // the default branch.
            int type = intent.getIntExtra(Constants.EXTRA_LIST_ITEM_CLICK_TYPE, -1);
            Log.d(TAG, "Noti panel clicked type= " + type);
            switch (type) {
                case Constants.EXTRA_LIST_ITEM_CLICK_LAUNCH:
                    launchApplication(context, intent.getStringExtra(Constants.EXTRA_LIST_ITEM_STRING_PACKAGE));
                    break;

                case Constants.EXTRA_LIST_ITEM_CLICK_SHOW_MORE:
                    requestShowMore(context);
                    break;

                case Constants.EXTRA_LIST_ITEM_CLICK_DELETE:
                    // A missing id arrives as -1, which deleteListItem rejects.
                    deleteListItem(context, intent.getIntExtra(Constants.EXTRA_LIST_ITEM_INT_ID, -1));
                    break;
                default:
                    Log.e(TAG, "onReceive type is wrong. type=" + type);
                    break;
            }
        } else if (Constants.ACTION_PERMISSION_SETTING_CLICKED.equals(action)) {
            launchPermissionSettingActivity(context);

        } else if (Constants.ACTION_REFRESH_VIEW_DATA.equals(action)) {
            Log.d(TAG, "ACTION_REFRESH_VIEW_DATA");
            refreshViewData(context);

        } else if (Constants.ACTION_CLEAR_ALL_BTN_CLICKED.equals(action)) {
            NotiCenterDatabaseHelper.getInstance(context).deleteAll();
            // The layout is rebuilt first so the empty state applies, then the list reloads from
            // the now empty database.
            updateCocktail(context);
            refreshViewData(context);

        } else if (Constants.ACTION_SORT_BY_TIME_CLICKED.equals(action)) {
            Log.d(TAG, "BY TIME clicked");
            SettingStorage.putSortByToSPreference(context, SettingStorage.SORT_BY_TIME);
            // The preference is written before the panel and list are refreshed, so the refresh
            // sees the new value.
            updateCocktail(context);
            refreshViewData(context);

        } else if (Constants.ACTION_SORT_BY_APP_CLICKED.equals(action)) {
            Log.d(TAG, "BY APP clicked");
            SettingStorage.putSortByToSPreference(context, SettingStorage.SORT_BY_APP);
            updateCocktail(context);
            refreshViewData(context);

        } else if (Constants.ACTION_CHANGE_VIEW_TYPE.equals(action)) {
            Log.d(TAG, "ChangeView Type");
            // No setting is written here; getRemoteView and the factory's getViewAt both read the
            // view type from SettingStorage, so both the layout and the rows are refreshed.
            updateCocktail(context);
            refreshViewData(context);
        }
    }


    /**
     * Deletes one stored message by database id, shows a toast, then refreshes. When the deleted
     * row was the last one, the whole layout is rebuilt so getRemoteView can switch to the
     * no-message state; otherwise only the list data reloads. If no panel id is found, nothing is
     * refreshed.
     */
    private void deleteListItem(Context context, int id) {
        // Rejects the -1 default that onReceive uses for a missing id.
        if (id < 0) {
            Log.e(TAG, "deleteListItem:id is wrong. id=" + id);
            return;
        }
        if (NotiCenterDatabaseHelper.getInstance(context).deleteSingleMessage(id)) {
            Toast.makeText(context, context.getResources().getString(R.string.deleted), Toast.LENGTH_LONG).show();
            // if deleted item is last one, update cocktailview
            if (ensureCocktailId(context)) {
                if (NotiCenterDatabaseHelper.getInstance(context).getTotalMessgeCntInDB() == 0) {
                    updateCocktail(context);
                    refreshViewData(context);
                } else {
                    refreshViewData(context);
                }
            }
        } else {
            Log.e(TAG, "deleteListItem:delete is failed. id = " + id);
        }
    }

    private void launchApplication(Context context, String packageName) {
        // A null package, meaning the fill-in intent carried none, is ignored.
        if (packageName == null) {
            return;
        }
        Log.d(TAG, "onReceive() / packageName :" + packageName);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // the package may have no launcher activity or be uninstalled
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Raises the page counter in SettingStorage before reloading the list data;
     * onVisibilityChanged sets it back to 1 when the panel leaves view.
     */
    private void requestShowMore(Context context) {
        SettingStorage.inCreaseCurrentPageNum();
        if (ensureCocktailId(context)) {
            Utils.refreshViewData(context);
        }
    }

    /**
     * Re-sends the whole layout for each id registered to this provider. Example: with the flag
     * true and two ids, getHelpViews runs twice; if the first notification has already arrived,
     * the first call clears the flag, yet both ids still get the empty help layout because the
     * loop was already chosen.
     */
    private void updateCocktail(Context context) {
        ComponentName componentName = new ComponentName(context, NotiCenterCocktailProvider.class);
        SlookCocktailManager mgr = SlookCocktailManager.getInstance(context);
        int[] cocktailIds = mgr.getCocktailIds(componentName);
        if (mNeedToUpdateHelpView) {
            for (int id : cocktailIds) {
                mgr.updateCocktail(id, getRemoteView(context), getHelpViews(context));
            }
        } else {
            for (int id : cocktailIds) {
                mgr.updateCocktail(id, getRemoteView(context));
            }
        }

    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Assigns the static field; the local declared just below shadows that name, so cancelAll
        // goes to the platform notification service.
        notificationManager = NotificationManager.getInstance(context);
        registerSettingObserver(context);
        // cancel all notifications
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears each notification this app had posted, including the permission notice sent from
        // onDisabled.
        notificationManager.cancelAll();

        // The app list is seeded only when SettingStorage reports a first boot.
        if (SettingStorage.isFirstBoot(context)) {
            SettingStorage.initializeAppList(context);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        unRegisterSettingObserver(context);
        sendPermissionNotification(context);
    }

    /**
     * Posts a notice that opens the notification-listener settings, but only while listener access
     * is still granted and the enabled-panels system setting no longer names this class. Example:
     * if that string still contains NotiCenterCocktailProvider, nothing is posted; a null setting
     * counts as not containing it.
     */
    private void sendPermissionNotification(Context context) {
        if (!Utils.isPermissionObtained(context)) {
            return;
        }
        String enabledFlag = Settings.System.getString(context.getContentResolver(), Constants.COCKTAIL_BAR_ENABLED_COCKTAILS);
        if (enabledFlag != null && enabledFlag.contains(NotiCenterCocktailProvider.class.getSimpleName())) {
            return;
        }

        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent settingIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, settingIntent, 0);

        // Auto-cancel removes the notice once tapped, and the defaults add sound, vibration and
        // lights.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle("Permission update")
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.security_icon))
                .setSmallIcon(R.drawable.ic_noti_center_panel)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        Notification.InboxStyle notification = new Notification.InboxStyle(builder);
        notification.addLine(context.getResources().getString(R.string.permission_notification_text1));
        notification.addLine(context.getResources().getString(R.string.permission_notification_text2));

        // Posting again under the same id replaces the earlier notice rather than adding a second
        // one.
        notificationManager.notify(206, notification.build());
    }

    /**
     * Opens the notification-listener settings by sending a PendingIntent at once;
     * FLAG_ACTIVITY_NEW_TASK is needed because the receiver's context is not an activity. A
     * cancelled PendingIntent only has its stack trace printed.
     */
    private void launchPermissionSettingActivity(Context context) {
        Intent settingIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
        settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 1, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            settingPendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    private static NotificationManager notificationManager;

    @Override
    public void onVisibilityChanged(Context context, int cocktailId, int visibility) {
        super.onVisibilityChanged(context, cocktailId, visibility);
        if (visibility == Constants.VISIBLE) {
            boolean applyHide = false;
            // The default of true means the panel shows on the lock screen unless the switch was
            // turned off.
            if (!SettingStorage.isSwitchOn(context, SettingStorage.SwitchType.SHOW_ON_LOCK, true)) {
                KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                if (myKM.inKeyguardRestrictedInputMode()) {
                    applyHide = true;
                    Log.d(TAG, "onVisibilityChanged applyHide to true");
                }
            }
            if (mHideByKeyguard) {
                if (!applyHide) {
                    mHideByKeyguard = false;
                    Log.d(TAG, "onVisibilityChanged mHideByKeyguard to false");
                    updateCocktail(context);
                }
            } else {
                if (applyHide) {
                    mHideByKeyguard = true;
                    Log.d(TAG, "onVisibilityChanged mHideByKeyguard to true");
                }

                updateCocktail(context);
            }
        } else {
            // When the panel leaves view, the page counter returns to 1 and the list reloads, so
            // paging done with the more button does not carry over to the next showing.
            if (Utils.isPermissionObtained(context)) {
                SettingStorage.setCurrentPageNum(1);
                Utils.refreshViewData(context);
            }
        }
    }

    /**
     * Binds a view to a broadcast of the given action back to this provider. Every call uses
     * request code 1, but PendingIntents with different actions stay distinct, so each button
     * keeps its own action.
     */
    public void setOnClickPendingIntent(Context context, RemoteViews parent, int viewId, String action) {
        Intent clickIntent = new Intent(context, NotiCenterCocktailProvider.class);
        clickIntent.setAction(action);
        PendingIntent clickPendingIntent = PendingIntent.getBroadcast(context,
                1, clickIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        parent.setOnClickPendingIntent(viewId, clickPendingIntent);
    }

    /**
     * Builds the main layout in one of three states: the unlock prompt while mHideByKeyguard is
     * set, the message list when listener access is granted, or the permission prompt otherwise.
     * Each branch sets the visibility of the views it relies on, since a fresh RemoteViews starts
     * from the layout defaults.
     */
    public RemoteViews getRemoteView(Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.noti_center_layout);
        if (mHideByKeyguard) {
            rv.setViewVisibility(R.id.no_msg_layout, View.GONE);
            rv.setViewVisibility(R.id.noti_panel_main_layout, View.GONE);
            rv.setViewVisibility(R.id.unlock_keyguard_text, View.VISIBLE);
            Log.d(TAG, "getRemoteView mHideByKeyguard= " + mHideByKeyguard);
        } else {
            rv.setViewVisibility(R.id.unlock_keyguard_text, View.GONE);
            // If permission is not obtained, show permission layout
            if (Utils.isPermissionObtained(context)) {
                Log.d(TAG, "getRemoteView()");


                // In the CARD2 view type only the background changes, and no_msg_layout keeps its
                // layout default.
                if (SettingStorage.getViewType(context) == SettingStorage.ViewType.CARD2) {
                    rv.setInt(R.id.root, "setBackgroundColor", context.getColor(R.color.panel_list_backgournd_color));
                } else {
                    // For other view types the no-message layout shows only when the database
                    // count is zero, and the drawable background is set only when messages exist.
                    if (NotificationManager.getInstance(context).getTotalMessageCountInDB() != 0) {
                        rv.setViewVisibility(R.id.no_msg_layout, View.GONE);
                        rv.setInt(R.id.root, "setBackgroundResource", R.drawable.edge_noticenter_bg);

                    } else {
                        rv.setViewVisibility(R.id.no_msg_layout, View.VISIBLE);
                    }
                }
                rv.setViewVisibility(R.id.permission_layout, View.GONE);
                rv.setViewVisibility(R.id.noti_panel_main_layout, View.VISIBLE);
                Intent intent = new Intent(context, NotiCenterRemoteViewsService.class);
                // Rows come from NotiCenterRemoteViewsService, whose factory builds them.
                rv.setRemoteAdapter(R.id.list_view, intent);
                intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

                // The empty view is displayed when the collection has no items.
                rv.setEmptyView(R.id.list_view, R.id.empty_text_view);

                // Set pending Intent for each list item
                Intent itemClickIntent = new Intent(context, NotiCenterCocktailProvider.class);
                // Template shared by every row; the fill-in intents that
                // NotiCenterRemoteViewsFactory sets on each row add the click type and the package
                // or id that onReceive reads.
                itemClickIntent.setAction(Constants.ACTION_MESSAGE_CLICKED_ON_NOTI_CENTER_PANEL);
                PendingIntent itemClickPendingIntent = PendingIntent.getBroadcast(context,
                        1, itemClickIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setPendingIntentTemplate(R.id.list_view, itemClickPendingIntent);

                // Set pending intent for delete_all button
                setOnClickPendingIntent(context, rv, R.id.delete_all_btn, Constants.ACTION_CLEAR_ALL_BTN_CLICKED);

            } else {
                // Without listener access only the permission prompt is visible, and its button
                // broadcasts ACTION_PERMISSION_SETTING_CLICKED back to onReceive.
                rv.setViewVisibility(R.id.permission_layout, View.VISIBLE);
                rv.setViewVisibility(R.id.no_msg_layout, View.GONE);
                rv.setViewVisibility(R.id.noti_panel_main_layout, View.GONE);
                setOnClickPendingIntent(context, rv, R.id.permission_setting_button, Constants.ACTION_PERMISSION_SETTING_CLICKED);
            }
        }
        return rv;
    }

    /**
     * Returns the guide layout until the listener service reports a first notification, then an
     * empty layout; the second case also clears mNeedToUpdateHelpView, so later updateCocktail
     * calls on this instance skip the help view.
     */
    private RemoteViews getHelpViews(Context context) {
        Log.d(TAG, "getHelpViews");
        RemoteViews rv;
        if (!NotiCenterListenerService.hasFirstNotiReceived(context)) {
            rv = new RemoteViews(context.getPackageName(), R.layout.help_view_layout);
        } else {
            mNeedToUpdateHelpView = false;
            rv = new RemoteViews(context.getPackageName(), R.layout.help_view_empty_layout);
        }
        return rv;
    }

    private PendingIntent getSelfPendingIntent(Context context, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setAction(action);
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Only marks each panel's list_view data as changed, which makes the factory run
     * onDataSetChanged and rebuild its rows; the rest of the layout is not re-sent.
     */
    public static void refreshViewData(Context context) {
        ComponentName componentName = new ComponentName(context, NotiCenterCocktailProvider.class);
        SlookCocktailManager mgr = SlookCocktailManager.getInstance(context);
        int[] cocktailIds = mgr.getCocktailIds(componentName);

        for (int id : cocktailIds) {
            mgr.notifyCocktailViewDataChanged(id, R.id.list_view);
        }
    }

    /**
     * Returns true once at least one panel id is known, fetching and caching the ids while the
     * cache is null or empty. Example: with no panel placed, the fetch finds no ids, the result is
     * false, and the next call fetches again.
     */
    private boolean ensureCocktailId(Context context) {
        boolean result = false;
        if (mCockTailIds == null || mCockTailIds.length < 1) {
            SlookCocktailManager mgr = SlookCocktailManager.getInstance(context);
            ComponentName compName = new ComponentName(context, NotiCenterCocktailProvider.class);
            mCockTailIds = mgr.getCocktailIds(compName);
            if (mCockTailIds != null && mCockTailIds.length > 0) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }
}
