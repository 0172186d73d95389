// Stand-in for SocialAuth's Android adapter (a sign-in service that cannot run here).
package org.brickred.socialauth.android;

public class SocialAuthError extends Exception {

    public SocialAuthError(String message, Exception cause) {
        super(message, cause);
    }
}
