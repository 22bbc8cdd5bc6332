/*
 * Exercises the database helper directly on Robolectric's Android, with fresh singletons for each
 * test from Host.reset. The helpers build message and icon rows that always use sender "s". The
 * tests check insert, update, delete and counts, the filter column, and the trim to the newest
 * 1000 messages, which also drops icons whose package has no message left. The last test pages
 * through NotificationManager's list, where rows with a filter come before the rest.
 */
package com.draravan.NotiCenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import com.draravan.NotiCenter.data.NotificationManager;
import com.draravan.NotiCenter.provider.DBItem;
import com.draravan.NotiCenter.provider.DeFactoMessageDBItem;
import com.draravan.NotiCenter.provider.MessageDBItem;
import com.draravan.NotiCenter.provider.NotiCenterDatabaseHelper;
import com.draravan.NotiCenter.provider.NotiIconDBItem;
import com.draravan.NotiCenter.settings.SettingStorage;
import com.draravan.NotiCenter.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private final Context app = Host.app();
    private NotiCenterDatabaseHelper db;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // Host.reset nulled the helper singleton, so getInstance builds a new one for this test.
        db = NotiCenterDatabaseHelper.getInstance(app);
    }

    /**
     * A null filter marks an ordinary message; a non-null keyword makes it count toward
     * getFilteredMessgeCnt, e.g. one of the three messages below carries "kw", so that count is 1.
     */
    private static MessageDBItem message(String pkg, String text, long time, String filter) {
        MessageDBItem item = new MessageDBItem();
        item.setSender("s");
        item.setMainText(text);
        item.setTime(time);
        item.setPackageName(pkg);
        item.setFilter(filter);
        item.setIconSize(1);
        return item;
    }

    /**
     * The bitmap is size by size, so a test can tell which icon came back from its width.
     */
    private static NotiIconDBItem icon(String pkg, int size) {
        NotiIconDBItem item = new NotiIconDBItem();
        item.setPackageName(pkg);
        item.setSender("s");
        // The package name is what iconPackages reads back and what the trim uses to decide which
        // icons to keep.
        item.setIcon(Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888));
        item.setIconSize(1);
        return item;
    }

    private List<String> iconPackages() {
        List<String> packages = new ArrayList<String>();
        for (DBItem item : db.select(new NotiIconDBItem())) {
            packages.add(((NotiIconDBItem) item).getPackageName().getData());
        }
        return packages;
    }

    @Test
    public void insertSelectUpdateDeleteAndCount() {
        // On an empty table select returns null, not an empty list.
        assertNull(db.select(new MessageDBItem()));
        int id = (int) db.insert(message("p", "one", 10, null));
        ArrayList<DBItem> items = new ArrayList<DBItem>();
        items.add(message("p", "two", 20, "kw"));
        items.add(message("p", "three", 30, null));
        assertEquals(2, db.insertMassive(items));
        assertEquals(3, db.getTotalMessgeCntInDB());
        assertEquals(1, db.getFilteredMessgeCnt());

        // updateTime returns the number of rows it changed, 1 for an existing id.
        assertEquals(1, db.updateTime(id, message("p", "one", 99, null)));
        MessageDBItem one = (MessageDBItem) db.select(new MessageDBItem(), null, "_id=?",
                new String[]{String.valueOf(id)}, null, null, null, null).get(0);
        assertEquals(99L, (long) one.getTime());

        db.insert(icon("p", 3));
        // With limit 8 and offset 0, the true query returns the one row that has a filter and the
        // false query returns the two rows without one.
        assertEquals(1, db.select(new DeFactoMessageDBItem(), "time", 8, 0, true).size());
        assertEquals(2, db.select(new DeFactoMessageDBItem(), "time", 8, 0, false).size());
        assertEquals(3, NotificationManager.getInstance(app).getNotiIconFromDB("p", "s").getWidth());
        assertNull(NotificationManager.getInstance(app).getNotiIconFromDB("q", "s"));

        // Deleting an id that is already gone returns false rather than failing.
        assertTrue(db.deleteSingleMessage(id));
        assertFalse(db.deleteSingleMessage(id));
        assertEquals(2, db.getTotalMessgeCntInDB());
        // deleteAll empties the icon table as well as the messages, as the null icon select below
        // shows.
        db.deleteAll();
        assertEquals(0, db.getTotalMessgeCntInDB());
        assertNull(db.select(new NotiIconDBItem()));
    }

    @Test
    public void trimKeepsTheNewestThousandFrom1100AndDropsUnusedIcons() {
        ArrayList<DBItem> items = new ArrayList<DBItem>();
        // This gives 1099 messages with times 0 to 1098; the first 100 come from "old". At this
        // count arrangeTable changes nothing.
        for (int i = 0; i < 1099; i++) {
            items.add(message(i < 100 ? "old" : "new", "m" + i, i, null));
        }
        db.insertMassive(items);
        db.insert(icon("old", 1));
        db.insert(icon("new", 1));
        db.arrangeTable();
        assertEquals(1099, db.getTotalMessgeCntInDB());
        assertEquals(2, iconPackages().size());

        // The 1100th message pushes the table over 1000. The trim drops the 100 oldest (times 0 to
        // 99), which are exactly the "old" ones, so the "old" icon goes too.
        db.insert(message("new", "m1099", 1099, null));
        db.arrangeTable();
        assertEquals(1000, db.getTotalMessgeCntInDB());
        assertNull(db.select(new MessageDBItem(), null, "time<100", null, null, null, null, null));
        assertEquals(List.of("new"), iconPackages());
    }

    @Test
    public void dummyDataIsTrimmedToAThousand() {
        // addDummyData already leaves the table trimmed to 1000, with icons only for its single
        // package.
        Utils.addDummyData(app);
        assertEquals(1000, db.getTotalMessgeCntInDB());
        assertEquals(List.of("test.com"), iconPackages());
    }

    /** Each page adds the next rows of: filtered messages newest first, then the others newest first. */
    @Test
    public void pagesListFilteredMessagesFirstThenTheRest() {
        int[][] cases = {{3, 8}, {8, 8}, {10, 8}, {16, 8}, {20, 8}, {3, 16}, {20, 16}};
        for (int[] c : cases) {
            int filtered = c[0];
            db.deleteAll();
            // The view type sets the page size: CARD1 pages hold 8 rows and CARD2 pages 16, as
            // c[1] records.
            SettingStorage.setViewType(app, c[1] == 8 ? SettingStorage.ViewType.CARD1 : SettingStorage.ViewType.CARD2);
            List<String> all = new ArrayList<String>();
            ArrayList<DBItem> items = new ArrayList<DBItem>();
            // Ordinary messages get even times and filtered ones odd times. Inserting each text at
            // the front of all leaves it newest first, with the filtered block ahead of the
            // ordinary block.
            for (int i = 0; i < 40; i++) {
                items.add(message("p", "n" + i, 2 * i, null));
                all.add(0, "n" + i);
            }
            for (int i = 0; i < filtered; i++) {
                items.add(message("p", "f" + i, 2 * i + 1, "kw"));
                all.add(0, "f" + i);
            }
            db.insertMassive(items);
            db.insert(icon("p", 1));
            // The last page is filtered/size + 2, so at least one page crosses from filtered into
            // ordinary rows. For example, 10 filtered at size 8 gives page 1 f9..f2, page 2 adding
            // f1, f0, n39..n34, and page 3 adding eight more.
            for (int page = 1; page <= filtered / c[1] + 2; page++) {
                SettingStorage.setCurrentPageNum(page);
                List<String> shown = new ArrayList<String>();
                for (DBItem item : NotificationManager.getInstance(app).getAllMessageListToShow()) {
                    shown.add(((MessageDBItem) item).getMainText());
                }
                // Page p shows all rows up to p times the page size, not just that page's slice.
                assertEquals(filtered + " filtered, page " + page, all.subList(0, page * c[1]), shown);
            }
        }
    }
}
