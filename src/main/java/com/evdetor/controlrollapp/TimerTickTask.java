package com.evdetor.controlrollapp;

import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the countdown from MainActivity.interval seconds as text in txt_timer_pmin. When that
 * reaches zero, it enables the finish button, attaches a FinishButtonListener and cancels
 * tools.TimerPmin. It does nothing while txt_timer_pmin is absent from the layout.
 */
class TimerTickTask implements Runnable {
    final CecosSelectListener listener;

    TimerTickTask(CecosSelectListener _this) {
        this.listener = _this;
    }

    @Override
    public void run() {
        // The int product stays in range only while interval is at most 2,147,483.
        int milisegundos = 1000 * MainActivity.interval;
        // Hours wrap at 24. For interval 3725: 3725 % 60 = 5 seconds, 62 % 60 = 2 minutes and 1
        // hour, shown as "1hr 2min 5sg". Zero hours or minutes leave blank parts but keep their
        // spaces.
        int seconds = (milisegundos / 1000) % 60;
        int minutes = (milisegundos / (1000 * 60)) % 60;
        int hours = (milisegundos / (1000 * 60 * 60)) % 24;
        TextView textview = (TextView) listener.activity.findViewById(R.id.txt_timer_pmin);
        if (textview != null) {
            textview.setText(((hours > 0) ? hours + "hr" + ((hours > 1) ? "s" : "") : "") + " " + ((minutes > 0) ? minutes + "min" : "") + " " + seconds + "sg");
            // At zero the countdown text is replaced. btn_fin_act must exist in the layout,
            // because it is used without a null check.
            if (milisegundos == 0) {
                textview.setText("Ya puede...");
                Button finBtn = (Button) listener.activity.findViewById(R.id.btn_fin_act);
                finBtn.setEnabled(true);
                finBtn.setOnClickListener(new FinishButtonListener(this));
                tools.TimerPmin.cancel();
            }
        }
    }
}
