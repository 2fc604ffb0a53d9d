/*
 * Extends TB_Parent with nullable date and name strings and a Long sort value.
 */
package com.velrevio.quickresume.entity

class TB_Awards : TB_Parent() {
    var ZDATE: String? = null
    var ZNAME: String? = null
    var ZSORTDATE2: Long = 0
}
