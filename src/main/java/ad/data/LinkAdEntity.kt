package ad.data

/** A link ad: its main image and the seconds before its close icon shows. */
data class LinkAdEntity(val main_img: MainImg? = null, val count_time: Int? = null) {
    data class MainImg(val url: String? = null, val w: Int? = null, val h: Int? = null)
}
