package collections

/**
 * Iterable whose iterator pairs each value from a freshly created iterator with its index.
 */
class IndexingIterable<out T>(private val iteratorFactory: () -> Iterator<T>) : Iterable<IndexedValue<T>>
{
    /**
     * Each call wraps a new underlying iterator, so indices restart at zero.
     */
    override fun iterator(): Iterator<IndexedValue<T>> = IndexingIterator(iteratorFactory.invoke())
}
