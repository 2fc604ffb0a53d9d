/*
 * Returns the array typed as Array<Any?>, copying it unless a varargs array already has that exact
 * class.
 */
package app.collections

fun <T> Array<out T>.copyToArrayOfAny(isVarargs: Boolean): Array<*> = when {
    isVarargs && javaClass == Array<Any?>::class.java -> this
    else -> java.util.Arrays.copyOf(this,this.size,Array<Any?>::class.java)
}
