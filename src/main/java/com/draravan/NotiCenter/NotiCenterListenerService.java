/*
 * Listens for posted notifications and stores each accepted one as a message row, plus an icon row
 * when needed, through NotiCenterDatabaseHelper; then it tells the edge panel to update. Each post
 * goes through these steps in order: a package relevance check, a duplicate check against
 * mPreviousNotification, the first-notification flag, an update-or-insert of the message, an icon
 * insert and panel notification. After that it optionally arranges the table and shows edge
 * lighting. Shared state is the last accepted notification, the cached cocktail ids, and a static
 * first-notification flag that is backed by a private preference.
 */
package com.draravan.NotiCenter;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import com.draravan.NotiCenter.data.NotificationManager;
import com.draravan.NotiCenter.edge.NotiCenterCocktailProvider;
import com.draravan.NotiCenter.edgelighting.EdgeLightingView;
import com.draravan.NotiCenter.provider.DBItem;
import com.draravan.NotiCenter.provider.MessageDBItem;
import com.draravan.NotiCenter.provider.NotiCenterDatabaseHelper;
import com.draravan.NotiCenter.provider.NotiIconDBItem;
import com.draravan.NotiCenter.settings.SettingStorage;
import com.draravan.NotiCenter.utils.Log;
import com.draravan.NotiCenter.utils.Utils;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;

public class NotiCenterListenerService extends NotificationListenerService {
    private final String TAG = NotiCenterListenerService.class.getSimpleName();

    // Flag for whether notification has been received or not.
    public static final int FIRST_NOTI_RECEIVED = 1;
    public static final int FIRST_NOTI_NOT_RECEIVED = 2;
    private static final String PREF_NAME = "pref";
    private static String PREF_FIRST_NOTI_RECEIVED = "first_noti_received";
    /**
     * Static, so every instance in the process shares it. It starts as FIRST_NOTI_NOT_RECEIVED,
     * and this class only ever sets it to FIRST_NOTI_RECEIVED, after which the preference is no
     * longer read.
     */
    public static int mFirstNotiReceived = FIRST_NOTI_NOT_RECEIVED;
    /**
     * Holds the cocktail ids for NotiCenterCocktailProvider, cached by ensureCocktailId once a
     * non-empty array is found. While it is null or empty, every notification repeats the lookup.
     */
    private int[] mCockTailIds;

    /**
     * Constructors
     */
    public NotiCenterListenerService()
    {
        Log.d(TAG, "NotiCenterListenerService()");
    }

    // Preivous notification
    private StatusBarNotification mPreviousNotification;
    /**
     * Time window in milliseconds. A post from the same package less than 500 ms after the last
     * accepted one has its content compared; at 500 ms or more it is kept. For example, posts at
     * 1000 and 1499 are compared, but posts at 1000 and 1500 are not.
     */
    private final int NOTI_TIME_INTERVAL = 500;
    private EdgeLightingView mEdgeLightingView;

    /**
     * Called when the service is created.
     */
    @Override
    public void onCreate() {

        super.onCreate();
        Log.d(TAG, "onCreate");

        // The return value is ignored. The call is made so the helper is obtained with the
        // application context when the service starts rather than on the first notification.
        NotiCenterDatabaseHelper.getInstance(getApplicationContext());
    }


