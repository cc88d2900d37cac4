/*
 * A single Robolectric test that runs the app end to end and prints each screen as an indented
 * view tree. After preparePhone, a peripheral advertises into MainActivity's scan. With the
 * firmware property the test also taps the device, chooses the file and starts the OTA, then
 * compares the bytes received with the file's size. preparePhone is public so other tests can
 * reuse it.
 */
package com.android.rcc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.rcc.activities.FileSelectActivity;
import com.android.rcc.activities.MainActivity;
import com.android.rcc.stubs.BlePeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts the app as a phone would, with Robolectric as the Android host: `mvn -B test -Dtest=Start`.
 * It grants the manifest's permissions, reports BLE, brings a stand-in device into range, runs
 * MainActivity and prints its screen. With -Dfirmware=FILE it then taps the device, picks FILE in
 * the file chooser (copied into external storage first) and presses Start OTA.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** What installing the app on a phone with BLE gives it. */
    public static void preparePhone() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so no permission prompt blocks the run.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void start() throws Exception {
        preparePhone();
        BlePeripheral peripheral = new BlePeripheral("RCC Remote", "A4:C1:38:12:34:56", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        peripheral.advertise();
        // Runs the work the advertisement posted to the main looper, so the device row exists
        // before printing.
        shadowOf(Looper.getMainLooper()).idle();
        print("MainActivity", main);

        String firmware = System.getProperty("firmware");
        if (firmware == null) {
            return;
        }
        ListView devices = main.findViewById(R.id.lv_devices);
        devices.performItemClick(null, 0, 0);
        // The chooser opens at the external storage root, so the file is copied there; Files.copy
        // throws if a file of that name already exists.
        File copy = new File(Environment.getExternalStorageDirectory(), new File(firmware).getName());
        Files.copy(new File(firmware).toPath(), copy.toPath());
        main.findViewById(R.id.choose_file).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        FileSelectActivity chooser = Robolectric.buildActivity(FileSelectActivity.class, request).setup().get();
        print("FileSelectActivity", chooser);
        ListView files = chooser.findViewById(R.id.lv_files);
        for (int i = 0; i < files.getCount(); i++) {
            // File rows show the bare name while folder rows end in "/", so only the copied file
            // matches.
            if (copy.getName().equals(files.getItemAtPosition(i))) {
                files.performItemClick(null, i, i);
            }
        }
        // Hands the chooser's result code and path back to MainActivity, as the system would.
        shadowOf(main).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        main.findViewById(R.id.start_ota).performClick();
        // Advances the clock by an hour so that every delayed packet and read runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1));
        print("MainActivity", main);
        System.out.println("stand-in received " + peripheral.image.size() + " bytes, the file has " + copy.length());
    }

    private static void print(String title, Activity activity) {
        System.out.println("==== " + title);
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // App resource ids carry 0x7f in their top byte, so the app's own views print with their
        // entry names and other views print only if they show text.
        boolean ours = view.getId() >>> 24 == 0x7f;
        if (ours || view instanceof TextView) {
            String name = ours ? view.getResources().getResourceEntryName(view.getId()) + " " : "";
            String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
            String hidden = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
            System.out.println(indent + name + view.getClass().getSimpleName() + text + hidden);
            indent += "  ";
        }
        // Rows are built from the adapter, so every item is printed even when the list has no
        // laid-out children.
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                System.out.println(indent + "row " + i + ":");
                print(adapter.getView(i, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
