/*
 * Static helpers drive the app on Robolectric as the system and the Edge panel host would. reset
 * clears static state between tests, grantAccess writes the notification listener setting, and
 * send delivers broadcasts to NotiCenterCocktailProvider. post feeds StatusBarNotifications into
 * the listener service, and rowViews and list rebuild what the panel shows. grantAccess, send,
 * post and click run the main looper to idle before returning, so observers and posted callbacks
 * have finished by the time the caller asserts. PANEL is the one panel id handed to the provider
 * in enablePanel and looked up by panel().
 */
package com.draravan.NotiCenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.draravan.NotiCenter.data.NotificationManager;
import com.draravan.NotiCenter.edge.NotiCenterCocktailProvider;
import com.draravan.NotiCenter.edge.NotiCenterRemoteViewsService;
import com.draravan.NotiCenter.provider.NotiCenterDatabaseHelper;
import com.draravan.NotiCenter.settings.SettingStorage;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Plays Android's system side and the Edge host for the tests and the start. */
public final class Host {
    /**
     * The panel id used by enablePanel, panel() and the visibility intents in the tests.
     */
    public static final int PANEL = 7;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Robolectric keeps static fields from one test to the next: drop the app's singletons. */
    public static void reset() throws Exception {
        // Fields are set by name through reflection, so renaming any of them in the app makes
        // reset throw NoSuchFieldException at run time.
        setStatic(NotiCenterDatabaseHelper.class, "mInstance", null);
        setStatic(NotificationManager.class, "sInstance", null);
        setStatic(SlookCocktailManager.class, "sInstance", null);
        setStatic(NotiCenterCocktailProvider.class, "mHideByKeyguard", false);
        // Paging goes back to the first page, the first-notification flag is cleared, and the
        // listener setting is emptied, so each test starts without access.
        SettingStorage.setCurrentPageNum(1);
        NotiCenterListenerService.mFirstNotiReceived = NotiCenterListenerService.FIRST_NOTI_NOT_RECEIVED;
        grantAccess(false);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets private fields be written; the null target means each name must be a
        // static field.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** As the system settings do: the secure setting names the listener service (observers hear it). */
    public static void grantAccess(boolean granted) {
        // Granting stores the listener service's flattened component name and revoking stores an
        // empty string.
        String value = granted ? new ComponentName(app(), NotiCenterListenerService.class).flattenToString() : "";
        Settings.Secure.putString(app().getContentResolver(), "enabled_notification_listeners", value);
        // Idling lets content observers registered on this setting react before the caller checks
        // the panel.
        idle();
    }

    /** An installed app with a launcher entry. */
    public static void installApp(String pkg, String label) throws Exception {
        // The label becomes the app's nonLocalizedLabel. The activity pkg + ".Main" with a
        // MAIN/LAUNCHER filter makes the package show up in launcher-intent queries such as the
        // one SettingAppListActivity runs.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A broadcast to the provider, as the host or a panel button sends it. */
    public static void send(Intent intent) {
        // An explicit component sends the broadcast only to the provider.
        app().sendBroadcast(intent.setComponent(new ComponentName(app(), NotiCenterCocktailProvider.class)));
        idle();
    }

    public static void send(String action) {
        send(new Intent(action));
    }

    public static void enablePanel() {
        // ENABLED is sent before UPDATE, and the UPDATE carries PANEL so the provider draws views
        // for that id.
        send(SlookCocktailProvider.ACTION_ENABLED);
        send(new Intent(SlookCocktailProvider.ACTION_UPDATE)
                .putExtra(SlookCocktailProvider.EXTRA_COCKTAIL_IDS, new int[]{PANEL}));
    }

    public static SlookCocktailManager.Panel panel() {
        return SlookCocktailManager.getInstance(app()).getPanel(PANEL);
    }

    public static View apply(RemoteViews views) {
        // Inflating into a new FrameLayout gives a real view tree that tests can search by id.
        return views.apply(app(), new FrameLayout(app()));
    }

    public static NotiCenterListenerService listener() {
        // create() and bind() run the service lifecycle before the tests call
        // onNotificationPosted.
        return Robolectric.buildService(NotiCenterListenerService.class).create().bind().get();
    }

    public static Notification.Builder notification(String title, String text) {
        return new Notification.Builder(app()).setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(title).setContentText(text);
    }

    public static void post(NotiCenterListenerService service, String pkg, Notification.Builder builder, long time) {
        // The notification gets id 1, no tag, this process's uid and user, and the given post
        // time; pkg serves as both package and op package.
        service.onNotificationPosted(new StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0,
                builder.build(), Process.myUserHandle(), null, time));
        idle();
    }

    public static void post(NotiCenterListenerService service, String pkg, String title, String text, long time) {
        post(service, pkg, notification(title, text), time);
    }

    /** The rows that NotiCenterRemoteViewsService's factory gives. */
    public static List<RemoteViews> rowViews() {
        RemoteViewsService service = Robolectric.buildService(NotiCenterRemoteViewsService.class).create().get();
        // onCreate and then onDataSetChanged must run before getCount and getViewAt, since the
        // factory loads its rows there.
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
        factory.onCreate();
        factory.onDataSetChanged();
        List<RemoteViews> rows = new ArrayList<RemoteViews>();
        for (int i = 0; i < factory.getCount(); i++) {
            RemoteViews row = factory.getViewAt(i);
            // Each row is marked as a collection child, as a host does for list items, so that
            // fill-in click intents on the row apply when it is inflated.
            row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
            rows.add(row);
        }
        return rows;
    }

    /** The panel's list as the host shows it: it holds the factory's rows under the app's click template. */
    public static ListView list() {
        // The list comes from the panel's current views, so its click template is the one the
        // provider set; the adapter inflates each factory row into it.
        final List<RemoteViews> rows = rowViews();
        ListView list = (ListView) apply(panel().views).findViewById(R.id.list_view);
        list.setAdapter(new BaseAdapter() {
            public int getCount() {
                return rows.size();
            }

            public Object getItem(int position) {
                return rows.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return rows.get(position).apply(app(), parent);
            }
        });
        // The 100000-pixel exact height lays out every row as a child; with a screen-sized height,
        // getChildAt would only see the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        return list;
    }

    /** A tap on a view of a row; a row's own root is the list's item click. */
    public static void click(ListView list, int row, int viewId) {
        // Every row was laid out by list(), so getChildAt(row) is the row itself. Tapping the root
        // goes through performItemClick so the list's template fires; any other id is clicked
        // directly.
        View item = list.getChildAt(row);
        if (item.getId() == viewId) {
            list.performItemClick(item, row, row);
        } else {
            item.findViewById(viewId).performClick();
        }
        idle();
    }
}
