package ad.load

/** How long a waterfall level waits for its ad, in ms. */
fun getDelay(sspName: String): Long = 3000L
