package cylerel.impact.search

/**
 * The "similar to <ticker>" entry of the industry filter: a pseudo industry whose code is the
 * prefix followed by the conid of the contract being swapped ("similar_265598"); the search
 * subscription asks for the companies similar to that contract under it.
 */
object SimilarIndustries {
    private const val PREFIX = "similar_"

    @JvmStatic
    fun similarPrefix(): String = PREFIX

    @JvmStatic
    fun similarCode(conid: Int): String = PREFIX + conid
}
