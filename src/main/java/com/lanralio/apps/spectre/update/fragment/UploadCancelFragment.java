/*
 * Shows a yes/no dialog and turns the answer into a control broadcast for the Nordic DFU service.
 * onAttach takes the host as its listener, so only an activity that implements
 * CancelFragmentListener can show this dialog. Yes sends abort and then calls onCancelUpload; no
 * sends resume.
 */
package com.lanralio.apps.spectre.update.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lanralio.apps.spectre.R;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Asks whether to cancel the firmware upload that DfuActivity paused. Yes aborts the DFU service
 * and tells the activity; no resumes the upload.
 */
public class UploadCancelFragment extends DialogFragment {

    /**
     * The host implements this to update its own screen after an abort.
     */
    public interface CancelFragmentListener {
        void onCancelUpload();
    }

    private CancelFragmentListener mListener;

    public static UploadCancelFragment getInstance() {
        return new UploadCancelFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement
        // CancelFragmentListener.
        mListener = (CancelFragmentListener) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dfu_title)
                .setMessage(R.string.dfu_cancel_question)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Abort is broadcast before the listener runs, so the service is told to
                        // stop before the host changes its screen.
                        sendAction(DfuBaseService.ACTION_ABORT);
                        mListener.onCancelUpload();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button resumes. Closing the dialog with Back sends no action,
                        // because no cancel listener is set.
                        sendAction(DfuBaseService.ACTION_RESUME);
                    }
                })
                .create();
    }

    /** The library listens for its actions on androidx's local broadcast manager. */
    private void sendAction(int action) {
        // Every action shares one broadcast action string and is told apart by the EXTRA_ACTION
        // code.
        Intent intent = new Intent(DfuBaseService.BROADCAST_ACTION);
        intent.putExtra(DfuBaseService.EXTRA_ACTION, action);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }
}
