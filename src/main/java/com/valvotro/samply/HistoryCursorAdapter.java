package com.valvotro.samply;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Binds one scored offer per history row, with its image, name, date and rating.
 */
public class HistoryCursorAdapter extends CursorAdapter implements Constants {
  private LayoutInflater layoutInflater;
  private int indexOfferID;
  private int indexName;
  private int indexDate;

  DisplayImageOptions options;
  private DatabaseOpenHelper helper;
  private SQLiteDatabase db;
  Utils utils;

  public HistoryCursorAdapter(Context context, Cursor cursor) {
    super(context, cursor);

    // Get column indexes based on the given cursor.
    indexOfferID = cursor.getColumnIndex("_id");
    indexName = cursor.getColumnIndex("name");
    indexDate = cursor.getColumnIndex("dateScored");

    helper = DatabaseOpenHelper.getInstance(context);
    db = helper.getWritableDatabase();

    utils = new Utils(context);
    options = new DisplayImageOptions.Builder()
        .cacheInMemory(true)
        .cacheOnDisk(true)
        .build();

    // Get the layout inflator for newView
    layoutInflater = LayoutInflater.from(context);
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    ImageView backgroundImage = (ImageView)view.findViewById(R.id.offer_image);
    TextView name = (TextView)view.findViewById(R.id.name);
    TextView date = (TextView)view.findViewById(R.id.date);
    RatingBar ratingBar = (RatingBar)view.findViewById(R.id.rating_bar);
    Cursor ic;
    // The offer ID is an int, so it goes into the queries below as a plain number.
    int offerID = cursor.getInt(indexOfferID);
    String sql;

    // Find an offer image from the database and use it.
    sql = "SELECT _id" +
        " FROM offerImages" +
        " WHERE offerID = " + offerID +
        " AND downloaded = 1" +
        " AND deleted = 0" +
        " LIMIT 1";
    ic = db.rawQuery(sql, null);

    if (ic.moveToFirst()) {
      // An offer image is available as a file, so use it.
      Image image = new Image(context, offerID, ic.getInt(ic.getColumnIndex("_id")));
      File img = image.getImageFile();
      // The image row can exist while its file is gone. In that case the default offer image is
      // shown.
      if (img.exists()) {
        String imageUri = "file://" + img.getAbsolutePath();
        ImageLoader.getInstance().displayImage(imageUri, backgroundImage, options);
      } else {
        backgroundImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_offer_image));
      }
    } else {
      backgroundImage.setImageDrawable(context.getResources().getDrawable(R.drawable.default_offer_image));
    }
    ic.close();

    name.setText(cursor.getString(indexName));
    date.setText(utils.getDateString(cursor.getInt(indexDate)));

    // Initially try to get the original score from the answer table
    sql = "SELECT a.answer" +
        " FROM answers AS a, questions AS q" +
        " WHERE q.offerID = " + offerID +
        " AND q.type = 0" +
        " AND a.questionID = q._id";
    if (DEBUG) {Log.d("Samply","HistoryCursorAdapter: sql = " + sql);}

    Cursor s = db.rawQuery(sql, null);
    // Hidden until a rating is found, so a reused row does not keep another offer's score.
    ratingBar.setVisibility(View.GONE);

    if (s.moveToFirst()) {
      // Original score in answer record, so use it
      try {
        if (DEBUG) {Log.d("Samply", "HistoryCursorAdapter: score from db = " + s.getString(s.getColumnIndex("answer")));}
        // The answer is stored as text. If it does not parse, the exception is caught and the
        // rating bar stays hidden.
        float score = Float.parseFloat(s.getString(s.getColumnIndex("answer")));
        ratingBar.setRating(score);
        ratingBar.setVisibility(View.VISIBLE);
        if (DEBUG) {Log.d("Samply","HistoryCursorAdapter: Set rating bar = " + score);}
      } catch (Exception e) {
        if (DEBUG) {Log.d("Samply","HistoryCursorAdapter: error = " + e);}
      }
    } else {
      if (DEBUG) {Log.d("Samply", "HistoryCursorAdapter: setting the rating from history");}
      // With no answer row, the offer's own rating is used, and only if it is not null.
      Offer offer = new Offer(context, offerID);
      if (offer.rating != null) {
        ratingBar.setRating(offer.rating.floatValue());
        ratingBar.setVisibility(View.VISIBLE);
      }
    }

    s.close();
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return layoutInflater.inflate(R.layout.history_list_item, null);
  }
}
