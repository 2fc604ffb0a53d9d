/*
 * Extends TB_Parent with nullable language name and proficiency strings.
 */
package com.velrevio.quickresume.entity

class TB_Language : TB_Parent() {
    var ZLANGUAGENAME: String? = null
    var ZPROFICIENCY: String? = null
}
