package cylerel.activity.portfolio

/**
 * The leg list is List<*>, so its elements come out typed as Any?.
 */
data class OCAOrderRowHeaderData(val ocaGroupId: String,
                                 val ocaLegSymbolList: List<*>,
                                 val minIndex: Int)
