/*
 * Runs SimpleCargoWebViewActivity under Robolectric and checks, through the WebView's shadow, what
 * the screen loads, evaluates and answers to the page. Before each test, open() builds the
 * activity with the page URL and fetches the object registered as "AndroidInterface", so tests
 * call the bridge methods directly as the page would. reply() reads an answer back: it blanks the
 * last evaluated script, runs an action, drains the main looper and parses the JSON handed to
 * window.cargoLiteCallback. System permission prompts and dialogs are answered by hand through the
 * shadows, so each test's order of ask, prompt, dialog click and reply decides which answer is
 * captured.
 */
package com.drarilix.driver

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * The Robolectric runner supplies the framework classes and the shadows that record WebView loads,
 * evaluated scripts, requested permissions and started activities.
 */
@RunWith(RobolectricTestRunner::class)
class SimpleCargoWebViewActivityTest {
    private val pageUrl = "https://h5.test/cargo"
    /**
     * All four fields are replaced on every start(), so after a restart a test reads only the new
     * activity, WebView and bridge.
     */
    private lateinit var controller: ActivityController<SimpleCargoWebViewActivity>
    private lateinit var activity: SimpleCargoWebViewActivity
    private lateinit var webView: WebView
    private lateinit var bridge: SimpleCargoWebViewActivity.CargoLiteJsInterface

    @Before
    fun open() = start(pageUrl)

    /** Starts the screen as the app does: an Intent with extra_url, the activity shown. */
    private fun start(url: String?, shown: Boolean = true) {
        val intent = Intent(RuntimeEnvironment.getApplication(), SimpleCargoWebViewActivity::class.java)
        // A null url leaves the extra out entirely, so opensThePageFromExtraUrl can test a missing
        // extra apart from an empty one.
        url?.let { intent.putExtra(SimpleCargoWebViewActivity.EXTRA_URL, it) }
        controller = Robolectric.buildActivity(SimpleCargoWebViewActivity::class.java, intent)
        // setup() runs the activity through create, start, resume and visible; create() alone
        // stops after onCreate so a test can drive the later lifecycle steps itself.
        activity = (if (shown) controller.setup() else controller.create()).get()
        webView = activity.findViewById(R.id.webview)
        bridge = shadowOf(webView).getJavascriptInterface("AndroidInterface") as SimpleCargoWebViewActivity.CargoLiteJsInterface
    }

    /**
     * Robolectric's paused main looper runs posted and delayed tasks only when idled; idleFor
     * advances the clock by millis and runs what falls due, so idle(99) then idle(1) can pin a 100
     * ms delay.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** What the screen hands to window.cargoLiteCallback while [action] runs, or null when it answers nothing. */
    private fun reply(action: () -> Unit): JSONObject? {
        // Evaluating an empty script sets lastEvaluatedJavascript to "", so if the action
        // evaluates nothing, the regex finds no match and reply returns null.
        webView.evaluateJavascript("", null) // so that an earlier answer is not read as this one's
        action()
        idle()
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The greedy group spans from the first { to the last } before ");", e.g.
        // window.cargoLiteCallback({"result":true}); yields {"result":true}; without DOT_ALL, an
        // answer split over lines would not match.
        return Regex("""window\.cargoLiteCallback\((\{.*\})\);""").find(script)?.let { JSONObject(it.groupValues[1]) }
    }

    private fun assertAnswer(result: Boolean, errorMessage: String?, answer: JSONObject?) {
        assertNotNull("no answer to the page", answer)
        assertEquals(result, answer!!.getBoolean("result"))
        // The null fallback makes a missing errorMessage read as null, so a success answer must
        // carry no errorMessage key.
        assertEquals(errorMessage, answer.optString("errorMessage", null))
    }

    /** Answers the system's permission prompt that the screen started last. */
    private fun answerSystemPrompt(granted: Boolean) {
        // lastRequestedPermission is the latest requestPermissions call; calling
        // onRequestPermissionsResult with its code and permissions plays the system's part.
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every permission in the request gets the same result, so this helper cannot produce a
        // partial grant.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result })
    }

