package collections

/**
 * Iterator that returns values from the underlying [iterator] and their indices.
 */
class IndexingIterator<out T>(private val iterator: Iterator<T>) : Iterator<IndexedValue<T>> {
    private var index = 0

    override fun hasNext(): Boolean = iterator.hasNext()

    override fun next(): IndexedValue<T> {
        // The index is taken before the underlying next(), so a next() that throws still advances
        // it.
        val currentIndex = index++
        // A negative index means the counter has overflowed.
        if (currentIndex < 0) {
            throw ArithmeticException("Index overflow has happened.")
        }
        return IndexedValue(currentIndex, iterator.next())
    }
}
