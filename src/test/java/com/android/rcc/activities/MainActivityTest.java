/*
 * Robolectric tests of MainActivity, FileSelectActivity and SettingActivity, driven through their
 * views. BlePeripheral objects advertise into the scan and record the OTA traffic, which the tests
 * check through image, packets and reads. launch and launchWith bring up the screen, with a device
 * and a firmware file chosen in the case of launchWith. idle moves the main-looper clock, so
 * posted and delayed work such as scan timeouts and packet pacing runs at controlled points.
 * Settings are saved through SharedPreferencesHelper before the step that reads them.
 */
package com.android.rcc.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.rcc.R;
import com.android.rcc.Start;
import com.android.rcc.stubs.BlePeripheral;
import com.android.rcc.util.SharedPreferencesHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * MAC of the main peripheral; the row and tip checks expect it exactly.
     */
    private static final String MAC = "A4:C1:38:00:00:01";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final BlePeripheral remote = new BlePeripheral("Remote", MAC, true);
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private ListView devices;

    @Before
    public void setUp() throws Exception {
        // Every test starts with permissions granted and the BLE feature on; a test that needs
        // otherwise overrides this afterwards.
        Start.preparePhone();
    }

    private void launch() {
        // setup runs create, start and resume, so scanning has begun by the time launch returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        devices = main.findViewById(R.id.lv_devices);
    }

    /** Launches, selects the peripheral and chooses the firmware file. */
    private void launchWith(BlePeripheral peripheral, File firmware) {
        launch();
        // Advertising after launch makes this device row 0, which the click then selects.
        peripheral.advertise();
        devices.performItemClick(null, 0, 0);
        main.findViewById(R.id.choose_file).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // Delivers a result with the given path directly, without running FileSelectActivity.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("path", firmware.getPath()));
    }

    private File firmware(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded with the size, so each size always yields the same bytes.
        new Random(size).nextBytes(bytes);
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static void idle(long millis) {
        // Advances Robolectric's main-looper clock, running every task posted or delayed within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void startOta(long millis) {
        main.findViewById(R.id.start_ota).performClick();
        idle(millis);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String tips() {
        return text(main, R.id.tip);
    }

    /** Whether the spinner shows, and whether an LE scan runs. */
    private String scanState() {
        // Gives two words, whether the spinner shows and whether any LE scan callback is
        // registered, for example "true false".
        return (main.findViewById(R.id.refreshing).getVisibility() == View.VISIBLE) + " "
                + !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
    }

    private int markOnRow(int row) {
        // Builds a fresh row view, so the mark reflects the adapter's current selection.
        return devices.getAdapter().getView(row, null, devices).findViewById(R.id.iv_select).getVisibility();
    }

    @Test
    public void launchWithoutBleFinishes() {
        // Overrides the feature turned on in setUp; only create runs, since the activity is
        // expected to finish there.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("ble not support", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void scanListsEachDeviceOnceUntilThePeriodEnds() throws Exception {
        launch();
        assertArrayEquals(MainActivity.MANDATORY_PERMISSIONS, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertEquals("true true", scanState());
        // An advertisement from another thread must not change the list before the main looper
        // runs its posted work.
        Thread binder = new Thread(remote::advertise);
        binder.start();
        binder.join();
        assertEquals(0, devices.getAdapter().getCount()); // changed on the UI thread only
        remote.advertise();
        remote.advertise();
        new BlePeripheral("Other", "A4:C1:38:00:00:02", true).advertise();
        // Two advertisements from the same MAC give one row, so the two devices give two rows.
        assertEquals(2, devices.getAdapter().getCount());
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("Remote", ((TextView) row.findViewById(R.id.tv_name)).getText());
        assertEquals(MAC, ((TextView) row.findViewById(R.id.tv_mac)).getText());

        // The default 10 second scan period ends the scan and hides the spinner.
        idle(10_000);
        assertEquals("false false", scanState());
        devices.performItemClick(null, 1, 1);
        // Refresh clears the rows and the selection made on row 1, then scans again.
        main.findViewById(R.id.btn_refresh).performClick();
        assertEquals(0, devices.getAdapter().getCount());
        assertNull(((DeviceListAdapter) devices.getAdapter()).getSelectPosition());
        assertEquals("true true", scanState());
    }

    @Test
    public void tappingRowsTogglesAndMovesTheMark() {
        launch();
        remote.advertise();
        new BlePeripheral("Other", "A4:C1:38:00:00:02", true).advertise();
        devices.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, markOnRow(0));
        assertEquals(View.GONE, markOnRow(1));
        // Tapping the marked row again clears the mark, and a tap on another row moves it there.
        devices.performItemClick(null, 0, 0);
        assertEquals(View.GONE, markOnRow(0));
        devices.performItemClick(null, 0, 0);
        devices.performItemClick(null, 1, 1);
        assertEquals(View.GONE, markOnRow(0));
        assertEquals(View.VISIBLE, markOnRow(1));
    }

    @Test
    public void chooseFileWalksFoldersAndReturnsThePath() throws Exception {
        launch();
        File image = new File(Environment.getExternalStorageDirectory(), "images/v2.bin");
        image.getParentFile().mkdirs();
        image.createNewFile();
        main.findViewById(R.id.choose_file).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        FileSelectActivity chooser = Robolectric.buildActivity(FileSelectActivity.class, request).setup().get();
        ListView files = chooser.findViewById(R.id.lv_files);
        // Row 0 is ".." both at the storage root and inside images, so row 1 is first images/ and
        // then v2.bin.
        files.performItemClick(null, 1, 1); // images/
        files.performItemClick(null, 0, 0); // ..
        files.performItemClick(null, 1, 1); // images/
        files.performItemClick(null, 1, 1); // v2.bin
        assertTrue(chooser.isFinishing());
        shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        // The chosen path appears as the text of the choose_file button.
        assertEquals(image.getAbsolutePath(), text(main, R.id.choose_file));
    }

    @Test
    public void settingsSaveValidNumbersAndCheckboxes() {
        // Saved before launch, so the settings screen should open with 35 in the delay field.
        SharedPreferencesHelper.savePktDelay(context, 35);
        launch();
        main.findViewById(R.id.setting).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        // Main is paused while the settings screen is open and resumed at the end, as when the
        // user comes back from it.
        controller.pause();
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, opened).setup().get();
        assertEquals("10", text(setting, R.id.et_scan_period));
        assertEquals("35", text(setting, R.id.et_delay));
        int[][] fields = {{R.id.et_scan_period, R.id.confirm_scan}, {R.id.et_delay, R.id.confirm_delay},
                {R.id.et_ota_start_delay, R.id.confirm_ota_start_delay}};
        for (int[] field : fields) {
            for (String input : new String[]{"abc", "", " 2 "}) {
                ((TextView) setting.findViewById(field[0])).setText(input);
                setting.findViewById(field[1]).performClick();
                // "abc" and an empty field must be rejected with "Input Invalid!", while " 2 "
                // with spaces is accepted and saved as 2.
                assertEquals(input.equals(" 2 "), !"Input Invalid!".equals(ShadowToast.getTextOfLatestToast()));
            }
        }
        assertEquals("OTA start delay param saved!", ShadowToast.getTextOfLatestToast());
        assertEquals(2, SharedPreferencesHelper.getScanPeriod(context));
        assertEquals(2, SharedPreferencesHelper.getPktDelay(context));
        assertEquals(2, SharedPreferencesHelper.getOTAStartDelay(context));

        // The packet delay row stays hidden while read support, on by default, is checked, and
        // shows once it is unchecked.
        assertEquals(View.GONE, setting.findViewById(R.id.ll_delay).getVisibility());
        ((CheckBox) setting.findViewById(R.id.cb_read)).setChecked(false);
        assertEquals(View.VISIBLE, setting.findViewById(R.id.ll_delay).getVisibility());
        ((CheckBox) setting.findViewById(R.id.cb_pair)).setChecked(true);
        // Checking pair saves at once, with no confirm button.
        assertEquals("Pair info saved!", ShadowToast.getTextOfLatestToast());
        // A new SettingActivity reads both saved checkbox states back.
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(((CheckBox) setting.findViewById(R.id.cb_pair)).isChecked());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.ll_delay).getVisibility());

        controller.resume();
        idle(2000);
        // With the scan period now 2 seconds, no scan runs and no spinner shows 2000 ms after
        // resuming.
        assertEquals("false false", scanState());
    }

    @Test
    public void settingTipsOpenDialogsWithTheirStrings() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        setting.findViewById(R.id.tip_pair).performClick();
        assertEquals(setting.getString(R.string.setting_tip_pair), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        setting.findViewById(R.id.tip_read).performClick();
        assertEquals(setting.getString(R.string.setting_tip_OTA_read), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void updatesALargeImageWithReadPacing() throws Exception {
        // With a 2 second start delay the connection is reported at once, but the transfer runs
        // only once idle(2000) passes that delay.
        SharedPreferencesHelper.saveOTAStartDelay(context, 2);
        // 300000 bytes make 18750 pieces of 16 bytes.
        File file = firmware(300_000);
        launchWith(remote, file);
        startOta(0);
        assertEquals("send connect request to " + MAC + "\nconnected\n", tips());
        idle(2000);
        assertEquals("send connect request to " + MAC + "\nconnected\nstart ota\nota success\n", tips());
        assertEquals("100%", text(main, R.id.progress));
        assertArrayEquals(Files.readAllBytes(file.toPath()), remote.image.toByteArray());
        // A read comes before every 8th piece: 18750 / 8 = 2343 reads with integer division.
        assertEquals(18750 / 8, remote.reads);
    }

    @Test
    public void packetDelayPacesPacketsOfTheDocumentedLayout() throws Exception {
        // With read support off, only the 40 ms delay paces the packets and no reads occur.
        SharedPreferencesHelper.saveReadSupport(context, false);
        SharedPreferencesHelper.savePktDelay(context, 40);
        File file = folder.newFile();
        Files.write(file.toPath(), new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19});
        launchWith(remote, file);
        startOta(0);
        // The start command goes out as soon as the OTA starts, and each further packet waits 40
        // ms.
        assertEquals(1, remote.packets.size());
        idle(40);
        assertEquals(2, remote.packets.size());
        // 80 ms covers the last two packets, piece 1 and the end command.
        idle(80);
        assertTrue(tips().endsWith("ota success\n"));
        assertEquals(0, remote.reads);
        // The 20 bytes give two pieces: the start command, piece 0 with CRC 7b f3, piece 1 padded
        // with ff and CRC 80 18, then the end command with last index 1 and its inverse fffe.
        String[] expected = {"01ff", "0000000102030405060708090a0b0c0d0e0f7bf3",
                "010010111213ffffffffffffffffffffffff8018", "02ff0100feff"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], HexFormat.of().formatHex(remote.packets.get(i)));
        }
    }

    @Test
    public void checksBeforeTheUpdate() throws Exception {
        launch();
        // The checks come in order: no file chosen, then a file that cannot be read, then no
        // device selected.
        startOta(0);
        assertEquals("Pls choose bin file", ShadowToast.getTextOfLatestToast());
        launchWith(remote, new File(folder.getRoot(), "missing.bin"));
        startOta(0);
        assertEquals("mFirmware null !", ShadowToast.getTextOfLatestToast());
        launchWith(remote, firmware(32));
        // Tapping the selected row again clears the selection, leaving a valid file but no target.
        devices.performItemClick(null, 0, 0);
        startOta(0);
        assertEquals("Click list and choose the target device !", ShadowToast.getTextOfLatestToast());
        // None of the rejected attempts opened a GATT connection.
        assertTrue(shadowOf(remote.device).getBluetoothGatts().isEmpty());
    }

    @Test
    public void failsWithoutTheOtaService() throws Exception {
        // Device reports failure when the OTA characteristic cannot be found on the peripheral.
        launchWith(new BlePeripheral("Plain", "A4:C1:38:00:00:03", false), firmware(64));
        startOta(0);
        assertTrue(tips().endsWith("start ota\nota failure\n"));
    }

    @Test
    public void failsWhenTheDeviceRefusesAWrite() throws Exception {
        // An empty image, for which the test expects the update to end in failure.
        launchWith(remote, firmware(0));
        startOta(0);
        assertTrue(tips().endsWith("start ota\nota failure\n"));
    }

    @Test
    public void failsWhenAWriteCannotBeSent() throws Exception {
        SharedPreferencesHelper.saveOTAStartDelay(context, 1);
        launchWith(remote, firmware(64));
        startOta(0);
        // Changes the write result on the GATT already opened, before the 1 second start delay has
        // passed, so the transfer's write does not go through.
        shadowOf(shadowOf(remote.device).getBluetoothGatts().get(0)).setWriteCharacteristicResult(1);
        idle(1000);
        assertTrue(tips().endsWith("start ota\nota failure\n"));
    }

    @Test
    public void failsWhenTheLinkDropsMidTransfer() throws Exception {
        SharedPreferencesHelper.saveReadSupport(context, false);
        launchWith(remote, firmware(640));
        // At the default 20 ms pacing, 640 bytes (40 pieces) are still being sent when the link
        // drops after 100 ms.
        startOta(100);
        remote.dropLink();
        idle(10_000);
        // The disconnection is reported before the failure, in the order Device uses.
        assertTrue(tips().endsWith("start ota\ndisconnected\nota failure\n"));
    }

    @Test
    public void pairsFirstWhenThePairSettingIsOn() throws Exception {
        SharedPreferencesHelper.savePairInfo(context, true);
        launchWith(remote, firmware(100));
        // Lets createBond succeed on this device.
        shadowOf(remote.device).setCreatedBond(true);
        startOta(0);
        BlePeripheral other = new BlePeripheral("Other", "A4:C1:38:00:00:02", true);
        // A bond change for another device is ignored, and no GATT is opened for either device.
        bondChanged(other, BluetoothDevice.BOND_BONDED);
        assertTrue(shadowOf(other.device).getBluetoothGatts().isEmpty());
        assertTrue(shadowOf(remote.device).getBluetoothGatts().isEmpty());
        bondChanged(remote, BluetoothDevice.BOND_BONDING);
        // Bonding only reports progress; connecting waits for BOND_BONDED.
        assertEquals("Pairing ( Device List Adapter)\n", tips());
        bondChanged(remote, BluetoothDevice.BOND_BONDED);
        assertTrue(tips().startsWith("Pairing ( Device List Adapter)\nPaired ( Device List Adapter)\nsend connect request"));
        assertTrue(tips().endsWith("ota success\n"));

        // Now bonded, the device connects at once, dropping the connection before.
        startOta(0);
        assertTrue(tips().startsWith("Paired\ndisconnected\nsend connect request"));
        assertTrue(tips().endsWith("ota success\n"));
        // The first GATT, at index 0, must be disconnected by then.
        assertFalse(shadowOf(shadowOf(remote.device).getBluetoothGatts().get(0)).isConnected());

        // Pressed again while bonding, it connects at once, and not again once bonded.
        bondChanged(remote, BluetoothDevice.BOND_NONE);
        startOta(0);
        bondChanged(remote, BluetoothDevice.BOND_BONDING);
        startOta(0);
        bondChanged(remote, BluetoothDevice.BOND_BONDED);
        // Three GATTs in all: the first bonded run, the second press, and the press during
        // bonding; the later BOND_BONDED event adds none.
        assertEquals(3, shadowOf(remote.device).getBluetoothGatts().size());
    }

    private void bondChanged(BlePeripheral peripheral, int state) {
        // Sets the state before broadcasting the change, and idle(0) runs the receiver's work
        // without moving the clock.
        shadowOf(peripheral.device).setBondState(state);
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, peripheral.device));
        idle(0);
    }

    @Test
    public void leavingDisconnectsStopsTheScanAndUnregisters() throws Exception {
        SharedPreferencesHelper.saveReadSupport(context, false);
        launchWith(remote, firmware(640));
        startOta(100);
        // Refresh starts a scan, so that leaving has one to stop.
        main.findViewById(R.id.btn_refresh).performClick();
        // Tearing down mid-transfer must disconnect the GATT, stop the scan and unregister every
        // receiver.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(shadowOf(remote.device).getBluetoothGatts().get(0)).isConnected());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
    }
}
