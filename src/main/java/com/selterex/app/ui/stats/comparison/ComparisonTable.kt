/*
 * Lists ComparisonRows in a vertical RecyclerView and picks a header or data layout for each row
 * by its isHeaderRow flag. When the table sits inside a FrameLayout, attaching it inflates one
 * extra ComparisonHeaderRowView into that parent and keeps it hidden. update then shows this view,
 * bound to the first row, whenever that row is a header row, and hides it otherwise. The adapter
 * reads the rows field by position, so update must swap rows before it notifies the adapter.
 */
package com.selterex.app.ui.stats.comparison

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.extensions.inflate
import com.selterex.app.ui.decorators.MarginTopBottomDecoration
import com.selterex.app.utils.ScreenUtils
import com.selterex.library.base.model.ComparisonRow
import com.sports.scores.football.schedule.kansas_city.chiefs.R
import timber.log.Timber

/**
 * RecyclerView of comparison rows. When the parent is a FrameLayout, a header row is added to it
 * and shown on top while the first row is a header row.
 */
class ComparisonTable : RecyclerView {

    /**
     * Holds the list passed to update, which the adapter reads by position.
     */
    private var rows: List<ComparisonRow> = emptyList()
    /**
     * Holds the extra top header, which stays null unless the table was attached inside a
     * FrameLayout.
     */
    private var headerView: ComparisonHeaderRowView? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // The header is inflated with the FrameLayout parent, once: a table attached again keeps
        // it. With any other parent headerView stays null and every headerView call below does
        // nothing.
        when (val parent = parent) {
            is FrameLayout -> {
                // The header starts as GONE and stays hidden until update finds a header row
                // first.
                headerView = headerView ?: inflate<ComparisonHeaderRowView>(
                        LayoutInflater.from(context),
                        R.layout.view_comparison_header_row,
                        parent
                )?.also { it.visibility = View.GONE }
            }
            else -> Timber.w("ComparisonTable parent isn't a FrameLayout, top header will not be sticky")
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val adapter = ListAdapter()

        layoutManager = LinearLayoutManager(context)
        setAdapter(adapter)
        // The spacing value is converted from 10 dp to pixels for the screen's density.
        addItemDecoration(
                MarginTopBottomDecoration(
                        0,
                        ScreenUtils.Dimens.dpToPx(10)
                )
        )
    }

    fun update(rows: List<ComparisonRow>) {
        this.rows = rows
        adapter?.notifyDataSetChanged()

        // If update runs before the table is attached, headerView is still null and no top header
        // appears until a later update.
        rows.firstOrNull()?.let { row ->
            if (row.isHeaderRow) {
                headerView?.apply {
                    visibility = View.VISIBLE

                    // Passes true for the first row, as the adapter does for position 0, so both
                    // header views bind the first row the same way.
                    this@ComparisonTable.headerView?.bindHeader(rows.first(), true)
                }
            } else {
                headerView?.visibility = View.GONE
            }
        } ?: run {
            // An empty list hides the top header.
            headerView?.visibility = View.GONE
        }
    }

    inner class ListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = rows.size

        override fun getItemViewType(position: Int): Int {
            return if (rows[position].isHeaderRow) 1 else 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val layoutResId = if (viewType == 1) {
                R.layout.view_comparison_header_row
            } else {
                R.layout.view_comparison_row
            }
            val view = LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // Binding is chosen by the class of the inflated root view, so each layout's root must
            // be a ComparisonRowView or a ComparisonHeaderRowView, or the item is left unbound.
            when (holder.itemView) {
                is ComparisonRowView -> {
                    (holder.itemView as ComparisonRowView).bindRow(rows[position])
                }
                is ComparisonHeaderRowView -> {
                    (holder.itemView as ComparisonHeaderRowView).bindHeader(rows[position], position == 0)
                }
            }
        }
    }
}
