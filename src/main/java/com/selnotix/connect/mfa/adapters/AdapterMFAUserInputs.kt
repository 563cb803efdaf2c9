/*
 * Shows a list of MFA prompts as RecyclerView rows and collects the user's answers.
 * getItemViewType picks one of three layouts from substrings of each item's id, onCreateViewHolder
 * inflates it, and onBindViewHolder fills the prompt and attaches a text watcher. Each keystroke
 * writes the text into that item's answer in mfaUserInputsList, then processClickability reports
 * through isSubmitClickable whether the submit action should be enabled. Answers therefore live in
 * the same UserInputs objects the caller assigned.
 */
package com.selnotix.connect.mfa.adapters

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selnotix.connect.R
import com.selnotix.connect.data.endpoint_models.UserInputs
import com.selnotix.connect.utils.helpers.hide
import com.selnotix.connect.utils.helpers.show
import kotlin.reflect.KFunction1
import kotlinx.android.synthetic.main.item_mfa_captcha.view.*
import kotlinx.android.synthetic.main.item_mfa_otp.view.*
import kotlinx.android.synthetic.main.item_mfa_security_question.view.*

class AdapterMFAUserInputs(private val bankShortName: String?, private val isSubmitClickable: KFunction1<Boolean, Unit>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // Assigning a new list redraws every row; changing items inside the current list does not
    // notify the adapter.
    var mfaUserInputsList: List<UserInputs> = ArrayList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    // View type codes produced by getItemViewType and matched by the create and bind methods.
    companion object {
        const val VIEW_TYPE_SECURITY_QUESTION = 1
        const val VIEW_TYPE_OTP = 2
        const val VIEW_TYPE_CAPTCHA = 3
    }

    // Checks run in order: an id containing secretQuestion wins even if it also contains captcha,
    // and any other id, such as one containing otp, becomes an OTP row. A null id throws here.
    override fun getItemViewType(position: Int): Int {
        return if (mfaUserInputsList[position].id!!.contains("secretQuestion")) {
            VIEW_TYPE_SECURITY_QUESTION
        } else {
            if (mfaUserInputsList[position].id!!.contains("captcha")) {
                VIEW_TYPE_CAPTCHA
            } else {
                VIEW_TYPE_OTP
            }
        }
    }

    // The else branch inflates the OTP layout both for the OTP code and for any unrecognised view
    // type.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder = when (viewType) {
            VIEW_TYPE_SECURITY_QUESTION -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mfa_security_question, parent, false)
                SecurityQuestionViewHolder(view)
            }
            VIEW_TYPE_CAPTCHA -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mfa_captcha, parent, false)
                CaptchaViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mfa_otp, parent, false)
                OTPViewHolder(view)
            }
        }
        return viewHolder
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder.itemViewType == VIEW_TYPE_SECURITY_QUESTION) {
            // Only the first row shows the security-question heading; hiding it explicitly matters
            // because a recycled view may still have it visible.
            if (position==0) holder.itemView.tvSecurityQuestionText.show() else holder.itemView.tvSecurityQuestionText.hide()
            holder.itemView.tvSecurityQuestion.text = mfaUserInputsList[position].query
            // The watcher captures the position at bind time; replaceAnswerWatcher removes it when
            // this view is rebound to another row.
            holder.itemView.etSecurityQuestionAnswer.replaceAnswerWatcher(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    mfaUserInputsList[position].answer = s.toString()
                    processClickability()
                }
            })
        }

        if (holder.itemViewType == VIEW_TYPE_OTP) {
            // With no bank short name the OTP row keeps the prompt and hint from its layout.
            // Otherwise the hint is a fixed text for one bank value and the uppercased id for the
            // rest, e.g. id otp gives OTP.
            if (bankShortName != null) {
                holder.itemView.tvEnterSMSCodeText.text = mfaUserInputsList[position].query
                if (bankShortName == "ENBD") holder.itemView.etOTPAnswer.hint = "SmartPass Token" else holder.itemView.etOTPAnswer.hint = mfaUserInputsList[position].id?.toUpperCase()
            }
            holder.itemView.etOTPAnswer.replaceAnswerWatcher(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    mfaUserInputsList[position].answer = s.toString()
                    processClickability()
                }
            })
        }

        if (holder.itemViewType == VIEW_TYPE_CAPTCHA) {
            // The captcha image arrives Base64-encoded in the query
            val decodedString: ByteArray = Base64.decode(mfaUserInputsList[position].query, Base64.DEFAULT)
            // Base64.decode throws on malformed text, and decodeByteArray gives null for bytes
            // that are not an image, which fails this non-null assignment.
            val decodedByte: Bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.size)
            Glide.with(holder.itemView.context).load(decodedByte).into(holder.itemView.ivCaptcha)
            holder.itemView.etCaptchaAnswer.replaceAnswerWatcher(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    mfaUserInputsList[position].answer = s.toString()
                    processClickability()
                }
            })
        }
    }

    // A row bound again drops the watcher of its earlier binding, so typing reaches only the item
    // bound now.
    private fun EditText.replaceAnswerWatcher(watcher: TextWatcher) {
        (tag as? TextWatcher)?.let { removeTextChangedListener(it) }
        // Keeping the watcher in the view tag is how the next binding finds it to remove, so other
        // code must not reuse this EditText's tag.
        tag = watcher
        addTextChangedListener(watcher)
    }

    // Runs after every keystroke in any row, so the submit state follows the latest text.
    private fun processClickability(){
        // Only equality with the empty string counts as unanswered. Example: answers 1234 and an
        // empty string give false, so submit stays disabled.
        mfaUserInputsList.all { it.answer!="" }.apply {
            isSubmitClickable.invoke(this)
        }
    }

    override fun getItemCount(): Int {
        return mfaUserInputsList.size
    }

    // The holders carry no fields; binding reaches views through itemView and branches on
    // itemViewType, not on the holder class.
    inner class SecurityQuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class OTPViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class CaptchaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
