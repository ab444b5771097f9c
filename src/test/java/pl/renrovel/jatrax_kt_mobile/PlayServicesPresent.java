/*
 * Robolectric shadow that makes every GoogleApiAvailability availability check report success, so
 * code that depends on Play services takes its present branch.
 */
package pl.renrovel.jatrax_kt_mobile;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Robolectric shadow: answers as a device with the Play services app installed. */
@Implements(GoogleApiAvailability.class)
public class PlayServicesPresent
{
    @Implementation
    protected int isGooglePlayServicesAvailable(Context context)
    {
        return ConnectionResult.SUCCESS;
    }
}
