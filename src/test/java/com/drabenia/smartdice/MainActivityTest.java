/*
 * MainActivity's jobs as Robolectric starts it: launch, the Bluetooth permission prompt, the page's
 * dialogs, back and vibration.
 */
package com.drabenia.smartdice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.JsResult;
import android.webkit.WebSettings;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVibrator;

/**
 * Page builds MainActivity with setup(), so each test starts after launch, with the WebView and
 * bridges in place.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Page page = new Page();

    @After
    public void destroy() {
        page.controller.destroy();
    }

    @Test
    public void launchLoadsTheBundledPageWithTheThreeBridges() throws Exception {
        assertEquals("file:///android_asset/index.html", page.shadow.getLastLoadedUrl());
        // The class behind SmartDiceNative is private, so it is checked only for being present.
        assertTrue(page.bridge("SmartDiceNative") != null);
        assertTrue(page.bridge("SmartDiceNativeBle") instanceof BleManager);
        assertTrue(page.bridge("SmartDiceNativeGame") instanceof GameLink);
        assertEquals(Color.rgb(11, 16, 24), page.shadow.getBackgroundColor());
        assertTrue(page.web.getSettings().getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, page.web.getSettings().getCacheMode());
        assertTrue(page.shadow.wasClearCacheCalled());
        // The bundled asset is read to check that the page uses the game bridge by the same name
        // MainActivity registers.
        try (InputStream in = page.activity.getAssets().open("index.html")) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("SmartDiceNativeGame"));
        }
    }

    @Test
    public void bluetoothPermissionsAreAskedAndTheAnswerReachesThePage() {
        // The permission prompt is made during launch, so the request is already recorded.
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(7001, request.requestCode);
        assertArrayEquals(new String[] {"android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"},
                request.requestedPermissions);
        // Both permissions are answered with 0, PackageManager.PERMISSION_GRANTED.
        page.activity.onRequestPermissionsResult(7001, request.requestedPermissions, new int[] {0, 0});
        // The exact script matches BleManager's push format, with the null detail written as JSON
        // null.
        assertEquals("window.SmartDiceBLE && window.SmartDiceBLE.onState({\"state\":\"permissions\",\"detail\":null});",
                page.shadow.getLastEvaluatedJavascript());
    }

    @Test
    public void alertAndConfirmAreDialogs() {
        boolean[] confirmed = {false};
        // The JsResult's receiver records the result the dialog gives it, so the positive button
        // should record true.
        JsResult alert = new JsResult(r -> confirmed[0] = r.getResult());
        page.shadow.getWebChromeClient().onJsAlert(page.web, "", "Roll!", alert);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Roll!", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's effect is posted to the main looper, so the looper is run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(confirmed[0]);

        JsResult confirm = new JsResult(r -> { });
        page.shadow.getWebChromeClient().onJsConfirm(page.web, "", "Disconnect?", confirm);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button of the confirm dialog cancels the JsResult.
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void backStepsThroughHistoryThenLeaves() {
        page.shadow.setCanGoBack(true);
        // With history to go back to, back goes back once in the WebView and does not finish the
        // activity.
        page.activity.onBackPressed();
        assertEquals(1, page.shadow.getGoBackInvocations());
        assertFalse(page.activity.isFinishing());
        page.shadow.setCanGoBack(false);
        page.activity.onBackPressed();
        // With no history left, back finishes the activity.
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void vibrateIsClampedTo10To300Ms() throws Exception {
        Object bridge = page.bridge("SmartDiceNative");
        Method vibrate = bridge.getClass().getMethod("vibrate", int.class);
        // The WebView reaches the private bridge class the same way, by reflection.
        vibrate.setAccessible(true);
        ShadowVibrator vibrator = shadowOf(page.activity.getSystemService(Vibrator.class));
        vibrate.invoke(bridge, 5);
        // 5 ms is below the range and is raised to 10.
        assertEquals(10, vibrator.getMilliseconds());
        vibrate.invoke(bridge, 1000);
        // 1000 ms is above the range and is cut to 300.
        assertEquals(300, vibrator.getMilliseconds());
    }
}
