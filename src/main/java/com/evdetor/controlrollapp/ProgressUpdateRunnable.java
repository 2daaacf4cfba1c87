package com.evdetor.controlrollapp;

import android.view.View;
import android.widget.TextView;

class ProgressUpdateRunnable implements Runnable {
    final MainActivity$99 parent;
    final int total;
    final int done;

    ProgressUpdateRunnable(MainActivity$99 _this, int _total, int _done) {
        this.parent = _this;
        this.total = _total;
        this.done = _done;
    }

    @Override
    public void run() {
        TextView txt_sicron = (TextView) parent.this$0.findViewById(R.id.txt_sicronizando);
        if (txt_sicron != null) {
            int count_total = total;
            // Shows total minus done, capped at total; total 10, done 3 gives "Obteniendo 7/10".
            int count_actu = total - done;
            txt_sicron.setText("Obteniendo " + (count_actu <= count_total ? count_actu : count_total) + "/" + count_total);
            txt_sicron.setVisibility(View.VISIBLE);
        }
    }
}
