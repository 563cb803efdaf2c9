package com.selnotix.connect.utils.ui.sectioned.verified

import com.selnotix.connect.utils.ui.sectioned.SectionedAdapter
import com.selnotix.connect.utils.ui.state.HeaderItemsAdapter

/**
 * The sections of the connections ready for a transfer, where one account at a time is chosen.
 */
class VerifiedSectionedRecyclerViewAdapter : SectionedAdapter() {

    /**
     * Takes the section out of the choice: its rows are drawn again from its accounts, which the
     * caller has unchecked. The section itself stays listed.
     */
    fun removeSection(section: HeaderItemsAdapter) =
        notifyItemRangeChanged(getSectionPosition(section), section.getItemCount() + 1)
}
