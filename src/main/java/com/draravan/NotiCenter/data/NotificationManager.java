/*
 * Builds the rows for the current page of stored notifications and reads saved notification icons,
 * using one shared instance over the NotiCenter database helper. getAllMessageListToShow refreshes
 * the filtered-message count and the sort column, then appends the rows from
 * getStoredNotifications and getNewNotifications in that order. Both page methods read the page
 * number and page size from SettingStorage and split the rows between select calls with the true
 * flag, up to the filtered count, and select calls with the false flag. The page methods read the
 * cached count and sort column, so if they are called alone before getAllMessageListToShow they
 * use a count of 0 and a null sort column. getNotiIconFromDB turns a stored icon blob into a
 * Bitmap.
 */
package com.draravan.NotiCenter.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.draravan.NotiCenter.provider.DBItem;
import com.draravan.NotiCenter.provider.DeFactoMessageDBItem;
import com.draravan.NotiCenter.provider.MessageDBItem;
import com.draravan.NotiCenter.provider.NotiCenterDatabaseHelper;
import com.draravan.NotiCenter.provider.NotiIconDBItem;
import com.draravan.NotiCenter.settings.SettingStorage;
import com.draravan.NotiCenter.utils.Log;

import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class NotificationManager {
	private final String TAG = NotificationManager.class.getSimpleName();

	private Context mContext;
	private NotiCenterDatabaseHelper mDBHelper;

	public static NotificationManager sInstance;

	// Content 표시
	private int mTotalMessageCount;
	/**
	 * Filtered count cached from the database, refreshed only by getAllMessageListToShow; the page
	 * methods and dump read this cached value.
	 */
	private int filteredMessageCnt;
	private ArrayList<DBItem> result;
	/**
	 * Sort column passed to every paged select; null until getAllMessageListToShow sets it.
	 */
	private String sortBy;
	private final static int NOTI_CNT_PER_PAGE_WITH_CARD = 8;
	private final static int NOTI_CNT_PER_PAGE_WITH_LIST = 16;

	/**
	 * Creates the instance lazily under the class lock; the context from the first call is kept,
	 * and contexts passed later are ignored.
	 */
	public static synchronized NotificationManager getInstance(Context context) {

		if (sInstance == null) {
			sInstance = new NotificationManager(context);
		}

		return sInstance;
	}

	private NotificationManager(Context context) {
		mContext = context;
		mDBHelper = NotiCenterDatabaseHelper.getInstance(context);
		// Requests the writable database once at construction; the returned handle is not kept.
		mDBHelper.getWritableDatabase();
	}

	/**
	 * Prints the counts cached by the last getTotalMessageCountInDB and getAllMessageListToShow
	 * calls, not fresh database values; the normal count is their difference.
	 */
	public void dump(PrintWriter writer) {
		writer.println("Total message count = " + mTotalMessageCount);
		writer.println("Filtered message count = " + filteredMessageCnt);
		writer.println("Normal message count = " + (mTotalMessageCount - filteredMessageCnt));
	}

	public int getTotalMessageCountInDB() {
		// Also caches the total so that dump can report it.
		mTotalMessageCount = NotiCenterDatabaseHelper.getInstance(mContext).getTotalMessgeCntInDB();
		return mTotalMessageCount;
	}

	public ArrayList<DBItem> getAllMessageListToShow() {
		// A new list is made on every call, so a list returned earlier is not changed by a later
		// call.
		result = new ArrayList<DBItem>();
		filteredMessageCnt = NotiCenterDatabaseHelper.getInstance(mContext).getFilteredMessgeCnt();
		// Any sort setting other than SORT_BY_TIME falls back to ordering by package name.
		sortBy = SettingStorage.getSortByFromSPreference(mContext) == SettingStorage.SORT_BY_TIME ? MessageDBItem.TIME : MessageDBItem.PACKAGE_NAME; // 시간순 일 때
		Log.d(TAG, "filteredMessageCnt = " + filteredMessageCnt);

		// Rows for the earlier pages come first, and the current page's rows are appended after
		// them.
		result.addAll(getStoredNotifications());
		result.addAll(getNewNotifications());

		return result;
	}

	public ArrayList<DBItem> getStoredNotifications() {

		ArrayList<DBItem> mStoredMessageList = new ArrayList<DBItem>();
		// Rows covered by the pages before the current one; this is 0 on page 1 and 16 on page 3
		// with 8 rows per page.
		int dataCountToRetrieve = (SettingStorage.getCurrentPageNum() - 1)
				* getNotiCntPerPage();

		Log.d(TAG, "getStoredNotifications() / dataCountToRetrieve = "
				+ dataCountToRetrieve);

		// When the earlier pages hold every filtered message, the true-flag query reads all
		// filteredMessageCnt of them and the false-flag query takes the rest. With 16 earlier rows
		// and 5 counted, the limits are 5 and 11.
		if (dataCountToRetrieve > filteredMessageCnt) {
			// 앞 페이지 중에 그것도 꽤 오래 전에 필터된 중요할 수도 있는 노티피케이션이 있는 경우

			ArrayList<DBItem> tempList = NotiCenterDatabaseHelper.getInstance(mContext).select(
					new DeFactoMessageDBItem(), sortBy,
					filteredMessageCnt, 0, true);
			if (tempList != null)
				mStoredMessageList.addAll(tempList);

			tempList = NotiCenterDatabaseHelper.getInstance(mContext).select(
					new DeFactoMessageDBItem(), sortBy,
					dataCountToRetrieve - filteredMessageCnt, 0, false);
			if (tempList != null)
				mStoredMessageList.addAll(tempList);

		} else {
			// 앞 페이지 중에 모두 정상인 경우
			ArrayList<DBItem> tempList = NotiCenterDatabaseHelper.getInstance(mContext).select(
					new DeFactoMessageDBItem(), sortBy,
					dataCountToRetrieve, 0, true);
			if (tempList != null)
				mStoredMessageList.addAll(tempList);
		}

		// The cast in the log line requires every row returned by select to be a MessageDBItem.
		for (int i = 0; i < mStoredMessageList.size(); i++) {

			Log.d(TAG, "mStoredMessageList [" + i + "]="
					+ ((MessageDBItem) mStoredMessageList.get(i)).getMainText());
		}

		return mStoredMessageList;
	}

	private int getNotiCntPerPage() {
		// The CARD2 view type gives 16 rows per page; every other view type gives 8.
		return SettingStorage.getViewType(mContext) == SettingStorage.ViewType.CARD2 ? NOTI_CNT_PER_PAGE_WITH_LIST
				: NOTI_CNT_PER_PAGE_WITH_CARD;
	}

	public ArrayList<DBItem> getNewNotifications() {
		Log.d(TAG, "getNewNotifications()");
		ArrayList<DBItem> mNewRetrievedMessageList = new ArrayList<DBItem>();

		int notiCntPerPage = getNotiCntPerPage();
		// The branches split on how the filtered count compares to one page: less than a page,
		// exactly one page, pages that are still wholly filtered, the page where the filtered rows
		// run out, and the pages after it.
		if (filteredMessageCnt < getNotiCntPerPage()) {
			// Page 1 reads up to a page with the true flag and fills the rest with false-flag
			// rows. Later pages skip the false-flag rows already shown: with 8 rows per page, 3
			// filtered and page 2, the offset is 8 - 3 = 5.
			if (SettingStorage.getCurrentPageNum() == 1) {
				// 한페이지도 다 못 채우는 수준으로 필터된 메시지가 있는 경우
				// 중요한 메시지부터 쫙 보여주고, 그 다음은 일반 메시지중 상위로 나머지를 채워줌
				ArrayList<DBItem> tempList = NotiCenterDatabaseHelper
						.getInstance(mContext).select(new DeFactoMessageDBItem(),
								sortBy, notiCntPerPage,
								0, true);
				if (tempList != null)
					mNewRetrievedMessageList.addAll(tempList);

				tempList = NotiCenterDatabaseHelper.getInstance(mContext)
						.select(new DeFactoMessageDBItem(), sortBy,
								notiCntPerPage - filteredMessageCnt, 0, false);
				if (tempList != null)
					mNewRetrievedMessageList.addAll(tempList);
			} else {
				// 한페이지를 다 못채우는 수준으로 필터된 메시지가 있고 첫페이지는 아닌 경우
				ArrayList<DBItem> tempList = NotiCenterDatabaseHelper
						.getInstance(mContext).select(new DeFactoMessageDBItem(),
								sortBy, notiCntPerPage,
								(SettingStorage.getCurrentPageNum() - 1)
										* notiCntPerPage - filteredMessageCnt, false);
				if (tempList != null)
					mNewRetrievedMessageList.addAll(tempList);
			}

		} else if (filteredMessageCnt == notiCntPerPage) {
			//한 페이지가 딱 필터된 메시지로만 차 있는 경우
			if (SettingStorage.getCurrentPageNum() != 1) {
				// 첫 페이지가 아닌 경우는 그 이전 페이지를 보여줌
				ArrayList<DBItem> tempList = NotiCenterDatabaseHelper
						.getInstance(mContext).select(new DeFactoMessageDBItem(),
								sortBy, notiCntPerPage,
								(SettingStorage.getCurrentPageNum() - 2)
										* notiCntPerPage, false);
				// When the filtered count equals one page, page 1 held only filtered rows, so the
				// false-flag offset is (page - 2) * perPage, and page 2 reads from offset 0.
				if (tempList != null)
					mNewRetrievedMessageList.addAll(tempList);
			} else {
				// 필터된 메시지로 딱 한페이지가 꽉 차는 경우
				ArrayList<DBItem> tempList = NotiCenterDatabaseHelper
						.getInstance(mContext).select(new DeFactoMessageDBItem(),
								sortBy, notiCntPerPage,
								0, true);
				if (tempList != null)
					mNewRetrievedMessageList.addAll(tempList);
			}

			// 필터된 노티피케이션이 한 페이지 분량보다 많은 경우
		} else if ((filteredMessageCnt / notiCntPerPage + 1) > SettingStorage
				.getCurrentPageNum()) {
			// 현재 페이지를 필터된 메시지로만 채워서 보여줌
			ArrayList<DBItem> tempList = NotiCenterDatabaseHelper.getInstance(mContext).select(
					new DeFactoMessageDBItem(), sortBy,
					notiCntPerPage, (SettingStorage.getCurrentPageNum() - 1)
							* notiCntPerPage, true);
			// Here the whole current page comes from true-flag rows. With 8 rows per page and 20
			// filtered, 20 / 8 + 1 = 3, so pages 1 and 2 read at offsets 0 and 8.
			if (tempList != null)
				mNewRetrievedMessageList.addAll(tempList);

		} else if ((filteredMessageCnt / notiCntPerPage + 1) == SettingStorage
				.getCurrentPageNum()) {

			// On the mixed page the leftover filtered rows come first, then false-flag rows from
			// offset 0 fill the page. With 8 rows per page, 20 filtered and page 3, 4 true-flag
			// rows are read at offset 16 and 4 false-flag rows at offset 0. With 16 filtered on
			// page 3 the true-flag limit is 0, and all 8 rows come from the false flag.
			ArrayList<DBItem> tempList = NotiCenterDatabaseHelper.getInstance(mContext).select(
					new DeFactoMessageDBItem(), sortBy,
					filteredMessageCnt % notiCntPerPage, notiCntPerPage * (SettingStorage.getCurrentPageNum()-1), true);
			if (tempList != null)
				mNewRetrievedMessageList.addAll(tempList);

			tempList = NotiCenterDatabaseHelper.getInstance(mContext).select(
					new DeFactoMessageDBItem(), sortBy,
					(notiCntPerPage - filteredMessageCnt % notiCntPerPage), 0, false);
			if (tempList != null)
				mNewRetrievedMessageList.addAll(tempList);

		} else {
			// Reached only for pages past the mixed page. With 8 per page, 20 counted and page 4,
			// the mixed page is 3 and the offset is (4-3)*8 - 4 = 4, and 8 rows are read with the
			// false flag.
			ArrayList<DBItem> tempList = NotiCenterDatabaseHelper.getInstance(mContext).select(
					new DeFactoMessageDBItem(), sortBy,
					notiCntPerPage, ((SettingStorage.getCurrentPageNum() - (filteredMessageCnt / notiCntPerPage + 1))
							* notiCntPerPage
							- filteredMessageCnt % notiCntPerPage), false);
			if (tempList != null)
				mNewRetrievedMessageList.addAll(tempList);
		}

		for (int i = 0; i < mNewRetrievedMessageList.size(); i++) {
			Log.d(TAG, "mNewRetrievedMessageList [" + i + "]="
					+ ((MessageDBItem) mNewRetrievedMessageList.get(i)).getMainText());
		}
		return mNewRetrievedMessageList;
	}

	/**
	 * Returns null when there is no matching row, no item or no blob, and also when BitmapFactory
	 * cannot decode the bytes.
	 */
	public Bitmap getNotiIconFromDB(String packageName, String sender) {

		Log.d(TAG, "getNotiIconFromDB() / packageName =" + packageName
				+ ", sender =" + sender);

		Bitmap result = null;
		// A row must match both the package name and the sender, and only the ICON column is read.
		String mSelection = "package_name=?" + " AND sender=?";
		String[] mSelectionArgs = { packageName, sender };
		ArrayList<DBItem> dbItems = NotiCenterDatabaseHelper.getInstance(mContext).select(new NotiIconDBItem(),
				new String[] { NotiIconDBItem.ICON }, mSelection, mSelectionArgs, null,
				null, null, null);

		if (dbItems != null) {
			// If several rows match, only the first is used.
			NotiIconDBItem item = (NotiIconDBItem) dbItems.get(0);

			if (item != null) {
				ByteBuffer byteBuffer = item.getIcon();
				if (byteBuffer != null) {
					// Copies the buffer's remaining bytes, which moves its position to its limit.
					byte[] blob = new byte[byteBuffer.remaining()];
					byteBuffer.get(blob);
					result = BitmapFactory.decodeByteArray(blob, 0, blob.length);
				} else {
					Log.e(TAG, "Error!! There is no NotiIcon byte buffer!!");
				}

			} else {
				Log.e(TAG, "Retrieved item is null");
			}

		} else {
			Log.e(TAG, "There's no such item in DB");
		}
		return result;
	}

}
