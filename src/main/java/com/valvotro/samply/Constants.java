/*
 * Shared constants for the app. They cover debug logging, server endpoints, local broadcast
 * message keys, preference keys, and the SQLite table and column names with their stored status
 * codes. Classes that implement the interface, such as Answer, use these names without
 * qualification. Most values are compile-time constants that are copied into the classes that use
 * them. DEBUG and API_BASE are computed when the interface is initialised, so they are read at run
 * time.
 */
package com.valvotro.samply;

/**
 * Interface fields are implicitly public static final, so every value here is fixed once loaded.
 */
public interface Constants {

    // General constants

    Boolean DEBUG = BuildConfig.DEBUG;
    /**
     * Log tag used by the debug logging, for example in AccessActivity.
     */
    String TAG = "Samply";

    // The server address comes from the samply.api setting (a system property), if given.
    String API_BASE = System.getProperty("samply.api", "https://api.service.example/api/v2/");
    /**
     * Endpoint file names below are relative names meant to be joined to one of the two base
     * addresses.
     */
    String API_BASE_DEBUG = "https://dev.service.example/api/v2/";

    /**
     * Each name is the script for one server call; the Facebook and Twitter registration scripts
     * are separate from the plain register call.
     */
    String API_REGISTER = "register.php";
    String API_LOGIN = "login.php";
    String API_PASSWORD_REQUEST = "pass_request.php";
    String API_HISTORY = "history.php";
    String API_OFFERS = "offers.php";
    String API_OFFER_STATUS = "offer_status_u.php";
    String API_UPDATE_POINTS = "points_u.php";
    String API_REGISTER_FACEBOOK = "register_fb.php";
    String API_REGISTER_TWITTER = "register_tw.php";
    String API_REQUEST_REWARD = "request_reward.php";
    String API_REGISTER_GCM = "register_apns.php";

    // Facebook and Twitter

    String FACEBOOK = "Facebook";
    /**
     * These match the provider names loginViaProvider compares, which it does ignoring case.
     */
    String TWITTER = "Twitter";

    ////////////////////////////////////////////////////////////////
    // User registration constants
    ////////////////////////////////////////////////////////////////

    int SP_HISTORY_STATUS_UNKNOWN = 0;
    /**
     * History status codes: 0 means not yet known, and 1 and 2 are the two settled answers; they
     * are stored under the SP_HISTORY_STATUS preference key.
     */
    int SP_HISTORY_REQUIRED = 2;
    int SP_HISTORY_NOT_REQUIRED = 1;
    String SP_HISTORY_STATUS = "historyStatus";
    String SP_APP_VERSION = "spAppVersion";

    /**
     * loginViaProvider sets U_SYNC_AVATAR_YES after putting a provider image URL into the user's
     * avatar.
     */
    int U_SYNC_AVATAR_YES = 1;
    int U_SYNC_AVATAR_NO = 0;
    String U_SYNC_AVATAR = "syncAvatar";
    int U_HAS_AVATAR = 2;

    /**
     * Registration states for the push token: 0 and 1 are no and yes, and 2 is the separate
     * for-upload state.
     */
    int U_GCM_REGISTERED_YES = 1;
    int U_GCM_REGISTERED_NO = 0;
    int U_GCM_FOR_UPLOAD = 2;
    String U_GCM_TOKEN_REGISTERED = "apnsTokenRegistered";
    String U_GCM_TOKEN = "apnsToken";

    String MSG_PASSWORD_REQUESTED = "passwordRequested";
    String MSG_PASSWORD_REQUEST_FAILED = "passwordRequestFailed";
    String MSG_REDEMPTION_FAILED = "redemptionFailed";
    String MSG_REDEMPTION_SUCCESSFUL = "redemptionSuccessful";
    String SHARED_PREFERENCES = "samplyPreferences";
    /**
     * A float, so an int point count compared with it is widened to float.
     */
    float REDEMPTION_THRESHOLD = 1000;
    String EXTRA_NOTIFICATION_MSG = "extraNotificationMsg";
    String EXTRA_OFFER_ID = "extraOfferID";
    /**
     * Fragment tag shared by every dialog in AccessActivity, so showing a second dialog reuses the
     * same tag.
     */
    String DIALOG_IDENTIFIER = "samplyDialog";
    /**
     * Used twice: as the IntentFilter action that AccessActivity's receiver registers for, and as
     * the argument key passed to ErrorDialogFragment.
     */
    String MSG_MESSAGE = "message";
    /**
     * Intent extra key that carries which event a MSG_MESSAGE broadcast reports; the receiver
     * compares it against values such as MSG_USER_REGISTERED.
     */
    String MSG_ACTION = "action";
    String MSG_USER_LOGGED_IN = "userLoggedIn";
    String MSG_USER_REGISTERED = "userRegistered";
    String MSG_REGISTRATION_FAILED_DUPLICATE_EMAIL = "registrationFailedDuplicateEmail";
    String MSG_REGISTRATION_FAILED_GENERAL = "registrationFailedGeneral";
    String MSG_NEW_IMAGE_ID = "newImageId";
    String EXTRA_TUTORIAL_PAGE_NUMBER = "extraTutorialPageNumber";

