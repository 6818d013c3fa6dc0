/*
 * Shows the Compose UI under the app theme and hands AppRoot the container that the Application
 * built; the cast needs CosmeituApp to be the running Application.
 */
package com.valletra.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.valletra.app.ui.AppRoot
import com.valletra.app.ui.theme.CosmeituTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val container = (application as CosmeituApp).container
        setContent { CosmeituTheme { AppRoot(container) } }
    }
}
