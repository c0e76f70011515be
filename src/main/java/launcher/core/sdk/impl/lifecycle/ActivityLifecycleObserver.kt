package launcher.core.sdk.impl.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.zm.common.BaseActivity

/** Keeps BaseActivity's current screen: the last app screen created or resumed. */
object ActivityLifecycleObserver : Application.ActivityLifecycleCallbacks {
    /**
     * Counts creation as a resume, so context is set while the screen is still in onCreate.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = onActivityResumed(activity)

    override fun onActivityResumed(activity: Activity) {
        if (activity is BaseActivity) BaseActivity.context = activity
    }

    /**
     * Clears only when the destroyed screen is still current; if A opens B and A is destroyed
     * later, context stays B.
     */
    override fun onActivityDestroyed(activity: Activity) {
        if (BaseActivity.context === activity) BaseActivity.context = null
    }

    /**
     * Pausing or stopping leaves context unchanged, so it can name a screen in the background.
     */
    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