    String OS_TYPE = "Android";
    Boolean MOVE_DATABASE = false;
    String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    ////////////////////////////////////////////////////////////////
    // Database constants
    ////////////////////////////////////////////////////////////////

    String DB_NAME = "samply_database";
    /**
     * Database file name and schema version number for the local SQLite store.
     */
    int DATABASE_VERSION = 3;

    ////////////////////////////////////////////////////////////////
    // Table: Users
    ////////////////////////////////////////////////////////////////

    String TABLE_USERS = "users";
    /**
     * "_id" is the key column name that Android's cursor adapters require, so the users, offers,
     * images, questions and answers tables all use it.
     */
    String U_LOCAL_ID = "_id";
    String U_PUBLIC_ID = "publicID";
    String U_FACEBOOK_ID = "facebookID";
    String U_TWITTER_ID = "twitterID";
    String U_POINTS = "points";
    String U_NAME = "name";
    String U_EMAIL = "email";
    String U_DOB = "dob";
    String U_PASSWORD = "password";
    String U_AVATAR = "avatar";
    String U_GENDER = "gender";
    /**
     * The single letters that loginViaProvider writes into the gender column.
     */
    String U_GENDER_MALE = "M";
    String U_GENDER_FEMALE = "F";
    String U_GENDER_UNKNOWN = "U";
    String U_LAST_SYNC = "lastSyncTime";
    String U_PROVIDER = "provider";
    /**
     * The column name is spelled this way; the stored schema and any queries must use exactly this
     * string.
     */
    String U_PROVIDER_VALIDATION_ID = "provierValidationID";
    String U_TWITTER_TOKEN = "twitterToken";
    String U_TWITTER_SECRET = "twitterSecret";
    String U_LOGIN_TOKEN = "loginToken";
    String U_ADDRESS_1 = "address1";
    String U_ADDRESS_2 = "address2";
    String U_ADDRESS_3 = "address3";
    String U_ADDRESS_4 = "address4";
    String U_POINTS_REDEEMED = "pointsRedeemed";
    String U_REVIEW_COUNT = "reviewCount";

    ////////////////////////////////////////////////////////////////
    // Table: Offers
    ////////////////////////////////////////////////////////////////

    String TABLE_OFFERS = "offers";
    /**
     * The offer's id column doubles as the table's "_id" key.
     */
    String O_OFFER_ID = "_id";
    String O_POINTS_FOR_REVIEWING = "pointsForReviewing";
    String O_POINTS_FOR_SHARING = "pointsForSharing";
    String O_DESCRIPTION = "description";
    String O_RATING = "rating";
    String O_NAME = "name";
    String O_WEBLINK = "weblink";
    String O_EXPIRY = "expiry";
    String O_ADDRESS = "address";
    String O_LAT = "lat";
    String O_LNG = "lng";
    String O_STATUS = "status";
    String O_OFFER_HIDDEN_STATUS = "hidden";
    /**
     * The hidden and deleted flags are stored as the text "Y" or "N", not as integers.
     */
    String O_OFFER_HIDDEN_YES = "Y";
    String O_OFFER_HIDDEN_NO = "N";
    String O_SERVER_UPDATE_REQUIRED = "updateServer";
    String O_SAMPLY_CODE = "samplyCode";
    String O_TO_BE_DELETED = "deleted";
    String O_DELETED = "Y";
    String O_NOT_DELETED = "N";
    String O_FULFILMENT_TYPE = "fulfilmentType";
    String O_SHARE_FACEBOOK_STATUS = "sharedViaFacebookStatus";
    String O_SHARE_TWITTER_STATUS = "sharedViaTwitterStatus";
    String O_DATE_SCORED = "dateScored";

