/*
 * Shows the user's bank connections in two lists, those ready to use and those whose first pending
 * beneficiary is still inside its cool-down, and lets the user pick one sub-account to send from.
 * onViewCreated reads the arguments and then observes the shared view model's connections. Each
 * emission goes through loadConnections, which decrypts each connection's user secret, starts
 * account or balance fetches, splits the connections by cool-down and rebuilds both RecyclerView
 * adapters. A row selection, by tap or by the automatic click after layout, sets the chosen
 * sub-account and connection and stores its id in shared preferences; Continue then hands them to
 * the num-pad screen. View-model events switch the Continue control off and on around pending
 * fetches.
 */
package com.selnotix.connect.components.autoflow.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.NavController
import androidx.navigation.Navigation
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selnotix.connect.R
import com.selnotix.connect.components.autoflow.ui.AutoflowViewModel
import com.selnotix.connect.components.connect.ui.DapiConnectActivity
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.endpoint_models.BeneficiaryCoolDownPeriod
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.di.KoinHost
import com.selnotix.connect.accounts.AccountSection
import com.selnotix.connect.utils.applyColorScheme
import com.selnotix.connect.utils.getCoolDownMillis
import com.selnotix.connect.utils.getMainSharedPreferences
import com.selnotix.connect.utils.hide
import com.selnotix.connect.utils.show
import com.selnotix.connect.utils.tintBackgroundColorRes
import com.selnotix.connect.utils.crypto.DapiKeyBuilder
import com.selnotix.connect.utils.crypto.UserSecretCodec.decryptToken
import com.selnotix.connect.utils.crypto.UserSecretCodec.decryptUserSecret
import com.selnotix.connect.utils.resource.Resource
import com.selnotix.connect.utils.ui.sectioned.SectionedAdapter
import com.selnotix.connect.utils.ui.sectioned.verified.VerifiedSectionedRecyclerViewAdapter
import com.google.android.material.card.MaterialCardView
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf

/**
 * Row taps and header option taps from every AccountSection in the connected list come back
 * through the two section listener interfaces, so selection state lives in this fragment rather
 * than in the sections.
 */
