/*
 * Exposes the internal array iterator through the public read-only Iterator type.
 */
package app.collections.iter

fun <T> iterator(array: Array<T>): Iterator<T> = ArrayIterator(array)
