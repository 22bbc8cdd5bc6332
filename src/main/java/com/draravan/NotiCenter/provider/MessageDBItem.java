/*
 * Describes one row of the message table: sender, main text, time, package name, filter and icon
 * size, each a typed column registered after _id in declaration order. The getters and setters
 * read and write the column data directly. getSelection builds a WHERE clause that picks one page
 * of rows, split by whether filter is set.
 */
package com.draravan.NotiCenter.provider;

import com.draravan.NotiCenter.utils.Log;

public class MessageDBItem extends DBItem {
    private static final String TAG = MessageDBItem.class.getSimpleName();

    public static final String MESSAGE_TABLE_NAME  = "message";
    public static final String SENDER              = "sender";
    public static final String MAIN_TEXT           = "main_text";
    public static final String TIME                = "time";
    public static final String PACKAGE_NAME        = "package_name";
    public static final String FILTER              = "filter";
    public static final String ICON_SIZE           = "icon_size";

    /**
     * Example: orderBy time, limit 20, offset 40 and filtered false give _id IN ( SELECT _id FROM
     * message WHERE filter IS NULL ORDER BY time DESC LIMIT 20 OFFSET 40). For package_name the
     * order becomes package_name DESC, _id DESC, so rows of one package come highest _id first.
     */
    public static String getSelection(String orderBy, int limit, int offset, boolean filtered) {
        if (PACKAGE_NAME.equals(orderBy)) {
            orderBy += " DESC, " + _ID;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(_ID)
            .append(" IN ")
            .append(" ( SELECT ").append(_ID).append(" FROM ").append(MESSAGE_TABLE_NAME)
            .append(" WHERE ")
            .append(FILTER)
            .append(filtered? " IS NOT NULL " : " IS NULL ")
            .append(" ORDER BY ")
            .append(orderBy)
            .append(" DESC ")
            .append(" LIMIT ").append(limit)
            .append(" OFFSET ").append(offset)
            .append(")");

        String selection = sb.toString();
        Log.d(TAG, "selection = " + selection);

        return selection;
    }

    DBItem.ColumnItem<String>  mSender         = new DBItem.ColumnItem<>(SENDER, String.class);
    DBItem.ColumnItem<String>  mMainText       = new DBItem.ColumnItem<>(MAIN_TEXT, String.class);
    DBItem.ColumnItem<Long>    mTime           = new DBItem.ColumnItem<>(TIME, Long.class);
    DBItem.ColumnItem<String>  mPackageName    = new DBItem.ColumnItem<>(PACKAGE_NAME, String.class);
    DBItem.ColumnItem<String>  mFilter         = new DBItem.ColumnItem<>(FILTER, String.class);
    DBItem.ColumnItem<Integer> mIconSize       = new DBItem.ColumnItem<>(ICON_SIZE, Integer.class);

    public MessageDBItem() {
        super(MESSAGE_TABLE_NAME);
    }

    /**
     * Unboxes the column data, so it throws NullPointerException when the icon size was never set
     * or was loaded as null.
     */
    public int getIconSize() {
        return mIconSize.data;
    }

    public void setIconSize(int iconSize) {
        mIconSize.data = iconSize;
    }

    /**
     * Also unboxes, so it throws on an item whose _id is still null, such as one not yet read from
     * a cursor.
     */
    public int getID(){
        return mId.data;
    }

    public String getSender() {
        return mSender.data;
    }

    public void setSender(String sender){
        mSender.data = sender;
    }

    public String getMainText() {
        return mMainText.data;
    }

    public void setMainText(String mainText){
        mMainText.data = mainText;
    }

    /**
     * Returns the boxed value, so null passes through, unlike the int getters.
     */
    public Long getTime() {
        return mTime.data;
    }

    public void setTime(Long time){
        mTime.data = time;
    }

    public String getPackageName() {
        return mPackageName.data;
    }

    public void setPackageName(String packageName){
        mPackageName.data = packageName;
    }

    public String getFilter() {
        return mFilter.data;
    }

    public void setFilter(String filter){
        mFilter.data = filter;
    }

    public String toString() {
        return "MessageDBItem:" + hashCode() + ":"
                + mId
                + mSender
                + mMainText
                + mTime
                + mPackageName
                + mFilter;
    }
}
