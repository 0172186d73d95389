/*
 * Gathers helpers shared across screens: reading a stream into text, Unix-time formatting, email
 * checks, avatar lookups and keyboard hiding. The login and avatar checks each load local user row
 * 1 afresh, so they reflect the database at the moment of the call. The avatar file path is built
 * the same way in userHasAvatar and getUserAvatarUri.
 */
package com.valvotro.samply;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class Utils implements Constants {
	
	private Context ctx;
	
	public Utils(Context context) {
		
		ctx = context;
		
	}
	
	protected String convertStreamToString(InputStream is) {
		
	    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
	    StringBuilder sb = new StringBuilder();
	    String line = null;
	    try {
	        // Each line gets a newline appended, so the result ends with one whenever any line was
	        // read, and CR LF endings come out as LF. On IOException the text read so far is
	        // returned, and the stream is closed either way. The reader uses the platform default
	        // charset.
	        while ((line = reader.readLine()) != null) {
	            sb.append(line + "\n");
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
	    return sb.toString();
	    
	}
	
	protected int getNow() {
		
		long unixTime = System.currentTimeMillis() / 1000L;  
		// Seconds since the epoch, narrowed to int.
		return (int)unixTime;
		
	}
	
	public String getDateString(int unixtime) {
		
		// Casting before multiplying keeps the product in long; in int, any time past about 24
		// days after the epoch would overflow. For example, 0 formats as "1 January 1970" in GMT,
		// with month names from the default locale.
		long time = unixtime * (long) 1000; 
		Date date = new Date(time);
		SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy"); 
		format.setTimeZone(TimeZone.getTimeZone("GMT")); 
		
		return format.format(date);
	
	}
	
	public String getExpiryString(int expiry) {
		
		int seconds = expiry - getNow();
		
		// Example: 90000 seconds gives 1 day, 1 hour and 0 minutes, producing "1d 1h ". 5400
		// seconds produces "1h 30m ". The smaller unit appears only beside exactly one day or one
		// hour, and results keep a trailing space.
		int days = (int) TimeUnit.SECONDS.toDays(seconds);        
		long hours = TimeUnit.SECONDS.toHours(seconds) - (days * 24);
		long minutes = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
		
		StringBuilder sb = new StringBuilder();
		
		if (days > 0) {
			sb.append(days).append("d ");
			if (days == 1) {
				sb.append(hours).append("h ");
			}
		} else if (hours > 0) {
			sb.append(hours).append("h ");
			if (hours == 1) {
				sb.append(minutes).append("m ");
			}
		} else {
			sb.append(minutes).append("m ");
		}
		
		return sb.toString();
		
	}
	
	/**
	 * Method checks to see if the entered e-mail is valid.
	 */
	public static final boolean isValidEmail(CharSequence target) {
	    if (TextUtils.isEmpty(target)) {
	        return false;
	    } else {
	        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	public Boolean userIsLoggedIn() {
		
		// Logged in means row 1 holds a non-empty login token.
		User user = new User(ctx, 1);
		
		if (user.loginToken != null && user.loginToken.length() > 0) {
			
			return true;
			
		} else {
			
			return false;
			
		}
		
	}
	
	/**
	 * Indicates whether the user has an avatar already downloaded
	 */
	public Boolean userHasAvatar() {
		
		User user = new User(ctx, 1);
		
		// U_HAS_AVATAR marks the avatar as downloaded, but the file must also still exist.
		if (user.syncAvatar == U_HAS_AVATAR) {

			// check file exists
			File img = new File(ctx.getFilesDir() + "/samplyAvatar");
	    	if (img.exists()) {
	    		// Yay there's an image!
	    		return true;
	    	}

		}
		
		return false;
		
	}
	
	public String getUserAvatarUri() {
		
		// Builds the URI whether or not the file exists; SearchActivity checks userHasAvatar
		// before using it.
		File img = new File(ctx.getFilesDir() + "/samplyAvatar");
		
		return "file://" + img.getAbsolutePath();
		
	}
	
	public void hideSoftKeyBoard() {
		
		InputMethodManager imm = (InputMethodManager) ctx.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		
		// toggleSoftInput flips the keyboard rather than forcing it closed. HIDE_IMPLICIT_ONLY
		// goes in the show-flags slot when isActive() is true, and in the hide-flags slot
		// otherwise.
		if(imm.isActive()) {
			imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY , 0);        
		} else {
			imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		
	}
	
}
