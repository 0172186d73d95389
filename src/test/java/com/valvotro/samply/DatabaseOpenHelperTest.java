/*
 * Checks DatabaseOpenHelper's two start paths: a first run that copies the bundled database, and
 * an existing version-1 file that is upgraded in place to version 3. Both read back through User
 * and Offer, so they also pin the defaults the upgrade gives to columns it adds.
 */
package com.valvotro.samply;

import static org.junit.Assert.*;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;

public class DatabaseOpenHelperTest extends SamplyTestCase {

    @Test
    public void firstRunCopiesTheBundledDatabaseWithUserRowOne() {
        User u = new User(context, 1);
        assertEquals(1, u.localID);
        u.name = "Kept";
        // Persisting and then reading a fresh User proves row 1 is written to the database and not
        // only held in the object.
        u.persist();
        assertEquals("Kept", new User(context, 1).name);
        assertEquals(3, DatabaseOpenHelper.getInstance(context).getReadableDatabase().getVersion());
    }

    @Test
    public void aVersionOneDatabaseIsUpgraded() {
        // A bare version-1 file is written at the helper's own database path before getInstance is
        // called, so the helper must upgrade it rather than copy the bundled file.
        File file = context.getDatabasePath("samply_database");
        file.getParentFile().mkdirs();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v1.execSQL("CREATE TABLE users (_id INTEGER PRIMARY KEY, name TEXT, loginToken TEXT)");
        v1.execSQL("CREATE TABLE offers (_id INTEGER PRIMARY KEY, name TEXT, status INTEGER)");
        v1.execSQL("CREATE TABLE offerImages (_id INTEGER PRIMARY KEY, offerID INTEGER, imageURL TEXT)");
        v1.execSQL("CREATE TABLE questions (_id INTEGER PRIMARY KEY, offerID INTEGER, questionText TEXT)");
        v1.execSQL("INSERT INTO users (_id, name, loginToken) VALUES (1, 'Old Member', 'T')");
        v1.execSQL("INSERT INTO offers (_id, name, status) VALUES (4, 'Old Offer', 3)");
        v1.execSQL("INSERT INTO offerImages (_id, offerID, imageURL) VALUES (1, 4, 'x')");
        v1.setVersion(1);
        v1.close();

        SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
        assertEquals(3, db.getVersion());
        User u = new User(context, 1);
        assertEquals("Old Member", u.name);
        // Columns added by the upgrade give old rows these defaults: 0 points redeemed, "N" for
        // isHidden, and 0 for sharedViaTwitterStatus and offerImages.deleted.
        assertEquals(0, u.pointsRedeemed);
        Offer o = new Offer(context, 4);
        assertEquals("N", o.isHidden);
        assertEquals(0, o.sharedViaTwitterStatus);
        Cursor c = db.rawQuery("SELECT deleted FROM offerImages WHERE _id = 1", null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        c.close();
    }
}
