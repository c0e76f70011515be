package configs

import com.zm.common.BaseApplication
import com.zm.sport_zy.R

/** The app's H5 pages, under the setting h5_base_url (res/values/web.xml). */
object H5 {
    val H5_BASE_URL: String
        get() = BaseApplication.app.getString(R.string.h5_base_url)

    val H5_HEALTH_PHB: String
        get() = H5_BASE_URL + "health/phb"
}
