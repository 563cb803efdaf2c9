package com.selnotix.connect.utils.ui.sectioned.verified

import com.selnotix.connect.utils.ui.sectioned.SectionedAdapter

/**
 * The sections of the connections ready for a transfer, where one account at a time is chosen.
 */
class VerifiedSectionedRecyclerViewAdapter : SectionedAdapter()
