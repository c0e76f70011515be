package configs

import com.zm.common.BaseApplication

object Constants {
    /** No user has signed in: no token is saved. */
    val IS_TOURIST: Boolean
        get() = TokenHelper.getTokenWithoutBearer(BaseApplication.app).isEmpty()

    val PACKAGE_NAME: String
        get() = BaseApplication.app.packageName

    /** The build is not in an app store's review. */
    const val HW_STATE = false

    /** The build has the cloud-control dialogs. */
    const val FLAVOR_YUNKONG = true
}
