/*
 * Collects a user's answers to multi-factor prompts for a paused job and posts them, together with
 * the saved request body, to the endpoint passed in. It then hands the outcome to whichever static
 * callback matches the job name. onCreate reads every required value from the "RESUME_JOB_BUNDLE"
 * extra before anything else, because the view model, the submit button tint and the input list
 * all depend on those fields. Answers flow from MfaInputAdapter into body["userInputs"] and then
 * to MfaViewModel.postMfaRequest. Each response that responseEvent delivers is routed to the
 * registered callback, and the screen then closes. For two bank names, a three-page instruction
 * pager is shown before the input form.
 */
package com.selnotix.connect.mfa.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.selnotix.connect.R
import com.selnotix.connect.callback.ResponseCallback
import com.selnotix.connect.mfa.adapter.ImagePagerAdapter
import com.selnotix.connect.mfa.adapter.MfaInputAdapter
import com.selnotix.connect.data.endpoint_models.UserInputsItem
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.data.models.DapiError
import com.selnotix.connect.utils.ApiOperation
import com.selnotix.connect.utils.FlowType
import com.selnotix.connect.utils.hide
import com.selnotix.connect.utils.hideKeyboard
import com.selnotix.connect.utils.setCardClickableWithHex
import com.selnotix.connect.utils.show
import com.selnotix.connect.utils.tintBackgroundColorHex
import com.selnotix.connect.utils.resource.Resource
import kotlinx.android.synthetic.main.layout_m_f_a.*
import okhttp3.ResponseBody

class ActivityMFA : AppCompatActivity() {

    /**
     * The callbacks live in the companion, so they must be registered before this activity starts
     * and they outlive any single instance. Each register call replaces whatever callback was
     * stored before for that job type.
     */
    companion object {
        private var identityCallback: ResponseCallback? = null
        private var balanceCallback: ResponseCallback? = null
        private var accountsCallback: ResponseCallback? = null
        private var transferCallback: ResponseCallback? = null
        private var beneficiariesCallback: ResponseCallback? = null
        private var transactionsCallback: ResponseCallback? = null
        private var accountMetaDataCallback: ResponseCallback? = null
        private var createBeneficiaryCallback: ResponseCallback? = null
        fun registerAccountsCallback(resumeJobCallback: ResponseCallback) {
            accountsCallback = resumeJobCallback
        }

        fun registerBalanceCallback(resumeJobCallback: ResponseCallback) {
            balanceCallback = resumeJobCallback
        }

        fun registerBeneficiariesCallback(resumeJobCallback: ResponseCallback) {
            beneficiariesCallback = resumeJobCallback
        }

        fun registerCreateBeneficiaryCallback(resumeJobCallback: ResponseCallback) {
            createBeneficiaryCallback = resumeJobCallback
        }

        fun registerIdentityCallback(resumeJobCallback: ResponseCallback) {
            identityCallback = resumeJobCallback
        }

        fun registerAccountMetaDataCallback(resumeJobCallback: ResponseCallback) {
            accountMetaDataCallback = resumeJobCallback
        }

        fun registerTransactionsCallback(resumeJobCallback: ResponseCallback) {
            transactionsCallback = resumeJobCallback
        }

        fun registerTransferCallback(resumeJobCallback: ResponseCallback) {
            transferCallback = resumeJobCallback
        }


    }

    private var jobName: String? = null
    private var bankName: String? = null
    private var fullLogo: String? = null
    private var primaryColor: String? = null
    private var secondaryColor: String? = null
    /**
     * Request map taken from the intent; sendMfaRequest adds or overwrites its "userInputs" key
     * before each post, and the other keys are sent as received.
     */
    private lateinit var body: HashMap<String, Any>
    private lateinit var mfaUserInputsList: MutableList<UserInputsItem>
    private lateinit var mfaUserInputsAdapter: MfaInputAdapter
    private lateinit var clientUserID: String
    private lateinit var configurations: DapiConfigurations
    private lateinit var component: FlowType
    private lateinit var url: String
    /**
     * Used as the third field of every error this activity builds on the ERROR path.
     */
    private val appPackage = "com.selnotix.external"

    /**
     * Lazy so the factory only runs after readIntentExtras has set clientUserID, configurations
     * and component; touching viewModel earlier throws for an uninitialized lateinit property.
     */
    private val viewModel: MfaViewModel by lazy {
        ViewModelProvider(
            this,
            MfaViewModelFactory(application, clientUserID, configurations, component)
        )[MfaViewModel::class.java]
    }