    /**
     * Check to see if a notification is duplicated.
     *
     * @param previous Previously received notification
     * @param now New notification
     * @return Whether is duplicate or not.
     */
    private boolean isDuplicatedMessage(StatusBarNotification previous, StatusBarNotification now) {
        boolean bDuplicated = false;
        // With no previous notification (the first post since the service was created), the result
        // is false, so the new notification is kept.
        if (previous == null || now == null) {
            return bDuplicated;
        }

        StringBuilder builder = new StringBuilder("isDuplicatedMessage()");
        builder.append("\n");

        // The do/while(false) body runs exactly once. It lets break skip to the log call at the
        // end, so the exit for a different package or an outside-window post still logs the
        // builder.
        do {
            String prePackageName = previous.getPackageName();
            String curPackageName = now.getPackageName();

            long preTime = previous.getPostTime();
            long curTime = now.getPostTime();

            // Make comparison with notification time and package name.
            if ((curTime - preTime >= NOTI_TIME_INTERVAL) || !TextUtils.equals(prePackageName, curPackageName)) {
                break;
            }
            builder.append("package name equals");
            builder.append("\n");

            Notification preNotification = previous.getNotification();
            String preTitle = "";
            String preSubText = "";
            if (preNotification != null && preNotification.extras != null) {
                Bundle extras = preNotification.extras;
                preTitle = extras.getString(Notification.EXTRA_TITLE);
                // A missing text becomes an empty string, so the toLowerCase and contains calls
                // below never see null. A missing title stays null, which TextUtils.equals
                // accepts.
                preSubText = extras.getCharSequence(Notification.EXTRA_TEXT) == null ? "" :extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            } else {
                // If either notification has no extras, the pair counts as distinct, and the
                // method returns without logging.
                return bDuplicated;
            }
            Notification curNotification = now.getNotification();
            String curTitle = "";
            String curSubText = "";
            if (curNotification != null && curNotification.extras != null) {
                Bundle extras = curNotification.extras;
                curTitle = extras.getString(Notification.EXTRA_TITLE);
                curSubText = extras.getCharSequence(Notification.EXTRA_TEXT) == null ? "" :extras.getCharSequence(Notification.EXTRA_TEXT).toString();
            } else {
                return bDuplicated;
            }

            // Check for duplicated notification based on title and body.
            if (TextUtils.equals(preTitle, curTitle) && TextUtils.equals(preSubText, curSubText)) {
                builder.append("Sender & body equals");
                builder.append("\n");
                bDuplicated = true;
            } else if (!curSubText.isEmpty() && preSubText.toLowerCase().contains(curSubText.toLowerCase()) ) {
                // Check for a group message.
                builder.append("Group text");
                builder.append("\n");
                bDuplicated = true;
            }
        } while (false);

        Log.d(TAG, builder.toString());
        return bDuplicated;
    }

    /**
     * Stores true in the private "pref" preferences. apply writes to disk asynchronously but
     * updates the in-memory preference values at once, so hasFirstNotiReceived sees the new value
     * straight away.
     */
    public static void setFirstNotiReceived(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(PREF_FIRST_NOTI_RECEIVED, true);
        editor.apply();
    }

    /**
     * Checks the static flag first. If that is unset, it reads the stored preference, defaulting
     * to false, and when the preference is true it copies it into mFirstNotiReceived so later
     * calls skip the read.
     */
    public static boolean hasFirstNotiReceived(Context context) {
        if (mFirstNotiReceived == FIRST_NOTI_RECEIVED) {
            return true;
        }

        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean first_noti_received = pref.getBoolean(PREF_FIRST_NOTI_RECEIVED, false);
        if (first_noti_received) {
            mFirstNotiReceived = FIRST_NOTI_RECEIVED;
        }

        return first_noti_received;
    }

    /**
     * Called whenever a new Notification is posted.
     *
     * @param sbn Status Bar Notification.
     */
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        Log.d(TAG, "onNotificationPosted()");
        super.onNotificationPosted(sbn);

        Notification notification = sbn.getNotification();
        String notiPackageName = sbn.getPackageName();
        long postTime = sbn.getPostTime();
        Bundle extras = notification.extras;
        PendingIntent contentIntent = notification.contentIntent;

        // Check for filtering enabled.
        if (!SettingStorage.isRelevant(getApplicationContext(), notiPackageName)) {
            Log.d(TAG, "onNotificationPosedt:" + notiPackageName + " is not filtered.");
            return;
        }


        // Filter duplicated notification.
        if (isDuplicatedMessage(mPreviousNotification, sbn)) {
            Log.d(TAG, "onNotificationPosedt: isDuplicatedMessage");
            return;
        }

