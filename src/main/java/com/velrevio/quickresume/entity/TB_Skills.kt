/*
 * Adds nothing to TB_Parent; it only gives those inherited fields a distinct type.
 */
package com.velrevio.quickresume.entity

class TB_Skills : TB_Parent()
