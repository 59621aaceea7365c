// Stand-in for the phone's credential manager (android.credentials.CredentialManager): its Google sign-in and its
// password manager are device services that aren't rebuilt here. A test puts a Google account on the device
// (addGoogleAccount); asked for a credential, the stand-in hands back a Google ID token credential for it, the token
// unsigned with the account in its payload, which the stand-in server reads in place of Google's verification. With no
// account it answers as a phone without one does: no credential. A password the app saves is kept in memory, as the
// user accepting the offer to save it. A Robolectric shadow, applied with @Config(shadows = CredentialManagerStandIn.class).
package qa.tab.walkietalkie.stubs;

import android.content.Context;
import android.credentials.CreateCredentialException;
import android.credentials.CreateCredentialRequest;
import android.credentials.CreateCredentialResponse;
import android.credentials.Credential;
import android.credentials.CredentialManager;
import android.credentials.GetCredentialException;
import android.credentials.GetCredentialRequest;
import android.credentials.GetCredentialResponse;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OutcomeReceiver;
import androidx.credentials.PasswordCredential;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(value = CredentialManager.class, minSdk = 34)
public class CredentialManagerStandIn {
    private static String email;
    private static String name;
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();

    /** Puts a Google account on the device; the next sign-in picks it. */
    public static void addGoogleAccount(String accountEmail, String displayName) {
        email = accountEmail;
        name = displayName;
    }

    @Resetter
    public static void reset() {
        email = null;
        name = null;
        PASSWORDS.clear();
    }

    /** The password saved for [login], or null. */
    public static String savedPassword(String login) {
        return PASSWORDS.get(login);
    }

    @Implementation
    protected void createCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<CreateCredentialResponse, CreateCredentialException> callback) {
        Bundle data = request.getCredentialData();
        PASSWORDS.put(data.getString(PasswordCredential.BUNDLE_KEY_ID), data.getString(PasswordCredential.BUNDLE_KEY_PASSWORD));
        executor.execute(() -> callback.onResult(new CreateCredentialResponse(new Bundle())));
    }

    @Implementation
    protected void getCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal,
            Executor executor, OutcomeReceiver<GetCredentialResponse, GetCredentialException> callback) {
        if (email == null) {
            executor.execute(() -> callback.onError(
                    new GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google account on this device")));
            return;
        }
        String idToken;
        try {
            idToken = part(new JSONObject().put("alg", "none")) + "."
                    + part(new JSONObject().put("email", email).put("name", name).put("sub", email)) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        GoogleIdTokenCredential google = new GoogleIdTokenCredential.Builder()
                .setId(email).setIdToken(idToken).setDisplayName(name).build();
        Credential credential = new Credential(google.getType(), google.getData());
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    private static String part(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
