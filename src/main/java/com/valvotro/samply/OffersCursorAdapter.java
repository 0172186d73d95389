package com.valvotro.samply;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

/**
 * Binds offer rows to offer_list_item. The cursor must contain _id, name, fulfilmentType and
 * expiry. Indexes are taken once from the first cursor, so any replacement cursor needs the same
 * column layout.
 */
public class OffersCursorAdapter extends CursorAdapter implements Constants {

	// Define indexes to columns in the cursor
	private int indexOfferID;
	private int indexName;
	private int indexFulfilmentType;
	private int indexExpiry;

	// Define objects which will be used throughout the adapter class
	private SQLiteDatabase db;
	private DatabaseOpenHelper helper;
	DisplayImageOptions options;
	private LayoutInflater layoutInflater;

	public OffersCursorAdapter(Context ctx, Cursor c) {
		super(ctx, c);

		// Initialise the column indexes
		indexOfferID = c.getColumnIndex("_id");
		indexName = c.getColumnIndex("name");
		indexFulfilmentType = c.getColumnIndex("fulfilmentType");
		indexExpiry = c.getColumnIndex("expiry");

		// Get the database helper instance and open the database
		helper = DatabaseOpenHelper.getInstance(ctx);
		db = helper.getWritableDatabase();

		// Set options for Universal Image Loader
		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();

		layoutInflater = LayoutInflater.from(ctx);
	}

	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {

		// Define the view elements which we'll be displaying
		ImageView backgroundImage = (ImageView)view.findViewById(R.id.offer_image);
		TextView expiry = (TextView)view.findViewById(R.id.expiry);
		ImageView type = (ImageView)view.findViewById(R.id.type);
		TextView name = (TextView)view.findViewById(R.id.name);

		// Load the image file into the imageView.
		// Select the first Image for this offer which has been downloaded and hasn't been deleted.
		// If the image file exists, display it in the background image view.
		int offerID = cursor.getInt(indexOfferID);
		// This runs one query per bound row. Only a downloaded, non-deleted image is chosen, and
		// at most one.
		String sql = "SELECT _id FROM "+
				"offerImages "+
				"WHERE offerID = "+offerID+" AND "+
				"downloaded = 1 AND "+
				"deleted = 0 "+
				"LIMIT 1";
		Cursor imageCursor = db.rawQuery(sql, null);

		// Any exception while loading the image is swallowed, and the row still gets its text. The
		// cursor is closed after the try in both cases.
		try {
			if (imageCursor.moveToFirst()) {
				Image image = new Image(ctx,offerID,imageCursor.getInt(imageCursor.getColumnIndex("_id")));
				File img = image.getImageFile();
				if (img.exists()) {
					String imageUri = "file://" + img.getAbsolutePath();
					ImageLoader imageLoader = ImageLoader.getInstance();
					imageLoader.displayImage(imageUri, backgroundImage, options);
				} else {
					backgroundImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.default_offer_image));
				}
			} else {
				backgroundImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.default_offer_image));
			}
		}
		catch (Exception ex) {
		}
		imageCursor.close();

		// Get and display the expiry, fulfilment type, and the samply name for the offer
		Utils utils = new Utils(ctx);
		expiry.setText(utils.getExpiryString(cursor.getInt(indexExpiry)));
		int fulfilmentType = cursor.getInt(indexFulfilmentType);
		// 0 shows the delivery icon. Every other value shows the pick-up icon.
		if (fulfilmentType == O_FULFILMENT_DELIVERY) {
			type.setImageDrawable(ctx.getResources().getDrawable(R.drawable.delivery_icon));
		} else {
			type.setImageDrawable(ctx.getResources().getDrawable(R.drawable.pick_up_icon));
		}
		name.setText(cursor.getString(indexName));
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		// Inflate the (empty) offer list item ready for binding data
		return layoutInflater.inflate(R.layout.offer_list_item, null);
	}
}
