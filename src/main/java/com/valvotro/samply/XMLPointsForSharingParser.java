/*
 * Sends a points update for one offer and sharing provider to the server, then reads the XML reply
 * to update and save the stored user's point totals. The constructor loads the user and keeps the
 * offer id and provider. parseRequest posts the form and hands the response stream to the
 * inherited pull parser. It then calls updatePoints, which copies attributes from the "user"
 * element and saves when that element closes. The parser, tag and attribute fields are inherited
 * state shared by both methods, so updatePoints only makes sense after parseRequest has given xpp
 * its input.
 */
package com.valvotro.samply;

import android.content.Context;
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

public class XMLPointsForSharingParser extends SamplyXMLParser 
{
	
	/**
	 * Loaded once in the constructor with User(ctx,1). Its loginToken goes into the request, and
	 * updatePoints writes the returned totals into it before persisting.
	 */
	private User user;
	/**
	 * Stays null unless the reply has an accept attribute on a user element. parseRequest treats
	 * null like any value other than "Y" and returns false.
	 */
	private String accept;
	private int offerID;
	private String provider;
	
	public XMLPointsForSharingParser(Context context, int incomingOfferId, String provider)
	{
		super(context);
		
		ctx = context;
		user = new User(ctx,1);
		
		offerID = incomingOfferId;
		this.provider = provider;
		
		if (DEBUG) Log.d("Samply", "XMLPointsForSharingParser: starting");
		
	}
	
	public Boolean parseRequest()
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost;
		httppost = new HttpPost((DEBUG ? API_BASE_DEBUG : API_BASE) + API_UPDATE_POINTS);
		HttpResponse response = null;
		
		try {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	        nameValuePairs.add(new BasicNameValuePair("loginToken", user.loginToken));
	        // The offer id is sent as its decimal string, for example 42 becomes "42".
	        nameValuePairs.add(new BasicNameValuePair("offerID", Integer.toString(offerID)));
	        nameValuePairs.add(new BasicNameValuePair("sType", provider));

	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
	        // A protocol or I/O failure is only logged and leaves response null, so the parsing
	        // steps below still run.
	        response = httpclient.execute(httppost);
		} catch (ClientProtocolException e) {
			if (DEBUG) Log.d("Samply", "XMLRedeemPointsParser: " + e);
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLRedeemPointsParser: " + e);
		}	
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        xpp = factory.newPullParser();
	        
	        // The parser gets input only when a response arrived. Without one, it is left with no
	        // input, and any failure is left to the next block's exception handling.
	        if (response != null)
	        {
		        HttpEntity entity = response.getEntity();
		        // Namespace processing is switched off here even though the factory was made
		        // namespace-aware, so tag and attribute names come back exactly as written.
		        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		        xpp.setInput(entity.getContent(), null);
	        }
			
		} catch (XmlPullParserException e) {
			if (DEBUG) Log.d("Samply", "XMLLoginParser: " + e);
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLLoginParser: " + e);
		}
		
		try {
			// Moves past the initial START_DOCUMENT state so that updatePoints starts on the
			// reply's first real event.
			xpp.next();
			updatePoints();
		} catch (XmlPullParserException xppe) { 
			if (DEBUG) Log.d("Samply", "XMLLoginParser.XMLPullParserException: + " + xppe);
			// A parse error ends the call with false after the connection manager is shut down. An
			// IOException instead falls through to the normal shutdown and the accept check below.
			httpclient.getConnectionManager().shutdown();
            return false;
        }
		catch (IOException ioe) 
		{
			if (DEBUG) Log.d("Samply", "XMLLoginParser.IOException: + " + ioe);
		} 
		httpclient.getConnectionManager().shutdown();
		
		// The comparison is case-sensitive, so an accept value of "y" gives false.
		if ((accept != null) && (accept.equals("Y"))) return true;
		else return false;
		
	}
	
	
	/**
	 * Walks every event up to END_DOCUMENT. Only attributes on elements named "user", in any
	 * letter case, are read; all other elements are skipped.
	 */
	private void updatePoints() throws XmlPullParserException, IOException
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
													
							if (attributeName.equalsIgnoreCase("accept"))
							{
								accept = attributeValue;
							}
							else if (attributeName.equalsIgnoreCase("points"))
							{
								// Integer.parseInt throws NumberFormatException on non-numeric
								// text, and that exception is not caught by parseRequest's
								// handlers.
								user.points = Integer.parseInt(attributeValue);								
							}
							else if (attributeName.equalsIgnoreCase("redeemed"))
							{
								user.pointsRedeemed = Integer.parseInt(attributeValue);
							}
						}
					}
					break;
					
				case XmlPullParser.TEXT:	
					break;
					
				case XmlPullParser.END_TAG:
					tagName = xpp.getName(); 
										
					if (tagName.equalsIgnoreCase("user"))
					{
						// Saving waits for the closing tag, so every attribute from the opening
						// tag has been applied first. A reply with several user elements saves
						// once for each.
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
