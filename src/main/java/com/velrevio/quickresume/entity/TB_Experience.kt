/*
 * Standalone mutable record of nullable strings plus a Long sort date; unlike its siblings it does
 * not extend TB_Parent.
 */
package com.velrevio.quickresume.entity

class TB_Experience {
    var ZCOMPANY: String? = null
    var ZCURENTJOB: String? = null
    var ZEND: String? = null
    var ZLOCATION: String? = null
    var ZPOSITION: String? = null
    var ZSORTDATE: Long = 0
    var ZSTART: String? = null
    var ZWORKTIME: String? = null
}
