/*
 * Hosts the auto-flow payment screens. It reads the launch extras, passes them on as start
 * arguments of the navigation graph, and builds a view model from the client user id and
 * configurations. The activity registers itself with AutoFlowClient as the finish listener, so a
 * finish callback closes it. A nested observer watches the view model's transfer results. On
 * success, or on an error that is not a user cancellation, it opens the result fragment, and it
 * hides the number-pad loading card in both cases.
 */
package com.selnotix.connect.components.autoflow.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.selnotix.connect.R
import com.selnotix.connect.callbacks.AutoFlowClient
import com.selnotix.connect.callbacks.AutoFlowClient.AutoFlowFinishListener
import com.selnotix.connect.data.endpoint_models.CreateTransfer
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.utils.hide
import com.selnotix.connect.utils.resource.Resource
import com.selnotix.connect.utils.resource.Resource.ResourceStatus

internal class DapiAutoFlowActivity : AppCompatActivity(), AutoFlowFinishListener {

    /**
     * Resolved lazily so the lookup first runs after setContentView has inflated the layout that
     * holds the nav host.
     */
    private val navController: NavController by lazy {
        Navigation.findNavController(this, R.id.payment_nav_host_fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dapi_autoflow)

        AutoFlowClient.setFinishListener(this)

        // Missing numeric extras fall back to defaults: an amount of 0, a maximum of 10000 and a
        // minimum of 0.
        val accountId = intent.getStringExtra("ACCOUNT_ID")
        val amount = intent.getIntExtra("AMOUNT", 0)
        val maxAmount = intent.getIntExtra("MAX_AMOUNT", 10000)
        val minAmount = intent.getIntExtra("MIN_AMOUNT", 0)
        // The CONFIG extra must be present, because a missing value makes this cast to a non-null
        // type throw.
        val configurations =
            intent.getSerializableExtra("CONFIG") as DapiConfigurations
        val clientUserId: String? = intent.getStringExtra("CLIENT_USER_ID")

        // The extras are copied under the same keys, so the graph's start destination reads
        // exactly what the launcher sent.
        val bundle = Bundle()
        bundle.putString("ACCOUNT_ID", accountId)
        bundle.putInt("AMOUNT", amount)
        bundle.putInt("MAX_AMOUNT", maxAmount)
        bundle.putInt("MIN_AMOUNT", minAmount)
        bundle.putSerializable("CONFIG", configurations)
        bundle.putString("CLIENT_USER_ID", clientUserId)
        navController.setGraph(R.navigation.autoflow_nav_graph, bundle)

        // CLIENT_USER_ID must be supplied, because the non-null assertion throws on a missing
        // extra.
        val viewModel = ViewModelProvider(
            this, AutoflowViewModelFactory(
                application,
                clientUserId!!,
                configurations
            )
        ).get(
            AutoflowViewModel::class.java
        )
        // The observer is attached with this activity as lifecycle owner before loading starts, so
        // results are delivered only while the activity is active.
        viewModel.transferEvent.observe(this, ResultObserver(this))
        viewModel.loadConnections()

    }

    /**
     * Called through AutoFlowClient's finish listener, so code outside this screen can close it.
     */
    override fun onFinish() {
        this.finish()
    }

    private fun hideNumPadLoading() {
        val loading = findViewById<CardView>(R.id.cvNumPadLoading)
        loading.hide()
    }

    /**
     * Success and error both open fragmentResult, and the argument key tells them apart. The error
     * may be null.
     */
    private fun navigateToError(error: DapiError?) {
        val bundle = Bundle()
        bundle.putSerializable("DAPI_ERROR", error)
        navController.navigate(R.id.fragmentResult, bundle)
    }

    private fun navigateToSuccess(successMessage: String) {
        val bundle = Bundle()
        bundle.putString("PAYMENT_SUCCESS", successMessage)
        navController.navigate(R.id.fragmentResult, bundle)
    }

    private class ResultObserver(private val activity: DapiAutoFlowActivity) :
        Observer<Resource<CreateTransfer>> {

        override fun onChanged(response: Resource<CreateTransfer>) {

            // Statuses other than SUCCESS and ERROR leave the screen unchanged.
            when (response.status) {
                ResourceStatus.SUCCESS -> {
                    activity.navigateToSuccess("Your transfer has been successful")
                    activity.hideNumPadLoading()
                }

                // A null dapiError is not equal to USER_CANCELLED, so it still opens the error
                // screen, with a null argument.
                ResourceStatus.ERROR -> {
                    // A user cancellation closes the loading without showing an error screen
                    if (response.dapiError?.type != "USER_CANCELLED") {
                        activity.navigateToError(response.dapiError)
                    }
                    activity.hideNumPadLoading()
                }

                else -> {
                }
            }
        }

    }

}
