/*
 * Hosts the number-pad navigation graph for a transfer. onCreate reads the launch extras into
 * fields, then passes them under the same keys as the graph's start arguments. The activity
 * listens for FragmentResult closure, which marks it as finished with a result. onDestroy uses
 * that flag to decide whether to report onUiDismissed to Dapi.transferListener.
 */
package com.selnotix.connect.components.autoflow.numpad.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.selnotix.connect.R
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.data.models.DapiBeneficiary
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.mfa.ui.fragments.FragmentResult

class DapiNumPadActivity : AppCompatActivity(), FragmentResult.Companion.ResultClosureListener {

    /**
     * Resolved on first use, which is in setNavigationGraph after setContentView has inflated the
     * layout holding the nav host, so the lookup can find it.
     */
    private val navController: NavController by lazy {
        Navigation.findNavController(
            this,
            R.id.numpad_nav_host_fragment,
        )
    }

    private var remark: String? = null
    private var account: Accounts.DapiAccount? = null
    private var beneficiary: DapiBeneficiary? = null
    private var connection: InternalDapiConnection? = null
    /**
     * Set only by onClosed, so onDestroy can tell a result-driven finish from a plain dismissal.
     */
    private var isDismissedOnResult: Boolean = false
    private var isAccountsActivityInBackStack: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dapi_num_pad)
        // Paired with the removal in onDestroy, so a finished activity stops receiving closure
        // callbacks.
        FragmentResult.addResultClosureListener(this)
        // Must run before setNavigationGraph, because the start arguments are built from the
        // fields this fills.
        applyExtras()
        setNavigationGraph()
    }

    private fun setNavigationGraph() {
        val extras: Bundle = Bundle().apply {
            putString("REMARK", remark)
            putSerializable("ACCOUNT", account)
            putSerializable("BENEFICIARY", beneficiary)
            putSerializable("DAPI_CONNECTION", connection)
        }
        // The bundle becomes the start destination's arguments, using the same keys the intent
        // extras were read with.
        navController.setGraph(R.navigation.numpad_nav_graph, extras)
    }

    private fun applyExtras() {
        intent?.let {
            account = it.getSerializableExtra("ACCOUNT") as Accounts.DapiAccount
            beneficiary = it.getSerializableExtra("BENEFICIARY") as DapiBeneficiary
            connection = it.getSerializableExtra("DAPI_CONNECTION") as InternalDapiConnection
            remark = it.getStringExtra("REMARK")
            // Defaults to false when the extra is absent, which leaves onDestroy free to report a
            // dismissal.
            isAccountsActivityInBackStack =
                it.getBooleanExtra("IS_ACCOUNTS_ACTIVITY_IN_BACK_STACK", false)
        }
    }

    override fun onClosed() {
        isDismissedOnResult = true
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // onUiDismissed is reported only when closed without a result and not launched with the
        // accounts activity in the back stack; a configuration change closes nothing.
        if (isDismissedOnResult.not() && isAccountsActivityInBackStack.not() && isChangingConfigurations.not())
            Dapi.transferListener?.onUiDismissed()
        FragmentResult.removeResultClosureListener(this)
    }
}
