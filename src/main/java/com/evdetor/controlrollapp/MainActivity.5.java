package com.evdetor.controlrollapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    public void LoadControlService() {
        setContentView(R.layout.control_de_servicio);
        tools.hide_loading();
        tools.cual_viendo = "CS";
        LinearLayout caja_actividades = findViewById(R.id.cont_menu_control_service);
        caja_actividades.removeAllViews();
        findViewById(R.id.view_actividades).setVisibility(View.VISIBLE);
        findViewById(R.id.view_tareas).setVisibility(View.GONE);
        LinearLayout.LayoutParams params_lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        try {
            if (new tools().tieneInternet(this, this)) {
                sincroniza_control_ss();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        String list_act_plan = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_ACTIVIDADES, this));

        if (list_act_plan.isEmpty()) {
            tools.showAlert("EvdeTor ®", "No registra actividades configuradas. Contacte a su superior directo.", this);
        } else {

            // Records are split on "↓" and fields on "¶", with 13 fields each. A missing or
            // non-numeric field throws and stops building the list.
            for (
                    String linea : list_act_plan.split("↓")) {
                String[] datos = linea.split("¶");
                int emp_act = Integer.parseInt(datos[0]);
                int id_act = Integer.parseInt(datos[1]);
                int tipo_actividad = Integer.parseInt(datos[2]);
                String nombre_horario = datos[3];
                String nombre_act = datos[4];
                String nombre_ejec = datos[5];
                // Decimal commas are turned into points so "-33,45" parses as -33.45.
                double latitud_ins = Double.parseDouble(datos[6].replace(",", "."));
                double longitud_ins = Double.parseDouble(datos[7].replace(",", "."));
                String desde = datos[8];
                String hasta = datos[9];
                int pmin = Integer.parseInt(datos[10]);
                boolean realizada = false;
                try {
                    // Any text other than "true" (any case) gives false.
                    realizada = Boolean.parseBoolean(datos[11]);
                } catch (
                        Exception e) {
                }
                // Type 4 never shows as done, so it can be started again any number of times.
                if (tipo_actividad == 4)
                    realizada = false;
                int tfaceid = Integer.parseInt(datos[12]);
                boolean en_curso = false;
                // The in-progress record is matched on its first two fields (company and activity
                // id), the same fields as emp_act and id_act here.
                if (actividad_en_curso[0] != null && Integer.parseInt(actividad_en_curso[0].toString().split("¶")[0]) == emp_act && Integer.parseInt(actividad_en_curso[0].toString().split("¶")[1]) == id_act)
                    en_curso = true;
                String btn_text = nombre_act + " " + nombre_ejec;
                if (tipo_actividad == 4 && en_curso)
                    btn_text = actividad_en_curso[7].toString();
                String btn_info = nombre_horario
                        + "\n" + btn_text
                        + "\n" + desde + " - " + hasta
                        + (realizada ? "\n(Realizada)" : (en_curso ? "\n(En Curso)" : ""));
                // Button
                Button btn = new Button(this);
                btn.setLayoutParams(params_lay);
                btn.setText(btn_info);
                if (realizada)
                    btn.setBackground(getDrawable(R.drawable.btn_marca_disabled));
                else if (en_curso)
                    btn.setBackground(getDrawable(R.drawable.btn_marca_verde));
                else
                    btn.setBackground(getDrawable(R.drawable.btn_marca));
                MainActivity context = this;
                boolean finalEn_curso = en_curso;
                final boolean finalRealizada = realizada;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object[] hora_dispo_valida = tools.hora_dispo_valida(context);
                        if (hora_dispo_valida[0].equals(1)) {
                            SimpleDateFormat format_hora = new SimpleDateFormat("HH:mm");
                            Calendar c = Calendar.getInstance();
                            Date dt_horario_desde = null;
                            Date dt_horario_hasta = null;
                            Date dt_hora_act = null;
                            try {
                                SimpleDateFormat format_fd = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                Calendar cal = Calendar.getInstance();
                                // Formatting and re-parsing drops seconds and milliseconds, so at
                                // 08:00:45 the current time equals an 08:00 start and is not
                                // before it.
                                dt_hora_act = format_fd.parse(format_fd.format(cal.getTime()));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            try {
                                SimpleDateFormat format_fd = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                SimpleDateFormat format_dd = new SimpleDateFormat("dd-MM-yyyy");
                                Calendar cal = Calendar.getInstance();
                                dt_horario_desde = format_fd.parse(format_dd.format(cal.getTime()) + " " + desde);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            try {
                                SimpleDateFormat format_fd = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                SimpleDateFormat format_dd = new SimpleDateFormat("dd-MM-yyyy");
                                Calendar cal = Calendar.getInstance();
                                dt_horario_hasta = format_fd.parse(format_dd.format(cal.getTime()) + " " + hasta);
                                int hora_desde = Integer.parseInt(desde.split(":")[0]);
                                int hora_hasta = Integer.parseInt(hasta.split(":")[0]);
                                // schedule crosses midnight: the end time belongs to the next day
                                if (hora_desde > hora_hasta) {
                                    c = Calendar.getInstance();
                                    c.setTime(dt_horario_hasta);
                                    c.add(Calendar.DATE, 1);
                                    dt_horario_hasta = c.getTime();
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            if (dt_hora_act.before(dt_horario_desde) || dt_hora_act.after(dt_horario_hasta)) {
                                tools.showAlert("EvdeTor ®", "Aun no puede comenzar la actividad según configuración.", context);
                            } else if (finalRealizada) {
                                tools.showAlert("EvdeTor ®", "Actividad ya realizada.", context);
                            } else {
                                int dis_real = tools.DistanciaEntreDosPuntos(latitud_ins, longitud_ins, tools.geo_latitud_actual, tools.geo_longitud_actual);
                                // Field 12 is the allowed distance from the installation, in
                                // metres, per the message below.
                                if (dis_real > tfaceid) {
                                    tools.showAlert("EvdeTor ®", "No puede iniciar la actividad ya que se encuentra a " + dis_real + "mt de la instalación, la tolerancia máxima permitida es de " + tfaceid + "mt.", context);
                                } else {
                                    // Another activity is running. Starting this one replaces the
                                    // shared state, so the user must confirm.
                                    if (!finalEn_curso && actividad_en_curso[0] != null) {
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle("EvdeTor ®")
                                                .setMessage("Ya existe otra actividad en curso ¿Confirma comenzar esta nueva actividad? Perderá el progreso de la actividad en curso.")
                                                .setPositiveButton("SI", new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        if (tipo_actividad == 4)
                                                            iniciar_actividad_tipo4(emp_act, id_act, pmin, linea);
                                                        else {
                                                            // A fresh array so no slot of the replaced activity
                                                            // carries over.
                                                            actividad_en_curso = new Object[8];
                                                            actividad_en_curso[0] = linea;
                                                            iniciar_actividad(emp_act, id_act, pmin);
                                                        }
                                                    }
                                                })
                                                .setNegativeButton("NO ", new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .show();
                                    } else {
                                        // Here slot 0 is set only when this button's activity is
                                        // the running one. Its task list is reopened without
                                        // restarting the timer.
                                        if (actividad_en_curso[0] != null) {
                                            view_tareas(emp_act, id_act);
                                        } else if (tipo_actividad == 4)
                                            iniciar_actividad_tipo4(emp_act, id_act, pmin, linea);
                                        else {
                                            // Slot 0 is null here, so the existing array holds no
                                            // earlier activity's start data.
                                            actividad_en_curso[0] = linea;
                                            iniciar_actividad(emp_act, id_act, pmin);
                                        }
                                    }
                                }
                            }
                        } else {
                            // Any code other than 1 is an error, shown with the text in slot 1.
                            show_error_hora(Integer.parseInt(hora_dispo_valida[0].toString()), hora_dispo_valida[1].toString());
                        }
                    }
                });
                caja_actividades.addView(btn);

            }
        }
    }

    /**
     * Shared activity state, kept static so it outlives screen rebuilds. Slot 0 holds the activity
     * record line, 1 its task lines, 3 the start time, 4 to 6 the chosen client, sector and
     * installation ids, and 7 the chosen cost-centre label. Slot 0 being non-null means an
     * activity is in progress.
     */
    static Object[]
            actividad_en_curso = new Object[8];

    public void iniciar_actividad_tipo4(int emp_act, int id_act, int pmin, String list_act_plan) {
        String cecos = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_CECOS_SUP, this));
        String[] dat_cecos = cecos.split("↓");
        String[] items_cecos_lv = new String[dat_cecos.length];
        int i = 0;
        for (String cc :
                dat_cecos) {
            // Labels keep the record order, so the dialog's "which" index points back to the same
            // record in dat_cecos.
            items_cecos_lv[i++] = cc.split("¶")[3] + " " + cc.split("¶")[4];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Prepare dialog title
        builder.setTitle("Seleccione CECOS");

        // -1 leaves nothing preselected. If OK is pressed without a choice, the check runs against
        // 0,0 with a tolerance of 0.
        final int[] mClickedDialogEntryIndex = {-1};
        // One-element arrays let the item listener update values that the OK listener reads later.
        int[] cli_sel = {0};
        int[] sec_sel = {0};
        int[] ins_sel = {0};
        String[] text_cecos_sel = {""};
        double[] latitud_ins = {0.0};
        double[] longitud_ins = {0.0};
        int[] tfaceid = {0};

        // what action will be done on click of each item
        builder.setSingleChoiceItems(items_cecos_lv, mClickedDialogEntryIndex[0], (dialog, which) -> {
            cli_sel[0] = Integer.parseInt(dat_cecos[which].split("¶")[0]);
            sec_sel[0] = Integer.parseInt(dat_cecos[which].split("¶")[1]);
            ins_sel[0] = Integer.parseInt(dat_cecos[which].split("¶")[2]);
            text_cecos_sel[0] = items_cecos_lv[which];
            latitud_ins[0] = Double.parseDouble(dat_cecos[which].split("¶")[5].replace(",", "."));
            longitud_ins[0] = Double.parseDouble(dat_cecos[which].split("¶")[6].replace(",", "."));
            tfaceid[0] = Integer.parseInt(dat_cecos[which].split("¶")[7]);
        });
        MainActivity context = this;
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int dis_real = tools.DistanciaEntreDosPuntos(latitud_ins[0], longitud_ins[0], tools.geo_latitud_actual, tools.geo_longitud_actual);
                if (dis_real > tfaceid[0]) {
                    tools.showAlert("EvdeTor ®", "No puede iniciar la actividad ya que se encuentra a " + dis_real + "mt de la instalación, la tolerancia máxima permitida es de " + tfaceid[0] + "mt.", context);
                } else {
                    // State is replaced only after the distance check passes. Cancelling or
                    // failing the check keeps any running activity.
                    actividad_en_curso = new Object[8];
                    actividad_en_curso[0] = list_act_plan;
                    actividad_en_curso[4] = cli_sel[0];
                    actividad_en_curso[5] = sec_sel[0];
                    actividad_en_curso[6] = ins_sel[0];
                    actividad_en_curso[7] = text_cecos_sel[0];
                    iniciar_actividad(emp_act, id_act, pmin);
                }
            }
        });
        builder.setNegativeButton("Cancel", null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    static int pmin_en_cuero = 0;

    public void iniciar_actividad(int emp_act, int id_act, int pmin_en_cuero) {
        // Kept static alongside the shared activity state.
        MainActivity.pmin_en_cuero = pmin_en_cuero;
        SimpleDateFormat format_fd = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Calendar cal = Calendar.getInstance();
        // Start time at minute precision, same format as the schedule checks.
        actividad_en_curso[3] = format_fd.format(cal.getTime());
        view_tareas(emp_act, id_act);
        // Countdown in seconds. For pmin 5 it is 300.
        interval = pmin_en_cuero * 60;
        try {
            TimerTask timer_task = new TimerTask() {
                @RequiresApi(api = 19)
                @Override
                public void run() {
                    // Ticks start with no delay and decrement first, so the first value shown is
                    // pmin*60 - 1.
                    setInterval();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Holds milliseconds. For interval 3725 this is 3725000, shown as "1hr
                            // 2min 5sg". Hours wrap at 24.
                            int seconds = interval * 1000;

                            int sg = (seconds / 1000) % 60;
                            int mm = (seconds / (1000 * 60)) % 60;
                            int hr = (seconds / (1000 * 60 * 60)) % 24;

                            TextView txt = findViewById(R.id.txt_timer_pmin);
                            if (txt != null) {
                                txt.setText((hr > 0 ? hr + "hr" + (hr > 1 ? "s" : "") : "") + " " + (mm > 0 ? mm + "min" : "") + " " + sg + "sg");
                                // At zero the finish button is enabled and wired, and the
                                // countdown stops.
                                if (seconds == 0) {
                                    txt.setText("Ya puede...");
                                    Button btn = findViewById(R.id.btn_fin_act);
                                    btn.setEnabled(true);
                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            fin_act();
                                        }
                                    });
                                    // Cancelling from inside the task stops further ticks. The
                                    // current tick still finishes.
                                    tools.TimerPmin.cancel();
                                }
                            }
                        }

                    });
                }
            };
            // Stops any countdown from an earlier activity. A cancelled Timer can't take new
            // tasks, so a new one is made.
            tools.TimerPmin.cancel();
            tools.TimerPmin.purge();
            tools.TimerPmin = new Timer();
            tools.TimerPmin.scheduleAtFixedRate(timer_task, 0, 1000);
        } catch (Exception e) {
        }
    }

    static int interval;

    /**
     * Called only from the timer thread. The returned value is not used.
     */
    private static final int setInterval() {
        return --interval;
    }

    public void fin_act() {
        Object[] dat_usu = tools.get_datos_usu_login(this);
        try {
            // A true result is reported as sent. False is reported as saved for a later send.
            if (new tools().ENVIA_CONTROL_SS_ONLINE_WS(this, actividad_en_curso))
                tools.showAlert("EvdeTor", "Estimado(a) " + dat_usu[2] + ". La actividad se ha enviado correctamente.", this);
            else
                tools.showAlert("EvdeTor", "Estimado(a) " + dat_usu[2] + ". Ups! Ahora no tienes internet, la actividad se guardó y se enviará cuando realices una nueva.", this);
            // Cleared whatever the send result, then the activity list is rebuilt with nothing in
            // progress.
            actividad_en_curso = new Object[8];
            LoadControlService();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    static String llave_cst = "";

    public void view_tareas(int emp_act, int id_act) {
        tools.cual_viendo = "CS_T";
        // Key of the form company-activity, e.g. "3-17".
        llave_cst = emp_act + "-" + id_act;
        String tareas = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_TAREAS, this));
        String[] dat = tareas.split("↓");
        findViewById(R.id.view_actividades).setVisibility(View.GONE);
        findViewById(R.id.view_tareas).setVisibility(View.VISIBLE);
        findViewById(R.id.view_preguntas).setVisibility(View.GONE);
        LinearLayout caja = findViewById(R.id.cont_tareas);
        caja.removeAllViews();
        LinearLayout.LayoutParams params_lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        String datos_actividad = "";
        for (String linea :
                dat) {
            String[] datos = linea.split("¶");
            int emp = Integer.parseInt(datos[0]);
            int id = Integer.parseInt(datos[1]);
            int id_tarea = Integer.parseInt(datos[2]);
            String nomb_tarea = datos[3];
            if (emp == emp_act && id == id_act) {
                // Matching task lines are rejoined with "↓" and stored in slot 1. With no match
                // the slot gets an empty string.
                datos_actividad += (datos_actividad.isEmpty() ? "" : "↓") + linea;
                Button btn = new Button(this);
                btn.setLayoutParams(params_lay);
                btn.setText(nomb_tarea);
                btn.setBackground(getDrawable(R.drawable.btn_marca));
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view_preguntas(emp_act, id_act, id_tarea);
                    }
                });
                caja.addView(btn);
            }
        }
        actividad_en_curso[1] = datos_actividad;
    }
}
