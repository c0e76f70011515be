package selviria.ad.util

/** The ad views' log: the app's log. */
typealias Logger = com.zm.common.util.LogUtils
