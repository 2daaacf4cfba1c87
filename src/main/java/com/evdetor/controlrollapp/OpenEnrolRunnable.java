/*
 * Wraps the launch of EnrolarActivity in a Runnable. When run, it builds an explicit intent with
 * no extras and starts it through MainActivity.
 */
package com.evdetor.controlrollapp;

import android.app.Activity;
import android.content.Intent;

class OpenEnrolRunnable implements Runnable {
    final MainActivity activity;
    final Activity context;

    OpenEnrolRunnable(MainActivity activity, Activity context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public void run() {
        // context supplies the intent's context; activity launches it.
        Intent intent = new Intent(context, EnrolarActivity.class);
        activity.startActivity(intent);
    }
}
