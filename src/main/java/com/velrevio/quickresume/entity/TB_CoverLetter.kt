/*
 * Extends TB_Parent with nullable name and address strings and an Int ZENABLE defaulting to zero.
 */
package com.velrevio.quickresume.entity

class TB_CoverLetter : TB_Parent() {
    var ZCITY: String? = null
    var ZCOUNTRY: String? = null
    var ZENABLE = 0
    var ZFIRSTNAME: String? = null
    var ZLASTNAME: String? = null
    var ZSTATE: String? = null
    var ZSTREETADDRESS: String? = null
    var ZZIP: String? = null
}
