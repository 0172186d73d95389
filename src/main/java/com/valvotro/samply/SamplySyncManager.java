/*
 * Runs the app's background server sync as one shared object. The constructor schedules a
 * repeating Handler tick: the first fires after 6000 ms, then one fires every 300000 ms. Each tick
 * starts an offer sync and, depending on the stored user row, a GCM token upload or an avatar
 * download. Public methods launch one AsyncTask per request (registration, login, password
 * reminder, redemption, history, share points). Every task raises the shared syncManagerRunning
 * flag in doInBackground and lowers it in onPostExecute or onCancelled. Results reach the UI as
 * local broadcasts named "message" whose "action" extra tells the outcome.
 */
package com.valvotro.samply;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class SamplySyncManager implements Constants {
	
	/**
	 * Replaced by every getInstance call, even after the singleton exists, so tasks and helpers
	 * use the most recent caller's context rather than the application context the instance was
	 * built from.
	 */
	private static Context ctx;
	private DatabaseOpenHelper helper;
	private SQLiteDatabase db;
	private SharedPreferences sp;
	private Handler handler;
	private Runnable runnable;
	/**
	 * Shared by all tasks. Only the periodic tick, syncOfferUpdates and runUpdates read it; the
	 * other entry points start their task whatever its value.
	 */
	private Boolean syncManagerRunning = false;
	
	private static SamplySyncManager instance = null;
	
	/**
	 * new Handler() binds to the calling thread's Looper, so the first getInstance call must come
	 * from a thread that has one, such as the main thread; the runnable and its reschedules then
	 * run on that thread.
	 */
	private SamplySyncManager(final Context context){
		this.helper = DatabaseOpenHelper.getInstance(context);
		this.db = helper.getWritableDatabase();
		this.sp =  context.getSharedPreferences("samplyPreferences", Context.MODE_PRIVATE);
		this.handler = new Handler();
		this.runnable = new Runnable(){
			public void run(){
				try{
					// The GCM and avatar checks sit inside this guard too, so a tick that finds a
					// task marked running skips all three kinds of work until the next tick.
					if (syncManagerRunning == false){
						NetworkTasks networkTasks = new NetworkTasks();
						networkTasks.execute();
						// Reads user row 1 after NetworkTasks is queued; that task runs on a
						// background thread, so these checks do not wait for it.
						User user = new User(context, 1);

						if (needToSendGCMToken(user)){
							SendGCMTokenTask sendGCMTokenTask = new SendGCMTokenTask();
							sendGCMTokenTask.execute();
						}
						if (DEBUG) Log.d("Samply", "SamplySyncManager: needToSyncAvatar = " + needToSyncAvatar(user));
						if (needToSyncAvatar(user)){
							SyncAvatarTask syncAvatarTask = new SyncAvatarTask();
							syncAvatarTask.execute();
						}
					}
				}catch(Exception e){
					// Any exception is only logged, so control still reaches the reschedule below
					// and the cycle keeps going.
					if (DEBUG) Log.d("Samply", "SamplySyncManager.runnable: error, " + e);
				}
				// Rescheduled every 300000 ms, which is 5 minutes, whether or not this tick
				// started any work.
				handler.postDelayed(this, 300000);
			}
		};
		// First tick comes 6000 ms, about 6 seconds, after the singleton is created.
		handler.postDelayed(runnable, 6000);		
	}
	
	/**
	 * Lazily creates the single instance from the application context; later calls only update
	 * ctx.
	 */
	public static SamplySyncManager getInstance(Context context) {
		ctx = context;
		if(instance == null){
            instance = new SamplySyncManager(ctx.getApplicationContext());
         }		
		return instance;
	}
	
	/**
	 * Sends local offer edits to the server without the full fetch; it is skipped while any task
	 * has the flag set.
	 */
	public void syncOfferUpdates(){
		if (syncManagerRunning == false){
			OfferUpdatesTasks offerUpdatesTask = new OfferUpdatesTasks();
			offerUpdatesTask.execute(); 
		}		
	}
	
	/**
	 * Starts a task without checking the flag; its result arrives as a "message" broadcast.
	 */
	public void registerUser(){
		RegisterTask registerTask = new RegisterTask();
		registerTask.execute();				
	}
	
	public void registerUserFacebook(){
		RegisterFacebookTask registerFacebookTask = new RegisterFacebookTask();
		registerFacebookTask.execute();				
	}
	
	public void registerUserTwitter(){
		RegisterTwitterTask registerTwitterTask = new RegisterTwitterTask();
		registerTwitterTask.execute();				
	}
	
	public void loginUser(){
		LoginTask loginTask = new LoginTask();
		loginTask.execute();				
	}
	
	/**
	 * Runs the same work as a periodic tick, minus the GCM and avatar checks.
	 */
	public void runUpdates(){
		if (syncManagerRunning == false){
			NetworkTasks networkTasks = new NetworkTasks();
			networkTasks.execute();	
		}		
	}
	
	public void passwordReminder(){
		PasswordReminderTask passwordReminderTask = new PasswordReminderTask();
		passwordReminderTask.execute();		
	}

	public void redeemPoints(){		
		RedeemPointsTask redeemPointsTask = new RedeemPointsTask();
		redeemPointsTask.execute();		
	}
	
	/**
	 * Unlike the other requests, the result is only recorded in preferences and no broadcast is
	 * sent.
	 */
	public void downloadHistory(){		
		HistoryTask historyTask = new HistoryTask();
		historyTask.execute();		
	}
	
	/**
	 * Starts one PointsForSharingTask per offer whose Facebook or Twitter share status is 1,
	 * passing the id as a string plus the provider name. Example: Facebook-pending offers 4 and 7
	 * give tasks ("4","Facebook") and ("7","Facebook"). No flag check is made, and the tasks run
	 * independently.
	 */
	public void updatePointsForSharing(){
		
		String sql="SELECT _id FROM offers WHERE sharedViaFacebookStatus = 1";  
		Cursor fc = db.rawQuery(sql, null);
		// moveToFirst is false on an empty result, which skips the do-while; the loop body assumes
		// at least one row.
		if (fc.moveToFirst()){
			do {
				PointsForSharingTask pointsForSharingTask = new PointsForSharingTask();
				pointsForSharingTask.execute(String.valueOf(fc.getInt(fc.getColumnIndex("_id"))), "Facebook");
				fc.moveToNext();					
			} while (fc.isAfterLast() == false);
		}
		fc.close();
		
		sql="SELECT _id FROM offers WHERE sharedViaTwitterStatus = 1";  
		Cursor tc = db.rawQuery(sql, null);
		if (tc.moveToFirst()){
			do {
				PointsForSharingTask pointsForSharingTask = new PointsForSharingTask();
				pointsForSharingTask.execute(String.valueOf(tc.getInt(tc.getColumnIndex("_id"))), "Twitter");
				tc.moveToNext();					
			} while (tc.isAfterLast() == false);
		}
		tc.close();		
	}
	
	/**
	 * Pushes every offer flagged updateServer = 1; the XMLUpdateOfferParser constructor does the
	 * work. Returns true whenever at least one such row existed, not whether the server accepted
	 * it.
	 */
	private Boolean updateOffers(){
		Boolean updated = false;
		
	  	String sql="SELECT _id FROM offers WHERE updateServer = 1";  
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()){
			do {
				new XMLUpdateOfferParser(ctx, c.getInt(c.getColumnIndex("_id")));
				c.moveToNext();					
			} while (c.isAfterLast() == false);
			updated = true;
		}
		c.close();
		return updated;				
	}
	
	/**
	 * Fetches every image not yet downloaded and not deleted. Each successful download broadcasts
	 * "imageDownloaded" with the row id in "newImageId"; rows whose download returns false get no
	 * broadcast.
	 */
	private void downloadImages(){
		String sql="SELECT offerID, _id FROM offerImages WHERE downloaded = 0 AND deleted = 0";  
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()){
			do {
				Image image = new Image(ctx, c.getInt(c.getColumnIndex("offerID")), c.getInt(c.getColumnIndex("_id")));
				if (image.downloadFromUrl()){
					Intent intent = new Intent("message");
					intent.putExtra("action", "imageDownloaded");
					intent.putExtra("newImageId", c.getInt(c.getColumnIndex("_id")));
					LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);				
				}
				c.moveToNext();					
			} while (c.isAfterLast() == false);
		}			
		c.close();		
	}
	
	/**
	 * Question.delete() runs for each question marked deleted = 1. The return value is true when
	 * any row was found; NetworkTasks ignores it.
	 */
	private Boolean deleteQuestions(){	
		Boolean updated = false;
		String sql="SELECT _id, offerID FROM questions WHERE deleted = 1";  
  	
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()){
			do {
				int questionID = c.getInt(c.getColumnIndex("_id"));
				int offerID = c.getInt(c.getColumnIndex("offerID"));
				Question question = new Question(ctx, offerID, questionID);
				question.delete();
				c.moveToNext();					
			} while (c.isAfterLast() == false);
			updated = true;
		}			
		c.close();		
		return updated;
	}
	
	/**
	 * Image.delete() runs for each image row marked deleted = 1, and the result tells only whether
	 * any existed.
	 */
	private Boolean deleteImages(){	
		Boolean updated = false;
		String sql="SELECT _id, offerID FROM offerImages WHERE deleted = 1";  
  	
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()){
			do {
				int imageID = c.getInt(c.getColumnIndex("_id"));
				int offerID = c.getInt(c.getColumnIndex("offerID"));
				Image image = new Image(ctx, offerID, imageID);
				image.delete();
				c.moveToNext();					
			} while (c.isAfterLast() == false);
			updated = true;
		}			
		c.close();		
		return updated;
	}

	private Boolean deleteOffers(){	
		Boolean updated = false;
		// Offers mark deletion with 'Y', unlike the numeric deleted = 1 flag on images and
		// questions.
		String sql="SELECT _id FROM offers WHERE deleted = 'Y'";  
 	
		Cursor c = db.rawQuery(sql, null);
		if (c.moveToFirst()){
			do {
				int offerID = c.getInt(c.getColumnIndex("_id"));
				Offer offer = new Offer(ctx, offerID);
				offer.deleteOffer();
				c.moveToNext();					
			} while (c.isAfterLast() == false);
			updated = true;
		}			
		c.close();		
		return updated;
	}
	
	/**
	 * True only when the token status equals U_GCM_FOR_UPLOAD and the user has a non-empty login
	 * token, so the token is uploaded only for a logged-in user.
	 */
	private Boolean needToSendGCMToken(User user){
		Boolean sendToken = false;
		if (DEBUG) Log.d("Samply", "SamplySyncManager.needToSendGCMToken: gcmTokenRegistered = " + user.gcmTokenRegistered);
		if (user.gcmTokenRegistered == U_GCM_FOR_UPLOAD && user.loginToken.length() > 0){
			sendToken = true;
		}
		return sendToken;
	}
	
	private Boolean needToSyncAvatar(User user){
		return user.syncAvatar == U_SYNC_AVATAR_YES;		
	}
	
	/**
	 * Full sync pass in a fixed order: fetch offers, remove deleted offers, push local offer
	 * edits, fetch pending images, then clear deleted images and questions. Only the first three
	 * steps can set updated, and a set updated produces one "offersUpdated" broadcast on the UI
	 * thread.
	 */
	class NetworkTasks extends AsyncTask<String, Void, String> {		
		private Boolean updated = false;
		@Override
		protected String doInBackground(String... params) {				
			// Set here on the worker thread rather than at execute time, so the flag is only
			// raised once the task has actually started.
			syncManagerRunning = true;
			XMLOffersParser offersParser = new XMLOffersParser(ctx);
			if ( offersParser.offersUpdated){
				updated = true;
			}
			if (deleteOffers()){
				updated = true;
			}
			if (updateOffers()){
				updated = true;
			}
			downloadImages();
			deleteImages();
			deleteQuestions();
			return null;	        
		}

		@Override
		protected void onPostExecute(String result) {
			if (updated){
				Intent intent = new Intent("message");
				intent.putExtra("action", "offersUpdated");
				LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);				
			}
			syncManagerRunning = false;			
		}
		
		@Override
		protected void onCancelled() {			
			syncManagerRunning = false;
		}
	}

	class SendGCMTokenTask extends AsyncTask<String, Void, String> {								
		@Override
		protected String doInBackground(String... params) {			
			syncManagerRunning = true;
			// The parser's constructor performs the upload; no result is read or broadcast.
			new XMLRegisterGCMParser(ctx);
			return null;	        
		}

		@Override
		protected void onPostExecute(String result) {			
			syncManagerRunning = false;			
		}
		
		@Override
		protected void onCancelled() {			
			syncManagerRunning = false;
		}
	}
	
	/**
	 * Runs only updateOffers; it reports nothing back to the UI.
	 */
	class OfferUpdatesTasks extends AsyncTask<String, Void, String> {		
		Boolean updated;
		@Override
		protected String doInBackground(String... params) {			
			syncManagerRunning = true;
			if (updateOffers()){
				updated = true;	
			}			 
			return null;	        
		}

		@Override
		protected void onPostExecute(String result) {			
			syncManagerRunning = false;			
		}
		
		@Override
		protected void onCancelled() {			
			syncManagerRunning = false;
		}
	}
	
	class RegisterTask extends AsyncTask<String, Void, String> {		
		private String success;
		@Override
		protected String doInBackground(String... params) {			
			syncManagerRunning = true;					
			XMLRegisterParser registerParser = new XMLRegisterParser(ctx);
			success = registerParser.parseRequest();  
			return null;	        
		}

		@Override
		protected void onPostExecute(String result) {
			syncManagerRunning = false;
			Intent intent = new Intent("message");
			// Maps the three known result strings to matching action extras; any other string
			// still broadcasts the intent, but with no action extra.
			if (success.equals("userRegistered")){
				intent.putExtra("action", "userRegistered");								
			}else if (success.equals("registrationFailedGeneral")){
				intent.putExtra("action", "registrationFailedGeneral");				
			}else if (success.equals("registrationFailedDuplicateEmail")){
				intent.putExtra("action", "registrationFailedDuplicateEmail");				
			}
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}
		
		@Override
		protected void onCancelled() {
			// A cancelled registration is reported to listeners as a general failure.
			syncManagerRunning = false;
			Intent intent = new Intent("message");
			intent.putExtra("action", "registrationFailedGeneral");
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}

	}
		
	class RegisterFacebookTask extends AsyncTask<String, Void, String> {		
		private String success;
		@Override
		protected String doInBackground(String... params) {			
			syncManagerRunning = true;					
			XMLRegisterFacebookParser facebookParser = new XMLRegisterFacebookParser(ctx);
			success = facebookParser.parseRequest();  
			return null;	        
		}

		@Override
		protected void onPostExecute(String result) {
			syncManagerRunning = false;
			Intent intent = new Intent("message");
			// Only two result strings are mapped here; a duplicate-email result from this parser
			// would go out without an action extra.
			if (success.equals("userRegistered")){
				intent.putExtra("action", "userRegistered");								
			}else if (success.equals("registrationFailedGeneral")){
				intent.putExtra("action", "registrationFailedGeneral");				
			}
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}
		
		@Override
		protected void onCancelled() {
			syncManagerRunning = false;
			Intent intent = new Intent("message");
			intent.putExtra("action", "registrationFailedGeneral");
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}

	}

	class RegisterTwitterTask extends AsyncTask<String, Void, String> {		
		private String success;
		@Override
		protected String doInBackground(String... params) {			
			syncManagerRunning = true;					
			XMLRegisterTwitterParser twitterParser = new XMLRegisterTwitterParser(ctx);
			success = twitterParser.parseRequest();  
			return null;	        
		}

		@Override
		protected void onPostExecute(String result) {
			syncManagerRunning = false;
			Intent intent = new Intent("message");
			// Same two-way mapping as the Facebook task.
			if (success.equals("userRegistered")){
				intent.putExtra("action", "userRegistered");								
			}else if (success.equals("registrationFailedGeneral")){
				intent.putExtra("action", "registrationFailedGeneral");				
			}
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}
		
		@Override
		protected void onCancelled() {
			syncManagerRunning = false;
			Intent intent = new Intent("message");
			intent.putExtra("action", "registrationFailedGeneral");
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}
	}
	
	class LoginTask extends AsyncTask<String, Void, String> {		
		private Boolean success;
		@Override
		protected String doInBackground(String... params) {			
			syncManagerRunning = true;					
			XMLLoginParser loginParser = new XMLLoginParser(ctx);
			success = loginParser.parseRequest();  
			return null;	        
		}

		@Override
		protected void onPostExecute(String result) {
			syncManagerRunning = false;
			Intent intent = new Intent("message");
			// Unboxes the Boolean from parseRequest, so a null result would throw here on the UI
			// thread.
			if (success){
				intent.putExtra("action", "userLoggedIn");								
			}else{
				intent.putExtra("action", "userLoginFailed");																
			}
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}
		
		@Override
		protected void onCancelled() {
			syncManagerRunning = false;
			Intent intent = new Intent("message");
			intent.putExtra("action", "userLoginFailed");						
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}

	}

	class PasswordReminderTask extends AsyncTask<String, Void, String> {
		private Boolean success;
		@Override
		protected String doInBackground(String... params) {			
			syncManagerRunning = true;					
			XMLPassRequestParser passwordRequestParser = new XMLPassRequestParser(ctx);
			success = passwordRequestParser.requestPassword();  
			return null;	        
		}

		@Override
		protected void onPostExecute(String result) {
			syncManagerRunning = false;
			Intent intent = new Intent("message");
			// The boolean from requestPassword picks "passwordRequested" or
			// "passwordRequestFailed"; cancellation sends the failure action.
			if (success){
				intent.putExtra("action", "passwordRequested");
			}else{
				intent.putExtra("action", "passwordRequestFailed");
			}
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}
		
		@Override
		protected void onCancelled() {
			syncManagerRunning = false;
			Intent intent = new Intent("message");
			intent.putExtra("action", "passwordRequestFailed");						
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}		
	}	
	
	class RedeemPointsTask extends AsyncTask<String, Void, String> {
		
		private Boolean success;
		
		@Override
		protected String doInBackground(String... params) {
			if (DEBUG) Log.d("Samply", "SamplySyncManager.RedeemPointsTask: starting");
			
			syncManagerRunning = true;					
			XMLRedeemPointsParser redeemPointsParser = new XMLRedeemPointsParser(ctx);
			success = redeemPointsParser.parseRequest();  
			return null;	        
		}

		@Override
		protected void onPostExecute(String result) {
			syncManagerRunning = false;
			Intent intent = new Intent("message");

			// Success sends "redemptionSuccessful"; a false result or a cancellation both send
			// "redemptionFailed".
			if (success){
				intent.putExtra("action", "redemptionSuccessful");
			}else{
				intent.putExtra("action", "redemptionFailed");								
			}
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}
		
		@Override
		protected void onCancelled() {
			syncManagerRunning = false;
			Intent intent = new Intent("message");
			intent.putExtra("action", "redemptionFailed");						
			LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
		}

	}
	
	class HistoryTask extends AsyncTask<String, Void, String> {
		
		private Boolean success;
		
		@Override
		protected String doInBackground(String... params) {
			if (DEBUG) Log.d("Samply", "SamplySyncManager.UpdateSMPointsTask: starting");
			
			syncManagerRunning = true;
			XMLHistoryParser historyParser = new XMLHistoryParser(ctx);
			success = historyParser.parseRequest();
			return null;	        
		}

		@Override
		protected void onPostExecute(String result) {
			syncManagerRunning = false;

			if (success){
				// commit() writes the preference synchronously on the UI thread so that the stored
				// history status is current once this returns; a failed download leaves it
				// unchanged.
				sp.edit().putInt(SP_HISTORY_STATUS, SP_HISTORY_NOT_REQUIRED).commit();				
			}
		}
		
		@Override
		protected void onCancelled() {
			syncManagerRunning = false;		
		}
	}
	
	class PointsForSharingTask extends AsyncTask<String, Void, String> {
		
		private Boolean success;
		private int offerID;
		private String provider;
		
		@Override
		protected String doInBackground(String... params) {
			if (DEBUG) Log.d("Samply", "SamplySyncManager.UpdateSMPointsTask: starting");
			
			syncManagerRunning = true;
			// Expects params[0] to be a decimal offer id and params[1] the provider, in the order
			// updatePointsForSharing passes them.
			offerID = Integer.parseInt(params[0]);
			provider = params[1];
			XMLPointsForSharingParser pointsForSharingParser = new XMLPointsForSharingParser(ctx, offerID, provider);
			success = pointsForSharingParser.parseRequest();  
			return null;	        
		}

		@Override
		protected void onPostExecute(String result) {
			syncManagerRunning = false;

			if (success){
				// Reloads the offer by id before changing its status, so persist() writes the row
				// as it is now.
				Offer o = new Offer(ctx, offerID);
				if (provider.equals("Facebook")){
					//if points have been awarded successfully set sharedViaFacebookStatus to 2
					o.sharedViaFacebookStatus = O_SHARE_FACEBOOK_YES_SYNCED;
					o.persist();
				}else if (provider.equals("Twitter")){
					//if points have been awarded successfully set sharedViaTwitterStatus to 2					
					o.sharedViaTwitterStatus = O_SHARE_TWITTER_YES_SYNCED;
					o.persist();					
				}
			}
		}
		
		@Override
		protected void onCancelled() {
			syncManagerRunning = false;		
		}
	}
	
	/**
	 * Downloads the avatar URL of user row 1 into the private file "samplyAvatar". On success it
	 * stores U_HAS_AVATAR so the tick stops asking for a sync. On failure it deletes the file, so
	 * a partly written copy is not left behind and the sync flag stays set for the next tick.
	 */
	class SyncAvatarTask extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... params) {
			if (DEBUG) Log.d("Samply", "SamplySyncManager.SyncAvatarTask: starting");
			
			syncManagerRunning = true;	
			
			User user = new User(ctx, 1);
			if (downloadAvatarFromUrl(user.avatar)){
				user.syncAvatar = U_HAS_AVATAR;
				user.persist();
			}else{
				try {
					File file = new File(ctx.getFilesDir() + "/samplyAvatar");
					file.delete();
				} catch (Exception e) {
					if (DEBUG) Log.d("Samply", "SamplySyncManager.SyncAvatarTask: " + e);
				}				
			}
			
			return null;	        
		}

		@Override
		protected void onPostExecute(String result) {
			syncManagerRunning = false;
		}
		
		@Override
		protected void onCancelled() {
			syncManagerRunning = false;
		}
		
		/**
		 * Copies the response to the file in 8192-byte chunks. An error is logged and gives false;
		 * otherwise the result is whether the file exists afterwards.
		 */
		protected boolean downloadAvatarFromUrl(String address) {
			final int DOWNLOAD_BUFFER_SIZE = 8192;
			try {
				URL url = new URL(address);
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				// Caching is turned off so each sync fetches the current image from the server.
				conn.setUseCaches(false);
				BufferedInputStream instream = new BufferedInputStream(conn.getInputStream());
				// MODE_PRIVATE truncates any existing "samplyAvatar", so a new download replaces
				// the old image instead of appending to it.
				FileOutputStream outputStream = ctx.openFileOutput("samplyAvatar", Context.MODE_PRIVATE);
				BufferedOutputStream outstream = new BufferedOutputStream(outputStream, DOWNLOAD_BUFFER_SIZE);
				byte data[] = new byte[DOWNLOAD_BUFFER_SIZE];
				while (true) {
					int bytesRead = instream.read(data, 0, data.length);
					// read returns -1 at end of stream, which is the only exit from this loop; a
					// read of 0 bytes simply loops again.
					if (bytesRead < 0) { break; }
					outstream.write(data, 0, bytesRead);
				}
				// Closing the buffered stream first flushes its last partial chunk into the file
				// before the underlying stream closes.
				outstream.close();
				outputStream.close();
				instream.close();
			} catch (MalformedURLException e) {
				if (DEBUG) Log.d("Samply", "SamplySyncManager.SyncAvatarTask.downloadAvatarFromUrl: " + e);
				return false;
			} catch (IOException e) {
				if (DEBUG) Log.d("Samply", "SamplySyncManager.SyncAvatarTask.downloadAvatarFromUrl: " + e);
				return false;
			}
			// openFileOutput writes under getFilesDir, so this is the same file that was just
			// written.
			File file = new File(ctx.getFilesDir() + "/samplyAvatar");
			if (file.exists()){
				return true;
			}						
			return false;
		}
	}
}
