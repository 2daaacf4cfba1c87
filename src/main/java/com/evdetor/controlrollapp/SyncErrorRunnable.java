package com.evdetor.controlrollapp;

import android.view.View;
import android.widget.TextView;

class SyncErrorRunnable implements Runnable {
    final MainActivity$99 parent;

    SyncErrorRunnable(MainActivity$99 _this) {
        this.parent = _this;
    }

    @Override
    public void run() {
        // Fixed sync error text; nothing happens if the label is not in the current layout.
        TextView txt_sicron = (TextView) parent.this$0.findViewById(R.id.txt_sicronizando);
        if (txt_sicron != null) {
            txt_sicron.setText("Error de Sincronizaci\u00f3n (Cod. 00044)");
            txt_sicron.setVisibility(View.VISIBLE);
        }
    }
}
