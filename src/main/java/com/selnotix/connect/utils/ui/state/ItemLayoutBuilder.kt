package com.selnotix.connect.utils.ui.state

import androidx.annotation.LayoutRes

/**
 * The two row layouts of a section: its header row and its item rows.
 */
class ItemLayoutBuilder private constructor(
    @LayoutRes val itemLayoutId: Int,
    @LayoutRes val headerLayoutId: Int
) {

    fun builder() = Builder()

    class Builder {
        private var itemLayoutId = 0
        private var headerLayoutId = 0

        fun itemLayout(@LayoutRes layoutId: Int) = apply { itemLayoutId = layoutId }

        fun headerLayout(@LayoutRes layoutId: Int) = apply { headerLayoutId = layoutId }

        fun build() = ItemLayoutBuilder(itemLayoutId, headerLayoutId)
    }

    companion object {
        val instance = ItemLayoutBuilder(0, 0)
    }
}
