/*
 * Shows the notification list through NotificationListAdapter. On API 23 and above it also
 * requests the phone, SMS, contacts, storage and coarse location permissions whenever any of them
 * is missing, after setting NotificationFlag to 1 in the SPECTRE preferences. The menu button pops
 * the back stack, and onDestroyView calls the adapter's unrigster before the base teardown.
 */
package com.lanralio.apps.spectre.fragments;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.adapters.NotificationListAdapter;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class NotifacationFragment extends Fragment {

    ImageButton btnMenu;
    ListView listView;
    NotificationListAdapter notificationListAdapter;
    public SlidingMenu mSlidingMenu;

    /**
     * Returns a new instance with no arguments bundle; nothing in this class reads arguments.
     */
    public static NotifacationFragment newInstance() {
        NotifacationFragment fragment = new NotifacationFragment();

        return fragment;
    }

    public NotifacationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        btnMenu = (ImageButton) view.findViewById(R.id.imageButtonMenu);
        btnMenu.setOnClickListener(menuClickListener);

        listView = (ListView) view.findViewById(R.id.listView);
        // A new adapter is built on the host activity for each created view, so the adapter that
        // onDestroyView handles is always the one made for the current view.
        notificationListAdapter = new NotificationListAdapter(getActivity());


        listView.setAdapter(notificationListAdapter);

        listView.setOnItemClickListener(notificationClickListener);



        // Each permission is checked separately, and a single denial is enough to request the
        // whole set again, already granted ones included.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionPhoneCheck = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE);
            int permissionSmsCheck = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.RECEIVE_SMS);
            int readContactsCheck = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CONTACTS);
            int writeCheck = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int accessCheck = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            if ((permissionPhoneCheck != PackageManager.PERMISSION_GRANTED) ||
                    (permissionSmsCheck != PackageManager.PERMISSION_GRANTED) ||
                    (readContactsCheck != PackageManager.PERMISSION_GRANTED) ||
                    (writeCheck != PackageManager.PERMISSION_GRANTED) ||
                    (accessCheck != PackageManager.PERMISSION_GRANTED)
                    ) {
                // Sets the same NotificationFlag and uses the same request code 100 as
                // MenuFragment's storage request; commit stores the flag synchronously before the
                // dialog appears.
                SharedPreferences Iset = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                Iset.edit().putInt("NotificationFlag", 1).commit();

                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
            }
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Called before super.onDestroyView, while the adapter and the list view that holds it
        // still exist.
        notificationListAdapter.unrigster();
        super.onDestroyView();
    }

    View.OnClickListener menuClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Goes back through the activity's support fragment manager, which holds this
            // fragment. The sliding menu is not used here.
            getActivity().getSupportFragmentManager().popBackStack();

        }
    };

    AdapterView.OnItemClickListener notificationClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }

    };
}
