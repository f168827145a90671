/*
 * Lists Bluetooth devices as rows that show each device's address. getCount and getView read the
 * constructor's list by position. Each row view keeps its text view in a ViewHolder tag, so
 * recycled rows skip the lookup.
 */
package com.lanralio.apps.spectre.adapters;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanralio.apps.spectre.R;

import java.util.ArrayList;

public class ConnectDeviceListAdapter extends BaseAdapter{
    /**
     * The caller's list is kept by reference, not copied, so rows follow changes to it once the
     * list view redraws.
     */
    ArrayList<BluetoothDevice> deviceListData;
    private Context context;

    public int selectedTab = 1;
    public String selectedObject = "";
    int kufuchung_count = 0;

    public ConnectDeviceListAdapter(Context context, ArrayList<BluetoothDevice> deviceListData) {
        this.context = context;
        this.deviceListData = deviceListData;
    }

    /**
     * Rows are bound by position in getView, not through this method, which returns null for every
     * position.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    static class ViewHolder {
        TextView tvAddress;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder viewHolder;

        // A recycled row already carries its ViewHolder in the tag, so findViewById runs once per
        // inflated row.
        if(convertView == null) {
            convertView = (View)inflater.inflate(R.layout.cell_connect_device, null);

            viewHolder = new ViewHolder();
            viewHolder.tvAddress = (TextView)convertView.findViewById(R.id.textViewDeviceAddress);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // position is in range because getCount reports the size of this same list.
        BluetoothDevice object = (BluetoothDevice) deviceListData.get(position);
        viewHolder.tvAddress.setText(object.getAddress());

        kufuchung_count++;
        Log.d("kufuchung",""+object.getAddress());
        return convertView;
    }

    @Override
    public int getCount() {
        return deviceListData.size();
    }
}
