package com.valvotro.samply;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Sends a password request for the stored user's email address. The form is built once in the
 * constructor, so each requestPassword call posts the same body.
 */
public class XMLPassRequestParser extends SamplyXMLParser {

	private HttpClient httpclient;
	private HttpPost httppost;
	private HttpResponse response;
	private User user;
	
	public XMLPassRequestParser(Context context) 
	{
		super(context);
		ctx = context;

		if (DEBUG) Log.d("Samply", "XMLPassRequestParser: starting");
		
		httpclient = new DefaultHttpClient();
		
		httppost = new HttpPost((DEBUG ? API_BASE_DEBUG : API_BASE) + API_PASSWORD_REQUEST);
		
		response = null;
		user = new User(ctx, 1);
		
		try {
			// Add the user's email address to the http post as nameValuePairs.
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    		nameValuePairs.add(new BasicNameValuePair("email", user.email));
    		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLPassRequestParser: " + e);
		}
	}
	
	/*
	 * requestPassword
	 * Asks the server to handle a password request for the user's email address.
	 * Returns true if the server answers "OK".
	 */
	public Boolean requestPassword() 
	{
		Boolean success = false;
		
		try {
			response = httpclient.execute(httppost);
		
		} catch (ClientProtocolException e) {
			if (DEBUG) Log.d("Samply", "XMLPassRequestParser: " + e);
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLPassRequestParser: " + e);
		}
		
		// With no response there is nothing to read, so the request counts as failed.
		if (response == null) {
			return success;
		}
		
		// Now get the result string from the server.
		String result = "";
		HttpEntity entity = response.getEntity();
		try {
			InputStream is = entity.getContent();
			result = utils.convertStreamToString(is);
		} catch (IllegalStateException e) {
			if (DEBUG) Log.d("Samply", "XMLPassRequestParser: " + e);
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLPassRequestParser: " + e);
		}
		
		// convertStreamToString ends every line with "\n", so the body is compared without it; any
		// other difference makes it fail. A read error leaves result empty, which also fails.
		if (result.trim().equals("OK")) {
			success = true;
		}

		return success;
	}
}
