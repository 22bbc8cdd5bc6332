/*
 * A single test works as a runnable driver and asserts nothing. It opens the app's launcher
 * activity and the first activity that activity starts, printing their visible texts. It then
 * grants listener access, enables the panel, and posts one notification per line of the file named
 * by the notifications property. Finally it prints which of four panel sections are visible and
 * the texts of every row the factory gives.
 */
package com.draravan.NotiCenter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app as its hosts would, Robolectric playing Android and the stand-in in stubs/ the
 * Edge panel: mvn -q test -Dtest=NotiCenterStart -Dnotifications=FILE (lines "package|title|text").
 */
@RunWith(RobolectricTestRunner.class)
public class NotiCenterStart {
    @Test
    public void start() throws Exception {
        Host.reset();
        Intent launch = Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName());
        Activity settings = open(launch);
        Intent next = shadowOf(settings).getNextStartedActivity();
        // Only the first activity started by the launcher activity is followed.
        if (next != null) {
            open(next);
        }

        Host.grantAccess(true);
        Host.enablePanel();

        String file = System.getProperty("notifications");
        List<String> lines = file == null ? new ArrayList<String>() : Files.readAllLines(Paths.get(file));
        NotiCenterListenerService listener = Host.listener();
        // Times start lines.size() seconds before now and step 1000 ms before each use, so with 3
        // lines the posts land at now-2000, now-1000 and now, in file order.
        long time = System.currentTimeMillis() - lines.size() * 1000L;
        for (String line : lines) {
            // Limit 3 lets the text itself contain '|'; lines with fewer than two bars are
            // skipped. Each package is installed with its name as its label before posting.
            String[] parts = line.split("\\|", 3);
            if (parts.length == 3) {
                Host.installApp(parts[0], parts[0]);
                Host.post(listener, parts[0], parts[1], parts[2], time += 1000);
            }
        }

        System.out.println("== Edge panel");
        View panel = Host.apply(Host.panel().views);
        // Only these four sections are checked; the name of each visible one is printed.
        for (int id : new int[]{R.id.permission_layout, R.id.noti_panel_main_layout, R.id.no_msg_layout, R.id.unlock_keyguard_text}) {
            if (panel.findViewById(id).getVisibility() == View.VISIBLE) {
                System.out.println("visible: " + Host.app().getResources().getResourceEntryName(id));
            }
        }
        for (RemoteViews row : Host.rowViews()) {
            System.out.println("  " + String.join(" | ", texts(Host.apply(row), new ArrayList<String>())));
        }
    }

    private static Activity open(Intent intent) throws Exception {
        // The class named in the intent's component is loaded; asSubclass throws
        // ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        System.out.println("== " + activity.getTitle() + " (" + type.getSimpleName() + ")");
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        // Prints one line per direct child of the layout root, with that child's texts joined by "
        // : ", and skips children without any text.
        for (int i = 0; i < root.getChildCount(); i++) {
            List<String> texts = texts(root.getChildAt(i), new ArrayList<String>());
            if (!texts.isEmpty()) {
                System.out.println("  " + String.join(" : ", texts));
            }
        }
        return activity;
    }

    /**
     * Collects texts depth-first. An invisible view and its whole subtree are skipped. A TextView
     * with text is taken as a leaf, and an empty one contributes nothing.
     */
    private static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
