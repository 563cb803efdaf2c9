/*
 * Lets the user type a whole-number transfer amount, checks it against the app's configured
 * minimum and maximum, and starts the transfer through the activity-shared view model.
 * onViewCreated wires the amount watcher, shows the keyboard, reads the connection, account,
 * beneficiary and remark from the arguments, then attaches the send and back listeners. The
 * watcher enables the send button only while the amount is within the limits. On send,
 * createPayment shows a loading card, calls createTransfer and observes transferLiveData. Success
 * or error is reported to Dapi.transferListener and then shown on the result destination, passed
 * in a bundle.
 */
package com.selnotix.connect.components.autoflow.numpad.ui.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.selnotix.connect.R
import com.selnotix.connect.components.autoflow.numpad.ui.DapiNumPadActivity
import com.selnotix.connect.components.autoflow.numpad.ui.DapiNumPadViewModel
import com.selnotix.connect.core.base.Dapi
import com.selnotix.connect.data.endpoint_models.Accounts.DapiAccount
import com.selnotix.connect.data.models.DapiBeneficiary
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.di.DapiKoinComponent
import com.selnotix.connect.utils.hide
import com.selnotix.connect.utils.runDelayed
import com.selnotix.connect.utils.setCardClickableWithColorRes
import com.selnotix.connect.utils.show
import com.selnotix.connect.utils.showKeyboard
import com.selnotix.connect.utils.resource.Resource.ResourceStatus
import com.selnotix.connect.utils.ui.FontFitEditText
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

internal class FragmentNumPad : Fragment(), DapiKoinComponent {
    /**
     * Obtained with Koin's sharedViewModel, so this is the host activity's DapiNumPadViewModel
     * instance rather than one owned by this fragment.
     */
    private val mViewModel: DapiNumPadViewModel by sharedViewModel()
    private var currency: String? = null
    private var balanceAmount: String? = null
    private var enteredAmount: Double? = null
    private var connection: InternalDapiConnection? = null
    private var remark: String? = null
    private var account: DapiAccount? = null
    private var beneficiary: DapiBeneficiary? = null
    /**
     * Read from appConfig in applyExtras and null until then. While either limit is null the
     * amount watcher returns early and never enables sending.
     */
    private var maxAmount: Int? = null
    private var minAmount: Int? = null
    private lateinit var navController: NavController

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
            = inflater.inflate(R.layout.fragment_num_pad, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        navController = Navigation.findNavController(view)
        // The watcher is registered before applyExtras. The minimum that applyExtras writes into
        // the field is therefore validated at once: with min 10 and max 5000, "10" passes and the
        // button is enabled.
        registerAmountTextWatcher()
        requireActivity().showKeyboard(requireView().findViewById(R.id.etNumPad))
        applyExtras()
        registerSendMoneyClickListener()
        registerBackArrowClickListener()
    }

    private fun registerBackArrowClickListener() {
        requireView().findViewById<ImageView>(R.id.ivBackArrow).setOnClickListener {
            requireActivity().onBackPressed()
        }
    }

    private fun createPayment() {
        // Disabled before the request so a second tap cannot start another transfer. Only a later
        // text change in the amount field turns it back on.
        sendButtonCanBeClicked(false)
        (requireActivity() as DapiNumPadActivity).findViewById<View>(R.id.cvNumPadLoading).show()
        // Parsed as Double here; the send listener has already rejected "" and "0" before this
        // point.
        enteredAmount = requireView().findViewById<FontFitEditText>(R.id.etNumPad).text.toString().toDouble()
        mViewModel.createTransfer(connection!!, account!!, beneficiary, enteredAmount!!, remark)
        // Only SUCCESS and ERROR are acted on; any other status leaves the loading card visible.
        mViewModel.transferLiveData.observe(viewLifecycleOwner, {
            when (it.status) {
                ResourceStatus.SUCCESS -> {
                    (requireActivity() as DapiNumPadActivity).findViewById<View>(R.id.cvNumPadLoading).hide()
                    // The three parts of the result triple are forwarded as they are. The third's
                    // reference is both reported to the listener and passed to the success screen.
                    Dapi.transferListener?.onTransferSuccess(
                        it.data!!.first,
                        it.data!!.second,
                        it.data!!.third?.reference
                    )
                    showSuccess(it.data!!.third?.reference)
                }
                ResourceStatus.ERROR -> {
                    (requireActivity() as DapiNumPadActivity).findViewById<View>(R.id.cvNumPadLoading).hide()
                    Dapi.transferListener?.onTransferFailure(
                        account!!,
                        it.dapiError!!
                    )
                    // The listener is notified with the account before the result destination is
                    // shown.
                    showError(it.dapiError!!)
                }
                else -> { }
            }
        })
    }

    /**
     * Error and success go to the same result destination; only the bundle key, DAPI_ERROR or
     * PAYMENT_SUCCESS (the reference), tells the outcome apart.
     */
    private fun showError(error: DapiError) {
        Bundle().apply {
            putSerializable("DAPI_ERROR", error)
            navController.navigate(R.id.action_fragmentNumPad_to_fragmentResult, this)
        }
    }

    private fun showSuccess(reference: String?) {
        Bundle().apply {
            putString("PAYMENT_SUCCESS", reference)
            navController.navigate(R.id.action_fragmentNumPad_to_fragmentResult, this)
        }
    }

