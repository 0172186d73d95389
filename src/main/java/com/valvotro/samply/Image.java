/*
 * Maps one row of the offerImages table to public fields and manages the image file downloaded for
 * it in the app's private files directory. One constructor only opens the database; the other also
 * loads the row whose _id equals the given image ID. persist() writes the fields back, and
 * downloadFromUrl() streams imageAddress into a file named from imageID, then marks the row
 * downloaded and saves it. delete() removes the file before the row. Because the file name depends
 * on imageID, a new image should be persisted before it is downloaded.
 */
package com.valvotro.samply;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Image implements Constants {
    private Context ctx;
    private DatabaseOpenHelper helper;
    private SQLiteDatabase db;
    private int DOWNLOAD_BUFFER_SIZE = 8192;
    private URL url;
    private URLConnection conn;
    private BufferedInputStream inStream;
    private BufferedOutputStream outStream;
    private FileOutputStream fileStream;

    public int imageID = 0;
    public int offerID = 0;
    public String imageAddress = "";
    public int downloaded = 0;
    public int deleted = 0;


    public Image(Context ctxt){
        ctx = ctxt;
        helper = DatabaseOpenHelper.getInstance(ctx);
        db = helper.getWritableDatabase();
    }

    public Image(Context ctxt, int oID, int iID){
        ctx = ctxt;
        helper = DatabaseOpenHelper.getInstance(ctx);
        db = helper.getWritableDatabase();
        offerID = oID;
        imageID = iID;

        // Matches on _id only, and offerID is kept from the argument rather than read from the
        // row. If no row matches, the fields keep their defaults, for example an empty
        // imageAddress and downloaded 0.
        String sql = "SELECT * FROM offerImages WHERE _id = " + imageID;
        Cursor c = db.rawQuery(sql, null);
        if (c.moveToFirst()) {
            // Columns are matched by name, so their order in the table does not matter and any
            // other column is ignored.
            for (int i = 0; i < c.getColumnCount(); i++) {
                if (c.getColumnName(i).equals("imageURL"))
                    imageAddress = c.getString(i);
                else if (c.getColumnName(i).equals("downloaded"))
                    downloaded = c.getInt(i);
                else if (c.getColumnName(i).equals("deleted"))
                    deleted = c.getInt(i);
            }
        }
        c.close();
    }

    public void persist(){
        ContentValues cv = new ContentValues();
        cv.put("offerID",		offerID);
        cv.put("imageURL",		imageAddress);
        cv.put("downloaded",	downloaded);
        cv.put("deleted",       deleted);

        // A positive imageID means the row is known, so replace() overwrites the row with that _id
        // or inserts it if it is missing. Otherwise insert() lets the database assign the _id,
        // which then becomes imageID.
        if (imageID > 0) {
            cv.put("_id", imageID);
            db.replace("offerImages", null, cv);
        } else {
            long rowID = db.insert("offerImages", null, cv);
            imageID = (int) rowID;
        }
    }

    public void clear(){
        imageID = 0;
        offerID = 0;
        imageAddress = "";
        downloaded = 0;
        deleted = 0;
    }

    public void delete(){
        // The row is removed only when the file delete succeeds. If no file exists, File.delete()
        // returns false and the row stays.
        if (deleteImageFile())
            db.delete("offerImages", "_id = " + imageID, null);
    }

    public boolean downloadFromUrl(){
        boolean result = true;

        try {
            url = new URL(imageAddress);
            conn = url.openConnection();
            conn.setUseCaches(false);
            inStream = new BufferedInputStream(conn.getInputStream());
            fileStream = ctx.openFileOutput(getFilename(), Context.MODE_PRIVATE);
            outStream = new BufferedOutputStream(fileStream, DOWNLOAD_BUFFER_SIZE);

            byte[] data = new byte[DOWNLOAD_BUFFER_SIZE];
            int bytesRead;
            // read() returns -1 at the end of the stream, which ends the loop. Each chunk holds at
            // most DOWNLOAD_BUFFER_SIZE (8192) bytes.
            while ((bytesRead = inStream.read(data, 0, data.length)) >= 0) {
                outStream.write(data, 0, bytesRead);
            }

            // close everything
            outStream.close();
            fileStream.close();
            inStream.close();

        } catch (MalformedURLException e){
            if (DEBUG) Log.d("Samply", "Image.downloadFromURL: " + e);
            result = false;

        } catch (IOException e){
            if (DEBUG) Log.d("Samply", "Image.downloadFromURL: " + e);
            result = false;
        }

        // Only a download that ended without an error and left its file is marked downloaded and
        // saved; a cut-off file stays unmarked, so a later sync fetches it again.
        if (result && imageFileExists()){
            downloaded = I_DOWNLOADED_YES;
            persist();
        } else result = false;

        return result;
    }

    private String getFilename(){
        // For example, imageID 42 gives offer_42, while an image that has not been saved yet
        // (imageID 0) uses offer_0.
        return "offer_" + imageID;
    }

    public boolean imageFileExists(){
        File file = new File(ctx.getFilesDir() + "/" + getFilename());
        return file.exists();
    }

    public File getImageFile(){
        return new File(ctx.getFilesDir() + "/" + getFilename());
    }

    public boolean deleteImageFile(){
        File file = new File(ctx.getFilesDir() + "/" + getFilename());
        return file.delete();
    }

}
