/*
 * Stand-in for Google Play services' sign-in on the device (not app code): one local Google account the
 * user signs in with. The host hands it the sign-in intents Play services would answer (the library's
 * SignInHubActivity asks with GOOGLE_SIGN_IN, or APPAUTH_SIGN_IN where Play services is missing); it
 * answers with the account holding the scopes the app asked for, as Play services does. Tokens for the
 * account come from ShadowGoogleAuthUtil. Signing out is the library's own (it clears its stored account).
 */
package standin.google;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.common.api.Scope;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayServices {
    /** The account on the device (e-mail, name, Google id); null: none, the sign-in is cancelled. */
    public static String email = "tester@example.com", name = "Local Tester", id = "100000000000000000001";
    /** Tokens handed out, by account name. */
    static final java.util.Map<String, String> tokens = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * The library's manifest entry a device build merges into the app's manifest (this build merges none):
     * the Play services version the app was built with, which the library checks before signing in.
     */
    public static void install(android.app.Application app) {
        android.content.pm.ApplicationInfo ai = org.robolectric.Shadows.shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        if (ai.metaData == null) ai.metaData = new Bundle();
        if (!ai.metaData.containsKey("com.google.android.gms.version"))
            ai.metaData.putInt("com.google.android.gms.version", app.getResources().getInteger(
                    app.getResources().getIdentifier("google_play_services_version", "integer", app.getPackageName())));
    }

    /** The result Play services gives for a started intent, or null if it is not a sign-in intent. */
    public static Object[] answer(Intent intent) throws Exception {
        String action = intent.getAction();
        if (!"com.google.android.gms.auth.GOOGLE_SIGN_IN".equals(action) && !"com.google.android.gms.auth.APPAUTH_SIGN_IN".equals(action))
            return null;
        if (intent.getComponent() != null) return null;     // the library's hub itself: the app runs it
        if (email == null) return new Object[]{Activity.RESULT_CANCELED, null};
        Object config = intent.getParcelableExtra("config");
        if (config == null && intent.getBundleExtra("config") != null) config = intent.getBundleExtra("config").getParcelable("config");
        GoogleSignInOptions options = ((SignInConfiguration) config).zba();
        JSONArray scopes = new JSONArray();
        for (Scope s : options.getScopes()) scopes.put(s.getScopeUri());
        JSONObject json = new JSONObject().put("id", id).put("email", email).put("displayName", name)
                .put("givenName", name.split(" ")[0]).put("obfuscatedIdentifier", id)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600)).put("grantedScopes", scopes);
        GoogleSignInAccount account = GoogleSignInAccount.zab(json.toString());
        java.lang.reflect.Constructor<SignInAccount> c = SignInAccount.class.getDeclaredConstructor(String.class, GoogleSignInAccount.class, String.class);
        c.setAccessible(true);
        Intent data = new Intent().putExtra("signInAccount", c.newInstance(email, account, id));
        return new Object[]{Activity.RESULT_OK, data};
    }
}
