/*
 * Handles the confirm button of a count dialog. It appends one timestamped record with the current
 * tools position to the file named by ARCHIVO_RONDA_CONTADORES, then asks MainActivity to reload
 * the points of that ronda.
 */
package com.evdetor.controlrollapp;

import android.content.DialogInterface;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class CountConfirmListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final int emp_in;
    final int id_ronda_in;
    final int id_punto;
    final int orden;

    CountConfirmListener(MainActivity activity, int emp_in, int id_ronda_in, int id_punto, int orden) {
        this.activity = activity;
        this.emp_in = emp_in;
        this.id_ronda_in = id_ronda_in;
        this.id_punto = id_punto;
        this.orden = orden;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        Calendar c = Calendar.getInstance();
        // Uses the default locale and time zone, for example "05-03-2024 14:07:09".
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String now = df.format(c.getTime());
        // Layout: OM;emp;ronda;punto;time;lat;lon;;orden with field 8 empty; "&" ends each appended
        // record.
        String contador_in = "OM;" + emp_in + ";" + id_ronda_in + ";" + id_punto + ";" + now + ";" + tools.geo_latitud_actual + ";" + tools.geo_longitud_actual + ";;" + orden + "&";
        tools.AppendToFileConfig(contador_in, activity.getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_CONTADORES, activity.getApplicationContext()));
        // The third argument joins emp_in and id_ronda_in with "¶", so emp 2 and ronda 15 give
        // "2¶15".
        activity.load_puntos_ronda(emp_in, id_ronda_in, emp_in + "¶" + id_ronda_in);
    }
}
