package com.selnotix.connect.utils.ui.state

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * One section of a SectionedAdapter: a header row followed by getItemCount() item rows, inflated
 * from the layouts given. Item positions passed in are counted within the section, from 0.
 */
abstract class HeaderItemsAdapter(val layouts: ItemLayoutBuilder) {

    abstract fun getItemCount(): Int

    abstract fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int)

    abstract fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder?)

    open fun onViewRecycled(holder: RecyclerView.ViewHolder?) {
    }

    abstract fun onCreateConnectedViewHolder(view: View?): RecyclerView.ViewHolder

    abstract fun onCreateHeaderViewHolder(view: View?): RecyclerView.ViewHolder
}
