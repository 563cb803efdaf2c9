package com.selnotix.connect.utils.ui.sectioned

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.selnotix.connect.utils.ui.state.HeaderItemsAdapter
import java.util.UUID

/**
 * Shows its sections one after another in one RecyclerView: each section's header row, then its
 * item rows. Every section gets its own view types, so a row is always bound by the section that
 * created its holder.
 */
open class SectionedAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val sectionMap = LinkedHashMap<String, HeaderItemsAdapter>()

    /**
     * A copy, so the adapter may change while a caller goes through it.
     */
    val sections: Map<String, HeaderItemsAdapter>
        get() = LinkedHashMap(sectionMap)

    fun addSection(section: HeaderItemsAdapter) {
        sectionMap[UUID.randomUUID().toString()] = section
        notifyDataSetChanged()
    }

    fun reset() {
        sectionMap.clear()
        notifyDataSetChanged()
    }

    /**
     * Adapter position of the section's header row, -1 for a section that isn't here.
     */
    fun getSectionPosition(section: HeaderItemsAdapter): Int {
        var position = 0
        sectionMap.values.forEach {
            if (it == section) return position
            position += it.getItemCount() + 1
        }
        return -1
    }

    /**
     * Hands the section index, the section and the position within it (-1 for the header row).
     */
    private fun <T> atPosition(position: Int, action: (index: Int, section: HeaderItemsAdapter, itemPosition: Int) -> T): T {
        var start = 0
        sectionMap.values.forEachIndexed { index, section ->
            val end = start + section.getItemCount() + 1
            if (position < end) return action(index, section, position - start - 1)
            start = end
        }
        throw IndexOutOfBoundsException("Invalid position $position")
    }

    override fun getItemCount() = sectionMap.values.sumOf { it.getItemCount() + 1 }

    // Even types are header rows, odd types item rows, of the section at type / 2
    override fun getItemViewType(position: Int) =
        atPosition(position) { index, _, itemPosition -> index * 2 + if (itemPosition < 0) 0 else 1 }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val section = sectionMap.values.elementAt(viewType / 2)
        val isHeader = viewType % 2 == 0
        val layoutId = if (isHeader) section.layouts.headerLayoutId else section.layouts.itemLayoutId
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return if (isHeader) section.onCreateHeaderViewHolder(view) else section.onCreateConnectedViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
        atPosition(position) { _, section, itemPosition ->
            if (itemPosition < 0) section.onBindHeaderViewHolder(holder) else section.onBindViewHolder(holder, itemPosition)
        }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        sectionMap.values.elementAtOrNull(holder.itemViewType / 2)?.onViewRecycled(holder)
    }
}
