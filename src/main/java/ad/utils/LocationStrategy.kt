/*
 * All state sits in the companion, so every instance and listener shares one location and one
 * city. A LocationListener overwrites the location on each fix, then looks up the city. When run
 * as a TimerTask, it removes itself from the LocationManager.
 */
package ad.utils

import ad.AdViewFactory
import android.content.Context
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import java.util.TimerTask

/**
 * The device's last location and city, for the ad requests and reports. [updateLocation] asks the
 * enabled providers for updates; each listener ends its updates 30 s later.
 */
class LocationStrategy private constructor() {
    companion object {
        private val instance = LocationStrategy()
        private var location: Location? = null
        private var city = ""
        var networkListener: LocationListener? = null
        var gpsListener: LocationListener? = null

        val locationManager: LocationManager
            get() = AdViewFactory.getContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

        val isNetworkEnabled get() = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        val isGpsEnabled get() = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

        fun getInstance() = instance

        fun cityName() = city
    }

    fun lastLocation() = location

    /**
     * Longitude comes first, then latitude, as in "116.4,39.9". The text "null" is returned while
     * no fix has arrived.
     */
    fun locationInfo() = location?.let { "${it.longitude},${it.latitude}" } ?: "null"

    class LocationListener : TimerTask(), android.location.LocationListener {
        override fun onLocationChanged(l: Location) {
            location = l
            // The Geocoder lookup may throw or find nothing; the city then keeps its earlier
            // value, which starts as "".
            runCatching {
                Geocoder(AdViewFactory.getContext()).getFromLocation(l.latitude, l.longitude, 1)
                    ?.firstOrNull()?.locality?.let { city = it }
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}

        /**
         * This stops only this listener's updates; the other provider's listener keeps running.
         */
        override fun run() {
            locationManager.removeUpdates(this)
        }
    }
}
