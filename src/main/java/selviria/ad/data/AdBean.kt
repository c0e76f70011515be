package selviria.ad.data

/** A loaded ad as the views show it: its content, and what a show or a click does. */
interface AdBean {
    fun imageUrl(): String?

    fun title(): String?

    fun desc(): String?

    fun reportExposure()

    fun reportClick()

    fun openLanding()
}
