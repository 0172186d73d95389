/*
 * Base class for the app's XML request parsers. Wrapping the given context, it opens the shared
 * writable database through the helper singleton, a Utils instance and the "samplyPreferences"
 * store. Subclasses fill the pull parser, tag, attribute, url and ctx fields themselves.
 */
package com.valvotro.samply;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import org.xmlpull.v1.XmlPullParser;

public class SamplyXMLParser extends ContextWrapper implements Constants {
	
	protected String tagName;
	protected String tagValue;
	protected XmlPullParser xpp = null;
	protected DatabaseOpenHelper helper;
	protected SQLiteDatabase db;
	protected String attributeName;
	protected String attributeValue;
	protected Context ctx;
	protected String url;
	protected SharedPreferences sp;
	protected Utils utils;
	
	public SamplyXMLParser(Context context) {
		super(context);
		this.helper = DatabaseOpenHelper.getInstance(context);
		this.db = helper.getWritableDatabase();
		this.utils = new Utils(context);
		// Uses the same preferences file as the sync manager, so settings written by parsers are
		// seen there.
		this.sp =  getSharedPreferences("samplyPreferences", MODE_PRIVATE);
	}
}
