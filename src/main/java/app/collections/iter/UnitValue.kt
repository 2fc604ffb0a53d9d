/*
 * Declares a singleton object with no members or state.
 */
package app.collections.iter

object UnitValue
