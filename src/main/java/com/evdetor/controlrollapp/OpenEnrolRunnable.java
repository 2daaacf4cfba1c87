package com.evdetor.controlrollapp;

import android.content.Intent;

class OpenEnrolRunnable implements Runnable {
    final MainActivity$84 parent;

    OpenEnrolRunnable(MainActivity$84 _this) {
        this.parent = _this;
    }

    @Override
    public void run() {
        // val$activity supplies the intent's context; this$0 launches it.
        Intent intent = new Intent(parent.val$activity, EnrolarActivity.class);
        parent.this$0.startActivity(intent);
    }
}
