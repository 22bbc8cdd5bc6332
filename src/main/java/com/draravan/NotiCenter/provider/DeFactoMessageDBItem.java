/*
 * Extends the message row with a blob icon column, registered after the message columns, and
 * returns its data as a ByteBuffer.
 */
package com.draravan.NotiCenter.provider;

import java.nio.ByteBuffer;

public class DeFactoMessageDBItem extends MessageDBItem {
    private static final String TAG = DeFactoMessageDBItem.class.getSimpleName();
    public static final String ICON = "icon";

    public DBItem.ColumnItem<ByteBuffer> mIcon = new DBItem.ColumnItem<>(
            ICON, ByteBuffer.class);

    public ByteBuffer getIcon() {
        return mIcon.data;
    }

}
