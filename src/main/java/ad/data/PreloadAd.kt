package ad.data

/** A preloaded ad in the pool: its config, the time it expires and the network's ad object. */
class PreloadAd {
    var adConfig: AdConfig? = null
    var expiresTime = 0L
    var ad: Any? = null
}
