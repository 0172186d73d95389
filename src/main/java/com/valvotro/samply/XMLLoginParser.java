/*
 * Sends the stored email and password, plus the OS name, OS release and device name, to the login
 * endpoint. It then parses the XML reply into the User loaded in parseRequest and saves it.
 * parseRequest drives the request, the parser setup and the call to updateUser, which fills the
 * shared user field and persists it at the closing profile tag. The result comes from
 * utils.userIsLoggedIn() after that update, except that an XmlPullParserException returns false
 * straight away.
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

public class XMLLoginParser extends SamplyXMLParser {

	private User user;

	public XMLLoginParser(Context context) {
		super(context);
		ctx = context;

		if (DEBUG) Log.d("Samply", "XMLLoginParser: starting");
	}

	public Boolean parseRequest() 
	{	
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpPost httppost;
		// DEBUG picks the base address that API_LOGIN is appended to.
		httppost = new HttpPost((DEBUG ? API_BASE_DEBUG : API_BASE) + API_LOGIN);
		
		HttpResponse response = null;
		user = new User(ctx, 1);
		
		try {
			// Add the emailAddress, password and device details to the request
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
			nameValuePairs.add(new BasicNameValuePair("emailAddress", user.email));  
			nameValuePairs.add(new BasicNameValuePair("password", user.password));
			nameValuePairs.add(new BasicNameValuePair("osType", "Android"));
			// Build.VERSION.RELEASE is the platform's release string and Build.DEVICE its device
			// name.
			nameValuePairs.add(new BasicNameValuePair("osVersion", Build.VERSION.RELEASE));
			nameValuePairs.add(new BasicNameValuePair("deviceType", Build.DEVICE));
	        
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

	        // Execute the HTTP Post Request
	        response = httpclient.execute(httppost);
		
		} catch (ClientProtocolException e) {
			if (DEBUG) Log.d("Samply", "XMLLoginParser: " + e);
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLLoginParser: " + e);
		}
		
		try	{	
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();

			// get the response body
			HttpEntity entity = response.getEntity();
			// Namespace processing is switched off on this parser, so updateUser matches plain tag
			// names.
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput( entity.getContent(), null );
		}
	    catch (XmlPullParserException e) {
	        if (DEBUG) Log.d("Samply", "XMLLoginParser: " + e);
	    }
		catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLLoginParser: " + e);
		}
		catch (Exception e) {
			if (DEBUG) Log.d("Samply", "XMLLoginParser: general exception: " + e);
		}
	    
	    // This will try and parse the xml we get back from the server.
	    // This updates the user record on the device with all the information 
	    // provided about this Samply user.
	    try{
	        xpp.next();
	        updateUser();
	    } catch (XmlPullParserException xppe) {
			if (DEBUG) Log.d("Samply", "XMLLoginParser.XMLPullParserException: + " + xppe);
			// Malformed XML ends the call with false after closing the connection, without
			// consulting the login check. An IOException instead falls through to that check
			// below.
			httpclient.getConnectionManager().shutdown();
			return false;
		} 
		catch (IOException ioe) {
			if (DEBUG) Log.d("Samply", "XMLLoginParser.IOException: + " + ioe);
		}
		// Runs on every path that reaches the login check.
		httpclient.getConnectionManager().shutdown();
		
		// Now user has been updated, check if we are actually logged in or not.
	    if (utils.userIsLoggedIn() == true) return true;
	    else return false;
	}
	
	/**
	 * Walks events until END_DOCUMENT, copying profile attributes and child element text into
	 * user. Only the closing profile tag persists it. Values read after that tag, or from a reply
	 * with no profile element, stay in memory only.
	 */
	private void updateUser() throws XmlPullParserException,IOException {
        int eventType = xpp.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	// Text elements read with nextText leave the parser on their END_TAG, so getNext is
        	// cleared and the loop reads the current event rather than calling next() and skipping
        	// it.
        	Boolean getNext = true;
        	switch (eventType){
             	case XmlPullParser.START_TAG:
             		tagName = xpp.getName();
             		int i;
             		int attributeCount = xpp.getAttributeCount();
             		if (tagName.equalsIgnoreCase("profile")){
             			for (i = 0; i < attributeCount; i++) {
             				attributeName = xpp.getAttributeName(i);
             				attributeValue = xpp.getAttributeValue(i);
             				
             				// Attribute names match ignoring case, and unknown ones are skipped. A
             				// non-integer revCount or points value throws NumberFormatException
             				// out of updateUser, and that exception is not among the ones
             				// parseRequest catches.
             				if (attributeName.equalsIgnoreCase("revCount")) {
             					user.reviewCount = Integer.parseInt(attributeValue);
             				}
             				else if (attributeName.equalsIgnoreCase("points")) {
             					user.points = Integer.parseInt(attributeValue);
             				}
             			}
             		}
             		else if (tagName.equalsIgnoreCase("token")){
             			// The token text replaces the loginToken that the history and offers
             			// requests send, and it is saved with the user at the closing profile tag.
             			user.loginToken = xpp.nextText();
             			getNext = false;
             		}
             		else if (tagName.equalsIgnoreCase("name")){
             			user.name = xpp.nextText();
             			getNext = false;
             		}
             		else if (tagName.equalsIgnoreCase("email")){
             			user.email = xpp.nextText();
             			getNext = false;
             		}
             		else if (tagName.equalsIgnoreCase("dob")){
             			user.dob = xpp.nextText();
             			getNext = false;
             		}
             		break;
             	case XmlPullParser.END_TAG:
             		tagName = xpp.getName();
             		if (tagName.equalsIgnoreCase("profile")){
             			user.persist();
             		}
             		break;
             	default:
             		break;
        	}
             	
        	if (getNext == true) {
        		eventType = xpp.next();
        	}
        	else {
        		eventType = xpp.getEventType();
        	}
        }
    }
}
