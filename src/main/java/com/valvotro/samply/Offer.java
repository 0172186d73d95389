package com.valvotro.samply;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

/**
 * One row of the offers table held in memory. Fields start at empty defaults, and persist() writes
 * them all back.
 */
public class Offer implements Constants {

	// Define the attributes of an offer object
	public int offerID = 0;
	public double lat = 0;
	public double lng = 0;
	public int fulfilmentType = 0;
	public int expiry = 0;
	public String name = "";
	public String description = "";
	public String samplyCode = "";
	public String address = "";
	public String weblink = "";
	public int status = 0;
	public String deleted = "N";
	public int updateServer;
	public int dateScored = 0;
	public int pointsForSharing = 0;
	public int pointsForReviewing = 0;
	public String isHidden = "N";
	public int sharedViaFacebookStatus = 0;
	public int sharedViaTwitterStatus = 0;
	/**
	 * This is the only nullable attribute. It is null until loaded, clear() resets it to null, and
	 * persist() stores it as SQL NULL.
	 */
	public Float rating;

	//  Define objects which will be used throughout the Offer class
	private Context ctx;
	private SQLiteDatabase db;
	private DatabaseOpenHelper helper;

	// Constructor which creates a new "empty" Offer object
	public Offer(Context thisContext) {

		ctx = thisContext;

		// Get an instance of the database helper and open the database
		helper = DatabaseOpenHelper.getInstance(ctx);
		db = helper.getWritableDatabase();

	}

	// Constructor which creates an Offer object from the database
	public Offer(Context thisContext, int thisOfferID) {

		ctx = thisContext;

		// Get an instance of the database helper and open the database
		helper = DatabaseOpenHelper.getInstance(ctx);
		db = helper.getWritableDatabase();

		// Retrieve the data for this offer
		offerID = thisOfferID;
		String sql="SELECT * FROM offers WHERE _id = "+thisOfferID;
		Cursor cursor = db.rawQuery(sql, null);
		// If no row matches, every field keeps its default but offerID keeps thisOfferID. A later
		// persist() would then write a row with that _id.
		if (cursor.moveToFirst()) {
			// Columns are matched by name, so column order does not matter and unknown columns are
			// ignored. Note that the "hidden" column maps to isHidden.
			for (int i=0; i<cursor.getColumnCount();i++) {
				if (cursor.getColumnName(i).equals("lat")) {
					lat = cursor.getDouble(i);
				} else if (cursor.getColumnName(i).equals("lng")) {
					lng = cursor.getDouble(i);
				} else if (cursor.getColumnName(i).equals("fulfilmentType")) {
					fulfilmentType = cursor.getInt(i);
				} else if (cursor.getColumnName(i).equals("expiry")) {
					expiry = cursor.getInt(i);
				} else if (cursor.getColumnName(i).equals("name")) {
					name = cursor.getString(i);
				} else if (cursor.getColumnName(i).equals("description")) {
					description = cursor.getString(i);
				} else if (cursor.getColumnName(i).equals("samplyCode")) {
					samplyCode = cursor.getString(i);
				} else if (cursor.getColumnName(i).equals("address")) {
					address = cursor.getString(i);
				} else if (cursor.getColumnName(i).equals("weblink")) {
					weblink = cursor.getString(i);
				} else if (cursor.getColumnName(i).equals("status")) {
					status = cursor.getInt(i);
				} else if (cursor.getColumnName(i).equals("deleted")) {
					deleted = cursor.getString(i);
				} else if (cursor.getColumnName(i).equals("updateServer")) {
					updateServer = cursor.getInt(i);
				} else if (cursor.getColumnName(i).equals("dateScored")) {
					dateScored = cursor.getInt(i);
				} else if (cursor.getColumnName(i).equals("pointsForSharing")) {
					pointsForSharing = cursor.getInt(i);
				} else if (cursor.getColumnName(i).equals("pointsForReviewing")) {
					pointsForReviewing = cursor.getInt(i);
				} else if (cursor.getColumnName(i).equals("hidden")) {
					isHidden = cursor.getString(i);
				} else if (cursor.getColumnName(i).equals("sharedViaFacebookStatus")) {
					sharedViaFacebookStatus = cursor.getInt(i);
				} else if (cursor.getColumnName(i).equals("sharedViaTwitterStatus")) {
					sharedViaTwitterStatus = cursor.getInt(i);
				} else if (cursor.getColumnName(i).equals("rating")) {
					rating = cursor.isNull(i) ? null : cursor.getFloat(i);
				}
			}
		}
		cursor.close();

	}

	// Method to save the Offer object to the database.
	// If there is an ID, then it can uses "replace" to do the insertion,
	// otherwise it does a standard "insert".
	public void persist() {

		ContentValues cv = new ContentValues();
		cv.put("lat",lat);
		cv.put("lng",lng);
		cv.put("fulfilmentType",fulfilmentType);
		cv.put("expiry",expiry);
		cv.put("name",name);
		cv.put("description",description);
		cv.put("samplyCode",samplyCode);
		cv.put("address",address);
		cv.put("weblink",weblink);
		cv.put("status",status);
		cv.put("deleted",deleted);
		cv.put("updateServer", updateServer);
		cv.put("dateScored", dateScored);
		cv.put("pointsForSharing", pointsForSharing);
		cv.put("pointsForReviewing", pointsForReviewing);
		cv.put("hidden", isHidden);
		cv.put("sharedViaFacebookStatus", sharedViaFacebookStatus);
		cv.put("sharedViaTwitterStatus", sharedViaTwitterStatus);
		cv.put("rating", rating);

		// SQLite REPLACE deletes any row with this _id and inserts a new one. Any column not put
		// in cv falls back to its default.
		if (offerID > 0) {

			// Update this Offer record if it already exists
			cv.put("_id",offerID);
			db.replace("offers", null, cv);

		} else {

			// Insert a new Offer record if it doesn't exist
			long rowID = db.insert("offers", null, cv);
			offerID = (int)rowID;
		}
	}

