package com.selterex.app.ui.standings

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A plain holder for a row inflated from [layoutRes] into [parent]; it keeps the adapter that made
 * it, and the row view does its own binding.
 */
class ItemViewHolder(
    val adapter: RecyclerView.Adapter<*>,
    @LayoutRes val layoutRes: Int,
    val parent: ViewGroup,
    itemView: View
) : RecyclerView.ViewHolder(itemView)
