/*
 * Shared view and data helpers: card and background tinting by colour resource or hex string,
 * keyboard and visibility shortcuts, main-thread delays, transfer classification, card masking and
 * time formatting. The functions keep no state of their own. Tinting falls back to a colour filter
 * on API 21 and below. getCurrentTimestamp writes the same pattern that TimeAgoFormatter parses.
 */
package com.selnotix.connect.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.selnotix.connect.core.enums.DapiTheme
import com.selnotix.connect.data.endpoint_models.BeneficiaryCoolDownPeriod
import com.selnotix.connect.data.models.DapiConfigurations
import com.selnotix.connect.utils.constants.CacheConstants
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

/**
 * Enabled, clickable and long-clickable state move together; a disabled card gets the other colour
 * at half opacity, and an enabled one is drawn at full opacity.
 */
internal fun setCardClickableWithColorRes(view: View, clickable: Boolean, container: CardView, isntClickableColorRes: Int, isClickableColorRes: Int) {
    view.isClickable = clickable
    view.isEnabled = clickable
    view.isLongClickable = clickable
    if (clickable) {
        container.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(view.context, isClickableColorRes))
        container.setAlpha(1.0f)
    } else {
        container.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(view.context, isntClickableColorRes))
        container.setAlpha(0.5f)
    }
}

/**
 * Same as the resource variant but takes hex strings; Color.parseColor throws
 * IllegalArgumentException on an unparsable string.
 */
internal fun setCardClickableWithHex(view: View, clickable: Boolean, container: CardView, isntClickableColor: String, isClickableColor: String) {
    view.isClickable = clickable
    view.isEnabled = clickable
    view.isLongClickable = clickable
    if (clickable) {
        container.backgroundTintList =
            ColorStateList.valueOf(Color.parseColor(isClickableColor))
        container.setAlpha(1.0f)
    } else {
        container.backgroundTintList = ColorStateList.valueOf(Color.parseColor(isntClickableColor))
        container.setAlpha(0.5f)
    }
}

internal fun tintBackgroundColorRes(view: View, mContext: FragmentActivity, colorRes: Int) {
    // On API 21 and below the background drawable is filtered with SRC_ATOP, while later versions
    // set backgroundTintList; the filter path needs a non-null background.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
        view.background.setColorFilter(
            ContextCompat.getColor(mContext, colorRes),
            PorterDuff.Mode.SRC_ATOP
        )
    else
        view.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(mContext, colorRes))
}

internal fun tintBackgroundColorHex(view: View, color: String) {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP)
        view.background.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP)
    else
        view.backgroundTintList = ColorStateList.valueOf(Color.parseColor(color))
}

/**
 * Every caller of this helper reads and writes the same private preferences file.
 */
internal fun Context.getMainSharedPreferences(): SharedPreferences {
    return getSharedPreferences(CacheConstants.MAIN_SHARED_PREFS, Context.MODE_PRIVATE)
}

internal fun FragmentActivity.showKeyboard(view: EditText) {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

internal fun FragmentActivity.hideKeyboard(view: View) {
    val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
}


/**
 * Posts to the main looper, so the function runs on the UI thread whatever thread calls it; the
 * delay is in milliseconds.
 */
internal fun runDelayed(delay: Long, executableFunction: () -> Unit) {
    Handler(Looper.getMainLooper()).postDelayed({ executableFunction() },delay)
}

internal fun View.show() {
    visibility = View.VISIBLE
}

internal fun View.hide() {
    visibility = View.GONE
}

/**
 * The swift code is checked before the country, so a matching swift returns "same" even across
 * countries. A different swift with an equal country (ignoring case) gives "local", and anything
 * else gives "intl". A null swift or country always yields "local".
 */
@SuppressLint("DefaultLocale")
internal fun classifyTransfer(beneSwift: String?, sendingSwiftCode: String, beneCountry: String?, sendingCountryName: String): String {
    if (beneSwift == null || beneCountry == null) {
        return "local" // default
    }

    return if (beneSwift.equals(sendingSwiftCode, ignoreCase = true)) {
        "same"
    } else if (beneCountry.equals(sendingCountryName, ignoreCase = true)) {
        "local"
    } else {
        "intl"
    }
}

/**
 * Only ELEGANT and ELECTRIC have their own colours; every other theme gets the default hex.
 */
internal fun applyColorScheme(view: View, configurations: DapiConfigurations) {
    when (configurations.theme) {
        DapiTheme.ELEGANT -> {
            // Elegant (dark) theme style code
            tintBackgroundColorHex(view, "#101010")
        }
        DapiTheme.ELECTRIC -> {
            // Electric (blue) theme style code
            tintBackgroundColorHex(view, "#3333FF")
        }
        else -> {
            // Default style code
            tintBackgroundColorHex(view, "#719CDD")
        }
    }
}

/**
 * For example, "4111222233334444" gives "**4444"; an input under four characters is kept whole
 * after the two asterisks.
 */
internal fun maskCardNumber(number: String): String {
    val lastFourDigits = number.takeLast(4)
    return "**$lastFourDigits"
}

/**
 * Seconds are dropped and hours are not capped: 3,723,000 ms is 1 h 2 min 3 s and gives "01:02",
 * while 100 hours gives "100:00". Negative input fails the require check.
 */
internal fun formatDuration(millis: Long): String? {
    require(millis >= 0) { "Duration must be greater than zero!" }
    val hours = TimeUnit.MILLISECONDS.toHours(millis)
    val minutes = TimeUnit.MILLISECONDS.toMinutes(millis - TimeUnit.HOURS.toMillis(hours))
    var hourString = hours.toString()
    var minuteString = minutes.toString()
    if (hours <= 9)
        hourString = '0' + hours.toString()
    if (minutes <= 9)
        minuteString = '0' + minutes.toString()
    return buildString(64) {
        append(hourString)
        append(":")
        append(minuteString)
    }
}

@SuppressLint("SimpleDateFormat")
fun getCurrentTimestamp(): String {
    // Uses the device's default time zone and writes no offset, so readers must treat the value as
    // local time.
    val calendar = Calendar.getInstance()
    val currentDate = calendar.time
    return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(currentDate)
}

/**
 * Unit matching is exact and case-sensitive. For example, value 2 with "days" gives 172,800,000
 * ms, while "Days" or any other unit gives 0.
 */
fun getCoolDownMillis(beneficiaryCoolDownPeriod: BeneficiaryCoolDownPeriod): Long {
    val value = beneficiaryCoolDownPeriod.value
    val unit = beneficiaryCoolDownPeriod.unit

    return when (unit) {
        "hrs"  -> value * 3600000L
        "days" -> value * 86400000L
        else -> 0L // unknown unit
    }
}
