/*
 * Shows one web page, given by the launching intent, in a WebView and connects that page to
 * Android runtime permissions and to closing the screen. onCreate sets up the WebView. Each time a
 * page finishes loading, injectDSBridgeScript installs window.cargolite and a dsBridge.call shim
 * whose methods call CargoLiteJsInterface, registered as AndroidInterface. A permission call
 * records currentMethod, then goes through a direct request method, an optional rationale or
 * settings dialog and one of the two result launchers, and normally ends in
 * completePermissionRequest. That method runs the page's single stored window.cargoLiteCallback
 * once. A trip to the settings screen is tracked by pendingPermissionCheck and settled in
 * onResume, and every close path runs cleanupAndFinish.
 */
package com.drarilix.driver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import org.json.JSONObject

/**
 * Owns the WebView lifecycle. State the page can reach lives in the inner CargoLiteJsInterface, so
 * native code and JavaScript share currentMethod and one callback channel.
 */
class SimpleCargoWebViewActivity : AppCompatActivity() {
    
    /**
     * Assigned in initWebView during onCreate. The launchers, onResume and the bridge all read
     * these fields, so they depend on onCreate having run first.
     */
    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * There is one instance per activity. The launcher callbacks, dialogs and resume check all
     * report through it, so results always go to whatever callback the page stored last.
     */
    private lateinit var jsInterface: CargoLiteJsInterface
    /**
     * Set just before the app settings screen opens. It is cleared when that launch fails, or when
     * checkPermissionsAfterResume finds the permission for currentMethod granted. Otherwise it
     * stays true, and every later resume checks again.
     */
    private var pendingPermissionCheck = false  // 标记是否在等待权限检查

    companion object {
        /**
         * Intent key for the page URL. isPageOrigin also reads it on every geolocation and media
         * request, so the grant scope follows whatever URL launched the activity.
         */
        const val EXTRA_URL = "extra_url"
    }
    
    // 单个权限请求结果处理器
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        Log.d("CargoLite", "=== 单个权限请求完成 ===")
        // Result handler for the single ACCESS_FINE_LOCATION request started by
        // directRequestLocationPermission or the location rationale dialog. It is a field
        // initializer, so it is registered during construction, and the Activity Result API
        // requires registration before the activity is started.
        Log.d("CargoLite", "权限结果: ${if (isGranted) "已授权" else "被拒绝"}")
        Log.d("CargoLite", "当前方法: ${jsInterface.currentMethod}")
        
        // Launcher results arrive on the main thread, where runOnUiThread runs the block at once,
        // so the order of events does not change.
        runOnUiThread {
            if (!isGranted) {
                // After a denial, the platform returns false here only when it will no longer show
                // the prompt, such as after "don't ask again". False is therefore treated as a
                // permanent denial. Example: first denial → rationale true → falls through and
                // reports false; a later denial with the prompt suppressed → false → settings
                // dialog.
                val shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)
                Log.d("CargoLite", "位置权限被拒绝，是否为永久拒绝: ${!shouldShowRationale}")
                
                if (!shouldShowRationale) {
                    Log.d("CargoLite", "位置权限被永久拒绝，显示设置引导")
                    // The dialog takes over answering. Its cancel button reports false, and its
                    // settings button leaves the answer to checkPermissionsAfterResume. Returning
                    // here keeps a second result from reaching the page.
                    showPermissionDeniedDialog("位置")
                    return@runOnUiThread
                }
            }
            