    private fun registerSendMoneyClickListener() {
        requireView().findViewById<TextView>(R.id.btnSend).setOnClickListener {
            val enteredAmount = requireView().findViewById<FontFitEditText>(R.id.etNumPad).text.toString()
            // Only the exact strings "" and "0" are rejected here with a shake. Any other text
            // relies on the watcher having set the button state.
            when (enteredAmount) {
                "", "0" -> {
                    doShakeAnimation()
                }
                else -> {
                    // willTransferAmount is called before createPayment, with the same text parsed
                    // to Double.
                    Dapi.transferListener?.willTransferAmount(
                        enteredAmount.toDouble(),
                        account!!
                    )
                    createPayment()
                }
            }
        }
    }

    private fun doShakeAnimation() {
        val animShake = AnimationUtils.loadAnimation(requireActivity(), R.anim.shake_anim)
        requireView().findViewById<FontFitEditText>(R.id.etNumPad).apply { startAnimation(animShake) }
        // Stop and clear the shake once it has played
        runDelayed(500L) {
            requireActivity().runOnUiThread {
                animShake.cancel()
                animShake.reset()
                requireView().findViewById<FontFitEditText>(R.id.etNumPad).clearAnimation()
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun applyExtras() {
        // Without arguments nothing is read: labels stay empty, limits stay null and the watcher
        // stays inert.
        arguments ?: return
        val bundle = requireArguments()
        applyColorScheme()
        // Disabled first so the button starts off. The prefilled minimum below may enable it again
        // through the watcher.
        sendButtonCanBeClicked(false)
        remark = bundle.getString("REMARK")
        // When arguments exist they must carry DAPI_CONNECTION, ACCOUNT and BENEFICIARY. The casts
        // are non-null and fail if a key is absent.
        connection = bundle.getSerializable("DAPI_CONNECTION") as InternalDapiConnection
        account = bundle.getSerializable("ACCOUNT") as DapiAccount
        beneficiary = bundle.getSerializable("BENEFICIARY") as DapiBeneficiary
        currency = account?.balance?.currency?.code
        balanceAmount = account?.balance?.amount.toString()
        requireView().findViewById<TextView>(R.id.tvNumPadCurrency).text = currency
        requireView().findViewById<TextView>(R.id.tvBalanceAmount).text = "$currency $balanceAmount"
        maxAmount = Dapi.sdkVariables?.appConfig?.maxTransferAmount
        minAmount = Dapi.sdkVariables?.appConfig?.minTransferAmount
        // Input is capped at the number of digits in the maximum. For example, a maximum of 5000
        // allows 4 characters, so 9999 can still be typed and is then flagged by the watcher.
        requireView().findViewById<FontFitEditText>(R.id.etNumPad).filters =
                arrayOf(InputFilter.LengthFilter(maxAmount.toString().length))
        // A zero minimum leaves the field empty instead of prefilling "0", which the watcher would
        // reject anyway.
        if (minAmount != 0)
            requireView().findViewById<FontFitEditText>(R.id.etNumPad).setText(minAmount.toString(), TextView.BufferType.EDITABLE)
    }

    private fun sendButtonCanBeClicked(isClickable: Boolean) {
       setCardClickableWithColorRes(requireView().findViewById<TextView>(R.id.btnSend),
            isClickable, requireView().findViewById(R.id.cvSend),
            R.color.blue, R.color.blue)
    }

    /**
     * Empty; called from applyExtras with no effect.
     */
    private fun applyColorScheme() { }

    private fun registerAmountTextWatcher() {
        requireView().findViewById<FontFitEditText>(R.id.etNumPad).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) { }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
            @SuppressLint("SetTextI18n")
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                val amountText = text.toString()
                if (maxAmount == null || minAmount == null)
                    return
                // The text is compared as Long with the Int limits, both bounds inclusive. With
                // min 10 and max 5000, "250" enables sending and hides any limit hint. "0" is
                // excluded even when the minimum is 0.
                if (amountText.isNotEmpty() && !amountText.isBlank() && amountText != "0" && amountText.toLong() <= maxAmount!! && amountText.toLong() >= minAmount!!) {
                    requireView().findViewById<View>(R.id.tvMinimumOrMaximumText).hide()
                    requireView().findViewById<View>(R.id.tvMinimumOrMaximumValue).hide()
                    sendButtonCanBeClicked(true)
                } else {
                    sendButtonCanBeClicked(false)
                    // With max 5000, "6000" shows "Maximum amount" followed by the currency and
                    // 5000.
                    if (amountText.isNotEmpty() && !amountText.isBlank() && amountText.toLong() > maxAmount!!) {
                        requireView().findViewById<View>(R.id.tvMinimumOrMaximumText).show()
                        requireView().findViewById<View>(R.id.tvMinimumOrMaximumValue).show()
                        requireView().findViewById<TextView>(R.id.tvMinimumOrMaximumText).text = "Maximum amount"
                        requireView().findViewById<TextView>(R.id.tvMinimumOrMaximumValue).text = "$currency $maxAmount"
                    }
                    // With min 10, "5" shows "Minimum amount" followed by the currency and 10.
                    // Only one of the two hint branches can match a given value.
                    if (amountText.isNotEmpty() && !amountText.isBlank() && amountText.toLong() < minAmount!!) {
                        requireView().findViewById<View>(R.id.tvMinimumOrMaximumText).show()
                        requireView().findViewById<View>(R.id.tvMinimumOrMaximumValue).show()
                        requireView().findViewById<TextView>(R.id.tvMinimumOrMaximumText).text = "Minimum amount"
                        requireView().findViewById<TextView>(R.id.tvMinimumOrMaximumValue).text = "$currency $minAmount"
                    }
                }
            }
        })
    }
}
