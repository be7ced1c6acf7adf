/*
 * Covers Dropbox sign-in and log-out on the cloud screen, and an app start with a stored
 * credential the server refuses. Both tests read the session state through DbxAuth. They check the
 * token and API requests the test server recorded, and the storage name the activity reports.
 */
package kr.co.obbelix.udlink.dropbox;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import standin.drive.ShadowUsbDrive;

/** Sign in with Dropbox on an Amazon device, the account shown, log out
 * (the session restored from its stored credential at start: DropboxCloudTest). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbDrive.class)
public class DropboxSignInTest {
    @Test
    public void signsInAndLogsOut() throws Exception {
        org.robolectric.shadows.ShadowBuild.setManufacturer("Amazon");     // the code offers Dropbox there
        try (DbxHost h = new DbxHost()) {
            ContainerActivity a = h.boot(R.id.navigation_item_cloud);
            View login = a.findViewById(R.id.btnCloudLogin);
            assertEquals(View.VISIBLE, a.findViewById(R.id.layoutCloudLogin).getVisibility());
            h.click(login);
            // The login click runs the authorization-code exchange, and the wait ends when DbxAuth
            // reports a linked account.
            assertTrue(h.waitFor(20000, DbxAuth::isLinked));
            // The stored user id must equal the test server's account id.
            assertEquals(h.server.accountId, DbxAuth.getUserId());
            assertTrue(h.server.requests.contains("oauth2/token authorization_code"));
            assertTrue(h.waitFor(5000, () -> "tester@example.com".equals(DbxHost.text(h.host.top().getWindow().getDecorView(), R.id.tvProfileEmail))));
            assertEquals("Local Tester", DbxHost.text(h.host.top().getWindow().getDecorView(), R.id.tvProfileName));
            assertEquals("Dropbox", a.getCloudStorageName());

            h.click(a.findViewById(R.id.ivPortraitProfile));  // log out
            // btnok confirms the log-out dialog that the profile picture opened.
            h.click(h.dialog().findViewById(R.id.btnok));
            assertFalse(DbxAuth.isLinked());
            // Log-out removes the stored credential key rather than leaving it holding an old
            // value.
            assertNull(DbxAuth.getPreferences().getString("DROPBOX_CREDENTIAL", null));
            // Only the revoke request is waited for; the local state above is checked at once.
            assertTrue(h.waitFor(5000, () -> h.server.requests.stream().anyMatch(r -> r.startsWith("auth/token/revoke"))));
            assertNotEquals("Dropbox", a.getCloudStorageName());
        }
    }

    /** A stored credential the server no longer honours (revoked elsewhere): the start signs the account out, no crash. */
    @Test
    public void revokedCredentialSignsOutAtStart() throws Exception {
        try (DbxHost h = new DbxHost()) {
            // The credential's expiry is 0L, already past, so the refresh token is needed before
            // any call. commit writes both keys before the boot reads them.
            DbxAuth.getPreferences().edit().putString("DROPBOX_CREDENTIAL",
                    new com.dropbox.core.oauth.DbxCredential("sl.old", 0L, "revoked-token", kr.co.obbelix.udlink.util.Utils.getDropboxAppKey()).toString())
                    .putString("DROPBOX_USERID", h.server.accountId).commit();
            ContainerActivity a = h.boot(R.id.navigation_item_cloud);
            assertTrue(h.waitFor(5000, () -> !DbxAuth.isLinked()));
            // The refresh is attempted, and its refusal leaves the account unlinked.
            assertTrue(h.server.requests.contains("oauth2/token refresh_token"));
            assertFalse(h.server.requests.stream().anyMatch(r -> r.startsWith("users/")));    // no call went through
            assertNotEquals("Dropbox", a.getCloudStorageName());
        }
    }
}
