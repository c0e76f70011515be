package data

/** A cloud-control dialog as the server lists it: the image it shows. */
data class YunKongDialogEntity(val img_url: String = "")
