/*
 * When executed, re-runs MainActivity.onCreate with its stored savedInstanceState_ bundle,
 * repeating the activity's setup in place.
 */
package com.evdetor.controlrollapp;

class RestartRunnable implements Runnable {
    final MainActivity activity;

    RestartRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.onCreate(activity.savedInstanceState_);
    }
}
