/*
 * Holds one row of the local users table as public fields, loaded by ID in the constructor and
 * written back whole by persist. Columns are matched by name when reading, and the same names are
 * used when writing, so each field maps to the same column in both directions. That includes
 * gcmToken to the apnsToken column. The other methods derive values from these fields or query the
 * offers table through the same database handle, taken from the shared DatabaseOpenHelper
 * instance.
 */
package com.valvotro.samply;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

//
// User
//

public class User implements Constants {
	
	private Utils utils;
	private SQLiteDatabase db;
	private DatabaseOpenHelper helper;
	
	public int localID;
	public int publicID;
	public String name = "";
	public String email = "";
	public String gender = "";
	public String dob = "";
	public String password = "";
	public String avatar = "";
	public int syncAvatar = U_SYNC_AVATAR_NO; // U_HAS_AVATAR = downloaded
	public int reviewCount = 0;
	public int points = 0;
	public int pointsRedeemed = 0;
	public String loginToken = "";
	public String gcmToken = "";
	public int gcmTokenRegistered = 0;
	public String provider = "";
	public String providerValidationID = "";
	public String facebookID = "";
	public String twitterToken = "";
	public String twitterSecret = "";
	public String twitterID = "";
	public int lastSyncTime = 0;
	public String address1 = "";
	public String address2 = "";
	public String address3 = "";
	public String address4 = "";
	