	// Sets all attributes of this Offer to "empty".
	// If this Offer is reloaded or reused, then it doesn't get any values from the last Offer.
	public void clear() {
		offerID = 0;
		lat = 0;
		lng = 0;
		fulfilmentType = 0;
		expiry = 0;
		name = "";
		description = "";
		samplyCode = "";
		address = "";
		weblink = "";
		status = 0;
		deleted = "N";
		updateServer = 0;
		dateScored = 0;
		pointsForSharing = 0;
		pointsForReviewing = 0;
		isHidden = "N";
		sharedViaFacebookStatus = 0;
		sharedViaTwitterStatus = 0;
		rating = null;
	}

	// Method to delete an Offer
	public void deleteOffer() {

		// Set up and execute the SQL query to delete any Images for this Offer
		if (DEBUG) Log.d("Samply","Offer.deleteOffer: id = "+offerID+", name = "+name);
		// Images and Questions are removed one by one through their own delete methods before the
		// offer row itself.
		String sql="SELECT _id FROM "+
				"offerImages "+
				"WHERE offerID = "+offerID;
		Cursor cursor = db.rawQuery(sql, null);

		if (DEBUG) Log.d("Samply","Offer.deleteOffer: imageCount = "+cursor.getCount());
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Image image = new Image(ctx,offerID,cursor.getInt(cursor.getColumnIndex("_id")));
				image.delete();
				cursor.moveToNext();
			}
		}
		cursor.close();

		// Set up and execute the SQL query to delete any Questions for this Offer
		sql="SELECT _id FROM "+
				"questions "+
				"WHERE offerID = "+offerID;
		cursor = db.rawQuery(sql, null);

		if (DEBUG) Log.d("Samply","Offer.deleteOffer: questionCount = "+cursor.getCount());
		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {
				Question question = new Question(ctx,offerID,cursor.getInt(cursor.getColumnIndex("_id")));
				question.delete();
				cursor.moveToNext();
			}
		}
		cursor.close();

		// Delete this Offer record from the database
		String where = "_id = "+offerID;
		db.delete("offers",where,null);
	}

	// Method to check if this offer has an Image with a particular (web) URL
	public int hasImageWithURL(String imageURL) {

		// 0 means "no such image", which relies on _id values never being 0.
		int imageID = 0;

		// Set up and execute the SQL query to get the _id of any Image for this Offer
		// with a particular (web) URL
		String sql="SELECT _id FROM "+
				"offerImages "+
				"WHERE offerID = "+offerID+" AND "+
				"imageURL = ?";
		// String.valueOf turns a null URL into the text "null", which is then matched literally.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(imageURL) });

		// If a record is found, then set the imageID to its _id
		if (cursor.moveToFirst()) {
			imageID = cursor.getInt(cursor.getColumnIndex("_id"));
		}

		cursor.close();

		// Return the imageID
		return imageID;

	}

	// Method to change the deleted flag to "1" for all Images for the offer
	public void setImagesAsDeleted() {

		// Images use an integer deleted flag, unlike the 'N' text flag on offers.
		String sql = "UPDATE offerImages SET deleted = 1 WHERE offerID = "+offerID;
		db.execSQL(sql);

	}

	// Method to check if this offer has a Question with a particular order number
	public int hasQuestionWithOrder(int order) {

		// 0 means "no question with that order" for this offer.
		int questionID = 0;

		// Set up and execute the SQL query to get the _id of any Question for this Offer
		// with a particular order number
		String sql="SELECT _id FROM "+
				"questions "+
				"WHERE offerID = "+offerID+" AND "+
				"questionOrder = "+order;
		Cursor cursor = db.rawQuery(sql, null);

		// If a record is found, then set the questionID to its _id
		if (cursor.moveToFirst()) {
			questionID = cursor.getInt(cursor.getColumnIndex("_id"));
		}

		cursor.close();

		// Return the questionID
		return questionID;

	}

	// Method to change the deleted flag to "1" for all Questions for the Offer
	// which have not been answered already by this user
	public void setQuestionsAsDeleted() {

		// Set up and execute the SQL query to get the _id of any Question which is
		// associated with this Offer
		String sql="SELECT _id FROM "+
				"questions "+
				"WHERE offerID = "+offerID;
		Cursor cursor = db.rawQuery(sql, null);

		if (cursor.moveToFirst()) {
			while (!cursor.isAfterLast()) {

				// Create a Question object from the question we've found,
				// then ask that object whether it has already been answered by this user
				Question question = new Question(ctx,offerID,cursor.getInt(cursor.getColumnIndex("_id")));
				// Answered questions are left untouched and keep their current deleted flag.
				if (!question.hasBeenAnswered()) {

					// If that Question hasn't been answered yet, then change the deleted flag on
					// that question to "1"
					question.deleted = Q_DELETED_YES;
					question.persist();

				}
				cursor.moveToNext();
			}

		}
		cursor.close();

	}

}
