/*
 * Renders one input row per MFA item and collects what the user types into answers, keyed by item
 * id. The item's id sets the view type, which picks one of three layouts and decides which widgets
 * onBindViewHolder fills. Each row's EditText gets a TextWatcher that writes to answers and calls
 * onAnswerChanged, which tells isSubmitClickable whether submit may be enabled. Assigning items
 * clears answers and rebinds every row.
 */
package com.selnotix.connect.mfa.adapter

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.selnotix.connect.R
import com.selnotix.connect.data.endpoint_models.UserInputsItem
import com.selnotix.connect.utils.hide
import com.selnotix.connect.utils.show
import kotlin.reflect.KFunction1

/**
 * When bankCode is null, the OTP row keeps the query text and hint from its layout.
 * isSubmitClickable is called on every text change with the current submit state.
 */
class MfaInputAdapter(private val bankCode: String?, private val isSubmitClickable: KFunction1<Boolean, Unit>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<UserInputsItem> = mutableListOf()
        set(value) {
            field = value
            // Answers belong to the items they were typed for, so a new list starts with none.
            answers.clear()
            notifyDataSetChanged()
        }

    /**
     * An id is added only once its field has been typed into, so the size counts touched inputs,
     * not all inputs.
     */
    val answers = HashMap<String, String>()

    // Submit is enabled only once every input has a non-empty answer.
    private fun onAnswerChanged() {
        // Example: three items with two answered gives 2 < 3, so submit stays off. A cleared field
        // keeps its key with an empty value, which the else branch catches. Items that share an id
        // share one key, so in that case the size never reaches items.size.
        if (answers.size < items.size) {
            isSubmitClickable(false)
        } else {
            val hasEmptyAnswer = answers.values.any { it == "" }
            isSubmitClickable(!hasEmptyAnswer)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any type other than 1 or 3 falls through to the OTP layout, which matches the 2 returned
        // by getItemViewType.
        return when (viewType) {
            1 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_mfa_security_question, parent, false)
                return SecurityQuestionViewHolder(view)
            }
            3 -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_mfa_captcha, parent, false)
                return CaptchaViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_mfa_otp, parent, false)
                return OtpViewHolder(view)
            }
        }
    }

    // 1: security question, 2: OTP, 3: captcha
    override fun getItemViewType(position: Int): Int {
        // The check is a case-sensitive substring match, and order matters: an id containing both
        // substrings counts as a security question. A null id throws here.
        return when {
            items[position].id!!.contains("secretQuestion") -> 1
            items[position].id!!.contains("captcha") -> 3
            else -> 2
        }
    }

    override fun getItemCount(): Int = items.size

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = holder.itemView
        if (holder.itemViewType == 1) {
            // Only the row at position 0 shows tvSecurityQuestionText. The hide branch is needed
            // because a recycled view keeps the visibility set by an earlier binding.
            if (position == 0) {
                item.findViewById<TextView>(R.id.tvSecurityQuestionText).show()
            } else {
                item.findViewById<TextView>(R.id.tvSecurityQuestionText).hide()
            }
            item.findViewById<TextView>(R.id.tvSecurityQuestion).text = items[position].query
            item.findViewById<EditText>(R.id.etSecurityQuestionAnswer)
                .replaceAnswerWatcher(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        // The raw text is stored, so an emptied field stores an empty string
                        // rather than removing its key.
                        answers[items[position].id!!] = "$s"
                        this@MfaInputAdapter.onAnswerChanged()
                    }

                    override fun afterTextChanged(s: Editable?) {

                    }
                })
        }
        if (holder.itemViewType == 2) {
            bankCode?.let {
                item.findViewById<TextView>(R.id.tvEnterSMSCodeText).text = items[position].query
                if (bankCode == "ENBD") {
                    item.findViewById<EditText>(R.id.etOTPAnswer).hint = "SmartPass Token"
                } else {
                    // For any other bank code, the hint is the item id, upper-cased in the default
                    // locale.
                    item.findViewById<EditText>(R.id.etOTPAnswer).hint = items[position].id?.toUpperCase()
                }
            }
            item.findViewById<EditText>(R.id.etOTPAnswer).replaceAnswerWatcher(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    answers[items[position].id!!] = "$s"
                    this@MfaInputAdapter.onAnswerChanged()
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
        }
        if (holder.itemViewType == 3) {
            // The captcha query holds a Base64-encoded image. It is decoded to bytes, then to a
            // Bitmap that Glide loads into the image view.
            val imageBytes = Base64.decode(items[position].query, Base64.DEFAULT)
            val captchaBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
            Glide.with(item.context).load(captchaBitmap).into(item.findViewById<ImageView>(R.id.ivCaptcha))
            item.findViewById<EditText>(R.id.etCaptchaAnswer).replaceAnswerWatcher(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    answers[items[position].id!!] = "$s"
                    this@MfaInputAdapter.onAnswerChanged()
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
        }
    }

    // A row bound again drops the watcher of its earlier binding, so typing reaches only the item
    // bound now.
    private fun EditText.replaceAnswerWatcher(watcher: TextWatcher) {
        (tag as? TextWatcher)?.let { removeTextChangedListener(it) }
        // The view's tag holds the current watcher, so any other code that sets this EditText's
        // tag would make the next bind miss the old watcher.
        tag = watcher
        addTextChangedListener(watcher)
    }

    /**
     * The holders carry no state; widgets are looked up by id from itemView on every bind.
     */
    inner class SecurityQuestionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class OtpViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    inner class CaptchaViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
