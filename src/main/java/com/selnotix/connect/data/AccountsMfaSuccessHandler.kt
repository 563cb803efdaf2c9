package com.selnotix.connect.data

import com.selnotix.connect.data.endpoint_models.Accounts
import com.selnotix.connect.utils.helpers.getCurrentDate
import com.google.gson.Gson

/*
*   Parses the MFA response into Accounts and stamps each account with the current refresh date
* */
internal class AccountsMfaSuccessHandler(private val consumer: AccountsCallConsumer) : (String) -> Unit {

    override fun invoke(response: String) {
        val accounts = Gson().fromJson(response, Accounts::class.java)
        // Stamps each account the same way as the "done" path in AccountsCallConsumer, so results
        // reached through MFA also carry a refresh date.
        accounts.accounts.forEach { account ->
            account.lastRefreshedDate = getCurrentDate()
        }
        consumer.onSuccess(accounts)
    }
}
