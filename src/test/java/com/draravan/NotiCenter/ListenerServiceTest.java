/*
 * Feeds notifications through NotiCenterListenerService with access granted and the panel enabled,
 * then reads the stored messages back in insertion order. The tests cover which packages are kept
 * and how sender and icon are taken, suppression and retiming of repeats, the keyword filter
 * column, the dump output, and how long the edge-lighting dialog stays up.
 */
package com.draravan.NotiCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

import com.draravan.NotiCenter.data.NotificationManager;
import com.draravan.NotiCenter.provider.DBItem;
import com.draravan.NotiCenter.provider.MessageDBItem;
import com.draravan.NotiCenter.provider.NotiCenterDatabaseHelper;
import com.draravan.NotiCenter.settings.SettingStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListenerServiceTest {
    private final Context app = Host.app();
    /**
     * Captured once per test instance, so every post time is an offset from the same base.
     */
    private final long now = System.currentTimeMillis();
    private NotiCenterListenerService listener;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.grantAccess(true);
        Host.enablePanel();
        listener = Host.listener();
    }

    private static List<MessageDBItem> messages() {
        List<MessageDBItem> messages = new ArrayList<MessageDBItem>();
        // Ordering by _id gives insertion order; a null result from an empty table becomes an
        // empty list.
        ArrayList<DBItem> rows = NotiCenterDatabaseHelper.getInstance(Host.app()).select(new MessageDBItem(),
                null, null, null, null, null, "_id", null);
        if (rows != null) {
            for (DBItem row : rows) {
                messages.add((MessageDBItem) row);
            }
        }
        return messages;
    }

    @Test
    public void storesSelectedAppsOnlyAndRefreshesThePanel() {
        // This package is not in the selection the panel set up, so nothing is stored.
        Host.post(listener, "com.example.other", "Eve", "Not kept", now);
        assertTrue(messages().isEmpty());

        // Clearing views first means the non-null check after the post proves the panel was
        // redrawn.
        Host.panel().views = null;
        Host.post(listener, "com.whatsapp", "Ann", "Hello", now);
        MessageDBItem message = messages().get(0);
        assertEquals("Ann", message.getSender());
        assertEquals("Hello", message.getMainText());
        assertEquals(now, (long) message.getTime());
        assertEquals("com.whatsapp", message.getPackageName());
        assertNull(message.getFilter());
        assertTrue(message.getIconSize() > 0);
        Bitmap icon = NotificationManager.getInstance(app).getNotiIconFromDB("com.whatsapp", "Ann");
        assertEquals(48, icon.getWidth());
        assertNotNull(Host.panel().views);
        // hasFirstNotiReceived still returns true after the static flag is reset, so its answer
        // does not rest on that flag alone.
        NotiCenterListenerService.mFirstNotiReceived = NotiCenterListenerService.FIRST_NOTI_NOT_RECEIVED;
        assertTrue(NotiCenterListenerService.hasFirstNotiReceived(app));

        // This post has no title, so the sub text "Group" becomes the sender and the 5x5 large
        // icon is stored under it. This time the panel gets one list reload and no new views.
        Host.panel().views = null;
        int reloads = Host.panel().reloads.size();
        Bitmap large = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);
        Host.post(listener, "com.whatsapp", Host.notification(null, "Hi").setSubText("Group").setLargeIcon(large), now + 1000);
        assertEquals("Group", messages().get(1).getSender());
        assertEquals(5, NotificationManager.getInstance(app).getNotiIconFromDB("com.whatsapp", "Group").getWidth());
        assertNull(Host.panel().views);
        assertEquals(reloads + 1, Host.panel().reloads.size());
    }

    @Test
    public void dropsNearDuplicatesAndOnlyRetimesARepeat() {
        // Same package and text 499 ms later is dropped. Bob's "WORLD" 200 ms after the first post
        // from the same package is dropped too.
        Host.post(listener, "com.whatsapp", "Ann", "Hello world", now);
        Host.post(listener, "com.whatsapp", "Ann", "Hello world", now + 499);
        Host.post(listener, "com.whatsapp", "Bob", "WORLD", now + 200);
        assertEquals(1, messages().size());
        assertEquals(now, (long) messages().get(0).getTime());

        // At 500 ms the repeat does not add a row; it moves the existing row's time to now + 500.
        Host.post(listener, "com.whatsapp", "Ann", "Hello world", now + 500);
        assertEquals(1, messages().size());
        assertEquals(now + 500, (long) messages().get(0).getTime());

        // A different package is stored even with the same text, and different text from that
        // package is stored, making 3 rows.
        Host.post(listener, "com.kakao.talk", "Ann", "Hello world", now + 600);
        Host.post(listener, "com.kakao.talk", "Ann", "Other", now + 700);
        assertEquals(3, messages().size());
    }

    @Test
    public void keywordFilterIsStoredWithTheMessage() {
        // "lunch" matches the text "Time for lunch?" and the sender "lunch club", but not "Lunch
        // at noon", so the match is case-sensitive there.
        SettingStorage.putFilterListToSPreference(app, new HashSet<String>(Arrays.asList("lunch")));
        Host.post(listener, "com.whatsapp", "Ann", "Time for lunch?", now);
        Host.post(listener, "com.whatsapp", "lunch club", "Hi", now + 1000);
        Host.post(listener, "com.whatsapp", "Bob", "Lunch at noon", now + 2000);
        assertEquals("lunch", messages().get(0).getFilter());
        assertEquals("lunch", messages().get(1).getFilter());
        assertNull(messages().get(2).getFilter());
    }

    @Test
    public void dumpPrintsSortOrderCountsAndFilters() {
        SettingStorage.putFilterListToSPreference(app, new HashSet<String>(Arrays.asList("lunch")));
        Host.post(listener, "com.whatsapp", "Ann", "lunch", now);
        Host.post(listener, "com.whatsapp", "Bob", "Hello", now + 1000);
        Host.rowViews();
        StringWriter out = new StringWriter();
        // One of the two messages contains the filter word, so the dump reports 2 in total, 1
        // filtered and 1 normal, and lists the keyword.
        listener.dump(null, new PrintWriter(out), new String[0]);
        String dump = out.toString();
        assertTrue(dump, dump.contains("Current Sort by : 1"));
        assertTrue(dump, dump.contains("Total message count = 2"));
        assertTrue(dump, dump.contains("Filtered message count = 1"));
        assertTrue(dump, dump.contains("Normal message count = 1"));
        assertTrue(dump, dump.contains("lunch"));
    }

    @Test
    public void edgeLightingPulsesTwoStripsForAboutFiveSeconds() {
        // With the EDGE_LIGHTING switch off, posting shows no dialog.
        Host.post(listener, "com.whatsapp", "Ann", "No light", now);
        assertNull(ShadowDialog.getLatestDialog());

        SettingStorage.setSwitchType(app, SettingStorage.SwitchType.EDGE_LIGHTING, true);
        // The clock is read before the post, so the measured span covers the whole time the dialog
        // is up.
        long start = SystemClock.uptimeMillis();
        Host.post(listener, "com.whatsapp", "Bob", "Light", now + 1000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View left = dialog.findViewById(R.id.left_effect_view);
        View right = dialog.findViewById(R.id.right_effect_view);
        assertEquals(app.getColor(R.color.edge_lighting_color), ((GradientDrawable) left.getBackground()).getColors()[1]);
        assertEquals(View.VISIBLE, right.getVisibility());

        // No renderer runs here: each frame, the test asks the strips' animation for its state.
        Animation animation = left.getAnimation();
        // The 10000 ms cap ends the loop if the dialog never closes, and the range check below
        // then fails instead of the test hanging.
        while (dialog.isShowing() && SystemClock.uptimeMillis() - start < 10000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        }
        long shown = SystemClock.uptimeMillis() - start;
        // The dialog must close between 4900 and 5700 ms after the post.
        assertTrue("shown for " + shown, shown >= 4900 && shown <= 5700);
    }
}
