/*
 * Shows the fixed sync error text with code 00044 in txt_sicronizando and makes it visible. This
 * is the same view ProgressUpdateRunnable writes, so whichever runs last decides the text. It does
 * nothing when the view is absent.
 */
package com.evdetor.controlrollapp;

import android.view.View;
import android.widget.TextView;

class SyncErrorRunnable implements Runnable {
    final MainActivity activity;

    SyncErrorRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        TextView txt_sicron = (TextView) activity.findViewById(R.id.txt_sicronizando);
        if (txt_sicron != null) {
            txt_sicron.setText("Error de Sincronización (Cod. 00044)");
            txt_sicron.setVisibility(View.VISIBLE);
        }
    }
}
