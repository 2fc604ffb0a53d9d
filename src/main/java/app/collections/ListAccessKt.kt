/*
 * Returns a list's first element, throwing NoSuchElementException when the list is empty.
 */
package app.collections

public fun <T> List<T>.first(): T {
    if (isEmpty())
        throw NoSuchElementException("List is empty.")
    return this[0]
}
