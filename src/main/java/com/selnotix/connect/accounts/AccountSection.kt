/*
 * Binds one bank connection's sub-accounts as a header plus one card row per account inside a
 * sectioned RecyclerView adapter. The header shows the bank name and, when showHeader is set,
 * either a progress bar or an Update/Try again button chosen by the demo and success flags; the
 * button forwards to the options listener. Each row shows type, masked number and balance, then
 * either last-refresh text or, without the header, a cool-down countdown. That countdown is driven
 * by a per-row Timer that is replaced on rebind and cancelled on recycle. Row clicks move a single
 * white highlight between rows, record it in the isChecked flags of accounts and report to the
 * item click listener.
 */
package com.selnotix.connect.accounts

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import com.bumptech.glide.Glide
import com.selnotix.connect.R
import com.selnotix.connect.data.endpoint_models.AccountsItem
import com.selnotix.connect.data.endpoint_models.BeneficiaryCoolDownPeriod
import com.selnotix.connect.data.models.InternalDapiConnection
import com.selnotix.connect.utils.TimeAgoFormatter
import com.selnotix.connect.utils.formatDuration
import com.selnotix.connect.utils.getCoolDownMillis
import com.selnotix.connect.utils.hide
import com.selnotix.connect.utils.maskCardNumber
import com.selnotix.connect.utils.show
import com.selnotix.connect.utils.tintBackgroundColorRes
import com.selnotix.connect.utils.ui.sectioned.SectionedAdapter
import com.selnotix.connect.utils.ui.state.HeaderItemsAdapter
import com.selnotix.connect.utils.ui.state.ItemLayoutBuilder
import com.google.android.material.card.MaterialCardView
import com.google.android.material.shape.CornerFamily
import java.util.Timer
import java.util.TimerTask
import kotlinx.android.synthetic.main.item_account.view.*
import kotlinx.android.synthetic.main.item_account_header.view.*
import org.jetbrains.anko.runOnUiThread

/**
 * The connection's subAccounts feed both the row count and each row's data; mRecyclerView is
 * needed during clicks to reach other rows' holders and the section's offset.
 */
