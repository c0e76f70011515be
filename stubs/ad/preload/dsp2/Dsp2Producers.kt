/* Stand-in: the dsp2 ad SDK's preload, which can't be had here: the base preload only (BaseAdProducer). */
package ad.preload.dsp2

import ad.preload.BaseAdProducer

class Dsp2AdProducer : BaseAdProducer()

class Dsp2IconProducer : BaseAdProducer()

class Dsp2InterstitialProducer : BaseAdProducer()

class Dsp2RewardVideoProducer : BaseAdProducer()
