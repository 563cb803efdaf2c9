/*
 * Applies a possibly null header-items state to the sectioned adapter, storing it and refreshing
 * in one chained call.
 */
package com.selnotix.connect.utils.ui.state.binder;

import com.selnotix.connect.utils.ui.state.HeaderItemsAdapter;
import com.selnotix.connect.utils.ui.state.SectionedAdapter;

import org.jetbrains.annotations.Nullable;

public final class AdapterSectionedConnectedAccounts extends SectionedAdapter {
    public final void applyState(@Nullable HeaderItemsAdapter state) {
        this.setState(state).refresh();
    }
}
