package com.evdetor.controlrollapp;

class RestartRunnable implements Runnable {
    final MainActivity$87 parent;

    RestartRunnable(MainActivity$87 _this) {
        this.parent = _this;
    }

    @Override
    public void run() {
        // Runs onCreate again on the same instance with its stored savedInstanceState_.
        parent.this$0.onCreate(parent.this$0.savedInstanceState_);
    }
}
