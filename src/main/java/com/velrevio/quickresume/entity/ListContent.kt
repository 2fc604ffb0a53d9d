/*
 * Holds three mutable strings, all set together by the single constructor; none may be null.
 */
package com.velrevio.quickresume.entity

class ListContent {
    var firstString: String
    var secondString: String
    var thirdString: String

    constructor(firstString: String, secondString: String, thirdString: String) {
        this.firstString = firstString
        this.secondString = secondString
        this.thirdString = thirdString
    }
}
