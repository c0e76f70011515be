package com.zm.sport_zy.fragment

import com.alibaba.android.arouter.facade.service.SerializationService
import com.alibaba.android.arouter.facade.template.ISyringe
import com.alibaba.android.arouter.launcher.ARouter

/**
 * Injects the "h5Url" argument into [ZyWebViewFragment]; without it the field keeps its page.
 */
class `ZyWebViewFragment$$ARouter$$Autowired` : ISyringe {

    private var serializationService: SerializationService? = null

    override fun inject(target: Any) {

        serializationService = ARouter.getInstance().navigation(SerializationService::class.java)

        target as ZyWebViewFragment
        target.h5Url = target.arguments?.getString("h5Url") ?: target.h5Url
    }
}
