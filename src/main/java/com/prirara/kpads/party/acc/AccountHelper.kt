/*
 * Holds the account type, display name and sync authority as mutable shared values.
 */
package com.prirara.kpads.party.acc

class AccountHelper {

    companion object {
        var accountType: String = "com.mx.morefitwalk.sync002"
        var accountName: String = "数据同步"
        var accountAuthority: String = "com.mx.morefitwalk.sync002"
    }
}
