/*
 * One ad load's outcome: the loaded ad, or an error code with its message.
 */
package selviria.ad.data

interface AdLoadCallback {
    fun onSuccess(result: AdBean)

    fun onError(errCode: Int, msg: String)
}
