/*
 * Registers a new account with an email and password and stores the account id and login token
 * from the server's XML reply. parseRequest loads the stored user, posts the profile, password,
 * optional push token and platform details, and gives the reply stream to the inherited pull
 * parser. updateUser reads the id from the "user" element and the token text from the "token"
 * element. When "user" closes, it marks the push token as registered if one exists and persists.
 * The returned string reports a duplicate email when the parse error text contains "errorInvalid".
 * Otherwise the result follows the logged-in check.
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

public class XMLRegisterParser extends SamplyXMLParser 
{
	
	/**
	 * Reloaded in every parseRequest call, so the form always reflects the last saved profile.
	 */
	private User user;
	
	public XMLRegisterParser(Context context)
	{
		super(context);
		
		ctx = context;
		
		if (DEBUG) Log.d("Samply", "XMLRegisterParser: starting");
		
	}
	
	public String parseRequest()
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost;
		httppost = new HttpPost((DEBUG ? API_BASE_DEBUG : API_BASE) + API_REGISTER);
		HttpResponse response = null;

		
		user = new User(ctx,1);
		
		if (DEBUG) Log.d("Samply", "CHECKING, name = " + user.name);
		
		try {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	        nameValuePairs.add(new BasicNameValuePair("name", user.name));
	        nameValuePairs.add(new BasicNameValuePair("email", user.email));
	        nameValuePairs.add(new BasicNameValuePair("gender", user.gender));
	        nameValuePairs.add(new BasicNameValuePair("dob", user.dob));
	        nameValuePairs.add(new BasicNameValuePair("password", user.password));
	        // The push token is optional and left out when null or empty. Name, email, gender, dob
	        // and password are always added.
	        if ((user.gcmToken != null) && (user.gcmToken.length() > 0))
	        {
	        	nameValuePairs.add(new BasicNameValuePair("apnsToken", user.gcmToken));
	        }
	        nameValuePairs.add(new BasicNameValuePair("osType", "Android"));
	        nameValuePairs.add(new BasicNameValuePair("osVersion", Build.VERSION.RELEASE));
	        nameValuePairs.add(new BasicNameValuePair("deviceType", Build.DEVICE));

	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
	        // A failed request is logged and leaves response null, which the next block turns into
	        // "registrationFailedGeneral" through its NullPointerException handler.
	        response = httpclient.execute(httppost);
		} catch (ClientProtocolException e) {
			if (DEBUG) Log.d("Samply", "XMLRegisterParser: " + e);
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLRegisterParser: " + e);
		}	
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        xpp = factory.newPullParser();
	        
	        HttpEntity entity = response.getEntity();
	        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        xpp.setInput(entity.getContent(), null);
			
		} catch (XmlPullParserException e) {
			if (DEBUG) Log.d("Samply", "XMLRegisterParser: " + e);
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLRegisterParser: " + e);
		} catch (NullPointerException npe) {
			if (DEBUG) Log.d("Samply", "XMLRegisterParser: " + npe);
			return "registrationFailedGeneral";
		} 
		
		try {
			// Leaves START_DOCUMENT so that updateUser starts on the reply's first real event.
			xpp.next();
			updateUser();
		} catch (XmlPullParserException xppe) { 
			if (DEBUG) Log.d("Samply", "XMLRegisterParser.XMLPullParserException string: " + xppe.getDetail());
			
			// An error reply that makes the parser fail is recognised by the text "errorInvalid"
			// in the exception's string form and reported as a duplicate email. Any other parse
			// error falls through to the logged-in check.
			if (xppe.toString().contains("errorInvalid")) 
			{
				httpclient.getConnectionManager().shutdown();
				return "registrationFailedDuplicateEmail";
			}
        }
		catch (IOException ioe) 
		{
			if (DEBUG) Log.d("Samply", "XMLRegisterParser.IOException: " + ioe);
		} 
		httpclient.getConnectionManager().shutdown();
	
		if (DEBUG) Log.d("Samply", "XMLRegisterParser: reached the end: name = " + user.name + ", dob = " + user.dob + ", token present = " + (user.loginToken != null));
		
		// Success depends on the saved login state that utils reads. That state changes only when
		// updateUser persists at the end of the user element.
		if (utils.userIsLoggedIn()) return "userRegistered";
		else return "registrationFailedGeneral";		
	}
	
	
	private void updateUser() throws XmlPullParserException, IOException
	{
		int eventType = xpp.getEventType();
		Boolean getNext = true;
		

		while (eventType != XmlPullParser.END_DOCUMENT)
		{	
			// Logs the numeric XmlPullParser event code for each step of the loop.
			if (DEBUG) Log.d("Samply", "XMLRegisterParser: eventType = " + eventType);
			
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
								// A non-numeric id throws NumberFormatException, which none of
								// parseRequest's handlers catch.
								user.publicID = Integer.parseInt(attributeValue);
							}
						}
					}
					else if (tagName.equalsIgnoreCase("token"))
					{
						// nextText leaves the parser on the token's END_TAG, which is why getNext
						// is cleared so that tag is not skipped.
						user.loginToken = xpp.nextText();
						getNext = false;
					}
					break;
					
				case XmlPullParser.TEXT:	
					if (DEBUG) Log.d("Samply", "XMLRegisterParser: found TEXT = " + xpp.getText());
					break;
					
				case XmlPullParser.END_TAG:
					tagName = xpp.getName(); 
										
					if (tagName.equalsIgnoreCase("user"))
					{
						// Because the push token went out with this registration, it is marked
						// registered as soon as the account is created. No separate
						// push-registration request is made.
						if ((user.gcmToken != null) && (user.gcmToken.length() > 0))
						{
							user.gcmTokenRegistered = U_GCM_REGISTERED_YES;
						}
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
