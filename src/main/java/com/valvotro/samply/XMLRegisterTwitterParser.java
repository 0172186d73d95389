/*
 * Registers a Twitter-authenticated user with the server and stores the identity the server
 * returns. parseRequest builds a URL-encoded POST from the User's name, Twitter token and secret,
 * provider ID and device details, sends it, and feeds the response body into the inherited pull
 * parser xpp. updateUser then walks that XML, copying the user element's id attribute into
 * publicID and the token element's text into loginToken, and persists the user at the closing user
 * tag. The user field is set in parseRequest and read in updateUser, so updateUser depends on
 * parseRequest having run first. The returned string comes from utils.userIsLoggedIn() after
 * parsing, not from the parse itself.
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

public class XMLRegisterTwitterParser extends SamplyXMLParser {
    private User user;
    public XMLRegisterTwitterParser(Context ctx) {
        super(ctx);
        this.ctx = ctx;
        if (DEBUG) Log.d("Samply", "XMLRegisterTwitterParser: starting");
    }

    public String parseRequest() {
        HttpClient httpclient = new DefaultHttpClient();
        // The endpoint base switches between the debug and normal server on the DEBUG flag.
        HttpPost httppost = new HttpPost((DEBUG ? API_BASE_DEBUG : API_BASE) + API_REGISTER_TWITTER);
        HttpResponse response = null;
        user = new User(ctx, 1);

        try {
            // Add your data
            List<NameValuePair> pairs = new ArrayList<NameValuePair>();
            pairs.add(new BasicNameValuePair("name", user.name));
            pairs.add(new BasicNameValuePair("tw_token", user.twitterToken));
            pairs.add(new BasicNameValuePair("tw_secret", user.twitterSecret));
            pairs.add(new BasicNameValuePair("tw_id", user.providerValidationID));
            // The apnsToken field is sent only when gcmToken is non-null and non-empty; otherwise
            // the field is left out of the form.
            if (user.gcmToken != null && user.gcmToken.length() > 0) {
                pairs.add(new BasicNameValuePair("apnsToken", user.gcmToken));
            }
            pairs.add(new BasicNameValuePair("osType", "Android"));
            pairs.add(new BasicNameValuePair("osVersion", android.os.Build.VERSION.RELEASE));
            pairs.add(new BasicNameValuePair("deviceType", android.os.Build.DEVICE));

            httppost.setEntity(new UrlEncodedFormEntity(pairs));
            if (DEBUG) {
                Log.d("Samply", "XMLRegisterTwitterParser: providerValidationID = " + user.providerValidationID);
            }
            // Without a provider ID the POST is skipped, so response stays null and the setup step
            // below ends in the NullPointerException branch.
            if (user.providerValidationID != null) {
                // Execute HTTP Post Request
                response = httpclient.execute(httppost);
            }
        } catch (ClientProtocolException e) {
            if (DEBUG) {
                Log.d("Samply", "XMLRegisterTwitterParser: " + e);
            }
        } catch (IOException e) {
            if (DEBUG) {
                Log.d("Samply", "XMLRegisterTwitterParser: " + e);
            }
        }
        // When the request failed or was skipped, response is null here, so response.getEntity()
        // throws and the method returns "registrationFailedGeneral" before any parsing.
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
            if (DEBUG) {
                Log.d("Samply", "XMLRegisterTwitterParser: " + e);
            }
        } catch (IOException e) {
            if (DEBUG) {
                Log.d("Samply", "XMLRegisterTwitterParser: " + e);
            }
        } catch (NullPointerException npe) {
            if (DEBUG) {
                Log.d("Samply", "XMLRegisterTwitterParser: " + npe);
            }
            return "registrationFailedGeneral";
        }
        try {
			/* Advance to the first tag */
            xpp.next();
            updateUser();
        } catch (XmlPullParserException xppe) {
            if (DEBUG) {
                Log.d("Samply", "XMLRegisterTwitterParser.XMLPullParserException: + " + xppe);
            }
        } catch (IOException ioe) {
            if (DEBUG) {
                Log.d("Samply", "XMLRegisterTwitterParser.IOException: + " + ioe);
            }
        }
        // Shutdown comes after parsing because the parser reads the entity's content stream while
        // the connection is still open.
        httpclient.getConnectionManager().shutdown();
        return utils.userIsLoggedIn() ? "userRegistered" : "registrationFailedGeneral";
    }

    /**
     * Loops over pull events until END_DOCUMENT, matching tag and attribute names
     * case-insensitively, and writes the parsed values into the user field.
     */
    private void updateUser() throws XmlPullParserException, IOException {
        int		event_type = xpp.getEventType();
        int		attribute_count;
        int		i;
        Boolean	get_next;

        while (event_type != XmlPullParser.END_DOCUMENT) {
            get_next = true;
            switch(event_type) {
                case XmlPullParser.START_TAG:
                    tagName = xpp.getName();
                    attribute_count = xpp.getAttributeCount();
                    if(tagName.equalsIgnoreCase("user")) {
                        for (i=0; i<attribute_count; i++) {
                            attributeName = xpp.getAttributeName(i);
                            attributeValue = xpp.getAttributeValue(i);
                            if(attributeName.equalsIgnoreCase("id")) {
                                user.publicID = Integer.parseInt(attributeValue);
                            }
                        }
                    } else if(tagName.equalsIgnoreCase("token")) {
                        // nextText() reads the text and leaves the parser on the token's END_TAG,
                        // so the loop rereads the current event instead of calling next() and
                        // skipping it; for <token>abc</token>, loginToken becomes "abc" and the
                        // next pass handles </token>.
                        get_next = false;
                        user.loginToken = xpp.nextText();
                    }
                    break;
                case XmlPullParser.END_TAG:
                    tagName = xpp.getName();
                    if(tagName.equalsIgnoreCase("user")) {
                        // Persisting happens at </user>, so a token element placed after </user>
                        // changes loginToken in memory but is not saved by this call.
                        user.persist();
                    }
                    break;
                default:
                    break;
            }
            if (get_next) {
                event_type = xpp.next();
            } else {
                event_type = xpp.getEventType();
            }
        }
    }
}