	/**
	 * A missing row leaves every field at its default, with localID 0. SQL NULLs in text columns
	 * come back as null and replace the empty-string defaults.
	 */
	public User(Context ctx, int ID) {

		helper = DatabaseOpenHelper.getInstance(ctx);
        db = helper.getWritableDatabase();
        
        utils = new Utils(ctx);
        
		// The int ID is concatenated directly; at most one row can match _id.
		String sql = "SELECT * FROM users WHERE _id = " + ID;
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()) {
			// Each column is checked by name, so a column with no matching branch is ignored and
			// adding columns does not break loading.
			for (int i = 0; i < c.getColumnCount(); i++) {
				if (c.getColumnName(i).equals("_id")) {
					localID = c.getInt(i);
				} else if (c.getColumnName(i).equals("publicID")) {
					publicID = c.getInt(i);
				} else if (c.getColumnName(i).equals("name")) {
					name = c.getString(i);
				} else if (c.getColumnName(i).equals("email")) {
					email = c.getString(i);
				} else if (c.getColumnName(i).equals("gender")) {
					gender = c.getString(i);
				} else if (c.getColumnName(i).equals("dob")) {
					dob = c.getString(i);
				} else if (c.getColumnName(i).equals("password")) {
					password = c.getString(i);
				} else if (c.getColumnName(i).equals("avatar")) {
					avatar = c.getString(i);
				} else if (c.getColumnName(i).equals("syncAvatar")) {
					syncAvatar = c.getInt(i);
				} else if (c.getColumnName(i).equals("reviewCount")) {
					reviewCount = c.getInt(i);
				} else if (c.getColumnName(i).equals("points")) {
					points = c.getInt(i);
				} else if (c.getColumnName(i).equals("pointsRedeemed")) {
					pointsRedeemed = c.getInt(i);
				} else if (c.getColumnName(i).equals("loginToken")) {
					loginToken = c.getString(i);
				} else if (c.getColumnName(i).equals("apnsToken")) {
					gcmToken = c.getString(i);
				} else if (c.getColumnName(i).equals("apnsTokenRegistered")) {
					gcmTokenRegistered = c.getInt(i);
				} else if (c.getColumnName(i).equals("provider")) {
					provider = c.getString(i);
				} else if (c.getColumnName(i).equals("provierValidationID")) {
					providerValidationID = c.getString(i);
				} else if (c.getColumnName(i).equals("facebookID")) {
					facebookID = c.getString(i);
				} else if (c.getColumnName(i).equals("twitterToken")) {
					twitterToken = c.getString(i);
				} else if (c.getColumnName(i).equals("twitterSecret")) {
					twitterSecret = c.getString(i);
				} else if (c.getColumnName(i).equals("twitterID")) {
					twitterID = c.getString(i);
				} else if (c.getColumnName(i).equals("lastSyncTime")) {
					lastSyncTime = c.getInt(i);
				} else if (c.getColumnName(i).equals("address1")) {
					address1 = c.getString(i);
				} else if (c.getColumnName(i).equals("address2")) {
					address2 = c.getString(i);
				} else if (c.getColumnName(i).equals("address3")) {
					address3 = c.getString(i);
				} else if (c.getColumnName(i).equals("address4")) {
					address4 = c.getString(i);
				}
			}
		}
		c.close();
	}
	
	public void persist() {
		
		ContentValues cv = new ContentValues();
		// Including _id lets replace overwrite the existing row rather than insert a new one.
		cv.put("_id", localID);
		cv.put("publicID", publicID);
		cv.put("name", name);
		cv.put("email", email);
		cv.put("gender", gender);
		cv.put("dob", dob);
		cv.put("password", password);
		cv.put("avatar", avatar);
		cv.put("syncAvatar", syncAvatar);
		cv.put("reviewCount", reviewCount);
		cv.put("points", points);
		cv.put("pointsRedeemed", pointsRedeemed);
		cv.put("loginToken", loginToken);
		cv.put("apnsToken", gcmToken);
		cv.put("apnsTokenRegistered", gcmTokenRegistered);
		cv.put("provider", provider);
		cv.put("provierValidationID", providerValidationID);
		cv.put("facebookID", facebookID);
		cv.put("twitterToken", twitterToken);
		cv.put("twitterSecret", twitterSecret);
		cv.put("twitterID", twitterID);
		cv.put("lastSyncTime", lastSyncTime);
		cv.put("address1", address1);
		cv.put("address2", address2);
		cv.put("address3", address3);
		cv.put("address4", address4);
		// A User built from a missing row has localID 0 and is never written.
		if (localID > 0) db.replace("users", null, cv);
		
	}
	
	/**
	 * Joins the non-empty address lines with commas. For example, "1 High St", "", "Town", ""
	 * builds "1 High St, Town, ", and the trailing separator is then trimmed to give "1 High St,
	 * Town".
	 */
	public String getAddress() {
		
		StringBuilder sb = new StringBuilder();
		// The null checks cover lines loaded from NULL columns.
		if (address1 != null && address1.length() > 0) {
			sb.append(address1).append(", ");
		}
		if (address2 != null && address2.length() > 0) {
			sb.append(address2).append(", ");
		}
		if (address3 != null && address3.length() > 0) {
			sb.append(address3).append(", ");
		}
		if (address4 != null && address4.length() > 0) {
			sb.append(address4);
		}
		String address = sb.toString();
		if (address.endsWith(", ")) {
			address = address.substring(0, address.length() - 2);
		}
		return address;
		
	}
	
	public int getCountUnscored() {
		
		// Counts offers across the whole table, not per user. expiry is compared against the
		// current Unix time in seconds.
		String sql = "SELECT _id FROM offers WHERE status = 2 AND deleted = 'N' AND expiry > " + utils.getNow();
		Cursor c = db.rawQuery(sql, null);
		int count = c.getCount();
		c.close();
		
		return count;
		
	}
	
	public int getProgress() {
		
		if (DEBUG) Log.d("Samply", "User.getProgress: points = " + points + ", Redeemed = " + pointsRedeemed);
		
		// Float operands keep the division from truncating. Net points equal to half of
		// REDEMPTION_THRESHOLD give 50, and the result is clamped to 0–100 before rounding.
		float pointsf = points;
		float pointsRedeemedf = pointsRedeemed;
		float progress = ((pointsf - pointsRedeemedf) / REDEMPTION_THRESHOLD) * 100;
		
		if (progress > 100) progress = 100;
		else if (progress < 0) progress = 0;
		
		return Math.round(progress);
		
	}
	
	public Boolean mightHaveHistory() {
		
		// true when no offer has a status above 0
		
		String sql = "SELECT _id FROM offers WHERE status > 0";
		Cursor c = db.rawQuery(sql, null);
		
		Boolean noPreviousOffers = false;
		
		if (c.getCount() == 0) noPreviousOffers = true;
		
		c.close();
		
		return noPreviousOffers;
		
	}
	
}