    private fun clickDialog(title: String, button: String) {
        // The title check makes sure the dialog on top is the one the caller expects.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(title, dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Only the positive and negative buttons are searched by label; first throws
        // NoSuchElementException if neither carries it.
        listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE).map(dialog::getButton)
            .first { it.text.toString() == button }.performClick()
        idle()
        assertFalse(dialog.isShowing)
    }

    /** The clean-up: the page's media stopped, then the WebView blanked and cleared, the bridge removed, finished. */
    private fun assertCleansUpAndFinishes() {
        val web = shadowOf(webView)
        // Only the media-pausing script has run so far; the rest of the clean-up waits for that
        // script's callback, so the activity is not finishing yet.
        assertTrue(web.lastEvaluatedJavascript.contains("audioElements[i].pause()"))
        assertFalse(activity.isFinishing)
        // Calling the evaluateJavascript callback with null resumes the clean-up as the WebView
        // would; idle(50) then runs whatever work that posts within 50 ms.
        web.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        idle(50)
        assertEquals("about:blank", web.lastLoadedUrl)
        assertTrue(web.wasClearHistoryCalled() && web.wasClearCacheCalled())
        assertNull(web.getJavascriptInterface("AndroidInterface"))
        assertTrue(activity.isFinishing)
    }

    /** Jobs 4 and 5: the page asks through [ask] for [permissions]; [rationaleTitle] names the explaining dialog. */
    private fun checkPermissionJob(permissions: Array<String>, rationaleTitle: String, ask: (String) -> Unit) {
        // Params that are not JSON still lead to the system's request; granted answers true.
        ask("not json")
        // The request must contain exactly the given permissions, in the same order.
        assertEquals(permissions.toList(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // The prompt is answered inside reply so that the answer it triggers is the one captured.
        assertAnswer(true, null, reply { answerSystemPrompt(true) })

        // Denied for good: the settings dialog; 取消 answers false, 去设置 opens this app's settings page.
        ask("{}")
        // With no rationale flag set, a denial gets no answer yet; the screen shows the settings
        // dialog instead.
        assertNull(reply { answerSystemPrompt(false) })
        assertAnswer(false, "用户拒绝授权", reply { clickDialog("权限被拒绝", "取消") })
        ask("{}")
        answerSystemPrompt(false)
        // 去设置 answers nothing, leaving the request pending; backFromSettingsAnswersOnceGranted
        // depends on that.
        assertNull(reply { clickDialog("权限被拒绝", "去设置") })
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent points at this app through its package URI.
        assertEquals("package:com.drarilix.driver", settings.dataString)

        // A rationale is due: its dialog; 取消 answers false, 继续 requests, and a denial answers false.
        permissions.forEach { shadowOf(activity.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        // 取消 in the rationale dialog answers false without any system request being made.
        assertAnswer(false, "用户拒绝授权", reply { ask("{}"); clickDialog(rationaleTitle, "取消") })
        val before = shadowOf(activity).lastRequestedPermission
        ask("{}")
        clickDialog(rationaleTitle, "继续")
        // The identity check shows that 继续 made a fresh requestPermissions call instead of leaving
        // the earlier one as the latest.
        assertTrue(before !== shadowOf(activity).lastRequestedPermission)
        // While the rationale flag stays true, a denial answers false directly instead of opening
        // the settings dialog.
        assertAnswer(false, "用户拒绝授权", reply { answerSystemPrompt(false) })

        // Already granted: true at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        // Once the permissions are held, the ask answers true synchronously, with no prompt or
        // dialog.
        assertAnswer(true, null, reply { ask("{}") })
    }

    @Test
    fun opensThePageFromExtraUrl() {
        assertEquals(pageUrl, shadowOf(webView).lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<ProgressBar>(R.id.progress_bar).visibility)
        val actionBar = activity.supportActionBar!!
        // Masks two display flags: the up arrow must be on and the title off.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, actionBar.displayOptions and (ActionBar.DISPLAY_HOME_AS_UP or ActionBar.DISPLAY_SHOW_TITLE))
        webView.settings.run {
            assertTrue(javaScriptEnabled && domStorageEnabled && allowFileAccess && useWideViewPort)
            assertFalse(mediaPlaybackRequiresUserGesture || allowFileAccessFromFileURLs)
            assertEquals(WebSettings.LOAD_NO_CACHE, cacheMode)
            assertEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, mixedContentMode)
        }

        // Both a missing extra and "" leave the new WebView with nothing loaded, so lastLoadedUrl
        // stays null.
        for (url in listOf(null, "")) {
            start(url)
            assertNull(shadowOf(webView).lastLoadedUrl)
        }
    }

    @Test
    fun pageLoadDrivesProgressBarAndInjectsBridge() {
        val progressBar = activity.findViewById<ProgressBar>(R.id.progress_bar)
        val client = shadowOf(webView).webViewClient
        val chrome = shadowOf(webView).webChromeClient
        // Progress reported before onPageStarted; the following asserts check that the page start
        // shows the bar again and resets it to 0.
        chrome.onProgressChanged(webView, 40)
        client.onPageStarted(webView, pageUrl, null)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(0, progressBar.progress)
        chrome.onProgressChanged(webView, 60)
        assertEquals(60, progressBar.progress)
        chrome.onProgressChanged(webView, 100)
        // Reaching 100 hides the bar.
        assertEquals(View.GONE, progressBar.visibility)

        client.onPageStarted(webView, pageUrl, null)
        // A finish after a start keeps the bar hidden and evaluates the bridge script, which must
        // contain all three fragments below.
        client.onPageFinished(webView, pageUrl)
        assertEquals(View.GONE, progressBar.visibility)
        val script = shadowOf(webView).lastEvaluatedJavascript
        listOf("window.cargolite = {", "window.dsBridge = {", "setTimeout(hideElements").forEach {
            assertTrue(it, script.contains(it))
        }

        client.onPageStarted(webView, pageUrl, null)
        // The proxy's handler answers false to every call, so only boolean getters such as
        // isForMainFrame can be read from this request.
        val request = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, _, _ -> false }
        // An error after a page start must hide the bar even though no progress of 100 arrived.
        client.onReceivedError(webView, request as WebResourceRequest, null)
        assertEquals(View.GONE, progressBar.visibility)
    }

    @Test
    fun grantsThePagesOwnPromptsOnly() {
        val chrome = shadowOf(webView).webChromeClient
        val resources = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        for ((origin, own) in listOf("https://h5.test/" to true, "https://other.test/" to false)) {
            var allowed: Triple<String?, Boolean, Boolean>? = null
            // The callback records origin, allow and retain; the expected retain is false for both
            // origins.
            chrome.onGeolocationPermissionsShowPrompt(origin) { o, allow, retain -> allowed = Triple(o, allow, retain) }
            assertEquals(Triple(origin, own, false), allowed)

            var granted: Array<String>? = null
            var denied = false
            chrome.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin(): android.net.Uri = android.net.Uri.parse(origin)
                override fun getResources() = resources
                override fun grant(resources: Array<String>) { granted = resources }
                override fun deny() { denied = true }
            })
            // The page's own origin is granted exactly the requested resources; the other origin
            // is denied and granted nothing.
            assertEquals(if (own) resources.toList() else null, granted?.toList())
            assertEquals(!own, denied)
        }
    }

    @Test
    fun audioPermission() = checkPermissionJob(
        arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS), "需要录音权限"
    ) { bridge.requestAudioPermission(it, "requestAudioPermission") }

    /** Job 4 from the page: the injected script holds getUserMedia and a recording method until the answer. */
    @Test
    fun bridgeScriptWaitsForAudioPermission() {
        // Finishing the page puts the bridge script into lastEvaluatedJavascript for Rhino to run.
        shadowOf(webView).webViewClient.onPageFinished(webView, pageUrl)
        // Context.enter binds a Rhino context to this thread; the finally block exits it even when
        // an assert fails.
        val cx = Context.enter()
        try {
            cx.languageVersion = Context.VERSION_ES6
            val page = cx.initStandardObjects()
            ScriptableObject.putProperty(page, "bridge", Context.javaToJS(bridge, page))
            // processMicrotasks runs queued Promise callbacks before js returns, so then-handlers
            // take effect within the same call.
            val js = { code: String -> cx.evaluateString(page, code, "page", 1, null).also { cx.processMicrotasks() } }
            // Minimal browser globals; getUserMedia counts its calls in opened, so the test can
            // see whether the injected wrapper called through.
            js("""
                var window = this, opened = 0, stream = null, recorded = null;
                var AndroidInterface = { requestAudioPermission: function(p, m) { bridge.requestAudioPermission(p, m); } };
                var console = { log: function() {}, error: function() {} };
                function setTimeout() {}
                function addEventListener() {}
                var document = { head: { appendChild: function() {} }, addEventListener: function() {},
                    createElement: function() { return {}; }, querySelectorAll: function() { return []; } };
                var navigator = { mediaDevices: { getUserMedia: function() { return Promise.resolve('stream' + ++opened); } } };
                function startRecord() { recorded = Array.prototype.slice.call(arguments); }
            """)
            // Runs the injected bridge script against these globals, letting it wrap getUserMedia
            // and startRecord.
            js(shadowOf(webView).lastEvaluatedJavascript)

            js("navigator.mediaDevices.getUserMedia({ audio: true }).then(function(s) { stream = s; })")
            // opened is still 0: the wrapper holds the call until the screen answers the
            // permission request.
            assertEquals(0, Context.toNumber(js("opened")).toInt())
            answerSystemPrompt(true)
            // Running the screen's answer script releases the held call once, giving stream1 and
            // opened 1.
            js(shadowOf(webView).lastEvaluatedJavascript)
            assertEquals("stream1 1", Context.toString(js("stream + ' ' + opened")))

            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
            js("startRecord('a', 2)")
            js(shadowOf(webView).lastEvaluatedJavascript)
            // With the permissions granted, the held startRecord call goes through with its
            // arguments intact.
            assertEquals("a,2", Context.toString(js("String(recorded)")))
        } finally {
            Context.exit()
        }
    }

    @Test
    fun locationPermission() = checkPermissionJob(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), "需要位置权限") {
        bridge.requestGPSPermission(it, "requestGPSPermission")
    }

    @Test
    fun backFromSettingsAnswersOnceGranted() {
        bridge.requestAudioPermission("{}", "requestAudioPermission")
        answerSystemPrompt(false)
        clickDialog("权限被拒绝", "去设置")
        // Coming back from settings without a grant answers nothing.
        assertNull(reply { controller.pause().resume() })
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)
        // After the grant, the next resume answers true, and the third answers nothing, showing
        // the pending request was cleared.
        assertAnswer(true, null, reply { controller.pause().resume() })
        assertNull(reply { controller.pause().resume() })
    }

    @Test
    fun closeFromThePage() {
        // closeCargoLite answers true at once, while its clean-up is delayed.
        assertAnswer(true, null, reply { bridge.closeCargoLite("{}", "closeCargoLite") })
        idle(99)
        // At 99 ms the pause script has not run; one more millisecond starts the clean-up.
        assertFalse(shadowOf(webView).lastEvaluatedJavascript.contains("pause()"))
        idle(1)
        assertCleansUpAndFinishes()

        start(pageUrl)
        // The simple variant answers nothing and starts the clean-up without any delay.
        assertNull(reply { bridge.closeCargoLiteSimple("{}", "closeCargoLiteSimple") })
        assertCleansUpAndFinishes()
    }

    @Test
    fun rechargeIsNotSupported() {
        // Each recharge request answers false with its own message.
        assertAnswer(false, "暂不支持VIP充值", reply { bridge.requestRechargeVip("{}", "requestRechargeVip") })
        assertAnswer(false, "暂不支持乐点充值", reply { bridge.requestRechargeLedian("{}", "requestRechargeLedian") })
    }

    @Test
    fun actionBarCloseAndUpFinish() {
        // The looper is advanced first so that the toolbar's menu is in place before it is read.
        idle(100)
        val toolbar = activity.findViewById<Toolbar>(androidx.appcompat.R.id.action_bar)
        assertEquals("关闭", toolbar.menu.findItem(R.id.action_close).title.toString())
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_close))
        assertCleansUpAndFinishes()

        start(pageUrl)
        // android.R.id.home is the up arrow, which finishes the screen the same way as the close
        // item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        assertCleansUpAndFinishes()
    }

    @Test
    fun backGoesBackInHistoryElseFinishes() {
        // canGoBack decides between going back in the WebView's history and cleaning up to finish.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertCleansUpAndFinishes()
    }

    @Test
    fun lifecyclePausesResumesAndDestroysTheWebView() {
        // Created but not shown, so the test can drive start, resume, pause, stop and destroy
        // itself.
        start(pageUrl, shown = false)
        val web = shadowOf(webView)
        controller.start().resume()
        // Resume is passed on to the WebView, and no pause has happened yet.
        assertTrue(web.wasOnResumeCalled() && !web.wasOnPauseCalled())
        controller.pause()
        assertTrue(web.wasOnPauseCalled() && !web.wasDestroyCalled())
        // The WebView is destroyed only when the activity is destroyed, not when it pauses.
        controller.stop().destroy()
        assertTrue(web.wasDestroyCalled())
    }
}
