/*
 * Checks Kotlin collection helpers against arrays that hold null and duplicates. It covers search,
 * list building and copying, the array iterator's end and remove behavior, and whether
 * copyToArrayOfAny reuses or copies an array. Each test builds its own small arrays, so the tests
 * share no state.
 */
package app.collections

import app.collections.iter.iterator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 39: the public Kotlin helpers of app.collections. */
class CollectionsTest {

    @Test
    fun helpersBuildSearchAndWalkArraysAndLists() {
        val names = arrayOf("a", null, "b", "a")
        // indexOf returns the first match, so the duplicate at index 3 still gives 0. It finds
        // null by equality, and a missing element gives -1.
        assertEquals(0, names.indexOf("a"))
        assertEquals(1, names.indexOf(null))
        assertTrue("b" in names)
        assertFalse("c" in names)
        assertEquals(-1, arrayOf("a").indexOf(null))

        val list = arrayListOf("x", "y")
        assertEquals(listOf("x", "y"), list)
        assertEquals("x", list.first())
        val source = arrayOf("p", "q")
        val copied = arrayListOf(*source)
        copied[0] = "changed"
        // Spreading copies the elements, so writing into the list leaves the source array
        // unchanged.
        assertEquals("p", source[0])
        assertTrue(arrayListOf<String>().isEmpty())

        val walked = mutableListOf<String?>()
        val it = iterator(names)
        while (it.hasNext()) walked.add(it.next())
        // The iterator yields every element in order, null included.
        assertEquals(names.toList(), walked)
    }

    @Test(expected = NoSuchElementException::class)
    fun firstOfAnEmptyListThrows() {
        emptyList<String>().first()
    }

    @Test
    fun iteratorPastTheEndAndRemoveAreRefused() {
        val it = iterator(arrayOf(1))
        it.next()
        try {
            it.next()
            throw AssertionError("next past the end returned")
        } catch (expected: NoSuchElementException) {
        }
        assertFalse(it.hasNext())
        // The cast reaches remove, which must throw UnsupportedOperationException rather than
        // change the array.
        try {
            (it as MutableIterator<Int>).remove()
            throw AssertionError("remove changed the array")
        } catch (expected: UnsupportedOperationException) {
        }
    }

    @Test
    fun copyToArrayOfAnyCopiesAllButAVarargsArrayOfAny() {
        val anyArray: Array<Any?> = arrayOf("a", 1)
        // With isVarargs true, an Array<Any?> comes back as the same instance; with false, it is
        // copied.
        assertSame(anyArray, anyArray.copyToArrayOfAny(isVarargs = true))
        assertNotSame(anyArray, anyArray.copyToArrayOfAny(isVarargs = false))
        val strings = arrayOf("a", "b")
        val copy = strings.copyToArrayOfAny(isVarargs = true)
        // A String array is copied even with isVarargs true, into an array whose runtime class is
        // Object[], with the same elements.
        assertEquals(Array<Any?>::class.java, copy.javaClass)
        assertArrayEquals(strings, copy)
    }
}
