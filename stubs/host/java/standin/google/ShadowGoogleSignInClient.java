/*
 * Stand-in for Play services' side of signing out (not app code): a Robolectric shadow of
 * GoogleSignInClient.signOut that runs the library's own sign-out (its stored account and options
 * cleared, its API clients told) and completes as Play services does once it has dropped the session.
 * Register it in the test's @Config(shadows = ...).
 */
package standin.google;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.internal.PendingResultUtil;
import com.google.android.gms.tasks.Task;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(GoogleSignInClient.class)
public class ShadowGoogleSignInClient {
    @RealObject
    GoogleSignInClient real;

    @Implementation
    public Task<Void> signOut() {
        return PendingResultUtil.toVoidTask(com.google.android.gms.auth.api.signin.internal.zbm.zbg(
                real.asGoogleApiClient(), real.getApplicationContext(), true));
    }
}
