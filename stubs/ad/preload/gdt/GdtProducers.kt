/* Stand-in: the GDT ad network's preload, which can't be had here: the base preload only (BaseAdProducer). */
package ad.preload.gdt

import ad.preload.BaseAdProducer

class GdtBannerProducer : BaseAdProducer()

class GdtInterstitialProducer : BaseAdProducer()

class GdtRewardVideoProducer : BaseAdProducer()

class GdtSelfRenderProducer : BaseAdProducer()

class GdtTemplate2Producer : BaseAdProducer()

class GdtTemplateProducer : BaseAdProducer()
