/*
 * Holds one stored answer to a question, backed by the answers table through the shared database
 * helper. One constructor finds the existing answer id for a question; the other loads the answer
 * text for a known id. persist() inserts or replaces the row using answerID, and delete() removes
 * it.
 */
package com.valvotro.samply;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Implements Constants only so it can use the table and column names without qualification.
 */
public class Answer implements Constants {

    /**
     * Writable database from the shared helper instance; it is not closed here, since other
     * objects get the same helper.
     */
    private SQLiteDatabase db;
    private DatabaseOpenHelper helper;

    /**
     * Only the id is looked up; the answer text stays null. If several rows share the question id,
     * the first one returned wins.
     */
    public Answer(Context context, int qID) {

        helper = DatabaseOpenHelper.getInstance(context);
        db = helper.getWritableDatabase();

        questionID = qID;
        String sql = "SELECT " + A_LOCAL_ID + " FROM " + TABLE_ANSWERS + " WHERE " +
                A_QUESTION_ID + " = " + questionID;
        Cursor c = db.rawQuery(sql, null);
        if (c.getCount() > 0) {
            c.moveToFirst();
            answerID = c.getInt(c.getColumnIndex(A_LOCAL_ID));
        } else {
            // An answerID of 0 tells persist() that no row exists yet, so the next save inserts
            // one.
            answerID = 0;
        }
        c.close();
    }

    /**
     * Trusts the given qID without checking it against the stored row. An id with no row, or a row
     * without an answer column, leaves answer null.
     */
    public Answer(Context ctx, int qID, int aID) {

        helper = DatabaseOpenHelper.getInstance(ctx);
        db = helper.getWritableDatabase();

        questionID = qID;
        answerID = aID;
        // The SQL is built by concatenating the integer id; the question id is not part of the
        // filter.
        String sql = "SELECT * FROM " + TABLE_ANSWERS + " WHERE " + A_LOCAL_ID + " = " + answerID;
        Cursor c = db.rawQuery(sql, null);

        if (c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (c.getColumnName(i).equals(A_ANSWER)) {
                    answer = c.getString(i);
                }
            }
        }
        c.close();
    }


    /**
     * Write this object to the database.
     */

    public void persist() {

        ContentValues cv = new ContentValues();
        cv.put(A_QUESTION_ID, questionID);
        cv.put(A_ANSWER, answer);

        // check if the answer exists

        if (answerID > 0) {
            // we have existing data, so replace the old value with the new one.
            cv.put(A_LOCAL_ID, answerID);
            // SQLite REPLACE deletes the row holding the same _id and inserts the new values, so
            // the local id stays the same.
            db.replace(TABLE_ANSWERS, null, cv);
        } else {
            // This is a brand new question, first time it's been answered.
            long rowID = db.insert(TABLE_ANSWERS, null, cv);
            // insert() returns -1 on failure. That value makes answerID -1, which is not greater
            // than 0, so a later persist() will try to insert again.
            answerID = (int) rowID;
        }
    }

    /**
     * If the users changes his answer we need to remove the old one.
     */

    public void delete() {
        // Deletes only by answerID, so the object must have been loaded or persisted first; the id
        // is passed as a bound argument.
        db.delete(TABLE_ANSWERS, A_LOCAL_ID + " = ?", new String[]{String.valueOf(answerID)});
    }

    /**
     * Public fields that callers set directly before calling persist().
     */
    public int answerID;
    public int questionID;
    public String answer;
}
