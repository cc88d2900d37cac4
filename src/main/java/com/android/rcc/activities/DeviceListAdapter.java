/*
 * Adapts a list of Bluetooth devices to list rows showing each device's name and address, with at
 * most one row marked as selected. The list is held by reference, so changes the caller makes to
 * it appear once it calls notifyDataSetChanged. The selection is a nullable row index set by the
 * caller, and getSelectDevice resolves it against the list as it is at that moment.
 */
package com.android.rcc.activities;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.rcc.R;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {

    Context mContext;
    List<BluetoothDevice> mDevices;
    /**
     * Null means nothing is selected. This is an index into mDevices rather than a device, so
     * whoever clears or reorders the list must reset it, or the index will point at a different
     * device or past the end.
     */
    Integer mSelectPosition;

    public DeviceListAdapter(Context context, List<BluetoothDevice> devices) {
        mContext = context;
        mDevices = devices;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view shows no rows.
        return mDevices == null ? 0 : mDevices.size();
    }

    public void setSelectPosition(Integer selectPosition) {
        mSelectPosition = selectPosition;
    }

    public Integer getSelectPosition() {
        return mSelectPosition;
    }

    public BluetoothDevice getSelectDevice() {
        // Resolved on each call; with position 2 it returns whatever is third in the list now.
        return mSelectPosition == null ? null : mDevices.get(mSelectPosition);
    }

    @Override
    public Object getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows keep their child views in the tag, so findViewById runs only when a row is
        // first inflated.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_device_list, null);
            holder = new ViewHolder();
            holder.tv_name = convertView.findViewById(R.id.tv_name);
            holder.tv_mac = convertView.findViewById(R.id.tv_mac);
            holder.iv_select = convertView.findViewById(R.id.iv_select);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tv_name.setText(mDevices.get(position).getName());
        holder.tv_mac.setText(mDevices.get(position).getAddress());

        // The null check comes first because comparing the Integer with the int position unboxes
        // it, and unboxing null would throw.
        if (mSelectPosition != null && mSelectPosition == position) {
            holder.iv_select.setVisibility(View.VISIBLE);
        } else holder.iv_select.setVisibility(View.GONE);

        return convertView;
    }

    private String getBondStateDesc(int bondState) {
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                return "Not paired";
            case BluetoothDevice.BOND_BONDING:
                return "Pairing ( Device List Adapter)";
            case BluetoothDevice.BOND_BONDED:
                return "Paired ( Device List Adapter)";
            default:
                return "Unknown";
        }
    }


    /**
     * Caches the three child views of one row and is stored as that row's tag.
     */
    class ViewHolder {
        public TextView tv_name;
        public TextView tv_mac;
        public ImageView iv_select;
    }
}
