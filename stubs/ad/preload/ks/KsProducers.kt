/* Stand-in: the Kuaishou ad network's preload, which can't be had here: the base preload only (BaseAdProducer). */
package ad.preload.ks

import ad.preload.BaseAdProducer

class KsAdProducer : BaseAdProducer()

class KsDrawProducer : BaseAdProducer()

class KsInterstitialProducer : BaseAdProducer()

class KsRewardVideoProducer : BaseAdProducer()

class KsTemplateProducer : BaseAdProducer()
