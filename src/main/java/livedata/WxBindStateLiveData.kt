package livedata

import androidx.lifecycle.MutableLiveData
import data.UserInfoEntity

/** The outcome of binding a WeChat account. */
object WxBindStateLiveData : MutableLiveData<UserInfoEntity>()
