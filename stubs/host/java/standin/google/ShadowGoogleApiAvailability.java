/*
 * Stand-in for Google Play services being installed on the device (not app code): a Robolectric shadow
 * that reports the services present (SUCCESS), so the sign-in library asks Play services (PlayServices,
 * answered by the host) instead of giving up. Register it in the test's @Config(shadows = ...).
 */
package standin.google;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {
    @Implementation
    public int isGooglePlayServicesAvailable(Context context, int minVersion) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
