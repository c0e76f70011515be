package ad

import ad.preload.BaseAdProducer

/** Producers of ad types the pool does not name itself: none here. */
object AdProducerFactory {
    fun createProducer(adtype: Int): BaseAdProducer? = null
}
