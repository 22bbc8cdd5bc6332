/*
 * Holds the database file name and schema version for the app.
 */
package com.draravan.NotiCenter.provider;

public class NotiCenterDatabase {
  public static final String AUTHORITY = "";
  public static final String DATABASE_NAME = "NotiCenterDatabase.db";
  public static final int DATABASE_VERSION = 1;
}
