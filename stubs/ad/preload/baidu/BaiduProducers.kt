/* Stand-in: the Baidu ad network's preload, which can't be had here: the base preload only (BaseAdProducer). */
package ad.preload.baidu

import ad.preload.BaseAdProducer

class BaiduFeedProducer : BaseAdProducer()

class BaiduInterstitialProducer : BaseAdProducer()
