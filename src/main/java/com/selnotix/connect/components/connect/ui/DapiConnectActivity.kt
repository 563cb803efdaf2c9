/*
 * Hosts the connect navigation graph and closes when ConnectClient or DapiProcessor asks it to. On
 * create it registers itself with both, then passes the CONFIG and CLIENT_USER_ID intent extras
 * unchanged to the graph as its start arguments. On destroy it clears the DapiProcessor listener
 * only if that listener still points at this instance.
 */
package com.selnotix.connect.components.connect.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.Navigation
import com.selnotix.connect.R
import com.selnotix.connect.callbacks.ConnectClient
import com.selnotix.connect.core.base.DapiProcessor

internal class DapiConnectActivity : AppCompatActivity(), ConnectClient.ConnectFinishListener,
    DapiProcessor.FinishConnectActivityListener {

    /**
     * Resolved lazily because the nav host fragment exists only after setContentView inflates the
     * layout.
     */
    private val navController: NavController by lazy {
        Navigation.findNavController(this, R.id.connect_web_nav_host_fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dapi_connect)

        // Registering here lets dismiss (DapiClient.connect or Dapi.dismissConnect) close this screen.
        ConnectClient.setFinishListener(this)
        DapiProcessor.finishConnectActivityListener = this

        val config = this.intent.getSerializableExtra(
            "CONFIG"
        )

        val clientUserID = this.intent.getStringExtra(
            "CLIENT_USER_ID"
        )

        val arg = Bundle().apply {
            putSerializable("CONFIG", config)
            putString("CLIENT_USER_ID", clientUserID)
        }

        navController.setGraph(R.navigation.connect_nav_graph, arg)
    }

    override fun onFinish() {
        this.finish()
    }

    override fun finishActivity() {
        this.finish()
    }

    /**
     * The identity check keeps a newer activity's registration from being cleared.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Once closed, a later Dapi.dismissConnect only logs.
        if (DapiProcessor.finishConnectActivityListener == this) DapiProcessor.finishConnectActivityListener = null
    }
}
