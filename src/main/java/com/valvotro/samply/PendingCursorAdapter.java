/*
 * Fills each list row from a cursor of offers with an image, the offer name and a coloured action
 * label chosen by the offer's status. The constructor caches the column positions of _id, name and
 * status and opens the shared database. CursorAdapter then calls newView to inflate a row and
 * bindView to fill it. bindView looks up the offer's first downloaded, non-deleted image in
 * offerImages and passes its local file to the global ImageLoader, or shows a default drawable
 * when that file no longer exists.
 */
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

public class PendingCursorAdapter extends CursorAdapter implements Constants {
	private int indexOfferID;
	private int indexName;
	private int indexStatus;
    private LayoutInflater layoutInflater;
    DisplayImageOptions options;

    private DatabaseOpenHelper helper;
    private SQLiteDatabase db;

	public PendingCursorAdapter(Context ctx, Cursor c) {
		super(ctx, c);
		
		// Column positions are read once from the cursor given here and reused for every row, so
		// any cursor swapped in later must have the same columns.
		indexOfferID = c.getColumnIndex("_id");
		indexName = c.getColumnIndex("name");
		indexStatus = c.getColumnIndex("status");
		
	    helper = DatabaseOpenHelper.getInstance(ctx);
	    db = helper.getWritableDatabase();

		options = new DisplayImageOptions.Builder()
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.build();

		layoutInflater = LayoutInflater.from(ctx);
	}
	
	@Override
	public void bindView(View v, final Context ctx, final Cursor c) {
		ImageView backgroundImage = (ImageView) v.findViewById(R.id.offer_image);
		TextView  name = (TextView) v.findViewById(R.id.name);
        TextView action = (TextView) v.findViewById(R.id.action_button);
        
        int offerID = c.getInt(indexOfferID);
        // LIMIT 1 means at most one image is used per offer; when no row matches, neither branch
        // below runs and the image view is left as it was.
        String sql = "SELECT _id FROM offerImages WHERE offerID = " + offerID + " AND downloaded = 1 AND deleted = 0 LIMIT 1";
        Cursor ic =  db.rawQuery(sql, null);
        if (ic.moveToFirst()) {
        	Image image = new Image(ctx, offerID, ic.getInt(ic.getColumnIndex("_id")));
                
			File img = image.getImageFile();
			if (img.exists()) {
				String imageUri = "file://"+ img.getAbsolutePath();
				ImageLoader.getInstance().displayImage(imageUri, backgroundImage, options);
			} else {
				backgroundImage.setImageDrawable(ctx.getResources().getDrawable(R.drawable.default_offer_image));
			}
		}
        ic.close();
        
        name.setText(c.getString(indexName));
        
        int status = c.getInt(indexStatus);
        // Only these two statuses restyle the action label; any other status leaves its colour and
        // text unchanged.
        if (status == O_STATUS_REQUESTED_DELIVERY) {
            action.setBackgroundColor(ctx.getResources().getColor(R.color.orange));
            action.setText(R.string.arrived);
        } else if (status == O_STATUS_ACCESSED) {
        	action.setBackgroundColor(ctx.getResources().getColor(R.color.green));
            action.setText(R.string.score_now);
        }

	}

	@Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return layoutInflater.inflate(R.layout.pending_list_item, null);
    }
}
