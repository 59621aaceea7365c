// Stand-in for Google Play's fused location provider (LocationServices.getFusedLocationProviderClient), a device
// service that isn't rebuilt here. Its client answers getCurrentLocation, the one call the app makes, from the
// device's own location: the last known GPS fix, else the network one, that a test sets on the application's location
// manager (null when there is none, as a phone without a fix answers). Any other call on the client is refused.
// A Robolectric shadow, applied with @Config(shadows = FusedLocationStandIn.class).
package qa.tab.walkietalkie.stubs;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;
import java.lang.reflect.Proxy;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationServices.class)
public class FusedLocationStandIn {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        // The application's: Robolectric keeps a fix on the location manager instance that it was set on.
        LocationManager locations = context.getApplicationContext().getSystemService(LocationManager.class);
        return (FusedLocationProviderClient) Proxy.newProxyInstance(
                FusedLocationProviderClient.class.getClassLoader(),
                new Class<?>[] {FusedLocationProviderClient.class},
                (proxy, method, args) -> {
                    if (!method.getName().equals("getCurrentLocation")) {
                        throw new UnsupportedOperationException(method.getName() + " is not in the stand-in");
                    }
                    Location fix = locations.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    return Tasks.forResult(fix != null ? fix : locations.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
                });
    }
}
