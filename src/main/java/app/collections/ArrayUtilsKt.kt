/*
 * Array search helpers: contains succeeds when indexOf, a front-to-back scan, finds a match.
 */
package app.collections

operator fun <T> Array<out T>.contains(element: T): Boolean {
    return indexOf(element) >= 0
}

fun <T> Array<out T>.indexOf(element: T): Int {
    // A null element is matched only against null items; otherwise the first equal item's index
    // wins, e.g. 5 in [3,5,5] gives 1.
    if (element == null) {
        this.forEachIndexed { index, item ->
            if (item == null) {
                return index
            }
        }
    } else {
        this.forEachIndexed { index, item ->
            if (element == item) {
                return index
            }
        }
    }
    return -1
}
