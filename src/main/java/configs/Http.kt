package configs

import ad.AdSettings
import com.android.sdk.lib.common.repository.http.HostInterceptor
import com.android.sdk.lib.common.repository.http.okhttp.HttpResponse
import com.android.sdk.lib.common.repository.http.okhttp.KueOkHttp
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zm.common.Kue

/** The app's client of its server (the one server setting); the app's id tells the server which app asks. */
fun getHttp(kue: Kue): KueOkHttp = KueOkHttp().configs {
    baseURL = AdSettings.baseAdApi()
    hostKey = AdSettings.appId()
}.create(listOf(HostInterceptor()))

/** The answer's JSON array as a list of [clazz]; null when the server refused the request. */
fun <T> getArray(res: HttpResponse, clazz: Class<T>): List<T>? =
    if (res.okHttpResponse.isSuccessful) Gson().fromJson(res.data, TypeToken.getParameterized(List::class.java, clazz).type) else null
