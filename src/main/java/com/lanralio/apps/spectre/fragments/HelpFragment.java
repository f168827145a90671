/*
 * A help screen built around a swipeable page adapter, with a title and bottom buttons that change
 * with each page and open email, a web page, a connect screen or a firmware update screen.
 * onCreateView reads saved settings, wires the pager and page indicator, sizes text for some
 * languages, moves the bottom bar above a navigation bar, and may ask for storage permission.
 * After that, pageChangeListener is the only place that retitles the screen, swaps buttonBottom's
 * label and listener, and shows or hides buttonBottom2 for the selected page. The listeners call
 * mSlidingMenu, which this class never assigns, so the host must set it before they run.
 */
package com.lanralio.apps.spectre.fragments;

import android.Manifest;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.augustopicciani.drawablepageindicator.widget.DrawablePagerIndicator;
import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.activities.ConnectActivity;
import com.lanralio.apps.spectre.activities.EditTimeActivity;
import com.lanralio.apps.spectre.adapters.HelpPageAdapter;
import com.lanralio.apps.spectre.managers.FreebeeManager;
import com.lanralio.apps.spectre.update.DfuActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.lang.reflect.Method;
import java.util.Locale;

public class HelpFragment extends Fragment implements FreebeeManager.FreebeeManagerCallback {

    /**
     * Read from the SPECTRE preferences in onCreateView, with 0 when no user id has been stored.
     */
    private long userId;

    private Button buttonBottom;
    private Button buttonBottom2;

    Button buttonFeedback, buttonIM;
    RelativeLayout relativeLayoutBottom;
    private ImageButton imageNothingButton;

    private ProgressDialog loadingDialog;
    private ViewPager mViewPager;
    private HelpPageAdapter mAdapter;
    /**
     * Index of the page last reported by onPageSelected; it stays 0 until the first page change.
     */
    private int pageIndex = 0;

    private long deviceId;
    ImageButton btnMenu;
    private TextView textViewTitle;
    public SlidingMenu mSlidingMenu;

    RelativeLayout backgroundLayout;
    FreebeeManager freebeeManager;

    /**
     * onCreateView fills this from preferences, and page 2 compares it case-insensitively to
     * decide whether the update button appears.
     */
    String watchVersion = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        SharedPreferences settings = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        userId = settings.getLong("USERID", 0);
        // The default is the same string page 2 compares against, so with no stored version the
        // update button stays hidden on that page.
        watchVersion = settings.getString("watchversion", "SpectreX-V03B");

        View view = inflater.inflate(R.layout.fragment_help, container, false);

        textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);

        btnMenu = (ImageButton) view.findViewById(R.id.imageButtonMenu);
        btnMenu.setOnClickListener(menuClickListener);

        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        // The child fragment manager ties the help pages' lifecycle to this fragment rather than
        // to the host activity.
        FragmentManager fm = getChildFragmentManager();
        mAdapter = new HelpPageAdapter(fm);

        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(pageChangeListener);

        DrawablePagerIndicator drawablePagerIndicator = (DrawablePagerIndicator) view.findViewById(R.id.drawableIndicator);
        drawablePagerIndicator.setViewPager(mViewPager);


        buttonBottom = (Button) view.findViewById(R.id.buttonBottom);
        // Sets up the first page's button here because onPageSelected is not called for the page
        // that is shown at start.
        buttonBottom.setText(R.string.help_button_feedback);
        buttonBottom.setOnClickListener(feedbackClickListener);

        textViewTitle.setText(R.string.help_title_contact);

        buttonBottom2 = (Button) view.findViewById(R.id.buttonBottom2);
        buttonBottom2.setVisibility(View.INVISIBLE);
        // buttonBottom2 gets a listener that does nothing, so taps on it are used up with no
        // action on any page.
        buttonBottom2.setOnClickListener(nothingClickListener);

        imageNothingButton = (ImageButton) view.findViewById(R.id.imageNothingButton);
        imageNothingButton.setOnClickListener(nothingClickListener);

        relativeLayoutBottom = (RelativeLayout) view.findViewById(R.id.relativeLayoutBottom);
        buttonFeedback = (Button) view.findViewById(R.id.buttonFeedback);
        buttonIM = (Button) view.findViewById(R.id.buttonIM);
        buttonFeedback.setOnClickListener(feedbackClickListener);
        buttonIM.setOnClickListener(instructionListener);

        relativeLayoutBottom.setVisibility(View.VISIBLE);
        buttonBottom.setVisibility(View.VISIBLE);
        relativeLayoutBottom.setVisibility(View.INVISIBLE);

        backgroundLayout = (RelativeLayout) view.findViewById(R.id.background);


        // Only German and Polish get smaller sizes; German also shrinks both bar buttons, Polish
        // only the title; other languages keep the layout's sizes.
        if (Locale.getDefault().getLanguage().equalsIgnoreCase("de")) {
            textViewTitle.setTextSize(20);
            buttonFeedback.setTextSize(14);
            buttonIM.setTextSize(14);
        } else if (Locale.getDefault().getLanguage().equalsIgnoreCase("pl")) {
            textViewTitle.setTextSize(20);
        }

        Log.i("country", "1" + Locale.getDefault().getCountry() + "1");
        Log.i("language", "1" + Locale.getDefault().getLanguage() + "1");

        int navigationbar_heigt = get_navigationbar_heigt();

        DisplayMetrics dm = new DisplayMetrics();
        // Asks whether a navigation bar is shown; both this and a non-zero bar height are needed
        // before the bar is moved.
        Boolean havsNavigationBar = checkDeviceHasNavigationBar(this.getContext());

        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int vHeight = dm.heightPixels;


        // Places the button and bar by a top margin measured from the display height, e.g. 1920 px
        // high minus a 144 px bar minus 66 gives a margin of 1710 px.
        if (navigationbar_heigt > 0 && havsNavigationBar) {
            RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            // The 66 is in raw pixels, not dp, so the gap it leaves above the navigation bar
            // differs between screen densities.
            llp.setMargins(0, vHeight - navigationbar_heigt - 66, 0, 0);
            buttonBottom.setLayoutParams(llp);
            // convertDpToPixel scales 20 dp by the density, e.g. 60 px at 480 dpi.
            buttonBottom.setHeight(convertDpToPixel(20, getActivity()));
            buttonBottom.setTextSize(16);
            relativeLayoutBottom.setLayoutParams(llp);
        }

        // Runtime permissions only exist from API 23 (M); on older versions the manifest grant is
        // enough and no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences settings5 = getActivity().getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                // NotificationFlag is saved as 1 before the permission prompt, and commit writes
                // it right away.
                settings5.edit().putInt("NotificationFlag", 1).commit();

                // Request code 100 is the number the permission result comes back with.
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
            }
        }

        return view;

    }

    //判断虚拟按键是否存在
    public static boolean checkDeviceHasNavigationBar(Context context) {
        // The framework's config_showNavigationBar value is the first guess and stays the answer
        // unless the system property overrides it.
        boolean hasNavigationBar = false;
        Resources rs = context.getResources();
        int id = rs.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id > 0) {
            hasNavigationBar = rs.getBoolean(id);
        }
        try {
            // SystemProperties is not a public API, so it is reached by reflection; any failure
            // lands in the empty catch and keeps the resource value.
            Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method m = systemPropertiesClass.getMethod("get", String.class);
            String navBarOverride = (String) m.invoke(systemPropertiesClass, "qemu.hw.mainkeys");
            // "1" forces no navigation bar and "0" forces one; null, empty or any other value
            // leaves the earlier result.
            if ("1".equals(navBarOverride)) {
                hasNavigationBar = false;
            } else if ("0".equals(navBarOverride)) {
                hasNavigationBar = true;
            }
        } catch (Exception e) {

        }
        return hasNavigationBar;

    }


    /**
     * Returns the system navigation_bar_height dimension in pixels, or 0 when the platform does
     * not define it, which turns off the layout change in onCreateView.
     */
    public int get_navigationbar_heigt() {
        Resources resources = HelpFragment.this.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }


    /**
     * Each page change recomputes the title, buttons and background; settings a case does not
     * touch carry over from the page shown before.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {

        }

        @Override
        public void onPageSelected(int i) {
            pageIndex = i;
            // Hidden first so pages 1 and 3, which never touch it, show no bottom button; other
            // pages show it again as needed.
            buttonBottom.setVisibility(View.INVISIBLE);
            switch (i) {
                // Page 0 puts back the feedback button that onCreateView set up first.
                case 0: {
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    textViewTitle.setText(R.string.help_title_contact);
                    buttonBottom.setVisibility(View.VISIBLE);
                    buttonBottom.setText(R.string.help_button_feedback);
                    buttonBottom.setOnClickListener(feedbackClickListener);
                    textViewTitle.setTextColor(0XFF96999E);
                    buttonBottom.setVisibility(View.VISIBLE);
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                }
                break;

                // Page 1 leaves the background color from the page shown before it, since it does
                // not set one.
                case 1: {
                    textViewTitle.setText(R.string.help_title_version);
                    textViewTitle.setTextColor(0XFF96999E);
                    buttonBottom2.setVisibility(View.VISIBLE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                }
                break;
                // Page 2 shows the update button unless the watch version matches the default or
                // storage permission is missing on API 23 and above.
                case 2: {
                    textViewTitle.setText(R.string.help_title_firmware_update);
                    buttonBottom.setVisibility(View.VISIBLE);
                    buttonBottom2.setVisibility(View.VISIBLE);
                    buttonBottom.setText(R.string.help_bottom_update);
                    buttonBottom.setOnClickListener(updateClickListener);
                    textViewTitle.setTextColor(0XFF96999E);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                    backgroundLayout.setBackgroundColor(0XFFFFFFFF);
                    buttonBottom2.setBackgroundColor(0XFFFFFFFF);
                    buttonBottom2.setTextColor(0XFFFFFFFF);
                    if (watchVersion.toLowerCase().equals("SpectreX-V03B".toLowerCase())) {
                        buttonBottom.setVisibility(View.INVISIBLE);
                        buttonBottom2.setVisibility(View.VISIBLE);
                        // This break leaves the switch, so the permission check below is skipped
                        // for that version.
                        break;
                    }
                    // Checked here again because permission may have been granted or denied since
                    // onCreateView asked.
                    int permission = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permission != PackageManager.PERMISSION_GRANTED) {
                        buttonBottom.setVisibility(View.INVISIBLE);
                        buttonBottom2.setVisibility(View.VISIBLE);
                    }
                }
                break;
                // Page 3 gives buttonBottom2 the same color for background and text as the page
                // background.
                case 3: {
                    backgroundLayout.setBackgroundColor(0XFF5F5B5B);
                    textViewTitle.setText(R.string.help_title_habit);
                    // This second setText replaces the first, so the title shown is the
                    // notifications string.
                    textViewTitle.setText(R.string.menu_notifications);
                    textViewTitle.setTextColor(0XFF96999E);
                    buttonBottom2.setVisibility(View.VISIBLE);
                    buttonBottom2.setBackgroundColor(0XFF5F5B5B);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                    buttonBottom2.setTextColor(0XFF5F5B5B);
                }
                break;
                // Page 4 makes the bottom button open the connect screen through
                // editClickListener.
                case 4: {
                    textViewTitle.setText(R.string.help_title_watches);
                    buttonBottom.setVisibility(View.VISIBLE);
                    buttonBottom.setText(R.string.help_button_find);
                    buttonBottom.setOnClickListener(editClickListener);
                    textViewTitle.setTextColor(0XFF96999E);
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                    backgroundLayout.setBackgroundColor(0XFFFFFFFF);
                    buttonBottom2.setBackgroundColor(0XFFFFFFFF);
                    buttonBottom2.setTextColor(0XFFFFFFFF);
                }
                break;
                // Page 5 sets the instruction label and listener on buttonBottom but leaves it
                // hidden.
                case 5: {
                    textViewTitle.setText(R.string.help_title_terms);
                    textViewTitle.setTextColor(0XFF96999E);
                    buttonBottom.setVisibility(View.INVISIBLE);
                    buttonBottom.setText(R.string.instruction);
                    buttonBottom.setOnClickListener(instructionListener);
                    buttonBottom2.setVisibility(View.INVISIBLE);
                    relativeLayoutBottom.setVisibility(View.INVISIBLE);
                }
                break;
            }
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    };

    View.OnClickListener
            menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Throws a NullPointerException if the host has not assigned mSlidingMenu yet.
            mSlidingMenu.showMenu();

        }
    };

    View.OnClickListener
            instructionListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Opens this address in whichever app handles ACTION_VIEW for it.
            Uri uri = Uri.parse("http://www.watch-vendor.example/im");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            startActivity(intent);
        }
    };

    /**
     * Builds an email to the address in contact_email_europe, with empty subject and body.
     */
    View.OnClickListener feedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            /* Create the Intent */
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("text/plain");

            emailIntent
                    .putExtra(
                            Intent.EXTRA_EMAIL,
                            new String[]{getString(R.string.contact_email_europe)});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
            emailIntent.putExtra(Intent.EXTRA_TEXT, "");
            // A later setType replaces the earlier one, so the intent goes out as message/rfc822
            // and the chooser lists email apps.
            emailIntent.setType("message/rfc822");

            try {
                startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
            } catch (ActivityNotFoundException ex) {
                Toast.makeText(getActivity(), getString(R.string.cant_send_email), Toast.LENGTH_SHORT).show();
            }


        }
    };


    View.OnClickListener
            editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Bundle bundle = new Bundle();
            // The fromHelp1 extra lets ConnectActivity tell it was opened from this screen.
            bundle.putBoolean("fromHelp1", true);

            Intent intent = new Intent(getActivity(), ConnectActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
            // The menu is opened right after starting the activity, so it is already showing when
            // the user comes back here.
            mSlidingMenu.showMenu();
        }
    };

    View.OnClickListener
            editClickListener2 = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Opens EditTimeActivity with the same fromHelp flag and menu handling as the update
            // listener.
            Intent intent = new Intent(getActivity(), EditTimeActivity.class);

            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp", true);//if from help, true
            intent.putExtras(bundle);
            startActivity(intent);

            mSlidingMenu.showMenu();
        }
    };


    View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Starts the firmware update screen with fromHelp set to true, then opens the sliding
            // menu.
            Intent intent = new Intent(getActivity(), DfuActivity.class);

            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp", true);//if from help, true
            intent.putExtras(bundle);
            startActivity(intent);

            mSlidingMenu.showMenu();
        }
    };

    View.OnClickListener nothingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onDestroyView() {

        // Disconnects only when a manager exists and reports a connection, so a null or idle
        // manager is left alone.
        if (freebeeManager != null) {
            if (freebeeManager.isConnect()) {
                freebeeManager.disconnectDevice();
            }
        }

        super.onDestroyView();
    }


    /**
     * Divides by density over 160, e.g. 60 px at 480 dpi gives 20 dp; the cast drops any fraction.
     */
    int convertPixelsToDp(int px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return (int) dp;
    }

    /**
     * Multiplies by density over 160, e.g. 20 dp at 240 dpi gives 30 px; the cast rounds down.
     */
    int convertDpToPixel(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }

    /**
     * The device-scan callbacks from FreebeeManager are required by the interface but do nothing
     * on this screen.
     */
    @Override
    public void getDevice(BluetoothDevice device) {

    }

    @Override
    public void deviceReady() {

    }

    @Override
    public void noDevice() {

    }

    @Override
    public void readApi(int apiCode, byte[] response) {
        // Logs the API code with the response bytes as hex and does nothing else with them.
        Log.i("readApi", apiCode + " " + FreebeeManager.byteArrayToHexString(response));
    }

}
