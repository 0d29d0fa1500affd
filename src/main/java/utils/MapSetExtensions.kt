package utils

/**
 * Multimap helpers over a map of mutable sets (the order conditions' managers keep their cells per
 * contract this way).
 */

/** Adds [value] to the set of [key], creating the set on first use. */
fun <K, V> MutableMap<K, MutableSet<V>>.addToSet(key: K, value: V) {
    getOrPut(key) { LinkedHashSet() }.add(value)
}

/** Removes the values of [key]'s set that match [predicate]; a set left empty is dropped with its key. */
fun <K, V> MutableMap<K, MutableSet<V>>.removeFromSet(key: K, predicate: (V) -> Boolean) {
    val set = get(key) ?: return
    set.removeAll(predicate)
    if (set.isEmpty()) {
        remove(key)
    }
}
