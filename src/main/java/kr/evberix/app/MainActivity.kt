/*
 * Hosts the Compose app and routes incoming links into the activity-scoped IeumViewModel. A link
 * is read from the launching intent in onCreate and from each later intent. The exact Google
 * integration link sets incomingGoogle, and any link that LiveCardLink.token accepts is stored in
 * incomingCard.
 */
package kr.evberix.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import kr.evberix.app.domain.LiveCardLink
import kr.evberix.app.ui.IeumApp
import kr.evberix.app.ui.IeumTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both bars are transparent with the light style, so content draws behind them.
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT), navigationBarStyle = SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT))
        receiveLink(intent)
        setContent { IeumTheme { IeumApp() } }
    }
    private fun receiveLink(value: Intent?) {
        val link = value?.data?.toString().orEmpty()
        if (link == "saix://integrations/google") ViewModelProvider(this)[IeumViewModel::class.java].incomingGoogle.value = true
        if (LiveCardLink.token(link) != null) ViewModelProvider(this)[IeumViewModel::class.java].incomingCard.value = link
    }
    /**
     * setIntent keeps the activity's intent pointing at the newest link.
     */
    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); setIntent(intent); receiveLink(intent) }
}
