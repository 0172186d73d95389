/*
 * Holds one row of the questions table in public fields and moves it to and from the shared
 * database. One constructor leaves the fields at their defaults, and the other loads a row by id.
 * persist writes the fields back, replacing the row when questionID is positive and otherwise
 * inserting it and keeping the new row id. delete removes the row only if no answer refers to it,
 * and clear resets the fields in memory without touching the database.
 */
package com.valvotro.samply;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/******************************************************************/
/* Represents an offer question & stores to / retrieves from db */
/******************************************************************/

public class Question implements Constants {
	/**
	 * Zero here means the question is not stored yet, which persist uses to choose insert over
	 * replace.
	 */
	public int questionID = 0;				// internal question id
    public int publicQID = 0;				// public question id
    public int offerID = 0;
    public int type = 0;
    public int order = 0;
    public String text = "";
    public String extendedData = "";
    public int deleted = 0;

	private Context ctx;
	private DatabaseOpenHelper helper;
    private SQLiteDatabase db;
    
    // Initialises an empty question
    public Question(Context context) {
		ctx = context;
	    helper = DatabaseOpenHelper.getInstance(context);
	    db = helper.getWritableDatabase();    	
    }
    
    // Retrieves question from db given offer and question id, reading each known column explicitly
    public Question(Context context, int oID, int qID) {
		ctx = context;
	    helper = DatabaseOpenHelper.getInstance(ctx);
	    db = helper.getWritableDatabase();    	
	    
	    // offerID comes from the argument: the query matches on _id alone, and the loop below
	    // never reads offerID from the row.
	    offerID = oID;
	    questionID = qID;

	    String sql = "SELECT * FROM questions WHERE _id = " + questionID;
		Cursor c =  db.rawQuery(sql, null);
		// When no row has this id, every field except offerID and questionID keeps its default.
		if (c.moveToFirst()) {
			// Columns are matched by name, so their order in the table does not matter and unknown
			// columns are skipped.
			for (int i = 0; i < c.getColumnCount(); i++ ) {
				if (c.getColumnName(i).equals("publicQuestionID")) {
					publicQID = c.getInt(i);
				} else if (c.getColumnName(i).equals("type")) {
					type = c.getInt(i);
				} else if (c.getColumnName(i).equals("questionOrder")) {
					order = c.getInt(i);
				} else if (c.getColumnName(i).equals("questionText")) {
					text = c.getString(i);
				} else if (c.getColumnName(i).equals("extendedData")) {
					extendedData = c.getString(i);
				} else if (c.getColumnName(i).equals("deleted")) {
					deleted = c.getInt(i);
				}
			}
		}
    c.close();
	}
    
    public void persist() {
  	  ContentValues cv = new ContentValues();
	  cv.put("publicQuestionID", publicQID);
	  cv.put("offerID", offerID);
	  cv.put("type", type);
	  cv.put("questionOrder", order);
	  cv.put("questionText", text);
	  cv.put("extendedData", extendedData);
	  cv.put("deleted", deleted);

	  // if not new question insert with column ID, else insert without, then get new ID
	  if (questionID > 0) {
		  cv.put("_id", questionID);
		  // replace removes any row with the same _id and inserts this one, so every column is
		  // overwritten with the current field values.
		  db.replace("questions", null, cv);  
	  } else {
		  // insert returns -1 when the row cannot be added, and that value would then be stored as
		  // questionID.
		  long rowID = db.insert("questions", null, cv);
		  questionID = (int) rowID;	// SQLite uses int64
	  }
    }
    
    /**
     * Resetting questionID to 0 makes the next persist insert a new row instead of overwriting the
     * old one.
     */
    public void clear() {
    	publicQID = 0;
    	questionID = 0;
    	offerID = 0;
    	type = 0;
    	order = 0;
    	text = "";
    	extendedData = "";
    	deleted = 0;
    }
    
    public void delete() {
    	// An answered question is left in place, and the call then does nothing.
    	if(!hasBeenAnswered()) {
	    	// only permanently remove if no answers
	    	db.delete("questions", "_id = " + questionID, null);  		
    	}
    }
    
    public Boolean hasBeenAnswered() {
    	Boolean hasBeenAnswered = false;
    	
    	String sql = "SELECT _id FROM answers WHERE questionID = " + questionID;
		Cursor c =  db.rawQuery(sql, null);
		// Any matching answer row, one or many, counts as answered.
		if (c.getCount() > 0) {
			hasBeenAnswered = true;
		}
		c.close();
		
		return hasBeenAnswered;
    }
    
}
