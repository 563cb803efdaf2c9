package com.selnotix.connect.components.connect.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.selnotix.connect.R

internal class DapiConnectActivity : AppCompatActivity() {

    /**
     * Resolved lazily because the nav host exists only after setContentView inflates the layout;
     * touching this earlier would fail.
     */
    private val navController: NavController by lazy {
        Navigation.findNavController(this, R.id.connect_web_nav_host_fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dapi_connect)

        val config = this.intent.getSerializableExtra(
            "CONFIG"
        )

        val clientUserID = this.intent.getStringExtra(
            "CLIENT_USER_ID"
        )

        // Extras are forwarded under the same keys for the start destination; missing extras
        // arrive as null.
        val arg = Bundle().apply {
            putSerializable("CONFIG", config)
            putString("CLIENT_USER_ID", clientUserID)
        }

        navController.setGraph(R.navigation.connect_nav_graph, arg)
    }
}
