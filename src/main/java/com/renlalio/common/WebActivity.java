package com.renlalio.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.renlalio.cloudlibrary.R;
import com.renlalio.cloudlibrary.businessutil.AppConfig;

import java.util.Timer;
import java.util.TimerTask;

public class WebActivity extends Activity {

    /**
     * Used when pref_url is empty and getStartUrl gets a resource ID of 0.
     */
    protected static final String BLANK_PAGE_URL = "file:///android_asset/blank.html";

    private WebView webView;
    private WebScriptObject scriptObject;
    private WebDownloadManager downloadManager;
    private boolean jsEnabled = false;
    private DownloadReceiver downloadReceiver = null;

    // for timeout:
    private Timer timer;
    /**
     * Delay before the first timeout check; after that, the check repeats every 1000 ms until the
     * timer is cancelled.
     */
    private long timeoutMs = 7000;
    /**
     * Created as a field on the main thread, so its callbacks run there and can touch webView and
     * show a Toast. The Timer thread only posts what==1. The first check cancels the timer whether
     * or not the page has loaded, so each page start shows at most one timeout toast.
     */
    private Handler timeoutHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                if (webView.getProgress() < 100) {
                    Toast.makeText(WebActivity.this, "加载超时", Toast.LENGTH_SHORT).show();
                }
                timer.cancel();
                timer.purge();
            }
            return true;
        }

    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Must come before initWebView, which is the only place jsEnabled is read.
        setJsEnabled(true);
        initWebView(R.id.webview);
        loadUrl(getStartUrl(0));
    }

    private String normalizeUrl(String url) {
        if (url.startsWith("file://")) {
            return url;
        } else if (url.startsWith("http://")) {
            return url;
        } else if (url.startsWith("https://")) {
            return url;
        } else {
            return "http://" + url;
        }
    }

    /**
     * A non-empty pref_url wins over the resource. A urlResId of 0 means no resource, so the blank
     * page is used; onCreate passes 0.
     */
    protected String getStartUrl(int urlResId) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String url = settings.getString("pref_url", "");

        if (url.length() == 0) {
            if (urlResId == 0) {
                url = BLANK_PAGE_URL;
            } else {
                url = getString(urlResId);
            }
        }
        return normalizeUrl(url);
    }

    /**
     * Any exception is printed and reported as false; callJs and callJsWithTwoArgs return this
     * result.
     */
    public boolean loadUrl(String url) {
        try {
            webView.loadUrl(url);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds a javascript: call with one single-quoted argument, e.g. funName show and aParm ok
     * give javascript:show('ok').
     */
    public boolean callJs(String funName, String aParm) {
        String url;
        url = "javascript:" + funName;
        url += "('";
        url += aParm;
        url += "')";
        return loadUrl(url);
    }

    /**
     * Same as callJs with two quoted arguments: show, a, b gives javascript:show('a','b').
     */
    public boolean callJsWithTwoArgs(String funName, String aParm1, String aParm2) {
        String url;
        url = "javascript:" + funName;
        url += "('";
        url += aParm1;
        url += "','";
        url += aParm2;
        url += "')";
        return loadUrl(url);
    }

    protected void setJsEnabled(boolean flag) {
        this.jsEnabled = flag;
    }

    /**
     * Clears the cache on every init. The cache mode prefers cached copies, with a 32 MB app cache
     * in the private "cache" directory. JavaScript is turned on regardless of jsEnabled, which
     * only decides whether the bridge is added.
     */
    protected boolean initWebView(int viewID) {
        webView = (WebView)findViewById(viewID);
        webView.clearCache(true);
        webView.setWebViewClient(new PageClient());
        webView.setWebChromeClient(new ChromeClient());
        WebSettings settings = webView.getSettings();
        settings.setDomStorageEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAppCacheMaxSize(32 * 1024 * 1024);
        settings.setAppCachePath(this.getApplicationContext().getDir("cache", Context.MODE_PRIVATE).getPath());
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setJavaScriptEnabled(true);
        if (jsEnabled) {
            // scriptObject exists only when this branch runs, and notifyTaskStatus calls it, so
            // delivering task status requires the bridge.
            scriptObject = new WebScriptObject(this);
            webView.addJavascriptInterface(scriptObject, "yflib");
        }
        return true;
    }

    /**
     * The message is "V" plus versionName, e.g. 2.1 gives V2.1, or V_ when the package is not
     * found. The button only dismisses the dialog.
     */
    protected Dialog createVersionDialog(int title, int icon) {
        String sTitle = getString(title);
        Context context = this.getApplicationContext();
        String strVersion;
        try {
            strVersion = "V" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            strVersion = "V" + "_";
        }

        return new AlertDialog.Builder(this)
                .setIcon(icon)
                .setTitle(sTitle)
                .setMessage(strVersion)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing;
                            }
                        }).create();

    }

    /**
     * A one-button dialog with the given title resource, icon and message text.
     */
    protected Dialog createMessageDialog(int title, int icon, String message) {
        String sTitle = getString(title);

        return new AlertDialog.Builder(this)
                .setIcon(icon)
                .setTitle(sTitle)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // do nothing;
                            }
                        }).create();

    }

    public void notifyTaskStatus(Bundle status) {
        scriptObject.taskStatus(status);
    }

    /**
     * The manager and receiver are created on the first call and reused afterwards. The payload
     * goes under "filepak", the key that DownloadReceiver reads back.
     */
    public void startDownload(Bundle payload) {
        if (downloadManager == null) {
            downloadManager = new WebDownloadManager(this);
            // start receiver
            downloadReceiver = new DownloadReceiver();
            downloadReceiver.register(this);
        }
        Intent intent = new Intent();
        intent.putExtra("filepak", payload);
        downloadManager.enqueue(intent);
    }

    /**
     * Asks the page to pass its whole outerHTML to yflib.getHtmlContent, so the content arrives
     * later through the script object, not as a return value. Without the bridge it returns false.
     */
    protected boolean requestHtmlContent() {
        if (!jsEnabled) {
            return false;
        }
        webView.loadUrl("javascript:window.yflib.getHtmlContent(document.getElementsByTagName('html')[0].outerHTML);");
        return true;
    }

    protected void onLoadError(int errorCode, String description, String failingUrl) {
        // no default implementation
    }

    public void onUrlReady(String url) {
        // no default implementation
    }

    protected void onPageLoaded(String url) {
        // no default implementation
    }

    protected void onCommand(String cmd) {
        // no default implementation
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver exists only after the first startDownload. Broadcasts sent while the
        // activity is paused are not delivered to it.
        if (downloadReceiver != null) {
            downloadReceiver.register(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (downloadReceiver != null) {
            downloadReceiver.unregister(this);
        }
    }

    private class PageClient extends WebViewClient {

        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any SSL error cancels the load of that page.
            handler.cancel();
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Returning false lets this WebView load every link itself instead of handing it to
            // another app.
            return false;
        }

        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The subclass hook runs first, then the timeout timer is stopped so no toast appears
            // for a finished page.
            onPageLoaded(url);
            // clear the timer:
            if (timer != null) {
                timer.cancel();
                timer.purge();
            }
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            onLoadError(errorCode, description, failingUrl);
        }

        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            // check Javascript network event
            if (url.contains("yfcmd://")) {
                // fetch command from URI scheme
                String cmd = url.substring("yfcmd://".length());
                onCommand(cmd);
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A cancelled Timer cannot schedule again, so each page start cancels the old one and
            // creates a new one that times only the latest page.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            TimerTask task = new TimerTask() {

                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1;
                    timeoutHandler.sendMessage(msg);
                }
            };
            // First tick after timeoutMs (7000 ms), then every 1000 ms until the handler or
            // onPageFinished cancels the timer.
            timer.schedule(task, timeoutMs, 1000);
        }
    }

    private class ChromeClient extends WebChromeClient {

        /**
         * Returning true tells the WebView this alert is handled. The script stays blocked until
         * the non-cancelable OK button calls result.confirm.
         */
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
            new AlertDialog.Builder(WebActivity.this)
                    .setTitle("js.alert")
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            result.confirm();
                        }
                    })
                    .setCancelable(false)
                    .create()
                    .show();
            return true;
        }

        public void onShowCustomView(View view, CustomViewCallback callback) {
            super.onShowCustomView(view, callback);
        }
    }

    /**
     * Receives download broadcasts and ignores any flag other than 1.
     */
    class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int flag = intent.getIntExtra("flag", 0);
            // flag 1: the broadcast carries task details
            if (flag == 1) {
                Bundle status = intent.getBundleExtra("filepak");
                notifyTaskStatus(status);
            }
            return ;
        }

        public void register(Activity activity) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.renlalio.WebDownloadManager");
            // Accepts only broadcasts from senders that hold the brand permission.
            activity.registerReceiver(this, filter, AppConfig.getBrandPrivatePermission(activity), null);
        }

        public void unregister(Activity activity) {
            // Called from onPause, so the receiver must be registered at that point.
            activity.unregisterReceiver(this);
        }


    }

}