class AccountSection(
    private val mContext: FragmentActivity,
    private val internalDapiConnection: InternalDapiConnection,
    private val mRecyclerView: RecyclerView,
    private val showHeader: Boolean
) : HeaderItemsAdapter(
    ItemLayoutBuilder.instance.builder()
        .itemLayout(R.layout.item_account)
        .headerLayout(R.layout.item_account_header)
        .build()
) {
    /**
     * Copy of subAccounts made once in init, so later changes to the connection's list do not
     * reach it; it carries the isChecked selection flags, while row text is read from
     * internalDapiConnection.subAccounts directly.
     */
    var accounts: MutableList<AccountsItem> = mutableListOf()
        private set
    /**
     * Adapter-wide position of the highlighted row, counting every section's rows; the starting
     * value 1 is the first account of a section whose header sits at position 0.
     */
    var selectedPosition = 1
    private var mConnectedAccountClickListener: SectionItemClickListener? = null
    private var mAccountOptionsClickListener: SectionConnectionListener? = null

    init {
        this.accounts = internalDapiConnection.subAccounts.toMutableList()
    }

    /**
     * Rounds the cards so a section's rows join into one block: with 3 accounts, row 0 gets top
     * corners, row 1 none and row 2 bottom corners, while a single account gets all four. The
     * position is the row index within the section.
     */
    private fun applyCardCorners(view: View, adapterPosition: Int) {
        val cornerRadius = view.resources.getDimension(R.dimen.accountCornerRadius)
        if (internalDapiConnection.subAccounts.size == 1) {
            setCardCorners(view.findViewById(R.id.cvConnectedAccount), cornerRadius, cornerRadius, cornerRadius, cornerRadius)
        } else if (adapterPosition == 0) {
            setCardCorners(view.findViewById(R.id.cvConnectedAccount), cornerRadius, cornerRadius, 0.0f, 0.0f)
        } else if (adapterPosition == internalDapiConnection.subAccounts.size - 1) {
            setCardCorners(view.findViewById(R.id.cvConnectedAccount), 0.0f, 0.0f, cornerRadius, cornerRadius)
        } else {
            setCardCorners(view.findViewById(R.id.cvConnectedAccount), 0.0f, 0.0f, 0.0f, 0.0f)
        }
    }

    private fun setCardCorners(
        cardView: MaterialCardView,
        topLeftRadius: Float,
        topRightRadius: Float,
        bottomLeftRadius: Float,
        bottomRightRadius: Float
    ) {
        // Copies the current shape and overrides all four corners, so a recycled card never keeps
        // the corners of the row it showed before.
        cardView.shapeAppearanceModel = cardView.shapeAppearanceModel
            .toBuilder()
            .setTopLeftCorner(CornerFamily.ROUNDED, topLeftRadius)
            .setTopRightCorner(CornerFamily.ROUNDED, topRightRadius)
            .setBottomLeftCorner(CornerFamily.ROUNDED, bottomLeftRadius)
            .setBottomRightCorner(CornerFamily.ROUNDED, bottomRightRadius)
            .build()
    }

    private fun formatTimeLeft(beneficiaryPeriod: BeneficiaryCoolDownPeriod, pendingBeneficiaryCreationTime: Long): String {
        // Example: created at 1,000,000 ms with a 600,000 ms cool-down and now at 1,300,000 gives
        // 300,000 ms left; once past the end the text stays at 00:00 instead of going negative.
        val remainingMillis: Long = pendingBeneficiaryCreationTime + getCoolDownMillis(beneficiaryPeriod) - System.currentTimeMillis()
        return if (remainingMillis>=0) {
            "Time left " + formatDuration(remainingMillis)
        } else {
            "Time left 00:00"
        }
    }

    /**
     * Runs on the Timer's background thread, so the TextView update is posted to the UI thread. It
     * always reads the first pending beneficiary, so pendingBeneficiaries must be non-empty while
     * a countdown runs.
     */
    class CoolDownTimerTask(
        val itemView: View,
        val section: AccountSection,
        position: Int, account: AccountsItem, timeAgo: String?
    ) : TimerTask() {
        override fun run() {
            itemView.context.runOnUiThread {
                itemView.findViewById<TextView>(R.id.tvLastRefresh).text = section.formatTimeLeft(
                    section.internalDapiConnection.coolDownPeriod, section.internalDapiConnection.pendingBeneficiaries[0].creationTime
                )
            }
        }
    }

    /**
     * Optional; without it a row click still moves the highlight, but nobody is told.
     */
    fun setConnectedClickListener(mConnectedAccountClickListener: SectionItemClickListener) {
        this.mConnectedAccountClickListener = mConnectedAccountClickListener
    }

    /**
     * Read by ConnectionOptionsClickListener at click time, so it can be set after the header is
     * bound.
     */
    fun setOptionsClickListener(mAccountOptionsClickListener: AccountSection.SectionConnectionListener) {
        this.mAccountOptionsClickListener = mAccountOptionsClickListener
    }


    /**
     * One row per sub-account, also in demo mode, where each row shows the loader card instead.
     */
    override fun getItemCount() = internalDapiConnection.subAccounts.size

    @SuppressLint("DefaultLocale", "SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder?, position: Int) {
        // Demo connections show a placeholder card instead of account data; isSuccessful picks
        // between the loading and the failure message.
        if (internalDapiConnection.isDemo) {
            holder?.itemView?.findViewById<MaterialCardView>(R.id.cvConnectedAccountLoader)?.show()
            holder?.itemView?.findViewById<MaterialCardView>(R.id.cvConnectedAccount)?.hide()
           if (internalDapiConnection.isSuccessful) {
               holder?.itemView?.findViewById<TextView>(R.id.tvAccountStatus)?.text = "Loading account..."
           } else {
               holder?.itemView?.findViewById<TextView>(R.id.tvAccountStatus)?.text = "Couldn't fetch account data"
           }
        } else {
            // Here position is the row index within this section, not the adapter-wide position
            // used by clicks.
            val account = internalDapiConnection.subAccounts[position]
            val timeAgo = TimeAgoFormatter().formatTimeAgo(account.lastRefreshedDate)
            with(holder!!.itemView) {
                applyCardCorners(this, position)

                tvAccountType.text =
                    account.type?.capitalize()
                // A sub-account without a number throws here.
                tvAccountNumber.text = maskCardNumber(account.number!!)
                // When balance is null, this text is hidden by the branch below and a progress bar
                // takes its place.
                tvBalanceAndCurrency.text =
                    "${account.currency?.code} ${account.balance?.amount}"
                Glide.with(context).load(internalDapiConnection.miniLogo).into(ivAccountLogo)

                if (account.balance == null) {
                    with(tvBalanceAndCurrency) {
                        hide()
                    }
                    with(pbBalanceLoader) {
                        show()
                    }
                } else {
                    with(tvBalanceAndCurrency) {
                        show()
                    }
                    with(pbBalanceLoader) {
                        hide()
                    }
                }

                // With the header shown, the row shows refresh status: a fetching message while
                // balance is null, otherwise the time-ago text, or blank when that is null.
                if (showHeader) {
                    if (account.balance == null) {
                        tvLastRefresh.text = "Fetching balance.."
                    } else if (timeAgo != null) {
                        tvLastRefresh.text = timeAgo
                    } else {
                        tvLastRefresh.text = ""
                    }
                } else {
                    // Shows the remaining beneficiary cool-down time, refreshed every minute
                    val timer: Timer = Timer("TimeLeft", false)
                    // Zero delay fills the countdown at once, then every 60000 ms. The row's Timer
                    // of an earlier bind is cancelled, and so is its Timer when it is recycled.
                    (holder as ConnectedAccountHolder).coolDownTimer?.cancel()
                    // Stored on the holder, where the next bind or onViewRecycled finds it; the
                    // Timer is non-daemon, so one left running keeps its thread alive.
                    holder.coolDownTimer = timer
                    timer.scheduleAtFixedRate(
                        CoolDownTimerTask(
                            this,
                            this@AccountSection,
                            position,
                            account,
                            timeAgo
                        ), 0, 60000
                    )
                }

                // Tints only rows whose isChecked a click has set; null leaves the background as
                // the card last had it. The size check covers rows beyond the copy made in init.
                if (accounts.size > position && accounts[position].isChecked != null) {
                    if (accounts[position].isChecked == true) {
                        tintBackgroundColorRes(cvContentConnectionAccount, mContext, R.color.colorWhite)
                    } else {
                        tintBackgroundColorRes(cvContentConnectionAccount, mContext, R.color.foregroundGrey)
                    }
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onBindHeaderViewHolder(holder: ViewHolder?) {
        with(holder!!.itemView) {
            // The bank name is shown whether or not showHeader is set.
            tvBankName.text = internalDapiConnection.fullBankName

            if (showHeader) {
                // Demo and successful shows a spinner and no button; demo and failed shows a pink
                // "Try again" button; non-demo shows a blue "Update" button.
                if (internalDapiConnection.isDemo) {
                    if (internalDapiConnection.isSuccessful) {
                        with(pbAccountsHeader) {
                            show()
                        }
                        with(btnUpdate) {
                            hide()
                        }
                    } else {
                        with(pbAccountsHeader) {
                            hide()
                        }
                        with(btnUpdate) {
                            show()
                        }
                        with(btnUpdate) {
                            text = "Try again"
                        }
                        with(btnUpdate) {
                            setTextColor(ContextCompat.getColor(context, R.color.pinkRed))
                        }
                    }
                } else {
                    with(pbAccountsHeader) {
                        hide()
                    }
                    with(btnUpdate) {
                        text = "Update"
                    }
                    with(btnUpdate) {
                        setTextColor(ContextCompat.getColor(context, R.color.blue))
                    }
                    with(btnUpdate) {
                        show()
                    }
                }
                // The same listener serves both labels; it hands this header view and the
                // connection to the options listener.
                btnUpdate.setOnClickListener(ConnectionOptionsClickListener(this, this@AccountSection))
            } else {
                btnUpdate.hide()
                pbAccountsHeader.hide()
            }
        }
    }

    /**
     * Stops a row's countdown when its view leaves the screen, so it no longer writes into a view
     * that may be rebound to another account.
     */
    override fun onViewRecycled(holder: ViewHolder?) {
        (holder as? ConnectedAccountHolder)?.coolDownTimer?.cancel()
    }

    override fun onCreateConnectedViewHolder(view: View?): ViewHolder {
        return ConnectedAccountHolder(view!!)
    }

    override fun onCreateHeaderViewHolder(view: View?): ViewHolder {
        return HeaderHolder(view!!)
    }

    inner class ConnectedAccountHolder(itemView: View) :
        ViewHolder(itemView),
        View.OnClickListener {

        /**
         * Set in onBindViewHolder only when showHeader is false; otherwise it stays null.
         */
        var coolDownTimer: Timer? = null

        init {
            itemView.setOnClickListener(this)
        }

        // Adapter positions count the rows of every section; accounts is indexed within this one
        private fun rowOf(position: Int) =
            position - (mRecyclerView.adapter as SectionedAdapter).getSectionPosition(this@AccountSection) - 1

        /**
         * Clicks do nothing without the header. There are three cases: a click on the highlighted
         * row; an old highlighted row that still has a holder, so both cards are tinted directly;
         * or an old row that is off-screen, so only its flag is cleared.
         */
        override fun onClick(v: View?) {
            if (showHeader) {
                if (adapterPosition == selectedPosition) {
                    with(mRecyclerView.findViewHolderForAdapterPosition(selectedPosition)!!.itemView.findViewById<CardView>(R.id.cvContentConnectionAccount)) {
                        tintBackgroundColorRes(this, mContext, R.color.colorWhite)
                    }
                    // Example: if getSectionPosition returns 4, then rowOf(5) = 5 - 4 - 1 = 0, the
                    // section's first account.
                    accounts.getOrNull(rowOf(selectedPosition))?.isChecked = true
                } else if ((mRecyclerView.findViewHolderForAdapterPosition(selectedPosition)) != null) {
                    with(mRecyclerView.findViewHolderForAdapterPosition(selectedPosition)!!.itemView.findViewById<CardView>(R.id.cvContentConnectionAccount)) {
                        tintBackgroundColorRes(this, mContext, R.color.foregroundGrey)
                    }
                    accounts.getOrNull(rowOf(selectedPosition))?.isChecked = false
                    with(mRecyclerView.findViewHolderForAdapterPosition(adapterPosition)!!.itemView.findViewById<CardView>(R.id.cvContentConnectionAccount)) {
                        tintBackgroundColorRes(this, mContext, R.color.colorWhite)
                    }
                    accounts.getOrNull(rowOf(adapterPosition))?.isChecked = true
                } else {
                    with(mRecyclerView.findViewHolderForAdapterPosition(adapterPosition)!!.itemView.findViewById<CardView>(R.id.cvContentConnectionAccount)) {
                        tintBackgroundColorRes(this, mContext, R.color.colorWhite)
                    }
                    accounts.getOrNull(rowOf(adapterPosition))?.isChecked = true
                    accounts.getOrNull(rowOf(selectedPosition))?.isChecked = false
                    // The off-screen row has no holder to tint, so it is rebound, and
                    // onBindViewHolder greys it from its cleared isChecked flag.
                    mRecyclerView.adapter?.notifyItemChanged(selectedPosition)
                }
                // Updated only after tinting, because the branches above still need the old value.
                selectedPosition = adapterPosition
                // The listener receives the adapter-wide position, not the row index within the
                // section.
                mConnectedAccountClickListener?.onItemClick(adapterPosition, v!!, accountSection = this@AccountSection)
            }
        }
    }

    inner class HeaderHolder(itemView: View) :
        ViewHolder(itemView)

    interface SectionConnectionListener {
        fun onOptionsClick(connection: InternalDapiConnection, itemView: View)
    }

    interface SectionItemClickListener {
        fun onItemClick(position: Int, itemView: View, accountSection: AccountSection)
    }

    /**
     * Declared as a nested class, so it takes the section explicitly and reaches its private
     * listener and connection through it.
     */
    class ConnectionOptionsClickListener(val itemView: View, val section: AccountSection)
        : View.OnClickListener {
        override fun onClick(v: View?) {
            section.mAccountOptionsClickListener?.onOptionsClick(section.internalDapiConnection, itemView)
        }
    }
}
