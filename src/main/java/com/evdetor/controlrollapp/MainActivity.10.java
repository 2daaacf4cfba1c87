package com.evdetor.controlrollapp;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.luxand.FSDK;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Widgets are static and shared across instances; tools.cual_viendo decides which group is in use.
 */
public class MainActivity extends Activity {
    static ImageButton btn_entrada = null;
    static ImageButton qr_eg = null;
    static ImageButton qr_ec = null;
    static ImageButton qr_rc = null;
    static ImageButton qr_sg = null;
    static ImageButton qr_mr = null;
    static ImageButton btn_entrada_colacion = null;
    static ImageButton btn_merienda = null;
    static ImageButton btn_regreso_cola = null;
    static ImageButton btn_salida = null;
    static ImageButton btn_enrolar = null;
    static ImageButton btn_reconfig = null;
    static ImageButton btn_verasig = null;
    static ImageView img_candado = null;

    static ImageButton button_faceid = null;
    static Button button_vincular= null;

    static Button button_update = null;

    static Button btn_restar_app = null;

    static boolean click_qr = false;

    Bundle savedInstanceState_ = null;

    /**
     * Finds the round for ROL with the earliest time on DIA_SEMANA ("LUN".."DOM") from the rounds
     * file, whose records are split by "§" and fields by "¶".
     */
    public Object[] get_primera_ronda_del_dia(String ROL, String DIA_SEMANA) throws ParseException {

        String RONDAS = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDAS, this));
        String[] lineas = RONDAS.split("§");
        Calendar cal = Calendar.getInstance();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date hora_primera_menor = null;
        int RONDA = 0;
        String DESCRIPCION = "";
        int AUX1 = 0;
        int MARCA_RONDAS = 0;
        int AUX2 = 0;

        for (String item : lineas) {
            // The -1 limit keeps trailing empty fields, so the fixed indexes up to 28 still line
            // up when the last columns are blank.
            String[] valores = item.split("¶", -1);
            if (!valores[3].equals(ROL))
                continue;

            int RONDA_ACTUAL = Integer.parseInt(valores[2]);
            String DESCRIPCION_ACTUAL = valores[4];
            boolean LUNES = Boolean.parseBoolean(valores[7]);
            boolean MARTES = Boolean.parseBoolean(valores[8]);
            boolean MIERCOLES = Boolean.parseBoolean(valores[9]);
            boolean JUEVES = Boolean.parseBoolean(valores[10]);
            boolean VIERNES = Boolean.parseBoolean(valores[11]);
            boolean SABADO = Boolean.parseBoolean(valores[12]);
            boolean DOMINGO = Boolean.parseBoolean(valores[13]);
            String hora_todas_rondas = "";
            boolean aplica_dia = false;

            // Only the first matching branch applies, so each row contributes the times column of
            // the requested day only (22 for LUN through 28 for DOM).
            if (LUNES && "LUN".equals(DIA_SEMANA)) {
                hora_todas_rondas = valores[22];
                aplica_dia = true;
            } else if (MARTES && "MAR".equals(DIA_SEMANA)) {
                hora_todas_rondas = valores[23];
                aplica_dia = true;
            } else if (MIERCOLES && "MIE".equals(DIA_SEMANA)) {
                hora_todas_rondas = valores[24];
                aplica_dia = true;
            } else if (JUEVES && "JUE".equals(DIA_SEMANA)) {
                hora_todas_rondas = valores[25];
                aplica_dia = true;
            } else if (VIERNES && "VIE".equals(DIA_SEMANA)) {
                hora_todas_rondas = valores[26];
                aplica_dia = true;
            } else if (SABADO && "SAB".equals(DIA_SEMANA)) {
                hora_todas_rondas = valores[27];
                aplica_dia = true;
            } else if (DOMINGO && "DOM".equals(DIA_SEMANA)) {
                hora_todas_rondas = valores[28];
                aplica_dia = true;
            }


            if (!hora_todas_rondas.isEmpty() && aplica_dia) {
                String[] hora_rondas = hora_todas_rondas.split(";", -1);
                // Plain string sort, so times are in time order only when zero-padded ("08:00"
                // before "14:00"; "8:00" would sort after "14:00").
                Arrays.sort(hora_rondas);
                for (String hora : hora_rondas) {
                    if (hora.isEmpty())
                        continue;
                    // Cada X de la hora se reemplaza por un dígito aleatorio válido para su posición
                    if (hora.toUpperCase().contains("X")) {
                        Random rand = new Random();
                        char[] horaLetters = hora.toCharArray();
                        int hro1 = -1;
                        int hro2 = -1;
                        int min1 = -1;
                        int min2 = -1;
                        for (char horaLetter : horaLetters) {
                            if (String.valueOf(horaLetter).toUpperCase().equals("X")) {
                                if (hro1 == -1)
                                    hro1 = rand.nextInt(3);
                                else if (hro2 == -1)
                                    hro2 = rand.nextInt((hro1 == 2 ? 4 : 10));
                                else if (min1 == -1)
                                    min1 = rand.nextInt(6);
                                else if (min2 == -1)
                                    min2 = rand.nextInt(10);
                            } else {
                                if (!String.valueOf(horaLetter).equals(":")) {
                                    if (hro1 == -1)
                                        hro1 = Integer.parseInt(String.valueOf(horaLetter));
                                    else if (hro2 == -1)
                                        hro2 = Integer.parseInt(String.valueOf(horaLetter));
                                    else if (min1 == -1)
                                        min1 = Integer.parseInt(String.valueOf(horaLetter));
                                    else if (min2 == -1)
                                        min2 = Integer.parseInt(String.valueOf(horaLetter));
                                }
                            }
                        }
                        hora = String.valueOf(hro1) + String.valueOf(hro2) + ":" + String.valueOf(min1) + String.valueOf(min2);
                    }

                    // The parsed Date carries only the time of day on one fixed date, so before()
                    // compares times alone.
                    Date hora_primera_actual = sdf.parse(hora);

                    if (hora_primera_menor == null) {
                        AUX1 = Integer.parseInt(valores[1].toString());
                        MARCA_RONDAS = Integer.parseInt(valores[20].toString());
                        AUX2 = Integer.parseInt(valores[21].toString());
                        RONDA = RONDA_ACTUAL;
                        DESCRIPCION = DESCRIPCION_ACTUAL;
                        hora_primera_menor = hora_primera_actual;
                        // Stops at the first time that becomes the new minimum; later entries in
                        // this sorted list are not expected to be earlier.
                        break;
                    } else if (hora_primera_actual.before(hora_primera_menor)) {
                        AUX1 = Integer.parseInt(valores[1].toString());
                        MARCA_RONDAS = Integer.parseInt(valores[20].toString());
                        AUX2 = Integer.parseInt(valores[21].toString());
                        RONDA = RONDA_ACTUAL;
                        DESCRIPCION = DESCRIPCION_ACTUAL;
                        hora_primera_menor = hora_primera_actual;
                        break;
                    }

                }

            }
        }

        // Callers read this by position: round, earliest time, day, valores[1], description,
        // valores[20], valores[21]. If no row matches, the time is null and the numbers stay 0.
        Object[] datos = {RONDA, hora_primera_menor, DIA_SEMANA, AUX1, DESCRIPCION, MARCA_RONDAS, AUX2};
        return datos;
    }

    public boolean envia_ronda_online(String ROL, String DIA_SEMANA) {
        boolean REALIZADA = false;
        try {
            tools clase_envio_ronda = new tools();

            REALIZADA = clase_envio_ronda.ENVIA_RONDA_ONLINE_WS(MainActivity.this, ROL, DIA_SEMANA);

            // A round that could not be sent is queued as ROL[DIA§ in the pending file; after a
            // successful send, earlier queued rounds are sent too.
            if (!REALIZADA)
                tools.AppendToFileConfig(ROL + "[" + DIA_SEMANA + "§", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, getApplicationContext()));
            else
                new tools().ENVIA_RONDA_PENDIENTES_WS(MainActivity.this);
        } catch (InterruptedException e) {
            // If the send is interrupted, REALIZADA stays false and nothing is queued.
            e.printStackTrace();
        }
        return REALIZADA;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            // With nothing focused a new View is used so the call still has a view to pass.
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Checks run in order: device linked, no collaborator download running, lock password,
     * internet. Only the last branch fetches the configuration.
     */
    public void reconfig_app(final Context context, String origen) {
        // READ_CONFIG must contain PASS_ENROL; toString() on a missing key throws before any
        // check.
        String PASS_ENROL = tools.READ_CONFIG(getApplicationContext()).get("PASS_ENROL").toString();
        if (tools.GET_CODCLI(context).isEmpty() || tools.GET_CODCLI(context).equals("ERROR")) {
            desbloquea_botones();
            tools.showAlert("", "Dispositivo no vinculado.", new ContextThemeWrapper(MainActivity.this, R.style.myDialog));
        } else if (tools.bajando_colaboradores) {
            desbloquea_botones();
            tools.showAlert("", "En proceso de obtención de colaboradores espere para reconfigurar.", new ContextThemeWrapper(MainActivity.this, R.style.myDialog));
        } else if ((!PASS_ENROL.isEmpty() && !tools.CANDADO_ABIERTO))
            solicita_pass("RECONFIG");
        else {
            if (!(new tools()).tieneInternet(getApplicationContext(), MainActivity.this)) {
                desbloquea_botones();
                tools.showAlert("EvdeTor ®", getString(R.string.mensaje_sin_internet), MainActivity.this);
            } else {
                try {
                    tools clase_ver_marcaciones = new tools();
                    clase_ver_marcaciones.GET_CONFIG(tools.GET_CODCLI(context), getApplicationContext());
                    desbloquea_botones();

                    // From a push the message gets no OK button, so the screen is not rebuilt with
                    // onCreate.
                    boolean autoclose_msg = !origen.equals("PUSH");
                    show_pass_msg("", "FaceID Reconfigurado correctamente.", autoclose_msg, "RECONFIG");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void open_qr_read(final String tipo_marca) {
        // Ignores a second tap while a scan is starting; this method never sets click_qr back to
        // false.
        if (click_qr) {
            desbloquea_botones();
            return;
        }
        desbloquea_botones();
        click_qr = true;
        tools.show_loading(new ContextThemeWrapper(MainActivity.this, R.style.myDialog), "Cargando", "Iniciando Scaner QR...");

        // The scanner activity is started from a separate thread after the loading dialog is
        // shown.
        Thread iniciar_qr = new Thread(new Runnable() {
            @Override
            public void run() {
                Intent qrScan = new Intent(MainActivity.this, scan_qr.class);
                Bundle b = new Bundle();
                b.putString("tipo", tipo_marca);
                qrScan.putExtras(b);
                startActivity(qrScan);
            }
        });
        iniciar_qr.start();
    }

    public void update_ult_envio() {
        final TextView lbl_ult_envio = (TextView)findViewById(R.id.lbl_ult_envio);
        Timer timer = new Timer();
        TimerTask hourlyTask = new TimerTask() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void run() {
                // An exception escaping a TimerTask would cancel the Timer, so all errors are
                // swallowed to keep the label refreshing.
                try {
                    String TEXTO_ULT_ENVIO = tools.GET_ULTIMO_ENVIO(getApplicationContext());
                    lbl_ult_envio.setText(TEXTO_ULT_ENVIO);
                    lbl_ult_envio.refreshDrawableState();
                    lbl_ult_envio.invalidate();
                } catch (Exception ex) {

                }
            }
        };
        // Runs every 1000 ms from the start on the Timer's own thread; each call to this method
        // starts another Timer.
        timer.scheduleAtFixedRate(hourlyTask, 0, 1000);
    }

     public void show_error_hora(int COD_ERROR, String hora_servidor) {
        Map CONFIG = tools.READ_CONFIG(MainActivity.this);
        double GMT_CONFIG = Double.parseDouble(CONFIG.get("GMT_DISPO").toString());
        desbloquea_botones();
        Calendar mCalendar = Calendar.getInstance();
        long mGMTOffset = mCalendar.getTimeZone().getOffset(mCalendar.getTimeInMillis());
        // Whole hours only, truncated toward zero: -10800000 ms gives "-3" and -3.0, while
        // +19800000 ms (5.5 h) gives 5.0.
        double GMT_TIMEZONE = Double.parseDouble((mGMTOffset >= 0 ? "+" : "-") + Math.abs(mGMTOffset / 3600000));

        // Only -2 (no internet) and -1 (device time differs from server time) show a message;
        // other codes only unlock the buttons.
        if (COD_ERROR == -2) {
            tools.showAlert("EvdeTor ®", "Sin acceso a internet. No podemos validar el horario de su dispositivo.", MainActivity.this);
        } else if (COD_ERROR == -1) {
            Date hora_dispo_sinzona = tools.stringDateToDate(hora_servidor, tools.FORMATO_FECHA_HORA);
            Calendar cal = Calendar.getInstance();
            cal.setTime(hora_dispo_sinzona);
            String hora_dispo_formato_servidor = tools.FORMATO_HORA.format(cal.getTime());
            tools.showAlert("EvdeTor ®", "La hora de su dispositivo " + tools.FORMATO_HORA.format(mCalendar.getTime()) + " no coincide con la hora del servidor " + hora_dispo_formato_servidor + ".", MainActivity.this);
        }
    }

    /**
     * Which buttons are disabled depends on tools.cual_viendo: "M" for the marking screen, "I" for
     * the other one; any other value does nothing. The static fields of that screen must already
     * be assigned.
     */
    public void bloquea_botones () {
        if (tools.cual_viendo.equals("M")) {
            btn_entrada.setEnabled(false);
            qr_eg.setEnabled(false);
            btn_entrada_colacion.setEnabled(false);
            qr_ec.setEnabled(false);
            btn_merienda.setEnabled(false);
            qr_mr.setEnabled(false);
            btn_regreso_cola.setEnabled(false);
            qr_rc.setEnabled(false);
            btn_salida.setEnabled(false);
            qr_sg.setEnabled(false);
            btn_enrolar.setEnabled(false);
            btn_reconfig.setEnabled(false);
            btn_verasig.setEnabled(false);
            img_candado.setEnabled(false);
        } else if (tools.cual_viendo.equals("I")) {
            button_faceid.setEnabled(false);
            button_faceid.setClickable(false);
            button_vincular.setEnabled(false);
            button_vincular.setClickable(false);
            button_update.setEnabled(false);
            button_update.setClickable(false);
            btn_restar_app.setEnabled(false);
            btn_restar_app.setClickable(false);
        }
    }

    /**
     * Marking buttons are enabled only when their config flag is true; buttons whose flag is false
     * are never re-enabled here. Reconfigure, view-assigned and the lock are always enabled.
     */
    public void desbloquea_botones () {
        if (tools.cual_viendo.equals("M")) {
            Map CONFIG = tools.READ_CONFIG(MainActivity.this);
            boolean MARCA_EG = Boolean.parseBoolean(CONFIG.get("MARCA_EG").toString());
            boolean MARCA_EC = Boolean.parseBoolean(CONFIG.get("MARCA_EC").toString());
            boolean MARCA_RC = Boolean.parseBoolean(CONFIG.get("MARCA_RC").toString());
            boolean MARCA_SG = Boolean.parseBoolean(CONFIG.get("MARCA_SG").toString());
            boolean MARCA_MR = Boolean.parseBoolean(CONFIG.get("MARCA_MR").toString());
            boolean PERMITE_ENROLAR = Boolean.parseBoolean(CONFIG.get("PERMITE_ENROLAR").toString());
            if (MARCA_EG) {
                btn_entrada.setEnabled(true);
                btn_entrada.setBackgroundResource(R.drawable.btn_marca);
                qr_eg.setEnabled(true);
            }
            if (MARCA_EC) {
                btn_entrada_colacion.setEnabled(true);
                btn_entrada_colacion.setBackgroundResource(R.drawable.btn_marca);
                qr_ec.setEnabled(true);
            }
            if (MARCA_MR) {
                btn_merienda.setEnabled(true);
                btn_merienda.setBackgroundResource(R.drawable.btn_marca);
                qr_mr.setEnabled(true);
            }
            if (MARCA_RC) {
                btn_regreso_cola.setEnabled(true);
                btn_regreso_cola.setBackgroundResource(R.drawable.btn_marca);
                qr_rc.setEnabled(true);
            }
            if (MARCA_SG) {
                btn_salida.setEnabled(true);
                btn_salida.setBackgroundResource(R.drawable.btn_marca);
                qr_sg.setEnabled(true);
            }
            if (PERMITE_ENROLAR) {
                btn_enrolar.setEnabled(true);
                btn_enrolar.setBackgroundResource(R.drawable.btn_marca);
            }
            btn_reconfig.setEnabled(true);
            btn_reconfig.setBackgroundResource(R.drawable.btn_marca);
            btn_verasig.setEnabled(true);
            btn_verasig.setBackgroundResource(R.drawable.btn_marca);
            img_candado.setEnabled(true);

        } else if (tools.cual_viendo.equals("I")) {
            button_faceid.setEnabled(true);
            button_faceid.setClickable(true);
            button_faceid.setBackgroundResource(R.drawable.btn_marca);
            button_vincular.setEnabled(true);
            button_vincular.setClickable(true);
            button_vincular.setBackgroundResource(R.drawable.btn_marca);
            button_update.setEnabled(true);
            button_update.setClickable(true);
            button_update.setBackgroundResource(R.drawable.btn_marca);
            btn_restar_app.setEnabled(true);
            btn_restar_app.setClickable(true);
            btn_restar_app.setBackgroundResource(R.drawable.btn_marca);
        }
    }

    /**
     * Shows a password prompt for que_pass; every path, including OK, Cancel, back and errors,
     * calls desbloquea_botones so the buttons never stay locked.
     */
    protected void solicita_pass(final String que_pass) {
        Map CONFIG = tools.READ_CONFIG(MainActivity.this);
        final String PASS_ENROL = CONFIG.get("PASS_ENROL").toString();
        final String PASS_CROLL = CONFIG.get("PASS_CROLL").toString();
        final String KEY_LUXAND_SDK = CONFIG.get("KEY_LUXAND_SDK").toString();
        String TIPO_MARCACION = CONFIG.get("TIPO_MARCACION").toString();
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setTitle("Ingrese Clave "
                + (que_pass.equals("ENROL") ? "Para Enrolar" :
                que_pass.equals("RECONFIG") ? "Para Configurar" :
                        que_pass.equals("OBTENER") ? "Para Obtener" :
                                que_pass.equals("ASIGNADOS") ? "Para Ver Información" :
                                        que_pass.equals("CANDADO") ? "Para Abrir Candado" : "")
                + "");
        final EditText input = new EditText(MainActivity.this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        alert.setView(input);
        final Activity act = MainActivity.this;
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String pass_ingresada = input.getText().toString();
                try {
                    if (que_pass.equals("ENROL")) {
                        if (PASS_ENROL.equals(pass_ingresada)) {
                            desbloquea_botones();
                            tools.show_loading(new ContextThemeWrapper((Activity) act, R.style.myDialog), "Cargando", "Iniciando Enrolamiento...");
                            // A non-zero result means the Luxand key was not accepted, so
                            // enrolment stops before Initialize.
                            int res1=FSDK.ActivateLibrary(KEY_LUXAND_SDK);
                            if (res1!=0) {
                                tools.hide_loading();
                                tools.showAlertInThreadWithOK("","Key no configurada. Clic en OK para reconfigurar dispositivo.(Cod. 1116518/22562)", (Activity) act, "KEY_SDK");
                                return;
                            }
                            new tools().VERIFICA_TOKEN_PUSH((Activity) act);
                            FSDK.Initialize();
                            Thread intent_enrolar = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intento1 = new Intent((Activity) act, EnrolarActivity.class);
                                    startActivity(intento1);
                                }
                            });
                            intent_enrolar.start();

                        } else {
                            desbloquea_botones();
                            show_pass_msg("Error", "Clave no válida...", false, que_pass);
                        }
                    } else if (que_pass.equals("RECONFIG")) {
                        // Reconfiguration uses the same password as enrolment.
                        if (PASS_ENROL.equals(pass_ingresada)) {
                            if (!(new tools()).tieneInternet(getApplicationContext(), MainActivity.this)) {
                                desbloquea_botones();
                                tools.showAlert("EvdeTor ®", getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(MainActivity.this, R.style.myDialog));
                            } else {
                                try {
                                    tools clase_ver_marcaciones = new tools();
                                    clase_ver_marcaciones.GET_CONFIG(tools.GET_CODCLI(getApplicationContext()), getApplicationContext());
                                    desbloquea_botones();
                                    show_pass_msg("", "FaceID Reconfigurado correctamente.", true, que_pass);
                                } catch (InterruptedException e) {
                                    desbloquea_botones();
                                    show_pass_msg("", "Error al reconfigurar FaceID. (Cod. 6578949562)", false, que_pass);
                                }
                            }
                        } else {
                            desbloquea_botones();
                            show_pass_msg("Error", "Clave no válida...", false, que_pass);
                        }
                    } else if (que_pass.equals("ASIGNADOS")) {
                        // An empty PASS_CROLL rejects every input, so this view stays closed until
                        // that password is configured.
                        if ((PASS_CROLL.isEmpty()) || (!PASS_CROLL.isEmpty() && !PASS_CROLL.equals(pass_ingresada))) {
                            desbloquea_botones();
                            show_pass_msg("Error", "Clave no válida...", false, que_pass);
                        } else {
                            desbloquea_botones();
                            Intent intento_ver_asignados = new Intent((Activity) act, Ver_Asignados.class);
                            startActivity(intento_ver_asignados);
                        }
                    } else if (que_pass.equals("CANDADO")) {
                        if (PASS_ENROL.equals(pass_ingresada)) {
                            // The open lock is kept in a static flag, so it stays open for the
                            // whole process until something resets it.
                            tools.CANDADO_ABIERTO = true;
                            img_candado.setImageResource(R.drawable.candado_verde);
                        } else {
                            show_pass_msg("Error", "Clave no válida...", false, que_pass);
                        }
                        desbloquea_botones();
                    } else {
                        desbloquea_botones();
                        show_pass_msg("Error", "Clave no válida...", false, que_pass);
                    }
                } catch (Exception ex) {
                    desbloquea_botones();
                    // Errors are logged with a fixed code prefix; no message is shown to the user.
                    tools.log_croll(getApplicationContext(), "EX:84310841645-" + ex.getMessage());
                }
            }
        });
        alert.setCancelable(true);

        alert.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        desbloquea_botones();
                    }
                });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                desbloquea_botones();
            }
        });

        alert.show();
    }

    /**
     * Empty title or message fall back to defaults. The OK button exists only when RECONFIG_OK is
     * true.
     */
    protected void show_pass_msg(String title, String msg, boolean RECONFIG_OK, final String que_pass) {
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);

        alert.setTitle(title.isEmpty() ? "EvdeTor ®" : title);
        alert.setMessage(msg.isEmpty() ? "Clave no válida..." : msg);
        alert.setCancelable(true);
        if (RECONFIG_OK) {
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (que_pass.equals("RECONFIG")) {
                        tools.muestra_marca = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rebuilds the activity in place with savedInstanceState_ so the
                                // screen reflects the new configuration.
                                onCreate(savedInstanceState_);
                            }
                        });
                    }
                }
            });
        }
        alert.show();
    }

    /**
     * Returns true when location is not required; otherwise true only if location services are on.
     */
    private boolean checkLocation(boolean tiene_loc) {
        if (!tiene_loc)
            return true;
        if (!isLocationEnabled())
            return false;
        return true;
    }

    private void showAlertLocation() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("Localización Requerida")
                .setMessage("Su ubicación esta desactivada.\nFavor active su ubicación para usar EvdeTor App.")
                .setPositiveButton("Ir a Configuración", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                        Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(myIntent);
                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; location stays off.
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                    }
                });
        dialog.show();
    }
}
