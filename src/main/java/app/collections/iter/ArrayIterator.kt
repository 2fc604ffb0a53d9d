/*
 * Read-only iterator that walks an array's indexes in order from zero and rejects removal.
 */
package app.collections.iter

internal class ArrayIterator<T>(private val array: Array<T>) : MutableIterator<T> {
    private var index = 0
    override fun hasNext(): Boolean = index < array.size
    override fun next(): T {
        try {
            return array[index++]
        } catch (e: ArrayIndexOutOfBoundsException) {
            // Undo the increment so a failed next leaves the index at the array's size.
            index--
            throw NoSuchElementException(e.message)
        }
    }

    override fun remove() {
        throw UnsupportedOperationException("Operation is not supported for read-only collection")
    }
}
