/*
 * Shows a splash screen, asks for location and storage permissions, then routes the user by a
 * registration flag kept in the "SPECTRE" preferences. After two seconds, a registered user goes
 * to MainActivity, unless the stored watch version differs from the DFU target; in that case a
 * bottom panel offers a firmware update or a skip. An unregistered user gets a Next button that
 * opens RegisterActivity. Each resume starts the notification service when its static flag reads
 * stopped, and starts GrayService. Back must be pressed twice within three seconds to send the
 * task to the background.
 */
package com.lanralio.apps.spectre.activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.services.BLENotificationService;
import com.lanralio.apps.spectre.services.GrayService;
import com.lanralio.apps.spectre.update.DfuActivity;

public class LuanchActivity extends AppCompatActivity {
    Button btnNext ;
    ImageView imageView;
    RelativeLayout relativeLayoutBottomLaunch;
    Button buttonFirmwareUpdate,buttonLater;

    /**
     * Filled from preferences in onCreate. It holds "SpectreX-V03B" when no version was ever
     * stored, so a fresh install compares that default with the DFU target.
     */
    String watchVersion = "";
    SharedPreferences settings;
    MediaController videoControl;

    /**
     * Set by the first back press and cleared 3000 ms later. A second press while it is true moves
     * the task back.
     */
    private boolean exit = false;
    /**
     * Holds both splash runnables so onDestroy can drop whichever one is still pending.
     */
    private final Handler splashHandler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);
        btnNext= (Button) findViewById(R.id.buttonNext);

        settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);

        watchVersion = settings.getString("watchversion","SpectreX-V03B");

        // Next stays hidden until the unregistered path's delayed runnable shows it. The
        // registered path never shows it.
        btnNext.setVisibility(View.INVISIBLE);

        relativeLayoutBottomLaunch = (RelativeLayout) findViewById(R.id.relativeLayoutBottomLaunch);
        buttonFirmwareUpdate= (Button) findViewById(R.id.buttonFirmwareUpdate);
        buttonLater= (Button) findViewById(R.id.buttonLater);
        buttonFirmwareUpdate.setOnClickListener(firmwareUpdateListener);
        buttonLater.setOnClickListener(laterListener);

        imageView= (ImageView) findViewById(R.id.imageView);
        imageView.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.INVISIBLE);

        // Runtime checks apply only on API 23 and up. If either permission is missing, both are
        // requested together.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int locstate = ActivityCompat.checkSelfPermission(LuanchActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION );
            int writestate = ActivityCompat.checkSelfPermission(LuanchActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE );
            if (locstate != PackageManager.PERMISSION_GRANTED ||writestate != PackageManager.PERMISSION_GRANTED ) {
                requirePermission();

            }
        }
        SharedPreferences sharedPreferences = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
        // Marks that the launch screen has run. commit writes synchronously before the routing
        // below reads the same file.
        sharedPreferences.edit().putBoolean("LuanchActivity", true).commit();
        // A missing ISREGISTER reads as false, so a first run takes the registration path.
        if(sharedPreferences.getBoolean("ISREGISTER",false)){
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            // Both paths store the vibration preference, true unless the user turned it off.
            settings.edit().putBoolean(getString(R.string.vibration), settings.getBoolean(getString(R.string.vibration), true)).commit();
            // The 2000 ms delay keeps the splash image up. This activity is not finished, so it
            // stays on the back stack under MainActivity. A watch whose stored version is not the
            // target firmware gets the update panel instead. A destroyed splash drops it.
            splashHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The comparison ignores case, so a stored version differing from the target
                    // only in letter case still goes straight to MainActivity.
                    if (!watchVersion.equalsIgnoreCase(DfuActivity.DFU_TARGET_VERSION)) {
                        relativeLayoutBottomLaunch.setVisibility(View.VISIBLE);
                        return;
                    }
                    Intent intent = new Intent(LuanchActivity.this,MainActivity.class);
                    startActivity(intent);
                }
            },2000);
        }else{
            SharedPreferences settings = getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            settings.edit().putBoolean(getString(R.string.vibration), settings.getBoolean(getString(R.string.vibration), true)).commit();
            // Unregistered path: after the same 2000 ms splash, the Next button appears instead of
            // any automatic navigation.
            splashHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    imageView.setVisibility(View.VISIBLE);
                    btnNext.setVisibility(View.VISIBLE);

                }
            },2000);

            // The listener is attached at once, but the button is invisible for the first two
            // seconds and takes no clicks until shown.
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(LuanchActivity.this,RegisterActivity.class);
                    startActivity(intent);
                }
            });
        }

    }

    @Override
    protected void onResume() {

        super.onResume();
        if (!BLENotificationService.isStart) {
            Intent intent = new Intent(this, BLENotificationService.class);
            startService(intent);
        }


        // Started on every resume with no running check, unlike the notification service above.
        Intent intentg = new Intent(getApplicationContext(), GrayService.class);
        startService(intentg);

    }

    @TargetApi(Build.VERSION_CODES.M)
    void requirePermission(){
        // Request code 100 must match the case handled in onRequestPermissionsResult.
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not read. Any answer to request 100 leads to a check of whether a
        // location provider is on.
        switch (requestCode){
            case 100:

                LocationManager lm = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
                boolean gps_enabled = false;
                boolean network_enabled = false;
                // A provider query that throws leaves its flag false, which counts as that
                // provider being off.
                try{
                    gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                }catch(Exception ex){}
                try{
                    network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                }catch(Exception ex){}
                // Only when both GPS and network location are off does a dialog offer the system
                // location settings. Cancel just closes it.
                if(!gps_enabled && !network_enabled){
                    AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                    dialog.setMessage(getResources().getString(R.string.please_open_location));
                    dialog.setPositiveButton(getResources().getString(R.string.go_settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS );
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(myIntent);
                        }
                    });

                    dialog.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        }
                    });
                    dialog.show();
                }

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending runnable, so neither delayed step can start
        // MainActivity or touch views after destruction.
        splashHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        if(exit){
            // The activity is kept alive in the background rather than finished.
            moveTaskToBack(true);
        }
        else{

            Toast.makeText(this, R.string.press_back,Toast.LENGTH_SHORT).show();
            exit = true;
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    exit = false;
                }
            }, 3000);
        }
    }

    /**
     * Opens DfuActivity with "fromHelp" set to true. This activity is left open beneath it.
     */
    View.OnClickListener firmwareUpdateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent=new Intent(LuanchActivity.this,DfuActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("fromHelp",true);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };
    View.OnClickListener laterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent=new Intent(LuanchActivity.this,MainActivity.class);
            startActivity(intent);
            // finish drops the splash from the back stack, unlike the automatic route to
            // MainActivity.
            finish();
        }
    };

}
