/*
 * Finish-button click handler installed by TimerTickTask. It reaches MainActivity through the
 * task's CecosSelectListener and calls fin_act.
 */
package com.evdetor.controlrollapp;

import android.view.View;

class FinishButtonListener implements View.OnClickListener {
    final TimerTickTask timerTask;

    FinishButtonListener(TimerTickTask _this) {
        this.timerTask = _this;
    }

    @Override
    public void onClick(View v) {
        timerTask.listener.activity.fin_act();
    }
}
