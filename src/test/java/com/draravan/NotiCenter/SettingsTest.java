/*
 * Robolectric tests that drive the settings screen, the app-picker list, the permission dialog and
 * the post-time formatter through their real views, then check stored settings, database message
 * counts and the panel views the app last pushed. The Host helpers grant listener access, post
 * notifications and idle the looper, and setUp calls Host.reset before every test. Inside a test
 * the order of steps matters: a screen is paused, stopped, restarted or resumed before a label is
 * read, so that it has reloaded from storage.
 */
package com.draravan.NotiCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.draravan.NotiCenter.provider.NotiCenterDatabaseHelper;
import com.draravan.NotiCenter.settings.SettingAppListActivity;
import com.draravan.NotiCenter.settings.SettingStorage;
import com.draravan.NotiCenter.settings.SettingsMainActivity;
import com.draravan.NotiCenter.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context app = Host.app();

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    /**
     * Every settings row reuses the same child ids such as sub_setting_name, so the lookup is
     * scoped to the row first and then to the child view inside it.
     */
    private static String text(Activity activity, int rowId, int viewId) {
        return ((TextView) activity.findViewById(rowId).findViewById(viewId)).getText().toString();
    }

    @Test
    public void settingsRowsWithoutDialogOnceAccessIsHeld() {
        Host.grantAccess(true);
        Host.enablePanel();
        // The stored filter holds this app and a package that is not installed, yet the row label
        // below reads only "NotiCenter", so a package with no installed app adds nothing to the
        // label.
        SettingStorage.putSeletedAppPkgListToSPreference(app, new HashSet<String>(Arrays.asList(app.getPackageName(), "not.installed")));
        Activity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        // With access granted the launch starts no other activity; the permission-dialog test
        // shows the case without access.
        assertNull(shadowOf(settings).getNextStartedActivity());
        assertEquals("NotiCenter", text(settings, R.id.application_filter_setting, R.id.sub_setting_name));
        assertEquals("Card", text(settings, R.id.view_type_settingr, R.id.sub_setting_name));

        settings.findViewById(R.id.application_filter_setting).performClick();
        assertEquals(SettingAppListActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        settings.findViewById(R.id.view_type_settingr).performClick();
        // Popup item 1 is the list layout: it stores CARD2 and changes the row label to "List".
        shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().performItemClick(1);
        Host.idle();
        assertEquals(SettingStorage.ViewType.CARD2, SettingStorage.getViewType(app));
        assertEquals("List", text(settings, R.id.view_type_settingr, R.id.sub_setting_name));
        // The views the panel last received, applied through Host.apply, must take the list
        // background colour, so changing the type also pushes new panel views.
        assertEquals(app.getColor(R.color.panel_list_backgournd_color), ((ColorDrawable)
                Host.apply(Host.panel().views).findViewById(R.id.root).getBackground()).getColor());

        Switch showOnLock = (Switch) settings.findViewById(R.id.setting_switch);
        assertTrue(showOnLock.isChecked());
        // The click goes to the whole row rather than to the switch, and it must flip both the
        // switch and the stored flag, which is read with a default of true.
        settings.findViewById(R.id.show_notification_on_lock_setting).performClick();
        assertFalse(showOnLock.isChecked());
        assertFalse(SettingStorage.isSwitchOn(app, SettingStorage.SwitchType.SHOW_ON_LOCK, true));

        // Exactly one message is posted, so the count is 1 after the dialog is dismissed with the
        // negative button and 0 only after the positive button.
        Host.post(Host.listener(), app.getPackageName(), "Ann", "Hello", System.currentTimeMillis());
        settings.findViewById(R.id.remove_all_notification).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(1, NotiCenterDatabaseHelper.getInstance(app).getTotalMessgeCntInDB());
        settings.findViewById(R.id.remove_all_notification).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(0, NotiCenterDatabaseHelper.getInstance(app).getTotalMessgeCntInDB());
    }

    @Test
    public void appListTicksAndUnticksWhatIsKept() throws Exception {
        Host.installApp("com.example.chat", "Chat");
        Host.installApp("com.example.mail", "Mail");
        Host.grantAccess(true);
        // Only a package with no installed app is selected here, so no row in the list should
        // start ticked.
        SettingStorage.putSeletedAppPkgListToSPreference(app, new HashSet<String>(Arrays.asList("not.installed")));
        ActivityController<SettingsMainActivity> settings = Robolectric.buildActivity(SettingsMainActivity.class).setup();
        settings.get().findViewById(R.id.application_filter_setting).performClick();
        Intent open = shadowOf(settings.get()).getNextStartedActivity();
        // The settings screen is stopped as if it were left, so that restart().resume() later
        // makes it read the new selection.
        settings.pause().stop();

        ActivityController<SettingAppListActivity> list = Robolectric.buildActivity(SettingAppListActivity.class, open).setup();
        ListView apps = (ListView) list.get().findViewById(R.id.app_list);
        // The rows are sorted by label, and this app's own entry is included with the two
        // installed apps.
        assertEquals(Arrays.asList("Chat", "Mail", "NotiCenter"), Arrays.asList(
                apps.getItemAtPosition(0), apps.getItemAtPosition(1), apps.getItemAtPosition(2)));
        assertFalse(apps.isItemChecked(0));
        // Ticking rows 0 and 1 selects Chat and Mail; the label is joined with commas in no fixed
        // order, so it is compared as a set.
        apps.performItemClick(null, 0, 0);
        apps.performItemClick(null, 1, 1);
        list.pause().stop().destroy();
        settings.restart().resume();
        List<String> labels = Arrays.asList(text(settings.get(), R.id.application_filter_setting, R.id.sub_setting_name).split(","));
        assertEquals(new HashSet<String>(Arrays.asList("Chat", "Mail")), new HashSet<String>(labels));

        list = Robolectric.buildActivity(SettingAppListActivity.class, open).setup();
        apps = (ListView) list.get().findViewById(R.id.app_list);
        assertTrue(apps.isItemChecked(0));
        apps.performItemClick(null, 0, 0);
        // Unticking Chat removes only its package, and the package with no installed app stays in
        // storage although it never appears as a row.
        assertEquals(new HashSet<String>(Arrays.asList("com.example.mail", "not.installed")),
                new HashSet<String>(SettingStorage.getSeletedAppPkgListFromSPreference(app)));
        // A pause followed by a resume is enough to refresh the label.
        settings.pause().resume();
        assertEquals("Mail", text(settings.get(), R.id.application_filter_setting, R.id.sub_setting_name));

        // Chat is no longer in the filter, so its notification must not reach the database.
        Host.post(Host.listener(), "com.example.chat", "Ann", "Hello", System.currentTimeMillis());
        assertEquals(0, NotiCenterDatabaseHelper.getInstance(app).getTotalMessgeCntInDB());
    }

    @Test
    public void permissionDialogFromTheLauncherWithoutAccess() {
        // No access is granted after the reset, so launching settings opens the permission dialog
        // instead.
        Activity settings = Robolectric.buildActivity(SettingsMainActivity.class).setup().get();
        Intent open = shadowOf(settings).getNextStartedActivity();
        assertEquals(PermissionDialog.class.getName(), open.getComponent().getClassName());

        PermissionDialog dialog = Robolectric.buildActivity(PermissionDialog.class, open).setup().get();
        CharSequence message = ((TextView) dialog.findViewById(R.id.perm_dialog_msg1)).getText();
        // The first bold span in the message must cover exactly the app name.
        StyleSpan bold = ((Spanned) message).getSpans(0, message.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("NotiCenter", message.subSequence(((Spanned) message).getSpanStart(bold), ((Spanned) message).getSpanEnd(bold)).toString());
        dialog.findViewById(R.id.perm_go_btn).performClick();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(dialog).getNextStartedActivity().getAction());
        assertTrue(dialog.isFinishing());

        // A new dialog is built from the same intent so that the second button can be tested on a
        // fresh instance.
        dialog = Robolectric.buildActivity(PermissionDialog.class, open).setup().get();
        dialog.findViewById(R.id.perm_no_thx_btn).performClick();
        assertNull(shadowOf(dialog).getNextStartedActivity());
        assertTrue(dialog.isFinishing());
    }

    @Test
    public void postTimeIsAClockTimeTodayAndADateInTheLocaleOrderOtherwise() {
        long now = System.currentTimeMillis();
        // 40L keeps the product in long arithmetic: 40*24*3600*1000 = 3,456,000,000 ms, which is
        // more than the int maximum of 2,147,483,647, and 40 days back can never fall on today.
        long before = now - 40L * 24 * 3600 * 1000;
        // A time posted today shows as a 12-hour clock time with an AM/PM marker.
        assertEquals(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date(now)), Utils.getTime(app, now));
        // The region decides the date order: en-US gives month first (MMM/dd), en-GB gives day
        // first (dd/MMM).
        RuntimeEnvironment.setQualifiers("en-rUS");
        assertEquals(new SimpleDateFormat("MMM/dd", Locale.getDefault()).format(new Date(before)), Utils.getTime(app, before));
        RuntimeEnvironment.setQualifiers("en-rGB");
        assertEquals(new SimpleDateFormat("dd/MMM", Locale.getDefault()).format(new Date(before)), Utils.getTime(app, before));
    }
}
