/*
 * Holds one ad slot's settings and creative fields; ZKRewardVideo downloads main_video_1 and
 * passes the whole slot on as Gson JSON.
 */
package ad.zhike

data class ZKAdSlot(
    val codeId: String,
    var sspName: String = "",
    var strategyId: Int = 0,
    val main_close_button_click_rate: Double,
    val main_comments: Int,
    val main_download: Int,
    val main_img_1: String,
    val main_img_2: String,
    val main_install_package_url_1: String,
    val main_isshow: Int,
    val main_star_level: Int,
    val main_title_1: String,
    val main_title_2: String,
    val main_video_1: String,
    val main_button_scheme: String?
)
