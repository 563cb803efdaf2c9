/*
 * Shows the outcome screen. Arguments read in onViewCreated choose between two views: an error
 * view, with title, message and icon taken from the DapiError, and a success view with a fixed
 * title and the payment text. The single button navigates up and then notifies every listener in
 * the companion's shared list. That list outlives any one fragment instance, so callers must
 * remove themselves when done.
 */
package com.selnotix.connect.mfa.ui.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.Navigation
import com.selnotix.connect.R
import com.selnotix.connect.data.models.DapiError

@SuppressLint("SetTextI18n", "ResourceAsColor")
class FragmentResult : Fragment() {

    private var error: DapiError? = null
    private var paymentSuccess: String? = null

    /**
     * Defaults to true but is recomputed from error in onViewCreated, so a missing DAPI_ERROR
     * argument means the success view is shown.
     */
    private var hasError: Boolean = true

    @DrawableRes
    private var iconRes: Int? = null


    private fun setupButtonListener() {
        requireView().findViewById<TextView>(R.id.btnResult).setOnClickListener { navigateBack() }
    }

    private fun navigateBack() {
        // Navigation happens before listeners run, and the list is copied first so a listener may
        // remove itself during the loop without breaking iteration.
        Navigation.findNavController(requireView()).navigateUp()
        // The pay screens registered here close on it.
        resultClosureListeners.toList().forEach { it.onClosed() }
    }
    private fun readArguments() {
        // Both keys are optional, but requireArguments throws if the fragment was created with no
        // Bundle at all.
        error = requireArguments().getSerializable("DAPI_ERROR") as DapiError?
        paymentSuccess = requireArguments().getString("PAYMENT_SUCCESS")
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_result, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val navController = Navigation.findNavController(view)

        readArguments()

        hasError = error != null

        if (hasError) {
            // An exact, case-sensitive title match picks the lock icon; any other error title, or
            // a null one, gets the exclamation icon.
            if(error?.title.equals("Account Locked")) iconRes = R.drawable.icon_red_lock
            else iconRes = R.drawable.icon_red_exclamation

            view.findViewById<TextView>(R.id.tvTitle).text = error?.title
            view.findViewById<TextView>(R.id.tvMsg).text = error?.msg
        } else {
            iconRes = R.drawable.icon_success

            view.findViewById<TextView>(R.id.tvTitle).text = "Transfer Successful"
            view.findViewById<TextView>(R.id.tvMsg).text = paymentSuccess
            view.findViewById<TextView>(R.id.btnResult).text = "Continue"
        }


        // iconRes is assigned on both branches above, so the non-null assertion holds here.
        view.findViewById<ImageView>(R.id.ivImg).setImageDrawable(ContextCompat.getDrawable(requireContext(), iconRes!!))



        setupButtonListener()

    }
    override fun onDestroyView() {
        super.onDestroyView()

    }

    companion object {
        /**
         * Held at class level, so registrations persist across fragment instances until removed;
         * the same listener added twice is notified twice.
         */
        private val resultClosureListeners = mutableListOf<ResultClosureListener>()

        fun addResultClosureListener(listener: ResultClosureListener) {
            resultClosureListeners.add(listener)
        }

        fun removeResultClosureListener(listener: ResultClosureListener) {
            resultClosureListeners.remove(listener)
        }

        /**
         * Told when the user closes the result screen.
         */
        interface ResultClosureListener {
            fun onClosed()
        }
    }
}
