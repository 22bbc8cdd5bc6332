/*
 * Drives NotiCenterCocktailProvider through Host with broadcasts, setting changes and posted
 * notifications. It then inflates the panel's RemoteViews and the factory's rows to check what is
 * shown. Cases cover the permission screen, card rows with the paging row, the list view type, row
 * clicks, clear all, the two sort orders, enable and disable bookkeeping with the access prompt,
 * and hiding on the lock screen.
 */
package com.draravan.NotiCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.draravan.NotiCenter.edge.NotiCenterCocktailProvider;
import com.draravan.NotiCenter.provider.NotiCenterDatabaseHelper;
import com.draravan.NotiCenter.provider.NotiIconDBItem;
import com.draravan.NotiCenter.settings.SettingStorage;
import com.draravan.NotiCenter.utils.Utils;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private final Context app = Host.app();
    private final long now = System.currentTimeMillis();
    private NotiCenterDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        db = NotiCenterDatabaseHelper.getInstance(app);
    }

    private static View panel() {
        // Inflates the latest views on every call, so each check sees the panel as last drawn.
        return Host.apply(Host.panel().views);
    }

    private static int shown(int id) {
        return panel().findViewById(id).getVisibility();
    }

    /** Access granted, panel enabled, then count messages from a default app, oldest first. */
    private void postMessages(int count) {
        Host.grantAccess(true);
        Host.enablePanel();
        NotiCenterListenerService listener = Host.listener();
        for (int i = 0; i < count; i++) {
            // Even i come from one default package and odd i from another; message i has sender
            // "Sender i", text "Text i" and time now + i seconds.
            Host.post(listener, i % 2 == 0 ? "com.whatsapp" : "com.kakao.talk", "Sender " + i, "Text " + i, now + i * 1000);
        }
    }

    private static List<String> rowTexts(int viewId) {
        List<String> texts = new ArrayList<String>();
        for (RemoteViews row : Host.rowViews()) {
            TextView text = (TextView) Host.apply(row).findViewById(viewId);
            // A row without the view is recorded as "more", which is how the paging row shows up
            // in these lists.
            texts.add(text == null ? "more" : text.getText().toString());
        }
        return texts;
    }

    @Test
    public void permissionLayoutUntilAccessThenMainLayoutRedrawnByTheWatchedSetting() {
        // Enabling without access shows the permission layout and the help layout; its button
        // opens the listener settings screen.
        Host.enablePanel();
        assertEquals(View.VISIBLE, shown(R.id.permission_layout));
        assertEquals(View.GONE, shown(R.id.noti_panel_main_layout));
        assertEquals(R.layout.help_view_layout, Host.panel().helpViews.getLayoutId());
        panel().findViewById(R.id.permission_setting_button).performClick();
        Host.idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS",
                shadowOf(Host.app()).getNextStartedActivity().getAction());

        // Granting alone redraws the panel through the provider's observer on the setting; with no
        // messages the empty layout shows.
        Host.grantAccess(true);
        assertEquals(View.GONE, shown(R.id.permission_layout));
        assertEquals(View.VISIBLE, shown(R.id.noti_panel_main_layout));
        assertEquals(View.VISIBLE, shown(R.id.no_msg_layout));

        Host.grantAccess(false);
        assertEquals(View.VISIBLE, shown(R.id.permission_layout));
    }

    @Test
    public void cardRowsNewestFirstWithHighlightAndMoreRowThenHelpViewGone() {
        // The filter "Text 8" matches only message 8. Nine messages at 8 per card page give rows
        // Text 8 down to Text 1, then the paging row, so Text 0 is left for page 2.
        SettingStorage.putFilterListToSPreference(app, new HashSet<String>(Arrays.asList("Text 8")));
        postMessages(9);
        assertEquals(View.GONE, shown(R.id.no_msg_layout));
        assertEquals(R.layout.help_view_empty_layout, Host.panel().helpViews.getLayoutId());

        List<String> expected = new ArrayList<String>(Arrays.asList("Text 8", "Text 7", "Text 6", "Text 5",
                "Text 4", "Text 3", "Text 2", "Text 1", "more"));
        assertEquals(expected, rowTexts(R.id.main_text));
        View first = Host.apply(Host.rowViews().get(0));
        assertEquals("Sender 8", ((TextView) first.findViewById(R.id.sender_name)).getText().toString());
        assertEquals(Utils.getTime(app, now + 8000), ((TextView) first.findViewById(R.id.post_time)).getText().toString());
        Spanned text = (Spanned) ((TextView) first.findViewById(R.id.main_text)).getText();
        // The filtered first row carries exactly one foreground color span.
        assertEquals(1, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
    }

    @Test
    public void viewTypeChangeRebuildsThePanelAsAList() {
        postMessages(9);
        // With CARD2 a page holds 16 rows, so all 9 messages show and there is no paging row.
        SettingStorage.setViewType(app, SettingStorage.ViewType.CARD2);
        int reloads = Host.panel().reloads.size();
        Host.send(Constants.ACTION_CHANGE_VIEW_TYPE);
        assertEquals(reloads + 1, Host.panel().reloads.size());
        ColorDrawable background = (ColorDrawable) panel().findViewById(R.id.root).getBackground();
        assertEquals(app.getColor(R.color.panel_list_backgournd_color), background.getColor());
        assertEquals(9, rowTexts(R.id.item_title).size());
        assertEquals("Text 8", rowTexts(R.id.item_title).get(0));
    }

    @Test
    public void rowClicksDeleteLaunchAndShowMore() {
        // postMessages(0) only grants access and enables the panel. The selection is then replaced
        // by the app's own package, so its messages are stored and a row body tap launches its
        // activity.
        postMessages(0);
        SettingStorage.putSeletedAppPkgListToSPreference(app, new HashSet<String>(Arrays.asList(app.getPackageName())));
        NotiCenterListenerService listener = Host.listener();
        for (int i = 0; i < 10; i++) {
            Host.post(listener, app.getPackageName(), "Sender " + i, "Text " + i, now + i * 1000);
        }
        ListView list = Host.list();
        // Ten messages give 8 card rows plus the paging row, so there are 9 children.
        assertEquals(9, list.getChildCount());

        // Deleting row 0 leaves 9 messages and shows the deleted toast.
        Host.click(list, 0, R.id.delete_root);
        assertEquals(9, db.getTotalMessgeCntInDB());
        assertEquals(app.getString(R.string.deleted), ShadowToast.getTextOfLatestToast());

        Host.click(list, 1, R.id.card_item_body);
        Intent launched = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.draravan.NotiCenter.settings.SettingsMainActivity", launched.getComponent().getClassName());

        int reloads = Host.panel().reloads.size();
        // Index 8 is the paging row. It moves to page 2 and reloads once; the 9 remaining messages
        // now fit, so the paging row disappears.
        Host.click(list, 8, R.id.list_view_more_item);
        assertEquals(2, SettingStorage.getCurrentPageNum());
        assertEquals(reloads + 1, Host.panel().reloads.size());
        assertFalse(rowTexts(R.id.main_text).contains("more"));
    }

    @Test
    public void clearAllEmptiesBothTables() {
        postMessages(2);
        // Clear all empties both the message and icon tables, and the panel falls back to the
        // empty layout.
        panel().findViewById(R.id.delete_all_btn).performClick();
        Host.idle();
        assertEquals(0, db.getTotalMessgeCntInDB());
        assertNull(db.select(new NotiIconDBItem()));
        assertEquals(View.VISIBLE, shown(R.id.no_msg_layout));
    }

    @Test
    public void sortByAppThenByTime() {
        postMessages(4);
        Host.send(Constants.ACTION_SORT_BY_APP_CLICKED);
        assertEquals(SettingStorage.SORT_BY_APP, SettingStorage.getSortByFromSPreference(app));
        // Messages 0 and 2 share one package and 1 and 3 the other. Sorting by app groups them by
        // package, newest first within each group: 3, 1 then 2, 0.
        assertEquals(Arrays.asList("Text 3", "Text 1", "Text 2", "Text 0"), rowTexts(R.id.main_text));
        Host.send(Constants.ACTION_SORT_BY_TIME_CLICKED);
        assertEquals(SettingStorage.SORT_BY_TIME, SettingStorage.getSortByFromSPreference(app));
        assertEquals(Arrays.asList("Text 3", "Text 2", "Text 1", "Text 0"), rowTexts(R.id.main_text));
    }

    @Test
    public void enableWatchesCancelsAndSetsDefaultsOnceDisablePromptsWhileAccessIsHeld() {
        android.app.NotificationManager nm = (android.app.NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // This notification is posted before enabling, so the check below shows that enabling
        // cancels it.
        nm.notify(206, Host.notification("old", "prompt").build());
        Host.grantAccess(true);
        Host.enablePanel();
        assertEquals(0, shadowOf(nm).size());
        // On first enable the selection is filled with 10 default packages.
        assertEquals(10, SettingStorage.getSeletedAppPkgListFromSPreference(app).size());

        // While the enabled-cocktails setting still names the provider, disable only removes the
        // observer on the listener setting and posts nothing.
        Settings.System.putString(app.getContentResolver(), "cocktail_bar_enabled_cocktails", "x/.edge.NotiCenterCocktailProvider");
        Host.send(SlookCocktailProvider.ACTION_DISABLED);
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(
                Settings.Secure.getUriFor("enabled_notification_listeners")).isEmpty());
        assertEquals(0, shadowOf(nm).size());

        SettingStorage.putSeletedAppPkgListToSPreference(app, new HashSet<String>(Arrays.asList("a.b")));
        // A second enable keeps the stored selection, so the defaults are written only once.
        Host.enablePanel();
        assertEquals(Arrays.asList("a.b"), SettingStorage.getSeletedAppPkgListFromSPreference(app));
        // With the setting empty and access still held, disable posts notification 206 titled
        // "Permission update".
        Settings.System.putString(app.getContentResolver(), "cocktail_bar_enabled_cocktails", "");
        Host.send(SlookCocktailProvider.ACTION_DISABLED);
        assertEquals("Permission update", shadowOf(nm).getNotification(206).extras.getString(Notification.EXTRA_TITLE));

        nm.cancelAll();
        // Without access, disable posts no prompt.
        Host.grantAccess(false);
        Host.send(SlookCocktailProvider.ACTION_DISABLED);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void hiddenOnTheLockScreenUntilUnlockedAndBackToPageOneOnHide() {
        postMessages(1);
        // With SHOW_ON_LOCK off and the keyguard restricting input, visibility value 1 shows the
        // unlock text instead of the main layout.
        SettingStorage.setSwitchType(app, SettingStorage.SwitchType.SHOW_ON_LOCK, false);
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        Host.send(visibility(1));
        assertEquals(View.VISIBLE, shown(R.id.unlock_keyguard_text));
        assertEquals(View.GONE, shown(R.id.noti_panel_main_layout));
        // Android hands each broadcast to a new receiver instance.
        new NotiCenterCocktailProvider().onReceive(app, new Intent("com.example.edgewidepanelsample.UPDATE_EDGE_PANEL"));
        // The hidden state survives a new receiver instance because it is kept in the static field
        // that Host.reset clears.
        assertEquals(View.GONE, shown(R.id.noti_panel_main_layout));

        shadowOf(keyguard).setinRestrictedInputMode(false);
        Host.send(visibility(1));
        assertEquals(View.GONE, shown(R.id.unlock_keyguard_text));
        assertEquals(View.VISIBLE, shown(R.id.noti_panel_main_layout));

        // With SHOW_ON_LOCK on, a locked keyguard no longer hides the panel.
        SettingStorage.setSwitchType(app, SettingStorage.SwitchType.SHOW_ON_LOCK, true);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        Host.send(visibility(1));
        assertEquals(View.GONE, shown(R.id.unlock_keyguard_text));

        SettingStorage.setCurrentPageNum(3);
        int reloads = Host.panel().reloads.size();
        // Visibility value 2 sets paging back to page 1 and reloads the list once.
        Host.send(visibility(2));
        assertEquals(1, SettingStorage.getCurrentPageNum());
        assertEquals(reloads + 1, Host.panel().reloads.size());
    }

    /**
     * Builds a visibility-change broadcast for PANEL carrying the given raw visibility value.
     */
    private static Intent visibility(int visibility) {
        return new Intent(SlookCocktailProvider.ACTION_VISIBILITY_CHANGED)
                .putExtra(SlookCocktailProvider.EXTRA_COCKTAIL_ID, Host.PANEL)
                .putExtra(SlookCocktailProvider.EXTRA_VISIBILITY, visibility);
    }
}