    private fun setupClickListeners() {
        // The loader replaces the continue button while the request is in flight; nothing here
        // shows the button again, because any response closes the activity.
        btnSecurityQuestionContinue.setOnClickListener {
            sendMfaRequest()
            mfaLoader.show()
            btnSecurityQuestionContinue.hide()
        }
        ivBackArrow.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Sends the answers, then disables submit and locks the visible inputs so the answers cannot
     * be edited while the request is pending.
     */
    private fun sendMfaRequest() {
        val userInputs = mfaUserInputsAdapter.answers
        body["userInputs"] = userInputs
        viewModel.postMfaRequest(url, body)
        isSubmitClickable(false)
        // hideKeyboard gets the first child of the content frame as its view; the non-null
        // assertion throws if that frame has no child.
        val rootView = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        hideKeyboard(rootView!!)
        // Only holders that are currently laid out are found; for any other position
        // findViewHolderForAdapterPosition returns null and the loop skips it, so off-screen rows
        // are not locked.
        val itemCount = rvMFA.childCount
        for (i in 0..itemCount) {
            val holder = rvMFA.findViewHolderForAdapterPosition(i) ?: continue
            // view type 1 is a security question, 2 an OTP, anything else a captcha
            val editTextId = when (holder.itemViewType) {
                1 -> R.id.etSecurityQuestionAnswer
                2 -> R.id.etOTPAnswer
                else -> R.id.etCaptchaAnswer
            }
            // The safe call leaves a holder alone if its layout has no view with the chosen id.
            holder.itemView.findViewById<EditText>(editTextId)?.apply {
                isEnabled = false
                isClickable = false
                isFocusable = false
            }
        }
    }

    /**
     * The job name picks the callback; for example a jobName of "GET_BALANCE" selects
     * balanceCallback. A null or unmatched name selects none, so nobody is notified, but the
     * activity still finishes.
     */
    private fun observeResponses() {
        viewModel.responseEvent.observe(this, Observer<Resource<ResponseBody>> { resource ->
            val callback: ResponseCallback? = when (jobName) {
                ApiOperation.GET_IDENTITY.name -> identityCallback
                ApiOperation.GET_BALANCE.name -> balanceCallback
                ApiOperation.GET_ACCOUNTS.name -> accountsCallback
                ApiOperation.CREATE_TRANSFER.name -> transferCallback
                ApiOperation.GET_BENEFICIARIES.name -> beneficiariesCallback
                ApiOperation.GET_TRANSACTIONS.name -> transactionsCallback
                ApiOperation.ACCOUNT_META_DATA.name -> accountMetaDataCallback
                ApiOperation.CREATE_BENEFICIARY.name -> createBeneficiaryCallback
                else -> null
            }
            callback?.let {
                when (resource.status) {
                    // Both data and jobName are asserted non-null here, and the callback receives
                    // the response body along with the job name.
                    Resource.ResourceStatus.SUCCESS -> it.onResponse(resource.data!!, jobName!!)
                    // Builds a new error from the resource error's type and message, either of
                    // which may be null, and attaches appPackage.
                    Resource.ResourceStatus.ERROR -> it.onError(
                        DapiError(
                            resource.dapiError?.type,
                            resource.dapiError?.msg,
                            appPackage
                        )
                    )

                    Resource.ResourceStatus.LOADING -> {

                    }
                    else -> Unit
                }
            }
            // Runs after every emission this observer receives, whether or not a callback was
            // found.
            finish()
        })
    }

    /**
     * Must run after readIntentExtras, since it reads bankName and mfaUserInputsList; it also
     * swaps the loader for the continue button once the list is bound.
     */
    private fun setupRecyclerView() {
        // Submit stays disabled until the adapter reports through this function that the inputs
        // allow it.
        mfaUserInputsAdapter = MfaInputAdapter(bankName, ::isSubmitClickable)
        rvMFA.layoutManager = LinearLayoutManager(this)
        mfaUserInputsAdapter.items = mfaUserInputsList
        rvMFA.adapter = mfaUserInputsAdapter
        mfaLoader.hide()
        btnSecurityQuestionContinue.show()
    }

    /**
     * secondaryColor is passed for both colour arguments, and the assertion throws if the intent
     * lacked BANK_SECONDARY_COLOR. onCreate also calls this with false before the adapter exists,
     * so submit starts disabled.
     */
    private fun isSubmitClickable(isClickable: Boolean) {
        setCardClickableWithHex(
            btnSecurityQuestionContinue,
            isClickable,
            cvMFAContinue,
            secondaryColor!!,
            secondaryColor!!
        )
    }

    /**
     * Missing bundle, ENDPOINT_PATH or CLIENT_USER_ID values fail their non-null assertions. The
     * unchecked casts for CONFIG, COMPONENT, REQUEST_BODY_MAP and MFA_USER_INPUTS throw if a key
     * is absent or holds another type.
     */
    private fun readIntentExtras() {
        intent?.let {
            // The on-screen back arrow is hidden here, so leaving the screen goes through the
            // system back action, which reports a cancellation.
            layoutBackArrow.hide()
            val extras = it.getBundleExtra("RESUME_JOB_BUNDLE")!!
            url = extras.getString("ENDPOINT_PATH")!!
            clientUserID = extras.getString("CLIENT_USER_ID")!!
            configurations = extras.getSerializable("CONFIG") as DapiConfigurations
            component = extras.getSerializable("COMPONENT") as FlowType
            jobName = extras.getString("JOB_NAME")
            bankName = extras.getString("BANK_NAME")
            fullLogo = extras.getString("FULL_LOGO")
            primaryColor = extras.getString("BANK_PRIMARY_COLOR")
            secondaryColor = extras.getString("BANK_SECONDARY_COLOR")
            body = extras.getSerializable("REQUEST_BODY_MAP") as HashMap<String, Any>
            mfaUserInputsList = extras.getSerializable("MFA_USER_INPUTS") as MutableList<UserInputsItem>
            applyPrimaryColor(primaryColor!!)
            Glide.with(this).load(fullLogo).into(ivBankLogo)

            // On this path the background is tinted a neutral grey while the instructions are
            // shown. The bank's primary colour is restored only after the last page, when the
            // input form appears.
            if (bankName == "ENBD" || bankName == "HSBC") {
                clOTP.hide()
                clMfaInstructions.show()
                applyPrimaryColor(
                    "#" + Integer.toHexString(
                        ContextCompat.getColor(
                            this@ActivityMFA,
                            R.color.lightGrey
                        ) and 0xffffff
                    )
                )
                // Each name gets three images, matching the three page positions that the listener
                // below writes text for; the empty fallback is never reached inside this branch.
                val images = when (bankName) {
                    "HSBC" -> arrayOf(R.drawable.icon_hsbc_pin1, R.drawable.icon_hsbc_pin2, R.drawable.icon_hsbc_pin2)
                    "ENBD" -> arrayOf(R.drawable.icon_smartpass1, R.drawable.icon_smartpass2, R.drawable.icon_smartpass3)
                    else -> arrayOf<Int>()
                }
                vpMfaInstructions.adapter = ImagePagerAdapter(this, images)
                dots_indicator.setViewPager(vpMfaInstructions)
                vpMfaInstructions.addOnPageChangeListener(
                    object : ViewPager.OnPageChangeListener {
                        override fun onPageScrollStateChanged(state: Int) {

                        }

                        @SuppressLint("SetTextI18n")
                        override fun onPageScrolled(
                            position: Int, positionOffset: Float, positionOffsetPixels: Int
                        ) {
                            // The instruction text is chosen from the position reported while
                            // scrolling, for indexes 0 to 2, with separate wording for each of the
                            // two names.
                            when (position) {
                                0 -> when (bankName) {
                                    "HSBC" -> tvSmartPassPageText.text =
                                        "Press and hold power button to turn on your Secure Key, then enter your Secure Key PIN"

                                    "ENBD" -> tvSmartPassPageText.text =
                                        "Open Emirates NBD app"
                                }

                                1 -> when (bankName) {
                                    "HSBC" -> tvSmartPassPageText.text =
                                        "When HSBC displays, press yellow square button. A dash will appear on the screen. Please check and enter the last 4 digits of the payee’s account number, IBAN or credit card number."

                                    "ENBD" -> tvSmartPassPageText.text = "Select smart pass"
                                }

                                2 -> when (bankName) {
                                    "HSBC" -> tvSmartPassPageText.text =
                                        "Press yellow square button and the 6 digit code will be show on your Secure Key display. Enter the 6 digit code to continue."

                                    "ENBD" -> tvSmartPassPageText.text =
                                        "Enter the code from the banking application in the verification field"
                                }
                            }
                        }

                        override fun onPageSelected(position: Int) {

                        }
                    })
                // On page index 2, the last page, the button swaps the pager for the input form
                // and restores the primary colour; on any other page it advances one page.
                cvSmartPassNext.setOnClickListener {
                    if (vpMfaInstructions.currentItem == 2) {
                        clOTP.show()
                        clMfaInstructions.hide()
                        applyPrimaryColor(primaryColor!!)
                    } else {
                        vpMfaInstructions.currentItem += 1
                    }
                }
            } else {
                // Every other bank goes straight to the input form with the primary colour applied
                // earlier.
                clOTP.show()
                clMfaInstructions.hide()
            }
        }
    }

    /**
     * Applies a hex colour string to the background of flMFA; it is used both for the bank colour
     * and for the grey instruction tint.
     */
    private fun applyPrimaryColor(primaryColor: String) {
        tintBackgroundColorHex(flMFA, primaryColor)
    }

    /**
     * The order matters: the extras fill the lateinit fields that the submit tint, the adapter and
     * the lazy view model read, and the listeners and observer need the adapter and view model
     * ready.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_m_f_a)
        readIntentExtras()
        isSubmitClickable(false)
        setupRecyclerView()
        setupClickListeners()
        observeResponses()
    }

    /**
     * After the default back handling, a USER_CANCELLED failure is posted to the same event that
     * observeResponses routes to callbacks, so any delivery of it reaches the matching callback's
     * onError.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        val cancelledError = DapiError("USER_CANCELLED", "MFA was cancelled", "com.selnotix.autoflow")
        viewModel.responseEvent.postDapiFailure(cancelledError)
    }
}
