/*
 * Extends TB_Parent with nullable degree, major, school and date strings plus a Long sort date.
 */
package com.velrevio.quickresume.entity

class TB_Education : TB_Parent() {
    var ZDEGREE: String? = null
    var ZENDDATE: String? = null
    var ZMAJOR: String? = null
    var ZSCHOOL: String? = null
    var ZSORTDATE: Long = 0
    var ZSTARTDATE: String? = null
}
