/*
 * The Bluetooth manager that MainActivity registers as SmartDiceNativeBle, with Robolectric's
 * Bluetooth shadows playing the die.
 */
package com.drabenia.smartdice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

@RunWith(RobolectricTestRunner.class)
public class BleManagerTest {

    /**
     * The die's address: start looks the device up by it and gives it a name, and connect() later
     * finds the die's GATT through the shadow of this same device.
     */
    private static final String ADDRESS = "C0:FF:EE:00:00:06";
    /**
     * The same values as BleManager's UART_SERVICE and UART_TX, so service discovery finds the
     * characteristic that BleManager subscribes to.
     */
    private static final UUID UART = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    private Page page;
    /**
     * This is the instance MainActivity registered as SmartDiceNativeBle, so its pushes reach the
     * WebView that Page reads.
     */
    private BleManager ble;
    private BluetoothAdapter adapter;
    private BluetoothDevice die;

    @Before
    public void start() {
        page = new Page();
        ble = (BleManager) page.bridge("SmartDiceNativeBle");
        adapter = page.activity.getSystemService(BluetoothManager.class).getAdapter();
        // BleManager's adapter() reports "Bluetooth is off" and gives up on a disabled adapter, so
        // the adapter is enabled here and adapterOffIsAnError turns it back off.
        shadowOf(adapter).setEnabled(true);
        die = adapter.getRemoteDevice(ADDRESS);
        // The scan callback drops unnamed devices, and this name comes back as the detail of the
        // connected state.
        shadowOf(die).setName("SmartDice D6");
    }

    @After
    public void destroy() {
        page.controller.destroy();
    }

    @Test
    public void scanReportsEachNamedDieOnce() {
        // The scanner hands these to each scan that starts: the die twice and an unnamed device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(die, null, -50, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(die, null, -60, 1));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice("C0:FF:EE:00:00:07"), null, -70, 2));
        page.call(ble::startScan);
        page.await("state", "scanning");
        page.await("name", "SmartDice D6", "address", ADDRESS);
        // Only two events are expected: scanning and one onDevice. The second result for the die
        // fails seen.add, and the device at 00:07 has no name.
        assertEquals(2, page.events().size());
    }

    @Test
    public void connectSubscribesAndEachNotificationIsARoll() {
        BluetoothGattService uart = new BluetoothGattService(UART, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // This is the client configuration descriptor BleManager writes ENABLE_NOTIFICATION_VALUE
        // to. Without it the write is skipped, and the written bytes checked below would not be
        // the enable value.
        tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        uart.addCharacteristic(tx);

        BluetoothGatt gatt = connect();
        // BleManager pushes connecting before it calls connectGatt, so the event is already there.
        page.await("state", "connecting");
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The service has to exist before the connected change, because discoverServices is called
        // only from onConnectionStateChange.
        shadowGatt.addDiscoverableService(uart);
        shadowGatt.allowCharacteristicNotification(tx);
        // The connected change leads to discoverServices, then onServicesDiscovered, which
        // subscribes and reports connected with the die's name.
        linkChange(BluetoothProfile.STATE_CONNECTED);
        page.await("state", "connected", "detail", "SmartDice D6");
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowGatt.getLatestWrittenBytes());

        // The count lets the check below prove that two notifications add only one event.
        int before = page.events().size();
        // "x" fails Integer.parseInt in roll and is only logged, so it adds no event. "4" then
        // becomes {"face":4}.
        page.call(() -> shadowGatt.getGattCallback().onCharacteristicChanged(gatt, tx, "x".getBytes(StandardCharsets.UTF_8)));
        page.call(() -> shadowGatt.getGattCallback().onCharacteristicChanged(gatt, tx, "4".getBytes(StandardCharsets.UTF_8)));
        // Page compares values through optString, so the number 4 matches the text "4".
        page.await("face", "4");
        assertEquals(before + 1, page.events().size());

        page.call(ble::disconnect);
        page.await("state", "disconnected");
        // disconnect closes the GATT, which gives no more callbacks, so this event comes from
        // disconnect's own setState.
        assertTrue(shadowGatt.isClosed());
    }

    @Test
    public void aLinkThatDropsIsDisconnected() {
        BluetoothGatt gatt = connect();
        // The drop reaches onConnectionStateChange, which closes the GATT and then reports
        // disconnected.
        linkChange(BluetoothProfile.STATE_DISCONNECTED);
        page.await("state", "disconnected");
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void adapterOffIsAnError() {
        shadowOf(adapter).setEnabled(false);
        page.call(ble::startScan);
        page.await("state", "error", "detail", "Bluetooth is off");
    }

    @Test
    public void aDeviceWithoutTheDiceServiceIsClosed() {
        BluetoothGatt gatt = connect();
        // The only service has a random UUID, so getService(UART_SERVICE) returns null and
        // onServicesDiscovered closes the link.
        shadowOf(gatt).addDiscoverableService(new BluetoothGattService(UUID.randomUUID(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY));
        linkChange(BluetoothProfile.STATE_CONNECTED);
        page.await("state", "error", "detail", "Not a SmartDice");
        assertTrue(shadowOf(gatt).isClosed());
    }

    private BluetoothGatt connect() {
        page.call(() -> ble.connect(ADDRESS));
        // The die's shadow keeps each GATT opened on it, and each test connects once, so the first
        // entry is the link.
        return shadowOf(die).getBluetoothGatts().get(0);
    }

    private void linkChange(int newState) {
        // BleManager looks only at newState here, so GATT_SUCCESS just completes the call. The
        // call runs on its own thread, as binder callbacks do.
        page.call(() -> shadowOf(die).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, newState));
    }
}
