/*
 * Initializes TTMediationAdSdk with a TTAdConfig built from the caller's app id, app name and
 * debug flag. The debug flag turns on both ad-network test mode and debug logging, and every other
 * option is fixed. Loading the class runs its static block first, so f.c is called before any init
 * call can run.
 */
package selviria.ad.ttm;

import ad.f;

import android.app.Application;

import com.bytedance.msdk.api.TTAdConfig;
import com.bytedance.msdk.api.TTMediationAdSdk;
import com.bytedance.sdk.openadsdk.TTCustomController;

import magic.oaid.b;

public class TTMInit {
    // 类加载时向 ad.f 注册
    static {
        f.c(new c());
    }

    /**
     * The anonymous controller keeps the given Application and passes it to b.b whenever
     * getDevOaid is called, so the value is looked up on each call rather than captured once.
     */
    public static void init(Application application, String appId, String appName, boolean isDebug) {
        //TTMediationAdSdk通过buider的方式build一个TTAdConfig，该对象用于SDK的初始化的配置
        TTMediationAdSdk.initialize(application,
                new TTAdConfig.Builder()
                        .appId(appId)
                        .appName(appName)
                        .openAdnTest(isDebug)
                        .isPanglePaid(false)
                        .openDebugLog(isDebug)//打印聚合框架log信息
                        .usePangleTextureView(true)//使用TextureView控件播放视频
                        .setPangleTitleBarTheme(1)//落地页主题
                        .allowPangleShowNotify(true)//是否允许SDK展示通知栏提示
                        .allowPangleShowPageWhenScreenLock(true)//是否允许锁屏下展示SDK激励视频广告
                        .setPangleDirectDownloadNetworkType(4, 3, 5)//设置下载类广告始终允许弹窗的网络环境
                        .needPangleClearTaskReset()//退出激励视频广告时，杀死激励视频所在进程
                        .customController(new TTCustomController() {

                            @Override
                            public String getDevOaid() {
                                //向SDK提供OAID
                                return b.b(application);
                            }
                        }).build());
    }
}
