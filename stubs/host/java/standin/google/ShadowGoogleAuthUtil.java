/*
 * Stand-in for Play services' token service behind GoogleAuthUtil (not app code): a Robolectric shadow
 * that hands the signed-in local account (PlayServices) an OAuth token for the scope asked. The stand-in
 * Drive server takes that token. Register it in the test's @Config(shadows = ...).
 */
package standin.google;

import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {
    @Implementation
    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        if (accountName == null || !accountName.equals(PlayServices.email)) throw new GoogleAuthException("no such account: " + accountName);
        return PlayServices.tokens.computeIfAbsent(accountName, a -> "ya29.local-" + Integer.toHexString((a + scope).hashCode()));
    }

    @Implementation
    public static String getToken(Context context, android.accounts.Account account, String scope) throws GoogleAuthException {
        return getToken(context, account.name, scope);
    }

    /** Whether the token was handed out to the account. */
    public static boolean valid(String token) {
        return token != null && PlayServices.tokens.containsValue(token);
    }
}