        // This block runs only for the first accepted notification in this process. It persists
        // the flag if it was not already stored, then sets the static flag so the block is skipped
        // afterwards.
        if (mFirstNotiReceived == FIRST_NOTI_NOT_RECEIVED) {
            if (!hasFirstNotiReceived(getApplicationContext())) {
                Log.d(TAG, "hasFirstNotiReceived false");
                setFirstNotiReceived(getApplicationContext());
            }
            mFirstNotiReceived = FIRST_NOTI_RECEIVED;
        }

        // The notification becomes the comparison base for the next post only after it has passed
        // both filters.
        mPreviousNotification = sbn;

        // runtime data
        String notiTitle = extras.getString(Notification.EXTRA_TITLE);
        // The large icon from the extras is tried first, then the app icon. iconSize is the
        // bitmap's allocated byte count, or 0 when neither source gives a bitmap. The string form
        // of iconSize is used as a query argument below.
        Bitmap notiIcon = getNotiIcon(extras, notiPackageName);
        if (notiIcon == null) {
            notiIcon = Utils.getAppIcon(getApplicationContext(), notiPackageName);
        }
        int iconSize = (notiIcon == null) ? 0 : notiIcon.getAllocationByteCount();
        String sIconSize = String.valueOf(iconSize);
        Log.d(TAG, "iconSize : " + sIconSize);

        String notiMainText = "";
        CharSequence charTemp = extras.getCharSequence(Notification.EXTRA_TEXT);
        if (charTemp != null) {
            notiMainText = charTemp.toString();
        }

        // Without a title extra, the sub-text becomes the sender, or an empty string, so the
        // sender query argument is never null.
        if (notiTitle == null) {
            charTemp = extras.getCharSequence(Notification.EXTRA_SUB_TEXT);
            notiTitle = (charTemp != null) ? charTemp.toString() : "";
        }

        // Prepare data and save in the DB.
        long result = 0;
        boolean bArrangeDBTable = false;
        MessageDBItem msgDBItem = new MessageDBItem();
        msgDBItem.setSender(notiTitle);
        msgDBItem.setMainText(notiMainText);
        msgDBItem.setTime(postTime);
        msgDBItem.setPackageName(notiPackageName);
        msgDBItem.setFilter(SettingStorage.containFilter(getApplicationContext(), msgDBItem));
        msgDBItem.setIconSize(iconSize);

        // A stored message counts as the same when its sender, package, main text and icon size
        // all match. In that case updateTime receives the id of the first match together with the
        // new item. Otherwise a new row is inserted and the table is marked for arranging.
        String selection = "sender=? AND package_name=? AND main_text=? AND icon_size=?";
        String[] selectionArgs = {notiTitle, notiPackageName, notiMainText, sIconSize};
        ArrayList<DBItem> dbItem = NotiCenterDatabaseHelper.getInstance(getApplicationContext()).select(new MessageDBItem(), new String[]{MessageDBItem._ID}, selection, selectionArgs,
                null, null, null, null);
        if (dbItem != null && dbItem.size() >= 1) {
            Log.d(TAG, "onNotificationPosedt: upate item to DB = " + dbItem);
            result = NotiCenterDatabaseHelper.getInstance(getApplicationContext()).updateTime(dbItem.get(0).mId.getData(), msgDBItem);
            Log.d(TAG, "onNotificationPosedt: upate item to DB = " + result + ",item=" + msgDBItem);
        } else {
            bArrangeDBTable = true;
            result = NotiCenterDatabaseHelper.getInstance(getApplicationContext()).insert(msgDBItem);
            Log.d(TAG, "onNotificationPosedt: insert item to DB = " + result + ",item=" + msgDBItem);
        }

