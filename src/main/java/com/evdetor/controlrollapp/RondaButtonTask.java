/*
 * Runnable that updates the next-ronda button from the time window stored in its tag. The tag is
 * "¶"-separated, with start and end times in fields 2 and 3 in "dd-MM-yyyy HH:mm" form. Inside the
 * window, a disabled button turns green, is enabled and plays the default notification sound. Once
 * the end has passed, the button turns red and is disabled. The shared
 * MainActivity.TimerProximaRonda is then cancelled and purged, and MainActivity.change_cc_sel is
 * called with the stored cc_sel, cc_nombre and emp_cr.
 */
package com.evdetor.controlrollapp;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.widget.Button;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

class RondaButtonTask implements Runnable {
    final MainActivity activity;
    final String cc_sel;
    final String cc_nombre;
    final String emp_cr;
    final Calendar max_inicio_ronda;

    RondaButtonTask(MainActivity activity, String cc_sel, String cc_nombre, String emp_cr, Calendar max_inicio_ronda) {
        this.activity = activity;
        this.cc_sel = cc_sel;
        this.cc_nombre = cc_nombre;
        this.emp_cr = emp_cr;
        this.max_inicio_ronda = max_inicio_ronda;
    }

    @Override
    public void run() {
        Button proxRondaBtn = (Button) activity.findViewById(R.id.btn_prox_ronda);
        if (proxRondaBtn != null) {
            // With no tag there is no window to compare against, so the run does nothing.
            if (proxRondaBtn.getTag() == null) {
                return;
            }
            String tag_ronda = proxRondaBtn.getTag().toString();
            Date date_rnd = null;
            Date date_fin = null;
            try {
                // Parse failures are only printed, so the dates stay null.
                date_rnd = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(tag_ronda.split("¶")[2]);
                date_fin = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(tag_ronda.split("¶")[3]);
            } catch (ParseException e1) {
                e1.printStackTrace();
            }
            Calendar c = Calendar.getInstance();
            // Enables a disabled button when now equals start or max_inicio_ronda to the
            // millisecond, or lies strictly between start and end. With 08:00-08:30: from
            // 08:00:00.000 until just before 08:30.
            if (!proxRondaBtn.isEnabled() && (c.getTime().equals(date_rnd) || (c.getTime().after(date_rnd) && c.getTime().before(date_fin)) || (c.getTime().equals(max_inicio_ronda)))) {
                proxRondaBtn.setBackgroundResource(R.drawable.btn_marca_verde);
                proxRondaBtn.setEnabled(true);
                // Any failure while getting or playing the ringtone is logged; the button stays
                // green and enabled.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(activity, notification);
                    r.play();
                } catch (Exception e) {
                    e.printStackTrace();
                    tools.log_croll(activity, "EX:00047474747 ERROR: " + e.getMessage());
                }
            } else if (c.getTime().after(date_fin)) {
                proxRondaBtn.setBackgroundResource(R.drawable.btn_marca_rojo);
                proxRondaBtn.setEnabled(false);
                MainActivity.TimerProximaRonda.cancel();
                MainActivity.TimerProximaRonda.purge();
                try {
                    // A ParseException from change_cc_sel is printed, after the button and timer
                    // have already been changed.
                    activity.change_cc_sel(cc_sel, cc_nombre, emp_cr);
                } catch (ParseException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
