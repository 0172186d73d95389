// Stand-in for SocialAuth's Android adapter (a sign-in service that cannot run here). There is no
// provider to sign in with: the account of each provider is set only by a test's or a run's own
// call to setAccount. With an account set, authorize completes, the profile is that account's and
// a status update answers 200; with none, each of them reports onError.
package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.brickred.socialauth.Profile;

public class SocialAuthAdapter {

    public enum Provider { FACEBOOK, TWITTER }

    private static final Map<Provider, Profile> accounts = new EnumMap<Provider, Profile>(Provider.class);

    private final DialogListener listener;
    private Provider provider;

    public SocialAuthAdapter(DialogListener listener) {
        this.listener = listener;
    }

    /** Signs the profile in with the provider; null signs the provider's account out. */
    public static void setAccount(Provider provider, Profile profile) {
        if (profile == null) accounts.remove(provider);
        else accounts.put(provider, profile);
    }

    /**
     * The listener is called at once on the calling thread, and no sign-in dialog opens as it does
     * in the library.
     */
    public void authorize(Context context, Provider provider) {
        this.provider = provider;
        if (account() == null) {
            listener.onError(notSignedIn());
            return;
        }
        Bundle values = new Bundle();
        values.putString("provider", providerName());
        listener.onComplete(values);
    }

    public void getUserProfileAsync(SocialAuthListener<Profile> profileListener) {
        if (account() == null) profileListener.onError(notSignedIn());
        else profileListener.onExecute(providerName(), account());
    }

    /**
     * The message and shareAll are ignored and nothing is posted. The library posts the status to
     * the provider.
     */
    public void updateStatus(String message, SocialAuthListener<Integer> statusListener, boolean shareAll) {
        if (account() == null) statusListener.onError(notSignedIn());
        else statusListener.onExecute(providerName(), 200);
    }

    private Profile account() {
        return provider == null ? null : accounts.get(provider);
    }

    private String providerName() {
        return provider.name().toLowerCase(Locale.ROOT);
    }

    private SocialAuthError notSignedIn() {
        return new SocialAuthError("No account is signed in with " + provider, null);
    }
}
