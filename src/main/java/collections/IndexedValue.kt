package collections

/**
 * Pairs a [value] with its [index].
 */
public data class IndexedValue<out T>(

    /** The index of the value. */
    public val index: Int,
    /** The value. */
    public val value: T
)
