/*
 * Checks the Google sign-in round trip on the cloud page. The login button shows while signed out;
 * after sign-in the drawer shows the account name, the cloud music page shows name and e-mail, and
 * the button hides. Tapping the profile picture and confirming the yes/no dialog signs out, which
 * brings back the button and the drawer's login text. The expected values come from PlayServices
 * and are also read back through GoogleSignIn.getLastSignedInAccount.
 */
package kr.co.obbelix.udlink.cloud;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import kr.co.obbelix.udlink.R;
import kr.co.obbelix.udlink.activity.container.ContainerActivity;
import kr.co.obbelix.udlink.cloud.fragment.CloudMusicFragment;
import standin.drive.ShadowUsbDrive;
import standin.google.PlayServices;
import standin.google.*;

/** Sign in with Google from the cloud page's button, the account in the drawer and on the page, log out. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowUsbDrive.class, ShadowGoogleAuthUtil.class, ShadowGoogleApiAvailability.class, ShadowGoogleSignInClient.class})
public class GoogleSignInTest {
    @Test
    public void signsInFromCloudPageAndLogsOut() throws Exception {
        CloudHost h = new CloudHost();
        ContainerActivity a = h.boot();
        h.openCloud();
        View login = a.findViewById(R.id.btnCloudLogin);
        // Before sign-in the login button must be visible.
        assertTrue(CloudHost.shown(login));
        h.signIn();
        assertEquals(PlayServices.email, GoogleSignIn.getLastSignedInAccount(a).getEmail());
        // the drawer's account, and the cloud page's once the albums are synced
        assertTrue(h.host.runUntil(5000, () -> PlayServices.name.equals(((TextView) a.findViewById(R.id.tvLoginAccountName)).getText().toString())));
        CloudMusicFragment music = h.fragment(CloudMusicFragment.class);
        // The profile fields are read again on every poll until the name appears or 15 s pass.
        assertTrue(h.host.runUntil(15000, () -> PlayServices.name.equals(((TextView) music.getView().findViewById(R.id.tvProfileName)).getText().toString())));
        assertEquals(PlayServices.email, ((TextView) music.getView().findViewById(R.id.tvProfileEmail)).getText().toString());
        assertFalse(CloudHost.shown(login));

        h.click(a.findViewById(R.id.ivPortraitProfile));            // log out
        // The latest dialog must be the YesNoDialog that the profile tap opened.
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(d instanceof kr.co.obbelix.udlink.dialog.YesNoDialog && d.isShowing());
        // Confirming starts the sign-out; the account becomes null only after the looper has run
        // it.
        h.click(d.findViewById(R.id.btnok));
        assertTrue(h.host.runUntil(5000, () -> GoogleSignIn.getLastSignedInAccount(a) == null));
        // The drawer falls back to the account_login text once signed out.
        assertTrue(h.host.runUntil(5000, () -> ((TextView) a.findViewById(R.id.tvLoginAccountName)).getText().toString().equals(a.getString(R.string.account_login))));
        assertTrue(CloudHost.shown(login));
    }
}
