/*
 * Supplies the rows of the panel's list_view: onDataSetChanged loads the messages to show and the
 * database total, then getCount and getViewAt turn that snapshot into rows. Each message becomes a
 * list-style or card-style row according to the stored view type. When the database holds more
 * messages than were loaded, one extra last row holds a more button. Rows carry only fill-in
 * intents with a click type and a package or database id; these merge into the template
 * PendingIntent that NotiCenterCocktailProvider sets on list_view, so each tap arrives in its
 * onReceive.
 */
package com.draravan.NotiCenter.edge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.draravan.NotiCenter.Constants;
import com.draravan.NotiCenter.R;
import com.draravan.NotiCenter.data.NotificationManager;
import com.draravan.NotiCenter.provider.DBItem;
import com.draravan.NotiCenter.provider.DeFactoMessageDBItem;
import com.draravan.NotiCenter.settings.SettingStorage;
import com.draravan.NotiCenter.utils.Log;
import com.draravan.NotiCenter.utils.Utils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotiCenterRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private static final String TAG = NotiCenterRemoteViewsFactory.class.getSimpleName();
    private Context mContext;
    /**
     * Snapshot loaded by onDataSetChanged; null until the first load.
     */
    private ArrayList<DBItem> mMessageList;
    /**
     * Count of all messages in the database; it can exceed the loaded list, and getCount compares
     * the two to decide on the more row.
     */
    private int mTotalMessageCount;
    /**
     * Number of loaded items that carry a filter, recounted from zero on each load.
     */
    private int mFilteredMessageNumber;
    private NotificationManager mNotiManager;

    public NotiCenterRemoteViewsFactory(Context applicationContext, Intent intent) {
        this.mContext = applicationContext;
        mNotiManager = NotificationManager.getInstance(applicationContext);
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");

    }
    @Override
    public void onDataSetChanged() {
        Log.d(TAG, "onDataSetChanged()");
        mFilteredMessageNumber = 0;
        mMessageList = mNotiManager.getAllMessageListToShow();
        mTotalMessageCount = mNotiManager.getTotalMessageCountInDB();
        for (int i = 0; i < mMessageList.size(); i++) {
            DeFactoMessageDBItem temp = (DeFactoMessageDBItem) mMessageList.get(i);
            if (temp.getFilter() != null) {
                mFilteredMessageNumber++;
            }
            Log.d(TAG, "data[" + i + "]:" + temp.getMainText());
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");

    }

    @Override
    public int getCount() {
        int sizeToShow = 0;
        if(mMessageList == null){
            sizeToShow = 0;
        } else {
            sizeToShow = mMessageList.size();
            // one extra row for the "more" button when not all messages are shown
            if(mTotalMessageCount > sizeToShow){
                sizeToShow++;
            }
            Log.d(TAG,"getCount() = "+ sizeToShow);
        }
        return sizeToShow;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        Log.d(TAG, "getViewAt() / position => "+position);
        RemoteViews row;
        if (position == mMessageList.size()) { // when you reach the end, display
            // a more button
            row = new RemoteViews(mContext.getPackageName(),
                    R.layout.more_btn_layout);

            Intent intent = new Intent();
            intent.putExtra(Constants.EXTRA_LIST_ITEM_CLICK_TYPE, Constants.EXTRA_LIST_ITEM_CLICK_SHOW_MORE);
            row.setOnClickFillInIntent(R.id.list_view_more_item, intent);
            return row;
        } else {
            if(SettingStorage.getViewType(mContext) == SettingStorage.ViewType.CARD2){
                row = makeListTypeView(position);
            }else{
                row = makeCardTypeView(position);
            }
        }
        return row;
    }

    /**
     * Fills a list-style row with text, time, the stored sender icon and the installed app icon.
     * The row body gets a launch fill-in and the delete view a delete fill-in with the database
     * id. Filter matches are not highlighted here.
     */
    private RemoteViews makeListTypeView(int position){
        RemoteViews rv = new RemoteViews(mContext.getPackageName(),
                R.layout.panel_list_type_item);
        DeFactoMessageDBItem item = (DeFactoMessageDBItem) mMessageList.get(position);

        rv.setTextViewText(R.id.item_title, item.getMainText());
        rv.setTextViewText(R.id.item_name, item.getSender());

        String date = Utils.getTime(mContext, item.getTime());
        rv.setTextViewText(R.id.item_date, date);
        ByteBuffer byteBuffer = item.getIcon();
        if (byteBuffer != null) {
            // Rewinding first makes remaining() span the whole buffer even if it was read before,
            // so the full image bytes are decoded.
            byteBuffer.position(0);
            byte[] blob = new byte[byteBuffer.remaining()];
            byteBuffer.get(blob);
            Bitmap notiIcon = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            rv.setImageViewBitmap(R.id.sender_icon, notiIcon);
        } else {
            Log.e(TAG, "Error!! There is no NotiIcon byte buffer!!");
        }

        Bitmap appIcon = Utils.getAppIcon(mContext, item.getPackageName());
        // Without an app icon, the layout's default image stays.
        if (appIcon != null) {
            rv.setImageViewBitmap(R.id.app_icon, appIcon);
        }


        //set On Click Event
        //set Launch item on item layout
        Intent intent = new Intent();
        intent.putExtra(Constants.EXTRA_LIST_ITEM_CLICK_TYPE, Constants.EXTRA_LIST_ITEM_CLICK_LAUNCH);
        intent.putExtra(Constants.EXTRA_LIST_ITEM_STRING_PACKAGE, item.getPackageName());
        rv.setOnClickFillInIntent(R.id.list_view_item, intent);

        //set delete item on X image view
        intent = new Intent();
        intent.putExtra(Constants.EXTRA_LIST_ITEM_CLICK_TYPE, Constants.EXTRA_LIST_ITEM_CLICK_DELETE);
        intent.putExtra(Constants.EXTRA_LIST_ITEM_INT_ID, item.getID());
        rv.setOnClickFillInIntent(R.id.delete_item, intent);

        return rv;

    }
    /**
     * Same data and click wiring as makeListTypeView but on the card layout, and when the item has
     * a filter, matches in the sender and main text are coloured.
     */
    private RemoteViews makeCardTypeView(int position) {
        RemoteViews row;
        row = new RemoteViews(mContext.getPackageName(), R.layout.single_message_layout);
        DeFactoMessageDBItem item = (DeFactoMessageDBItem) mMessageList.get(position);

        CharSequence sender;
        CharSequence mainText;
        if (item.getFilter() != null) {
            sender = getColorPointedString(item.getSender(), item.getFilter());
            mainText = getColorPointedString(item.getMainText(), item.getFilter());
        } else {
            sender = item.getSender();
            mainText = item.getMainText();
        }

        ByteBuffer byteBuffer = item.getIcon();
        if (byteBuffer != null) {
            byteBuffer.position(0);
            byte[] blob = new byte[byteBuffer.remaining()];
            byteBuffer.get(blob);
            Bitmap notiIcon = BitmapFactory.decodeByteArray(blob, 0, blob.length);
            row.setImageViewBitmap(R.id.sender_icon, notiIcon);
        } else {
            Log.e(TAG, "Error!! There is no NotiIcon byte buffer!!");
        }

        Bitmap appIcon = Utils.getAppIcon(mContext, item.getPackageName());
        if (appIcon != null) {
            row.setImageViewBitmap(R.id.app_icon, appIcon);
        }
        row.setTextViewText(R.id.sender_name, sender);
        row.setTextViewText(R.id.main_text, mainText);
        row.setTextViewText(R.id.post_time, Utils.getTime(mContext, item.getTime()));

        //set item body click event
        Intent intent = new Intent();
        intent.putExtra(Constants.EXTRA_LIST_ITEM_CLICK_TYPE, Constants.EXTRA_LIST_ITEM_CLICK_LAUNCH);
        intent.putExtra(Constants.EXTRA_LIST_ITEM_STRING_PACKAGE, item.getPackageName());
        row.setOnClickFillInIntent(R.id.card_item_body, intent);

        //set delete item event;
        intent = new Intent();
        intent.putExtra(Constants.EXTRA_LIST_ITEM_CLICK_TYPE, Constants.EXTRA_LIST_ITEM_CLICK_DELETE);
        intent.putExtra(Constants.EXTRA_LIST_ITEM_INT_ID, item.getID());
        row.setOnClickFillInIntent(R.id.delete_root, intent);
        return row;
    }

    /**
     * Treats the filter as a case-insensitive regular expression and colours each match green.
     * Example: filter "pay" on "Payday pay" colours characters 0 to 3 and 7 to 10. Special
     * characters in the filter keep their regex meaning, and a pattern that fails to compile
     * throws PatternSyntaxException.
     */
    public SpannableStringBuilder getColorPointedString(String origin, String filter) {
        SpannableStringBuilder sb = new SpannableStringBuilder(origin);

        Pattern p = Pattern.compile(filter, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(origin);

        while (m.find()) {
            sb.setSpan(new ForegroundColorSpan(Color.rgb(0, 0xFF, 0x00)), m.start(), m.end(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        return sb;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three row layouts in use: the more button, the list-style row and the card
        // row.
        return 3;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, which is why hasStableIds below reports false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

}
