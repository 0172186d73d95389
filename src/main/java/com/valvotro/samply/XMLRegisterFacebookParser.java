/*
 * Registers the locally stored user through a Facebook identity and stores the account id and
 * login token the server sends back. parseRequest builds a form from the stored profile and posts
 * it, but only when a Facebook validation id is present. It feeds the XML reply to the inherited
 * pull parser and calls updateUser. updateUser takes the id from the "user" element and the token
 * from the "token" element's text, then persists at the end of "user". The returned string comes
 * from utils.userIsLoggedIn() after parsing, not from any value in the reply.
 */
package com.valvotro.samply;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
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
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLRegisterFacebookParser extends SamplyXMLParser 
{
	
	/**
	 * Reloaded on every parseRequest call. updateUser fills in publicID and loginToken before
	 * persisting.
	 */
	private User user;
	
	public XMLRegisterFacebookParser(Context context)
	{
		super(context);
		
		ctx = context;
		
		if (DEBUG) Log.d("Samply", "XMLRegisterFacebookParser: starting");
		
	}
	
	public String parseRequest()
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost;
		httppost = new HttpPost((DEBUG ? API_BASE_DEBUG : API_BASE) + API_REGISTER_FACEBOOK);
		HttpResponse response = null;

		
		user = new User(ctx,1);
		
		try {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	        nameValuePairs.add(new BasicNameValuePair("name", user.name));
	        nameValuePairs.add(new BasicNameValuePair("email", user.email));
	        nameValuePairs.add(new BasicNameValuePair("gender", user.gender));
	        nameValuePairs.add(new BasicNameValuePair("fbID", user.providerValidationID));
	        // Birthday and push token are sent only when non-empty, so a null or "" value leaves
	        // the field out of the form entirely.
	        if ((user.dob != null) && (user.dob.length() > 0))
	        {
	        	nameValuePairs.add(new BasicNameValuePair("birthday", user.dob));
	        }
	        if ((user.gcmToken != null) && (user.gcmToken.length() > 0))
	        {
	        	nameValuePairs.add(new BasicNameValuePair("apnsToken", user.gcmToken));
	        }
	        // The fixed OS name plus the platform release and device name go with every
	        // registration.
	        nameValuePairs.add(new BasicNameValuePair("osType", "Android"));
	        nameValuePairs.add(new BasicNameValuePair("osVersion", Build.VERSION.RELEASE));
	        nameValuePairs.add(new BasicNameValuePair("deviceType", Build.DEVICE));

	        if (DEBUG) Log.d("Samply", "XMLRegisterFacebookParser: name = " + user.name + ", fbID = " + user.providerValidationID);
	        
	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Without a validation id nothing is sent and response stays null. That makes
	        // response.getEntity() below throw NullPointerException, which returns
	        // "registrationFailedGeneral".
	        if (user.providerValidationID != null) response = httpclient.execute(httppost);
	        
		} catch (ClientProtocolException e) {
			if (DEBUG) Log.d("Samply", "XMLRegisterFacebookParser: " + e);
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLRegisterFacebookParser: " + e);
		}	
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        xpp = factory.newPullParser();
	        
	        HttpEntity entity = response.getEntity();
	        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        xpp.setInput(entity.getContent(), null);
			
		} catch (XmlPullParserException e) {
			if (DEBUG) Log.d("Samply", "XMLRegisterFacebookParser: " + e);
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLRegisterFacebookParser: " + e);
		} catch (NullPointerException npe) {
			if (DEBUG) Log.d("Samply", "XMLRegisterParser: " + npe);
			return "registrationFailedGeneral";
		} 
		
		try {
			// Advances from START_DOCUMENT to the first real event so that updateUser can read it.
			xpp.next();
			updateUser();
		} catch (XmlPullParserException xppe) { 
			if (DEBUG) Log.d("Samply", "XMLRegisterFacebookParser.XMLPullParserException: + " + xppe);
        }
		catch (IOException ioe) 
		{
			if (DEBUG) Log.d("Samply", "XMLRegisterFacebookParser.IOException: + " + ioe);
		} 
		httpclient.getConnectionManager().shutdown();
		
		// Success depends on the saved user state that utils reads, which updateUser changes only
		// when the user element closes.
		if (utils.userIsLoggedIn()) return "userRegistered";
		else return "registrationFailedGeneral";		
	}
	
	
	private void updateUser() throws XmlPullParserException, IOException
	{
		int eventType = xpp.getEventType();
		Boolean getNext = true;
		

		while (eventType != XmlPullParser.END_DOCUMENT)
		{	
			getNext = true;
			
			switch (eventType)
			{
				case XmlPullParser.START_TAG:
					
					tagName = xpp.getName(); 
					
					int aCount = xpp.getAttributeCount();
					
					if (tagName.equalsIgnoreCase("user"))
					{
						for (int i = 0 ; i < aCount ; i++)
						{
							attributeName = xpp.getAttributeName(i);
							attributeValue = xpp.getAttributeValue(i);
													
							if (attributeName.equalsIgnoreCase("id"))
							{
								// A non-numeric id throws NumberFormatException, which
								// parseRequest does not catch.
								user.publicID = Integer.parseInt(attributeValue);
							}
						}
					}
					else if (tagName.equalsIgnoreCase("token"))
					{
						// nextText reads the element's text and leaves the parser on its END_TAG,
						// so the loop must re-read the event type instead of calling next again.
						user.loginToken = xpp.nextText();
						getNext = false;
					}
					break;
					
				case XmlPullParser.TEXT:	
					break;
					
				case XmlPullParser.END_TAG:
					tagName = xpp.getName(); 
										
					if (tagName.equalsIgnoreCase("user"))
					{
						user.persist();
					}
					break;
					
				default:
					break;					
			}
			if (getNext) eventType = xpp.next();		// only advance if nextText() hasn't already moved the parser
			else eventType = xpp.getEventType();		// nextText() moved the parser, so refresh the eventType
		}
	}

}
