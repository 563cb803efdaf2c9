package com.selnotix.connect.components.autoflow.accounts.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.selnotix.connect.R
import com.selnotix.connect.components.autoflow.accounts.ui.DapiAccountsViewModel
import com.selnotix.connect.components.autoflow.numpad.ui.DapiNumPadActivity
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.endpoint_models.Accounts.DapiAccount
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.models.DapiBeneficiary
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.di.DapiKoinComponent
import com.selnotix.connect.utils.constants.BundleConstants
import com.selnotix.connect.utils.helpers.getMatchedUserSecret
import com.selnotix.connect.utils.hide
import com.selnotix.connect.utils.maskCardNumber
import com.selnotix.connect.utils.resource.Resource.ResourceStatus
import com.selnotix.connect.utils.show
import com.google.gson.Gson
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * Start screen of DapiAccountsActivity: lists the stored connections with their accounts. Picking
 * an account makes the transfer of AMOUNT to BENEFICIARY; its outcome goes to the activity through
 * the view model's paymentLiveData. Without an AMOUNT, picking an account opens the number pad for
 * it over this screen.
 */
internal class FragmentAccounts : Fragment(), DapiKoinComponent {
    private val mViewModel: DapiAccountsViewModel by sharedViewModel()
    private var remark: String? = null
    private var amount: Double = 0.0
    private var beneficiary: DapiBeneficiary? = null
    private val fetchedUserIDs = mutableSetOf<String>()
    /** The account of the transfer under way, null when none is. */
    private var transferAccount: DapiAccount? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
            = inflater.inflate(R.layout.fragment_accounts, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = requireArguments()
        remark = bundle.getString("REMARK")
        amount = bundle.getDouble("AMOUNT")
        beneficiary = bundle.getSerializable("BENEFICIARY") as DapiBeneficiary
        mViewModel.connectionsLiveData.observe(viewLifecycleOwner, {
            showConnections(it.orEmpty())
            // A connection that the Connect screen stored holds no accounts yet: they are fetched and
            // stored, and the stored connections come again.
            it.orEmpty().filter { connection -> connection.isDemo && fetchedUserIDs.add(connection.userID) }.forEach { connection ->
                getMatchedUserSecret(connection, requireActivity().application)?.let { userSecret ->
                    mViewModel.getAccountData(connection, userSecret, false)
                }
            }
        })
        // A failed fetch of a bank's accounts shows on the result screen, as on the AutoFlow list.
        listOf(mViewModel.getAccountDataLiveData, mViewModel.refreshConnectionLiveData).forEach { liveData ->
            liveData.observe(viewLifecycleOwner, {
                if (it.status == ResourceStatus.ERROR)
                    Navigation.findNavController(requireView()).navigate(R.id.fragmentResult, Bundle().apply { putSerializable("DAPI_ERROR", it.dapiError) })
            })
        }
        // Only the result of a transfer made here is handed on, once, so a result that the live
        // data still holds is not handed on again when this screen comes back.
        mViewModel.transferLiveData.observe(viewLifecycleOwner, {
            val fromAccount = transferAccount ?: return@observe
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    transferAccount = null
                    Dapi.transferListener?.onTransferSuccess(it.data!!.first, it.data!!.second, it.data!!.third.reference)
                    mViewModel.paymentLiveData.postSuccess(it.data!!.third)
                }
                ResourceStatus.ERROR -> {
                    transferAccount = null
                    Dapi.transferListener?.onTransferFailure(fromAccount, it.dapiError!!)
                    mViewModel.paymentLiveData.postDapiFailure(it.dapiError!!)
                }
                else -> { }
            }
        })
    }

    private fun showConnections(connections: List<InternalDapiConnection>) {
        val container = requireView().findViewById<LinearLayout>(R.id.llAccounts)
        container.removeAllViews()
        connections.forEach { connection ->
            val header = layoutInflater.inflate(R.layout.item_account_header, container, false)
            header.findViewById<TextView>(R.id.tvBankName).text = connection.fullBankName
            // Update fetches the bank's accounts and balances again; the stored connections then
            // come again.
            header.findViewById<View>(R.id.btnUpdate).setOnClickListener { button ->
                button.hide()
                header.findViewById<View>(R.id.pbAccountsHeader).show()
                getMatchedUserSecret(connection, requireActivity().application)?.let { userSecret ->
                    mViewModel.getAccountData(connection, userSecret, true)
                }
            }
            container.addView(header)
            connection.subAccounts.filter { it.id != null }.forEach { account ->
                val row = layoutInflater.inflate(R.layout.item_account, container, false)
                row.findViewById<TextView>(R.id.tvAccountType).text = account.type?.capitalize()
                row.findViewById<TextView>(R.id.tvAccountNumber).text = maskCardNumber(account.number!!)
                row.findViewById<TextView>(R.id.tvBalanceAndCurrency).text =
                    account.balance?.let { "${it.currency.code} ${it.amount}" }
                row.setOnClickListener { createTransfer(connection, account) }
                container.addView(row)
            }
        }
    }

    private fun createTransfer(connection: InternalDapiConnection, account: AccountsItem) {
        // The pay screens work with the accounts response's type; the stored account has the same
        // JSON fields.
        val fromAccount = Gson().fromJson(Gson().toJson(account), DapiAccount::class.java)
        // Without an AMOUNT (read as 0.0) the number pad asks for it, with this screen behind it.
        if (amount == 0.0) {
            startActivity(Intent(requireContext(), DapiNumPadActivity::class.java)
                .putExtra(BundleConstants.ACCOUNT, fromAccount)
                .putExtra(BundleConstants.BENEFICIARY, beneficiary)
                .putExtra(BundleConstants.CONNECTION, connection)
                .putExtra(BundleConstants.REMARK, remark)
                .putExtra(BundleConstants.IS_ACCOUNTS_ACTIVITY_IN_BACK_STACK, true))
            return
        }
        transferAccount = fromAccount
        Dapi.transferListener?.willTransferAmount(amount, fromAccount)
        requireActivity().findViewById<View>(R.id.cvAccountsLoading).show()
        mViewModel.createTransfer(connection, fromAccount, beneficiary, amount, remark)
    }
}