        // Icon rows are matched on sender, package and icon size, ignoring the text. A new icon
        // row is inserted only when this select returns null.
        selection = "sender=? AND package_name=? AND icon_size=?";
        String[] selectionArgs1 = {notiTitle, notiPackageName, sIconSize};
        dbItem = NotiCenterDatabaseHelper.getInstance(getApplicationContext()).select(new NotiIconDBItem(), new String[]{NotiIconDBItem.SENDER}, selection, selectionArgs1,
                null, null, null, null);
        if (dbItem == null) {
            NotiIconDBItem iconDBItem = new NotiIconDBItem();
            iconDBItem.setPackageName(notiPackageName);
            iconDBItem.setSender(notiTitle);
            iconDBItem.setIcon(notiIcon);
            iconDBItem.setIconSize(iconSize);

            result = NotiCenterDatabaseHelper.getInstance(getApplicationContext()).insert(iconDBItem);
            Log.d(TAG, "onNotificationPosedt: insert icon to DB = " + result + ",item=" + iconDBItem);
        }

        // Panel updates happen only when a cocktail id exists for NotiCenterCocktailProvider. With
        // exactly one message in the database, the panel is told to change its view type; any
        // other count only refreshes the view data.
        if (ensureCocktailId(getApplicationContext())) {
            int totalMessgeCount = NotificationManager.getInstance(getApplicationContext()).getTotalMessageCountInDB();
            if (totalMessgeCount == 1) {
                Utils.sendBRtoCocktailPanel(getApplicationContext(), Constants.ACTION_CHANGE_VIEW_TYPE);
            } else {
                Utils.refreshViewData(getApplicationContext());
            }
        }

        // Runs only after an insert, not after an update, and only once the panel has already been
        // notified.
        if (bArrangeDBTable) {
            NotiCenterDatabaseHelper.getInstance(getApplicationContext()).arrangeTable();
        }

        // The edge lighting view is created on first use with the main looper and reused for later
        // notifications. It is shown only while the edge lighting switch in SettingStorage is on.
        if (SettingStorage.isSwitchOn(this, SettingStorage.SwitchType.EDGE_LIGHTING, false)) {
            if (mEdgeLightingView == null) {
                mEdgeLightingView = new EdgeLightingView(this, getMainLooper());
            }
            mEdgeLightingView.show(getResources().getColor(R.color.edge_lighting_color, null));
        }
    }

    /**
     * Reads EXTRA_LARGE_ICON. An Icon is loaded as a drawable and converted to a bitmap, and a
     * Bitmap is used directly. When the extra is absent, the EXTRA_SMALL_ICON resource id is
     * decoded from the posting package's resources. Any other parcelable type, an unknown package
     * or a failed decode gives null, and the caller then falls back to the app icon.
     */
    private Bitmap getNotiIcon(Bundle bundle, String packageName) {
        Bitmap notiIcon = null;
        if (bundle.getParcelable(Notification.EXTRA_LARGE_ICON) instanceof Icon) {
            // for icon data
            Icon largeIcon = bundle.getParcelable(Notification.EXTRA_LARGE_ICON);
            notiIcon = Utils.drawableToBitmap(largeIcon.loadDrawable(getBaseContext()));
        } else if (bundle.getParcelable(Notification.EXTRA_LARGE_ICON) instanceof Bitmap) {
            notiIcon = bundle.getParcelable(Notification.EXTRA_LARGE_ICON);
        } else if (bundle.getParcelable(Notification.EXTRA_LARGE_ICON) == null) {
            try {
                Context otherContext = createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                notiIcon = BitmapFactory.decodeResource(otherContext.getResources(), bundle.getInt(Notification.EXTRA_SMALL_ICON));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return notiIcon;
    }

    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("Current Sort by : " + SettingStorage.getSortByFromSPreference(getApplicationContext()));
        NotificationManager.getInstance(getApplicationContext()).dump(writer);
        ArrayList<String> filterList = SettingStorage.getFilterListFromSPreference(getApplicationContext());
        for (String filter:filterList) {
            writer.print(filter);
        }
        super.dump(fd, writer, args);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
    }

    @Override
    public StatusBarNotification[] getActiveNotifications() {
        return super.getActiveNotifications();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        return super.onBind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.d(TAG, "onRebind");
    }

    /**
     * Returns true at once when ids are already cached. Otherwise it asks SlookCocktailManager for
     * the ids of NotiCenterCocktailProvider, caches whatever comes back, and returns true only if
     * the array is non-empty.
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
