package com.evdetor.controlrollapp;

import android.content.DialogInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * On confirm, appends an "OM" record to the round counters file, then reloads the round's points.
 */
class CountConfirmListener implements DialogInterface.OnClickListener {
    final MainActivity$73 parent;

    CountConfirmListener(MainActivity$73 _this) {
        this.parent = _this;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        Calendar c = Calendar.getInstance();
        // Day-first timestamp in the device's default time zone.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String now = df.format(c.getTime());
        // Layout: OM;emp;ronda;punto;time;lat;lon;;oby with field 8 empty; "&" ends each appended
        // record.
        String contador_in = "OM;" + parent.val$emp_in + ";" + parent.val$id_ronda_in + ";" + parent.val$id_punto + ";" + now + ";" + tools.geo_latitud_actual + ";" + tools.geo_longitud_actual + ";;" + parent.val$oby + "&";
        tools.AppendToFileConfig(contador_in, parent.this$0.getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_CONTADORES, parent.this$0.getApplicationContext()));
        parent.this$0.load_puntos_ronda(parent.val$emp_in, parent.val$id_ronda_in, parent.val$emp_in + "¶" + parent.val$id_ronda_in);
    }
}
