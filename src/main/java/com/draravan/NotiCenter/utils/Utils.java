/*
 * Collects static helpers for the edge panel app: broadcasting actions to the cocktail provider,
 * turning app icons into bitmaps, formatting notification timestamps, checking notification
 * listener access, and logging or inserting test rows through the database helper. The two
 * broadcast methods initialise Slook on every call and send nothing when the SDK is unsupported or
 * the cocktail panel feature is off. getTime builds on getLocalizedTimeFormat, which builds on
 * isMonthBeforeDay, and getAppIcon builds on drawableToBitmap. The only shared state is TAG, so
 * the methods can be called in any order.
 */
package com.draravan.NotiCenter.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.DateFormat;

import com.draravan.NotiCenter.Constants;
import com.draravan.NotiCenter.R;
import com.draravan.NotiCenter.edge.NotiCenterCocktailProvider;
import com.draravan.NotiCenter.provider.DBItem;
import com.draravan.NotiCenter.provider.MessageDBItem;
import com.draravan.NotiCenter.provider.NotiCenterDatabaseHelper;
import com.draravan.NotiCenter.provider.NotiIconDBItem;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.look.Slook;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;

public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * The intent names NotiCenterCocktailProvider as its component, so only that provider receives
	 * the action. When initialize throws SsdkUnsupportedException, the error type is logged and
	 * nothing is sent.
	 */
	public static void sendBRtoCocktailPanel(Context c, String intentAction) {
		Slook s = new Slook();
		try {
			s.initialize(c);
		} catch (SsdkUnsupportedException e) {
			Log.e(TAG, "refreshViewData " + e.getType());
			return;
		}
		if (s.isFeatureEnabled(Slook.COCKTAIL_PANEL)) {

			Intent intent = new Intent(intentAction);
			intent.setComponent(new ComponentName(c, NotiCenterCocktailProvider.class));
			c.sendBroadcast(intent);
		}
	}

	/**
	 * Sends ACTION_REFRESH_VIEW_DATA through the same Slook and panel checks as
	 * sendBRtoCocktailPanel.
	 */
	public static void refreshViewData(Context c) {
		sendBRtoCocktailPanel(c, Constants.ACTION_REFRESH_VIEW_DATA);
	}

	/**
	 * Repeats the checks in sendBRtoCocktailPanel, with ACTION_UPDATE_EDGE_PANEL fixed as the
	 * action.
	 */
	public static void updateEdgePanel(Context c) {
		Slook s = new Slook();
		try {
			s.initialize(c);
		} catch (SsdkUnsupportedException e) {
			Log.e(TAG, "updateEdgePanel " + e.getType());
			return;
		}
		if (s.isFeatureEnabled(Slook.COCKTAIL_PANEL)) {

			Intent intent = new Intent(Constants.ACTION_UPDATE_EDGE_PANEL);
			intent.setComponent(new ComponentName(c, NotiCenterCocktailProvider.class));
			c.sendBroadcast(intent);
		}
	}

	/**
	 * An unknown package name leaves temp null after the stack trace is printed, so the app's own
	 * ic_noti_center drawable is converted instead.
	 */
	public static Bitmap getAppIcon(Context c, String packageName) {
		Drawable temp = null;
		try {
			temp = c.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Bitmap appIcon = null;
		if (temp != null) {
			appIcon = drawableToBitmap(temp);
		} else {
			appIcon = drawableToBitmap(c.getResources()
					.getDrawable(R.drawable.ic_noti_center, null));
		}
		return appIcon;
	}

	public static void inputDummyItems(Context c) {

	}

	/**
	 * Every element is cast to MessageDBItem, so the list must hold only that type. getTime is
	 * logged as its raw long value.
	 */
	public static void dumpSingleMessageDBItems(ArrayList<DBItem> items) {
		Log.d(TAG, "====================== LIST START =========================");
		Log.d(TAG, "Total count : " + items.size());
		for (DBItem item : items) {
			MessageDBItem smItem = (MessageDBItem) item;

			String filter = smItem.getFilter();
			String sender = smItem.getSender();
			String packageName = smItem.getPackageName();
			String mainText = smItem.getMainText();
			String s = String.valueOf(smItem.getTime());
			Log.d(TAG, "dumpSingleMessageDBItems\n" + "filter :" + filter + "\n" + "Sender : " + sender
					+ "\npackage :" + packageName + "\nbody :" + mainText + "\npostTime :" + s + "\n\n");
		}
		Log.d(TAG, "+++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
	}

	/**
	 * A BitmapDrawable that already holds a bitmap is returned as that bitmap, with no drawing.
	 * Any other drawable is rendered onto a new ARGB_8888 bitmap.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}

		// Drawables that report no intrinsic size, for example -1, get a 1x1 bitmap, because
		// createBitmap rejects zero or negative sizes.
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // 1x1 pixel bitmap for drawables
																			// without intrinsic size
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
					Bitmap.Config.ARGB_8888);
		}

		Canvas canvas = new Canvas(bitmap);
		// Setting the bounds to the canvas size makes the drawable fill the whole bitmap, not just
		// its current bounds.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Checks whether the month comes before the day in the user's date format order.
	 *
	 * @param context
	 * @return true if 'M' appears before 'd'
	 */
	public static boolean isMonthBeforeDay(Context context) {
		// The order lists characters such as 'd', 'M' and 'y', and whichever of 'd' or 'M' appears
		// first decides the result. For ['d','M','y'] the loop returns false at the first
		// character. If neither appears, the result is false.
		for (char c : DateFormat.getDateFormatOrder(context)) {
			if ('d' == c) {
				return false;
			}
			if ('M' == c) {
				return true;
			}
		}

		return false;
	}

	public static boolean isPermissionObtained(Context context) {
		String myPkgName = context.getPackageName();
		// Access counts as granted only when this app's package name is among the enabled
		// notification listener packages.
		Set<String> enabledPkgList = NotificationManagerCompat.getEnabledListenerPackages(context);
		for (String pkg : enabledPkgList) {
			if (myPkgName.equals(pkg))
				return true;
		}
		return false;
	}

	public static SimpleDateFormat getLocalizedTimeFormat(Context context, long notiTimeInMillis) {

        Calendar notiTime = Calendar.getInstance();
        notiTime.setTimeInMillis(notiTimeInMillis);
        Calendar now = Calendar.getInstance();
        SimpleDateFormat formatter;

        // Both year and day of year are compared in the default time zone. A timestamp from
        // yesterday, or from the same day a year earlier, gets a date pattern ("MMM/dd" or
        // "dd/MMM"), while one from today gets a 12-hour time such as "hh:mm a".
        if (now.get(Calendar.YEAR) != notiTime.get(Calendar.YEAR)
                || now.get(Calendar.DAY_OF_YEAR) != notiTime.get(Calendar.DAY_OF_YEAR)) {
            Log.d(TAG, "isMonthBeforeDay(context) : " + isMonthBeforeDay(context));
            formatter = new SimpleDateFormat(isMonthBeforeDay(context) ? "MMM/dd" : "dd/MMM", Locale.getDefault());
        } else {
            formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        return formatter;
	}

	public static String getTime(Context c, long notificationTimeInMillis) {
		// The formatter depends on whether the timestamp falls on the current day, so it is built
		// again for each call.
		SimpleDateFormat formatter = getLocalizedTimeFormat(c, notificationTimeInMillis);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(notificationTimeInMillis);

		return formatter.format(calendar.getTime());
	}

	/**
	 * Builds 10036 message rows and inserts them in one insertMassive call. The first 36 set a
	 * filter and use times 0 to 35. The other 10000 have no filter, and their times start at
	 * elapsedRealtime (milliseconds since boot) and rise by 1 per row.
	 */
	public static void addDummyData(Context context) {
		final int filteredSize = 36;
		final int normalSize = 10000;
		ArrayList<DBItem> items = new ArrayList<DBItem>();
		for (int i = 0; i < filteredSize; i++) {
			MessageDBItem msgDBItem = new MessageDBItem();
			msgDBItem.setSender("test");
			msgDBItem.setMainText("filtered " + i);
			msgDBItem.setTime((long) i);
			msgDBItem.setPackageName("test.com");
			msgDBItem.setFilter("Pat Doe");
			items.add(msgDBItem);
		}

		for (int i = 0; i < normalSize; i++) {
			MessageDBItem msgDBItem = new MessageDBItem();
			msgDBItem.setSender("test");
			msgDBItem.setMainText("normal " + i);
			msgDBItem.setTime(SystemClock.elapsedRealtime() + i);
			msgDBItem.setPackageName("test.com");
			items.add(msgDBItem);
		}

		Log.d(TAG,
				"[Message table] Inserted row counted = "
						+ NotiCenterDatabaseHelper.getInstance(context).insertMassive(items));

		// Inserting test icon items in database
		NotiIconDBItem iconDBItem = new NotiIconDBItem();
		iconDBItem.setPackageName("test.com");
		iconDBItem.setSender("test");
		iconDBItem.setIcon(null);
		Log.d(TAG,
				"[NotiIcon table] Inserted row counted = "
						+ NotiCenterDatabaseHelper.getInstance(context).insert(iconDBItem));

		// This second icon row keeps sender "test" but uses a package name that none of the
		// message rows use.
		NotiIconDBItem iconDBItem1 = new NotiIconDBItem();
		iconDBItem1.setPackageName("wrongTest.com");
		iconDBItem1.setSender("test");
		iconDBItem1.setIcon(null);
		Log.d(TAG,
				"[NotiIcon table] Inserted row counted = "
						+ NotiCenterDatabaseHelper.getInstance(context).insert(iconDBItem1));

		// arrangeTable runs only after both tables have received their inserts.
		NotiCenterDatabaseHelper.getInstance(context).arrangeTable();

	}
}
