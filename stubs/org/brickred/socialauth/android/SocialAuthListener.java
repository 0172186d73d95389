// Stand-in for SocialAuth's Android adapter (a sign-in service that cannot run here).
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
    void onExecute(String provider, T t);

    void onError(SocialAuthError e);
}
