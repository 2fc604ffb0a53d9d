/*
 * Open base class whose key, ten generic attribute strings, display order and string field are
 * inherited by every TB_ subclass that extends it.
 */
package com.velrevio.quickresume.entity

open class TB_Parent {
    /**
     * Integer key, left at 0 until assigned.
     */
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
    var ZDISPLAYORDER: Int = 0
    var ZSTRING: String? = null
}
