/*
 * A dialog that shows a title and a single-choice list of OptionItem rows. Each row is inflated as
 * a RadioButton that takes the item's label and isSelected state. Clicking a row passes the item's
 * value to the SelectListener and closes the dialog, so one choice is reported per opening.
 */
package com.selterex.app.ui.fragments.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import android.widget.RadioButton
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selterex.app.ui.OptionItem
import com.sports.scores.football.schedule.kansas_city.chiefs.R

class SelectDialogFragment(
    @StringRes private val titleResId: Int,
    val items: List<OptionItem>,
    context: Context,
    val listener: SelectListener
) : Dialog(context) {

    interface SelectListener {
        fun onSelect(value: Any)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requestWindowFeature must run before setContentView; once content is added the platform
        // throws instead of removing the title bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.fragment_dialog_select)

        // The non-null assertion throws if the layout has no view with this id.
        findViewById<AppCompatTextView>(R.id.title)!!.setText(titleResId)

        findViewById<RecyclerView>(R.id.list)!!.let { list ->
            list.layoutManager = LinearLayoutManager(context)
            list.adapter = ListAdapter()
        }
    }

    inner class ListAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The count and each bind read the items list directly, so the adapter has no copy of its
         * own.
         */
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(
                        R.layout.view_select_item,
                        parent,
                        false
                    )
            ) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]

            (holder.itemView as? RadioButton)?.let {
                it.text = item.label
                it.isChecked = item.isSelected
                // The click listener is set again on every bind, so a recycled row reports the
                // item now bound at its position, not an earlier one.
                it.setOnClickListener {
                    listener.onSelect(item.value)
                    dismiss()
                }
            }
        }
    }
}
