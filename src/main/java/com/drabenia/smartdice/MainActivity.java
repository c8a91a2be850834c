/*
 * Hosts one full-screen WebView that runs the bundled page and gives it native services:
 * vibration, the Bluetooth manager and the LAN game link, each under its own JavaScript name. The
 * page is loaded after all three bridges are registered. The activity asks for Bluetooth-related
 * permissions at start and tells the page when the prompt is answered. It shuts the game link down
 * when it is destroyed.
 */
package com.drabenia.smartdice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public final class MainActivity extends Activity {

    private WebView webView;
    private BleManager ble;
    private GameLink gameLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The status bar uses the same colour as the WebView background.
        getWindow().setStatusBarColor(Color.rgb(11, 16, 24));
        getWindow().setNavigationBarColor(Color.rgb(13, 20, 30));

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(11, 16, 24));

        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        // Together with the cache clear and cookie removal below, each launch starts without
        // cached content or cookies. DOM storage stays enabled.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        webView.clearCache(true);
        CookieManager.getInstance().removeAllCookies(null);

        // A plain WebViewClient keeps page navigation inside this WebView.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                Log.i("SmartDiceJS", "console " + message.messageLevel()
                        + " @" + message.sourceId() + ":" + message.lineNumber()
                        + " - " + message.message());
                // Returning true marks the message as handled once it is copied to the log with
                // its source and line.
                return true;
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                // The dialog cannot be cancelled, so the page's alert call only returns after OK
                // calls result.confirm.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                // OK makes the page's confirm return true, and Cancel makes it return false.
                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok, (d, w) -> result.confirm())
                        .setNegativeButton(android.R.string.cancel, (d, w) -> result.cancel())
                        .show();
                return true;
            }
        });

        // The bridges are registered before loadUrl so they are present when the page's scripts
        // run. The names must match those the page calls.
        webView.addJavascriptInterface(new NativeBridge(), "SmartDiceNative");
        ble = new BleManager(this, webView);
        webView.addJavascriptInterface(ble, "SmartDiceNativeBle");
        gameLink = new GameLink(this, webView);
        webView.addJavascriptInterface(gameLink, "SmartDiceNativeGame");

        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);

        requestBlePermissions();
    }

    private void requestBlePermissions() {
        List<String> needed = new ArrayList<>();
        // From API 31, scanning and connecting need their own runtime permissions. On older
        // versions only fine location is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (checkSelfPermission("android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED) {
                needed.add("android.permission.BLUETOOTH_SCAN");
            }
            if (checkSelfPermission("android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                needed.add("android.permission.BLUETOOTH_CONNECT");
            }
        } else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!needed.isEmpty()) {
            // The request code 7001 is matched in onRequestPermissionsResult to recognise this
            // prompt.
            requestPermissions(needed.toArray(new String[0]), 7001);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Tell the page that the permission prompt has been answered.
        if (requestCode == 7001 && webView != null) {
            webView.evaluateJavascript(
                    "window.SmartDiceBLE && window.SmartDiceBLE.onState({\"state\":\"permissions\",\"detail\":null});",
                    null);
        }
    }

    @Override
    protected void onDestroy() {
        // Closes the game link with a bye and stops its worker; the link's worker thread does that
        // after any task already queued.
        if (gameLink != null) gameLink.shutdown();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView history first and only leaves the activity when there is
        // none.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    private final class NativeBridge {
        @JavascriptInterface
        public void vibrate(int ms) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null || !v.hasVibrator()) return;
            // The duration is clamped to 10–300 ms, so 5 becomes 10 and 1000 becomes 300.
            v.vibrate(VibrationEffect.createOneShot(Math.max(10, Math.min(ms, 300)),
                    VibrationEffect.DEFAULT_AMPLITUDE));
        }
    }
}
