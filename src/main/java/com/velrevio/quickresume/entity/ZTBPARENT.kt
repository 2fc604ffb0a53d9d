/*
 * Plain mutable holder for one record, with no methods and no constructor parameters, so callers
 * create an empty instance and then assign each public var one by one. Text fields start as null
 * and numeric fields start as 0, so a number that was never assigned reads the same as a stored
 * zero.
 */
package com.velrevio.quickresume.entity

class ZTBPARENT {
    var ZPHOTONO: String? = null
    var ZADDRESS: String? = null
    var ZAPT: String? = null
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
    var ZBIRTHDATE: String? = null
    var ZCITY: String? = null
    var ZCITY1: String? = null
    var ZCOMPANY: String? = null
    var ZCOMPANYNAME: String? = null
    var ZCOUNTRY: String? = null
    var ZCOUNTRY1: String? = null
    var ZCURENTJOB: String? = null
    var ZDATE: String? = null
    var ZDEGREE: String? = null
    /**
     * Defaults to 0, so records that never get an order assigned all tie on this field.
     */
    var ZDISPLAYORDER: Int = 0
    var ZEMAIL: String? = null
    var ZEMAIL1: String? = null
    var ZENABLE: Int = 0
    var ZENDDATE: String? = null
    var ZEND: String? = null
    var ZFAX: String? = null
    var ZFIRSTNAME: String? = null
    var ZFIRSTNAME1: String? = null
    var ZLANGUAGENAME: String? = null
    var ZLASTENAME: String? = null
    var ZLASTNAME: String? = null
    var ZLOCATION: String? = null
    var ZMAJOR: String? = null
    var ZNAME: String? = null
    var ZPERSONNAME: String? = null
    var ZPHONE: String? = null
    var ZPHOTO: String? = null
    var ZPOSITION: String? = null
    var ZPROFICIENCY: String? = null
    var ZREL_ALLMODULE: Int = 0
    var ZSCHOOL: String? = null
    var ZSTARTDATE: String? = null
    var ZSTART: String? = null
    var ZSTATE1: String? = null
    var ZSTATE: String? = null
    var ZSTREETADDRESS: String? = null
    var ZSTRING: String? = null
    var ZWORKTIME: String? = null
    var ZZIP: String? = null
    var ZZIP1: String? = null
    var Z_ENT: Int = 0
    var Z_OPT: Int = 0
    /**
     * Z_ENT, Z_OPT and Z_PK are plain Ints starting at 0, and nothing here keeps them unique or in
     * sync.
     */
    var Z_PK: Int = 0
    /**
     * The three sort dates are Longs, while ZBIRTHDATE, ZSTARTDATE and ZENDDATE are Strings, so
     * only these compare as numbers.
     */
    var ZSORTDATE: Long = 0
    var ZSORTDATE1: Long = 0
    var ZSORTDATE2: Long = 0

}
