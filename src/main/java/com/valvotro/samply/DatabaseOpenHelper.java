package com.valvotro.samply;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SQLiteOpenHelper that holds the database for the Application.
 * We have one instance that runs and holds the connection for the entire Application lifetime.
 * On first creation the bundled database from the raw resources is copied into place.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper implements Constants {
  private static SQLiteDatabase db = null; //single shared database
  private static DatabaseOpenHelper instance = null;
  private File dbFile;
  private static Context ctx = null;
  private Boolean invalidDatabaseFile = false;

  /**
   * Opening the database once here makes SQLiteOpenHelper call onCreate if the file does not exist
   * yet, or onUpgrade if its stored version is below 3. onCreate only sets a flag; the bundled
   * database is copied over the new file after it is closed.
   */
  private DatabaseOpenHelper(Context context) {
    // DATABASE_VERSION must match the last step in onUpgrade.
    super(context, DB_NAME, null, DATABASE_VERSION);
    SQLiteDatabase db = null;

    try {
      db = this.getReadableDatabase();
      if (db != null) {
        // Closed before the copy so no open connection holds the file while it is overwritten.
        db.close();
      }

      if (invalidDatabaseFile) {
        // Uses the static ctx, which getInstance assigns before it calls this constructor.
        dbFile = ctx.getDatabasePath("samply_database");

        // Replace the newly created database file with the bundled one
        copyDatabase();
      }
    } catch (SQLiteException sqle) {
      // The copy is skipped here; the finally block still closes the database.
      return;
    } finally {
      if (db != null && db.isOpen()) {
        db.close();
      }
    }
  }

  /**
   * Every call replaces ctx with the caller's context. Only the first call builds the helper.
   */
  public static DatabaseOpenHelper getInstance(Context context) {
    ctx = context;
    if (instance == null) {
      instance = new DatabaseOpenHelper(ctx.getApplicationContext());
    }
    return instance;
  }

  @Override
  public void onCreate(SQLiteDatabase database) {
    // No tables are created here. The empty file is flagged so the constructor can replace it with
    // the bundled database.
    invalidDatabaseFile = true;
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    // The steps add up: a version 1 database runs both blocks in order, and a version 2 database
    // runs only the second.
    if (oldVersion < 2) {
      String sql;
      ContentValues cv;

      // Add the deleted flag to offer images, initially not deleted
      sql = "ALTER TABLE offerImages ADD COLUMN deleted INT;";
      db.execSQL(sql);
      cv = new ContentValues();
      cv.put("deleted", 0);
      db.update("offerImages", cv, null, null);

      // Add the deleted flag to questions, initially not deleted
      sql = "ALTER TABLE questions ADD COLUMN deleted INT;";
      db.execSQL(sql);
      cv = new ContentValues();
      cv.put("deleted", 0);
      db.update("questions", cv, null, null);
    }

    if (oldVersion < 3) {
      String sql;
      ContentValues cv;

      // Users table changes
      sql = "ALTER TABLE users ADD COLUMN provider TEXT;";
      db.execSQL(sql);
      sql = "ALTER TABLE users ADD COLUMN provierValidationID TEXT;";
      db.execSQL(sql);
      sql = "ALTER TABLE users ADD COLUMN syncAvatar INT;";
      db.execSQL(sql);
      sql = "ALTER TABLE users ADD COLUMN pointsRedeemed INT;";
      db.execSQL(sql);

      cv = new ContentValues();
      cv.put("syncAvatar", 0);
      cv.put("pointsRedeemed", 0);
      db.update("users", cv, null, null);

      // Offers table changes
      sql = "ALTER TABLE offers ADD COLUMN pointsForSharing INT;"; db.execSQL(sql);
      sql = "ALTER TABLE offers ADD COLUMN pointsForReviewing INT;"; db.execSQL(sql);
      sql = "ALTER TABLE offers ADD COLUMN hidden TEXT;"; db.execSQL(sql);
      sql = "ALTER TABLE offers ADD COLUMN sharedViaFacebookStatus INT;"; db.execSQL(sql);
      sql = "ALTER TABLE offers ADD COLUMN sharedViaTwitterStatus INT;"; db.execSQL(sql);
      sql = "ALTER TABLE offers ADD COLUMN rating NUMERIC;"; db.execSQL(sql);

      cv = new ContentValues();
      cv.put("pointsForSharing", 0);
      cv.put("pointsForReviewing", 0);
      cv.put("hidden", "N");
      cv.put("sharedViaFacebookStatus", 0);
      cv.put("sharedViaTwitterStatus", 0);
      db.update("offers", cv, null, null);

      // Questions table changes
      sql = "ALTER TABLE questions ADD COLUMN publicQuestionID INT;";
      db.execSQL(sql);

      cv = new ContentValues();
      cv.put("publicQuestionID", 0);
      db.update("questions", cv, null, null);
    }
  }

  private void copyDatabase() {
    if (DEBUG) {Log.d("Samply", "DatabaseOpenHelper.copyDatabase: starting");}
    InputStream in = null;
    OutputStream out = null;

    try {
      int resID = ctx.getResources().getIdentifier("samply_database", "raw", ctx.getPackageName());
      in = ctx.getResources().openRawResource(resID);
      out = new FileOutputStream(dbFile);

      // Only the first read bytes are written, because the last chunk may be shorter than 1024.
      byte[] buffer = new byte[1024];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
    } catch (IOException e) {
      // A failed copy leaves no file to stamp, so the next start copies again.
      dbFile.delete();
      return;
    } finally {
      // Close the streams
      if (in != null) {
        try {
          in.close();
        } catch (IOException ioe) {}
      }

      if (out != null) {
        try {
          out.close();
        } catch (IOException ioe) {}
      }
    }

    // Sets the stored version to 3 so the next open calls neither onCreate nor onUpgrade.
    setDatabaseVersion();
    invalidDatabaseFile = false;
  }

  private void setDatabaseVersion() {
    SQLiteDatabase db = null;
    try {
      db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
      db.setVersion(DATABASE_VERSION);
    } catch (SQLiteException sqle) {
      return;
    } finally {
      if (db != null && db.isOpen()) {
        db.close();
      }
    }
  }
}
