/*
 * Reacts to phone and SMS broadcasts only while the default Bluetooth adapter is enabled, by
 * starting BLENotificationService when its flag says it is not started and forwarding events to
 * its static methods. Outgoing calls store the dialed number. Received SMS and ringing calls are
 * forwarded only when the matching setting in the SPECTRE preferences is true, which defaults to
 * false. Call-state tracking lives in static fields, so it carries across receiver instances.
 */
package com.lanralio.apps.spectre.helpers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.lanralio.apps.spectre.R;
import com.lanralio.apps.spectre.services.BLENotificationService;

import java.util.Date;

public class PhoneBroadcastReceiver extends BroadcastReceiver {
	 /**
	  * Last call state seen, starting idle; isIncoming changes only when a new state differs from
	  * it.
	  */
	 private static int lastState = TelephonyManager.CALL_STATE_IDLE;  
	    private static Date callStartTime;  
	    private static String savedNumber;
	    /**
	     * Set true on a transition into ringing and false on a transition into idle or offhook.
	     */
	    public static boolean isIncoming;
	@Override
	public void onReceive(Context context, Intent intent) {
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		
        // With Bluetooth off the broadcast is ignored entirely, including call-state tracking.
        if(mBluetoothAdapter.isEnabled()){
        	
    		//if service is not init,init ,
    		if(!BLENotificationService.isStart){
    			Intent intent0 = new Intent(context, BLENotificationService.class);
    			context.startService(intent0);
    		}

            String action = intent.getAction();
            if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {  
                savedNumber = intent.getExtras().getString(  
                        "android.intent.extra.PHONE_NUMBER");  
                
            } else if (action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            	
            	SharedPreferences settings =
            			  context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
            	// The preference key comes from a string resource, and a missing entry counts as
            	// off.
            	if(settings.getBoolean(context.getString(R.string.notification_messaging), false)){
                	BLENotificationService.receiveNotification();
                	
            	}
            	
            }else {  
                // Any other action is treated as a phone state change and must carry EXTRA_STATE;
                // a missing incoming-number extra gives null.
                String stateStr = intent.getExtras().getString(  
                        TelephonyManager.EXTRA_STATE);  
                String number = intent.getExtras().getString(  
                        TelephonyManager.EXTRA_INCOMING_NUMBER);  
                // Stays 0, the value of CALL_STATE_IDLE, if stateStr matches none of the three
                // states.
                int state = 0;  
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {  
                    state = TelephonyManager.CALL_STATE_IDLE;  
                    if (lastState != state) {  
                        lastState = state;  
                        isIncoming = false;  
                    }  
                    Log.d("phone","idle");
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {  
                    state = TelephonyManager.CALL_STATE_OFFHOOK;  
                    if (lastState != state) {  
                        lastState = state;  
                        isIncoming = false;  
                    }  
                    Log.d("phone","offhook");
                } else if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {  
                    state = TelephonyManager.CALL_STATE_RINGING;  
                    // A repeated ringing broadcast for the same call leaves lastState and
                    // isIncoming unchanged.
                    if (lastState != state) {  
                        lastState = state;  
                        isIncoming = true;  
                    }  
                    Log.d("phone","ringing");
                	SharedPreferences settings =
          			  context.getSharedPreferences("SPECTRE", Context.MODE_PRIVATE);
                	// Unlike the state tracking, the call is forwarded on every ringing broadcast
                	// that passes this check, and the number is stored only after receiveCall
                	// returns.
                	if(settings.getBoolean(context.getString(R.string.notification_calls), false)){
                    	BLENotificationService.receiveCall();
                    	BLENotificationService.comingPhoneNumber=number;
                	}
                }
                
            }  
        	
        }
	
	}
}