    // Offer fulfilment types

    int O_FULFILMENT_DELIVERY = 0;
    /**
     * Fulfilment type codes: 0 for delivery and 1 for pickup.
     */
    int O_FULFILMENT_PICKUP = 1;

    // offer status values

    int O_STATUS_AVAILABLE = 0;           // available, without relation to users
    /**
     * Distinct integer offer status codes stored in the status column; 0 means the offer is not
     * yet tied to any user.
     */
    int O_STATUS_REQUESTED_DELIVERY = 1;
    int O_STATUS_ACCESSED = 2;
    int O_STATUS_RATED = 3;
    int O_STATUS_SERVER_ACKNOWLEDGED = 4;

    // social status

    int O_SHARE_TWITTER_NO = 0;
    /**
     * Both platforms use the same 0/1/2 numbering, so a value only makes sense together with the
     * column it came from.
     */
    int O_SHARE_TWITTER_YES_NOT_SYNCED = 1;
    int O_SHARE_TWITTER_YES_SYNCED = 2;

    int O_SHARE_FACEBOOK_NO = 0;
    int O_SHARE_FACEBOOK_YES_NOT_SYNCED = 1;
    int O_SHARE_FACEBOOK_YES_SYNCED = 2;

    // offer data synchronisation constants

    int O_UPDATE_REQUIRED_NO = 0;
    /**
     * Values for the updateServer column; 1 marks an offer that still has changes to send to the
     * server.
     */
    int O_UPDATE_REQUIRED_YES = 1;

    String MSG_OFFERS_UPDATED = "offersUpdated";
    String MSG_USER_LOGIN_FAILED = "userLoginFailed";

    ////////////////////////////////////////////////////////////////
    // Table: Offer Images
    ////////////////////////////////////////////////////////////////

    String TABLE_IMAGES = "offerImages";
    /**
     * Image rows link to offers through offerID; the downloaded and deleted columns take the 0/1
     * codes below.
     */
    String I_ID = "_id";
    String I_OFFER_ID = "offerID";
    String I_IMAGE_URL = "imageURL";
    String I_DOWNLOADED = "downloaded";
    String I_DELETED = "deleted";
    String MSG_IMAGE_DOWNLOADED = "imageDownloaded";

    /**
     * Stored as integers 0 and 1, unlike the offer table's "Y"/"N" text flags.
     */
    int I_DOWNLOADED_YES = 1;
    int I_DOWNLOADED_NO = 0;
    int I_DELETED_YES = 1;
    int I_DELETED_NO = 0;

    ////////////////////////////////////////////////////////////////
    // Table: Questions
    ////////////////////////////////////////////////////////////////

    String TABLE_QUESTIONS = "questions";
    /**
     * Question rows link to offers through offerID and carry a separate public id and a display
     * order.
     */
    String Q_LOCAL_ID = "_id";
    String Q_OFFER_ID = "offerID";
    String Q_PUBLIC_ID = "publicQuestionID";
    String Q_TEXT = "questionText";
    String Q_EXTENDED_DATA = "extendedData";
    String Q_ORDER = "questionOrder";
    String Q_TYPE = "type";
    String Q_DELETED = "deleted";

    int Q_DELETED_YES = 1;
    int Q_DELETED_NO = 0;

    // Question type constants
    int Q_TYPE_RATING = 0;
    /**
     * Question type codes kept in the type column; each one selects how a question is answered.
     */
    int Q_TYPE_A_B = 1;
    int Q_TYPE_SELECT = 2;
    int Q_TYPE_TEXT = 3;

    ////////////////////////////////////////////////////////////////
    // Table: Answers
    ////////////////////////////////////////////////////////////////

    String TABLE_ANSWERS = "answers";
    /**
     * Columns read and written by Answer: the local key, the question it belongs to, and the
     * answer text.
     */
    String A_LOCAL_ID = "_id";
    String A_QUESTION_ID = "questionID";
    String A_ANSWER = "answer";

    /**
     * A file name for the avatar image.
     */
    String AVATAR_FILENAME = "samplyAvatar";
}
