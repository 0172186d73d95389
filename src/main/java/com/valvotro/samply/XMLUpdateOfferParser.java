/*
 * Sends the review result for one offer to the server and stores the user statistics it returns,
 * with all of the work done in the constructor. It loads the User and the Offer for offerID, joins
 * the local questions with their answers to build one "q<publicID>" form field per answer plus a
 * pipe-separated idList, and posts these with the login token, offer status, address and current
 * time. The XML reply is parsed by updateUser, which copies revCount and points from the user
 * element. At </user> it persists the user and marks the offer as needing no server update. If the
 * request or parse stops before </user>, the offer keeps its previous update flag.
 */
package com.valvotro.samply;

import android.content.Context;
import android.database.Cursor;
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

public class XMLUpdateOfferParser extends SamplyXMLParser {
    private User user;
    private Offer offer;
    public XMLUpdateOfferParser(Context ctx, int offerID) {
        super(ctx);
        this.ctx = ctx;
        if (DEBUG) Log.d("Samply", "XMLUpdateOfferParser: starting");
        HttpClient httpclient = new DefaultHttpClient();
        // The endpoint base switches between the debug and normal server on the DEBUG flag.
        HttpPost httppost = new HttpPost((DEBUG ? API_BASE_DEBUG : API_BASE) + API_OFFER_STATUS);
        HttpResponse response = null;
        user = new User(ctx, 1);
        offer = new Offer(ctx, offerID);
        try {
            // Add your data
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("loginToken", user.loginToken));
            pairs.add(new BasicNameValuePair("offerID", String.valueOf(offer.offerID)));
            pairs.add(new BasicNameValuePair("offerStatus", String.valueOf(offer.status)));
            pairs.add(new BasicNameValuePair("address", user.getAddress()));
            // The review time is taken from utils.getNow() when the form is built.
            pairs.add(new BasicNameValuePair("reviewUnixtime", String.valueOf(utils.getNow())));

            // Send the list of question IDs and answers
            String sql;
            Cursor c;

            StringBuilder idListBuilder = new StringBuilder();
            // This is an inner join, so only questions that have an answer row are sent. Ordering
            // by Q_ORDER makes idList and the q fields follow question order. offerID is an int,
            // so concatenating it adds only digits to the SQL.
            sql = "SELECT q." + Q_PUBLIC_ID + ", a." + A_ANSWER +
                    " FROM questions q, answers a " +
                    " WHERE " + Q_OFFER_ID + " = " + offerID + " AND " +
                    "a." + A_QUESTION_ID + " = " + "q." + Q_LOCAL_ID +
                    " ORDER BY " + Q_ORDER + " ASC";
            c  = db.rawQuery(sql, null);
            // moveToFirst() returns false on an empty result, which leaves idList empty and adds
            // no q fields.
            if (c.moveToFirst()) {
                while (c.isAfterLast() == false) {
                    int	pubQuestionID = c.getInt(c.getColumnIndex(Q_PUBLIC_ID));
                    String answer = c.getString(c.getColumnIndex(A_ANSWER));
                    // Each ID is followed by a pipe, so public IDs 7 and 9 give "7|9|" at this
                    // point.
                    idListBuilder.append(pubQuestionID).append("|");
                    pairs.add(new BasicNameValuePair("q" + pubQuestionID, answer));

                    c.moveToNext();
                }
            }
            // The cursor is closed before the network call, so the database is not held during the
            // request.
            c.close();

            // Drops the trailing pipe, turning "7|9|" into "7|9". An empty builder is skipped and
            // idList is still sent as an empty string.
            if (idListBuilder.length() > 0) {
                idListBuilder.setLength(idListBuilder.length()-1);
            }
            pairs.add(new BasicNameValuePair("idList", idListBuilder.toString()));
            if (DEBUG) Log.d("Samply", "XMLUPdateOffersParser: idList = " + idListBuilder.toString());

            httppost.setEntity(new UrlEncodedFormEntity(pairs));

            // Execute HTTP Post Request
            response = httpclient.execute(httppost);
        } catch (ClientProtocolException e) {
            if (DEBUG) Log.d("Samply", "XMLUpdateOfferParser: " + e);
        } catch (IOException e) {
            if (DEBUG) Log.d("Samply", "XMLUpdateOfferParser: " + e);
        }
        // A null response makes getEntity() throw, and the final Exception catch absorbs it.
        try {
			/* Build an XML Pull Parser */
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            xpp = factory.newPullParser();
			/* Get content of HTTP response */
            HttpEntity entity = response.getEntity();
			/* Feed parser with HTTP content */
            xpp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xpp.setInput(entity.getContent(), null);
        } catch (XmlPullParserException e) {
            if (DEBUG) Log.d("Samply", "XMLUpdateOfferParser: " + e);
        } catch (IOException e) {
            if (DEBUG) Log.d("Samply", "XMLUpdateOfferParser: " + e);
        } catch (Exception e) {
            if (DEBUG) Log.d("Samply", "XMLUpdateOfferParser: " + e);
        }
        try {
			/* Advance to 1st tag that ought to be the 'user' entity */
            xpp.next();
            updateUser();
        } catch (XmlPullParserException xppe) {
            if (DEBUG) {
                Log.d("Samply", "XMLUpdateOfferParser.XMLPullParserException: + " + xppe);
            }
        } catch (IOException ioe) {
            if (DEBUG) {
                Log.d("Samply", "XMLUpdateOfferParser.IOException: + " + ioe);
            }
        }
        httpclient.getConnectionManager().shutdown();
    }

    /**
     * Loops over pull events until END_DOCUMENT and reads only the user element. It logs each tag
     * and attribute when DEBUG is on.
     */
    private void updateUser() throws XmlPullParserException, IOException {
        int event_type = xpp.getEventType();
        int attribute_count;
        int i;
        Boolean get_next;

        while (event_type != XmlPullParser.END_DOCUMENT) {
            get_next = true;
            switch(event_type) {
                case XmlPullParser.START_TAG:
                    tagName = xpp.getName();
                    if (DEBUG) Log.d("Samply", "XMLUpdateOfferParser: start_tag = " + tagName);
                    attribute_count = xpp.getAttributeCount();
                    if(tagName.equalsIgnoreCase("user")) {
                        for (i=0; i<attribute_count; i++) {
                            attributeName = xpp.getAttributeName(i);
                            attributeValue = xpp.getAttributeValue(i);
                            if (DEBUG) Log.d("Samply", "XMLUpdateOfferParser: attribute name = " + attributeName + ", value = " + attributeValue);
                            // Attribute names are matched case-insensitively, and any attribute
                            // other than revCount and points is ignored.
                            if(attributeName.equalsIgnoreCase("revCount")) {
                                user.reviewCount = Integer.parseInt(attributeValue);
                            } else
                            if (attributeName.equalsIgnoreCase("points")) {
                                    user.points = Integer.parseInt(attributeValue);
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = xpp.getName();
                    if (DEBUG) Log.d("Samply", "XMLUpdateOfferParser: end_tag = " + tagName);
                    if (tagName.equalsIgnoreCase("user")) {
                        // The user is saved first, then the offer's updateServer flag is cleared
                        // to O_UPDATE_REQUIRED_NO and the offer is saved, so the flag clears only
                        // after the server reply reaches </user>.
                        user.persist();
                        offer.updateServer = O_UPDATE_REQUIRED_NO;
                        offer.persist();
                    }
                    break;
                default:
                    break;
            }
            if(get_next)
                event_type = xpp.next();
            else
                event_type = xpp.getEventType();
        }
    }
}
