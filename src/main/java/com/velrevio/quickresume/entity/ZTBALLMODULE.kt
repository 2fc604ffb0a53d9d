/*
 * Flat mutable record that repeats TB_Parent's key, attribute and display order fields without
 * inheriting them, and adds further Int and String columns; every Int defaults to 0 and every
 * String to null.
 */
package com.velrevio.quickresume.entity

class ZTBALLMODULE {
    var Z_PK: Int = 0
    var ZATTRIBUTE: String? = null
    var ZATTRIBUTE1: String? = null
    var ZATTRIBUTE2: String? = null
    var ZATTRIBUTE3: String? = null
    var ZATTRIBUTE4: String? = null
    var ZATTRIBUTE5: String? = null
    var ZATTRIBUTE6: String? = null
    var ZATTRIBUTE7: String? = null
    var ZATTRIBUTE8: String? = null
    var ZATTRIBUTE9: String? = null
    var ZCONTENT: Int = 0
    var ZCONTROLLERNAME: String? = null
    var ZDISPLAYORDER: Int = 0
    var ZDIY: Int = 0
    var Z_ENT: Int = 0
    var ZHIDDEN: Int = 0
    var ZIMAGE: String? = null
    var ZNAME: String? = null
    var ZNO: Int = 0
    var Z_OPT: Int = 0
    var ZREL_RESUME: Int = 0
}
