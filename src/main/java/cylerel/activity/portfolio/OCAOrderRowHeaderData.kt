package cylerel.activity.portfolio

/**
 * One-cancels-all group header: the group id, the legs' order texts (OrderMessageUtils adds each leg) and the group's first row index.
 */
data class OCAOrderRowHeaderData(val ocaGroupId: String,
                                 val ocaLegSymbolList: MutableList<String>,
                                 val minIndex: Int)
