/*
 * Extends TB_Parent with nullable company, email, person name and phone strings.
 */
package com.velrevio.quickresume.entity

class TB_Preference : TB_Parent() {
    var ZCOMPANYNAME: String? = null
    var ZEMAIL1: String? = null
    var ZPERSONNAME: String? = null
    var ZPHONE: String? = null
}
