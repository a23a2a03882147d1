package cymenia

enum class TriggerMode {
    SCROLL,
    VISIBILITY;

    /**
     * Lower-cases the names, so SCROLL prints as "scroll".
     */
    override fun toString(): String = super.toString().lowercase()
}
