/* Stand-in: the direct (zhike) reward video's preload; its player is not in this build (other-versions/ad/zhike): the base preload only (BaseAdProducer). */
package ad.preload

class ZkRewardVideoProducer : BaseAdProducer()
