/*
 * Registers the device's push token with the server for a user who is already logged in, and
 * records whether the server accepted it. All the work happens in the constructor. It loads the
 * stored user and, if there is a non-empty login token, posts the token, platform details and
 * login token. It then reads the plain-text body through interpretResponse. Only a body equal to
 * "OK" marks the token as registered, but the user is persisted in either case once the request
 * itself went through.
 */
package com.valvotro.samply;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class XMLRegisterGCMParser extends SamplyXMLParser 
{
	
	private User user;
	
	public XMLRegisterGCMParser(Context context)
	{
		super(context);
		
		ctx = context;
		
		if (DEBUG) Log.d("Samply", "XMLRegisterGCMParser: starting");
		
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost;
		httppost = new HttpPost((DEBUG ? API_BASE_DEBUG : API_BASE) + API_REGISTER_GCM);
		HttpResponse response = null;
		
		// The stored user provides both the push token and the login token checked just below.
		user = new User(ctx,1);
		
		if (DEBUG) Log.d("Samply", "XMLRegisterGCMParser: GCM id = " + user.gcmToken + ". status = " + user.gcmTokenRegistered);
		
		// only register once a login token is available
		if ((user.loginToken != null) && (user.loginToken.length() > 0))
		{
			try {
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		        nameValuePairs.add(new BasicNameValuePair("apnsToken", user.gcmToken));
		        nameValuePairs.add(new BasicNameValuePair("osType", "Android"));
		        nameValuePairs.add(new BasicNameValuePair("osVersion", Build.VERSION.RELEASE));
		        nameValuePairs.add(new BasicNameValuePair("deviceType", Build.DEVICE));
		        nameValuePairs.add(new BasicNameValuePair("loginToken", user.loginToken));
		        
		        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		        
		        // success is based on getting "OK" as a response
		        response = httpclient.execute(httppost);
		        
		        try {
		        	
			        String resp;
			        
			        // Any failure while reading the body is caught in the inner block, so
			        // gcmTokenRegistered stays as it was and the persist below still runs.
			        resp = interpretResponse(response);
		        
			        if (DEBUG) Log.d("Samply", "XMLRegisterGCMParser: response = " + resp);
					// The match is exact and case-sensitive. A body such as "ok" or "OK " leaves
					// the status unchanged.
					if (resp.equals("OK")) user.gcmTokenRegistered = U_GCM_REGISTERED_YES;
					
				} catch (Exception e) {
					if (DEBUG) Log.d("Samply", "XMLRegisterGCMParser: error reading response, " + e);
				}
				
				// Skipped if execute throws, because the outer handlers catch
				// ClientProtocolException and IOException before this line is reached.
				user.persist();
			} catch (ClientProtocolException e) {
				if (DEBUG) Log.d("Samply", "XMLRegisterGCMParser: " + e);
			} catch (IOException e) {
				if (DEBUG) Log.d("Samply", "XMLRegisterGCMParser: " + e);
			}
		}
	}
	
	/**
	 * Returns the body's leading lines joined with their line breaks removed. Reading stops at the
	 * end of the stream or at the first empty line. For example, "OK\n\nextra" gives "OK" and
	 * "O\nK" gives "OK". A status other than 200 throws, with the reason phrase as the message.
	 */
	private String interpretResponse(HttpResponse response) throws Exception {

		// The entity stream is opened before the status check so it can be closed on the error
		// path too.
		InputStream ips  = response.getEntity().getContent();
		BufferedReader buf = new BufferedReader(new InputStreamReader(ips,"UTF-8"));

		if(response.getStatusLine().getStatusCode()!=HttpStatus.SC_OK)
		{
			buf.close();
			throw new Exception(response.getStatusLine().getReasonPhrase());
		}

		StringBuilder sb = new StringBuilder();

		String s;
		while(true )
		{
			s = buf.readLine();
			if(s==null || s.length()==0)
				break;
			sb.append(s);

		}
		buf.close();
		ips.close();
		return sb.toString();
	}

}
