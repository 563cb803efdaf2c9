/*
 * Runs the bank-accounts step of a transfer: it reads the beneficiary, amount and remark from the
 * launching intent and passes them as start arguments to the accounts navigation graph, then asks
 * the view model for connections. Payment results arrive through paymentLiveData, where success or
 * a non-cancel error opens the result screen and hides the loading card. The activity registers as
 * a FragmentResult closure listener in onCreate and unregisters in onDestroy, and onClosed sets a
 * flag that onDestroy reads before reporting a dismissal.
 */
package com.selnotix.connect.components.autoflow.accounts.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.selnotix.connect.R
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.models.DapiBeneficiary
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.di.DapiKoinComponent
import com.selnotix.connect.mfa.ui.fragments.FragmentResult
import com.selnotix.connect.utils.hide
import com.selnotix.connect.utils.resource.Resource
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class DapiAccountsActivity : AppCompatActivity(), DapiKoinComponent, FragmentResult.Companion.ResultClosureListener {

    /**
     * Lazy because the nav host only exists after setContentView has run in onCreate.
     */
    private val navController: NavController by lazy {
        Navigation.findNavController(this, R.id.accounts_nav_host_fragment)
    }
    private val mViewModel by viewModel<DapiAccountsViewModel> {
        parametersOf(application)
    }

    private var remark: String? = null
    private var amount: Double = 0.0
    private lateinit var beneficiary: DapiBeneficiary
    private var isDismissedOnResult = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dapi_accounts)
        FragmentResult.addResultClosureListener(this)

        // Must run before setNavigationGraph, which reads the lateinit beneficiary and would throw
        // if it were not yet assigned.
        applyExtras()
        setNavigationGraph()
        registerPaymentListener()
        mViewModel.getConnections()
    }

    private fun registerPaymentListener() {
        mViewModel.paymentLiveData.observe(this) {
            when (it.status) {
                Resource.ResourceStatus.SUCCESS -> {
                    showSuccess()
                    endLoading()
                }

                Resource.ResourceStatus.ERROR -> {
                    // A user cancellation only hides the loading card and shows no result screen.
                    if (it.dapiError?.type != "USER_CANCELLED")
                        showError(it.dapiError)
                    endLoading()
                }

                else -> {
                }
            }
        }
    }

    private fun setNavigationGraph() {
        val bundle = Bundle().apply {
            putString("REMARK", remark)
            putSerializable("BENEFICIARY", beneficiary)
            putDouble("AMOUNT", amount)
        }
        navController.setGraph(R.navigation.accounts_nav_graph, bundle)
    }

    private fun applyExtras() {
        intent.apply {
            // The cast to a non-null type throws if the intent has no BENEFICIARY extra.
            beneficiary = getSerializableExtra("BENEFICIARY") as DapiBeneficiary
            amount = getDoubleExtra("AMOUNT", 0.0)
            remark = getStringExtra("REMARK")
        }
    }

    private fun endLoading() {
        findViewById<CardView>(R.id.cvAccountsLoading).hide()
    }

    private fun showError(error: DapiError?) {
        val bundle = Bundle()
        // The result fragment receives the error under DAPI_ERROR, which may be null.
        bundle.putSerializable("DAPI_ERROR", error)
        navController.navigate(R.id.fragmentResult, bundle)
    }

    private fun showSuccess() {
        // An empty bundle, with no DAPI_ERROR key, is how the result fragment is opened for
        // success.
        val bundle = Bundle()
        navController.navigate(R.id.fragmentResult, bundle)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The dismissal callback fires only when the activity is destroyed without onClosed, so
        // closing from the result screen, or a configuration change, is not reported as a dismissal.
        if (!isDismissedOnResult && !isChangingConfigurations)
            Dapi.transferListener?.onUiDismissed()
        FragmentResult.removeResultClosureListener(this)
    }

    override fun onClosed() {
        // Set before finish so the following onDestroy skips onUiDismissed.
        isDismissedOnResult = true
        finish()
    }
}
