/*
 * Fetches offers changed since the user's last sync and merges them into local User, Offer, Image
 * and Question records, with all of the work running inside the constructor. It posts the login
 * token and lastSyncTime, points the inherited xpp parser at the reply and calls updateOffers.
 * updateOffers walks the events, holding the current offer and question in locals. Offer data is
 * written into whichever offer was opened last and question data into the last q, so the reply
 * must nest images, text and questions inside their offer. offersUpdated turns true only at the
 * closing offers tag, which is also where the user's counters and sync time are saved.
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

public class XMLOffersParser extends SamplyXMLParser {

	private User user;
	/**
	 * Callers read this after construction. It stays false unless parsing reaches the closing
	 * offers tag.
	 */
	public boolean offersUpdated = false;

	public XMLOffersParser(Context context) {
		super(context);
		ctx = context;
		
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpPost httppost;
		httppost = new HttpPost((DEBUG ? API_BASE_DEBUG : API_BASE) + API_OFFERS);
		
		
		HttpResponse response = null;
		user = new User(ctx, 1);
		
		try {
        	if (DEBUG) Log.d("Samply", "XMLOffersParser: sending loginToken");
        	
        	// Add the token to the request
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
	        nameValuePairs.add(new BasicNameValuePair("loginToken", user.loginToken));  
            // The u field carries lastSyncTime as text. Example: a stored 0 is sent as "0"; a
            // reply of <offers u="1500"> sets lastSyncTime to 1500, which is saved at the closing
            // offers tag, so the next construction sends "1500".
            nameValuePairs.add(new BasicNameValuePair("u", String.valueOf(user.lastSyncTime)));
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
			// Namespace processing is switched off, so updateOffers matches plain tag names.
			xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			xpp.setInput( entity.getContent(), null );
		}
	    catch (XmlPullParserException e) {
	        if (DEBUG) Log.d("Samply", "XMLOffersParser: " + e);
	    }
		catch (IOException e) {
			if (DEBUG) Log.d("Samply", "XMLOffersParser: " + e);
		}
		catch (Exception e) {
			if (DEBUG) Log.d("Samply", "XMLOffersParser: " + e);
		}
	    
	    try{
	        // Moves past START_DOCUMENT so updateOffers starts on the first real event.
	        xpp.next();
	        updateOffers();
	    } catch (XmlPullParserException xppe) {
			if (DEBUG) Log.d("Samply", "XMLOffersParser.XMLPullParserException: + " + xppe);
		} 
		catch (IOException ioe) {
			if (DEBUG) Log.d("Samply", "XMLOffersParser.IOException: + " + ioe);
		}
		// Reached whether or not parsing failed, because the checked exceptions above are caught.
		httpclient.getConnectionManager().shutdown();
	}
	
	/**
	 * Walks events until END_DOCUMENT. Start tags fill the user, the current offer or the current
	 * question. End tags save the offer and question and clear them, and the closing offers tag
	 * saves the user and sets offersUpdated.
	 */
	private void updateOffers() throws XmlPullParserException,IOException {
        int eventType = xpp.getEventType();
        Offer offer = null;
        Boolean imagesMarked = false;
        Question question = null;
        
        while (eventType != XmlPullParser.END_DOCUMENT) {
        	// nextText leaves the parser on the element's END_TAG, so those branches clear getNext
        	// and the loop reads that event rather than skipping past it with next().
        	Boolean getNext = true;
        	switch (eventType){
             	case XmlPullParser.START_TAG:
             		tagName = xpp.getName();
             		int i;
             		int attributeCount = xpp.getAttributeCount();
             		if (tagName.equalsIgnoreCase("offers")){
             			for (i = 0; i < attributeCount; i++) {
             				attributeName = xpp.getAttributeName(i);
             				attributeValue = xpp.getAttributeValue(i);
             				
             				if (attributeName.equalsIgnoreCase("u")) {
             					if (DEBUG) Log.d("Samply", "XMLOffersParser: found MaxUnixTime = " + attributeValue);
             					// The reply's u, revCount, points and redeemed values change user
             					// only in memory until user.persist runs at the closing offers
             					// tag.
             					user.lastSyncTime = Integer.parseInt(attributeValue);
             				}
             				else if (attributeName.equalsIgnoreCase("revCount")) {
             					user.reviewCount = Integer.parseInt(attributeValue);
             				}
             				else if (attributeName.equalsIgnoreCase("points")) {
             					user.points = Integer.parseInt(attributeValue);
             				}
             				else if (attributeName.equalsIgnoreCase("redeemed")) {
             					user.pointsRedeemed = Integer.parseInt(attributeValue);
             				}
             			}
             		}
             		else if (tagName.equalsIgnoreCase("offer")){
             			for (i = 0; i < attributeCount; i++) {
             				attributeName = xpp.getAttributeName(i);
             				attributeValue = xpp.getAttributeValue(i);
             				
             				if (attributeName.equalsIgnoreCase("id")) {
             					// id must come before the other attributes in the tag, since they
             					// write into the Offer created here. imagesMarked resets for the
             					// new offer.
             					int id = Integer.parseInt(attributeValue);
             					offer = new Offer(ctx, id);
             					imagesMarked = false;
             				}
             				else if (attributeName.equalsIgnoreCase("lat")) {
             					// A lat or lng value that parseDouble rejects is skipped, leaving
             					// the coordinate the Offer was loaded with.
             					if (isDouble(attributeValue)) {
             						offer.lat = Double.parseDouble(attributeValue);
             					}
             				}
             				else if (attributeName.equalsIgnoreCase("lng")) {
             					if (isDouble(attributeValue)) {
             						offer.lng = Double.parseDouble(attributeValue);
             					}
             				}
             				else if (attributeName.equalsIgnoreCase("ft")) {
             					offer.fulfilmentType = Integer.parseInt(attributeValue);
             				}
             				else if (attributeName.equalsIgnoreCase("sp")) {
             					offer.pointsForSharing = Integer.parseInt(attributeValue);
             				}
             				else if (attributeName.equalsIgnoreCase("rp")) {
             					offer.pointsForReviewing = Integer.parseInt(attributeValue);
             				}
             				else if (attributeName.equalsIgnoreCase("hidden")) {
             					// hidden and deleted are stored as the raw attribute strings,
             					// unlike the numeric fields.
             					offer.isHidden = attributeValue;
             				}
             				else if (attributeName.equalsIgnoreCase("exp")) {
             					offer.expiry = Integer.parseInt(attributeValue);
             				}
             				else if (attributeName.equalsIgnoreCase("deleted")) {
             					offer.deleted = attributeValue;
             				}
             			}
             		}
             		else if (tagName.equalsIgnoreCase("imageURL")){
             			// At the offer's first image, mark all its images as deleted.
             			// The update will undelete the ones to keep. 
             			if (!imagesMarked) offer.setImagesAsDeleted();
             			imagesMarked = true;
             			
             			String url = xpp.nextText();
             			// A result of 0 is treated as meaning no stored image has this URL. New
             			// URLs get a fresh Image row and known ones are reloaded and flagged
             			// I_DELETED_NO, so only images left out of the reply stay deleted.
             			int imageID = offer.hasImageWithURL(url);
             			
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
             			offer.name = xpp.nextText();
             			getNext = false;
             		}
             		else if (tagName.equalsIgnoreCase("desc")){
             			offer.description = xpp.nextText();
             			getNext = false;
             		}
             		else if (tagName.equalsIgnoreCase("samplyCode")){
             			offer.samplyCode = xpp.nextText();
             			getNext = false;
             		}
             		else if (tagName.equalsIgnoreCase("address")){
             			offer.address = xpp.nextText();
             			getNext = false;
             		}
             		else if (tagName.equalsIgnoreCase("weblink")){
             			offer.weblink = xpp.nextText();
             			getNext = false;
             		}
					else if (tagName.equalsIgnoreCase("questions")){
						// Marks all of the offer's questions deleted. Each q with a matching order
						// undeletes its question below, so questions the reply omits stay deleted.
						offer.setQuestionsAsDeleted();
					}
             		else if (tagName.equalsIgnoreCase("q")){
             			// Any attribute missing from the q tag leaves its value at 0.
             			int type = 0;
             			int order = 0;
             			int publicQID = 0; // The server question id
             			for (i = 0; i < attributeCount; i++) {
             				attributeName = xpp.getAttributeName(i);
             				attributeValue = xpp.getAttributeValue(i);
             				
             				if (attributeName.equalsIgnoreCase("type")) {
             					type = Integer.parseInt(attributeValue);
             				}
             				else if (attributeName.equalsIgnoreCase("order")) {
             					order = Integer.parseInt(attributeValue);
             				}
             				else if (attributeName.equalsIgnoreCase("qid")) {
             					publicQID = Integer.parseInt(attributeValue);
             				}
             			}
             			
             			// Matching is by order, not by the server qid, so an existing question at
             			// order 2 is reused and given whatever qid the reply carries. A result
             			// above 0 is a local question id.
             			int localQID = offer.hasQuestionWithOrder(order);
             			if (localQID > 0) {
             				question = new Question(ctx, offer.offerID, localQID);
             				question.deleted = Q_DELETED_NO; // Flag so we don't delete this question.
             			}
             			else {
             				// A new question is persisted at once with only its offer set, then
             				// persisted again at the closing q tag with type, order, qid and text
             				// filled in.
             				question = new Question(ctx);
             				question.offerID = offer.offerID;
             				question.persist();
             			}
             			
             			// These are set after either branch, so both reused and new questions take
             			// the reply's values.
             			question.type = type;
             			question.order = order;
             			question.publicQID = publicQID;
             		}
             		else if (tagName.equalsIgnoreCase("qtext")){
             			// qtext and qext write into the question opened by the last q tag.
             			question.text = xpp.nextText();
             			getNext = false;
             		}
             		else if (tagName.equalsIgnoreCase("qext")){
             			question.extendedData = xpp.nextText();
             			getNext = false;
             		}
             		
             		break;
             	case XmlPullParser.END_TAG:
             		tagName = xpp.getName();
             		if (tagName.equalsIgnoreCase("offers")){
             			user.persist();
                		// And do anything else needed on the completion
             			// of a successful update.
             			offersUpdated = true;
             		}
             		else if (tagName.equalsIgnoreCase("offer")){
             			// The offer is saved once all its attributes, text and images have been
             			// processed, and the local is then cleared.
             			offer.persist();
             			offer = null;
             		}
             		else if (tagName.equalsIgnoreCase("questions")){

             		}
             		else if (tagName.equalsIgnoreCase("q")){
             		
             			// An answered question is not saved here, so the reply's values for it are
             			// not stored. Unanswered questions are saved with the reply's values.
             			if (!question.hasBeenAnswered()) {
            				question.persist();
            			}
            			question = null;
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
     * throws NumberFormatException, as for "abc". This guards the lat and lng attributes.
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
