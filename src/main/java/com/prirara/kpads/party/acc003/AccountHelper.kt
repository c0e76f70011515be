/*
 * Holds the same three mutable account values with a different type and authority string.
 */
package com.prirara.kpads.party.acc003

class AccountHelper {

    companion object {
        var accountType: String = "com.mx.morefitwalk.sync003"
        var accountName: String = "数据同步"
        var accountAuthority: String = "com.mx.morefitwalk.sync003"
    }
}
