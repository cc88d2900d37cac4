/*
 * Shows and edits the settings that MainActivity reads on each resume: scan period, packet delay,
 * OTA start delay, pairing and read support. All of them go through SharedPreferencesHelper. The
 * two checkboxes save as soon as they change, while each numeric field is saved only when its
 * confirm view is clicked. initView attaches the listeners before getData fills the views, so
 * restoring the stored values passes through those listeners.
 */
package com.android.rcc.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.android.rcc.R;
import com.android.rcc.util.SharedPreferencesHelper;

public class SettingActivity extends Activity implements View.OnClickListener {
    private View tip_pair, tip_read;
    private View ll_delay;
    private View confirm_scan;
    private View confirm_ota_start_delay;
    private View confirm_delay;
    private EditText et_scan_period;
    private EditText et_delay;
    private EditText et_ota_start_delay;
    private CheckBox cb_pair;
    private CheckBox cb_read;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        // getData runs after initView, so setChecked can fire the checkbox listeners. Each
        // listener compares against the stored value, so restoring the stored state saves nothing
        // and shows no toast.
        getData();
    }
    
    private void initView() {
        ll_delay = findViewById(R.id.ll_delay);
        // Starts hidden. It becomes visible only when the read checkbox listener sees an unchecked
        // state.
        ll_delay.setVisibility(View.GONE);

        tip_pair = findViewById(R.id.tip_pair);
        tip_read = findViewById(R.id.tip_read);

        confirm_scan = findViewById(R.id.confirm_scan);
        confirm_delay = findViewById(R.id.confirm_delay);
        confirm_ota_start_delay = findViewById(R.id.confirm_ota_start_delay);
        et_scan_period = findViewById(R.id.et_scan_period);
        et_delay = findViewById(R.id.et_delay);
        et_ota_start_delay = findViewById(R.id.et_ota_start_delay);
        cb_pair = findViewById(R.id.cb_pair);
        cb_pair.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean currentIsCheck) {
                // The value is saved only when it differs from the stored one. When getData
                // restores a stored true, the listener fires with the same value and does nothing.
                boolean lastCheck = SharedPreferencesHelper.getPairInfo(SettingActivity.this);
                if(currentIsCheck != lastCheck){
                    SharedPreferencesHelper.savePairInfo(SettingActivity.this, currentIsCheck);
                    Toast.makeText(SettingActivity.this, "Pair info saved!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        cb_read = findViewById(R.id.cb_read);
        cb_read.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean currentIsCheck) {
                boolean lastCheck = SharedPreferencesHelper.getReadSupport(SettingActivity.this);
                if(currentIsCheck != lastCheck){
                    SharedPreferencesHelper.saveReadSupport(SettingActivity.this, currentIsCheck);
                    Toast.makeText(SettingActivity.this, "read info saved!", Toast.LENGTH_SHORT).show();
                }
                // This runs even when nothing is saved, so restoring a stored true keeps the delay
                // row hidden. A stored false leaves the box unchanged, so the listener does not
                // fire and the row stays hidden from initView.
                ll_delay.setVisibility(currentIsCheck ? View.GONE : View.VISIBLE );
            }
        });

        tip_pair.setOnClickListener(this);
        tip_read.setOnClickListener(this);
        confirm_scan.setOnClickListener(this);
        confirm_delay.setOnClickListener(this);
        confirm_ota_start_delay.setOnClickListener(this);
    }

    private void getData() {
        // Loaded once in onCreate; fields edited but not confirmed are not saved when the screen
        // closes.
        long scanPeriod = SharedPreferencesHelper.getScanPeriod(this);
        long pktDelay = SharedPreferencesHelper.getPktDelay(this);
        long otaStartDelay = SharedPreferencesHelper.getOTAStartDelay(this);
        boolean isNeedPair = SharedPreferencesHelper.getPairInfo(this);
        boolean isSupportRead = SharedPreferencesHelper.getReadSupport(this);

        // The numbers are shown as plain decimal text, the same form Long.parseLong reads back on
        // confirm.
        et_scan_period.setText(String.valueOf(scanPeriod));
        et_delay.setText(String.valueOf(pktDelay));
        et_ota_start_delay.setText(String.valueOf(otaStartDelay));
        cb_pair.setChecked(isNeedPair);
        cb_read.setChecked(isSupportRead);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tip_pair:
                showDialog(getString(R.string.setting_tip_pair));
                break;
            case R.id.tip_read:
                showDialog(getString(R.string.setting_tip_OTA_read));
                break;
            case R.id.confirm_scan:
                // Input is trimmed and parsed as a whole number. Empty text or "1.5" throws
                // NumberFormatException and only shows the toast. "-3" parses and is saved as it
                // is.
                try {
                    String scanPeriodStr = et_scan_period.getText().toString().trim();
                    long scanPeriod = Long.parseLong(scanPeriodStr);
                    confirmScan(scanPeriod);
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(this, "Input Invalid!",Toast.LENGTH_SHORT).show();
                }

                break;
            case R.id.confirm_delay:
                try {
                    String delayStr = et_delay.getText().toString().trim();
                    // Same parsing as the scan period; it is saved only when the parse succeeds.
                    long pktDelay = Long.parseLong(delayStr);
                    confirmDelay(pktDelay);
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(this, "Input Invalid!",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.confirm_ota_start_delay:
                try {
                    String otaStartDelayStr = et_ota_start_delay.getText().toString().trim();
                    // Same parsing again; MainActivity multiplies the saved value by 1000 to get
                    // milliseconds.
                    long otaStartDelay = Long.parseLong(otaStartDelayStr);
                    saveOTAStartDelay(otaStartDelay);
                }catch (Exception e){
                    e.printStackTrace();
                    Toast.makeText(this, "Input Invalid!",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void saveOTAStartDelay(long otaStartDelay) {
        SharedPreferencesHelper.saveOTAStartDelay(this, otaStartDelay);
        Toast.makeText(this, "OTA start delay param saved!",Toast.LENGTH_SHORT).show();
    }

    private void confirmScan(long scanPeriod) {
        SharedPreferencesHelper.saveScanPeriod(this, scanPeriod);
        Toast.makeText(this, "Scan param saved!",Toast.LENGTH_SHORT).show();
    }

    private void confirmDelay(long delay) {
        SharedPreferencesHelper.savePktDelay(this, delay);
        Toast.makeText(this, "Pkt delay param saved!",Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows a message dialog with one button that only dismisses it; it changes no settings.
     */
    void showDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("TIP");
        builder.setMessage(message);
        builder.setNegativeButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
