/*
 * Represents one row of the notiicon table: package name, sender, an icon stored as PNG bytes, and
 * the icon size. Each column is a ColumnItem that pairs the column name with its Java type, and
 * the table name goes to the DBItem constructor. The database helper creates this table and joins
 * it to messages on sender, package and icon size.
 */
package com.draravan.NotiCenter.provider;

import android.graphics.Bitmap;

import com.draravan.NotiCenter.utils.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class NotiIconDBItem extends DBItem {
    public final static String TAG = "NotiIconDBItem";

    public final static String NOTIICON_TABLE_NAME = "notiicon";
    public final static String PACKAGE_NAME = "package_name";
    public final static String SENDER = "sender";
    public final static String ICON = "icon";
    public final static String ICON_SIZE = "icon_size";


    public ColumnItem<String> mPackageName = new ColumnItem<String>(PACKAGE_NAME, String.class);
    public ColumnItem<String> mSender = new ColumnItem<String>(SENDER, String.class);

    /**
     * Holds the PNG bytes produced by setIcon, wrapped in a ByteBuffer.
     */
    public ColumnItem<ByteBuffer> mIcon = new ColumnItem<ByteBuffer>(ICON, ByteBuffer.class);
    public ColumnItem<Integer> mIconSize = new ColumnItem<Integer>(ICON_SIZE, Integer.class);

    public NotiIconDBItem() {
        super(NOTIICON_TABLE_NAME);
    }

    /**
     * Unboxes the stored Integer, so the size must have been set or loaded first.
     */
    public int getIconSize() {
        return mIconSize.data;
    }

    public void setIconSize(int iconSize) {
        this.mIconSize.data = iconSize;
    }

    /**
     * Unlike the other getters, this one returns the column holder rather than its value.
     */
    public ColumnItem<String> getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String mPackageName) {
        this.mPackageName.data = mPackageName;
    }

    public String getSender() {
        return mSender.data;
    }

    public void setSender(String mSender) {
        this.mSender.data = mSender;
    }

    public ByteBuffer getIcon() {
        return mIcon.data;
    }

    /**
     * Compresses the bitmap to PNG, a lossless format for which the quality argument of 100 has no
     * effect, and stores the bytes. A null bitmap only logs an error and leaves any earlier icon
     * in place.
     */
    public void setIcon(Bitmap bitmap) {
        ByteBuffer byteBuffer = null;
        if (bitmap == null) {
            Log.e(TAG, "setIcon: bitmap is null");
        } else {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            byteBuffer = ByteBuffer.wrap(byteArray);
            this.mIcon.data = byteBuffer;
        }

    }

    /**
     * Reports only whether an icon is present, not its bytes.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("MessageDBItem:");
        builder.append(this.hashCode());
        builder.append(':');
        builder.append(mPackageName);
        builder.append(mSender);
        builder.append("Icon=");
        builder.append(mIcon.data != null);
        return builder.toString();
    }

}
