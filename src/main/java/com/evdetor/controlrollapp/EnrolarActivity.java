/*
 * Sets up a full-screen portrait camera screen for face enrolment with the FSDK library. onCreate
 * builds the overlay first, then hands it to the preview. It creates a tracker in the overlay's
 * mTracker, clears it and applies parameters from a string resource. The preview becomes the
 * content view, with the overlay on top of it. onPause and onResume coordinate with the overlay
 * through its mStopping and mStopped flags, so frame work stops while the activity is paused.
 */
package com.evdetor.controlrollapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.luxand.FSDK;

import java.io.File;

public class EnrolarActivity  extends Activity {

    /**
     * Set in onCreate from the display's scaledDensity; it stays at 1.0 until an instance has been
     * created.
     */
    public static float sDensity = 1.0f;
    private boolean mIsFailed = false;
    private Preview_enrol mPreview;
    private ProcessImageAndDrawResults_enrol mDraw;

    /**
     * Name of the template file inside the DIR_TEMPLATES storage directory.
     */
    private String database = "enrol_gen.dat";
    //------------------------------------------------------
    //---------------- Funciones Auxiliares ----------------
    //------------------------------------------------------
    public void showErrorAndBack(String s) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        }).show();
    }

    public void showMessage(String s) {
        // Not cancelable, so the user must press Ok, which only dismisses the dialog.
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
            }
        }).setCancelable(false).show();
    }

    /**
     * mDraw.mTracker must already exist, so onCreate calls this only after the tracker is
     * prepared. FSDK reports a problem position through the one-element errpos array; any non-zero
     * value shows the error dialog and leaves the screen.
     */
    public void resetTrackerParameters() {
        int[] errpos = new int[1];
        String sResetParameters = getResources().getString(R.string.luxand_TrackerMultipleParameters);
        FSDK.SetTrackerMultipleParameters(mDraw.mTracker, sResetParameters, errpos);
        if (errpos[0] != 0) {
            showErrorAndBack("Error N° " + errpos[0] + " resetear parametros FACEID. (Cod. 666159655)");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sDensity = getResources().getDisplayMetrics().scaledDensity;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature must come before setContentView, which runs near the end of this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mDraw = new ProcessImageAndDrawResults_enrol(this);
        mPreview = new Preview_enrol(this, mDraw);
        mDraw.mTracker = new FSDK.HTracker();

        String templatePath = tools.getStorageDir(this, tools.getStringVar(R.string.DIR_TEMPLATES, this)).getAbsolutePath();
        templatePath += "/" + database;

        // Any enrol_gen.dat left in the templates directory is deleted before the load attempt.
        File file = new File(templatePath);
        file.delete();

        int res = FSDK.LoadTrackerMemoryFromFile(mDraw.mTracker, templatePath);
        if (res != FSDK.FSDKE_OK) {
            FSDK.ClearTracker(mDraw.mTracker);
            res = FSDK.CreateTracker(mDraw.mTracker);
            if (res != FSDK.FSDKE_OK) {
                // If activation with the stored KEY_LUXAND_SDK returns -2 again, the config is
                // fetched once more through GET_CONFIG and activation is retried with the
                // refreshed key. Initialize runs whenever the stored key is non-empty.
                if (res == -2) {
                    String kEY = tools.READ_CONFIG(EnrolarActivity.this).get("KEY_LUXAND_SDK").toString();
                    if (!kEY.isEmpty()) {
                        if (FSDK.ActivateLibrary(kEY) == -2) {
                            try {
                                new tools().GET_CONFIG(tools.GET_CODCLI(this), this);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            kEY = tools.READ_CONFIG(EnrolarActivity.this).get("KEY_LUXAND_SDK").toString();
                            res = FSDK.ActivateLibrary(kEY);
                        }
                        FSDK.Initialize();
                    }
                } else if (res == -4) {
                    FSDK.CreateTracker(mDraw.mTracker);
                    res = FSDK.ClearTracker(mDraw.mTracker);
                }
                if (res != FSDK.FSDKE_OK) {
                    showErrorAndBack("Error N° " + res + " al crear template. (Cod. 554655454484)");
                }
            }
        }

        // The tracker is cleared on every path, whether it was loaded or created, before the
        // parameters are applied.
        FSDK.ClearTracker(mDraw.mTracker);

        resetTrackerParameters();

        getWindow().setBackgroundDrawable(new ColorDrawable());
        setContentView(mPreview);
        addContentView(mDraw, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        tools.hide_loading();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseProcessingFrames();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When mIsFailed is true, the overlay's flags are left as onPause set them.
        if (mIsFailed)
            return;

        resumeProcessingFrames();
    }

    private void pauseProcessingFrames() {
        mDraw.mStopping = 1;

        // setting mStopping is not enough, wait (up to about a second) for mStopped to become non-zero
        for (int i = 0; i < 100; ++i) {
            if (mDraw.mStopped != 0) break;
            try {
                Thread.sleep(10);
            } catch (Exception ex) {
            }
        }
    }

    private void resumeProcessingFrames() {
        // Clearing both flags undoes both the stop request and its acknowledgement from
        // pauseProcessingFrames.
        mDraw.mStopped = 0;
        mDraw.mStopping = 0;
    }
}
