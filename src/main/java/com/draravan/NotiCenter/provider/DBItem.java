/*
 * Maps one database row to a list of typed columns that build the table schema, turn into
 * ContentValues and are filled from a Cursor. Each ColumnItem created as a field registers itself
 * in the owning item's mColumnItems. The list therefore follows field initialisation order: _id
 * first, then the parent class's fields before the child's, each in declaration order.
 * getCreateTableSQL, getContentValues and composeDBItemWithCursor all walk that list and branch on
 * each column's Java type. Integer-like and Boolean types map to SQLite integer, floats to real,
 * String to text and ByteBuffer to blob.
 */
package com.draravan.NotiCenter.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public abstract class DBItem implements BaseColumns {
  /**
   * Inner (non-static) class so init can reach the enclosing item's list; constructing one
   * anywhere adds a column to the schema.
   */
  public class ColumnItem<T> {
    String name;
    String constraint;
    Class<T> type;
    T data;

    public ColumnItem(String name, Class<T> type) {
      this.name = name;
      this.type = type;
      init();
    }

    public ColumnItem(String name, Class<T> type, String constraint) {
      this.name = name;
      this.type = type;
      this.constraint = constraint;
      init();
    }

    public ColumnItem(String name, Class<T> type, T data) {
      this.name = name;
      this.type = type;
      this.data = data;
      init();
    }

    public ColumnItem(String name, Class<T> type, T data, String constraint) {
      this.name = name;
      this.type = type;
      this.data = data;
      this.constraint = constraint;
      init();
    }

    public void init() {
      mColumnItems.add(this);
    }

    public void setData(T data) {
      this.data = data;
    }

    public String getName() {
      return name;
    }

    public Class<T> getDataType() {
      return type;
    }

    public T getData() {
      return data;
    }

    /**
     * Types other than those listed return null, which the CREATE TABLE builder appends as the
     * text null.
     */
    String getDataTypeForSQL() {
      String ret = null;
      if (Integer.class.isAssignableFrom(type)) {
        ret = "integer";
      } else if (Long.class.isAssignableFrom(type)) {
        ret = "integer";
      } else if (String.class.isAssignableFrom(type)) {
        ret = "text";
      } else if (Short.class.isAssignableFrom(type)) {
        ret = "integer";
      } else if (Float.class.isAssignableFrom(type)) {
        ret = "real";
      } else if (Double.class.isAssignableFrom(type)) {
        ret = "real";
      } else if (Boolean.class.isAssignableFrom(type)) {
        ret = "integer";
      } else if (ByteBuffer.class.isAssignableFrom(type)) {
        ret = "blob";
      }
      return ret;
    }

    public String toString() {
      final StringBuilder sb = new StringBuilder();
      sb.append("ColumnItem").append("{");
      sb.append(name).append("=").append(data);
      sb.append('}');
      return sb.toString();
    }
  }

  private static final String TAG = DBItem.class.getSimpleName();

  String mTableName;
  /**
   * Must be declared before mId: field initialisers run in order, and mId's constructor adds
   * itself to this list.
   */
  ArrayList< ColumnItem > mColumnItems = new ArrayList< ColumnItem >();

  public ColumnItem<Integer> mId = new ColumnItem<Integer>(
      _ID, Integer.class, "PRIMARY KEY AUTOINCREMENT");

  public DBItem(String tableName) {
    mTableName = tableName;
  }

  String getTableName() {
    return mTableName;
  }

  /**
   * For a MessageDBItem this yields CREATE TABLE IF NOT EXISTS message(_id integer PRIMARY KEY
   * AUTOINCREMENT, sender text , main_text text , ...); each column is its name, SQL type and
   * constraint, or an empty string, joined by spaces.
   */
  String getCreateTableSQL() {
     StringBuilder createTableSQL = new StringBuilder();
     createTableSQL.append("CREATE TABLE IF NOT EXISTS " + mTableName + "(");
     for (ColumnItem element : mColumnItems) {
       // ColumnItem does not override equals, so this is an identity check against the first
       // column, and the comma is skipped only before _id.
       if (!mColumnItems.get(0).equals(element)) {
         createTableSQL.append(", ");
       }
       createTableSQL.append(element.name);
       createTableSQL.append(' ');
       createTableSQL.append(element.getDataTypeForSQL());
       createTableSQL.append(' ');
       createTableSQL.append(element.constraint == null ? ""
           : element.constraint);
     }
     createTableSQL.append(");");
     return createTableSQL.toString();
   }

  /**
   * Unset columns, _id included, go in as null; under SQLite a null INTEGER PRIMARY KEY gets a new
   * row id on insert.
   */
  public ContentValues getContentValues() {
    ContentValues cv = new ContentValues();
    for (ColumnItem element : mColumnItems) {
      if (element.getData() == null) {
        cv.putNull(element.getName());
        continue;
      }

      Class<?> elemType = element.getDataType();

      if (Integer.class.isAssignableFrom(elemType)) {
        cv.put(element.getName(), (Integer)element.getData());
      } else if (Long.class.isAssignableFrom(elemType)) {
        cv.put(element.getName(), (Long)element.getData());
      } else if (Short.class.isAssignableFrom(elemType)) {
        cv.put(element.getName(), (Short)element.getData());
      } else if (Float.class.isAssignableFrom(elemType)) {
        cv.put(element.getName(), (Float)element.getData());
      } else if (Double.class.isAssignableFrom(elemType)) {
        cv.put(element.getName(), (Double)element.getData());
      } else if (Boolean.class.isAssignableFrom(elemType)) {
        cv.put(element.getName(), (Boolean)element.getData());
      } else if (ByteBuffer.class.isAssignableFrom(elemType)) {
        // Stores the buffer's whole backing array, whatever its position or limit.
        cv.put(element.getName(), ((ByteBuffer) element.getData()).array());
      } else if (String.class.isAssignableFrom(elemType)) {
        cv.put(element.getName(), (String) element.getData());
      } else {
        // Columns of types not listed are logged and left out rather than failing the whole
        // conversion.
        Log.e(TAG, "can not cast of : " + element.getName());
      }
    }
    return cv;
  }

  /**
   * Reads the cursor's current row, so the caller must already have moved it onto a row. Returns
   * false only for a null or closed cursor; a missing column is set to null and the rest still
   * load.
   */
  boolean composeDBItemWithCursor(Cursor cursor) {

    if (cursor == null) {
      Log.e(TAG, "cursor is null");
      return false;
    }

    if (cursor.isClosed()) {
      Log.e(TAG, "cursor is already closed");
      return false;
    }

    for (ColumnItem element : mColumnItems) {
      String columnName = element.getName();

      int columnIndex = cursor.getColumnIndex(columnName);

      Class<?> elemType = element.getDataType();

      if (-1 == columnIndex) {
        for (int index = 0; index < cursor.getColumnCount(); index++) {
          Log.e(TAG, "composeDBItemWithCursor :  " + cursor.getColumnName(index));
        }

        Log.e(TAG, "Can not find columnIndex of : " + columnName + ". Set it as null");
        element.setData(null);
        continue;
      }

      if (Integer.class.isAssignableFrom(elemType)) {
        element.setData(cursor.getInt(columnIndex));
      } else if (Long.class.isAssignableFrom(elemType)) {
        element.setData(cursor.getLong(columnIndex));
      } else if (String.class.isAssignableFrom(elemType)) {
        element.setData(cursor.getString(columnIndex));
      } else if (Short.class.isAssignableFrom(elemType)) {
        element.setData(cursor.getShort(columnIndex));
      } else if (Float.class.isAssignableFrom(elemType)) {
        element.setData(cursor.getFloat(columnIndex));
      } else if (Double.class.isAssignableFrom(elemType)) {
        element.setData(cursor.getDouble(columnIndex));
      } else if (Boolean.class.isAssignableFrom(elemType)) {
        // Booleans are stored as integers, so only 1 reads as true; any other value, including 0,
        // is false.
        element.setData(cursor.getInt(columnIndex) == 1);
      } else if (ByteBuffer.class.isAssignableFrom(elemType)) {
        byte[] pbuffer = cursor.getBlob(columnIndex);
        // A null blob leaves the column null instead of wrapping a buffer.
        if (pbuffer != null) {
          element.setData(ByteBuffer.wrap(pbuffer));
        } else {
          element.setData(null);
        }
      } else {
        Log.e(TAG, "can not cast of : " + columnName);
      }
    }
    return true;
  }

  @Override
  public String toString() {
    return "DBItem{" +
        "mTableName='" + mTableName + '\'' +
        ", mColumnItems=" + mColumnItems +
        ", mId=" + mId +
        '}';
  }
}
