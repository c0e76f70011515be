/*
 * Starts location updates from the network and GPS providers of LocationStrategy, each only if
 * enabled, delivered on the main looper. Each listener is also scheduled once, 30 seconds later,
 * on one shared non-daemon Timer.
 */
package ad.utils

import android.annotation.SuppressLint
import android.location.LocationManager
import android.os.Looper
import java.util.Timer

@SuppressLint("MissingPermission")
internal fun updateLocation() = with(LocationStrategy) {
    val timer = Timer(false)
    if (isNetworkEnabled) {
        networkListener = LocationStrategy.LocationListener()
        // Asks for updates every 1000 ms with a 0 m minimum distance, so fixes come even without
        // movement.
        locationManager.requestLocationUpdates(
                LocationManager.NETWORK_PROVIDER, 1000, 0f,
                networkListener, Looper.getMainLooper())
        timer.schedule(networkListener, 30000)
    }
    if (isGpsEnabled) {
        gpsListener = LocationStrategy.LocationListener()
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 1000, 0f,
                gpsListener, Looper.getMainLooper())
        timer.schedule(gpsListener, 30000)
    }
}
