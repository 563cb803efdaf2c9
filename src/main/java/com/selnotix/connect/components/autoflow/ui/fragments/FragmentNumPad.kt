package com.selnotix.connect.components.autoflow.ui.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.selnotix.connect.R
import com.selnotix.connect.components.autoflow.ui.AutoflowViewModel
import com.selnotix.connect.components.autoflow.ui.DapiAutoFlowActivity
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.di.KoinHost
import com.selnotix.connect.utils.Globals
import com.selnotix.connect.utils.applyColorScheme
import com.selnotix.connect.utils.hide
import com.selnotix.connect.utils.setCardClickableWithColorRes
import com.selnotix.connect.utils.show
import com.selnotix.connect.utils.showKeyboard
import com.selnotix.connect.utils.ui.FontFitEditText
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.core.parameter.parametersOf

class FragmentNumPad: Fragment(), KoinHost
{
    // The lambda runs only on first access of viewModel (in startTransfer), so clientUserId and
    // configurations are read from arguments by then; earlier access would hit an unset lateinit
    // configurations.
    private val viewModel: AutoflowViewModel by sharedViewModel{parametersOf(requireActivity().application,clientUserId,configurations)}
    private lateinit var internalDapiConnection: InternalDapiConnection
    private var enteredAmount: Double? = null
    private var userSecret: String? = null
    private var senderId: String? = null
    private var currency: String? = null
    private var balanceAmount: String? = null

    private var maxAmount = 10000
    private var minAmount = 0
    private lateinit var configurations: DapiConfigurations
    private var clientUserId:String?=null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_payment_num_pad, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        val navController = Navigation.findNavController(view)
        // The watcher is attached before readArguments, so the prefilled fixed or minimum amount
        // goes through the same check and can enable Send right away.
        initAmountWatcher()
        /*================ keyboard ================*/
        /*Open Keyboard*/
        requireActivity().showKeyboard(requireView().findViewById(R.id.etNumPad))

        /*================ read args ================*/
        readArguments()