            // Reached for a grant or for a denial the user can still reverse. Either way the
            // page's stored callback gets the boolean.
            jsInterface.completePermissionRequest(isGranted)
        }
    }
    
    // 多个权限请求结果处理器
    private val multiplePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        Log.d("CargoLite", "=== 多个权限请求完成 ===")
        // Result handler for the RECORD_AUDIO plus MODIFY_AUDIO_SETTINGS request started by
        // directRequestAudioPermissions or its rationale dialog. The map holds one entry per
        // requested permission.
        Log.d("CargoLite", "权限请求详细结果:")
        permissions.forEach { (permission, granted) ->
            Log.d("CargoLite", "  $permission: ${if (granted) "已授权" else "被拒绝"}")
        }
        
        // all on an empty map gives true, so a result with no entries makes allGranted true and is
        // reported as granted.
        val allGranted = permissions.values.all { it }
        Log.d("CargoLite", "所有权限是否都已授权: $allGranted")
        Log.d("CargoLite", "当前方法: ${jsInterface.currentMethod}")
        
        runOnUiThread {
            if (!allGranted) {
                // 仅在结果中明确包含录音权限被拒绝时处理
                if (permissions[Manifest.permission.RECORD_AUDIO] == false) {
                    val shouldShowRationale = shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                    Log.d("CargoLite", "录音权限被拒绝，是否为永久拒绝: ${!shouldShowRationale}")
                    
                    if (!shouldShowRationale) {
                        Log.d("CargoLite", "录音权限被永久拒绝，显示设置引导")
                        showPermissionDeniedDialog("录音")
                        return@runOnUiThread
                    }
                }
            }
            // Reports the combined result unless the settings dialog took over above.
            jsInterface.completePermissionRequest(allGranted)
        }
    }

    /**
     * The order matters: the layout must be set before initWebView looks up its views, and
     * initWebView must attach the clients and AndroidInterface before the first loadUrl. Otherwise
     * the first page would load without the bridge or progress handling.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cargo_lite_webview)

        setupActionBar()

        initWebView()

        // A missing extra becomes an empty string. Nothing is loaded then and the WebView stays
        // blank, and isPageOrigin will match no origin.
        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        if (url.isNotEmpty()) {
            webView.loadUrl(url)
        }
    }

    /**
     * Hides the title and shows the up arrow. Its press arrives in onOptionsItemSelected as
     * android.R.id.home. When the theme gives no action bar, supportActionBar is null and nothing
     * is set.
     */
    private fun setupActionBar() {
        supportActionBar?.apply {
            setDisplayShowTitleEnabled(false)
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            elevation = 4f
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The inflated menu supplies R.id.action_close, which onOptionsItemSelected handles by
        // closing the screen.
        menuInflater.inflate(R.menu.cargo_lite_menu, menu)
        return true
    }

    private fun initWebView() {
        // Both views come from activity_cargo_lite_webview. The WebViewClient and WebChromeClient
        // below update progressBar directly, so it must be found before any load starts.
        webView = findViewById(R.id.webview)
        progressBar = findViewById(R.id.progress_bar)

        jsInterface = CargoLiteJsInterface()

        // 配置WebView设置
        webView.settings.apply {
            // JavaScript is required: the injected bridge script, evaluateJavascript callbacks and
            // AndroidInterface all depend on it.
            javaScriptEnabled = true
            domStorageEnabled = true
            setGeolocationEnabled(true)
            allowFileAccess = true
            // Pages loaded from file URLs may not read other file URLs or content from any other
            // origin, even though file access itself is enabled above.
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false

            // 适配移动端
            useWideViewPort = true
            // Together with useWideViewPort, the page is laid out at its declared viewport width
            // and zoomed out to fit the screen at first.
            loadWithOverviewMode = true
            builtInZoomControls = false
            
            // 缩放与布局设置
            setSupportZoom(true)
            // SINGLE_COLUMN reflows content to the screen width, and setSupportZoom keeps pinch
            // zoom possible while builtInZoomControls hides the on-screen controls.
            layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN

            blockNetworkImage = false
            
            // 缓存与媒体设置
            cacheMode = WebSettings.LOAD_NO_CACHE
            // Lets page audio and video start without a user tap. Playback started this way is
            // stopped by the media script in cleanupAndFinish.
            mediaPlaybackRequiresUserGesture = false  // 允许媒体自动播放
            allowContentAccess = true
            // cacheMode LOAD_NO_CACHE fetches every resource from the network on each load, while
            // DOM storage and databases keep page data.
            databaseEnabled = true
            
            // 支持H5页面的特殊需求
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Lets an HTTPS page load HTTP subresources without blocking them.
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            }
        }

        // 设置WebView客户端
        webView.webChromeClient = object : WebChromeClient() {
            override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
                // Allows geolocation only for the launch page's own scheme, host and port. A null
                // origin is parsed to null and denied. retain=false means the decision is not
                // remembered, so WebView asks again on the next geolocation request.
                callback?.invoke(origin, isPageOrigin(origin?.let { Uri.parse(it) }), false)
            }
            
            // 处理H5页面的媒体权限请求：仅授予extra_url页面自身的源
            override fun onPermissionRequest(request: PermissionRequest?) {
                runOnUiThread {
                    // Grants every requested resource, such as audio capture, to the launch origin
                    // and denies other origins. This WebView grant is separate from the Android
                    // RECORD_AUDIO permission, which the injected script requests first through
                    // requestAudioPermission.
                    if (isPageOrigin(request?.origin)) request?.grant(request.resources) else request?.deny()
                }
            }
            
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                Log.d("CargoLite", "页面加载进度: $newProgress%")
                // Values below 100 keep the bar visible and advance it. 100 hides it, so a page
                // that reaches 100 before onPageFinished has its bar hidden twice with no visible
                // change.
                if (newProgress < 100) {
                    progressBar.visibility = android.view.View.VISIBLE
                    progressBar.progress = newProgress
                } else {
                    progressBar.visibility = android.view.View.GONE
                }
            }
            
            override fun onReceivedTitle(view: WebView?, title: String?) {
                super.onReceivedTitle(view, title)
                Log.d("CargoLite", "页面标题: $title")
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.d("CargoLite", "页面开始加载: $url")
                // Resets the bar at each navigation so a new page does not show the previous
                // page's progress.
                progressBar.visibility = android.view.View.VISIBLE
                progressBar.progress = 0
            }
            
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.d("CargoLite", "页面加载完成: $url")
                // Hides the bar even if onProgressChanged never reported 100.
                progressBar.visibility = android.view.View.GONE
                
                // 注入兼容H5的JavaScript代码
                injectDSBridgeScript()
            }
            
            override fun onReceivedError(view: WebView?, request: android.webkit.WebResourceRequest?, error: android.webkit.WebResourceError?) {
                super.onReceivedError(view, request, error)
                // This overload also fires for subresource failures, so one failed image hides the
                // progress bar while the rest of the page keeps loading.
                Log.e("CargoLite", "页面加载错误: ${error?.description}")
                progressBar.visibility = android.view.View.GONE
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // Returning false keeps every link inside this WebView instead of handing it to
                // other apps, and onPageStarted/onPageFinished fire for each link.
                return false
            }
        }

        // 添加JavaScript接口
        webView.addJavascriptInterface(jsInterface, "AndroidInterface")
    }
    
    // 源（协议、主机、端口）是否与extra_url所打开的页面相同
    private fun isPageOrigin(origin: Uri?): Boolean {
        val page = Uri.parse(intent.getStringExtra(EXTRA_URL) ?: "")
        return origin?.host != null && origin.scheme == page.scheme && origin.host == page.host && origin.port == page.port
    }

    /**
     * Builds one self-invoking script and runs it in the current page. It creates
     * window.cargolite, whose methods call AndroidInterface with JSON.stringify(params) and their
     * own name. It adds a dsBridge.call(method, params, callback) shim, installed only if the page
     * has none, which routes to cargolite[method], and adds a dsbridge alias. It wraps
     * getUserMedia so any request with audio constraints first awaits requestAudioPermission, then
     * resolves with the original call or rejects with an Error. Non-audio requests and
     * permissions.query pass straight through, and error listeners only log.
     */
    private fun injectDSBridgeScript() {
        // Every cargolite method stores its callback in the single slot window.cargoLiteCallback
        // after calling native code, so a second call made before the reply replaces the first
        // callback. The reply can still find the slot filled, because native code queues its
        // script through runOnUiThread and evaluateJavascript, and that script runs after the
        // current JavaScript task has stored the callback. Known page functions such as
        // startRecord are wrapped to call their original only when permission comes back granted,
        // and the wrapper returns nothing. Object.defineProperty is wrapped to log property names
        // that mention recording.
        val dsBridgeScript = """
            (function() {
                                 console.log('注入DSBridge兼容脚本');
     
     // 检查原生接口状态
     console.log('检查AndroidInterface状态:', typeof AndroidInterface);
     if (typeof AndroidInterface !== 'undefined') {
         console.log('AndroidInterface可用方法:', Object.getOwnPropertyNames(AndroidInterface));
     } else {
         console.error('AndroidInterface未定义！这可能导致权限请求失败');
     }
     
     // 创建cargolite命名空间
     window.cargolite = {
         requestAudioPermission: function(params, callback) {
             console.log('H5调用requestAudioPermission:', params, '回调类型:', typeof callback);
             
             // 检查原生接口是否存在
             if (typeof AndroidInterface === 'undefined') {
                 console.error('AndroidInterface未定义！');
                 if (callback) callback({ errorMessage: 'AndroidInterface未定义', result: false });
                 return;
             }
             
             if (typeof AndroidInterface.requestAudioPermission !== 'function') {
                 console.error('AndroidInterface.requestAudioPermission方法不存在！');
                 if (callback) callback({ errorMessage: 'requestAudioPermission方法不存在', result: false });
                 return;
             }
             
             console.log('准备调用原生录音权限方法');
             AndroidInterface.requestAudioPermission(JSON.stringify(params), 'requestAudioPermission');
             
             // 设置回调
             window.cargoLiteCallback = callback;
             console.log('录音权限回调已设置');
         },
        
                             requestGPSPermission: function(params, callback) {
             console.log('H5调用requestGPSPermission:', params, '回调类型:', typeof callback);
             
             // 检查原生接口是否存在
             if (typeof AndroidInterface === 'undefined') {
                 console.error('AndroidInterface未定义！');
                 if (callback) callback({ errorMessage: 'AndroidInterface未定义', result: false });
                 return;
             }
             
             if (typeof AndroidInterface.requestGPSPermission !== 'function') {
                 console.error('AndroidInterface.requestGPSPermission方法不存在！');
                 if (callback) callback({ errorMessage: 'requestGPSPermission方法不存在', result: false });
                 return;
             }
             
             console.log('准备调用原生位置权限方法');
             AndroidInterface.requestGPSPermission(JSON.stringify(params), 'requestGPSPermission');
             
             // 设置回调
             window.cargoLiteCallback = callback;
             console.log('位置权限回调已设置');
         },
        
        closeCargoLite: function(params, callback) {
            console.log('调用closeCargoLite，参数:', params, '回调:', typeof callback);
            
            // 兼容不同的调用方式
            if (typeof params === 'function') {
                // 如果第一个参数是函数，说明没有传params
                callback = params;
                params = null;
            }
            
            // 保持与其他方法一致的调用方式
            AndroidInterface.closeCargoLite(JSON.stringify(params || {}), 'closeCargoLite');
            
            // 设置回调
            window.cargoLiteCallback = callback;
        },
        
        requestRechargeVip: function(params, callback) {
            console.log('调用requestRechargeVip:', params);
            AndroidInterface.requestRechargeVip(JSON.stringify(params), 'requestRechargeVip');
            window.cargoLiteCallback = callback;
        },
        
        requestRechargeLedian: function(params, callback) {
            console.log('调用requestRechargeLedian:', params);
            AndroidInterface.requestRechargeLedian(JSON.stringify(params), 'requestRechargeLedian');
            window.cargoLiteCallback = callback;
        }
    };
    
    // 模拟dsBridge.call方法
    if (!window.dsBridge) {
        window.dsBridge = {
            call: function(method, params, callback) {
                console.log('dsBridge.call:', method, '参数:', params, '回调类型:', typeof callback);
                
                // 特殊处理closeCargoLite
                if (method === 'closeCargoLite') {
                    console.log('dsBridge处理closeCargoLite调用');
                    window.cargolite.closeCargoLite(params, callback);
                    return;
                }
                
                if (window.cargolite[method]) {
                    window.cargolite[method](params, callback);
                } else {
                    console.error('未找到方法:', method);
                    console.log('可用方法:', Object.keys(window.cargolite));
                }
            }
        };
    }
    
    // 也提供简写方式
    if (!window.dsbridge) {
        window.dsbridge = window.dsBridge;
    }
    
                     console.log('DSBridge兼容脚本注入完成');
     
     // 拦截和监听所有可能的录音相关调用
     console.log('=== 开始设置录音调用拦截器 ===');
     

     
     // 拦截 getUserMedia 调用
     if (navigator.mediaDevices && navigator.mediaDevices.getUserMedia) {
         var originalGetUserMedia = navigator.mediaDevices.getUserMedia.bind(navigator.mediaDevices);
         navigator.mediaDevices.getUserMedia = function(constraints) {
             console.log('🎤 拦截到 getUserMedia 调用!');
             console.log('请求约束:', constraints);
             
             // 如果是录音请求，先请求原生权限
             if (constraints && constraints.audio) {
                 console.log('检测到音频录音请求，先请求原生权限');
                 
                 // 调用原生权限请求，待其结果再继续
                 return new Promise(function(resolve, reject) {
                 window.cargolite.requestAudioPermission(
                     { reason: '网页请求录音权限' },
                     function(result) {
                         console.log('原生录音权限请求结果:', result);
                         if (result.result) {
                             console.log('原生权限已获取，继续执行 getUserMedia');
                             // 权限获取成功，继续原始调用
                             resolve(originalGetUserMedia(constraints));
                         } else {
                             console.error('原生录音权限被拒绝');
                             // 以被拒绝的 Promise 结束
                             reject(new Error('录音权限被拒绝'));
                         }
                     }
                 );
                 });
             }
             
             return originalGetUserMedia(constraints);
         };
     }
     
     // 拦截可能的权限查询
     if (navigator.permissions && navigator.permissions.query) {
         var originalPermissionsQuery = navigator.permissions.query.bind(navigator.permissions);
         navigator.permissions.query = function(permissionDesc) {
             console.log('🎤 拦截到权限查询:', permissionDesc);
             
             if (permissionDesc.name === 'microphone') {
                 console.log('麦克风权限查询，调用原生权限检查');
                 // 这里可以返回我们自己的权限状态
             }
             
             return originalPermissionsQuery(permissionDesc);
         };
     }
     
     // 全局错误监听，捕获录音相关错误
     window.addEventListener('error', function(event) {
         var errorMsg = event.message || '';
         if (errorMsg.includes('getUserMedia') || errorMsg.includes('microphone') || 
             errorMsg.includes('audio') || errorMsg.includes('permission')) {
             console.error('🎤 捕获到录音相关错误:', event);
         }
     });
     
     // 监听未处理的 Promise 拒绝
     window.addEventListener('unhandledrejection', function(event) {
         var reason = event.reason || '';
         if (reason.toString().includes('getUserMedia') || reason.toString().includes('microphone') || 
             reason.toString().includes('audio') || reason.toString().includes('permission')) {
             console.error('🎤 捕获到录音相关Promise拒绝:', event);
         }
     });
    
    // 配置需要隐藏的元素（可以轻松添加新的class）
    var ELEMENTS_TO_HIDE = [
        'close-btn',
        'online-users', 
        'follow-btn-wrap'
        // 如需隐藏更多元素，在此添加class名称
        // 例如: 'header-nav', 'footer-info', 'ad-banner'
    ];
    
    // 配置需要精确隐藏的复杂选择器
    var COMPLEX_SELECTORS_TO_HIDE = [
        '.action-btns .action-item:nth-child(n+2)' // 隐藏action-btns内第二个及之后的action-item
        // 可以添加更多复杂选择器，例如：
        // '.header .nav-item:last-child',     // 隐藏header内最后一个nav-item
        // '.sidebar .menu-item:nth-child(2)', // 隐藏sidebar内第二个menu-item
        // '.container > .item:not(:first-child)' // 隐藏container直接子元素中除第一个外的所有item
    ];
    
                     // 隐藏指定的H5元素
    function hideElements() {
        // 创建CSS样式隐藏元素
        var simpleRules = ELEMENTS_TO_HIDE.map(function(className) {
            return '.' + className;
        });
        
        // 合并简单选择器和复杂选择器
        var allRules = simpleRules.concat(COMPLEX_SELECTORS_TO_HIDE);
        var cssRules = allRules.join(',\n                        ');
        
        var style = document.createElement('style');
        style.innerHTML = cssRules + ' { display: none !important; visibility: hidden !important; opacity: 0 !important; }';
        document.head.appendChild(style);
        
        // 直接通过JavaScript隐藏元素（双重保险）
        var elementsToHide = simpleRules.concat(COMPLEX_SELECTORS_TO_HIDE);
        
        elementsToHide.forEach(function(selector) {
            var elements = document.querySelectorAll(selector);
            elements.forEach(function(element) {
                element.style.display = 'none';
                element.style.visibility = 'hidden';
                element.style.opacity = '0';
            });
        });
    }
    
                     // 执行一次元素隐藏（页面加载完成后）
     setTimeout(hideElements, 1000);
    
                     // 调试功能：分析页面录音相关功能
     if (DEBUG_MODE) {
                               // 简化的录音功能分析
          setTimeout(function() {
              console.log('🎤 分析页面录音功能');
              
              // 检查录音相关方法
              var methods = ['cargolite', 'dsBridge', 'requestAudioPermission', 'getUserMedia'];
              methods.forEach(function(method) {
                  if (window[method]) {
                      console.log('找到方法:', method, typeof window[method]);
                  }
              });
          }, 3000);
          
          // 延迟检测H5录音方法（页面可能异步加载）
          setTimeout(function() {
              console.log('=== 延迟检测H5录音方法 ===');
              
              var recordMethods = [
                  'requestMicrophonePermission',
                  'requestAudioPermission', 
                  'checkMicrophonePermission',
                  'getMicrophonePermission',
                  'requestRecordPermission',
                  'startRecord',
                  'beginRecording',
                  'initRecorder',
                  'startRecording',
                  'recordAudio'
              ];
              
              recordMethods.forEach(function(methodName) {
                  if (window[methodName] && typeof window[methodName] === 'function') {
                      console.log('延迟发现H5录音方法:', methodName);
                      
                      // 如果之前没有重写过，现在重写
                      if (!window[methodName]._isOverridden) {
                          var originalMethod = window[methodName];
                          window[methodName] = function() {
                              console.log('🎤 延迟拦截H5录音方法:', methodName);
                              var args = arguments;
                              window.cargolite.requestAudioPermission(
                                  { reason: 'H5延迟录音权限请求(' + methodName + ')' },
                                  function(result) {
                                      if (result.result) {
                                          originalMethod.apply(window, args);
                                      }
                                  }
                              );
                          };
                          window[methodName]._isOverridden = true;
                      }
                  }
              });
          }, 5000);
          
          
         
         
     }
    
                     // 为了兼容性，提供多种调用方式
     window.closeCargoLite = function() {
         console.log('window.closeCargoLite被调用，参数:', arguments);
         window.cargolite.closeCargoLite.apply(window.cargolite, arguments);
     };
     
     // 检测和重写可能的H5录音权限请求方法
     console.log('=== 检测H5页面的录音方法 ===');
     
     // 检查是否有常见的录音权限请求方法
     var commonRecordMethods = [
         'requestMicrophonePermission',
         'requestAudioPermission', 
         'checkMicrophonePermission',
         'getMicrophonePermission',
         'requestRecordPermission',
         'startRecord',
         'beginRecording',
         'initRecorder'
     ];
     
     var foundMethods = [];
     commonRecordMethods.forEach(function(methodName) {
         if (window[methodName] && typeof window[methodName] === 'function') {
             foundMethods.push(methodName);
             console.log('发现H5录音方法:', methodName);
             
             // 保存原始方法
             var originalMethod = window[methodName];
             
             // 重写方法，在调用前先请求原生权限
             window[methodName] = function() {
                 console.log('🎤 拦截H5录音方法调用:', methodName, '参数:', arguments);
                 var args = arguments;
                 
                 // 先请求原生权限
                 window.cargolite.requestAudioPermission(
                     { reason: 'H5页面请求录音权限(' + methodName + ')' },
                     function(result) {
                         console.log('原生权限请求结果 for', methodName, ':', result);
                         if (result.result) {
                             // 权限获取成功，调用原始方法
                             console.log('原生权限获取成功，调用原始', methodName);
                             originalMethod.apply(window, args);
                         } else {
                             console.error('原生权限获取失败，阻止', methodName, '调用');
                         }
                     }
                 );
             };
         }
     });
     
     if (foundMethods.length > 0) {
         console.log('已重写的H5录音方法:', foundMethods);
     } else {
         console.log('未发现常见的H5录音权限方法');
     }
     
     // 监听可能的动态方法定义
     var originalDefineProperty = Object.defineProperty;
     Object.defineProperty = function(obj, prop, descriptor) {
         if (typeof prop === 'string' && (
             prop.toLowerCase().includes('record') || 
             prop.toLowerCase().includes('audio') || 
             prop.toLowerCase().includes('microphone')
         )) {
             console.log('🎤 检测到动态定义录音相关属性:', prop);
         }
         return originalDefineProperty.call(this, obj, prop, descriptor);
     };
    
    // 提供无参数版本 (兼容某些H5实现)
    window.cargolite.closeCargoLiteSimple = function() {
        console.log('调用closeCargoLiteSimple (无参数版本)');
        AndroidInterface.closeCargoLiteSimple('{}', 'closeCargoLiteSimple');
    };
    
    // 重写cargolite.closeCargoLite，同时支持有参数和无参数调用
    var originalCloseCargoLite = window.cargolite.closeCargoLite;
                     window.cargolite.closeCargoLite = function() {
         console.log('closeCargoLite被调用，参数数量:', arguments.length);
         
         if (arguments.length === 0) {
             // 无参数调用
             console.log('无参数调用closeCargoLite');
             AndroidInterface.closeCargoLiteSimple('{}', 'closeCargoLiteSimple');
         } else {
             // 有参数调用
             console.log('有参数调用closeCargoLite');
             originalCloseCargoLite.apply(this, arguments);
         }
     };
    
    // 测试接口是否正常
    console.log('测试cargolite接口:', Object.keys(window.cargolite));
    console.log('测试dsBridge接口:', typeof window.dsBridge);
    
                     // 调试模式下才显示测试按钮
     var DEBUG_MODE = false; // 关闭调试模式
     
     if (DEBUG_MODE) {
         // 添加权限测试按钮
         setTimeout(function() {
             var permissionTestBtn = document.createElement('button');
             permissionTestBtn.innerText = '测试录音权限';
             permissionTestBtn.style.position = 'fixed';
             permissionTestBtn.style.top = '60px';
             permissionTestBtn.style.right = '10px';
             permissionTestBtn.style.zIndex = '9999';
             permissionTestBtn.style.backgroundColor = 'green';
             permissionTestBtn.style.color = 'white';
             permissionTestBtn.style.padding = '10px';
             permissionTestBtn.style.border = 'none';
             permissionTestBtn.style.borderRadius = '5px';
             permissionTestBtn.onclick = function() {
                 console.log('测试录音权限按钮被点击');
                 window.cargolite.requestAudioPermission({ reason: '测试录音权限' }, function(result) {
                     console.log('录音权限测试结果:', result);
                     alert('录音权限结果: ' + JSON.stringify(result));
                 });
             };
             document.body.appendChild(permissionTestBtn);
             
             var locationTestBtn = document.createElement('button');
             locationTestBtn.innerText = '测试位置权限';
             locationTestBtn.style.position = 'fixed';
             locationTestBtn.style.top = '110px';
             locationTestBtn.style.right = '10px';
             locationTestBtn.style.zIndex = '9999';
             locationTestBtn.style.backgroundColor = 'blue';
             locationTestBtn.style.color = 'white';
             locationTestBtn.style.padding = '10px';
             locationTestBtn.style.border = 'none';
             locationTestBtn.style.borderRadius = '5px';
             locationTestBtn.onclick = function() {
                 console.log('测试位置权限按钮被点击');
                 window.cargolite.requestGPSPermission({ reason: '测试位置权限' }, function(result) {
                     console.log('位置权限测试结果:', result);
                     alert('位置权限结果: ' + JSON.stringify(result));
                 });
             };
             document.body.appendChild(locationTestBtn);
             
             console.log('权限测试按钮已添加');
         }, 2000);
     }
     
     if (DEBUG_MODE) {
        setTimeout(function() {
            var testBtn = document.createElement('button');
            testBtn.innerText = '测试关闭(调试)';
            testBtn.style.position = 'fixed';
            testBtn.style.top = '10px';
            testBtn.style.right = '10px';
            testBtn.style.zIndex = '9999';
            testBtn.style.backgroundColor = 'red';
            testBtn.style.color = 'white';
            testBtn.style.padding = '10px';
            testBtn.style.border = 'none';
            testBtn.style.borderRadius = '5px';
            testBtn.onclick = function() {
                console.log('测试按钮被点击');
                window.cargolite.closeCargoLite();
            };
            document.body.appendChild(testBtn);
            console.log('测试关闭按钮已添加到页面右上角');
        }, 2000);
    }
    
                     // 监听录音相关按钮点击
     document.addEventListener('click', function(e) {
         var element = e.target;
         var text = element.innerText || element.textContent || '';
         var className = element.className || '';
         
         // 只关注录音相关的点击
         if (text.includes('录音') || text.includes('语音') || text.includes('麦克风') || 
             className.includes('record') || className.includes('audio') || className.includes('microphone') ||
             element.id.includes('record') || element.id.includes('audio')) {
             console.log('🎤 检测到录音相关按钮点击:', {
                 tagName: element.tagName,
                 text: text.substring(0, 30),
                 className: className,
                 id: element.id
             });
         }
     }, true);
    
    // 简化日志，只在调试模式下启用详细日志
    if (DEBUG_MODE) {
        var originalLog = console.log;
        console.log = function() {
            originalLog.apply(console, arguments);
            // 如果日志包含关闭相关信息，打印调用栈
            var message = Array.prototype.slice.call(arguments).join(' ');
            if (message.includes('关闭') || message.includes('close') || message.includes('Close')) {
                originalLog('关闭相关日志，调用栈:', new Error().stack);
            }
        };
    }
})();
        """.trimIndent()
        
        // One second after injection the script adds a style rule hiding .close-btn,
        // .online-users, .follow-btn-wrap and the second and later .action-btns .action-item, and
        // it also sets inline styles on matches present at that moment. closeCargoLite is
        // rewrapped: with zero arguments it calls closeCargoLiteSimple with no callback, otherwise
        // it keeps the callback path. dsBridge.call always passes two arguments, so it takes the
        // callback path. DEBUG_MODE is declared with var, so it is undefined at the first check
        // and false later, and every debug block is skipped. The null result callback ignores the
        // script's return value.
        webView.evaluateJavascript(dsBridgeScript, null)
    }

    /**
     * Called from a bridge method on WebView's JavaScript thread. The whole check runs on the main
     * thread because the launchers and dialogs need it.
     */
    private fun directRequestAudioPermissions() {
        Log.d("CargoLite", "=== 直接请求录音权限开始 ===")
        
        val permissions = arrayOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.MODIFY_AUDIO_SETTINGS
        )
        
        // 确保在主线程中执行权限请求
        runOnUiThread {
            try {
                // 检查当前权限状态
                val permissionStates = permissions.map { permission ->
                    val granted = ContextCompat.checkSelfPermission(
                        this, permission
                    ) == PackageManager.PERMISSION_GRANTED
                    Log.d("CargoLite", "权限 $permission: ${if (granted) "已授权" else "未授权"}")
                    permission to granted
                }.toMap()
                
                // Both permissions must already be held for the early success. Example:
                // RECORD_AUDIO granted but MODIFY_AUDIO_SETTINGS not → allGranted false → a
                // rationale or a launch.
                val allGranted = permissionStates.values.all { it }
                Log.d("CargoLite", "所有录音权限状态: ${if (allGranted) "已全部授权" else "需要授权"}")
                
                if (allGranted) {
                    Log.d("CargoLite", "录音权限已授权，直接返回成功")
                    jsInterface.completePermissionRequest(true)
                    return@runOnUiThread
                }
                
                // 检查是否需要显示权限说明
                val shouldShowRationale = permissions.any { permission ->
                    shouldShowRequestPermissionRationale(permission)
                }
                
                Log.d("CargoLite", "是否需要显示权限说明: $shouldShowRationale")
                
                if (shouldShowRationale) {
                    Log.d("CargoLite", "显示权限说明对话框")
                    showPermissionRationaleDialog(permissions)
                } else {
                    Log.d("CargoLite", "直接启动权限请求")
                    multiplePermissionLauncher.launch(permissions)
                }
            } catch (e: Exception) {
                Log.e("CargoLite", "请求录音权限时发生异常: ${e.message}")
                Log.e("CargoLite", "异常堆栈: ", e)
                // Any exception still answers the page with false, so the stored callback is not
                // left waiting.
                jsInterface.completePermissionRequest(false)
            }
        }
    }
    
    /**
     * Same flow as the audio request, but for ACCESS_FINE_LOCATION alone. An app holding only
     * ACCESS_COARSE_LOCATION counts as not granted and goes on to ask for the fine permission.
     */
    private fun directRequestLocationPermission() {
        Log.d("CargoLite", "=== 直接请求位置权限开始 ===")
        
        // 确保在主线程中执行权限请求
        runOnUiThread {
            try {
                // 检查当前权限状态
                val hasLocationPermission = ContextCompat.checkSelfPermission(
                    this, Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
                
                Log.d("CargoLite", "位置权限状态: ${if (hasLocationPermission) "已授权" else "未授权"}")
                
                if (hasLocationPermission) {
                    Log.d("CargoLite", "位置权限已授权，直接返回成功")
                    jsInterface.completePermissionRequest(true)
                    return@runOnUiThread
                }
                
                // 检查是否需要显示权限说明
                val shouldShowRationale = shouldShowRequestPermissionRationale(
                    Manifest.permission.ACCESS_FINE_LOCATION
                )
                
                Log.d("CargoLite", "位置权限是否需要说明: $shouldShowRationale")
                
                if (shouldShowRationale) {
                    Log.d("CargoLite", "显示位置权限说明对话框")
                    showLocationPermissionRationaleDialog()
                } else {
                    Log.d("CargoLite", "直接启动位置权限请求")
                    permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                }
            } catch (e: Exception) {
                Log.e("CargoLite", "请求位置权限时发生异常: ${e.message}")
                Log.e("CargoLite", "异常堆栈: ", e)
                jsInterface.completePermissionRequest(false)
            }
        }
    }
    
    /**
     * Not cancelable, so back or an outside tap cannot dismiss it. One of the two buttons always
     * answers, either by relaunching the request or by reporting false.
     */
    private fun showPermissionRationaleDialog(permissions: Array<String>) {
        AlertDialog.Builder(this)
            .setTitle("需要录音权限")
            .setMessage("安驾需要录音权限来录制和发送语音消息。请在下一步中允许录音权限。")
            .setPositiveButton("继续") { dialog, _ ->
                Log.d("CargoLite", "用户同意权限说明，重新请求权限")
                dialog.dismiss()
                multiplePermissionLauncher.launch(permissions)
            }
            .setNegativeButton("取消") { dialog, _ ->
                Log.d("CargoLite", "用户取消权限说明")
                dialog.dismiss()
                jsInterface.completePermissionRequest(false)
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * Location counterpart of the audio rationale dialog. "继续" relaunches the single-permission
     * request, "取消" reports false.
     */
    private fun showLocationPermissionRationaleDialog() {
        AlertDialog.Builder(this)
            .setTitle("需要位置权限")
            .setMessage("安驾需要位置权限来获取您的当前位置。请在下一步中允许位置权限。")
            .setPositiveButton("继续") { dialog, _ ->
                Log.d("CargoLite", "用户同意位置权限说明，重新请求权限")
                dialog.dismiss()
                permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
            }
            .setNegativeButton("取消") { dialog, _ ->
                Log.d("CargoLite", "用户取消位置权限说明")
                dialog.dismiss()
                jsInterface.completePermissionRequest(false)
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * Shared by both result launchers. permissionType only changes the message text. "去设置" leaves
     * the answer to the resume check, "取消" reports false at once.
     */
    private fun showPermissionDeniedDialog(permissionType: String) {
        AlertDialog.Builder(this)
            .setTitle("权限被拒绝")
            .setMessage("${permissionType}权限被拒绝。要使用此功能，您需要在设置中手动开启权限。")
            .setPositiveButton("去设置") { dialog, _ ->
                Log.d("CargoLite", "用户选择去设置开启权限")
                dialog.dismiss()
                openAppSettings()
            }
            .setNegativeButton("取消") { dialog, _ ->
                Log.d("CargoLite", "用户取消去设置")
                dialog.dismiss()
                jsInterface.completePermissionRequest(false)
            }
            .setCancelable(false)
            .show()
    }
    
    /**
     * The flag is set before startActivity so that the onResume following the return from settings
     * runs the check. If settings cannot be opened, the flag is cleared and the page gets false
     * immediately.
     */
    private fun openAppSettings() {
        try {
            // 设置标记，表示用户可能会去设置页面
            pendingPermissionCheck = true
            
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                // The package: URI with this app's package name opens this app's details screen
                // rather than the general settings list.
                data = Uri.fromParts("package", packageName, null)
            }
            startActivity(intent)
            Log.d("CargoLite", "已跳转到应用设置页面，等待用户返回检查权限")
        } catch (e: Exception) {
            Log.e("CargoLite", "跳转到设置页面失败: ${e.message}")
            pendingPermissionCheck = false
            jsInterface.completePermissionRequest(false)
        }
    }
    
    // 停止页面媒体、清理WebView资源后关闭Activity
    private fun cleanupAndFinish() {
        // Closing sequence: stop loading, run a script that pauses and empties every audio and
        // video element, stops window.mediaRecorder and the tracks of window.currentStream, and
        // calls window.onbeforeunload if set. Then, 50 ms after that script reports back, load
        // about:blank, clear history and cache, remove the bridge and finish. finish is called
        // only inside that callback, or at once if something here throws.
        try {
            Log.d("CargoLite", "开始清理WebView资源")
            
            // 先隐藏进度条
            progressBar.visibility = android.view.View.GONE
            
            // 停止加载
            webView.stopLoading()
            
            // 停止所有音频播放并清理资源
            webView.evaluateJavascript("""
                (function() {
                    console.log('停止所有音频播放');
                    
                    // 停止所有audio元素
                    var audioElements = document.getElementsByTagName('audio');
                    for (var i = 0; i < audioElements.length; i++) {
                        audioElements[i].pause();
                        audioElements[i].currentTime = 0;
                        audioElements[i].src = '';
                    }
                    
                    // 停止所有video元素
                    var videoElements = document.getElementsByTagName('video');
                    for (var i = 0; i < videoElements.length; i++) {
                        videoElements[i].pause();
                        videoElements[i].currentTime = 0;
                        videoElements[i].src = '';
                    }
                    
                    // 停止MediaRecorder (如果正在录音)
                    if (window.mediaRecorder && window.mediaRecorder.state !== 'inactive') {
                        window.mediaRecorder.stop();
                    }
                    
                    // 关闭所有MediaStream
                    if (window.currentStream) {
                        window.currentStream.getTracks().forEach(track => track.stop());
                    }
                    
                    // 停止所有getUserMedia产生的流
                    if (navigator.mediaDevices && navigator.mediaDevices.getUserMedia) {
                        // 通知页面即将关闭，让页面自己清理资源
                        if (window.onbeforeunload) {
                            window.onbeforeunload();
                        }
                    }
                    
                    console.log('音频停止完成');
                })();
                """.trimIndent()) { result ->
                Log.d("CargoLite", "停止音频脚本执行完成: $result")
                
                // 脚本执行完成后，再次延迟确保资源清理
                webView.postDelayed({
                    // 清理所有WebView资源
                    webView.loadUrl("about:blank")
                    // about:blank replaces the page before onPause and before the interface is
                    // removed, so the old page can no longer call AndroidInterface.
                    webView.onPause()
                    webView.clearHistory()
                    // true also deletes the disk cache, not only the in-memory cache.
                    webView.clearCache(true)
                    webView.removeJavascriptInterface("AndroidInterface")
                    
                    Log.d("CargoLite", "WebView清理完成，关闭Activity")
                    
                    // 关闭Activity
                    finish()
                }, 50)
            }
            
        } catch (e: Exception) {
            Log.e("CargoLite", "清理WebView时出错: ${e.message}")
            // 即使清理失败也要关闭Activity
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Both the up arrow and the menu close item go through the same cleanup. Returning true
        // marks the item as handled, and other items go to the default handling.
        return when (item.itemId) {
            android.R.id.home -> {
                Log.d("CargoLite", "ActionBar返回按钮被点击")
                cleanupAndFinish()
                true
            }
            R.id.action_close -> {
                Log.d("CargoLite", "关闭按钮被点击")
                cleanupAndFinish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Back first walks the WebView's history, and each earlier page gets the bridge script
        // again on load. Only at the first page does it close through cleanupAndFinish.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            cleanupAndFinish()
        }
    }

    override fun onPause() {
        super.onPause()
        try {
            // The isInitialized check skips the call when initWebView never completed.
            // webView.onPause pauses the WebView's processing but does not stop JavaScript timers.
            if (::webView.isInitialized) {
                webView.onPause()
                Log.d("CargoLite", "WebView已暂停")
            }
        } catch (e: Exception) {
            Log.e("CargoLite", "暂停WebView时出错: ${e.message}")
        }
    }

    /**
     * onResume also runs at first start and after every dialog or permission prompt. Then
     * pendingPermissionCheck is normally false and the check returns at once. Exceptions from the
     * check are caught and only logged here.
     */
    override fun onResume() {
        super.onResume()
        try {
            if (::webView.isInitialized) {
                webView.onResume()
                Log.d("CargoLite", "WebView已恢复")
            }
            
            // 检查是否需要重新检查权限（从设置页面返回）
            checkPermissionsAfterResume()
            
        } catch (e: Exception) {
            Log.e("CargoLite", "恢复WebView时出错: ${e.message}")
        }
    }
    
    /**
     * Dispatches on currentMethod, the last method the page called. If the page called something
     * else after requesting, such as a recharge method, no branch matches and the flag stays set.
     * Example: return from settings with RECORD_AUDIO and MODIFY_AUDIO_SETTINGS granted and
     * currentMethod "requestAudioPermission" → true reported, flag cleared.
     */
    private fun checkPermissionsAfterResume() {
        if (!pendingPermissionCheck) {
            return
        }
        
        Log.d("CargoLite", "检查从设置返回后的权限状态")
        
        // 检查录音权限
        val hasRecordAudio = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        
        // 检查修改音频设置权限
        val hasModifyAudioSettings = ContextCompat.checkSelfPermission(
            this, Manifest.permission.MODIFY_AUDIO_SETTINGS
        ) == PackageManager.PERMISSION_GRANTED
        
        // 检查位置权限
        val hasLocationPermission = ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        
        Log.d("CargoLite", "设置返回后权限状态 - 录音:$hasRecordAudio, 音频设置:$hasModifyAudioSettings, 位置:$hasLocationPermission")
        
        // 权限仍未开启时不做处理，保留等待标记
        when (jsInterface.currentMethod) {
            "requestAudioPermission" -> {
                if (hasRecordAudio && hasModifyAudioSettings) {
                    Log.d("CargoLite", "用户从设置页面开启了录音权限")
                    jsInterface.completePermissionRequest(true)
                    pendingPermissionCheck = false
                }
            }
            "requestGPSPermission" -> {
                if (hasLocationPermission) {
                    Log.d("CargoLite", "用户从设置页面开启了位置权限")
                    jsInterface.completePermissionRequest(true)
                    pendingPermissionCheck = false
                }
            }
        }
    }

    override fun onDestroy() {
        try {
            Log.d("CargoLite", "Activity销毁，最终清理WebView")
            // The WebView is stopped, paused and emptied of child views before destroy, and
            // super.onDestroy runs only after that, even when one of these calls throws.
            if (::webView.isInitialized) {
                webView.stopLoading()
                webView.onPause()
                webView.removeAllViews()
                webView.destroy()
            }
        } catch (e: Exception) {
            Log.e("CargoLite", "销毁WebView时出错: ${e.message}")
        }
        super.onDestroy()
    }

    inner class CargoLiteJsInterface {
        /**
         * Written on the JavaScript thread and read on the main thread by the launchers and the
         * resume check. The injected script passes each native method's own name, so it holds
         * values such as "requestAudioPermission". closeCargoLiteSimple does not change it.
         */
        var currentMethod: String? = null
        
        @JavascriptInterface
        fun requestAudioPermission(params: String, method: String) {
            Log.d("CargoLite", "=== JavaScript调用requestAudioPermission开始 ===")
            Log.d("CargoLite", "参数: $params")
            Log.d("CargoLite", "方法: $method")
            Log.d("CargoLite", "当前线程: ${Thread.currentThread().name}")
            Log.d("CargoLite", "Activity状态: ${if (isFinishing) "正在结束" else "正常"}")
            
            // Recorded before the request starts so that a result coming back through settings can
            // be matched to this call.
            currentMethod = method
            
            try {
                // The parse only logs. The reason text is never shown, because the dialogs use
                // fixed messages, and bad or non-object JSON still continues to the request.
                val json = JSONObject(params)
                val reason = json.optString("reason", "需要录音权限用于录制和发送语音信息")
                Log.d("CargoLite", "解析到的权限原因: $reason")
            } catch (e: Exception) {
                Log.e("CargoLite", "解析录音权限参数失败: ${e.message}")
            }
            
            // 参数解析结果不影响权限请求
            Log.d("CargoLite", "直接启动权限请求")
            directRequestAudioPermissions()
        }
        
        @JavascriptInterface
        fun requestGPSPermission(params: String, method: String) {
            Log.d("CargoLite", "=== JavaScript调用requestGPSPermission开始 ===")
            Log.d("CargoLite", "参数: $params")
            Log.d("CargoLite", "方法: $method")
            Log.d("CargoLite", "当前线程: ${Thread.currentThread().name}")
            Log.d("CargoLite", "Activity状态: ${if (isFinishing) "正在结束" else "正常"}")
            
            // Set before the request, for the same reason as in requestAudioPermission.
            currentMethod = method
            
            try {
                val json = JSONObject(params)
                val reason = json.optString("reason", "需要位置权限用于获取当前位置信息")
                Log.d("CargoLite", "解析到的权限原因: $reason")
            } catch (e: Exception) {
                Log.e("CargoLite", "解析位置权限参数失败: ${e.message}")
            }
            
            // 参数解析结果不影响权限请求
            Log.d("CargoLite", "直接启动位置权限请求")
            directRequestLocationPermission()
        }
        
        @JavascriptInterface
        fun closeCargoLite(params: String, method: String) {
            Log.d("CargoLite", "closeCargoLite被调用，参数: $params")
            currentMethod = method
            
            // org.json's put with a null value removes the key, so this result serializes as
            // {"result":true}.
            val result = JSONObject().apply {
                put("errorMessage", null)
                put("result", true)
            }
            
            Log.d("CargoLite", "返回关闭结果: $result")
            // The callback script is queued before the close is scheduled. The extra 100 ms lets
            // it run before cleanupAndFinish replaces the page.
            callJavaScriptCallback(result.toString())
            
            runOnUiThread {
                // 延迟关闭，让JavaScript回调先执行
                webView.postDelayed({
                    Log.d("CargoLite", "开始关闭Activity")
                    cleanupAndFinish()
                }, 100)
            }
        }
        
        // 提供无参数版本 (兼容某些H5实现)
        @JavascriptInterface
        fun closeCargoLiteSimple(params: String, method: String) {
            // Closes immediately and stores no result. Any callback still in
            // window.cargoLiteCallback disappears with the page.
            Log.d("CargoLite", "closeCargoLiteSimple被调用 (无参数版本)，参数: $params")
            runOnUiThread {
                Log.d("CargoLite", "直接关闭Activity")
                cleanupAndFinish()
            }
        }
        
        @JavascriptInterface
        fun requestRechargeVip(params: String, method: String) {
            // Answers at once with result false and a fixed message. params is ignored.
            currentMethod = method
            // VIP充值功能暂时返回失败
            val result = JSONObject().apply {
                put("errorMessage", "暂不支持VIP充值")
                put("result", false)
            }
            callJavaScriptCallback(result.toString())
        }
        
        @JavascriptInterface
        fun requestRechargeLedian(params: String, method: String) {
            // Same fixed failure shape as requestRechargeVip, with its own message.
            currentMethod = method
            // 乐点充值功能暂时返回失败
            val result = JSONObject().apply {
                put("errorMessage", "暂不支持乐点充值")
                put("result", false)
            }
            callJavaScriptCallback(result.toString())
        }
        
        /**
         * Called from the main thread by the launchers, dialogs, request helpers and resume check.
         * A grant yields {"result":true}, because the null errorMessage is dropped. A denial
         * yields {"errorMessage":"用户拒绝授权","result":false}.
         */
        fun completePermissionRequest(granted: Boolean) {
            Log.d("CargoLite", "完成权限请求，结果: ${if (granted) "授权成功" else "授权失败"}, 当前方法: $currentMethod")
            
            val result = JSONObject().apply {
                put("errorMessage", if (granted) null else "用户拒绝授权")
                put("result", granted)
            }
            
            Log.d("CargoLite", "准备返回权限结果: $result")
            callJavaScriptCallback(result.toString())
        }
        
        private fun callJavaScriptCallback(result: String) {
            // 确保在主线程中执行JavaScript调用
            runOnUiThread {
                Log.d("CargoLite", "执行回调，结果: $result")
                // The JSON text is inserted straight into the script, because a JSON object is a
                // valid JavaScript object literal. The slot is cleared only after the callback
                // returns, so a second reply finds no callback and only logs. If the callback
                // throws, the slot stays set.
                val script = """
                    if (window.cargoLiteCallback) { 
                        console.log('执行JS回调，结果:', $result);
                        window.cargoLiteCallback($result); 
                        window.cargoLiteCallback = null; // 清除回调
                    } else {
                        console.log('没有找到回调函数');
                    }
                """.trimIndent()
                // evaluateJavascript must be called on the main thread, which the surrounding
                // runOnUiThread ensures even when the caller is a bridge method.
                webView.evaluateJavascript(script, null)
            }
        }
    }
}
