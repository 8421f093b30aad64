package app.util

/**
 * Ids seen lately, oldest first; [cleanup] forgets the oldest beyond [capacity].
 */
class UniqueIdSet<T>(private val capacity: Int = 1000) {
    private val ids = LinkedHashSet<T>()

    @Synchronized
    fun add(id: T): Boolean = ids.add(id)

    @Synchronized
    fun cleanup() {
        val iterator = ids.iterator()
        while (ids.size > capacity && iterator.hasNext()) {
            iterator.next()
            iterator.remove()
        }
    }
}