internal class FragmentConnectedAccounts : Fragment(), KoinHost, PopupMenu.OnMenuItemClickListener,
    // A listener to get the clicked item position back to the fragment class
    AccountSection.SectionItemClickListener,
    // A listener to get back the connection & connection view to the fragment class
    AccountSection.SectionConnectionListener {

    /**
     * The Koin view model is created lazily on first access, and its parameters read clientUserID
     * and configurations at that moment, so readArguments must run before anything touches
     * connectionViewModel, or the lateinit reads throw.
     */
    private val connectionViewModel: AutoflowViewModel by sharedViewModel {
        parametersOf(requireActivity().application, clientUserID, configurations)
    }

    /**
     * The full list from the latest loadConnections call; the verified and verifying lists below
     * are filtered from it and recomputed on every load.
     */
    private lateinit var internalDapiConnections: List<InternalDapiConnection>
    private lateinit var verifiedInternalDapiConnections: List<InternalDapiConnection>
    private lateinit var verifyingInternalDapiConnections: List<InternalDapiConnection>

    /**
     * Every sub-account of every connection, flattened in connection order; findSubAccountById
     * searches here, so accounts still cooling down can be found too.
     */
    private lateinit var subaccounts: MutableList<AccountsItem>
    /**
     * Only sub-accounts of ready connections, in the same flattened order that
     * computeChosenSubAccountPosition relies on when turning an index into an adapter row.
     */
    private lateinit var verifiedSubAccounts: MutableList<AccountsItem>
    private lateinit var verifyingSubAccounts: MutableList<AccountsItem>

    private lateinit var navController: NavController
    private lateinit var chosenSubAccount: AccountsItem
    private lateinit var chosenInternalDapiConnection: InternalDapiConnection

    /**
     * Maps each connection's userID to its decrypted user secret and is rebuilt on every load. Two
     * connections with the same userID share one entry, and the later one wins.
     */
    private lateinit var userIDUserSecretMap: HashMap<String, String>
    /**
     * Taken from the header of the section whose options were last tapped; until then both are
     * null, so setProgressVisible does nothing.
     */
    private var updateButton: View? = null
    private var headerProgressBar: View? = null
    lateinit var verifiedSectionedRecyclerViewAdapter: VerifiedSectionedRecyclerViewAdapter
    private lateinit var clientUserID: String
    private lateinit var configurations: DapiConfigurations
    private var accountId: String? = null
    /**
     * These defaults are replaced in readArguments. Bundle.getInt returns 0 for a missing key, so
     * an absent MAX_AMOUNT ends up as 0, not 10000.
     */
    private var amount = 0
    private var maxAmount = 10000
    private var minAmount = 0
    private var hasAccountId: Boolean = false
    /**
     * Holds the adapter row computed for the last remembered sub-account; 1 is the first row after
     * the first section's header.
     */
    private var chosenSubAccountPosition = 1

    private fun setupBackArrow() {
        (requireView().findViewById(R.id.ivBackArrow) as ImageView).setOnClickListener {
            // Delegates to the activity so the back arrow behaves like the system back action.
            requireActivity().onBackPressed()
        }
    }

    /**
     * Several observers call this, so the last call decides the state. The card and the TextView
     * inside it are switched together so neither can still take a click while the other looks
     * disabled.
     */
    private fun setContinueEnabled(isClickable: Boolean) {
        val card = requireView().findViewById<CardView>(R.id.cvContinueConnectedAccounts)

        card.isEnabled = isClickable
        card.isClickable = isClickable
        card.isLongClickable = isClickable

        val button = requireView().findViewById<TextView>(R.id.btnContinueConnectedAccounts)
        button.isEnabled = isClickable
        button.isClickable = isClickable
        button.isLongClickable = isClickable


        // A disabled card stays visible but is drawn at half opacity.
        if (isClickable) card.alpha = 1F else card.alpha = 0.5F
    }

    /**
     * Each non-null emission resets every selection flag, enables Continue only when at least one
     * connection exists, and reloads with fetching allowed. A null list is treated as a local
     * storage failure and sends the user to the result screen.
     */
    private fun observeConnections() {
        connectionViewModel.connections.observe(viewLifecycleOwner, object : Observer<List<InternalDapiConnection>?> {
            override fun onChanged(connections: List<InternalDapiConnection>?) {
                if (connections == null) {
                    setContinueEnabled(false)
                    val error = DapiError("LOCAL_STORE_ERROR", "Oops! Internal database error", "com.selnotix.autoflow")
                    navigateToError(error)
                } else {
                    // Clear previously saved connections selection
                    connections.forEach { connection ->
                        connection.subAccounts.forEach { subAccount -> subAccount.isChecked = false }
                    }

                    if (connections.isEmpty()) {
                        setContinueEnabled(false)
                    } else {
                        setContinueEnabled(true)
                    }

                    // Passing true lets connections without sub-accounts start a fresh connection;
                    // reloads triggered by errors pass false so they do not start it again.
                    loadConnections(connections = connections, shouldFetchAccounts = true)
                }
            }
        })
    }

    /**
     * Order matters here: fetchAccountsForConnections fills userIDUserSecretMap, which the direct
     * num-pad jump and the Continue button read, and the verified and verifying splits must exist
     * before the lists and selection lookups are built.
     */
    private fun loadConnections(connections: List<InternalDapiConnection>, shouldFetchAccounts: Boolean) {
        subaccounts = ArrayList()

        internalDapiConnections = connections.toMutableList()

        internalDapiConnections.forEach { connection ->
            subaccounts.addAll(connection.subAccounts)
        }

        fetchAccountsForConnections(shouldFetchAccounts)
        verifiedInternalDapiConnections = readyConnections()
        verifyingInternalDapiConnections = coolingDownConnections()

        verifiedSubAccounts = ArrayList()
        verifiedInternalDapiConnections.forEach { connection ->
            verifiedSubAccounts.addAll(connection.subAccounts)
        }
        verifyingSubAccounts = ArrayList()
        verifyingInternalDapiConnections.forEach { connection ->
            verifyingSubAccounts.addAll(connection.subAccounts)
        }

        // The verifying header, list and both dividers appear only while at least one connection
        // is cooling down.
        if (verifyingInternalDapiConnections.isNotEmpty()) {
            (requireView().findViewById(R.id.rvVerifyingAccounts) as RecyclerView).show()
            (requireView().findViewById(R.id.tvVerifyingText) as TextView).show()
            (requireView().findViewById(R.id.vDividerTopVerifying) as View).show()
            (requireView().findViewById(R.id.vDividerBottomVerifying) as View).show()
        } else {
            (requireView().findViewById(R.id.rvVerifyingAccounts) as RecyclerView).hide()
            (requireView().findViewById(R.id.tvVerifyingText) as TextView).hide()
            (requireView().findViewById(R.id.vDividerTopVerifying) as View).hide()
            (requireView().findViewById(R.id.vDividerBottomVerifying) as View).hide()
        }

        // Runs at most once per ACCOUNT_ID argument, because navigateToNumPad clears hasAccountId
        // before navigating.
        if (hasAccountId) {
            navigateToNumPad()
        }

        // The connected list is rebuilt before the verifying list; both get new adapters on each
        // load.
        setupConnectedList()
        setupVerifyingList()
    }

    /**
     * For every connection the key is built from its access code, user, bank and connection ids.
     * The encrypted secret stored under its userID is then decrypted in two steps. Each connection
     * must have that stored secret and a decryptable token, or the non-null assertions throw.
     */
    private fun fetchAccountsForConnections(shouldFetchAccounts: Boolean) {
        userIDUserSecretMap = hashMapOf()
        internalDapiConnections.forEach { connection ->
            val keyString = DapiKeyBuilder.buildKey(
                    accessCode = connection.accessCode,
                    userID = connection.userID,
                    bankID = connection.bankID,
                    connectionID = connection.connectionID)

            val encryptedUserSecret = requireContext().getMainSharedPreferences().getString(connection.userID, null)

            val secretKey = decryptUserSecret(keyString!!, encryptedUserSecret!!)

            val userSecret = decryptToken(requireContext(), secretKey)

            userIDUserSecretMap[connection.userID] = userSecret!!

            // Only non-demo connections that already have sub-accounts may get a balance refresh.
            // Demo connections and connections without sub-accounts disable Continue, and when
            // fetching is allowed they start a full connection whose result observeUpdateStatus
            // watches.
            if (!connection.subAccounts.isNullOrEmpty() && !connection.isDemo) {
                requestBalanceIfMissing(connection, userSecret)
            } else {
                setContinueEnabled(false)
                if (shouldFetchAccounts) {
                    connectionViewModel.startConnection(connection, userSecret, requireContext())
                    // Each call registers another observer on the same connectionEvent, bound to
                    // its own connection, so several fetching connections mean several observers.
                    observeUpdateStatus(connection)
                }
            }
        }
    }

    /**
     * Success re-enables Continue. On error, the first connection with the same userID is marked
     * unsuccessful and the lists are rebuilt from the current data without fetching again. Other
     * statuses are ignored.
     */
    private fun observeUpdateStatus(connection: InternalDapiConnection) {
        connectionViewModel.connectionEvent.observe(viewLifecycleOwner, object : Observer<Resource<InternalDapiConnection>> {
            override fun onChanged(connectionResponse: Resource<InternalDapiConnection>) {
                when (connectionResponse.status) {
                    Resource.ResourceStatus.SUCCESS -> {
                        setContinueEnabled(true)
                    }
                    Resource.ResourceStatus.ERROR -> {
                        // find yields null when no userID matches, and indexOf(null) then gives
                        // -1. For example, with [A(u1), B(u2)] and a failed u2, the index is 1 and
                        // B is marked.
                        val indexToRefresh = internalDapiConnections.let {
                            it.find { it.userID == connection.userID }.let { foundConnection ->
                                internalDapiConnections.indexOf(foundConnection)
                            }
                        }

                        // The bounds check keeps a missing match (-1) from indexing the list.
                        if (internalDapiConnections.size > indexToRefresh && indexToRefresh != -1) {
                            internalDapiConnections[indexToRefresh].isSuccessful = false
                        }

                        loadConnections(connections = internalDapiConnections, shouldFetchAccounts = false)
                    }
                    else -> {
                    }
                }
            }
        })
    }

    /**
     * Only a successful balance refresh re-enables Continue; failures leave it disabled from this
     * observer.
     */
    private fun observeRefreshStatus() {
        connectionViewModel.balanceEvent.observe(viewLifecycleOwner, object : Observer<Resource<Boolean>> {
            override fun onChanged(refreshBalanceResponse: Resource<Boolean>) {
                if (refreshBalanceResponse.status == Resource.ResourceStatus.SUCCESS) {
                    setContinueEnabled(true)
                }
            }
        })
    }

    /**
     * Only the first sub-account's balance decides; if it has one, no refresh happens even when
     * later sub-accounts lack balances.
     */
    private fun requestBalanceIfMissing(connection: InternalDapiConnection, userSecret: String) {
        if (connection.subAccounts.first().balance == null && !connection.isDemo) {
            setContinueEnabled(false)
            connectionViewModel.refreshBalance(connection, userSecret)
        }
    }

    /**
     * Cooling-down sections get no header and no click listeners, so their accounts are shown but
     * can never become the chosen sub-account.
     */
    private fun setupVerifyingList() {
        val adapter = SectionedAdapter()
        (requireView().findViewById(R.id.rvVerifyingAccounts) as RecyclerView).layoutManager = LinearLayoutManager(requireContext())
        (requireView().findViewById(R.id.rvVerifyingAccounts) as RecyclerView).adapter = adapter
        adapter.reset()
        verifyingInternalDapiConnections.forEach { connection ->
            val section = AccountSection(
                    mContext = requireActivity(),
                    internalDapiConnection = connection,
                    mRecyclerView = requireView().findViewById(R.id.rvVerifyingAccounts) as RecyclerView,
                    showHeader = false)
            adapter.addSection(section)
        }
    }

    /**
     * The layout listener is registered before the adapter is replaced, so its click fires after
     * the new sections have been laid out. Each section shows its header and reports row and
     * option clicks to this fragment.
     */
    private fun setupConnectedList() {
        selectLastChosenSubAccount()
        verifiedSectionedRecyclerViewAdapter = VerifiedSectionedRecyclerViewAdapter()
        (requireView().findViewById(R.id.rvConnectedAccounts) as RecyclerView).layoutManager = LinearLayoutManager(requireContext())
        (requireView().findViewById(R.id.rvConnectedAccounts) as RecyclerView).adapter = verifiedSectionedRecyclerViewAdapter
        verifiedSectionedRecyclerViewAdapter.reset()
        verifiedSectionedRecyclerViewAdapter.notifyDataSetChanged()

        verifiedInternalDapiConnections.forEach { connection ->
            val section = AccountSection(
                    mContext = requireActivity(),
                    internalDapiConnection = connection,
                    mRecyclerView = requireView().findViewById(R.id.rvConnectedAccounts) as RecyclerView,
                    showHeader = true)
                    // Register listeners
                    .apply {
                        setConnectedClickListener(this@FragmentConnectedAccounts)
                        setOptionsClickListener(this@FragmentConnectedAccounts)
                    }
            verifiedSectionedRecyclerViewAdapter.addSection(section)
        }
    }

    // Selects the last chosen sub-account once the connected accounts list has been laid out
    private fun selectLastChosenSubAccount() {
        // With no ready connections nothing is selected, and Continue stays inert because no
        // connection gets chosen.
        val recyclerView = view?.findViewById<RecyclerView>(R.id.rvConnectedAccounts)
        if (verifiedInternalDapiConnections.isNotEmpty() && recyclerView != null) {
            val vto = recyclerView.viewTreeObserver
            // View holders exist only after the RecyclerView has laid out, so the click waits for
            // the first global layout. The listener then removes itself so later layouts don't
            // click again. The click reaches onItemClick, which fills chosenSubAccount.
            vto?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    val recyclerView = view?.findViewById<RecyclerView>(R.id.rvConnectedAccounts)
                    // If the computed row has no view holder yet, no click happens and nothing is
                    // selected.
                    val chosenViewHolder = recyclerView?.findViewHolderForAdapterPosition(computeChosenSubAccountPosition())
                    chosenViewHolder?.itemView?.performClick()
                    recyclerView?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    private fun observeErrorStatus() {
        connectionViewModel.connectedEvent.observe(viewLifecycleOwner, object : Observer<Resource<Boolean>> {
            override fun onChanged(accountsResponse: Resource<Boolean>) {
                // Any connectedEvent update hides the header progress shown in
                // onOptionsClick. Only errors also navigate.
                setProgressVisible(false)
                if (accountsResponse.status == Resource.ResourceStatus.ERROR) {
                    // The error may be null; it is passed to the result screen unchanged.
                    val autoflowError = accountsResponse.dapiError
                    navigateToError(autoflowError)
                }
            }
        })
    }

    /**
     * The result screen receives the error serialized under DAPI_ERROR.
     */
    private fun navigateToError(error: DapiError?) {
        val bundle = Bundle()
        bundle.putSerializable("DAPI_ERROR", error)
        navController.navigate(R.id.action_fragmentConnectedAccounts_to_fragmentResult, bundle)
    }

    private fun setupAddAccountButton() {
        val addAccountButton = requireView().findViewById(R.id.cvAddBankAccount) as MaterialCardView
        addAccountButton.setOnClickListener {
            launchConnectActivity()
        }
    }

    /**
     * The connect activity gets the same configuration and client user id this fragment was
     * started with.
     */
    private fun launchConnectActivity() {
        val intent = Intent(requireContext(), DapiConnectActivity::class.java)
        intent.putExtra("CONFIG", configurations)
        intent.putExtra("CLIENT_USER_ID", clientUserID)
        requireContext().startActivity(intent)
    }

    private fun setProgressVisible(isShown: Boolean) {
        if (isShown) {
            updateButton?.hide()
            headerProgressBar?.show()

        } else {
            updateButton?.show()
            headerProgressBar?.hide()
        }
    }

    /**
     * The map is filled for every loaded connection, so any connection shown in a section has a
     * secret here.
     */
    private fun requestBalance(internalDapiConnection: InternalDapiConnection) {
        val userSecret = userIDUserSecretMap[internalDapiConnection.userID]!!

        // The outcome arrives through connectedEvent, whose observer hides the header spinner and
        // navigates on error.
        connectionViewModel.connectAutoflow(userSecret, internalDapiConnection, requireContext())
    }

    /**
     * Matches by list membership, so the item must come from one of the loaded connections; with
     * no match, indexing the empty result throws.
     */
    private fun findConnectionOfSubAccount(subAccount: AccountsItem): InternalDapiConnection {
        val connections = internalDapiConnections.filter { dapiConnection -> dapiConnection.subAccounts.contains(subAccount) }.toMutableList()
        return connections[0]
    }

    private fun findVerifiedConnectionOfSubAccount(subAccount: AccountsItem): InternalDapiConnection {
        val connections = verifiedInternalDapiConnections.filter { dapiConnection -> dapiConnection.subAccounts.contains(subAccount) }.toMutableList()
        return connections[0]
    }

    /**
     * Set the onClick of the Continue button
     */
    private fun setupContinueButton() {
        (requireView().findViewById(R.id.btnContinueConnectedAccounts) as TextView).setOnClickListener {
            // A tap does nothing until a row is chosen, the connection is not a demo and the
            // chosen account has a balance. Checking only chosenInternalDapiConnection suffices
            // because onItemClick always assigns both together.
            if (::chosenInternalDapiConnection.isInitialized && !chosenInternalDapiConnection.isDemo && chosenSubAccount.balance != null) {
                val bundle = Bundle()
                bundle.apply {
                    putSerializable("DAPI_CONNECTION", chosenInternalDapiConnection)
                    putString("USER_SECRET", userIDUserSecretMap[chosenInternalDapiConnection.userID])
                    putString("SENDER_ID", chosenSubAccount.id)
                    putString("CURRENCY", chosenSubAccount.balance?.currency?.code)
                    putString("BALANCE_AMOUNT", chosenSubAccount.balance?.amount.toString())
                    putSerializable("CONFIG", configurations)
                    putString("CLIENT_USER_ID", clientUserID)
                    putInt("MAX_AMOUNT", maxAmount)
                    putInt("MIN_AMOUNT", minAmount)
                }
                navController.navigate(R.id.action_fragmentConnectedAccounts_to_fragmentNumPad, bundle)
            }
        }
    }

    private fun getLastChosenSubAccountId(): String? {
        return requireActivity().getMainSharedPreferences().getString("LAST_CHOSEN_SUB_ACCOUNT", null)
    }

    /**
     * Looks only among ready sub-accounts, so a remembered id belonging to a cooling-down or
     * removed account yields null.
     */
    private fun getLastChosenSubAccount(): AccountsItem? {
        val subAccountId = getLastChosenSubAccountId()
        var subAccount: AccountsItem? = null
        if (subAccountId != null) {
            val subAccountList = verifiedSubAccounts.filter {
                it.id == subAccountId
            }.toMutableList()

            if (subAccountList.isNotEmpty()) {
                subAccount = subAccountList[0]
            }
        }
        return subAccount
    }

    /**
     * Row = 1 + connection index + flattened sub-account index, which counts one header per
     * earlier section. For example, with ready A (2 accounts) and B (3 accounts) and B's second
     * account remembered: 1 + 1 + 3 = 5. Rows are 0 header A, 1-2 A, 3 header B, 4-5 B. Without a
     * remembered account the result is 1.
     */
    private fun computeChosenSubAccountPosition(): Int {
        val subAccount = getLastChosenSubAccount()
        var position = 1
        if (subAccount != null) {
            val connection = findVerifiedConnectionOfSubAccount(subAccount)
            position += verifiedInternalDapiConnections.indexOf(connection)
            position += verifiedSubAccounts.indexOf(subAccount)
        }
        chosenSubAccountPosition = position
        return position
    }

    /**
     * A connection is ready when it has no pending beneficiaries or the cool-down of its first
     * pending one has passed; later entries are not checked.
     */
    private fun readyConnections(): List<InternalDapiConnection> {
        return internalDapiConnections.filter { connection ->
            connection.pendingBeneficiaries.isEmpty() || (remainingCoolDownMillis(connection.coolDownPeriod, connection.pendingBeneficiaries[0].creationTime) < 0)
        }.toMutableList()
    }

    /**
     * The mirror of readyConnections: a connection is cooling down when its first pending
     * beneficiary still has time remaining.
     */
    private fun coolingDownConnections(): List<InternalDapiConnection> {
        return internalDapiConnections.filter { connection ->
            (!connection.pendingBeneficiaries.isEmpty()) && (remainingCoolDownMillis(connection.coolDownPeriod, connection.pendingBeneficiaries[0].creationTime) > 0)
        }.toMutableList()
    }

    /**
     * Positive means time is left. For example, creation 1,000,000 plus 600,000 cool-down at now
     * 1,500,000 gives 100,000, so still cooling down; at now 1,700,000 it gives -100,000, so
     * ready.
     */
    private fun remainingCoolDownMillis(coolDownPeriod: BeneficiaryCoolDownPeriod, creationTime: Long): Long {
        val cooldownMillis = getCoolDownMillis(coolDownPeriod)
        return (creationTime + cooldownMillis) - System.currentTimeMillis()
    }

    /**
     * Direct entry when an ACCOUNT_ID argument was given, skipping the Continue button; it happens
     * once, so coming back to this list shows the accounts. An id matching no loaded sub-account
     * is only logged.
     */
    private fun navigateToNumPad() {
        // hasAccountId is true only when accountId was non-null, so these assertions hold when
        // called from loadConnections.
        val connection = findConnectionByAccountId(accountId!!)
        val subAccount = findSubAccountById(accountId!!)
        if (connection != null && subAccount != null) {
            val bundle = Bundle()
            bundle.apply {
                putSerializable("CONFIG", configurations)
                putString("CLIENT_USER_ID", clientUserID)
                putSerializable("DAPI_CONNECTION", connection)
                putString("USER_SECRET", userIDUserSecretMap[connection.userID])
                putString("SENDER_ID", accountId)
                putString("CURRENCY", subAccount.balance?.currency?.code)
                putString("BALANCE_AMOUNT", subAccount.balance?.amount.toString())
                putInt("AMOUNT", amount)
                putInt("MAX_AMOUNT", maxAmount)
                putInt("MIN_AMOUNT", minAmount)
                putBoolean("IS_DIRECT_NUM_PAD_FLOW", true)
            }
            // Clearing both the flag and the argument matters: readArguments recomputes
            // hasAccountId from the arguments whenever the view is recreated, so leaving
            // ACCOUNT_ID would jump again on return.
            hasAccountId = false
            requireArguments().remove("ACCOUNT_ID")
            navController.navigate(R.id.action_fragmentConnectedAccounts_to_fragmentNumPad, bundle)
        } else Log.e("DapiError", "Invalid accountID")
    }

    private fun findSubAccountById(accountID: String): AccountsItem? {
        return subaccounts.firstOrNull { account -> account.id == accountID }
    }

    /**
     * Returns the first connection owning a sub-account with that id, searching all connections,
     * ready or not.
     */
    private fun findConnectionByAccountId(accountID: String): InternalDapiConnection? {
        internalDapiConnections.forEach { connection ->
            val connections = connection.subAccounts.filter { account -> account.id == accountID }.toMutableList()
            val targetAccount = connections.firstOrNull()
            if (targetAccount != null) {
                return connection
            }
        }
        return null
    }

    /** Configuration **/
    private fun applyConfigurations() {
        // Needs the inflated view, which is why readArguments is only called from onViewCreated.
        applyColorScheme(requireView().findViewById(R.id.cvContinueConnectedAccounts) as CardView, configurations)
        applyColorScheme(requireView().findViewById(R.id.cvAddBankAccount) as MaterialCardView, configurations)
    }

    /**
     * CLIENT_USER_ID and CONFIG are required; a missing one makes the assertion or cast throw.
     * Missing AMOUNT, MAX_AMOUNT or MIN_AMOUNT become 0.
     */
    private fun readArguments() {
        val bundle = requireArguments()

        accountId = bundle.getString("ACCOUNT_ID")
        amount = bundle.getInt("AMOUNT")

        maxAmount = bundle.getInt("MAX_AMOUNT")
        minAmount = bundle.getInt("MIN_AMOUNT")
        clientUserID = bundle.getString("CLIENT_USER_ID")!!
        configurations = bundle.getSerializable("CONFIG") as DapiConfigurations
        hasAccountId = accountId != null
        applyConfigurations()
    }

    /** Listeners **/
    override fun onItemClick(position: Int, view: View, section: AccountSection) {
        // Select only one account and clear other selected accounts
        verifiedSectionedRecyclerViewAdapter.run {
            // Every other section has all its accounts unchecked; rows of the tapped section are
            // left untouched here.
            sections.entries.forEach { entry ->
                if (entry.value != section) {
                    val actualSection = entry.value as AccountSection
                    actualSection.accounts.forEach { subAccount ->
                        subAccount.isChecked = false
                    }
                    // The range starts at the section's header row and covers the header plus all
                    // its items.
                    notifyItemRangeChanged(getSectionPosition(actualSection), actualSection.getItemCount() + 1)
                }
            }
        }
        val subAccountPosition = verifiedSectionedRecyclerViewAdapter.getSectionPosition(section = section)
        // The tapped row's position minus the section start and its header row gives the index
        // into the section's accounts. chosenSubAccount and chosenInternalDapiConnection are always
        // assigned together here.
        chosenSubAccount = section.accounts[position - subAccountPosition - 1]
        chosenInternalDapiConnection = findConnectionOfSubAccount(chosenSubAccount)
        // Remembering the id lets the next load reselect this account through
        // selectLastChosenSubAccount.
        val editor = requireActivity().getMainSharedPreferences().edit()
        editor.putString("LAST_CHOSEN_SUB_ACCOUNT", chosenSubAccount.id)
        editor.apply()
    }

    /**
     * The view is the tapped section's header. Its update button and spinner are kept so the
     * connectedEvent observer can restore them after the request.
     */
    override fun onOptionsClick(internalDapiConnection: InternalDapiConnection, view: View) {
        updateButton = view.findViewById<TextView>(R.id.btnUpdate)
        headerProgressBar = view.findViewById<ProgressBar>(R.id.pbAccountsHeader)
        setProgressVisible(true)
        requestBalance(internalDapiConnection)
    }

    /**
     * Both known items are consumed without further action; any other id returns false, so it
     * stays unhandled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        val id = item.itemId
        return when (id) {
            R.id.refresh -> {
                true
            }
            R.id.remove -> {
                true
            }
            else -> false
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_connected_accounts, container, false)
    }

    /**
     * navController must exist before any observer can navigate, and readArguments must precede
     * the observers because the view model's parameters come from the arguments.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        navController = Navigation.findNavController(view)

        readArguments()

        val clBackArrow = view.findViewById(R.id.clBackArrow) as ConstraintLayout
        tintBackgroundColorRes(clBackArrow, requireActivity(), R.color.backgroundGrey)
        // Observers are bound to viewLifecycleOwner, so they are dropped when the view is
        // destroyed and registered again when it is recreated.
        observeConnections()
        observeErrorStatus()
        setupAddAccountButton()
        setupContinueButton()
        setupBackArrow()
        observeRefreshStatus()
    }
}
