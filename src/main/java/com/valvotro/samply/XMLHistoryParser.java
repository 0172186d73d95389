/*
 * Posts the stored login token to the history endpoint and reads the XML reply with a pull parser,
 * refreshing local Offer and Image records for each offer it lists. parseRequest builds and sends
 * the request, points the inherited xpp parser at the response body, steps to the first event and
 * hands control to updateHistory. updateHistory walks the events and sets the success field.
 * success becomes true only when a closing history tag is reached, so parseRequest reports false
 * for a reply that ends before it. Checked exceptions are logged under DEBUG and swallowed, and
 * the connection manager is shut down before returning.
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

public class XMLHistoryParser extends SamplyXMLParser {

	private User user;
	/**
	 * parseRequest returns this value. updateHistory clears it on entry and sets it only at the
	 * closing history tag.
	 */
	private Boolean success = false;

	public XMLHistoryParser(Context context) {
		super(context);
		ctx = context;

		if (DEBUG) Log.d("Samply", "XMLHistoryParser: starting");
	}

	public Boolean parseRequest() 
	{	
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpPost httppost;
		// DEBUG picks which base address the API_HISTORY path is appended to.
		httppost = new HttpPost((DEBUG ? API_BASE_DEBUG : API_BASE) + API_HISTORY);
		
		HttpResponse response = null;
		user = new User(ctx, 1);
		
		try {
        	if (DEBUG) Log.d("Samply", "XMLHistoryParser: sending loginToken");
        	
        	// Add the token to the request
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
	        nameValuePairs.add(new BasicNameValuePair("loginToken", user.loginToken));  
            // The token travels as a form-encoded POST body under the name loginToken.
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            // Execute the HTTP Post Request
	        response = httpclient.execute(httppost);
		
		} catch (ClientProtocolException e) {
			if (DEBUG) Log.d("Samply", "XMLHistoryParser: " + e);
		} catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLHistoryParser: " + e);
		}
		
		try	{	
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			xpp = factory.newPullParser();

			// get the response body
			HttpEntity entity = response.getEntity();
			// Turns namespace processing off on this parser even though the factory was set
			// namespace-aware, so updateHistory matches plain tag names.
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			// A null encoding lets the parser work out the encoding from the stream itself.
			xpp.setInput( entity.getContent(), null );
		}
	    catch (XmlPullParserException e) {
	        if (DEBUG) Log.d("Samply", "XMLHistoryParser: " + e);
	    }
		catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLHistoryParser: " + e);
		}
		catch (Exception e) {
			if (DEBUG) Log.d("Samply", "XMLHistoryParser: " + e);
		}
	    
	    try{
	        // Steps off START_DOCUMENT so updateHistory starts on the first real event.
	        xpp.next();
	        updateHistory();
	    } catch (XmlPullParserException xppe) {
			if (DEBUG) Log.d("Samply", "XMLHistoryParser.XMLPullParserException: + " + xppe);
		} 
		catch (IOException ioe) {
			if (DEBUG) Log.d("Samply", "XMLHistoryParser.IOException: + " + ioe);
		}
		// Runs after both parse stages, because their checked exceptions are caught above rather
		// than ending the method.
		httpclient.getConnectionManager().shutdown();
		
		return success;
	}
	
	/**
	 * Walks pull-parser events until END_DOCUMENT, keeping the offer being built in a local across
	 * events. An offer start tag loads it, child elements fill it, and the offer end tag saves and
	 * drops it.
	 */
	private void updateHistory() throws XmlPullParserException,IOException {
        int eventType = xpp.getEventType();
        Offer offer = null;
        Boolean imagesMarked = false;
        success = false;
        if (DEBUG) Log.d("Samply", "XMLHistoryParser.updateHistory: starting");
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	// Elements read with nextText leave the parser on their own END_TAG, so they clear
        	// getNext and the loop reads that current event instead of stepping past it with
        	// next(). Example: for <name>Soap</name>, nextText returns "Soap" and the parser stops
        	// on the name END_TAG, which the next pass sees before moving on.
        	Boolean getNext = true;
        	switch (eventType){
             	case XmlPullParser.START_TAG:
             		tagName = xpp.getName();
             		if (DEBUG) Log.d("Samply", "XMLHistoryParser.updateHistory: found START_TAG");
             		int i;
             		int attributeCount = xpp.getAttributeCount();
             		if (tagName.equalsIgnoreCase("offer")){
             			if (DEBUG) Log.d("Samply", "XMLHistoryParser: found OFFER ");
             			for (i = 0; i < attributeCount; i++) {
             				attributeName = xpp.getAttributeName(i);
             				attributeValue = xpp.getAttributeValue(i);
             				
             				if (attributeName.equalsIgnoreCase("id")) {
             					// Attributes are read in document order, so id must come before
             					// rating and utime for those values to land on this Offer.
             					// imagesMarked resets so that the new offer's images are marked
             					// afresh.
             					int id = Integer.parseInt(attributeValue);
             					offer = new Offer(ctx, id);
             					imagesMarked = false;
             				}
             				else if (attributeName.equalsIgnoreCase("rating")) {
             					offer.rating = Float.parseFloat(attributeValue);
             				}
             				else if (attributeName.equalsIgnoreCase("utime")) {
								// The utime attribute is stored as an integer in dateScored.
								offer.dateScored = Integer.parseInt(attributeValue);
             				}
             			}
             		}
             		else if (tagName.equalsIgnoreCase("imageURL")){
             			if (DEBUG) Log.d("Samply", "XMLHistoryParser.updateHistory: found imageURL");
             			// At the offer's first image, mark all its images as deleted.
             			// The update will undelete the ones to keep. 
             			if (!imagesMarked) offer.setImagesAsDeleted();
             			imagesMarked = true;
             			
             			String url = xpp.nextText();
             			// A result of 0 is taken to mean that no stored image has this URL.
             			int imageID = offer.hasImageWithURL(url);
             			
             			// A new URL gets a fresh Image row tied to the offer, and a known one is
             			// reloaded and flagged I_DELETED_NO, so only images absent from the reply
             			// stay marked deleted. An offer with no imageURL elements never has its
             			// images marked.
             			if (imageID == 0) {
             				Image image = new Image (ctx);
             				image.offerID = offer.offerID;
             				image.imageAddress = url;
             				image.persist();
             			}
             			else {
             				Image image = new Image(ctx, offer.offerID, imageID);
             				image.deleted = I_DELETED_NO;
             				image.persist();
             			}
             			getNext = false;
             		}
             		else if (tagName.equalsIgnoreCase("name")){
             			if (DEBUG) Log.d("Samply", "XMLHistoryParser.updateHistory: found NAME");
             			offer.name = xpp.nextText();
             			getNext = false;
             		}
             		else if (tagName.equalsIgnoreCase("weblink")){
             			if (DEBUG) Log.d("Samply", "XMLHistoryParser.updateHistory: found WEBLINK");
             			offer.weblink = xpp.nextText();
             			getNext = false;
             		}
             		break;
             	case XmlPullParser.END_TAG:
             		tagName = xpp.getName();
             		if (tagName.equalsIgnoreCase("offer")){
             			// The offer is saved with status O_STATUS_SERVER_ACKNOWLEDGED, and the
             			// local is cleared before the next offer element.
             			offer.status = O_STATUS_SERVER_ACKNOWLEDGED;
             			offer.persist();
             			offer = null;
             		}
             		else if (tagName.equalsIgnoreCase("history")){
             			// Reaching the closing history tag is the only way success becomes true.
             			success = true;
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

    /**
     * Returns true when Double.parseDouble accepts the string, as for "51.5", and false when it
     * throws NumberFormatException, as for "abc".
     */
    boolean isDouble(String coordinate){
            boolean value = true;
            try {
                    Double.parseDouble(coordinate);
            }
            catch (NumberFormatException ex) {
                    value = false;
            }
            return value;
    }
}
