package com.drarilix.driver

import android.content.Intent
import android.webkit.WebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * The start, not a test (left out of the default run): runs the screen in Robolectric as the app
 * starts it, with the page from -Durl=..., reports the page's load started and finished as the WebView host
 * would, and prints the screen's log. `mvn -q test -Dtest=CargoLiteStart -Durl=https://...`
 */
@RunWith(RobolectricTestRunner::class)
class CargoLiteStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val url = System.getProperty("url", "")
        val intent = Intent(RuntimeEnvironment.getApplication(), SimpleCargoWebViewActivity::class.java)
            .putExtra(SimpleCargoWebViewActivity.EXTRA_URL, url)
        val activity = Robolectric.buildActivity(SimpleCargoWebViewActivity::class.java, intent).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webview)
        val host = shadowOf(webView)
        host.webViewClient.onPageStarted(webView, url, null)
        host.webViewClient.onPageFinished(webView, url)
        println("WebView loaded: ${host.lastLoadedUrl}")
        println("Bridge script injected: ${host.lastEvaluatedJavascript?.contains("window.cargolite = {") == true}")
    }
}
