/*
 * Links the page in a WebView to a SmartDice die over Bluetooth LE. A scan reports each named
 * device once per address, connect opens GATT and subscribes to the notifications of the die's
 * Nordic UART TX characteristic, and each notification carries the face that is up as text. Every
 * outcome reaches the page on the UI thread through window.SmartDiceBLE: onState for the link's
 * state, onDevice for a device found and onRoll for a face.
 */
package com.drabenia.smartdice;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class BleManager {

    private static final String TAG = "SmartDiceBle";
    private static final UUID UART_SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID UART_TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Activity activity;
    private final WebView webView;
    /**
     * Addresses already reported in this scan. Scan results arrive on a binder thread while the
     * page's calls run on the JavaBridge thread, so the set is concurrent.
     */
    private final Set<String> seen = ConcurrentHashMap.newKeySet();
    private volatile BluetoothLeScanner scanner;
    private volatile BluetoothGatt gatt;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                BluetoothDevice device = result.getDevice();
                String name = device.getName();
                // Unnamed devices are not dice, and a die seen again is not reported twice.
                if (name == null || !seen.add(device.getAddress())) return;
                push("onDevice", new JSONObject().put("name", name).put("address", device.getAddress()));
            } catch (Exception e) {
                // Reading the name needs BLUETOOTH_CONNECT, which may have been refused.
                setState("error", String.valueOf(e.getMessage()));
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            setState("error", String.valueOf(errorCode));
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                g.close();
                if (gatt == g) gatt = null;
                setState("disconnected", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(UART_SERVICE);
            BluetoothGattCharacteristic tx = service == null ? null : service.getCharacteristic(UART_TX);
            if (tx == null) {
                close();
                setState("error", "Not a SmartDice");
                return;
            }
            // Notifications need both the local switch and the die's client configuration
            // descriptor. The descriptor calls deprecated in API 33 are the ones every version has.
            g.setCharacteristicNotification(tx, true);
            BluetoothGattDescriptor config = tx.getDescriptor(CLIENT_CONFIG);
            if (config != null) {
                config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(config);
            }
            setState("connected", g.getDevice().getName());
        }

        // From API 33 the value comes as an argument, and before that only the characteristic has
        // it.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            roll(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            roll(c.getValue());
        }
    };

    public BleManager(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void startScan() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) return;
        try {
            // A running scan is stopped first, so a second call starts afresh and lists every
            // die again.
            stopScan();
            seen.clear();
            scanner = adapter.getBluetoothLeScanner();
            setState("scanning", null);
            scanner.startScan(scanCallback);
        } catch (SecurityException e) {
            setState("error", String.valueOf(e.getMessage()));
        }
    }

    @JavascriptInterface
    public void connect(String address) {
        BluetoothAdapter adapter = adapter();
        if (adapter == null) return;
        try {
            stopScan();
            // The previous link is closed without a disconnected event.
            close();
            setState("connecting", null);
            gatt = adapter.getRemoteDevice(address).connectGatt(activity, false, gattCallback);
        } catch (SecurityException | IllegalArgumentException e) {
            setState("error", String.valueOf(e.getMessage()));
        }
    }

    @JavascriptInterface
    public void disconnect() {
        close();
        setState("disconnected", null);
    }

    /** Gives the adapter, or null after telling the page when there is none or it is off. */
    private BluetoothAdapter adapter() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        if (adapter != null && adapter.isEnabled()) return adapter;
        setState("error", "Bluetooth is off");
        return null;
    }

    private void stopScan() {
        BluetoothLeScanner s = scanner;
        scanner = null;
        if (s != null) s.stopScan(scanCallback);
    }

    /** A closed GATT gives no more callbacks, so no disconnected event follows from it. */
    private void close() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }

    private void roll(byte[] value) {
        try {
            int face = Integer.parseInt(new String(value, StandardCharsets.UTF_8).trim());
            push("onRoll", new JSONObject().put("face", face));
        } catch (Exception e) {
            // Text that is not a whole number is not a roll.
            Log.w(TAG, "dropped notification", e);
        }
    }

    private void setState(String state, String detail) {
        try {
            push("onState", new JSONObject().put("state", state)
                    .put("detail", detail == null ? JSONObject.NULL : detail));
        } catch (Exception ignored) {
        }
    }

    private void push(String callback, JSONObject arg) {
        // The object is written into the script as a JavaScript object literal, the way
        // MainActivity tells the page about permissions. WebView calls must run on the UI thread.
        String js = "window.SmartDiceBLE && window.SmartDiceBLE." + callback + "(" + arg + ");";
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }
}
