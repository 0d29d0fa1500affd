package utils

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/** Inflates the layout with this group as its parent, not attached (a RecyclerView row's view). */
fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View =
    LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)