        /*================ init buttons ================*/
        initSendButton()
        initBackButton()

    }

    private fun initBackButton()
    {
        requireView().findViewById<ImageView>(R.id.ivBackArrow).setOnClickListener {
            // This goes through the dispatcher, so the back arrow also honours the finish-on-back
            // callback of the direct flow.
            requireActivity().onBackPressed()
        }
    }


    private fun navigateUp()
    {
        val navController = Navigation.findNavController(requireView())
        navController.navigateUp()
    }

    // setSendEnabled(false) also hides the activity's loading card, so the loading card must be
    // shown after it. The fragment navigates up without waiting for the transfer result.
    private fun startTransfer()
    {

        /*Disabling Send Btn*/
        setSendEnabled(false)

        /*showing loading*/
        (requireActivity() as DapiAutoFlowActivity).findViewById<CardView>(R.id.cvNumPadLoading).show()
        // This is reached only for a non-zero amount, as picked in initSendButton.
        enteredAmount = requireView().findViewById<FontFitEditText>(R.id.etNumPad).text.toString().toDouble()
        /*calling view model to create transfer*/

        viewModel.createTransfer(internalDapiConnection, userSecret!!, enteredAmount!!, senderId!!)

        /*back to the previous fragment*/
        navigateUp()
    }

    /*================ listeners ================*/
    /*Send Button when Clicked */
    private fun initSendButton()
    {
        requireView().findViewById<TextView>(R.id.btnSend).setOnClickListener {

            /*Entered amount*/
            val enteredAmount = requireView().findViewById<FontFitEditText>(R.id.etNumPad).text.toString()

            // first throws NoSuchElementException when no sub-account has senderId.
            val account = internalDapiConnection.subAccounts.first {
                it.id == this.senderId
            }

            val amount = enteredAmount.toDoubleOrNull() ?: 0.0
            Globals.mDapiTransferListener?.preAutoFlowTransfer(amount, account)

            // An empty field or a zero amount ("0", "00") shakes; any other amount starts the transfer.
            when (amount)
            {
                0.0 -> playShakeAnimation()
                else -> startTransfer()
            }
        }
    }

    /*animation*/
    private fun playShakeAnimation()
    {
        // load the animation
        val anim = AnimationUtils.loadAnimation(requireActivity(), R.anim.shake_anim)
        // The shake plays on the amount field, and its resources are released 500 ms later on the
        // UI thread, if the fragment still has its activity and view.
        requireView().findViewById<FontFitEditText>(R.id.etNumPad).startAnimation(anim)
        // here you add a delay of half a second so that the animation can finish before release resources
        Handler(Looper.getMainLooper()).postDelayed({
            activity?.runOnUiThread {
                // release the animation resources
                anim.cancel()
                anim.reset()
                view?.findViewById<FontFitEditText>(R.id.etNumPad)?.clearAnimation()

            }
        }, 500)
    }

    /*================ Read data from arguments ================*/
    @SuppressLint("SetTextI18n")
    private fun readArguments()
    {
        if (arguments != null)
        {
            val arg = requireArguments()

            this.clientUserId = arg.getString("CLIENT_USER_ID")
            this.configurations = arg.getSerializable("CONFIG") as DapiConfigurations
            // configurations must be assigned before any setSendEnabled or refreshSendCard call,
            // because both read it.
            refreshSendCard()
            setSendEnabled(false)

            /*balance amount*/
            this.senderId = arg.getString("SENDER_ID")
            internalDapiConnection = arg.getSerializable("DAPI_CONNECTION") as InternalDapiConnection
            this.userSecret = arg.getString("USER_SECRET")
            this.currency = arg.getString("CURRENCY")
            this.balanceAmount = arg.getString("BALANCE_AMOUNT")

            /*setting balance amount*/
            requireView().findViewById<TextView>(R.id.tvNumPadCurrency).text = currency
            // Shows the currency and balance as one string, e.g. "USD 250".
            requireView().findViewById<TextView>(R.id.tvBalanceAmount).text = "$currency $balanceAmount"

            /*GETTING MAX AMOUNT, MIN AMOUNT AND FIXED AMOUNT FROM BUNDLE*/
            val fixedAmount = arg.getInt("AMOUNT")

            // Without MAX_AMOUNT the 10000 default stays.
            val maxAmountValue = arg.getInt("MAX_AMOUNT", maxAmount)
            maxAmount = maxAmountValue
            if (maxAmount > 1000000)
            {
                maxAmount = 1000000
                Log.w("DapiWarning", "Maximum amount can't be more than 1,000,000. Maximum amount now is 1,000,000 instead of " + maxAmountValue)
            }

            minAmount = arg.getInt("MIN_AMOUNT")


            /*setting the max amount width as a filter*/
            val maxLengthStringOfMaxAmount = maxAmount.toString().length

            val enteredAmountEdittext = requireView().findViewById<FontFitEditText>(R.id.etNumPad)

            enteredAmountEdittext.filters = arrayOf(InputFilter.LengthFilter(maxLengthStringOfMaxAmount))

            /*if you enter fixed amount set the value of the editText to the amount else set it to minimum*/
            if (fixedAmount != 0)
            {
                /*set the textValue*/
                enteredAmountEdittext.setText(fixedAmount.toString(), TextView.BufferType.EDITABLE)
            } else
            {
                // A non-zero fixed amount takes precedence. Otherwise the minimum is prefilled,
                // and when both are 0 the field stays empty.
                if (minAmount != 0)
                {
                    enteredAmountEdittext.setText(minAmount.toString(), TextView.BufferType.EDITABLE)

                }
            }
            /*if arguments contain IS_DIRECT_NUM_PAD_FLOW*/
            val isDirectNumPadFlow = arg.getBoolean("IS_DIRECT_NUM_PAD_FLOW")

            // In the direct flow there is no earlier screen to return to, so back finishes the
            // activity. The callback is tied to viewLifecycleOwner and is removed with the view.
            if (isDirectNumPadFlow)
            {
                requireActivity().onBackPressedDispatcher.addCallback(
                    viewLifecycleOwner,
                    object : OnBackPressedCallback(true) {
                        override fun handleOnBackPressed() {
                            requireActivity().finish()
                        }
                    })

            }
        }
    }

    /*enable or disable send button*/
    private fun setSendEnabled(isClickable: Boolean)
    {
        setCardClickableWithColorRes(requireView().findViewById(R.id.btnSend),
            isClickable,
            requireView().findViewById(R.id.cvSend),
            R.color.greyText,
            R.color.sendBlue)

        // The loading card belongs to the activity layout, so every enable or disable call,
        // including those from the watcher, hides it.
        val loadingCard = (requireActivity() as DapiAutoFlowActivity).findViewById<CardView>(R.id.cvNumPadLoading)
        loadingCard.hide()
        refreshSendCard()
    }

    private fun refreshSendCard()
    {
        val cardView = requireView().findViewById<CardView>(R.id.cvSend)

        applyColorScheme(cardView, configurations)
    }

    /*amount text change listener*/
    private fun initAmountWatcher()
    {
        requireView().findViewById<FontFitEditText>(R.id.etNumPad).addTextChangedListener(object : TextWatcher
        {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int)
            {

            }

            @SuppressLint("SetTextI18n")
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int)
            {
                // Empty and blank text are checked before toLong through short-circuiting. A zero
                // amount ("0", "00") disables Send without showing a hint. Only one hint can show,
                // because above max and below min exclude each other when minAmount <= maxAmount.
                val enteredAmount = s.toString()
                /*when Amount is not 0 and is not Greater than max not Less than min, enable send button*/
                if (enteredAmount != "" && !enteredAmount.isBlank() && enteredAmount.toLong() != 0L && enteredAmount.toLong() <= maxAmount && enteredAmount.toLong() >= minAmount)
                {
                    requireView().findViewById<View>(R.id.tvMinimumOrMaximumText).hide()
                    requireView().findViewById<View>(R.id.tvMinimumOrMaximumValue).hide()
                    setSendEnabled(true)
                } else
                {
                    setSendEnabled(false)
                    if (enteredAmount != "" && !enteredAmount.isBlank() && enteredAmount.toLong() > maxAmount)
                    {
                        requireView().findViewById<View>(R.id.tvMinimumOrMaximumText).show()
                        requireView().findViewById<View>(R.id.tvMinimumOrMaximumValue).show()
                        requireView().findViewById<TextView>(R.id.tvMinimumOrMaximumText).text = "Maximum amount"
                        requireView().findViewById<TextView>(R.id.tvMinimumOrMaximumValue).text = "$currency $maxAmount"
                    }
                    if (enteredAmount != "" && !enteredAmount.isBlank() && enteredAmount.toLong() < minAmount)
                    {
                        requireView().findViewById<View>(R.id.tvMinimumOrMaximumText).show()
                        requireView().findViewById<View>(R.id.tvMinimumOrMaximumValue).show()
                        requireView().findViewById<TextView>(R.id.tvMinimumOrMaximumText).text = "Minimum amount"
                        requireView().findViewById<TextView>(R.id.tvMinimumOrMaximumValue).text = "$currency $minAmount"
                    }
                }
            }

            override fun afterTextChanged(s: Editable?)
            {

            }
        })
    }

    override fun onDestroyView()
    {
        super.onDestroyView()
    }
}
