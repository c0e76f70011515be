/* Stand-in: the TT (Pangle) ad network's preload, which can't be had here: the base preload only (BaseAdProducer). */
package ad.preload.tt

import ad.preload.BaseAdProducer

class TTAdProducer : BaseAdProducer()

class TTBannerProducer : BaseAdProducer()

class TTDrawProducer : BaseAdProducer()

class TTFullScreenVideoProducer : BaseAdProducer()

class TTInterstitialProducer : BaseAdProducer()

class TTInterstitialV2Producer : BaseAdProducer()

class TTRewardVideoProducer : BaseAdProducer()

class TTTemplateProducer : BaseAdProducer()
