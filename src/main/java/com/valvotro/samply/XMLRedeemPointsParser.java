/*
 * Asks the server to redeem the user's points for a reward and applies the XML reply to the
 * locally stored user. parseRequest reloads the user and posts only its login token. It hands the
 * reply stream to the inherited pull parser and calls updateUser. updateUser reads accept, points
 * and redeemed from the "points" element and persists the user when that element closes. The
 * Boolean result is true only when the reply's accept attribute is exactly "Y". The inherited xpp,
 * tagName and attribute fields carry state from parseRequest into updateUser.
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

public class XMLRedeemPointsParser extends SamplyXMLParser 
{
	
	/**
	 * Not set until parseRequest runs, so each request works on a freshly loaded copy of the
	 * stored user.
	 */
	private User user;
	/**
	 * Holds the accept attribute from the last reply. It is never reset between calls, so a second
	 * call on the same instance keeps the earlier value if the new reply has no accept attribute.
	 */
	private String accept;
	
	public XMLRedeemPointsParser(Context context)
	{
		super(context);
		
		ctx = context;
		
		if (DEBUG) Log.d("Samply", "XMLRedeemPoints: starting");
		
	}
	
	public Boolean parseRequest()
	{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost;
		// The debug flag picks the base address; the reward path is the same for both.
		httppost = new HttpPost((DEBUG ? API_BASE_DEBUG : API_BASE) + API_REQUEST_REWARD);
		HttpResponse response = null;
		
		user = new User(ctx,1);
		
		try {
			
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

	        nameValuePairs.add(new BasicNameValuePair("loginToken", user.loginToken));

	        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        
	        // Logs only whether a token exists, not the token itself.
	        if (DEBUG) Log.d("Samply", "XMLRedeemPointsParser: loginToken present = " + (user.loginToken != null));
	        
	        // A protocol or I/O failure is logged and leaves response null. Parsing still goes
	        // ahead without input.
	        response = httpclient.execute(httppost);
		} catch (ClientProtocolException e) {
			if (DEBUG) Log.d("Samply", "XMLRedeemPointsParser: (1) " + e);
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLRedeemPointsParser: (2) " + e);
		}	
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        xpp = factory.newPullParser();
	        
	        // The reply stream is attached only when a response exists, so a failed request leaves
	        // the parser without input.
	        if (response != null)
	        {
		        HttpEntity entity = response.getEntity();
		        xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		        xpp.setInput(entity.getContent(), null);
	        }
			
		} catch (XmlPullParserException e) {
			if (DEBUG) Log.d("Samply", "XMLRedeemPointsParser: (3) " + e);
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLRedeemPointsParser: (4) " + e);
		}
		
		try {
			// Steps off START_DOCUMENT so that updateUser begins on the reply's first element or
			// text.
			xpp.next();
			updateUser();
		} catch (XmlPullParserException xppe) { 
			if (DEBUG) Log.d("Samply", "XMLRedeemPointsParser.XMLPullParserException: + " + xppe);
			// A parse error returns false right after shutting down the connection manager. An
			// IOException falls through to the same shutdown and then to the accept check.
			httpclient.getConnectionManager().shutdown();
            return false;
        }
		catch (IOException ioe) 
		{
			if (DEBUG) Log.d("Samply", "XMLRedeemPointsParser.IOException: + " + ioe);
		} 
		httpclient.getConnectionManager().shutdown();
		
		if (DEBUG) Log.d("Samply", "XMLRedeemPointsParser: accept = " + accept);
		
		if ((accept != null) && (accept.equals("Y")))
		{		
			return true;
		}
		else return false;
	}
	
	
	/**
	 * The element that matters here is named "points", not "user". Attribute names are matched
	 * ignoring case, and any other attribute is ignored.
	 */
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
					
					if (tagName.equalsIgnoreCase("points"))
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
								// A non-numeric value makes parseInt throw NumberFormatException,
								// which none of parseRequest's handlers catch.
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
					
					if (tagName.equalsIgnoreCase("points"))
					{
						// Persisting at the closing tag means the accept flag and both totals are
						// already in place. For example, a reply whose points element has
						// points="120" and redeemed="30" saves those two numbers once.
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
