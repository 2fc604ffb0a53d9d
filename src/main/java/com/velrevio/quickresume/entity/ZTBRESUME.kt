/*
 * Plain mutable holder for one record with no methods: callers build it empty and assign each var,
 * with text starting as null and numbers as 0.
 */
package com.velrevio.quickresume.entity

class ZTBRESUME {
    var ZPDFSTYLE: Int = 0
    /**
     * Both timestamps are Strings, so any ordering on them compares text.
     */
    var ZCREATTIME: String? = null
    var ZRESUMENAME: String? = null
    var ZPHOTONAME: String? = null
    var ZMODOULECOUNT: Int = 0
    var ZPDFNAME: String? = null
    var ZMODIFIEDTIME: String? = null
    var ZDISPLAYORDER: Int = 0
    var Z_ENT: Int = 0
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
    var Z_PK: Int = 0
    var Z_OPT: Int = 0
}
