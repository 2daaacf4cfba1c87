/*
 * Runnable that shows sync progress as "Obteniendo x/y" in txt_sicronizando and makes the view
 * visible. It does nothing if that view is missing from the current layout.
 */
package com.evdetor.controlrollapp;

import android.view.View;
import android.widget.TextView;

class ProgressUpdateRunnable implements Runnable {
    final MainActivity activity;
    final int total;
    final int done;

    ProgressUpdateRunnable(MainActivity activity, int _total, int _done) {
        this.activity = activity;
        this.total = _total;
        this.done = _done;
    }

    @Override
    public void run() {
        TextView txt_sicron = (TextView) activity.findViewById(R.id.txt_sicronizando);
        if (txt_sicron != null) {
            int count_total = total;
            // x is total minus done, capped at total: total 10 and done 3 show "Obteniendo 7/10",
            // and done -2 shows "10/10".
            int count_actu = total - done;
            txt_sicron.setText("Obteniendo " + (count_actu <= count_total ? count_actu : count_total) + "/" + count_total);
            txt_sicron.setVisibility(View.VISIBLE);
        }
    }
}
