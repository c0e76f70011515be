/*
 * Passes the app id and slot id straight to FoxSDK.init, and the static block calls f.c once when
 * the class is first loaded.
 */
package selviria.ad.tuia;

import ad.f;

import android.app.Application;

import androidx.annotation.Keep;

import com.mediamain.android.view.base.FoxSDK;

@Keep
public class TuiaInit {
    // 类加载时向 ad.f 注册
    static {
        f.c(new c());
    }

    public static void init(Application application, String appId, String slotId) {
        FoxSDK.init(application, appId, slotId);
    }
}
