/*
 * Runs one Android activity that holds several screens of a staff-control app: a start menu, an
 * attendance-marking screen, a face-recognition view with a PIN keypad, a service-control screen
 * of activities, tasks and questions, and a guard-round screen. Screens are switched by setting
 * one of the static tools.muestra_* flags and calling onCreate again, which routes to LoadInicio,
 * LoadMarca, LoadControlService, LoadControlDeRonda or the recognition view. onPause writes the
 * flags back from tools.cual_viendo, so a resumed activity returns to the same screen. State lives
 * in config files read and written through tools as strings split on §, ↓, ¶, & and ;, and in
 * static fields such as actividad_en_curso and several Timers shared across calls. Employee
 * records are synchronized with a server on worker threads that the caller joins. Push commands
 * arriving as broadcasts, intent extras or notifications go through the same sync and
 * reconfiguration paths.
 */
package com.evdetor.controlrollapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.google.firebase.FirebaseApp;
import com.luxand.FSDK;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MainActivity extends Activity {


    /**
     * Clock label of the recognition keypad. It is created in FACEID_FiltroView2_probando and
     * rewritten with the current HH:mm once a second by the CountDownTimer started there. The tick
     * skips the update while the label is null.
     */
    static TextView label_cambio_tem = null;

    /**
     * Digits typed on the keypad so far, as a string of at most four characters. onTochFiltro
     * appends the pressed button's tag and refuses a fifth digit. The Borrar button and
     * FACEID_FiltroView2_probando set it back to an empty string. It must be non-null before the
     * first key press, because its length is read at that point.
     */
    static String PASS_INPUT_FILTRO;
    /**
     * Seconds left in the minimum-time countdown of the activity in progress. iniciar_actividad
     * sets it to pmin * 60 (5 minutes gives 300), and setInterval lowers it by one on each timer
     * tick. The UI runnable turns the value into hours, minutes and seconds and treats 0 or less
     * as finished.
     */
    static int interval;
    /**
     * Timer that polls the next-round button every 10 seconds. Each time change_cc_sel runs, it
     * cancels the old timer and creates a new one, so only the latest poll keeps running through
     * this field.
     */
    static Timer TimerProximaRonda = new Timer();
    static Object[] dat_empleados_segun_letra_o_pin = null;
    /**
     * Status line above the keypad. The touch listener and busca_rut_pin_ingresado write into it
     * the prompt, the waiting employee's name or a red error. It is recreated each time the keypad
     * is built.
     */
    static TextView label_filtro = null;
    /**
     * RUT that tools returns for the typed PIN. An empty string means no employee has that PIN,
     * and the code uses isEmpty to tell the two cases apart.
     */
    static String rut_filtrado_segun_pin_FaceID = "";
    /**
     * Recognition gate. It is 0 while no enrolled employee has been matched and 1 once a typed PIN
     * matched one whose record has a non-empty field 3. busca_rut_pin_ingresado does no lookup
     * while it is 1. Borrar and onBackPressed reset it to 0.
     */
    static int iniciar_reconocimiento = 0;
    /**
     * Set to true at the same moment the recognition gate becomes 1, when a PIN matches an
     * enrolled employee.
     */
    static boolean load_tracker_del_pin = false;
    /**
     * Application resources, captured during the first onCreate pass. resetTrackerParameters reads
     * the tracker parameter string from this field, so it must be set before any tracker is
     * configured. The first-run block in onCreate assigns it before the FSDK setup.
     */
    static Resources recursos = null;

    /**
     * Scaled display density, read once from the display metrics during the first onCreate pass.
     * The default of 1 applies until then.
     */
    public static float sDensity = 1.0F;

    /**
     * Static timer that drives periodic SINCRONIZAR_VERSION runs. The first onCreate pass
     * schedules it every 10000 ms, and show_cod_cli replaces it with an hourly one.
     * SINCRONIZAR_VERSION cancels it and sets it to null whenever it starts a sync with internet,
     * so the repeat ends after the first run that reaches the server. The first-run block in
     * onCreate creates a fresh Timer when it finds this field null.
     */
    static Timer TimerSincroniza = new Timer();

    //constantes botones
    static ImageButton btn_entrada = null;
    /**
     * QR-scan counterparts of the face-marking buttons, one per mark code: EG, EC, RC, SG and MR.
     * Each is enabled or dimmed by the same config flag as its face button, and each opens the
     * scanner through open_qr_read with its code.
     */
    static ImageButton qr_eg = null;

    static ImageButton qr_ec = null;

    static ImageButton qr_rc = null;

    static ImageButton qr_sg = null;

    static ImageButton qr_mr = null;

    /**
     * Face-marking buttons and the tool buttons of the marking screen, looked up again in
     * LoadMarca each time that layout is set. bloquea_botones and desbloquea_botones change them
     * only while tools.cual_viendo is M, because they belong to that layout.
     */
    static ImageButton btn_entrada_colacion = null;
    static ImageButton btn_merienda = null;
    static ImageButton btn_regreso_cola = null;
    static ImageButton btn_salida = null;
    static ImageButton btn_enrolar = null;
    static ImageButton btn_reconfig = null;
    static ImageButton btn_verasig = null;
    static ImageView img_candado = null;


    /**
     * Start-menu button that opens the marking screen. When UTILIZA_GEO is true, it first checks
     * that location is enabled.
     */
    static ImageButton button_faceid = null;

    /**
     * Start-menu buttons found in LoadInicio. bloquea_botones and desbloquea_botones touch the
     * link, update and restart buttons and button_faceid only while tools.cual_viendo is I.
     */
    static Button button_control_service = null;
    static Button button_control_ronda = null;
    static Button button_portal = null;
    static Button button_vincular = null;
    static Button button_update = null;

    /**
     * Restart button of the start menu. It runs a version sync, clears the screen flags and calls
     * onCreate again.
     */
    static Button btn_restar_app = null;

    //Variables Globales para mensaje
    static String fin = "";
    /**
     * Clock times (HH:mm:ss) stamped by the sync code. ini is set when a server reply starts being
     * parsed or a full block pass ends, and fin when a sync request fails.
     */
    static String ini = "";
    /**
     * Counter used to name sync threads ws_0, ws_1 and so on. Each SINCRONIZAR_WS thread
     * increments it once it starts running, so a thread's name uses the value from before its own
     * increment.
     */
    static int count_ws = 0;

    /**
     * Round-screen buttons found in LoadControlDeRonda. btn_prox_ronda carries a ¶-separated round
     * record in its tag. change_cc_sel sets that tag, and both the button's click listener and the
     * 10-second poll read it.
     */
    static Button btn_prox_ronda = null;
    static Button btn_ronda_no_prog = null;

    static Timer TimerVerificaVersion = new Timer();

    //Usada para definir acciones de la Actividad seleccionada
    static Object[] actividad_en_curso = new Object[8];
    //focus a pmin en activitys
    static int pmin_en_curso = 0;
    //llave para controlservice
    static String llave_cst = "";

    //llave para vista de puntos
    static String llave_csp = "";

    /**
     * Guard for open_qr_read. Once open_qr_read sets it to true, later calls return at once: they
     * re-enable the buttons and do not open a second scanner.
     */
    static boolean click_qr = false;
    /**
     * True from the moment SINCRONIZAR_VERSION starts a sync until SINCRONIZAR_RESTO receives the
     * end signal. show_cod_cli reads it to delay the first run of its hourly sync timer by 2000 ms
     * when a sync is already under way.
     */
    static boolean sincronizando = false;
    /**
     * Error flag for a version sync. SINCRONIZAR_RESTO clears it before its request, and
     * SINCRONIZAR_WS sets it when a request fails. The final success label is therefore skipped if
     * that last request failed.
     */
    private boolean sincro_con_error = false;

    // botones del teclado de PIN
    Button btn0;
    /**
     * Each digit button's tag is its digit as an Integer, which onTochFiltro appends through
     * toString. The delete button's tag is the string Borrar, which is how the listener tells the
     * two kinds apart.
     */
    Button btn1;
    Button btn2;
    Button btn3;
    Button btn4;
    Button btn5;
    Button btn6;
    Button btn7;
    Button btn8;
    Button btn9;
    /**
     * Delete button of the keypad. It is disabled the moment a fourth digit is typed and
     * re-enabled on the UI thread when busca_rut_pin_ingresado finishes. This keeps the input from
     * changing while the PIN is being looked up.
     */
    Button btn_del;


    /**
     * Bundle from the latest onCreate call. It is kept because screen switches call
     * onCreate(savedInstanceState_) again instead of starting a new activity.
     */
    Bundle savedInstanceState_;

    private static final int REQUEST_PICTURE_CAPTURE = 1;  //constante permiso cam
    private ImageView image; //imagen
    /**
     * Absolute path of the file the camera writes to. getPictureFile sets it just before the
     * capture intent starts, and onActivityResult reads it back.
     */
    private String pictureFilePath; //ruta
    /**
     * Content URI for that file, handed to the camera app through EXTRA_OUTPUT.
     */
    private Uri photoURI;  //Uri de foto

    private ProcessImageAndDrawResults mDraw; // para el valor mTracker
    private Preview mPreview; // para usar el preview camara

    /**
     * Index of the round point whose photo is being taken. That point's image row has view id
     * id_cont_img + 5000, which onActivityResult looks up to show the thumbnail.
     */
    private int id_cont_img = 0;
    /**
     * Key of that point: emp¶ronda¶punto¶orden for scheduled rounds, or emp¶-1¶punto¶position for
     * unscheduled ones. onActivityResult writes this key, a ¶ and the encoded picture, ended by &,
     * to the round-image file. The point builders match images back to points by these four
     * fields.
     */
    private String tag_for_img_capture = "";
    private boolean mIsFailed = false;
    /**
     * Timer that refreshes the last-send label. update_ult_envio replaces it and onDestroy cancels
     * it.
     */
    private Timer timer_ult_envio;
    /**
     * Request code used by solicitaPermisos. onRequestPermissionsResult acts only on results that
     * carry this code.
     */
    private static final int REQUEST_PERMISSIONS = 0;


    /**
     * Loads the tracker parameter string from resources and applies it to mDraw.mTracker in one
     * FSDK call. Both recursos and mDraw.mTracker must already exist. FSDK writes a position into
     * errpos[0]. Any non-zero value is logged and shown through showErrorAndBack, whose Ok button
     * closes the activity.
     */
    public void resetTrackerParameters() {
        int[] errpos = new int[1];
        String s = null;

        s = recursos.getString(R.string.luxand_TrackerMultipleParameters);

        FSDK.SetTrackerMultipleParameters(mDraw.mTracker, s, errpos);
        if (errpos[0] != 0 /* err_ok */) {
            tools.log_croll(MainActivity.this, "Error al resetear parametros FACEID. (Cod. 4448185181)");
            showErrorAndBack("Error al resetear parametros FACEID. (Cod. 4448185181)");

        }
    }

    /**
     * Shows s in a dialog whose Ok button finishes the activity. Any exception from finish is
     * logged instead of leaving the click handler.
     */
    public void showErrorAndBack(String s) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    MainActivity.this.finish();
                } catch (Exception ex) {
                    tools.log_croll(MainActivity.this, "EX:00012112 ERROR: " + ex.getMessage());
                }
            }
        }).show();
    }

    /**
     * Stops the per-second last-send refresh, so its task no longer posts to this activity. The
     * sync, round-poll and activity-countdown timers are static and are not stopped here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (timer_ult_envio != null) {
            timer_ult_envio.cancel();
        }
    }

    // boton ATRÁS
    @Override
    public void onBackPressed() {

        // Back clears the recognition gate first, so a PIN matched earlier does not carry over to
        // the next time the keypad appears.
        iniciar_reconocimiento =0;

        System.gc(); //ayuda a recolectar basura en memoria

            // A pending round login (id_ronda_a_iniciar non-zero) makes back lead to the round
            // screen. The value -1 marks an unscheduled round and is cleared to 0 here; a
            // scheduled round id is left in place.
            if(tools.id_ronda_a_iniciar != 0) {
                tools.cual_viendo ="CR";
                if( tools.id_ronda_a_iniciar == -1){
                    tools.id_ronda_a_iniciar= 0;
                }
            }

        // Each screen code decides where back leads. From recognition (R) the marking screen is
        // reopened through muestra_marca. From marking (M), service control (CS) or rounds (CR)
        // the start menu is reopened through muestra_inicio, with onCreate posted to the UI
        // thread. From the questions view (CS_P) back returns to the task list, and from the task
        // list (CS_T) to the activity list. Any other code, including I, does nothing, so back on
        // the start menu does not close the activity.
        if (!tools.cual_viendo.isEmpty()) {
            if (tools.cual_viendo == "R") {
                tools.muestra_marca = true;

                runOnUiThread(new Runnable() {
                    public void run() {
                        onCreate(savedInstanceState_);
                    }
                });
            } else if (tools.cual_viendo == "M") {
                tools.muestra_inicio = true;

                runOnUiThread(new Runnable() {
                    public void run() {
                        onCreate(savedInstanceState_);
                    }
                });
            } else if (tools.cual_viendo == "CS") {
                tools.muestra_inicio = true;

                runOnUiThread(new Runnable() {
                    public void run() {
                        onCreate(savedInstanceState_);
                    }
                });

            } else if (tools.cual_viendo == "CR") {
                tools.muestra_inicio = true;

                runOnUiThread(new Runnable() {
                    public void run() {
                        onCreate(savedInstanceState_);
                    }
                });

            } else if (tools.cual_viendo == "CS_P") {
                // llave_csp has the form emp-act-tarea, as set by view_preguntas. Fields 0 and 1
                // select the activity whose task list is shown again, so 7-12-3 returns to the
                // tasks of emp 7, activity 12.
                view_tareas(Integer.parseInt(llave_csp.split("-")[0]), Integer.parseInt(llave_csp.split("-")[1]));

            } else if (tools.cual_viendo == "CS_T") {
                LoadControlService();
            }
        }
    }

    /**
     * Receives broadcasts with action unique_name while the activity is resumed: onResume
     * registers it and onPause unregisters it. The extra keycroll carries the command. OPEN_MARCA
     * and OPEN_INICIO rerun onCreate so it routes by the current flags. GET_CONFIG asks tools to
     * reconfigure with origin PUSH. Any other text is treated as command¶rut¶glosa. Any exception,
     * including one from a missing extra, is logged as EX 0003 instead of reaching the system.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                String mensaje = intent.getStringExtra("keycroll");

                if (mensaje.equals("OPEN_MARCA") || mensaje.equals("OPEN_INICIO"))
                {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onCreate(savedInstanceState_);
                        }
                    });

                } else if (mensaje.equals("GET_CONFIG")) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Stuff that updates the UI
                            tools m_tools = new tools();
                            m_tools.reconfig_app(context, MainActivity.this, "PUSH");
                        }
                    });
                } else {

                    // Message layout is command¶rut¶glosa. Fields 1 and 2 are optional: for a
                    // short message the index exception is swallowed and the field stays empty, so
                    // SINCRONIZAR_VERSION works with the command alone.
                    String keycroll = mensaje.split("¶")[0];
                    String keyrut = "";
                    String keycroll_keyrut = "";
                    try {
                        keyrut = mensaje.split("¶")[1];
                    } catch (Exception e) {
                    }

                    try {
                        keycroll_keyrut = mensaje.split("¶")[2];
                    } catch (Exception e) {


                    }

                    if (keycroll.equals("SINCRONIZAR_RUT")) {

                        try {
                            tools m_tools = new tools();
                            Object[] registro = m_tools.get_empleado_archivo(context, keyrut);
                            Object[] aux = null;
                            String key_sincro = "";

                            // Key sent with a RUT sync. For a known employee it joins field 3,
                            // field 4 and field 2 with |, and field 4 is empty when the record has
                            // only four fields. A record whose fields 2 to 4 are 1234, A and B
                            // gives A|B|1234. For an unknown RUT the key is the glosa from the
                            // message followed by |-|-.
                            if (registro != null && registro.length > 0) {
                                aux = (Object[]) registro[0];
                                key_sincro = aux[3] + "|" + (aux.length > 4 ? aux[4] : "") + "|" + aux[2];
                            } else {
                                key_sincro = keycroll_keyrut + "|-|-";
                            }

                            // Obtiene fecha de inicio
                            Calendar c = Calendar.getInstance();
                            String fecha_ini = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss")
                                    .format(c.getTime());

                            // SINCRONIZAR_WS joins its worker thread, so the receiver waits here
                            // for the whole HTTP round trip. A missing or non-numeric RUT throws
                            // NumberFormatException. The outer catch logs it, and the notification
                            // sound below is then not played.
                            SINCRONIZAR_WS(keycroll, Integer.parseInt(keyrut), key_sincro, null, fecha_ini, "");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else if (keycroll.equals("SINCRONIZAR_VERSION")) {
                        // Runs a full version sync in the receiver's thread. Like SINCRONIZAR_WS,
                        // it does not return until the server exchange ends.
                        SINCRONIZAR_VERSION();
                    }


                    // Notificación a usuario
                    try {

                        // Plays the default notification sound after a RUT command, a version
                        // command or an unknown command. Failures are logged under their own code,
                        // so they do not hide the outcome of the command.
                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();


                    } catch (Exception e) {
                        tools.log_croll(context, "EX 0007-" + e.getMessage());
                    }


                }



            } catch (Exception ex) {
                tools.log_croll(context, "EX 0003-" + ex.getMessage());
            }
        }
    };


    /**
     * Four dots above the keypad, one per typed digit. They are hidden until their digit is typed,
     * red while typing, and green once the PIN matches an enrolled employee. Borrar resets them.
     */
    ImageView pass1 = null;
    ImageView pass2 = null;
    ImageView pass3 = null;
    ImageView pass4 = null;

    /**
     * It is set to false when a key is pressed after four digits are already in, and back to true
     * by Borrar. onClickFiltroPin looks up a PIN only while it is true.
     */
    private boolean busca_rut = true; // habilita la busqueda de rut por pin


    /**
     * Touch handler shared by all keypad buttons. It swaps the pressed and normal backgrounds. On
     * ACTION_DOWN it either clears the input (Borrar) or appends a digit, and it starts the PIN
     * lookup when the fourth digit arrives. It returns false in every path, so the event is not
     * consumed.
     */
    View.OnTouchListener onTochFiltro = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            Button b = ((Button) v);
            String tag2 = b.getTag().toString();

            // Borrar switches between the clear drawables and the digit buttons between the circle
            // drawables. The pressed look holds through moves and is undone on release or cancel.
            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                if (tag2.equals("Borrar")) v.setBackgroundResource(R.drawable.btn_clear_click);
                else v.setBackgroundResource(R.drawable.btn_circle_click);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (tag2.equals("Borrar")) v.setBackgroundResource(R.drawable.btn_clear);
                else v.setBackgroundResource(R.drawable.btn_circle);
            }

            // Input is taken on ACTION_DOWN only, so a press followed by moves and a release adds
            // exactly one digit.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Clearing turns all four dots red again and hides them, restores the prompt,
                // empties the input, and reopens both the recognition gate and the lookup flag.
                if (tag2.equals("Borrar")) {
                    pass1.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_red)));
                    pass2.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_red)));
                    pass3.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_red)));
                    pass4.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_red)));

                    pass1.setVisibility(View.INVISIBLE);
                    pass2.setVisibility(View.INVISIBLE);
                    pass3.setVisibility(View.INVISIBLE);
                    pass4.setVisibility(View.INVISIBLE);

                    label_filtro.setText("Ingrese su PIN");
                    label_filtro.setTextColor(Color.BLACK);
                    PASS_INPUT_FILTRO = "";
                    iniciar_reconocimiento = 0;
                    busca_rut = true;  //vuelve a la busqueda de rut x pin



                } else {

                    // With four digits already in, the press is ignored: the lookup flag is turned
                    // off and the method returns before the vibration.
                    if (PASS_INPUT_FILTRO.length() >= 4) {

                        busca_rut = false; //pa q no busque pin mientras tiembla la app

                        return false;
                    }


                    // reps is the digit count after this press, capped at 4. Typing 3 after 12
                    // gives 123 and reps 3, so pass3 appears; the earlier dots are already visible
                    // from previous presses.
                    String temp = PASS_INPUT_FILTRO + tag2;
                    int reps = Math.min(temp.length(), 4);

                    if (reps == 1) pass1.setVisibility(View.VISIBLE);
                    else if (reps == 2) pass2.setVisibility(View.VISIBLE);
                    else if (reps == 3) pass3.setVisibility(View.VISIBLE);
                    else pass4.setVisibility(View.VISIBLE);

                    PASS_INPUT_FILTRO = temp;

                    // At exactly four digits, Borrar is disabled and the lookup runs on a new
                    // thread instead of inside the touch callback. busca_rut_pin_ingresado
                    // re-enables Borrar on the UI thread when it is done.
                    if (PASS_INPUT_FILTRO.length() == 4) {

                        btn_del.setEnabled(false); // Se deshabilita borrar

                        Thread thread = new Thread() {
                            @Override
                            public void run() {

                                busca_rut_pin_ingresado(); // Se llama la funcion con el ingreso del pin
                            }
                        };
                        thread.start();
                    }
                }

                // A 100 ms vibration confirms each accepted press, including Borrar. The vibrator
                // service is null-checked first.
                Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null) {
                    vib.vibrate(100);
                }
            }

            return false;
        }
    };


    /**
     * Click listener that looks up the PIN synchronously on the UI thread and gives the same
     * outcomes as busca_rut_pin_ingresado. When no employee matches, it shows the error text only
     * when TIPO_MARCACION is FACEID.
     */
    View.OnClickListener onClickFiltroPin = new View.OnClickListener() {

        boolean clicked = false;
        int numClicks = 0;

        @Override
        public void onClick(View v) {

            String tag2 = ((Button) v).getTag().toString();
            if (!tag2.equals("Borrar")) {
                Context nContext = getApplicationContext();
                // Runs only when there are exactly four digits, no employee has been matched yet,
                // and lookups are allowed.
                if (PASS_INPUT_FILTRO.length() == 4 && iniciar_reconocimiento == 0 && busca_rut) {

                    rut_filtrado_segun_pin_FaceID = new tools().get_rut_empleado_por_pin(nContext, PASS_INPUT_FILTRO);
                    if (!rut_filtrado_segun_pin_FaceID.isEmpty()) {

                        //-- Se obtiene nombre del empleado
                        Object[] empleado = new tools().get_empleado_archivo_rut(nContext, rut_filtrado_segun_pin_FaceID);
                        // Employee record fields used here: 2 is the name, and 3 is a value that
                        // marks the employee as not enrolled when it is empty. Names are cut to 20
                        // characters for the warning and to 25 for the waiting text, so a
                        // 30-character name shows its first 20 followed by ... Sin Enrolamiento.
                        String nom_emp = empleado[2].toString();
                        String key_sinc_local_only = empleado[3].toString();

                        if( key_sinc_local_only.isEmpty()){

                            label_filtro.setText( nom_emp.substring(0, Math.min(nom_emp.length(), 20)) + "... Sin Enrolamiento");
                            label_filtro.setTextColor(Color.RED);

                        }
                        else{

                            label_filtro.setText("Esperando a: " + nom_emp.substring(0, Math.min(nom_emp.length(), 25)));
                            label_filtro.setTextColor(Color.BLACK);

                            pass1.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_green)));
                            pass2.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_green)));
                            pass3.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_green)));
                            pass4.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_green)));

                            iniciar_reconocimiento = 1;
                            load_tracker_del_pin = true;
                        }

                    } else {
                        Hashtable<String, Object> misPref = tools.READ_CONFIG(nContext);
                        String tipo_marcacion = misPref.get("TIPO_MARCACION").toString();

                        if (tipo_marcacion.equals("FACEID")) {
                            label_filtro.setText("PIN ingresado no coincide...");
                            label_filtro.setTextColor(Color.RED);
                        }
                    }
                }
            }
        }
    };


    /**
     * Unregisters the receiver that onResume registered. The two calls must stay paired, because
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mMessageReceiver);

        // A pending round login forces the saved screen to be the round screen.
        if (tools.id_ronda_a_iniciar != 0) {
            tools.cual_viendo = "CR";
        }

        // guarda la vista actual para restaurarla al volver
        if (!tools.cual_viendo.isEmpty()) {
            // For each known screen code, exactly one muestra flag is set to true and the other
            // four to false; onCreate reads these flags on its next call. The codes CS_T and CS_P
            // match no branch and leave the flags as they were.
            if (tools.cual_viendo == "I") {
                tools.muestra_inicio = true;
                tools.muestra_marca = false;
                tools.muestra_reconocimiento = false;
                tools.muestra_control_service = false;
                tools.muestra_control_de_ronda = false;
            } else if (tools.cual_viendo == "M") {
                tools.muestra_marca = true;
                tools.muestra_inicio = false;
                tools.muestra_reconocimiento = false;
                tools.muestra_control_service = false;
                tools.muestra_control_de_ronda = false;
            } else if (tools.cual_viendo == "R") {
                tools.muestra_inicio = false;
                tools.muestra_marca = false;
                tools.muestra_reconocimiento = true;
                tools.muestra_control_service = false;
                tools.muestra_control_de_ronda = false;
            } else if (tools.cual_viendo == "CS") {
                tools.muestra_inicio = false;
                tools.muestra_marca = false;
                tools.muestra_reconocimiento = false;
                tools.muestra_control_service = true;
                tools.muestra_control_de_ronda = false;
            } else if (tools.cual_viendo.equals("CR")) {
                tools.muestra_inicio = false;
                tools.muestra_marca = false;
                tools.muestra_reconocimiento = false;
                tools.muestra_control_service = false;
                tools.muestra_control_de_ronda = true;
            }
        }
    }

    /**
     * Registers the broadcast receiver each time the activity comes to the front. From API 33
     * (TIRAMISU) a registration must state whether other apps may send to it;
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
     */
    @Override
    public void onResume() {
        super.onResume();
        System.gc();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMessageReceiver, new IntentFilter("unique_name"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mMessageReceiver, new IntentFilter("unique_name"));
        }
    }


    /**
     * Serves both as the lifecycle entry and as the screen router, because screen changes call it
     * again. In order, it consumes RONDA extras, reads the config, and handles push commands from
     * extras and active notifications. On the first pass it runs one-time setup (timers, location,
     * FSDK tracker, start menu); on later passes it loads the screen chosen by the first true
     * muestra flag. It then asks for permissions and finally starts a round whose login has just
     * succeeded.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate(Bundle savedInstanceState_) {

        // A RONDA launch carries llave_ronda. Both extras are removed from the intent right away,
        // so the next onCreate call, which reads the same intent, does not reopen that round.
        Bundle extras = getIntent().getExtras();
        String tipo="";
        String llave_ronda="";

        if (extras != null) {
            tipo = extras.getString("tipo");
            if(tipo!=null && tipo.equals("RONDA")) {
                llave_ronda = extras.getString("llave_ronda");

                getIntent().removeExtra("tipo");
                getIntent().removeExtra("llave_ronda");
            }
        }

            // super.onCreate runs on every call, including the re-entries used for screen changes,
            // each time with the Bundle that was passed in.
            super.onCreate(savedInstanceState_);

            this.savedInstanceState_ = savedInstanceState_;
            tools.contexto_app = this.getApplicationContext();
            // Turns off HTTP keep-alive for connections opened by this process, including the
            // URLConnection that SINCRONIZAR_WS uses.
            System.setProperty("http.keepAlive", "false");
            String KEY_LUXAND_SDK, UTILIZA_GEO,TIPO_MARCACION;
            // These three config keys must be present, because toString is called on each value
            // without a null check.
            Map<String, Object> params = tools.READ_CONFIG(this);
            TIPO_MARCACION = params.get("TIPO_MARCACION").toString();
            KEY_LUXAND_SDK = params.get("KEY_LUXAND_SDK").toString();
            UTILIZA_GEO = params.get("UTILIZA_GEO").toString();

            // Extras without a tipo are treated as a launch from a notification. The start menu is
            // requested, and a KeyCroll extra is handled as a push command and then removed so it
            // runs only once.
            if (extras != null && (tipo==null || tipo.isEmpty())) {
                tools.muestra_inicio = true;

                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (key.equals("KeyCroll")) {
                        getIntent().removeExtra("KeyCroll");

                        // KeyCroll has the form command¶rut¶glosa and is parsed like the broadcast
                        // message; missing fields stay empty.
                        String message = value.toString().split("¶")[0];
                        String rut_noti="";
                        try {
                            rut_noti = value.toString().split("¶")[1];
                        }
                        catch(Exception ex){}

                        String glosa_noti="";
                        try {
                            glosa_noti = value.toString().split("¶")[2];
                        }
                        catch(Exception ex){}


                        // An empty origin makes reconfig_app show its success message with an OK
                        // button that reopens the marking screen.
                        if (message.equals("GET_CONFIG")) {
                            reconfig_app(this, "");
                        }
                        else if (message.equals("SINCRONIZAR_RUT")) {
                            try {
                                Object[] empleado = new tools().get_empleado_archivo(this, rut_noti);

                                String key_sinc="";

                                // Same key layout as in the receiver: tipo_marca|guargar_local|pin
                                // for a known RUT, or glosa|-|- for a RUT with no local record.
                                if(empleado!=null && empleado.length>0){
                                    Object Emp[] = (Object[]) empleado[0];
                                    String tipo_marca = String.valueOf(Emp[3]);
                                    String guargar_local = "";
                                    if(Emp.length>4){
                                        guargar_local = String.valueOf(Emp[4]);
                                    }

                                    String pin = String.valueOf(Emp[2]);

                                    key_sinc = tipo_marca + "|" + guargar_local+ "|" + pin;

                                } else { //si es un empleado nuevo
                                    key_sinc = glosa_noti + "|-|-" ;
                                }

                                Calendar c = Calendar.getInstance();
                                SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                String strDate = df.format(c.getTime());

                                // Blocks until the sync thread ends. A non-numeric RUT throws
                                // NumberFormatException, which is caught below together with an
                                // interrupt.
                                SINCRONIZAR_WS(message, Integer.parseInt(rut_noti),key_sinc,null,strDate,"");


                                final String rut_noti_ = rut_noti;

                                // Confirms the synced RUT in txt_sicronizando, if the current
                                // layout has that view.
                                runOnUiThread(new Runnable() {
                                                              @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                                                              @Override
                                                              public void run() {
                                                                  TextView txt_sicronizando = (TextView) findViewById(R.id.txt_sicronizando);

                                                                  if(txt_sicronizando!=null){
                                                                      txt_sicronizando.setText("¡RUN " + rut_noti_ + " Sincronizado!");
                                                                      txt_sicronizando.setVisibility(View.VISIBLE);
                                                                  }
                                                              }
                                                          }
                                );

                            } catch (InterruptedException | NumberFormatException e) {
                                e.printStackTrace();
                            }
                        }
                        else if (message.equals("SINCRONIZAR_VERSION")) {
                            SINCRONIZAR_VERSION();

                        }
                        else if (message.equals("RONDA")) {

                            // A RONDA command opens the round screen instead of the marking screen
                            // on this pass.
                            tools.muestra_marca=false;
                            tools.muestra_control_de_ronda = true;

                        }

                    }
                }
                // On API 23 and later, active notifications are read as well. For each one, the
                // text after KEY: in its android.text extra is decoded by tools.Base64Decode and
                // handled like a KeyCroll command. The loop continues past a notification that
                // fails to parse. Afterwards cancelAll clears the app's notifications, so the same
                // commands are not handled again on the next call.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tools.muestra_inicio = true;
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                    StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

                    String rut_noti="";
                    if (notifications.length > 0) {
                        for (int i = 0; i < notifications.length; i++) {
                            String extra = "";
                            try {
                                // A notification without text, or without the KEY: marker, throws
                                // here and is only logged.
                                extra = notifications[i].getNotification().extras.getString("android.text").split("KEY:")[1];
                                try {
                                    String decoded = tools.Base64Decode(extra);
                                    String message = decoded.split("¶")[0];
                                    rut_noti = "";
                                    try {
                                        rut_noti = decoded.split("¶")[1];
                                    }
                                    catch(Exception ex){}

                                    String glosa_noti="";
                                    try {
                                        glosa_noti = decoded.split("¶")[2];
                                    }
                                    catch(Exception ex){}

                                    // Here GET_CONFIG goes through tools.reconfig_app with origin
                                    // PUSH, not through this activity's reconfig_app.
                                    if (message.equals("GET_CONFIG")) {
                                        new tools().reconfig_app(this, this, "PUSH");
                                    }
                                    else if (message.equals("SINCRONIZAR_RUT")) {

                                        Object[] empleado = new tools().get_empleado_archivo(this, rut_noti);

                                        String key="";

                                        if(empleado!=null && empleado.length>0){
                                            Object Emp[] = (Object[]) empleado[0];
                                            String tipo_marca = String.valueOf(Emp[3]);
                                            String guargar_local = "";
                                            if(Emp.length>4){
                                                guargar_local = String.valueOf(Emp[4]);
                                            }

                                            String pin = String.valueOf(Emp[2]);

                                            key = tipo_marca + "|" + guargar_local+ "|" + pin;

                                        } else { //si es un empleado nuevo
                                            key = glosa_noti + "|-|-" ;
                                        }

                                        Calendar c = Calendar.getInstance();
                                        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                        String strDate = df.format(c.getTime());

                                        try {
                                            SINCRONIZAR_WS(message, Integer.parseInt(rut_noti),key,null,strDate,"");
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        }
                                    else if (message.equals("SINCRONIZAR_VERSION")) {
                                        SINCRONIZAR_VERSION();

                                    }
                                }
                                catch(Exception ex){
                            tools.log_croll(this,"EX: 4564564654 Error al decodificar KEY 2:" +extra);
                                }
                            }
                            catch(Exception ex){
                                // la notificación no trae KEY
                                tools.log_croll(this,"EX: 4564564654 Error al decodificar KEY 2:" +extra);
                            }


                        }

                        notificationManager.cancelAll();
                    }


                }
            }

            // tools.APP_ABIERTA records that first-run setup has already happened in this process.
            // It is set before the work inside, so if an exception happens part-way it is logged
            // and the block is not retried on later calls.
            if (!tools.APP_ABIERTA) {
                try {
                    recursos = getResources();
                    tools.APP_ABIERTA = true;

                    //Seteo los timers
                    new tools().SET_TIMERS(this, false);

                    // The location manager is stored in tools before GetGeolocalizacion runs;
                    // isLocationEnabled reads the same field later.
                    tools.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    new tools().GetGeolocalizacion(this);
                    // The periodic version sync is scheduled only when the device has a client
                    // code.
                    if (!tools.GET_CODCLI(getApplicationContext()).isEmpty()) {

                        if (TimerSincroniza == null) {
                            TimerSincroniza = new Timer();
                        }

                        TimerTask task = new TimerTask() {
                            @RequiresApi(api = Build.VERSION_CODES.KITKAT)

                            @Override
                            public void run() {
                                tools tool = new tools();
                                if (tool.tieneInternet(getApplicationContext(), MainActivity.this)) {
                                    SINCRONIZAR_VERSION();
                                }
                            }
                        };

                        // The task runs at once and then every 10000 ms on the Timer's own thread,
                        // checking for internet first. SINCRONIZAR_VERSION posts its label updates
                        // with runOnUiThread, so they still reach the UI thread.
                        TimerSincroniza.scheduleAtFixedRate(task, 0, 10000);
                    }

                    sDensity = recursos.getDisplayMetrics().scaledDensity;

                    // Fullscreen, no title bar and portrait orientation are set on this first
                    // pass. requestWindowFeature must be called before any content view is set,
                    // and that holds here because LoadInicio runs afterwards.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    requestWindowFeature(Window.FEATURE_NO_TITLE);

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    // The face engine is set up only when a key is configured. The tracker is
                    // first loaded from an empty memory buffer; if that returns an error, a new
                    // tracker is created instead.
                    if (!KEY_LUXAND_SDK.isEmpty()) {

                        FSDK.ActivateLibrary(KEY_LUXAND_SDK);
                        FSDK.Initialize();


                        // creating a Tracker
                        mDraw = new ProcessImageAndDrawResults(this, getApplicationInfo().dataDir);
                        mPreview = new Preview(this, mDraw);

                        mDraw.mTracker = new FSDK.HTracker();
                        byte[] templ;
                        int res;

                        templ = new byte[0];
                        res = FSDK.LoadTrackerMemoryFromBuffer(mDraw.mTracker, templ);
                        if (res != FSDK.FSDKE_OK) {
                            res = FSDK.CreateTracker(mDraw.mTracker);
                        }

                        // If the tracker still could not be set up, the result code decides what
                        // follows. Code -2 re-runs the tools timers, logs, activates the library
                        // again and, on success, initialises and reloads the tracker. Code -4
                        // creates and clears the tracker. Any other code shows an error dialog
                        // whose Ok closes the activity.
                        if (FSDK.FSDKE_OK != res) {
                            if (res == -2) {
                                new tools().SET_TIMERS(this, false);

                                tools.log_croll(this,"EX:86548/1485- Lukand se desactivo.");
                                res = FSDK.ActivateLibrary(KEY_LUXAND_SDK);

                                if (res != FSDK.FSDKE_OK) {
                                    tools.log_croll(this,"EX:00454+261858- Error al activar Lukand KEY.");

                                } else {
                                    FSDK.Initialize();
                                    FSDK.LoadTrackerMemoryFromBuffer(mDraw.mTracker, templ);
                                }

                            } else if (res == -4) {
                                FSDK.CreateTracker(mDraw.mTracker);
                                FSDK.ClearTracker(mDraw.mTracker);
                            } else {
                                showErrorAndBack("Error N° " + res + ", al crear tracker. (Cod. 4555582181)");
                            }
                        }

                        // The tracker parameters are applied whatever the result above, using
                        // recursos set earlier in this block.
                        resetTrackerParameters();
                    }


                    // The start menu is shown last, after timers, location and tracker are ready,
                    // and then any loading dialog is closed.
                    LoadInicio();

                    tools.hide_loading();


                } catch (Exception ex) {
                    String trace = Log.getStackTraceString(ex);
                    tools.log_croll(this,"EX:000787878 ERROR: " + ex.getMessage() +", Trace: " + trace);
                }
            }
            else{
                tools.hide_loading();

                // Later calls route to one screen, checking the flags in this order: marking,
                // service control, rounds, recognition, start menu. The chosen flag is cleared and
                // cual_viendo is set to the screen code, so onPause and onBackPressed know where
                // the user is. If no flag is set, the current layout stays.
                if (tools.muestra_marca) {
                    tools.muestra_marca=false;
                    tools.cual_viendo="M";
                    LoadMarca();

                }
                else if(tools.muestra_control_service){
                    tools.muestra_control_service=false;
                    tools.cual_viendo="CS";
                    LoadControlService();
                }
                else if(tools.muestra_control_de_ronda){
                    tools.muestra_control_de_ronda=false;
                    tools.cual_viendo="CR";
                    // llave_ronda comes from the RONDA extras consumed above. An empty value shows
                    // the round menu; otherwise that round's points are opened.
                    LoadControlDeRonda(llave_ronda);


                    hideKeyboard(this);

                }
                else if(tools.muestra_reconocimiento){

                    tools.muestra_reconocimiento=false;
                    tools.cual_viendo="R";

                    // The recognition view builds the FSDK objects on demand when the first pass
                    // did not, for example when no key was set at that time, using the same
                    // tracker sequence as the first-run block. The camera preview becomes the
                    // content view, the drawing overlay is layered on it, and the PIN keypad is
                    // added on top.
                    runOnUiThread(new Runnable() {
                        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
                        @Override
                        public void run() {

                            if (mPreview==null){
                                FSDK.ActivateLibrary(KEY_LUXAND_SDK);
                                FSDK.Initialize();


                                // creating a Tracker
                                mDraw = new ProcessImageAndDrawResults(MainActivity.this, getApplicationInfo().dataDir);
                                mPreview = new Preview(MainActivity.this, mDraw);


                                mDraw.mTracker = new FSDK.HTracker();
                                byte[] templ;
                                int res;

                                templ = new byte[0];
                                res = FSDK.LoadTrackerMemoryFromBuffer(mDraw.mTracker, templ);
                                if (res != FSDK.FSDKE_OK) {
                                    res = FSDK.CreateTracker(mDraw.mTracker);
                                }

                                if (FSDK.FSDKE_OK != res) {
                                    if (res == -2) {
                                        new tools().SET_TIMERS(MainActivity.this, false);

                                        tools.log_croll(MainActivity.this,"EX:86548/1485- Lukand se desactivo.");
                                        res = FSDK.ActivateLibrary(KEY_LUXAND_SDK);

                                        if (res != FSDK.FSDKE_OK) {
                                            tools.log_croll(MainActivity.this,"EX:00454+261858- Error al activar Lukand KEY.");

                                        } else {
                                            FSDK.Initialize();
                                            FSDK.LoadTrackerMemoryFromBuffer(mDraw.mTracker, templ);
                                        }

                                    } else if (res == -4) {
                                        FSDK.CreateTracker(mDraw.mTracker);
                                        FSDK.ClearTracker(mDraw.mTracker);
                                    } else {
                                        showErrorAndBack("Error N° " + res + ", al crear tracker. (Cod. 4555582181)");
                                    }
                                }

                                resetTrackerParameters();

                            }

                            // setContentView replaces the previous layout. The addContentView
                            // calls then stack views over the preview in the order they are made.
                            setContentView(mPreview);

                            addContentView(mDraw, new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));


                            FACEID_FiltroView2_probando();

                        }
                    });

                }
                else if (tools.muestra_inicio) {
                    tools.muestra_inicio=false;
                    tools.cual_viendo="I";
                    LoadInicio();

                }
            }

            // Permissions are checked on every call; solicitaPermisos asks for nothing once all of
            // them are granted.
            solicitaPermisos();

        // After a round login succeeds (login_ronda_ok true, with an employee and a round id
        // stored), the round starts right here. The id -1 opens an unscheduled round when
        // get_puntos_cc_sel returns entries; any other id opens the points of that scheduled
        // round. The login state is then cleared so the next call does not start the round again,
        // and the screen code stays CR.
        if(tools.TipoMarcacionHace.equals("LOGIN_RONDA")){
            if(tools.id_ronda_a_iniciar!=0 && !tools.emp_ronda_a_iniciar.isEmpty() && tools.login_ronda_ok){

                //es ronda no planificada
                if(tools.id_ronda_a_iniciar==-1){
                    List<Object[]> lst = get_puntos_cc_sel(this);
                    if (lst.size()>0) {
                        load_puntos_ronda_no_progamada(tools.emp_ronda_a_iniciar,"");
                    }
                    else{
                        tools.showAlert("EvdeTor","No puede iniciar ronda, CECOS no registra puntos disponibles.",this);
                    }
                }
                else{

                    load_puntos_ronda(Integer.parseInt(tools.emp_ronda_a_iniciar),tools.id_ronda_a_iniciar,"");
                }


                tools.TipoMarcacionHace="";
                tools.id_ronda_a_iniciar=0;
                tools.emp_ronda_a_iniciar="";
                tools.login_ronda_ok=false;
                tools.cual_viendo="CR";
            }
        }

    }//end onCreate


    /**
     * Collects each listed permission that is not yet granted and asks for them in one request;
     * with nothing missing, no dialog appears. The result arrives in onRequestPermissionsResult
     * under REQUEST_PERMISSIONS.
     */
    public void solicitaPermisos(){
        List<String> permisos = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permisos.add(Manifest.permission.READ_PHONE_STATE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            permisos.add(Manifest.permission.INTERNET);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            permisos.add(Manifest.permission.ACCESS_NETWORK_STATE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permisos.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permisos.add(Manifest.permission.CAMERA);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permisos.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (permisos.size() > 0) {

            ActivityCompat.requestPermissions(this, permisos.toArray(new String[0]), REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS: {
                boolean todos = grantResults.length > 0;
                for (int resultado : grantResults) {
                    todos = todos && resultado == PackageManager.PERMISSION_GRANTED;
                }
                if (!todos) {
                    tools.showAlert("EvdeTor ®", "Todos los pemisos solicitados son requeridos para el correcto funcionamiento de la aplicación. Favor autorizar cada uno de ellos.", this);
                }
            }
        }
    }



    /**
     * Static entry point for push commands that has only a Context, so it uses the context-taking
     * versions in tools. It handles GET_CONFIG, SINCRONIZAR_RUT and SINCRONIZAR_VERSION like the
     * receiver does; for RONDA it only hides the loading dialog. The notification sound plays
     * afterwards and its errors are ignored. Other errors, including a non-numeric RUT, are logged
     * as EX 0008.
     */
    static void updateMyActivity(Context context, String message) {

        try {
                    String rut_noti="";

                    String glosa_noti = "";

                    String comando = message.split("¶")[0];

                    try {
                        rut_noti = message.split("¶")[1];
                    } catch (Exception ex) {
                    }

                    try {
                        glosa_noti = message.split("¶")[2];
                    } catch (Exception ex) {
                    }


                    if (comando.equals("GET_CONFIG")) {
                        new tools().reconfig_app(context, null, "PUSH");

                    }
                    else if (comando.equals("SINCRONIZAR_RUT")) {

                    try {

                        // Same key layout as in the activity's handlers, built for
                        // tools.SINCRONIZAR_WS, which takes the context before the start date.
                        Object[] empleado = new tools().get_empleado_archivo(context, rut_noti);

                        String key="";

                        if(empleado!=null && empleado.length>0){
                            Object Emp[] = (Object[]) empleado[0];
                            String tipo_marca = String.valueOf(Emp[3]);
                            String guargar_local = "";
                            if(Emp.length>4){
                                guargar_local = String.valueOf(Emp[4]);
                            }

                            String pin = String.valueOf(Emp[2]);

                            key = tipo_marca + "|" + guargar_local+ "|" + pin;

                        } else { //si es un empleado nuevo

                            key = glosa_noti + "|-|-";
                        }

                        Calendar c = Calendar.getInstance();
                        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                        String strDate = df.format(c.getTime());

                        new tools().SINCRONIZAR_WS(comando, Integer.parseInt(rut_noti),key,null,context,strDate);


                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    else if (comando.equals("SINCRONIZAR_VERSION")) {
                        new tools().SINCRONIZAR_VERSION(context);
                    }
                    else if (comando.equals("RONDA")) {


                        tools.hide_loading();

                    }



                try {

                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone r = RingtoneManager.getRingtone(context, notification);
                    r.play();

                } catch (Exception ex2) {
                    ex2.getMessage();
                }

            } catch (Exception ex) {
                tools.log_croll(context,"EX 0008-" + ex.getMessage());
            }

    }


    /*
     * Pantalla principal: menú de inicio, inicio y cierre de sesión, y vinculación del dispositivo.
     */
	public void LoadInicio() {
		// Inflates the start menu and rewires all its buttons on every call. The button references
		// are static so bloquea_botones and desbloquea_botones can reach them later.
		setContentView(R.layout.menu_inicio);
		// UTILIZA_GEO is read once per load and captured by the marking button's listener.
		final boolean UTILIZA_GEO=Boolean.parseBoolean(tools.READ_CONFIG(this).get("UTILIZA_GEO").toString());
		button_faceid = (ImageButton) findViewById(R.id.btasist);
		button_vincular = (Button) findViewById(R.id.btn_reconfig);
		button_portal=(Button)findViewById(R.id.btn_portal);
		button_control_service=(Button)findViewById(R.id.btcserv);
		button_control_ronda=(Button)findViewById(R.id.btnrondas);
		button_update=(Button)findViewById(R.id.btn_update);
		btn_restar_app=(Button)findViewById(R.id.btn_restar_app);
		ImageView img_login_close =(ImageView) findViewById(R.id.img_login_close);
		TextView txt_login =(TextView) findViewById(R.id.txt_login);

		// Datos de login: logueado¶nombre¶código
		final	String DATOS_LOGIN_USUARIO = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_LOGIN, this));
		final String nom_login;
		final String codigo_login;
		String nom_res_login="";
		// The login file holds logged¶name¶code. For true¶Nom¶ABCDEFGHIJKLMNOPQR the label reads
		// Nom(ABCDEFGHIJKLMNO...), because codes longer than 15 characters are cut. An empty file
		// splits into one empty field, which parses as false, so the label keeps its default.
		String[] dato_ldl = DATOS_LOGIN_USUARIO.split("¶");
		if (Boolean.parseBoolean(dato_ldl[0])) {
			nom_login=dato_ldl[1];
			codigo_login=dato_ldl[2];
			if(txt_login!=null) {
				nom_res_login=nom_login.trim()+"("+(codigo_login.length()>15?codigo_login.substring(0,15)+"...":codigo_login)+")";
				txt_login.setText(nom_res_login );
				img_login_close.setVisibility(View.VISIBLE);
				img_login_close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						CerrarSesionLogin();
					}
				});
			}
		}

		// Tapping the login icon or label starts a login; LoadLogin does nothing when a login is
		// already stored.
		ImageView img_login=(ImageView)findViewById(R.id.img_login);
		img_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadLogin();
			}
		});
		txt_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoadLogin();
			}
		});

		// Like the other touch listeners in this class, this one only swaps the pressed and normal
		// backgrounds and returns false, so the click listener still fires.
		button_faceid.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE){
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			    	v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}
		});

		button_faceid.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				 // With UTILIZA_GEO true and location services off, the user gets the
				 // location-settings prompt instead of the marking screen.
				 if(!checkLocation(UTILIZA_GEO)) {

					showAlertLocation();
				}else {

					/*VERIFICA TOKEN PUSH*/
					new tools().VERIFICA_TOKEN_PUSH(MainActivity.this);

					tools.muestra_marca = true;
					runOnUiThread(new Runnable() {
						public void run() {
							onCreate(savedInstanceState_);
						}
					});
				}
			}
		});

		// A device with no client code is asked for one as soon as the menu appears.
		if ("".equals(tools.GET_CODCLI(this))){
				show_cod_cli();
		}

		button_portal.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE){
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}
		});

		// Opens a companion app by package name when it is installed, or its store page otherwise.
		// FLAG_ACTIVITY_NEW_TASK starts either one in its own task.
		button_portal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				runOnUiThread(new Runnable() {
					public void run() {
						PackageManager manager = getPackageManager();
						Intent i = manager.getLaunchIntentForPackage("com.portaldelcolaborador.portaldelcolaborador");
						if (i != null) {
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(i);
						} else {
							// App no instalada: abrir su ficha en la tienda
							i = new Intent(Intent.ACTION_VIEW);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							i.setData(Uri.parse("market://details?id=" + "com.portaldelcolaborador.portaldelcolaborador"));
							startActivity(i);
						}
					}
				});
			}
		});

		button_control_service.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE ){
			    	v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			    	v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}
		});

		button_control_service.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Object[] arr_datos_logueo = tools.get_datos_usu_login(MainActivity.this);

				// Service control requires a stored login whose field 0 is the string true.
				if (arr_datos_logueo != null && Boolean.parseBoolean(arr_datos_logueo[0].toString())) {
					tools.muestra_control_service=true;
					runOnUiThread(new Runnable() {
						public void run() {
							onCreate(savedInstanceState_);
						}
					});
				} else {
					tools.showAlert("","Debe iniciar sesión para abrir el control de servicio.",MainActivity.this);
				}
			}
		});

		button_control_ronda.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE ){
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}
		});

		button_control_ronda.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LinearLayout menu_ronda = (LinearLayout) findViewById(R.id.cont_menu_ronda);
				if(menu_ronda!=null) {menu_ronda.setVisibility(LinearLayout.VISIBLE);}

				LinearLayout cont_ronda = (LinearLayout) findViewById(R.id.cont_ronda);
				if(cont_ronda!=null) {cont_ronda.setVisibility(LinearLayout.GONE);}

				// The round screen is opened through the routing in onCreate, which sets the round
				// layout afresh.
				tools.muestra_control_de_ronda=true;
				runOnUiThread(new Runnable() {
					public void run() {
						onCreate(savedInstanceState_);
					}
				});
			}
		});

		button_vincular.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE ){
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}
		});

		button_vincular.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

					// Buttons stay disabled while the client-code dialog is open. Each exit (OK,
					// Cancel, dismiss, or no internet) re-enables them.
					bloquea_botones();
					show_cod_cli();

			}
		});


		button_update.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE ){
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}
		});


		button_update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				bloquea_botones();
				// The update needs internet. Without it the buttons are re-enabled, and the reason
				// is logged and shown.
				if(!new tools().tieneInternet(getApplicationContext(),MainActivity.this)) {
					desbloquea_botones();
					tools.log_croll(getApplicationContext(), getString(R.string.mensaje_sin_internet));
					tools.showAlert("EvdeTor ®",getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(MainActivity.this, R.style.myDialog));
				}else {
					// The key for this action is requested through solicita_pass with purpose
					// UPDATE.
					solicita_pass("UPDATE");
				}
			}
		});

		btn_restar_app.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction()==MotionEvent.ACTION_MOVE ){
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}
		});

		btn_restar_app.setOnClickListener(new View.OnClickListener() {
			@RequiresApi(api = Build.VERSION_CODES.KITKAT)
			@Override
			public void onClick(View view) {
				// Restart first runs a version sync on the UI thread, which waits for its requests
				// to end. It then clears the marking, start and recognition flags and cual_viendo
				// before calling onCreate.
				SINCRONIZAR_VERSION();
				tools.muestra_marca = false;
				tools.muestra_inicio = false;
				tools.muestra_reconocimiento = false;
				tools.cual_viendo="";
				runOnUiThread(new Runnable() {
					public void run() {
						onCreate(savedInstanceState_);
					}
				});
			}
		});

		FirebaseApp.initializeApp(this);
		/*VERIFICA TOKEN PUSH*/
		new tools().VERIFICA_TOKEN_PUSH(getApplicationContext());


	}


	/**
	 * Starts a login only when no login is stored and internet is available. It opens the
	 * recognition screen with TipoMarcacionHace set to LOGIN and the filter letter cleared.
	 */
	public void LoadLogin() {
		final String DATOS_LOGIN_USUARIO = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_LOGIN, this));
		if(DATOS_LOGIN_USUARIO.isEmpty()) {
			if(!new tools().tieneInternet(MainActivity.this,MainActivity.this)) {
				tools.showAlert("EvdeTor",getString(R.string.mensaje_sin_internet),MainActivity.this);
			} else {

				tools.LETRA_FILTRO_VIENDO ="";
				tools.muestra_inicio=false;
				tools.muestra_marca=false;
				tools.muestra_reconocimiento=true;

				//parámetro
				tools.TipoMarcacionHace="LOGIN";

				runOnUiThread(new Runnable() {
					public void run() {
						onCreate(savedInstanceState_);
					}
				});
			}
		}

	}
	
	//login_ronda
	public void LoadLoginRonda(String emp_ronda_a_iniciar, int id_ronda_a_iniciar, String fecha_y_hora_ronda_a_iniciar) {
		// Stores the round to start (employee, round id, planned date and time) in tools, sets
		// TipoMarcacionHace to LOGIN_RONDA and opens recognition. The end of onCreate starts the
		// round once login_ronda_ok is set, and cual_viendo CR makes onPause keep the round screen
		// as the one to return to.
		if(!new tools().tieneInternet(MainActivity.this,MainActivity.this)) {
			tools.showAlert("EvdeTor",getString(R.string.mensaje_sin_internet),MainActivity.this);
		} else {
			tools.LETRA_FILTRO_VIENDO ="";
			tools.muestra_inicio=false;
			tools.muestra_marca=false;
			tools.muestra_reconocimiento=true;
			/***Parámetro***/

			tools.TipoMarcacionHace="LOGIN_RONDA";
			tools.emp_ronda_a_iniciar=emp_ronda_a_iniciar;
			tools.id_ronda_a_iniciar=id_ronda_a_iniciar;
			tools.fecha_y_hora_ronda_a_iniciar=fecha_y_hora_ronda_a_iniciar;
			tools.cual_viendo="CR";
			runOnUiThread(new Runnable() {
			public void run() {
					onCreate(savedInstanceState_);
				}
			});
		}
	}

	/**
	 * Asks for confirmation, then empties the login file and resets the label and the close icon.
	 * Both views are null-checked because the layout may have changed while the dialog was open.
	 */
	public void CerrarSesionLogin() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("EvdeTor ®")
				.setMessage("¿Confirma cerrar sesión?")
				.setPositiveButton("SI", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						tools.writeToFileConfig("",MainActivity.this, tools.getStringVar(R.string.ARCHIVO_LOGIN, MainActivity.this));
						TextView txt_login =(TextView) findViewById(R.id.txt_login);
						if(txt_login!=null) {txt_login.setText(R.string.string_login);}
						ImageView img_login_close =(ImageView) findViewById(R.id.img_login_close);
						if (img_login_close!=null){img_login_close.setVisibility(View.GONE);}
					}
				})
				.setNegativeButton("NO", null)
				.show();
	}
	

	/**
	 * Empties the round-login file; the round finish buttons call this after the round is sent or
	 * queued.
	 */
	public void CerrarSesionLoginRonda() {
		tools.writeToFileConfig("", this, tools.getStringVar(R.string.ARCHIVO_LOGIN_RONDA, this));
	}

	/**
	 * Links the device to a client code. With internet, a masked text dialog asks for the code. On
	 * OK, tools.enviaTodoAlServidor runs first, then tools.SET_VINCULACION stores the code. The
	 * stored value, read back afterwards, decides which outcome show_cod_cli_err reports.
	 */
	protected void show_cod_cli(){
		if(!new tools().tieneInternet(MainActivity.this,MainActivity.this)) {
			desbloquea_botones();
			tools.showAlert("EvdeTor ®",getString(R.string.mensaje_sin_internet),MainActivity.this);
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Código de Cliente");
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			builder.setView(input);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@RequiresApi(api = Build.VERSION_CODES.KITKAT)
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean PUDO_ENVIAR_DATOS_SERVIDOR = true;

					String cod_cli_ant = "";
					// A current code of ERROR means no valid link exists, so the upload is skipped
					// and treated as done.
					if (tools.GET_CODCLI(getApplicationContext()).equals("ERROR")) {
						 PUDO_ENVIAR_DATOS_SERVIDOR = true;
					} else {
						 PUDO_ENVIAR_DATOS_SERVIDOR = new tools().enviaTodoAlServidor(getApplicationContext());
					}


					// If pending data could not be sent, the link is left unchanged and message 2
					// is shown.
					if (!PUDO_ENVIAR_DATOS_SERVIDOR) {
						desbloquea_botones();
						show_cod_cli_err(2);
					} else {
						desbloquea_botones();

						String text = input.getText().toString();

						try {

							// The previous code is kept so it can be written back if the server
							// rejects the new one.
							cod_cli_ant = tools.GET_CODCLI(getApplicationContext());

							new tools().SET_VINCULACION(text, getApplicationContext());

							if (!tools.GET_CODCLI(getApplicationContext()).isEmpty()) {

								// ERROR means the server call failed: the previous code is
								// restored and message 1 is shown. Any other non-empty value is a
								// new link: the config file is emptied and fetched again, location
								// and the face engine are set up again, the sync timer is
								// restarted, and message 3 is shown.
								if ("ERROR".equals(tools.GET_CODCLI(getApplicationContext()))){
									// Restaurar el código anterior
									tools.writeToFileConfig(cod_cli_ant, getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_CODCLI, getApplicationContext()));
									show_cod_cli_err(1);

								} else {
									// Reinicia el archivo de configuración
									tools.writeToFileConfig("", MainActivity.this  , tools.getStringVar(R.string.ARCHIVO_CONFIG, MainActivity.this));
									//OBTENER CONFIG
									new tools().GET_CONFIG(tools.GET_CODCLI(getApplicationContext()),getApplicationContext());

									// The freshly fetched config supplies the face-engine key used
									// for the setup below.
									Map mapa_config = tools.READ_CONFIG(getApplicationContext());
									boolean UTILIZA_GEO = Boolean.parseBoolean(mapa_config.get("UTILIZA_GEO").toString());
									String LUKAND_SDK = mapa_config.get("KEY_LUXAND_SDK").toString();

									tools.locationManager = (LocationManager) MainActivity.this.getSystemService( LOCATION_SERVICE );
									new tools().GetGeolocalizacion(MainActivity.this);

									// Same tracker setup sequence as in onCreate, now using the
									// key from the new config.
									if(!LUKAND_SDK.isEmpty()) {
										//libreria luksand****
										FSDK.ActivateLibrary(LUKAND_SDK);
										FSDK.Initialize();
										mDraw = new ProcessImageAndDrawResults(MainActivity.this, MainActivity.this.getApplicationInfo().dataDir );
										mPreview = new Preview(MainActivity.this, mDraw);
										mDraw.mTracker = new FSDK.HTracker();

										byte[] templateData;
										int res;

										templateData = new byte[0];

										res = FSDK.LoadTrackerMemoryFromBuffer(mDraw.mTracker, templateData );
										if( res != FSDK.FSDKE_OK ) {
											res = FSDK.CreateTracker(mDraw.mTracker);

											if( res !=  FSDK.FSDKE_OK ){
												if(res==-2) {
													new tools().SET_TIMERS(MainActivity.this, false);
													tools.log_croll(MainActivity.this, "EX:86548/1485- Lukand se desactivo.");
													res = FSDK.ActivateLibrary(LUKAND_SDK);
													if( res != FSDK.FSDKE_OK ) {
														tools.log_croll(MainActivity.this, "EX:00454+261858- Error al activar Lukand KEY.");
													} else {
														FSDK.Initialize();
														FSDK.LoadTrackerMemoryFromBuffer(mDraw.mTracker, templateData );
													}

												}else if(res==-4) {
													res = FSDK.CreateTracker(mDraw.mTracker);
													FSDK.ClearTracker(mDraw.mTracker);
												}else {
													showErrorAndBack( "Error N° "+res+", al crear tracker. (Cod. 4555582181)" );
												}

											}
										}
										resetTrackerParameters();


									}
									//libreria luksand****


									/*VERIFICA TOKEN PUSH*/
									new tools().VERIFICA_TOKEN_PUSH(MainActivity.this);


									// Both branches replace the static timer, stopping the earlier
									// one, with one that repeats every 3600000 ms (1 hour). The only
									// difference is the first run: 2000 ms later when sincronizando
									// is true, at once otherwise. The task runs on the Timer's own
									// thread and syncs only when internet is available.
									if (TimerSincroniza != null) {
										TimerSincroniza.cancel();
									}
									if (sincronizando) {
										TimerSincroniza = new Timer();
										TimerTask tt = new TimerTask() {
											@RequiresApi(api = Build.VERSION_CODES.KITKAT)
											public void run() {
												if (new tools().tieneInternet(getApplicationContext(), MainActivity.this)) {
													new tools().limpiar_archivo_vinculacion(getApplicationContext());
													SINCRONIZAR_VERSION();
												}

											}
										};
										TimerSincroniza.scheduleAtFixedRate(tt, 2000, 3600000);
									} else {
										TimerSincroniza = new Timer();
										TimerTask tt = new TimerTask() {
											@RequiresApi(api = Build.VERSION_CODES.KITKAT)
											public void run() {
												if (new tools().tieneInternet(getApplicationContext(), MainActivity.this)) {
													new tools().limpiar_archivo_vinculacion(getApplicationContext());
													SINCRONIZAR_VERSION();
												}
											}
										};

										TimerSincroniza.scheduleAtFixedRate(tt, 0, 3600000);
									}

									show_cod_cli_err(3);
								}
							} else {
								// An empty stored code means the device is not configured for the
								// entered code. If the same code was entered again, the link file
								// is cleared; otherwise the previous code is written back. Message
								// 0 names the IMEI.
								if (cod_cli_ant.equals(text)) {
									new tools().limpiar_archivo_vinculacion(getApplicationContext());
								} else {
									tools.writeToFileConfig(cod_cli_ant, getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_CODCLI, getApplicationContext()));
								}
								show_cod_cli_err(0);
							}

						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			});
			builder.setCancelable(true);//al dar clic fuera del alertdialog se cierra
			builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					desbloquea_botones();
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					desbloquea_botones();
				}
			});
			builder.show();
		}
	}



	/**
	 * Re-enables the buttons and shows one fixed message chosen by opc: 0 device not configured
	 * (with its IMEI), 1 server error, 2 data could not be sent, 3 linked, and anything else a
	 * generic reconfiguration error. The dialog cannot be dismissed by tapping outside it, and its
	 * OK only closes it.
	 */
	protected  void show_cod_cli_err(int opc) {
		desbloquea_botones();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("EvdeTor ®");
		if(opc==0) {
			builder.setMessage("Dispositivo IMEI: " +tools.GET_IMEI(this)+", no configurado en su versión EvdeTor.");
		} else if(opc==1) {
			builder.setMessage("Error de servidor. (Cod. ES7895491484)");
		}
		else if(opc==2) {
			builder.setMessage("Error al enviar información al servidor, no puede reconfigurar. (Cod. ES232496814)");
		}
		else if(opc==3) {
			builder.setMessage("Dispositivo vinculado correctamente.");
		}
		else {
			builder.setMessage("Error de reconfiguración de dispositivo");
		}
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		/*Al dar clic fuera del alertdialog no se cierra*/
		builder.setCancelable(false);
		builder.show();
	}


	/**
	 * Builds the marking screen. Config flags MARCA_EG, MARCA_EC, MARCA_MR, MARCA_RC, MARCA_SG and
	 * PERMITE_ENROLAR enable the buttons, and a disallowed button is dimmed to alpha 0.2. Face
	 * buttons check the device time, then validate on a worker thread before reopening onCreate in
	 * recognition mode with a mark code. QR buttons run similar checks on the UI thread and open
	 * the scanner.
	 */
	public void LoadMarca() {

		setContentView(R.layout.marca_main);



		// cual_viendo M must be set before any button is used, because bloquea_botones and
		// desbloquea_botones act on this screen's buttons only for that code.
		tools.LETRA_FILTRO_VIENDO = "";
		tools.hide_loading();

		tools.cual_viendo = "M";

		// Every key read below must be present in the config map, because toString on a missing
		// value throws.
		Map datos = tools.READ_CONFIG(this.getApplicationContext());

		boolean permite_eg = Boolean.parseBoolean(datos.get("MARCA_EG").toString());
		boolean permite_ec =  Boolean.parseBoolean(datos.get("MARCA_EC").toString());
		boolean permite_mr =  Boolean.parseBoolean(datos.get("MARCA_MR").toString());
		boolean permite_rc = Boolean.parseBoolean(datos.get("MARCA_RC").toString());
		boolean permite_sg =  Boolean.parseBoolean(datos.get("MARCA_SG").toString());


		String nomre_mar = datos.get("NOMBRE").toString();
		boolean permite_enrlar =  Boolean.parseBoolean(datos.get("PERMITE_ENROLAR").toString());
		datos.get("PASS_CROLL").toString();


		((TextView) findViewById(R.id.lbl_IMEI)).setText(tools.GET_IMEI(this));

		((TextView) findViewById(R.id.lbl_marcacion)).setText(nomre_mar);

		((TextView) findViewById(R.id.lbl_version_cr)).setText(" | " + tools.GET_CODCLI(this));

		//Declaro componentes

		btn_entrada = (ImageButton) findViewById(R.id.btn_entrada);
		qr_eg = (ImageButton) findViewById(R.id.qr_eg);
		btn_entrada_colacion = (ImageButton) findViewById(R.id.btn_entcola);
		qr_ec = (ImageButton) findViewById(R.id.qr_ecol);
		btn_merienda = (ImageButton) findViewById(R.id.btn_merienda);
		qr_mr = (ImageButton) findViewById(R.id.qr_merienda);
		btn_regreso_cola = (ImageButton) findViewById(R.id.btn_regcola);
		qr_rc = (ImageButton) findViewById(R.id.qr_rcol);
		btn_salida = (ImageButton) findViewById(R.id.btn_salida);
		qr_sg = (ImageButton) findViewById(R.id.qr_sg);
		btn_enrolar = (ImageButton) findViewById(R.id.btn_enrolar);
		btn_reconfig = (ImageButton) findViewById(R.id.btn_reconfig);
		btn_verasig = (ImageButton) findViewById(R.id.btn_verasig);
		img_candado = (ImageView) findViewById(R.id.icon_candado);

		//Habilita botones según valores
		btn_entrada.setEnabled(permite_eg);
		if (!permite_eg) {
			btn_entrada.setAlpha(0.2f);
		}

		btn_entrada.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_DOWN
						|| me.getAction() == MotionEvent.ACTION_MOVE) {
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}

		});





		final Activity context = this;
		btn_entrada.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				//Bloquea botones
				bloquea_botones();

				// tools.hora_dispo_valida returns {code, server time}. Code 1 means the device
				// time was accepted; any other code goes to show_error_hora together with the
				// server time.
				Object[] horaValida = tools.hora_dispo_valida(context);
				if (horaValida[0].equals(1)) {


					// The loading dialog opens before the checks. The buttons are re-enabled right
					// away, because the checks run on a worker thread and each failure only shows
					// a message.
					tools.show_loading(new ContextThemeWrapper(context, R.style.myDialog), "Cargando", "Iniciando Reconocimiento...");

					desbloquea_botones();

					Thread th_marcar = new Thread(new Runnable() {
						@Override
						public void run() {

							// Config and the stored coordinates are read on the worker thread.
							// Four checks then run in order: device linked, employees present,
							// face-engine key set (not empty and not S/KEY), and, when UTILIZA_GEO
							// is true, a position fix.
							Map data = tools.READ_CONFIG(MainActivity.this.getApplicationContext());
							final boolean utiliza_geo = Boolean.parseBoolean(data.get("UTILIZA_GEO").toString());
							final String key_sdk = data.get("KEY_LUXAND_SDK").toString();

							final double latitud = tools.geo_latitud_actual;
							final double longitud = tools.geo_longitud_actual;

							Object empleados[] = new tools().get_empleados_archivo(MainActivity.this.getApplicationContext());

							if (tools.GET_CODCLI(context).isEmpty()
									|| tools.GET_CODCLI(context).equals("ERROR")) {
								tools.showAlertInThread("",
										"Dispositivo no vinculado.",
										context);
							} else if (empleados == null || empleados.length == 0)
                            {//No hay empleados
                                tools.showAlertInThread("",
                                        "Sin Colaboradores asignados, reconfigure su FaceID.(Cod. 85546845)",
                                        context);

                            } else if (key_sdk.isEmpty() || key_sdk.equals("S/KEY")) {
								tools.showAlertInThread("",
										"Key no configurada.(Cod. 005181184078)",
										context);
							} else if (utiliza_geo && (latitud == 0 || longitud == 0)) {
								// A latitude or longitude of exactly 0 counts as no fix. A new
								// location request is posted to the UI thread and the user is
								// asked to wait.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new tools().GetGeolocalizacion(context);
									}

								});

								tools.showAlertInThread("Espere...",
										"Estamos obteniendo su ubicación.",
										context);

							} else {

								// All checks passed. The push token is verified, the filter letter
								// is cleared, and recognition is requested with mark code EG.
								// onCreate has to run on the UI thread, which is why it is posted
								// with runOnUiThread.
								new tools().VERIFICA_TOKEN_PUSH(context);

								tools.LETRA_FILTRO_VIENDO = "";

								tools.muestra_inicio = false;
								tools.muestra_marca = false;

								tools.muestra_reconocimiento = true;
								tools.TipoMarcacionHace = "EG";

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										MainActivity.this.onCreate(savedInstanceState_);
									}
								});

							}

						}
					});
					// No reference to the thread is kept; its result reaches the user only through
					// dialogs and the onCreate call it posts.
					th_marcar.start();


				} else {
					// A rejected time shows the reason and re-enables the buttons through
					// show_error_hora.
					show_error_hora(Integer.parseInt(horaValida[0].toString()), horaValida[1].toString());
				}


			}
		});



		qr_eg.setEnabled(permite_eg);
		if (!permite_eg) {
			qr_eg.setAlpha(0.2f);
		}

		// QR entry with code EG. After the time check, the device link, internet and position are
		// checked on the UI thread, and each failure re-enables the buttons. If all pass,
		// open_qr_read starts the scanner with code EG.
		qr_eg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Map data = tools.READ_CONFIG(MainActivity.this.getApplicationContext());
				final boolean utiliza_geo = Boolean.parseBoolean(data.get("UTILIZA_GEO").toString());

				//Bloquea botones
				bloquea_botones();


                Object[] horaValida= tools.hora_dispo_valida(context);
                if ( horaValida[0].equals(1) ) {

                    // These checks run on the UI thread, so tools.showAlert is called directly
                    // instead of the in-thread variant.
                    if (tools.GET_CODCLI(context).isEmpty()
                            || tools.GET_CODCLI(context).equals("ERROR")) {
                        desbloquea_botones();
                        tools.showAlert("",
                                "Dispositivo no vinculado.",
                                new ContextThemeWrapper(context, R.style.myDialog));
                    } else if (!new tools().tieneInternet(MainActivity.this.getApplicationContext(), MainActivity.this)) {
                        desbloquea_botones();
                        tools.showAlert("EvdeTor ®", getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(context, R.style.myDialog));
                    } else {

                        final double latitud = tools.geo_latitud_actual;
                        final double longitud = tools.geo_longitud_actual;

                        if (utiliza_geo && (latitud == 0 || longitud == 0)) {

                            desbloquea_botones();


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new tools().GetGeolocalizacion(context);
                                }

                            });

                            tools.showAlert(
                                    "Espere...",
                                    "Estamos obteniendo su ubicación.",
                                    new ContextThemeWrapper(context, R.style.myDialog));
                        } else {

                            open_qr_read("EG");

                        }

                    }

                } else {
                    show_error_hora(Integer.parseInt(horaValida[0].toString()),horaValida[1].toString());
                }


			}
		});


		btn_entrada_colacion.setEnabled(permite_ec);
		if (!permite_ec) {
			btn_entrada_colacion.setAlpha(0.2f);
		}


		btn_entrada_colacion.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_DOWN
						|| me.getAction() == MotionEvent.ACTION_MOVE) {
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}

				return false;
			}

		});

		// Same flow as the EG face button, with mark code EC. Here each failed check on the worker
		// thread also calls desbloquea_botones.
		btn_entrada_colacion.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				//Bloquea botones
				bloquea_botones();


                Object[] horaValida= tools.hora_dispo_valida(context);
                if ( horaValida[0].equals(1) ) {

                    tools.show_loading(new ContextThemeWrapper(context, R.style.myDialog), "Cargando", "Iniciando Reconocimiento...");

                    desbloquea_botones();

                    Thread th_marcar = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Map data = tools.READ_CONFIG(MainActivity.this.getApplicationContext());
                            final boolean utiliza_geo = Boolean.parseBoolean(data.get("UTILIZA_GEO").toString());
                            final String key_sdk = data.get("KEY_LUXAND_SDK").toString();

                            final double latitud = tools.geo_latitud_actual;
                            final double longitud = tools.geo_longitud_actual;

                            Object empleados[] = new tools().get_empleados_archivo(MainActivity.this.getApplicationContext());

                            if (tools.GET_CODCLI(context).isEmpty()
                                    || tools.GET_CODCLI(context).equals("ERROR")) {
                                desbloquea_botones();
                                tools.showAlertInThread("",
                                        "Dispositivo no vinculado.",
                                        context);
                            } else if (empleados == null || empleados.length == 0)
                            {//No hay empleados
                                desbloquea_botones();
                                tools.showAlertInThread("",
                                        "Sin Colaboradores asignados, reconfigure su FaceID.(Cod. 85546845)",
                                        context);

                            }else  if (key_sdk.isEmpty() || key_sdk.equals("S/KEY")) {
                                desbloquea_botones();
                                tools.showAlertInThread("",
                                        "Key no configurada.(Cod. 005181184078)",
                                        context);
                            } else if (utiliza_geo && (latitud == 0 || longitud == 0)) {

                                desbloquea_botones();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new tools().GetGeolocalizacion(context);
                                    }

                                });


                                tools.showAlertInThread("Espere...",
                                        "Estamos obteniendo su ubicación.",
                                        context);

                            } else {
                                new tools().VERIFICA_TOKEN_PUSH(context);

                                tools.LETRA_FILTRO_VIENDO = "";

                                tools.muestra_inicio = false;
                                tools.muestra_marca = false;

                                tools.muestra_reconocimiento = true;
                                tools.TipoMarcacionHace = "EC";

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.this.onCreate(savedInstanceState_);
                                    }
                                });

                            }

                        }
                    });
                    th_marcar.start();


                } else {
                    show_error_hora(Integer.parseInt(horaValida[0].toString()),horaValida[1].toString());
                }

			}
		});


		qr_ec.setEnabled(permite_ec);
		if (!permite_ec) {
			qr_ec.setAlpha(0.2f);
		}

		// QR marking with code EC, using the same checks as the EG QR button.
		qr_ec.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Map data = tools.READ_CONFIG(MainActivity.this.getApplicationContext());
				final boolean utiliza_geo = Boolean.parseBoolean(data.get("UTILIZA_GEO").toString());

				//Bloquea botones
				bloquea_botones();



                Object[] horaValida= tools.hora_dispo_valida(context);
                if ( horaValida[0].equals(1) ) {

                    if (tools.GET_CODCLI(context).isEmpty()
                            || tools.GET_CODCLI(context).equals("ERROR")) {
                        desbloquea_botones();
                        tools.showAlert("",
                                "Dispositivo no vinculado.",
                                new ContextThemeWrapper(context, R.style.myDialog));
                    } else if (!new tools().tieneInternet(MainActivity.this.getApplicationContext(), MainActivity.this)) {
                        desbloquea_botones();
                        tools.showAlert("EvdeTor ®", getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(context, R.style.myDialog));
                    } else {


                        final double latitud = tools.geo_latitud_actual;
                        final double longitud = tools.geo_longitud_actual;

                        if (utiliza_geo && (latitud == 0 || longitud == 0)) {

                            desbloquea_botones();


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new tools().GetGeolocalizacion(context);
                                }

                            });

                            tools.showAlert(
                                    "Espere...",
                                    "Estamos obteniendo su ubicación.",
                                    new ContextThemeWrapper(context, R.style.myDialog));
                        } else {

                            open_qr_read("EC");

                        }
                    }

                } else {
                    show_error_hora(Integer.parseInt(horaValida[0].toString()),horaValida[1].toString());
                }

			}
		});


		btn_merienda.setEnabled(permite_mr);
		if (!permite_mr) {
			btn_merienda.setAlpha(0.2f);
			// When MR is not allowed, its whole table row is hidden, not only dimmed.
			findViewById(R.id.tr_btn_merienda).setVisibility(View.GONE);
		}


		btn_merienda.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_DOWN
						|| me.getAction() == MotionEvent.ACTION_MOVE) {
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}

		});



		// Face marking with code MR, using the same steps and checks as EC.
		btn_merienda.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				//Bloquea botones
				bloquea_botones();


                Object[] horaValida= tools.hora_dispo_valida(context);
                if ( horaValida[0].equals(1) ){

                    tools.show_loading(new ContextThemeWrapper(context, R.style.myDialog), "Cargando", "Iniciando Reconocimiento...");

                    desbloquea_botones();

                    Thread	th_marcar = new Thread(new Runnable() {
                        @Override
                        public void run()
                        {

                            Map data = tools.READ_CONFIG(MainActivity.this.getApplicationContext());
                            final boolean utiliza_geo = Boolean.parseBoolean(data.get("UTILIZA_GEO").toString());
                            final String key_sdk = data.get("KEY_LUXAND_SDK").toString();

                            final double latitud = tools.geo_latitud_actual;
                            final double longitud = tools.geo_longitud_actual;

                            Object empleados[] = new tools().get_empleados_archivo(MainActivity.this.getApplicationContext());

                            if (tools.GET_CODCLI(context).isEmpty()
                                    || tools.GET_CODCLI(context).equals("ERROR")) {
                                desbloquea_botones();
                                tools.showAlertInThread("",
                                        "Dispositivo no vinculado.",
                                        context);
                            } else if (empleados == null || empleados.length == 0)
                            {//No hay empleados
                                desbloquea_botones();
                                tools.showAlertInThread("",
                                        "Sin Colaboradores asignados, reconfigure su FaceID.(Cod. 85546845)",
                                        context);

                            }else if (key_sdk.isEmpty() || key_sdk.equals("S/KEY")) {
                                desbloquea_botones();
                                tools.showAlertInThread("",
                                        "Key no configurada.(Cod. 005181184078)",
                                        context);
                            } else if (utiliza_geo && (latitud == 0 || longitud == 0)) {
                                desbloquea_botones();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new tools().GetGeolocalizacion(context);
                                    }

                                });


                                tools.showAlertInThread("Espere...",
                                        "Estamos obteniendo su ubicación.",
                                        context);

                            } else {

                                new tools().VERIFICA_TOKEN_PUSH(context);

                                tools.LETRA_FILTRO_VIENDO = "";

                                tools.muestra_inicio = false;
                                tools.muestra_marca = false;

                                tools.muestra_reconocimiento = true;
                                tools.TipoMarcacionHace = "MR";

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MainActivity.this.onCreate(savedInstanceState_);
                                    }
                                });

                            }

                        }
                    });
                    th_marcar.start();


                } else {
                    show_error_hora(Integer.parseInt(horaValida[0].toString()),horaValida[1].toString());
                }

			}
		});



		qr_mr.setEnabled(permite_mr);
		if (!permite_mr) {
			qr_mr.setAlpha(0.2f);
		}

		// QR marking with code MR, using the same checks as the other QR buttons.
		qr_mr.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Map data = tools.READ_CONFIG(MainActivity.this.getApplicationContext());
				final boolean utiliza_geo = Boolean.parseBoolean(data.get("UTILIZA_GEO").toString());

				//Bloquea botones
				bloquea_botones();



                Object[] horaValida= tools.hora_dispo_valida(context);
                if ( horaValida[0].equals(1) ){

                    if (tools.GET_CODCLI(context).isEmpty()
                            || tools.GET_CODCLI(context).equals("ERROR")) {
                        desbloquea_botones();
                        tools.showAlert("",
                                "Dispositivo no vinculado.",
                                new ContextThemeWrapper(context, R.style.myDialog));
                    } else if (!new tools().tieneInternet(MainActivity.this.getApplicationContext(), MainActivity.this)) {
                        desbloquea_botones();
                        tools.showAlert("EvdeTor ®", getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(context, R.style.myDialog));
                    } else {


                        final double latitud = tools.geo_latitud_actual;
                        final double longitud = tools.geo_longitud_actual;

                        if (utiliza_geo && (latitud == 0 || longitud == 0)) {

                            desbloquea_botones();


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new tools().GetGeolocalizacion(context);
                                }

                            });

                            tools.showAlert(
                                    "Espere...",
                                    "Estamos obteniendo su ubicación.",
                                    new ContextThemeWrapper(context, R.style.myDialog));
                        } else {

                            open_qr_read("MR");

                        }

                    }

                } else {
                    show_error_hora(Integer.parseInt(horaValida[0].toString()),horaValida[1].toString());
                }

			}
		});


		btn_regreso_cola.setEnabled(permite_rc);
		if (!permite_rc) {
			btn_regreso_cola.setAlpha(0.2f);
		}


		btn_regreso_cola.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_DOWN
						|| me.getAction() == MotionEvent.ACTION_MOVE) {
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}

		});

		// Face marking with code RC, using the same steps and checks as EC.
		btn_regreso_cola.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				//Bloquea botones
				bloquea_botones();


                Object[] horaValida= tools.hora_dispo_valida(context);
                if ( horaValida[0].equals(1) ) {

                    tools.show_loading(new ContextThemeWrapper(context, R.style.myDialog), "Cargando", "Iniciando Reconocimiento...");

                    desbloquea_botones();

                    Thread th_marcar = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Map data = tools.READ_CONFIG(MainActivity.this.getApplicationContext());
                            final boolean utiliza_geo = Boolean.parseBoolean(data.get("UTILIZA_GEO").toString());
                            final String key_sdk = data.get("KEY_LUXAND_SDK").toString();

                            final double latitud = tools.geo_latitud_actual;
                            final double longitud = tools.geo_longitud_actual;

                            Object empleados[] = new tools().get_empleados_archivo(MainActivity.this.getApplicationContext());

                            if (tools.GET_CODCLI(context).isEmpty()
                                    || tools.GET_CODCLI(context).equals("ERROR")) {
                                desbloquea_botones();
                                tools.showAlertInThread("",
                                        "Dispositivo no vinculado.",
                                        context);
                            } else if (empleados == null || empleados.length == 0)
                            {//No hay empleados
                                desbloquea_botones();
                                tools.showAlertInThread("",
                                        "Sin Colaboradores asignados, reconfigure su FaceID.(Cod. 85546845)",
                                        context);

                            }else  if (key_sdk.isEmpty() || key_sdk.equals("S/KEY")) {
                                desbloquea_botones();
                                tools.showAlertInThread("",
                                        "Key no configurada.(Cod. 005181184078)",
                                        context);
                            } else if (utiliza_geo && (latitud == 0 || longitud == 0)) {

                                desbloquea_botones();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new tools().GetGeolocalizacion(context);
                                    }

                                });


                                tools.showAlertInThread("Espere...",
                                        "Estamos obteniendo su ubicación.",
                                        context);

                            } else {
                                new tools().VERIFICA_TOKEN_PUSH(context);

                                tools.LETRA_FILTRO_VIENDO = "";

                                tools.muestra_inicio = false;
                                tools.muestra_marca = false;

                                tools.muestra_reconocimiento = true;
                                tools.TipoMarcacionHace = "RC";

                                runOnUiThread(new Runnable() {
                                @Override
                                        public void run() {
                                            MainActivity.this.onCreate(savedInstanceState_);
                                        }
                                });

                            }

                        }
                    });
                    th_marcar.start();


                } else {
                    show_error_hora(Integer.parseInt(horaValida[0].toString()),horaValida[1].toString());
                }

			}
		});



		qr_rc.setEnabled(permite_rc);
		if (!permite_rc) {
			qr_rc.setAlpha(0.2f);
		}

		// QR marking with code RC.
		qr_rc.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Map data = tools.READ_CONFIG(MainActivity.this.getApplicationContext());
				final boolean utiliza_geo = Boolean.parseBoolean(data.get("UTILIZA_GEO").toString());

				//Bloquea botones
				bloquea_botones();



                Object[] horaValida= tools.hora_dispo_valida(context);
                if ( horaValida[0].equals(1) ) {

                    if (tools.GET_CODCLI(context).isEmpty()
                            || tools.GET_CODCLI(context).equals("ERROR")) {
                        desbloquea_botones();
                        tools.showAlert("",
                                "Dispositivo no vinculado.",
                                new ContextThemeWrapper(context, R.style.myDialog));
                    } else if (!new tools().tieneInternet(MainActivity.this.getApplicationContext(), MainActivity.this)) {
                        desbloquea_botones();
                        tools.showAlert("EvdeTor ®", getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(context, R.style.myDialog));
                    } else {

                        final double latitud = tools.geo_latitud_actual;
                        final double longitud = tools.geo_longitud_actual;

                        if (utiliza_geo && (latitud == 0 || longitud == 0)) {

                            desbloquea_botones();


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new tools().GetGeolocalizacion(context);
                                }

                            });

                            tools.showAlert(
                                    "Espere...",
                                    "Estamos obteniendo su ubicación.",
                                    new ContextThemeWrapper(context, R.style.myDialog));
                        } else {

                            open_qr_read("RC");

                        }
                    }

                } else {
                    show_error_hora(Integer.parseInt(horaValida[0].toString()),horaValida[1].toString());
                }

			}
		});


		btn_salida.setEnabled(permite_sg);
		if (!permite_sg) {
			btn_salida.setAlpha(0.2f);
		}

		btn_salida.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_DOWN
						|| me.getAction() == MotionEvent.ACTION_MOVE) {
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}

		});

		// Face marking with code SG, using the same steps and checks as EC.
		btn_salida.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				//Bloquea botones
				bloquea_botones();


                Object[] horaValida= tools.hora_dispo_valida(context);
                if ( horaValida[0].equals(1) ) {

                    tools.show_loading(new ContextThemeWrapper(context, R.style.myDialog), "Cargando", "Iniciando Reconocimiento...");

                    desbloquea_botones();

                    Thread th_marcar = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Map data = tools.READ_CONFIG(MainActivity.this.getApplicationContext());
                            final boolean utiliza_geo = Boolean.parseBoolean(data.get("UTILIZA_GEO").toString());
                            final String key_sdk = data.get("KEY_LUXAND_SDK").toString();

                            final double latitud = tools.geo_latitud_actual;
                            final double longitud = tools.geo_longitud_actual;

                            Object empleados[] = new tools().get_empleados_archivo(MainActivity.this.getApplicationContext());

                            if (tools.GET_CODCLI(context).isEmpty()
                                    || tools.GET_CODCLI(context).equals("ERROR")) {
                                desbloquea_botones();
                                tools.showAlertInThread("",
                                        "Dispositivo no vinculado.",
                                        context);
                            } else if (empleados == null || empleados.length == 0)
                            {//No hay empleados
                                desbloquea_botones();
                                tools.showAlertInThread("",
                                        "Sin Colaboradores asignados, reconfigure su FaceID.(Cod. 85546845)",
                                        context);

                            }else  if (key_sdk.isEmpty() || key_sdk.equals("S/KEY")) {
                                desbloquea_botones();
                                tools.showAlertInThread("",
                                        "Key no configurada.(Cod. 005181184078)",
                                        context);
                            } else if (utiliza_geo && (latitud == 0 || longitud == 0)) {
                                desbloquea_botones();

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        new tools().GetGeolocalizacion(context);
                                    }

                                });

                                tools.showAlertInThread("Espere...",
                                        "Estamos obteniendo su ubicación.",
                                        context);

                            } else {


                                new tools().VERIFICA_TOKEN_PUSH(context);

                                tools.LETRA_FILTRO_VIENDO = "";

                                tools.muestra_inicio = false;
                                tools.muestra_marca = false;

                                tools.muestra_reconocimiento = true;
                                tools.TipoMarcacionHace = "SG";

                                runOnUiThread(new Runnable() {
                                @Override
                                        public void run() {
                                            MainActivity.this.onCreate(savedInstanceState_);
                                        }
                                });

                            }

                        }
                    });
                    th_marcar.start();


                } else {
                    show_error_hora(Integer.parseInt(horaValida[0].toString()),horaValida[1].toString());
                }

			}
		});


		qr_sg.setEnabled(permite_sg);
		if (!permite_sg) {
			qr_sg.setAlpha(0.2f);
		}

		// QR marking with code SG.
		qr_sg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Map data = tools.READ_CONFIG(MainActivity.this.getApplicationContext());
				final boolean utiliza_geo = Boolean.parseBoolean(data.get("UTILIZA_GEO").toString());

				//Bloquea botones
				bloquea_botones();



                Object[] horaValida= tools.hora_dispo_valida(context);
                if ( horaValida[0].equals(1) ) {

                    if (tools.GET_CODCLI(context).isEmpty()
                            || tools.GET_CODCLI(context).equals("ERROR")) {
                        desbloquea_botones();
                        tools.showAlert("",
                                "Dispositivo no vinculado.",
                                new ContextThemeWrapper(context, R.style.myDialog));
                    } else if (!new tools().tieneInternet(MainActivity.this.getApplicationContext(), MainActivity.this)) {
                        desbloquea_botones();
                        tools.showAlert("EvdeTor ®", getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(context, R.style.myDialog));
                    } else {

                        final double latitud = tools.geo_latitud_actual;
                        final double longitud = tools.geo_longitud_actual;

                        if (utiliza_geo && (latitud == 0 || longitud == 0)) {

                            desbloquea_botones();


                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new tools().GetGeolocalizacion(context);
                                }

                            });

                            tools.showAlert(
                                    "Espere...",
                                    "Estamos obteniendo su ubicación.",
                                    new ContextThemeWrapper(context, R.style.myDialog));
                        } else {

                            open_qr_read("SG");

                        }
                    }

                } else {
                    show_error_hora(Integer.parseInt(horaValida[0].toString()),horaValida[1].toString());
                }

			}
		});

		btn_enrolar.setEnabled(permite_enrlar);
		if (!permite_enrlar) {
			btn_enrolar.setAlpha(0.2f);
		}


		btn_enrolar.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_DOWN
						|| me.getAction() == MotionEvent.ACTION_MOVE) {
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}

		});

		// Enrolment needs the device linked and a face-engine key. If PASS_ENROL is set and the
		// padlock is closed, the key prompt takes over. Otherwise the library is activated, and a
		// non-zero result shows a dialog offering reconfiguration (KEY_SDK) instead of opening
		// enrolment.
		btn_enrolar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Map dat = tools.READ_CONFIG(MainActivity.this.getApplicationContext());

				// PASS_ENROL and the face-engine key are read from the config map at click time,
				// so a reconfiguration takes effect on the next tap.
				String pass_asig_config = dat.get("PASS_ENROL").toString();
				String key_sdk = dat.get("KEY_LUXAND_SDK").toString();

				bloquea_botones();


                Object[] horaValida= tools.hora_dispo_valida(context);
                if ( horaValida[0].equals(1) ) {

                    if (tools.GET_CODCLI(context).isEmpty()
                            || tools.GET_CODCLI(context).equals("ERROR")) {
                        desbloquea_botones();
                        tools.showAlert("",
                                "Dispositivo no vinculado.",
                                new ContextThemeWrapper(context, R.style.myDialog));
                    } else if (key_sdk.isEmpty() || key_sdk.equals("S/KEY")) {
                        desbloquea_botones();
                        tools.showAlertInThread("",
                                "Key no configurada.(Cod. 005181184078)",
                                context);
                    } else {

                        if (!pass_asig_config.isEmpty() && !tools.CANDADO_ABIERTO) {

                            solicita_pass("ENROL");

                        } else {
                            desbloquea_botones();

                            tools.show_loading(new ContextThemeWrapper(context, R.style.myDialog), "Cargando", "Iniciando Enrolamiento...");


                            if (FSDK.ActivateLibrary(key_sdk) != 0) {
                                tools.hide_loading();
                                tools.showAlertInThreadWithOK("",
                                        "Key no configurada. Clic en OK para reconfigurar dispositivo.(Cod. 111856564464)", context, "KEY_SDK");
                                return;
                            }

                            new tools().VERIFICA_TOKEN_PUSH(context);


							// FSDK.Initialize runs after a successful activation and before
							// EnrolarActivity opens.
							FSDK.Initialize();


                            // EnrolarActivity is started from a new thread. An exception there
                            // hides the loading dialog and is logged.
                            Thread th_enrol = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {

                                        Intent it_enrol = new Intent(context, EnrolarActivity.class);
                                        startActivity(it_enrol);

                                    } catch (Exception ex) {
                                        tools.hide_loading();
                                        tools.log_croll(getApplicationContext(), "EX:777784848 ERROR: " + ex.getMessage());

                                    }
                                }
                            });
                            th_enrol.start();

                        }


                    }

                } else {
                    show_error_hora(Integer.parseInt(horaValida[0].toString()),horaValida[1].toString());
                }


			}
		});


		btn_reconfig.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_DOWN
						|| me.getAction() == MotionEvent.ACTION_MOVE) {
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}

		});


		btn_reconfig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bloquea_botones();

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// reconfig_app performs the checks. An empty origin gives its success
						// message an OK button that reopens this screen.
						reconfig_app(context, "");
					}

				});

			}
		});


		btn_verasig.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_DOWN
						|| me.getAction() == MotionEvent.ACTION_MOVE) {
					v.setBackgroundResource(R.drawable.btn_marca_click);
				}
				if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
					v.setBackgroundResource(R.drawable.btn_marca);
				}
				return false;
			}

		});

		btn_verasig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bloquea_botones();

				// Viewing the assigned employees always goes through the PASS_CROLL prompt.
				solicita_pass("ASIGNADOS");

			}
		});


		// The padlock opens with PASS_ENROL. While it is open, enrolment and reconfiguration skip
		// their key prompt, and tapping it closes it without a key. Its state lives in
		// tools.CANDADO_ABIERTO, so it survives screen reloads.
		if (tools.CANDADO_ABIERTO) {
			img_candado.setImageResource(R.drawable.candado_verde);
		}

		img_candado.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bloquea_botones();


				if (tools.CANDADO_ABIERTO) {
					tools.CANDADO_ABIERTO = false;
					img_candado.setImageResource(R.drawable.candado_blanco);

					desbloquea_botones();
				} else {

					solicita_pass("CANDADO");
				}

			}
		});

		// Starts the per-second refresh of this layout's last-send label.
		update_ult_envio();



	}


    /**
     * Builds the service-control screen. It syncs when online, then creates one button per record
     * of the activities file. Records are separated by ↓ and fields by ¶: 0 emp, 1 activity id, 2
     * type, 3 schedule name, 4 activity name, 5 performer, 6 and 7 coordinates, 8 and 9 window
     * start and end (HH:mm), 10 minimum minutes, 11 done flag, 12 tolerance in metres. A click
     * checks the device time, the window, the done flag and the distance before it starts or
     * resumes the activity.
     */
    public void LoadControlService() {
        setContentView(R.layout.control_de_servicio);
        tools.hide_loading();
        tools.cual_viendo = "CS";
        LinearLayout caja_actividades = findViewById(R.id.cont_menu_control_service);
        caja_actividades.removeAllViews();
        findViewById(R.id.view_actividades).setVisibility(View.VISIBLE);
        findViewById(R.id.view_tareas).setVisibility(View.GONE);
        LinearLayout.LayoutParams params_lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // sincroniza_control_ss runs the service-control and supervisor cost-centre syncs before
        // the file is read, and it blocks until both end.
        try {
            if (new tools().tieneInternet(this, this)) {
                sincroniza_control_ss();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // An empty activities file shows a message and no buttons.
        String list_act_plan = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_ACTIVIDADES, this));

        if (list_act_plan.isEmpty()) {
            tools.showAlert("EvdeTor ®", "No registra actividades configuradas. Contacte a su superior directo.", this);
        } else {

            for (
                    String linea : list_act_plan.split("↓")) {
                String[] datos = linea.split("¶");
                int emp_act = Integer.parseInt(datos[0]);
                int id_act = Integer.parseInt(datos[1]);
                int tipo_actividad = Integer.parseInt(datos[2]);
                String nombre_horario = datos[3];
                String nombre_act = datos[4];
                String nombre_ejec = datos[5];
                // Coordinates accept a comma as the decimal separator: -33,45 becomes -33.45.
                double latitud_ins = Double.parseDouble(datos[6].replace(",", "."));
                double longitud_ins = Double.parseDouble(datos[7].replace(",", "."));
                String desde = datos[8];
                String hasta = datos[9];
                int pmin = Integer.parseInt(datos[10]);
                boolean realizada = false;
                // A missing done field leaves realizada false.
                try {
                    realizada = Boolean.parseBoolean(datos[11]);
                } catch (
                        Exception e) {
                }
                // Type 4 activities are never shown as done, so they can be started again.
                if (tipo_actividad == 4)
                    realizada = false;
                // Tolerance is field 12 and must be present, because it is parsed without a
                // fallback.
                int tolerancia = Integer.parseInt(datos[12]);
                boolean en_curso = false;
                // The activity in progress is the one whose stored record starts with the same emp
                // and id.
                if (actividad_en_curso[0] != null && Integer.parseInt(actividad_en_curso[0].toString().split("¶")[0]) == emp_act && Integer.parseInt(actividad_en_curso[0].toString().split("¶")[1]) == id_act)
                    en_curso = true;
                String btn_text = nombre_act + " " + nombre_ejec;
                // For a type 4 activity in progress, the label is the cost centre picked in
                // iniciar_actividad_tipo4.
                if (tipo_actividad == 4 && en_curso)
                    btn_text = actividad_en_curso[7].toString();
                // Example button text: Turno A, Aseo, and 08:00 - 10:00 on three lines, then
                // (Realizada) when done or (En Curso) when in progress.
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
                // The flags are copied into effectively final locals so the click listener can
                // capture them.
                boolean finalEn_curso = en_curso;
                final boolean finalRealizada = realizada;
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Object[] hora_dispo_valida = tools.hora_dispo_valida(context);
                        if (hora_dispo_valida[0].equals(1)) {
                            Calendar c = Calendar.getInstance();
                            Date dt_horario_desde = null;
                            Date dt_horario_hasta = null;
                            Date dt_hora_act = null;
                            try {
                                SimpleDateFormat format_fd = new SimpleDateFormat("dd-MM-yyyy HH:mm");
                                Calendar cal = Calendar.getInstance();
                                // Formatting and then parsing with dd-MM-yyyy HH:mm drops the
                                // seconds, so now is compared with the window ends at minute
                                // precision.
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
                                // schedule crosses midnight: up to the end time it began the day
                                // before, after it the end time belongs to the next day
                                if (hora_desde > hora_hasta) {
                                    c = Calendar.getInstance();
                                    // Example with desde 22:00 and hasta 06:00. At 02:00, now is
                                    // not after today 06:00, so the start moves to yesterday
                                    // 22:00. At 23:00, now is after 06:00, so the end moves to
                                    // tomorrow 06:00. In both cases now falls inside the window.
                                    if (!dt_hora_act.after(dt_horario_hasta)) {
                                        c.setTime(dt_horario_desde);
                                        c.add(Calendar.DATE, -1);
                                        dt_horario_desde = c.getTime();
                                    } else {
                                    c.setTime(dt_horario_hasta);
                                    c.add(Calendar.DATE, 1);
                                    dt_horario_hasta = c.getTime();
                                    }
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Both window ends are inclusive, so starting at exactly desde or
                            // hasta is allowed.
                            if (dt_hora_act.before(dt_horario_desde) || dt_hora_act.after(dt_horario_hasta)) {
                                tools.showAlert("EvdeTor ®", "Aun no puede comenzar la actividad según configuración.", context);
                            } else if (finalRealizada) {
                                tools.showAlert("EvdeTor ®", "Actividad ya realizada.", context);
                            } else {
                                // The distance from the installation to the last stored position
                                // must not exceed the tolerance from field 12.
                                int dis_real = tools.DistanciaEntreDosPuntos(latitud_ins, longitud_ins, tools.geo_latitud_actual, tools.geo_longitud_actual);
                                if (dis_real > tolerancia) {
                                    tools.showAlert("EvdeTor ®", "No puede iniciar la actividad ya que se encuentra a " + dis_real + "mt de la instalación, la tolerancia máxima permitida es de " + tolerancia + "mt.", context);
                                } else {
                                    // Starting a different activity while one is in progress needs
                                    // confirmation, because actividad_en_curso is replaced and the
                                    // earlier progress is dropped.
                                    if (!finalEn_curso && actividad_en_curso[0] != null) {
                                        new AlertDialog.Builder(MainActivity.this)
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .setTitle("EvdeTor ®")
                                                .setMessage("Ya existe otra actividad en curso ¿Confirma comenzar esta nueva actividad? Perderá el progreso de la actividad en curso.")
                                                .setPositiveButton("SI", new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Type 4 goes through the cost-centre picker, which
                                                        // fills actividad_en_curso itself. Other types reset
                                                        // the array and store the record before starting.
                                                        if (tipo_actividad == 4)
                                                            iniciar_actividad_tipo4(emp_act, id_act, pmin, linea);
                                                        else {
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
                                        // With no conflict: if an activity is in progress, which
                                        // can only be this one here, its tasks are shown without
                                        // restarting the timer. Otherwise the activity starts.
                                        if (actividad_en_curso[0] != null) {
                                            view_tareas(emp_act, id_act);
                                        } else if (tipo_actividad == 4)
                                            iniciar_actividad_tipo4(emp_act, id_act, pmin, linea);
                                        else {
                                            actividad_en_curso[0] = linea;
                                            iniciar_actividad(emp_act, id_act, pmin);
                                        }
                                    }
                                }
                            }
                        } else {
                            show_error_hora(Integer.parseInt(hora_dispo_valida[0].toString()), hora_dispo_valida[1].toString());
                        }
                    }
                });
                caja_actividades.addView(btn);

            }
        }
    }

    /**
     * Lets a type 4 activity start at a chosen cost centre. Lines of the supervisor cost-centre
     * file are separated by ↓, with fields 0 to 2 numeric ids, 3 and 4 the label, 5 and 6
     * coordinates, and 7 the tolerance in metres. On OK the distance to the chosen centre is
     * checked. actividad_en_curso is then reset, with the record in slot 0, the ids in slots 4 to
     * 6 and the label in slot 7, before iniciar_actividad runs.
     */
    public void iniciar_actividad_tipo4(int emp_act, int id_act, int pmin, String list_act_plan) {
        String cecos = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_CECOS_SUP, this));
        String[] dat_cecos = cecos.split("↓");
        String[] items_cecos_lv = new String[dat_cecos.length];
        int i = 0;
        for (String cc :
                dat_cecos) {
            items_cecos_lv[i++] = cc.split("¶")[3] + " " + cc.split("¶")[4];
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Prepare dialog title
        builder.setTitle("Seleccione CECOS");

        // One-element arrays let the selection lambda write values that the OK listener reads.
        // Nothing is preselected (index -1), so with no selection the ids stay 0 and the
        // coordinates stay 0,0.
        final int[] mClickedDialogEntryIndex = {-1};
        int[] cli_sel = {0};
        int[] sec_sel = {0};
        int[] ins_sel = {0};
        String[] text_cecos_sel = {""};
        double[] latitud_ins = {0.0};
        double[] longitud_ins = {0.0};
        int[] tolerancia = {0};

        // what action will be done on click of each item
        builder.setSingleChoiceItems(items_cecos_lv, mClickedDialogEntryIndex[0], (dialog, which) -> {
            cli_sel[0] = Integer.parseInt(dat_cecos[which].split("¶")[0]);
            sec_sel[0] = Integer.parseInt(dat_cecos[which].split("¶")[1]);
            ins_sel[0] = Integer.parseInt(dat_cecos[which].split("¶")[2]);
            text_cecos_sel[0] = items_cecos_lv[which];
            latitud_ins[0] = Double.parseDouble(dat_cecos[which].split("¶")[5].replace(",", "."));
            longitud_ins[0] = Double.parseDouble(dat_cecos[which].split("¶")[6].replace(",", "."));
            tolerancia[0] = Integer.parseInt(dat_cecos[which].split("¶")[7]);
        });
        MainActivity context = this;
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int dis_real = tools.DistanciaEntreDosPuntos(latitud_ins[0], longitud_ins[0], tools.geo_latitud_actual, tools.geo_longitud_actual);
                if (dis_real > tolerancia[0]) {
                    tools.showAlert("EvdeTor ®", "No puede iniciar la actividad ya que se encuentra a " + dis_real + "mt de la instalación, la tolerancia máxima permitida es de " + tolerancia[0] + "mt.", context);
                } else {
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

    /**
     * Starts the activity. It saves pmin, stamps the start time (dd-MM-yyyy HH:mm) in
     * actividad_en_curso[3], shows the tasks, and starts a one-second countdown of pmin minutes.
     * The finish button becomes usable only when the countdown reaches zero.
     */
    public void iniciar_actividad(int emp_act, int id_act, int pmin_en_curso) {
        MainActivity.pmin_en_curso = pmin_en_curso;
        SimpleDateFormat format_fd = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        Calendar cal = Calendar.getInstance();
        actividad_en_curso[3] = format_fd.format(cal.getTime());
        view_tareas(emp_act, id_act);
        // For example, pmin 15 gives 900 seconds.
        interval = pmin_en_curso * 60;
        try {
            // The task decrements interval on the Timer's thread and posts the display update to
            // the UI thread. The label and button are looked up on each tick, and the update is
            // skipped when the label is absent, such as after a screen change.
            TimerTask timer_task = new TimerTask() {
                @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                @Override
                public void run() {
                    setInterval();
                    MainActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // For interval 3725 this is 3725000, shown as "1hr 2min 5sg". Hours
                            // wrap at 24.
                            int milisegundos = interval * 1000;

                            int sg = (milisegundos / 1000) % 60;
                            int mm = (milisegundos / (1000 * 60)) % 60;
                            int hr = (milisegundos / (1000 * 60 * 60)) % 24;

                            TextView txt = findViewById(R.id.txt_timer_pmin);
                            if (txt != null) {
                                txt.setText((hr > 0 ? hr + "hr" + (hr > 1 ? "s" : "") : "") + " " + (mm > 0 ? mm + "min" : "") + " " + sg + "sg");
                                // At zero (or past it, when a tick came before this ran) the
                                // finish button is enabled and wired, and the countdown stops.
                                if (milisegundos <= 0) {
                                    txt.setText("Ya puede...");
                                    Button btn = findViewById(R.id.btn_fin_act);
                                    btn.setEnabled(true);
                                    btn.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            fin_act();
                                        }
                                    });
                                    tools.TimerPmin.cancel();
                                }
                            }
                        }

                    });
                }
            };
            // The previous countdown is cancelled before a new Timer replaces it, so only the new
            // countdown keeps lowering interval.
            tools.TimerPmin.cancel();
            tools.TimerPmin.purge();
            tools.TimerPmin = new Timer();
            // Ticks every 1000 ms starting at once, so the first display is already one second
            // below the full time: 300 shows 4min 59sg.
            tools.TimerPmin.scheduleAtFixedRate(timer_task, 0, 1000);
        } catch (Exception e) {
        }
    }

    /**
     * Pre-decrement returns the value after lowering it, so 300 becomes 299.
     */
    private static final int setInterval() {
        return --interval;
    }

    /**
     * Sends the activity in progress through tools. A true result shows a sent message; false
     * shows one saying the activity will go with the next. In both cases the activity is cleared
     * and the list reloaded. dat_usu[1] is the name used in the message.
     */
    public void fin_act() {
        Object[] dat_usu = tools.get_datos_usu_login(this);
        try {
            // ENVIA_CONTROL_SS_ONLINE_WS receives the whole actividad_en_curso array: record,
            // tasks, answers, start time and, for type 4, the cost centre.
            if (new tools().ENVIA_CONTROL_SS_ONLINE_WS(this, actividad_en_curso))
                tools.showAlert("EvdeTor", "Estimado(a) " + dat_usu[1] + ". La actividad se ha enviado correctamente.", this);
            else
                tools.showAlert("EvdeTor", "Estimado(a) " + dat_usu[1] + ". Ups! Ahora no tienes internet, la actividad se guardó y se enviará cuando realices una nueva.", this);
            actividad_en_curso = new Object[8];
            LoadControlService();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the tasks of one activity. Lines of the tasks file (↓ separated, with fields emp,
     * activity, task id and name) that match emp_act and id_act each become a button that opens
     * the task's questions. The matching lines are kept in actividad_en_curso[1], and llave_cst
     * records the pair as emp-act.
     */
    public void view_tareas(int emp_act, int id_act) {
        tools.cual_viendo = "CS_T";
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
        // Slot 1 is overwritten each time the task list is shown.
        actividad_en_curso[1] = datos_actividad;
    }


    //         CONTROL DE RONDA
    public void view_preguntas(int emp, int id_act, int id_tarea) {
        // Lists the questions of one task. Each has a checkbox, a comment toggle and an attach
        // icon, with a hidden comment row below it. Question fields are 0 emp, 1 activity, 2 task,
        // 3 question id, 4 text, 5 checked, 6 and 7 coordinates at the last change, and 8 comment.
        // llave_csp (emp-act-task) lets back return to the task list.
        tools.cual_viendo = "CS_P";
        llave_csp = emp + "-" + id_act + "-" + id_tarea;

        String s_dat_actividad = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_PREGUNTAS, this));
        s_dat_actividad = actividad_en_curso[2] != null ? actividad_en_curso[2].toString() : s_dat_actividad;
        // Question data is read from the questions file, but a non-null actividad_en_curso[2]
        // takes precedence, so edits made earlier in the activity are kept. Records are separated
        // by "↓", and fields within a record by "¶".
        String[] s_puntos = s_dat_actividad.split("↓");

        ((LinearLayout) findViewById(R.id.view_tareas)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.view_preguntas)).setVisibility(View.VISIBLE);
        // The questions part replaces the tasks part inside the same layout, and the list is
        // rebuilt from scratch.
        LinearLayout cont_preguntas = ((LinearLayout) findViewById(R.id.cont_preguntas));
        cont_preguntas.removeAllViews();

        LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams layoutParams_btn = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f);
        LinearLayout.LayoutParams layoutParams_txt = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f);

        // s_com collects the question lines of this activity, both for the task shown and for its
        // other tasks, and becomes actividad_en_curso[2] at the end. Lines of other activities are
        // left out.
        String s_com = "";
        for (String p : s_puntos) {
            if (!p.isEmpty()) {
                String[] o = p.split("¶");
                int emp_act_p = Integer.parseInt(o[0]); //0
                int id_act_p = Integer.parseInt(o[1]); //1
                int id_tarea_p = Integer.parseInt(o[2]); //2
                int id_pregunta = Integer.parseInt(o[3]); //3

                String pregunta = o[4]; //4
                boolean state = false;

            // A missing checked field reads as false.
            try {
                state = Boolean.parseBoolean(o[5]); //5
            } catch (Exception error) {

            }

                if (emp_act_p == emp && id_act_p == id_act && id_tarea_p == id_tarea) {
                    // Generated ids link the widgets: the comment icon's tag holds the id of the
                    // hidden comment row, and the EditText's tag holds the checkbox id.
                    final int id_cont_pregunta = View.generateViewId();
                    final int idch = View.generateViewId();
                    s_com += (s_com.isEmpty() ? "" : "↓") + p;

                    LinearLayout cont_p = new LinearLayout(this);
                    cont_p.setLayoutParams(layoutParams);
                    cont_p.setOrientation(LinearLayout.HORIZONTAL);

                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setLayoutParams(layoutParams1);
                    checkBox.setText(pregunta);
                    // The saved state is applied before the listener is attached, so restoring it
                    // does not rewrite the record.
                    checkBox.setChecked(state);
                    checkBox.setId(idch);
                    // A change is saved only while the last position is inside the activity's
                    // perimeter. The matching line in actividad_en_curso[2] is rebuilt with the
                    // new checked value and the current coordinates, keeping its text and comment,
                    // and every other line is copied unchanged. Outside the perimeter only an
                    // alert appears: the stored value keeps its old state while the checkbox shows
                    // the new one.
                    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (en_perimetro_actividad_en_proceso(tools.geo_latitud_actual, tools.geo_longitud_actual)) {
                                String s_sal = "";
                                String s_dat_actividad = actividad_en_curso[2].toString();
                                String[] s_puntos = s_dat_actividad.split("↓");
                                for (String p : s_puntos) {
                                    int emp_act_p = Integer.parseInt(p.split("¶")[0]);
                                    int id_act_p = Integer.parseInt(p.split("¶")[1]);
                                    int id_tarea_p = Integer.parseInt(p.split("¶")[2]);
                                    int id_pregunta_r = Integer.parseInt(p.split("¶")[3]);

                                    if (emp_act_p == emp && id_act_p == id_act && id_tarea_p == id_tarea && id_pregunta_r == id_pregunta) {
                                        String comentario = "";
                                        try {
                                            comentario = p.split("¶")[8].toString();
                                        } catch (Exception error) {
                                        }
                                        s_sal += (s_sal.isEmpty() ? "" : "↓") +
                                                emp_act_p + "¶" +
                                                id_act_p + "¶" +
                                                id_tarea_p + "¶" +
                                                id_pregunta_r + "¶" +
                                                p.split("¶")[4] + "¶" +
                                                isChecked + "¶" +
                                                tools.geo_latitud_actual + "¶" +
                                                tools.geo_longitud_actual + "¶" + comentario;
                                    } else {
                                        s_sal += (s_sal.isEmpty() ? "" : "↓") + p;
                                    }
                                }
                                // Slot 2 now holds the full set with this answer updated, and
                                // fin_act sends it from there.
                                actividad_en_curso[2] = s_sal;
                            } else {
                                tools.showAlert("", "Ha salido del perímetro autorizado, favor vuelva a la instalación para continuar y finalizar su actividad.", tools.contexto_app);
                            }
                        }
                    });
                    cont_p.addView(checkBox);

                    ImageView img = new ImageView(this);
                    img.setLayoutParams(layoutParams_btn);
                    img.setImageDrawable(getDrawable(R.drawable.baseline_comment_black_48));
                    img.setTag(id_cont_pregunta);
                    // Toggles the comment row between visible and gone.
                    img.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int id_cont_pregunta = Integer.parseInt(v.getTag().toString());
                            LinearLayout ll = (LinearLayout) findViewById(id_cont_pregunta);
                            if (ll.getVisibility() == View.GONE) {
                                ll.setVisibility(View.VISIBLE);
                            } else {
                                ll.setVisibility(View.GONE);
                            }
                        }
                    });
                    cont_p.addView(img);

                    img = new ImageView(this);
                    img.setLayoutParams(layoutParams_btn);
                    img.setImageDrawable(getDrawable(R.drawable.baseline_attach_file_black_48));
                    cont_p.addView(img);

                    cont_preguntas.addView(cont_p);

                    // Hidden row holding the comment box. It is placed right after its question
                    // and found later by its generated id.
                    LinearLayout ll = new LinearLayout(this);
                    ll.setLayoutParams(layoutParams);
                    ll.setOrientation(LinearLayout.HORIZONTAL);
                    ll.setVisibility(View.GONE);
                    ll.setId(id_cont_pregunta);

                    EditText editText = new EditText(this);
                    editText.setLayoutParams(layoutParams_txt);
                    editText.setTag(idch);
                    // The saved comment (field 8) is filled in before the watcher is attached, for
                    // the same reason as the checkbox.
                    if (o.length > 8) editText.setText(o[8]);
                    // Each keystroke rewrites the matching line with the whole comment, the stored
                    // checked value and the current coordinates, under the same perimeter rule as
                    // the checkbox.
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            String com = s.toString();
                            if (en_perimetro_actividad_en_proceso(tools.geo_latitud_actual, tools.geo_longitud_actual)) {
                                String s_sal = "";
                                String s_dat_actividad = actividad_en_curso[2].toString();
                                String[] s_puntos = s_dat_actividad.split("↓");
                                for (String p : s_puntos) {
                                    int emp_act_p = Integer.parseInt(p.split("¶")[0]);
                                    int id_act_p = Integer.parseInt(p.split("¶")[1]);
                                    int id_tarea_p = Integer.parseInt(p.split("¶")[2]);
                                    int id_pregunta_r = Integer.parseInt(p.split("¶")[3]);

                                    if (emp_act_p == emp && id_act_p == id_act && id_tarea_p == id_tarea && id_pregunta_r == id_pregunta) {
                                        boolean state = false;
                                        try {
                                            state = Boolean.parseBoolean(p.split("¶")[5]);
                                        } catch (Exception error) {
                                        }
                                        s_sal += (s_sal.isEmpty() ? "" : "↓") +
                                                emp_act_p + "¶" +
                                                id_act_p + "¶" +
                                                id_tarea_p + "¶" +
                                                id_pregunta_r + "¶" +
                                                p.split("¶")[4] + "¶" +
                                                state + "¶" +
                                                tools.geo_latitud_actual + "¶" +
                                                tools.geo_longitud_actual + "¶" + com;
                                    } else {
                                        s_sal += (s_sal.isEmpty() ? "" : "↓") + p;
                                    }
                                }
                                actividad_en_curso[2] = s_sal;
                            }else {
                                tools.showAlert("", "Ha salido del perímetro autorizado, favor vuelva a la instalación para continuar y finalizar su actividad.", tools.contexto_app);
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    ll.addView(editText);
                    cont_preguntas.addView(ll);
                } else {
                    // Questions of the activity's other tasks are kept, so switching tasks does
                    // not lose their answers.
                    if (emp_act_p == emp && id_act_p == id_act) {
                        s_com += (s_com.isEmpty() ? "" : "↓") + p;
                    }
                }
            }
        }
        actividad_en_curso[2] = s_com;
    }

    /**
     * Returns false when no activity is in progress. Otherwise it compares the distance from the
     * installation to the given position with the allowed radius, inclusively: radius 100 with
     * distance 100 gives true, and 101 gives false.
     */
    public static boolean en_perimetro_actividad_en_proceso(double geo_latitud_actual, double geo_longitud_actual) {
        if (actividad_en_curso[0] != null) {
            String tarea = actividad_en_curso[0].toString();
            // Activity record fields (see LoadControlService): 0 emp, 1 activity, 6 and 7 the
            // installation's coordinates, 12 the allowed distance.
            int emp = Integer.parseInt(tarea.split("¶")[0]);
            int id_ins = Integer.parseInt(tarea.split("¶")[1]);
            double lat = Double.parseDouble(tarea.split("¶")[6].replace(",", "."));
            double lng = Double.parseDouble(tarea.split("¶")[7].replace(",", "."));
            int radio = Integer.parseInt(tarea.split("¶")[12]);

            double dist = tools.DistanciaEntreDosPuntos(lat, lng, geo_latitud_actual, geo_longitud_actual);
            return dist <= radio;
        }
        return false;
    }

    /**
     * Shows the round screen. An empty punto_sel builds the menu: sync, session recovery,
     * installation spinner, and the next-round and unscheduled-round buttons. A non-empty one has
     * the form emp¶round¶… and opens that round's points, where round -1 means an unscheduled
     * round. The round counters are loaded in both cases, and any exception is logged.
     */
    public void LoadControlDeRonda(String punto_sel) {
        try {
            setContentView(R.layout.control_de_ronda);
            tools.hide_loading();
            tools.cual_viendo = "CR";

            if (punto_sel.isEmpty()) {
                int cont = 0;
                ((LinearLayout) findViewById(R.id.cont_menu_ronda)).setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.cont_ronda)).setVisibility(View.GONE);

                try {
                    if (new tools().tieneInternet(this, this)) {
                        // Round sync is skipped while an unscheduled round (-1) is being started.
                        if (tools.id_ronda_a_iniciar != -1) {
                            sincroniza_rondas();
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                //RECUPERA SESION DE RONDA
                String emp_sel = "";
                String sesion_ronda = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_CC_SEL, this));
                if (!sesion_ronda.isEmpty()) {
                    // Session record: field 0 "SI" locks the installation spinner, field 1 is the
                    // cost centre, fields 2 and 3 form the label, and field 4 is emp.
                    emp_sel = sesion_ronda.split("¶")[4];
                    if ("SI".equals(sesion_ronda.split("¶")[0])) {
                        Spinner s_find_ins_ronda = findViewById(R.id.s_find_ins_ronda);
                        s_find_ins_ronda.setEnabled(false);
                    }
                    try {
                        change_cc_sel(sesion_ronda.split("¶")[1], sesion_ronda.split("¶")[2] + " " + sesion_ronda.split("¶")[3], emp_sel);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // The four totals are set to zero here and filled from the counters file at the
                // end of this method.
                set_totales();

                //FILTRO DE CENTRO DE COSTOS
                Spinner spinnerCeCos = (Spinner) findViewById(R.id.s_find_ins_ronda);

                // get_ins_ronda gives one entry per distinct value of round field 3: [0] that
                // value, [1] the label, and [2] round field 1.
                List<Object[]> lins = get_ins_ronda();
                cont = 0;
                String[] items = new String[lins.size()];
                for (Object[] cc : lins) {
                    // Item labels come from entry [1], and the list keeps the order of lins, so
                    // pos indexes both.
                    items[cont] = cc[1].toString(); //NOMBRE DEL SPINNER
                    cont++;
                }
                ArrayAdapter<String> adapterCeCos =
                        new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
                spinnerCeCos.setAdapter(adapterCeCos);
                // The spinner starts at the installation of the session record.
                for (int i = 0; i < lins.size(); i++) {
                    if (!sesion_ronda.isEmpty() && lins.get(i)[0].toString().equals(sesion_ronda.split("¶")[1])) {
                        spinnerCeCos.setSelection(i);
                    }
                }
                spinnerCeCos.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        String ins_sel = (String) parent.getItemAtPosition(pos);
                        Object[] cc = lins.get(pos);
                        // emp here is cc[0] (round field 3) and cecos is cc[2] (round field 1).
                        // change_cc_sel receives them as the cost centre and as EMP_CR, the order
                        // get_proxima_ronda2 matches on. The selection's points are fetched first.
                        // Android also reports the initial selection once the spinner is laid out,
                        // so this runs on each load.
                        String emp = cc[0].toString();
                        String cecos = cc[2].toString();

                        try {
                            try {
                                new tools().GET_PUNTOS_CECOS(MainActivity.this, emp, cecos);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            change_cc_sel(emp, ins_sel, cecos);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });

                //BOTON RONDA PROG
                btn_prox_ronda = (Button) findViewById(R.id.btn_prox_ronda);
                btn_prox_ronda.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                            v.setBackgroundResource(R.drawable.btn_marca_click);
                        }

                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.btn_marca_verde);
                        }
                        return false;
                    }
                });

                btn_prox_ronda.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Object tag = null;
                        tag = v.getTag();
                        // The tag is a "¶" separated round record: field 0 emp, field 1 round
                        // id, field 4 date. With no tag or an empty tag, the click does nothing.
                        if (tag != null) {
                            if (!tag.toString().isEmpty()) {
                                String emp_ronda = tag.toString().split("¶")[0];
                                int id_ronda = Integer.parseInt(tag.toString().split("¶")[1]);
                                String fecha_ronda = tag.toString().split("¶")[4];
                                LoadLoginRonda(emp_ronda, id_ronda, fecha_ronda);
                            }
                        }
                    }
                });

                //BOTON RONDA NO PROG
                btn_ronda_no_prog = (Button) findViewById(R.id.btn_ronda_no_prog);
                btn_ronda_no_prog.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                            v.setBackgroundResource(R.drawable.btn_marca_click);
                        }

                        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                            v.setBackgroundResource(R.drawable.btn_marca_verde);
                        }
                        return false;
                    }
                });
                // Captured so the unscheduled-round button can fall back to the emp of the session
                // read at load time when the session file is empty at tap time.
                String finalEmp_sel = emp_sel;
                btn_ronda_no_prog.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // -1 and an empty date open the login for an unscheduled round, for the
                        // company of the session record as it stands when tapped.
                        String sesion = tools.readFromFileConfig(MainActivity.this, tools.getStringVar(R.string.ARCHIVO_RONDA_CC_SEL, MainActivity.this));
                        LoadLoginRonda(sesion.isEmpty() ? finalEmp_sel : sesion.split("¶")[4], -1, "");
                    }
                });
            } else {
                // Resuming a round: field 0 is emp and field 1 the round id. Round -1 goes to the
                // unscheduled view, which takes the whole key as its non-empty marker, so the
                // in-process record is kept.
                int emp = Integer.parseInt(punto_sel.split("¶")[0]);
                int id_ronda = Integer.parseInt(punto_sel.split("¶")[1]);

                if (id_ronda == -1) {
                    load_puntos_ronda_no_progamada(punto_sel.split("¶")[0], punto_sel);
                }
                else {
                    load_puntos_ronda(emp, id_ronda, punto_sel);
                }
                hideKeyboard(this);
            }
            hideKeyboard(this);

            //CONTADORES RONDAS
            load_contadores();
        }catch (Exception error){
            tools.log_croll(this,"LoadControlDeRonda: " + error.getMessage());
        }
    }

    /**
     * Fills the five counters from a ¶-separated record: total, done, omitted, pending, and an
     * optional unscheduled count. A missing fifth field gives 0, an empty file gives all zeros,
     * and labels not in the current layout are skipped.
     */
    public void load_contadores(){
        String total = "";
        String realizadas = "";
        String omitidas = "";
        String pendientes = "";
        String no_prog = "0";

        String s_ronda_contadores = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_CONTADORES, this));
        if (!s_ronda_contadores.isEmpty()) {
            total = (s_ronda_contadores.split("¶")[0]);
            realizadas = (s_ronda_contadores.split("¶")[1]);
            omitidas = (s_ronda_contadores.split("¶")[2]);
            pendientes = (s_ronda_contadores.split("¶")[3]);
            try {
                no_prog = (s_ronda_contadores.split("¶")[4]);
            }catch (Exception error){
                no_prog = "0";
            }
        }else{
            total = "0";
            realizadas = "0";
            omitidas = "0";
            pendientes = "0";
            no_prog = "0";
        }
        TextView lbl_pendientes = ((TextView) findViewById(R.id.lbl_total_rondas));
        if (lbl_pendientes != null) { lbl_pendientes.setText("" + total); }

        lbl_pendientes = ((TextView) findViewById(R.id.lbl_rondas_realizada));
        if (lbl_pendientes != null) { lbl_pendientes.setText("" + realizadas); }

        lbl_pendientes = ((TextView) findViewById(R.id.lbl_rondas_omitidas));
        if (lbl_pendientes != null) { lbl_pendientes.setText("" + omitidas); }

        lbl_pendientes = ((TextView) findViewById(R.id.lbl_rondas_pendientes));
        if (lbl_pendientes != null) { lbl_pendientes.setText("" + pendientes); }

        lbl_pendientes = ((TextView) findViewById(R.id.lbl_rondas_no_prog));
        if (lbl_pendientes != null) { lbl_pendientes.setText("" + no_prog); }
    }


    //Carga los puntos de una ronda
    //Si parametros_guardar_ronda viene vacío se inicia una nueva ronda en proceso
    public void load_puntos_ronda(int  id_empresa,int id_ronda,String parametros_guardar_ronda)
    {
        // Shows the points of a scheduled round in file order. A new round (empty
        // parametros_guardar_ronda) first writes a fresh in-process record and empties the image
        // file. Each point becomes a row with its status, a button to scan its QR, a photo button
        // and an omit button, followed by a row of its photos. Only the first pending point can be
        // scanned or omitted, and finishing is refused while any point is pending.
        final int emp_in=id_empresa;
        final int id_ronda_in=id_ronda;
        hideKeyboard(this);

        if(parametros_guardar_ronda.isEmpty()) {
            Calendar c = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            String hora_actual = df.format(c.getTime());
            // New in-process record: emp¶round¶start time¶. The trailing ¶ starts field 3, where
            // point entries such as the OM line from the omit button are appended.
            tools.writeToFileConfig( id_empresa + "" + "¶" + id_ronda + "¶" + hora_actual + "¶", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
            tools.writeToFileConfig( "", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
        }
        // The record is read back, so a resumed round shows what was marked before. Field 3, when
        // present, holds the marked entries split on &.
        String rondas_en_proceso = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
        String[] rrondas = new String[0];
        String[] puntos_qr = new String[0];
        if(!rondas_en_proceso.isEmpty()) {
            rrondas = rondas_en_proceso.split("¶"); // ¶ id_empresa=0,id_ronda=1,hora=2,puntos=3
            if(rrondas.length>3)puntos_qr = rrondas[3].split("&"); // estado (QR, OM)=0;id_empresa=1;id_ronda=2;id_punto=3;fecha=4;latitud=5;longitud=6;orden=8
        }
        // The menu part of the round layout is hidden and the round part is shown.
        LinearLayout layaout_menu_contol_rondas = (LinearLayout) findViewById(R.id.cont_menu_ronda);
        layaout_menu_contol_rondas.setVisibility(View.GONE);
        LinearLayout layaout_ronda = (LinearLayout) findViewById(R.id.cont_ronda);
        layaout_ronda.setVisibility(View.VISIBLE);
        final LinearLayout linearlayaout_puntos = (LinearLayout) findViewById(R.id.cont_puntos);
        Button btn_fin_ronda = (Button) findViewById(R.id.btn_fin_ronda);
        btn_fin_ronda.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View Button, MotionEvent theMotion) {
                switch(theMotion.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        Button.setBackgroundResource(R.drawable.btn_marca_click);//boton presionado en el estado
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        Button.setBackgroundResource(R.drawable.btn_marca);  // boton en su estado normal
                        break;
                } // fin del switch
                return false;
            } // fin del metodo onTouch
        } // fin de la clase onTouchListener
        ); // fin de la llamada setOnTouchListener
btn_fin_ronda.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
        // Finish reads the round-login user: field 1 goes into the record, and field 2 is the name
        // used in the messages.
        Object datos_users[] = tools.get_datos_usu_login_ronda(MainActivity.this);
        //registrar fin de ronda en el archivo de la ronda en proceso
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String hora_actual = df.format(c.getTime());
        // The observation must be filled in when any point was omitted.
        String obs_ronda = ((EditText) findViewById(R.id.i_obs_ronda)).getText().toString();
        // The closing fields are appended after the points chunk: an empty field, end time,
        // observation, user, another empty field, then the start date. A refused finish puts the
        // record back as it was, so points marked afterwards stay in the points field.
        final String ronda_sin_cierre = tools.readFromFileConfig(getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));
        tools.AppendToFileConfig("" +"¶" + hora_actual+"¶"+ obs_ronda +"¶"+ datos_users[1].toString()+"¶¶" +tools.fecha_y_hora_ronda_a_iniciar , getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));

        final String rta_info_ronda_en_proceso = tools.readFromFileConfig(getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));
        String rta_info_ronda_en_proceso_img = tools.readFromFileConfig(getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG,getApplicationContext()));
        if(!rta_info_ronda_en_proceso.isEmpty()){
            //Valida puntos pendientes y omitidos
            for(int x=0;x<linearlayaout_puntos.getChildCount();x++) {
                // The status checks walk the point rows. Image rows are tagged lcont_img and
                // skipped. A point row's Integer tag plus 2000 is the id of its status label,
                // whose tag is PDTE, OK or OM.
                final LinearLayout view_linea = (LinearLayout) linearlayaout_puntos.getChildAt(x);
                if(view_linea!=null) {
                    final Object tag = view_linea.getTag();
                    if (!tag.toString().equals("lcont_img")) {
                        int id_img_estado_punto = Integer.parseInt(tag.toString()) + 2000;
                        TextView img_estado_punto = (TextView) findViewById(id_img_estado_punto);
                        final String estado_punto = img_estado_punto.getTag().toString();
                        if (estado_punto.equals("PDTE")) {
                            tools.writeToFileConfig(ronda_sin_cierre, getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));
                            tools.showAlertInThread("Error", "No puede finalizar la ronda, hay puntos pendientes.", MainActivity.this);
                            return;
                        } else if (estado_punto.equals("OM") && obs_ronda.isEmpty()) {
                            tools.writeToFileConfig(ronda_sin_cierre, getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));
                            tools.showAlertInThread("Error", "Debe indicar un comentario ya que omitió puntos.", MainActivity.this);
                            return;
                        }
                    }
                }
            }
            //Pregunta si tiene internet
            if(new tools().tieneInternet(getApplicationContext(),MainActivity.this)){
                // Online, envia_ronda_online sends the round and queues it itself on failure.
                // Offline, the round is queued here as record[images§. In both cases the
                // in-process files are emptied, the round login is closed and the menu is
                // reloaded.
                if (envia_ronda_online(rta_info_ronda_en_proceso, rta_info_ronda_en_proceso_img)) {
                    tools.showAlert("EvdeTor", "Estimado(a) " + datos_users[2] + ". La ronda se ha enviado correctamente.", MainActivity.this);
                }
            }else{
                //Se guarda la ronda que se hizo pero no pudo ser enviada
                tools.AppendToFileConfig("" +rta_info_ronda_en_proceso+"[" +rta_info_ronda_en_proceso_img+ "§", getApplicationContext(),  tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS,getApplicationContext()));
                tools.showAlert("EvdeTor", "Estimado(a) " + datos_users[2]+ ". Ups! Ahora no tienes internet, la ronda se guardó y se enviará cuando realices una nueva.", MainActivity.this);
            }
            // Emptying both in-process files ends the round locally, whether it was sent or
            // queued.
            tools.writeToFileConfig( "", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));
            tools.writeToFileConfig( "", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG,getApplicationContext()));
            CerrarSesionLoginRonda();
            LoadControlDeRonda("");
        }
    }
}); // fin de la llamada setOnClickListener
        Button btn_cancelar_ronda = (Button) findViewById(R.id.btn_cancelar_ronda);
        btn_cancelar_ronda.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View Button, MotionEvent theMotion) {
                switch (theMotion.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        Button.setBackgroundResource(R.drawable.btn_marca_click);//boton presionado en el estado
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        Button.setBackgroundResource(R.drawable.btn_marca);  // boton en su estado normal
                        break;
                } // fin del switch
                return false;
            } // fin del metodo onTouch
        } // fin de la clase onTouchListener
        ); // fin de la llamada setOnTouchListener
btn_cancelar_ronda.setOnClickListener(new View.OnClickListener() {
    @Override
    public void onClick(View view) {
        // Cancel empties only the in-process record. The image file is emptied when the next round
        // starts.
        tools.writeToFileConfig( "", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));
        LoadControlDeRonda("");
    }
}); // fin de la llamada setOnClickListener
        LinearLayout.LayoutParams lparams_txt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1.0f);
        LinearLayout.LayoutParams lparams_punto = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,.5f);
        LinearLayout.LayoutParams lparams_btn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,1.0f);

        linearlayaout_puntos.removeAllViews();
        String[] cadena_rondas = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDAS,this)).split("§"); // ronda=> id_empresa=1,id_ronda=2,puntos=19
        for (final String ronda_ : cadena_rondas) {
            final String[] info_ronda = ronda_.split("¶");
            // Round records are § separated with ¶ fields: 1 emp, 2 round id, and 19 the points as
            // id;name;order entries joined by &. Only the first record matching both ids is shown,
            // because of the break at the end of the loop.
            final int id_emp = Integer.parseInt(info_ronda[1]);
            final int id_ronda_leida = Integer.parseInt(info_ronda[2]);
            if(id_emp==emp_in && id_ronda_leida==id_ronda_in) {
                final String[] info_puntos = info_ronda[19].split("&"); // id_punto=>0,nombre=>1,orden=>2
                int num_punto = 0;
                boolean primer_pendiente=false;
                for (final String punto_ : info_puntos) {
                    final int id_punto = Integer.parseInt(punto_.split(";")[0]);
                    final String str_punto = punto_.split(";")[1];
                    final int orden = Integer.parseInt(punto_.split(";")[2]);
                    // Key of the point: emp¶round¶point¶order. It is the tag of the point's
                    // buttons and is used to match its photos.
                    final String str_id_punto = id_empresa + "¶" + id_ronda + "¶" + id_punto + "¶" + orden;
                    String valida = "";
                    boolean punto_completado = false;
                    // A point counts as done when a marked entry has the same point id (field 3)
                    // and order (field 8). A point that appears twice in a round with different
                    // orders is therefore tracked separately. Field 0 of the entry is QR for a
                    // scan; any other value counts as omitted.
                    if (puntos_qr!=null) {
                        for (final String punto_qr_ : puntos_qr) {
                            if (!punto_qr_.isEmpty()) {
                                final String[] puntos_leidos = punto_qr_.split(";");
                                final int qr_id_punto = Integer.parseInt(puntos_leidos[3]);
                                final int orden_leido = Integer.parseInt(puntos_leidos[8]);
                                if (id_punto == qr_id_punto && orden == orden_leido) {
                                    valida = puntos_leidos[0];
                                    punto_completado = true;
                                }
                            }
                        }
                    }
                    int contador_id_punto=num_punto;
                    // Los puntos ya marcados se deshabilitan; sólo el primer pendiente queda habilitado
                    boolean deshabilita_los_demas;
                    // Example with point A done and B and C pending. A is disabled because it is
                    // done. B is the first pending point and stays enabled in green. C is disabled
                    // because primer_pendiente is already true.
                    if (punto_completado) {
                        deshabilita_los_demas = true;
                    } else {
                        deshabilita_los_demas = primer_pendiente;
                        primer_pendiente = true;
                    }
                    LinearLayout linearLayoutPunto = new LinearLayout(this);
                    linearLayoutPunto.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    linearLayoutPunto.setOrientation(LinearLayout.HORIZONTAL);
                    // Per point, view ids use fixed offsets from its index: status label +2000,
                    // scan button +0, omit button +1000, photo button +3000, image row +5000. The
                    // finish check and the photo code depend on these offsets.
                    linearLayoutPunto.setTag(num_punto);

                    TextView txt_punto = new TextView(this);
                    txt_punto.setLayoutParams(lparams_txt);
                    String punto_valida = "PDTE";
                    if (punto_completado==true) {
                        if (valida.equals("QR"))
                            punto_valida = "OK";
                        else {
                            punto_valida = "OM";
                        }
                    }
                    txt_punto.setText(punto_valida);
                    txt_punto.setTag(punto_valida);
                    txt_punto.setTextSize(20);
                    // The status label's id is the point index plus 2000, which the finish check
                    // reads back.
                    txt_punto.setId(contador_id_punto + 2000);
                    txt_punto.setGravity(Gravity.CENTER_VERTICAL + Gravity.CENTER_HORIZONTAL);

                    if (punto_valida.equals("OK"))
                        txt_punto.setTextColor(Color.GREEN);
                    else if (punto_valida.equals("OM")) {
                        txt_punto.setTextColor(Color.RED);
                    }
                    linearLayoutPunto.addView(txt_punto);
                    Button btn_punto_control = new Button(this);
                    btn_punto_control.setLayoutParams(lparams_punto);
                    btn_punto_control.setBackgroundResource(R.drawable.btn_marca);
                    btn_punto_control.setText(str_punto);
                    btn_punto_control.setTag(str_id_punto);
                    btn_punto_control.setId(contador_id_punto);
                    // Disabled points keep the normal background; only the point open for marking
                    // turns green.
                    if(deshabilita_los_demas)
                        btn_punto_control.setEnabled(false);
                    else {
                        btn_punto_control.setBackgroundResource(R.drawable.btn_marca_verde);
                    }
                    btn_punto_control.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            open_qr_ronda(id_ronda_in,id_punto,emp_in,orden);
                        }
                    });
                    linearLayoutPunto.addView(btn_punto_control);

                    ImageButton imgBtn = new ImageButton(this);
                    imgBtn.setLayoutParams(lparams_btn);
                    imgBtn.setImageResource(R.drawable.baseline_add_a_photo_black_24);
                    imgBtn.setTag(str_id_punto);
                    imgBtn.setId(contador_id_punto + 3000);
                    imgBtn.setPadding(0, 0, 0, 0);
                    imgBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The photo button's id minus 3000 gives the index of its image row,
                            // and its tag is the key stored with the photo.
                            int id_img_punto = v.getId() - 3000;
                            id_cont_img = id_img_punto;
                            tag_for_img_capture = v.getTag().toString();
                            sendTakePictureIntent();
                        }
                    });
                    linearLayoutPunto.addView(imgBtn);

                    Button btn_omitir_punto = new Button(this);
                    btn_omitir_punto.setLayoutParams(lparams_btn);
                    btn_omitir_punto.setText("X");
                    btn_omitir_punto.setTextSize(20);
                    btn_omitir_punto.setTag(str_id_punto);
                    btn_omitir_punto.setBackgroundResource(R.drawable.btn_marca);
                    btn_omitir_punto.setId(contador_id_punto + 1000);
                    if(deshabilita_los_demas)
                        btn_omitir_punto.setEnabled(false);
                    btn_omitir_punto.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Once confirmed, omitting appends
                            // OM;emp;round;point;time;lat;lng;;order&, so the order lands in field
                            // 8, where the loop above reads it. The view is then redrawn with a
                            // non-empty key so the record is not restarted.
                            new AlertDialog.Builder(MainActivity.this)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle("EvdeTor ®")
                                    .setMessage("¿Confirma omitir este punto de la ronda?")
                                    .setPositiveButton("SI", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Calendar c = Calendar.getInstance();
                                            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                            String hora_actual = df.format(c.getTime());
                                            tools.AppendToFileConfig("OM;" + id_emp + ";" + id_ronda_in + ";" + id_punto + ";" + hora_actual + ";" + tools.geo_latitud_actual + ";" + tools.geo_longitud_actual + ";" + ";" + orden + "&", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, getApplicationContext()));

                                            load_puntos_ronda(emp_in, id_ronda_in, emp_in + "¶" + id_ronda_in);
                                        }
                                    })
                                    .setNegativeButton("NO", null)
                                    .show();
                        }
                    });
                    linearLayoutPunto.addView(btn_omitir_punto);
                    linearlayaout_puntos.addView(linearLayoutPunto);

                    // Image row of the point, tagged lcont_img so the finish check skips it.
                    LinearLayout linearLayout_img = new LinearLayout(this);
                    //Llenar imagenes
                    int id_img_punto_layout = contador_id_punto + 5000;
                    linearLayout_img.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    linearLayout_img.setOrientation(LinearLayout.HORIZONTAL);
                    linearLayout_img.setId(id_img_punto_layout);
                    linearLayout_img.setVisibility(View.GONE);
                    linearLayout_img.setTag("lcont_img");
                    // The image file holds entries of the form emp¶round¶point¶order¶data, each
                    // ended by &. Entries whose first four fields equal this point's key are
                    // decoded and shown as 60x60 thumbnails, and the row becomes visible.
                    String info_img = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
                    if(!info_img.isEmpty()){
                        String[] info_img_punto = info_img.split("&");
                        for (final String ii_punto : info_img_punto) {
                            if (!ii_punto.isEmpty()) {
                                String id_punto_eval = ii_punto.split("¶")[0] + "¶" + ii_punto.split("¶")[1] + "¶" + ii_punto.split("¶")[2] + "¶" + ii_punto.split("¶")[3];
                                if(str_id_punto.equals(id_punto_eval)) {
                                    // Splitting with limit -1 keeps an empty image field instead
                                    // of dropping it.
                                    byte[] bytes = tools.convertStringBase64ToByteArray(ii_punto.split("¶", -1)[4]);
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    ImageView imgTest = new ImageView(this);
                                    imgTest.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
                                    imgTest.setImageBitmap(bitmap);
                                    linearLayout_img.addView(imgTest);
                                    linearLayout_img.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    linearlayaout_puntos.addView(linearLayout_img);

                    // The observation field opens once the last point of the round is done.
                    if (punto_completado && num_punto + 1 == info_puntos.length) {
                        EditText obs_ronda = (EditText) findViewById(R.id.i_obs_ronda);
                        obs_ronda.setEnabled(true);
                    }
                    num_punto++;
                }
                break;
            }

        }
        hideKeyboard(this);
    }


    /**
     * Shows an unscheduled round: one Marcar Punto button that opens the scanner for round -1,
     * followed by the points already marked. Each marked point shows its name and field 4 of its
     * entry, with a photo button. An empty cc_sel starts a new in-process record emp¶-1¶start¶ and
     * empties the image file; a non-empty one keeps the current record.
     */
    public void load_puntos_ronda_no_progamada(final String emp_sel, String cc_sel){
        get_puntos_cc_sel(this);

        hideKeyboard(this);
        if(cc_sel.isEmpty()) {
            Calendar c = Calendar.getInstance();
            tools.writeToFileConfig(emp_sel+"¶"+"-1"+"¶"+new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(c.getTime())+"¶", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
            tools.writeToFileConfig("", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
        }

        String ronda_en_progreso = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, this));
        String []puntos_marcados = null;
        if(!ronda_en_progreso.isEmpty()){
            String []datos_ronda_progreso = ronda_en_progreso.split("¶");
            if(datos_ronda_progreso.length>3){
                puntos_marcados = datos_ronda_progreso[3].split("&");
            }
        }

        LinearLayout cont_menu_ronda = (LinearLayout) findViewById(R.id.cont_menu_ronda);
        cont_menu_ronda.setVisibility(View.GONE);
        LinearLayout cont_ronda = (LinearLayout) findViewById(R.id.cont_ronda);
        cont_ronda.setVisibility(View.VISIBLE);
        LinearLayout cont_puntos = (LinearLayout) findViewById(R.id.cont_puntos);
        Button btn_fin_ronda = (Button) findViewById(R.id.btn_fin_ronda);
        btn_fin_ronda.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction() == MotionEvent.ACTION_DOWN|| event.getAction() == MotionEvent.ACTION_MOVE){
                    v.setBackgroundResource(R.drawable.btn_marca_click);
                }

                if(event.getAction() == MotionEvent.ACTION_UP|| event.getAction() == MotionEvent.ACTION_CANCEL){
                    v.setBackgroundResource(R.drawable.btn_marca);
                }

                return false;
            }
        });
        btn_fin_ronda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Object[] datos_usu = tools.get_datos_usu_login_ronda(MainActivity.this);

                // The session record's field 1, the cost centre, is appended with the closing
                // fields. A value without ¶ is appended as it is.
                String cc = tools.readFromFileConfig(MainActivity.this, tools.getStringVar(R.string.ARCHIVO_RONDA_CC_SEL, MainActivity.this));
                if(cc.contains("¶")){
                    String []cc_data = cc.split("¶");
                    cc = cc_data[1];
                }

                Calendar c = Calendar.getInstance();
                // The leading ¶ closes the points field. End time, observation, user field 1, cost
                // centre and the planned date follow.
                tools.AppendToFileConfig("¶"+new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(c.getTime())+"¶"+((EditText)findViewById(R.id.i_obs_ronda)).getText().toString()+"¶"+datos_usu[1].toString()+"¶"+cc+"¶"+tools.fecha_y_hora_ronda_a_iniciar, getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));

                String ronda_en_progreso = tools.readFromFileConfig(getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO,getApplicationContext()));
                String ronda_en_progreso_img = tools.readFromFileConfig(getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG,getApplicationContext()));
                // Same send-or-queue step and cleanup as the scheduled round's finish, but without
                // the point checks.
                if(!ronda_en_progreso.isEmpty()){
                    tools tools = new tools();
                    if(tools.tieneInternet(getApplicationContext(), MainActivity.this)){
                        if(envia_ronda_online(ronda_en_progreso, ronda_en_progreso_img)){
                            tools.showAlert("EvdeTor", "Estimado(a) "+datos_usu[2]+". La ronda se ha enviado correctamente.", MainActivity.this);
                        }
                    } else {
                        tools.AppendToFileConfig(ronda_en_progreso + "[" + ronda_en_progreso_img + "§", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, getApplicationContext()));
                        tools.showAlert("EvdeTor", "Estimado(a) "+datos_usu[2]+". Ups! Ahora no tienes internet, la ronda se guardó y se enviará cuando realices una nueva.", MainActivity.this);
                    }

                    tools.writeToFileConfig("", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, getApplicationContext()));
                    tools.writeToFileConfig("", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, getApplicationContext()));

                    CerrarSesionLoginRonda();
                    LoadControlDeRonda("");
                }
            }
        });
        Button btn_cancelar_ronda = (Button) findViewById(R.id.btn_cancelar_ronda);
        btn_cancelar_ronda.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event){
                if(event.getAction() == MotionEvent.ACTION_DOWN|| event.getAction() == MotionEvent.ACTION_MOVE){
                    v.setBackgroundResource(R.drawable.btn_marca_click);
                }

                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    v.setBackgroundResource(R.drawable.btn_marca);
                }

                return false;
            }
        });
        btn_cancelar_ronda.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tools.writeToFileConfig("", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO, getApplicationContext()));
                LoadControlDeRonda("");
            }
        });

        LinearLayout.LayoutParams params03 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        LinearLayout.LayoutParams params04 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
        LinearLayout.LayoutParams params05 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        cont_puntos.removeAllViews();


        LinearLayout layout = new LinearLayout(this);
        LinearLayout.LayoutParams filaParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layout.setLayoutParams(filaParams);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        Button boton_qr_ronda = new Button(this);
        boton_qr_ronda.setLayoutParams(params04);
        boton_qr_ronda.setBackgroundResource(R.drawable.btn_marca);
        boton_qr_ronda.setText("Marcar Punto");
        boton_qr_ronda.setBackgroundResource(R.drawable.btn_marca_verde);
        boton_qr_ronda.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){

                v.getId();
                // -1 marks the round as unscheduled, and 0 means no point to link and no orden.
                open_qr_ronda(-1,0, Integer.parseInt(emp_sel), 0);
            }
        });
        layout.addView(boton_qr_ronda);

        cont_puntos.addView(layout);

        // Marked points are numbered from 1. The number goes into the photo key
        // emp¶-1¶point¶number and into the view ids 2000+, 20000+, 3000+ and 5000+, so photos
        // follow the position in the list.
        int count_pos_items = 1;
        if(puntos_marcados!=null){

            for (String punto_marcado : puntos_marcados) {
                LinearLayout ll_punto = new LinearLayout(this);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                ll_punto.setLayoutParams(params);
                ll_punto.setOrientation(LinearLayout.HORIZONTAL);

                // Each marked entry is ; separated as in the scheduled view: field 3 is the point
                // id, looked up for a name, and field 4 is shown below it.
                int id_punto = Integer.parseInt(punto_marcado.split(";")[3]);
                String nombre_punto = get_nombre_punto(id_punto, this);
                String cod_punto = punto_marcado.split(";")[4];

                LinearLayout ll_nombre_cod = new LinearLayout(this);
                ll_nombre_cod.setLayoutParams(params04);
                ll_nombre_cod.setOrientation(LinearLayout.VERTICAL);

                TextView punto = new TextView(this);
                punto.setLayoutParams(params03);
                punto.setText(nombre_punto);
                punto.setTextSize(20);
                punto.setId(2000+count_pos_items);
                punto.setGravity(Gravity.CENTER);
                ll_nombre_cod.addView(punto);

                TextView punto_cod = new TextView(this);
                punto_cod.setLayoutParams(params03);
                punto_cod.setText(cod_punto);
                punto_cod.setTextSize(20);
                punto_cod.setId(20000+count_pos_items);
                punto_cod.setGravity(Gravity.CENTER);
                ll_nombre_cod.addView(punto_cod);

                ll_punto.addView(ll_nombre_cod);

                String datos_id_ic_img = emp_sel+"¶"+"-1"+"¶"+id_punto+"¶"+count_pos_items;

                ImageButton btn_img = new ImageButton(this);
                btn_img.setLayoutParams(params05);
                btn_img.setImageResource(R.drawable.baseline_add_a_photo_black_24);
                btn_img.setTag(datos_id_ic_img);
                btn_img.setId(3000+count_pos_items);
                btn_img.setPadding(0,0,0,0);
                btn_img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        id_cont_img = v.getId()-3000;
                        tag_for_img_capture = v.getTag().toString();
                        sendTakePictureIntent();
                    }
                });
                ll_punto.addView(btn_img);

                cont_puntos.addView(ll_punto);

                LinearLayout l_cont_img = new LinearLayout(this);
                LinearLayout.LayoutParams params_l_cont_img = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                );
                l_cont_img.setLayoutParams(params_l_cont_img);
                l_cont_img.setOrientation(LinearLayout.HORIZONTAL);
                l_cont_img.setId(5000+count_pos_items);
                l_cont_img.setVisibility(View.GONE);
                l_cont_img.setTag("lcont_img");

                //get_data_img
                String ronda_en_progreso_img = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
                if(!ronda_en_progreso_img.isEmpty()) {
                    String[] ronda_img = ronda_en_progreso_img.split("&");
                    for (String i_ronda_img : ronda_img) {
                        if (!i_ronda_img.isEmpty()) {

                            if (datos_id_ic_img.equals(i_ronda_img.split("¶")[0] + "¶" + i_ronda_img.split("¶")[1] + "¶" + i_ronda_img.split("¶")[2] + "¶" + i_ronda_img.split("¶")[3])) {

                                byte[] dataImg =  tools.convertStringBase64ToByteArray(i_ronda_img.split("¶", -1)[4]);
                                Bitmap preview_bitmap = BitmapFactory.decodeByteArray(dataImg, 0, dataImg.length);
                                ImageView imageView = new ImageView(this);
                                imageView.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
                                imageView.setImageBitmap(preview_bitmap);

                                l_cont_img.addView(imageView);
                                l_cont_img.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                cont_puntos.addView(l_cont_img);

                count_pos_items++;
            }
        }

        // The observation field is enabled here without waiting for any point.
        EditText i_obs_ronda = (EditText) findViewById(R.id.i_obs_ronda);
        i_obs_ronda.setEnabled(true);

        hideKeyboard(this);
    }

    /**
     * Looks up a point name among the selected centre's points, where field 4 is the id and field
     * 5 the name. Returns S/N when no entry matches.
     */
    public String get_nombre_punto(int id_punto, Context ctx){
        List<Object[]> puntos_cc_sel = get_puntos_cc_sel(ctx);

        for (Object[] itm_punto : puntos_cc_sel) {
            if (id_punto == Integer.parseInt(itm_punto[4].toString())) {
                return itm_punto[5].toString();
            }
        }
        return "S/N";
    }

    /**
     * Starts the camera app for a full-size photo written to a new file. Nothing happens when no
     * app handles the capture intent, and a file error shows a toast. The FileProvider authority
     * must match the provider declared for the app, or getUriForFile throws.
     */
    private void sendTakePictureIntent(){
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takePictureIntent.putExtra(MediaStore.EXTRA_FINISH_ON_COMPLETION, true);
        if(takePictureIntent.resolveActivity(getPackageManager())!= null){
            File photoFile;
            try{
                photoFile = getPictureFile();
                if(photoFile == null){
                    return;
                }
            }catch(IOException ex){
                Toast.makeText(MainActivity.this, "Photo file can't be created, please try again", Toast.LENGTH_SHORT).show();
                return;
            }
            photoURI = FileProvider.getUriForFile(MainActivity.this, "com.zoftino.android.fileprovider", photoFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // REQUEST_PICTURE_CAPTURE is the only code that onActivityResult handles.
            startActivityForResult(takePictureIntent, REQUEST_PICTURE_CAPTURE);
        }
    }
    /**
     * Creates an empty JPEG file in the app's external pictures directory, with a timestamp
     * prefix; createTempFile adds a random part to the name as well. The path is kept for
     * onActivityResult.
     */
    private File getPictureFile() throws IOException{
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String pictureFile = "ZOFTINO_" + timestamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(pictureFile, ".jpg", storageDir);
        pictureFilePath = image.getAbsolutePath();
        return image;
    }

    /**
     * Handles the camera result only for REQUEST_PICTURE_CAPTURE with RESULT_OK. The photo is
     * reduced to fit 100x100, shown as a 60x60 thumbnail in the row for id_cont_img, compressed as
     * JPEG at quality 100 and turned into a string by tools. It is then appended with its point
     * key to the round-image file, and the full-size file is deleted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){
        if(requestCode == REQUEST_PICTURE_CAPTURE && resultCode == RESULT_OK){
            File imgFile = new  File(pictureFilePath);
            if(imgFile.exists()){
                Bitmap foto = getBitmap(imgFile.getAbsolutePath());

                // The row id is id_cont_img + 5000, the offset the point builders use, so the two
                // must stay in step.
                LinearLayout l_cont_img_item = (LinearLayout) findViewById(id_cont_img+5000);
                l_cont_img_item.setVisibility(View.VISIBLE);
                ImageView imageView = new ImageView(this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(60, 60));
                imageView.setImageBitmap(foto);
                l_cont_img_item.addView(imageView);

                String ronda_en_progreso_img = "";
                // A failed decode leaves foto null, and in that case an empty image field is
                // appended.
                if(foto!=null) {
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    foto.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] byte_arr = stream.toByteArray();
                    try {
                        stream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    tools tools = new tools();
                    ronda_en_progreso_img = tools.convertByteArrayToString(byte_arr);
                }

                imgFile.delete();

                tools.AppendToFileConfig(tag_for_img_capture+"¶"+ronda_en_progreso_img+"&", this, tools.getStringVar(R.string.ARCHIVO_RONDA_EN_PROCESO_IMG, this));
            }
        }
    }

    /**
     * Reads the EXIF orientation as a rotation in degrees (0 for normal or unknown) and loads the
     * file scaled to fit 100x100 with that rotation applied. Running out of memory while loading
     * gives null, as does any other exception, which is also logged.
     */
    @SuppressLint("NewApi")
    private Bitmap getBitmap(String path) {

        Log.e("inside of","getBitmap = " + path);
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds=true;
            Matrix matrix = new Matrix();
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);

            int rotation;
            switch(orientation){
                case ExifInterface.ORIENTATION_NORMAL:
                    rotation = 0;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    break;
                default:
                    rotation = 0;
            }
            matrix.postRotate(rotation);

            Bitmap myBitmap = null;
            try{
                int scaleAncho = 100;
                int scaleAlto = 100;
                myBitmap = loadBitmap(path, rotation, scaleAncho, scaleAlto);
            }catch (OutOfMemoryError ex) {
            }
            System.gc();
            return myBitmap;
        } catch (Exception e) {
            tools.log_croll(this, "getBitmap: "+e.getMessage());
            return null;
        }
    }

    /**
     * Decodes path rotated by orientation degrees and scaled to fit canvasWidth x canvasHeight,
     * keeping the aspect ratio. For a 4000x3000 photo rotated 90, the rotated size is 3000x4000,
     * the ratios are 30 and 40, and inSampleSize is 40. The decoder rounds that down to 32, giving
     * about 125x93. After rotation to 93x125, scaling by 1.25 gives 74x100. Smaller images are
     * scaled up the same way: 50x40 becomes 100x80. On an exception, the bitmap built so far is
     * returned, possibly null.
     */
    public static Bitmap loadBitmap(String path, int orientation, int canvasWidth, int canvasHeight) {

        Bitmap bitmap = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);

            int w = 0;
            int  h = 0;
            if(orientation == 90 || orientation == 270) {
                w = options.outHeight;
                h = options.outWidth;
            } else {
                w = options.outWidth;
                h = options.outHeight;
            }

            if(w > canvasWidth || h > canvasHeight){
                final float widthRatio = (float) w / canvasWidth;
                final float heightRatio = (float) h / canvasHeight;
                final float maxRatio = Math.max(widthRatio, heightRatio);

                options.inJustDecodeBounds = false;
                options.inSampleSize = (int)maxRatio;
                bitmap = BitmapFactory.decodeFile(path, options);
            } else {
                bitmap = BitmapFactory.decodeFile(path);
            }


            if(orientation > 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            w = bitmap.getWidth();
            h = bitmap.getHeight();

            if( w != canvasWidth || h != canvasHeight ){
                final float widthRatio = (float) w / canvasWidth;
                final float heightRatio = (float) h / canvasHeight;
                final float maxRatio = Math.max(widthRatio, heightRatio);

                bitmap = Bitmap.createScaledBitmap(bitmap, (int)(w / maxRatio), (int)(h / maxRatio), true);
            }
        }catch (Exception ex) {
        }
        return bitmap;
    }


    /**
     * Returns the EXIF rotation of the file at imagePath as 0, 90, 180 or 270; any other
     * orientation, or an error, gives 0. It first notifies the content resolver of a change to
     * imageUri.
     */
    public int getCameraPhotoOrientation(Context context, Uri imageUri, String imagePath){
        int rotate = 0;
        try {
            context.getContentResolver().notifyChange(imageUri, null);
            File imageFile = new File(imagePath);

            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }

            Log.i("RotateImage", "Exif orientation: " + orientation);
            Log.i("RotateImage", "Rotate value: " + rotate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotate;
    }

    /**
     * Opens the QR scanner for a round point. The extras tell scan_qr that this is a round and
     * which round, point, emp and order to use; an unscheduled mark passes round -1 and point 0.
     * The activity is started from a new thread after the loading dialog appears.
     */
    public void open_qr_ronda(final int id_ronda, final int id_punto_vincular, final int emp_sel, final int orden_sel){
        tools.show_loading(new ContextThemeWrapper(this, R.style.myDialog), "Cargando", "Iniciando Scaner QR...");
        new Thread(new Runnable(){
            public void run() {

                Intent intent = new Intent(MainActivity.this, scan_qr.class);
                Bundle b = new Bundle();
                b.putString("tipo", "RONDA");
                b.putString("id_ronda", String.valueOf(id_ronda));
                b.putString("id_punto", String.valueOf(id_punto_vincular));
                b.putString("emp", String.valueOf(emp_sel));
                b.putString("orden", String.valueOf(orden_sel));
                intent.putExtras(b);
                startActivity(intent);
            }
        }).start();
    }


    /**
     * Saves the selected cost centre as the session record LoadControlDeRonda reads
     * (¶cc¶label¶label¶emp, the label split at its first space), shows its name, finds its nearest
     * round, and sets up a 10-second poll that turns the round button on and off.
     */
    public void change_cc_sel(String p_CC_sel, String NombreCC, String EMP_CR) throws ParseException
    {
        //Guarda el CC
        tools.writeToFileConfig("¶" + p_CC_sel + "¶" + NombreCC.replaceFirst(" ", "¶") + "¶" + EMP_CR, this, tools.getStringVar(R.string.ARCHIVO_RONDA_CC_SEL,this));
        // The label shows the cost-centre name passed in.
        TextView lbl_ins_sel = (TextView) this.findViewById(R.id.lbl_ins_sel);
        lbl_ins_sel.setText(NombreCC);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        //Obtiene el dia actual
        String ActualDia = get_day(c.get(Calendar.DAY_OF_WEEK));
        // ActualHora is now; get_proxima_ronda2 keeps only its HH:mm part.
        Date ActualHora = c.getTime();
        // Obtiene la ronda más cercana
        Object[] RondaCercana = {};
        try {
            // c is passed in, and get_proxima_ronda2 moves it to the date and time it finds; it
            // comes back in slot 5.
            RondaCercana = get_proxima_ronda2(p_CC_sel, ActualDia, ActualHora, c);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if ( RondaCercana != null) {
           if (RondaCercana.length > 0)
            {
                int _ronda_id = Integer.parseInt(RondaCercana[0].toString());
                Calendar cFecha = (Calendar) RondaCercana[5];
                Calendar inicio_ronda = (Calendar) RondaCercana[6];
                Calendar max_inicio_ronda = (Calendar) RondaCercana[7];
                // A round id of 0 means nothing was found within a week, so the button and labels
                // keep their layout defaults.
                if (_ronda_id > 0) {
                   Date _fecha = (Date) RondaCercana[1];
                   btn_prox_ronda.setText(RondaCercana[2].toString() + " " + df.format(_fecha.getTime()));
                   // The tag has five fields separated by ¶: company, round id, window start, window
                   // end (both dd-MM-yyyy HH:mm) and the round time. The poll below reads fields 2
                   // and 3, so their order and format must stay in step with it.
                   btn_prox_ronda.setTag(RondaCercana[3] + "¶" + _ronda_id + "¶" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(inicio_ronda.getTime()) + "¶" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(max_inicio_ronda.getTime()) + "¶" + new SimpleDateFormat("HH:mm").format(_fecha.getTime()));
                   //verifica si se puede activar el botón
                   Date d2 = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(Calendar.getInstance().getTime()));
                   // Both window ends are inclusive and compared at minute precision. Outside the
                   // window the button starts red and disabled.
                   if (d2.equals(inicio_ronda.getTime())  || (d2.after(inicio_ronda.getTime()) && d2.before(max_inicio_ronda.getTime())) || d2.equals(max_inicio_ronda.getTime())) {
                   } else {
                       btn_prox_ronda.setBackgroundResource(R.drawable.btn_marca_rojo);
                       btn_prox_ronda.setEnabled(false);
                   }
                   final String f_cc_sel = p_CC_sel;
                   final String f_Nombre_cc = NombreCC;
                   final String f_EMP_CR = EMP_CR;
                   TimerTask ProximaRondaTask = new TimerTask() {
                       @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                       public void run() {
                           runOnUiThread(new Runnable() {
                               public void run() {

                                   Button btn_prox_ronda = (Button) findViewById(R.id.btn_prox_ronda);
                                   if (btn_prox_ronda != null && btn_prox_ronda.getTag() != null) {
                                       String[] rondatag = btn_prox_ronda.getTag().toString().split("¶");

                                       //Verifica las fechas que debe estar encendido el boton
                                       Date d1 = null;
                                       Date d2 = null;
                                       try {
                                           d1 = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(rondatag[2]);
                                           d2 = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(rondatag[3]);
                                       } catch (ParseException e) {
                                           e.printStackTrace();
                                       }
                                       Calendar calendar = Calendar.getInstance();
                                       Date d3 = calendar.getTime();
                                       // While the button is disabled and now falls in the window,
                                       // it turns green, becomes enabled, and the notification
                                       // sound plays once. The check uses the window end captured
                                       // when this poll was set up.
                                       if (btn_prox_ronda.isEnabled() == false && (d3.equals(d1) || (d3.after(d1) && d3.before(d2)) || d3.equals(max_inicio_ronda.getTime()))) {
                                           btn_prox_ronda.setBackgroundResource(R.drawable.btn_marca_verde);
                                           btn_prox_ronda.setEnabled(true);
                                           try {
                                               Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                                               Ringtone r = RingtoneManager.getRingtone(MainActivity.this, notification);
                                               r.play();
                                           } catch (Exception e) {
                                               e.printStackTrace();
                                               tools.log_croll(MainActivity.this, "EX:00047474747 ERROR: " + e.getMessage());

                                           }
                                       } else if (d3.after(d2)) {
                                           // After the window ends, the button turns red, this
                                           // poll stops, and change_cc_sel computes the next round
                                           // and starts a new poll.
                                           btn_prox_ronda.setBackgroundResource(R.drawable.btn_marca_rojo);
                                           btn_prox_ronda.setEnabled(false);
                                           // obtiene la proxima ronda
                                           TimerProximaRonda.cancel();
                                           TimerProximaRonda.purge();
                                           try {
                                               change_cc_sel(f_cc_sel, f_Nombre_cc, f_EMP_CR);
                                           } catch (ParseException e) {
                                               e.printStackTrace();
                                           }
                                       }
                                   }
                               }
                           });
                       }
                   };
                   TimerProximaRonda.cancel();
                   TimerProximaRonda.purge();
                   TimerProximaRonda = new Timer();
                   // First check after 10 seconds, then every 10 seconds.
                   TimerProximaRonda.scheduleAtFixedRate(ProximaRondaTask, 10000, 10000);
                   TextView Nombre_Ronda_Proxima = (TextView) this.findViewById(R.id.lbl_prox_ronda_nombre);
                   Nombre_Ronda_Proxima.setText(RondaCercana[4].toString());
                   // obtiene la proxima ronda
                   TextView lbl_sig_ronda = (TextView) this.findViewById(R.id.lbl_sig_ronda);
                   Object[] RondaCercana_mas_1 = {};
                   try {
                       //Buscar la segunda ronda del dia
                       Date max_inicio_ronda_mas_1 = addMinutesToDate(1, max_inicio_ronda.getTime());
                       // The following round is searched from one minute after this window's end,
                       // on the found round's day (today's name when it was HOY), using the
                       // Calendar already moved by the first search.
                       String sig_dia = (RondaCercana[2].toString().equals("HOY") ? ActualDia : RondaCercana[2].toString());
                       RondaCercana_mas_1 = get_proxima_ronda2(p_CC_sel, sig_dia, max_inicio_ronda_mas_1, cFecha);

                   } catch (ParseException e) {
                       e.printStackTrace();
                   }
                   // The following round is shown only when one exists; otherwise the label keeps
                   // its text.
                   if (Integer.parseInt(RondaCercana_mas_1[0].toString()) > 0) {
                       _fecha = (Date) RondaCercana_mas_1[1];
                       lbl_sig_ronda.setText(RondaCercana_mas_1[2].toString() + " " + df.format(_fecha.getTime()));
                   }
               }
           }
        }
    }


    /**
     * Splits the selected centre's points file into records (§) of ¶ fields. Splitting an empty
     * string yields one empty string, so the list has at least one element even when the file is
     * empty.
     */
    public List<Object[]> get_puntos_cc_sel(Context p_context) //Devuelve la informacion de los puntos del CC seleccionado
    {
        List<Object[]> mItems = new ArrayList<>();
        String str_item = tools.readFromFileConfig(p_context, tools.getStringVar(R.string.ARCHIVO_PUNTOS_CC_SEL,p_context));
        String[] str_items = str_item.split("§");
        for (String item: str_items) {
            mItems.add(item.split("¶"));
        }
        return mItems;
    }
    /**
     * Adds minutos to fecha: 1 minute adds 60000 ms. The int is promoted to long before the
     * multiplication.
     */
    private static Date addMinutesToDate(int minutos, Date fecha){
        final long ONE_MINUTE_IN_MILLIS = 60000;//1 minuto
        long curTimeInMs = fecha.getTime();
        return new Date(curTimeInMs + (minutos * ONE_MINUTE_IN_MILLIS));
    }
    /**
     * Builds the installation list from the rounds file, in file order, with one entry per
     * distinct field 3. Each entry keeps the first record's label (fields 15 and 18) and its field
     * 1.
     */
    public List<Object[]> get_ins_ronda()
    {
        List<Object[]> items = new ArrayList<Object[]>();
        //Obtiene todos los items de las rondas
        String[] rondas_csv = tools.readFromFileConfig(this,tools.getStringVar(R.string.ARCHIVO_RONDAS,this)).split("§");
        List<Object> items2 = new ArrayList<Object>();
        for(String item: rondas_csv)
        {
            String[] item2 = item.split("¶");
            Object[] obj = {item2[3],item2[15] + " " + item2[18],item2[1]};
            if (items2.contains(item2[3]) != true) {
                items2.add(item2[3]);
                items.add(obj);
            }
        }
        return items;
     }

    /**
     * Syncs the rounds, blocking until done, then shows the content of the last-update file, or -
     * when that file is empty.
     */
    public void sincroniza_rondas() throws InterruptedException
    {
        tools tools = new tools();
        tools.SINCRONIZAR_RONDAS_WS(this);
        String txtFechaAct_read = tools.readFromFileConfig(this,tools.getStringVar(R.string.ARCHIVO_ULTIMO_ACTUALIZACION_RONDA,this));
        TextView lbl_ult_actualiza_ronda = (TextView) this.findViewById(R.id.lbl_ult_actualiza_ronda);
        lbl_ult_actualiza_ronda.setText(txtFechaAct_read.isEmpty() ? "-" : txtFechaAct_read );
    }
    /**
     * Runs the service-control sync and then the supervisor cost-centre sync, one after the other.
     */
    public void sincroniza_control_ss() throws  InterruptedException
    {
        new tools().SINCRONIZAR_CONTROL_SS_WS(this);
        new tools().GET_CECOS_SUPERVISOR_WS(this);
    }
    public void set_totales()
    {
        TextView g_total_rondas = (TextView) this.findViewById(R.id.lbl_total_rondas);
        TextView g_rondas_realizada = (TextView) this.findViewById(R.id.lbl_rondas_realizada);
        TextView g_rondas_omitidas = (TextView) this.findViewById(R.id.lbl_rondas_omitidas);
        TextView g_rondas_pendientes = (TextView) this.findViewById(R.id.lbl_rondas_pendientes);

        // The totals are reset to 0 before load_contadores reads the counters file.
        g_total_rondas.setText("0");
        g_rondas_realizada.setText("0");
        g_rondas_omitidas.setText("0");
        g_rondas_pendientes.setText("0");
    }
    // Obtiene la próxima ronda
    /*
    [0] _ronda_id;
    [1] _fecha;
    [2] _dia;
    [3] _ronda;
    [4] _nombre;
    [5] _fecha_real;
    [6] _fecha_min;
    [7] _fecha_max;
    */
    public Object[] get_proxima_ronda2(String p_cc_sel,String p_dia,Date p_fecha,Calendar c) throws ParseException
    {
        // Finds the nearest round of a cost centre from p_fecha onward. Round fields: 1 emp, 2
        // round id, 3 cost centre, 4 name, 7 to 13 the Monday-to-Sunday flags, 20 and 21 minutes
        // before and after, 22 to 28 the day's times as HH:mm;HH:mm, 29 the times used on
        // holidays, and 30 a time to leave out. The earliest time on p_dia whose window has not
        // ended wins; failing that, the following days are tried.
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Date min_fecha_ronda = null;
        String dia_proxima_ronda = p_dia;
        int rondaEnc = 0;
        String nombre_ronda = "";
        int id_empresa = 0;
        int minutos_antes_archivo = 0;
        int minutos_despues_archivo = 0;
        //Obtiene todas las rondas
        String[] rondas_dia = tools.readFromFileConfig(this,tools.getStringVar(R.string.ARCHIVO_RONDAS,this)).split("§");
        // The date is taken before any day step; it is used for the holiday check.
        String FECHA_ACTUAL_fch = new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
        for (String item : rondas_dia) {
            //Si es un centro costo diferente no hace nada
            String[] item2 = item.split("¶",-1);
            if (item2[3].equals(p_cc_sel)) {
                //Información del archivo
                int _item_ronda_id = Integer.parseInt(item2[2]);//RONDA
                String _item_ronda_nombre = item2[4];
                boolean _lunes = Boolean.parseBoolean(item2[7]);
                boolean _martes = Boolean.parseBoolean(item2[8]);
                boolean _miercoles = Boolean.parseBoolean(item2[9]);
                boolean _jueves = Boolean.parseBoolean(item2[10]);
                boolean _viernes = Boolean.parseBoolean(item2[11]);
                boolean _sabado = Boolean.parseBoolean(item2[12]);
                boolean _domingo = Boolean.parseBoolean(item2[13]);
                int minutos_antes = Integer.parseInt(item2[20]);
                int minutos_despues = Integer.parseInt(item2[21]);
                boolean rondar_dia = false;
                String hh_mm_s = "";
                if (_lunes && p_dia == "LUN") {
                    rondar_dia =true;
                    // On a holiday, judged by today's date, field 29 replaces the weekday's times
                    // whatever the day.
                    hh_mm_s = (tools.es_feriado(FECHA_ACTUAL_fch,this) ? item2[29] : item2[22]);
                } else if (_martes && p_dia == "MAR") {
                    rondar_dia =true;
                    hh_mm_s = (tools.es_feriado(FECHA_ACTUAL_fch,this) ? item2[29] : item2[23]);
                } else if (_miercoles && p_dia == "MIE") {
                    rondar_dia =true;
                    hh_mm_s = (tools.es_feriado(FECHA_ACTUAL_fch,this) ? item2[29] : item2[24]);
                } else if (_jueves && p_dia == "JUE") {
                    rondar_dia =true;
                    hh_mm_s = (tools.es_feriado(FECHA_ACTUAL_fch,this) ? item2[29] : item2[25]);
                } else if (_viernes && p_dia == "VIE") {
                    rondar_dia =true;
                    hh_mm_s = (tools.es_feriado(FECHA_ACTUAL_fch,this) ? item2[29] : item2[26]);
                } else if (_sabado && p_dia == "SAB") {
                    rondar_dia =true;
                    hh_mm_s = (tools.es_feriado(FECHA_ACTUAL_fch,this) ? item2[29] : item2[27]);
                } else if (_domingo && p_dia == "DOM") {
                    rondar_dia =true;
                    hh_mm_s = (tools.es_feriado(FECHA_ACTUAL_fch,this) ? item2[29] : item2[28]);
                }
                //Si puede rondar un un dia especifico formatea las HORAS
                if (rondar_dia == true )
                {
                    if (hh_mm_s.isEmpty() == false)
                    {
                        String[] _hh_mm_s = hh_mm_s.split(";",-1);
                        // Sorting as text puts zero-padded HH:mm values in time order, so the
                        // first accepted time of a round is its earliest.
                        Arrays.sort(_hh_mm_s);
                        //Chekeando listado de horas del item de ronda
                        for (String hh_mm : _hh_mm_s) {
                            if (hh_mm.isEmpty() == false ) {
                                //Busca caracter X y reemplaza por un valor aleatieto
                                if (hh_mm.toUpperCase().contains("X"))
                                {
                                    // Each X is replaced by a random digit valid for its place:
                                    // first hour digit 0 to 2, second hour digit 0 to 3 after a 2
                                    // and 0 to 9 otherwise, minute tens 0 to 5, minute units 0 to
                                    // 9. For 1X:3X the result could be 17:34. A new value is drawn
                                    // on every call, so the time can change between calls.
                                    Random random = new Random();
                                    int h1 = -1;
                                    int h2 = -1;
                                    int m1 = -1;
                                    int m2 = -1;
                                    for(char c_hh_mm : hh_mm.toCharArray())
                                    {
                                        if(String.valueOf(c_hh_mm).toUpperCase().equals("X"))
                                        {
                                            if(h1 == -1)
                                            {
                                                h1 =random.nextInt(3);
                                            }
                                            else if(h2 == -1)
                                            {
                                                h2 =random.nextInt(h1 == 2 ? 4 : 10);
                                            }
                                            else if(m1 == -1)
                                            {
                                                m1 =random.nextInt(6);
                                            }
                                            else if(m2 == -1)
                                            {
                                                m2 =random.nextInt(10);
                                            }
                                        }
                                        else if(String.valueOf(c_hh_mm).equals(":") == false)
                                        {
                                            if(h1 == -1)
                                            {
                                                h1 =Integer.parseInt(String.valueOf(c_hh_mm));
                                            }
                                            else if(h2 == -1)
                                            {
                                                h2 =Integer.parseInt(String.valueOf(c_hh_mm));
                                            }
                                            else if(m1 == -1)
                                            {
                                                m1 =Integer.parseInt(String.valueOf(c_hh_mm));
                                            }
                                            else if(m2 == -1)
                                            {
                                                m2 =Integer.parseInt(String.valueOf(c_hh_mm));
                                            }
                                        }
                                    }
                                    hh_mm = String.valueOf(h1) + String.valueOf(h2) + ":" + String.valueOf(m1) + String.valueOf(m2);
                                }
                                //Omite la hora igual a la registrada en la posición 30
                                if (rondar_dia == false || hh_mm.equals(item2[30]) == false) {
                                    // A time is kept while now has not passed the end of its
                                    // window. For 10:00 with 15 minutes before and 30 after, now
                                    // 10:20 is kept and 10:31 is not. Both sides are HH:mm values
                                    // on the same base day.
                                    Date hora = df.parse(hh_mm);
                                    Calendar calendar_start = Calendar.getInstance();
                                    calendar_start.setTime(hora);
                                    calendar_start.add(Calendar.MINUTE, minutos_antes * -1);
                                    Calendar calendar_end = Calendar.getInstance();
                                    calendar_end.setTime(hora);
                                    calendar_end.add(Calendar.MINUTE, minutos_despues);
                                    p_fecha = new SimpleDateFormat("HH:mm").parse(df.format(p_fecha));
                                    if ((calendar_start.getTime().equals(p_fecha) || calendar_start.getTime().after(p_fecha)) || (calendar_end.getTime().equals(p_fecha) || p_fecha.before(calendar_end.getTime()))) {
                                        // The earliest kept time over all rounds wins. Once a
                                        // round gives a new earliest time, its later times are
                                        // skipped.
                                        if (min_fecha_ronda == null || hora.before(min_fecha_ronda)) {
                                            min_fecha_ronda = hora;
                                            id_empresa = Integer.parseInt(item2[1]);
                                            rondaEnc = _item_ronda_id;
                                            minutos_antes_archivo = minutos_antes;
                                            minutos_despues_archivo = minutos_despues;
                                            nombre_ronda = _item_ronda_nombre;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // With nothing left on p_dia, the following days are tried through
        // get_primera_ronda_del_dia, moving c forward one day each time. There are at most eight
        // steps, enough to come back round to the same weekday.
        if (rondaEnc == 0) {
            String ultimo_dia = dia_proxima_ronda;
            int cant_vueltas = 0;
            while ((rondaEnc == 0 && cant_vueltas <= 7)) {
                switch (ultimo_dia) {
                    case "LUN":
                        ultimo_dia = "MAR";
                        break;
                    case "MAR":
                        ultimo_dia = "MIE";
                        break;
                    case "MIE":
                        ultimo_dia = "JUE";
                        break;
                    case "JUE":
                        ultimo_dia = "VIE";
                        break;
                    case "VIE":
                        ultimo_dia = "SAB";
                        break;
                    case "SAB":
                        ultimo_dia = "DOM";
                        break;
                    case "DOM":
                        ultimo_dia = "LUN";
                        break;
                }
                c.add(Calendar.DATE, 1);
                Object[] mIns_ronda = get_primera_ronda_del_dia(p_cc_sel, ultimo_dia);
                rondaEnc = Integer.parseInt(mIns_ronda[0].toString());
                id_empresa = Integer.parseInt(mIns_ronda[3].toString());
                min_fecha_ronda = (Date) mIns_ronda[1];
                nombre_ronda = mIns_ronda[4].toString();
                minutos_antes_archivo = Integer.parseInt(mIns_ronda[5].toString());
                minutos_despues_archivo = Integer.parseInt(mIns_ronda[6].toString());
                cant_vueltas = cant_vueltas + 1;
            }
            dia_proxima_ronda = ultimo_dia;
        }
        // The day slot reads HOY when the day found is today.
        String _hoy_dia = get_day(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) );
        // Sets c to the found time on the day found (c has stepped forward with the days).
        if (min_fecha_ronda != null) {
            // c gets the found time on its (possibly advanced) date. When nothing was found, c
            // keeps its advanced date and the round id is 0.
            String FECHA_ACTUAL_hh_mm = new SimpleDateFormat("dd-MM-yyyy").format(c.getTime()) + " " + df.format(min_fecha_ronda);
            c.setTime(new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(FECHA_ACTUAL_hh_mm));
        }
        //Fecha mínima
        Calendar c_inicio_ronda =  (Calendar) c.clone();
        // The window runs from the found time minus the minutes before to the found time plus the
        // minutes after; for 08:00 with 10 and 20, that is 07:50 to 08:20.
        c_inicio_ronda.add(Calendar.MINUTE, minutos_antes_archivo * -1);
        //Fecha máxima
        Calendar c_max_inicio_ronda =  (Calendar) c.clone();
        c_max_inicio_ronda.add(Calendar.MINUTE, minutos_despues_archivo);
        return new Object[]{rondaEnc,min_fecha_ronda,(dia_proxima_ronda.equals(_hoy_dia) ? "HOY" : dia_proxima_ronda),id_empresa,nombre_ronda,c,c_inicio_ronda, c_max_inicio_ronda};
    }
    /**
     * Variant of get_proxima_ronda2 with one time per round (field 14). Each matching weekday flag
     * is checked in turn, and there is no holiday, random-digit or leave-out handling.
     */
    public Object[] get_proxima_ronda(String p_cc_sel,String p_dia,Date p_fecha,Calendar c) throws ParseException
    {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");

        Date min_fecha_ronda = null;
        String dia_proxima_ronda = p_dia;
        int rondaEnc = 0;
        String nombre_ronda = "";
        int id_empresa = 0;
        int minutos_antes_archivo = 0;
        int minutos_despues_archivo = 0;
        //Obtiene todas las rondas
        String[] rondas_dia = tools.readFromFileConfig(this,tools.getStringVar(R.string.ARCHIVO_RONDAS,this)).split("§");

        for (String item : rondas_dia) {
            //Si es un centro costo diferente no hace nada
            String[] item2 = item.split("¶",-1);
            if (item2[3].equals(p_cc_sel)) {
                //Información del archivo
                int _item_ronda_id = Integer.parseInt(item2[2]);//RONDA
                String _item_ronda_nombre = item2[4];
                boolean _lunes = Boolean.parseBoolean(item2[7]);
                boolean _martes = Boolean.parseBoolean(item2[8]);
                boolean _miercoles = Boolean.parseBoolean(item2[9]);
                boolean _jueves = Boolean.parseBoolean(item2[10]);
                boolean _viernes = Boolean.parseBoolean(item2[11]);
                boolean _sabado = Boolean.parseBoolean(item2[12]);
                boolean _domingo = Boolean.parseBoolean(item2[13]);
                int minutos_antes = Integer.parseInt(item2[20]);
                int minutos_despues = Integer.parseInt(item2[21]);

                boolean rondar_dia = false;
                if (_lunes && p_dia == "LUN") {
                    rondar_dia =true;
                }
                if (_martes && p_dia == "MAR") {
                    rondar_dia =true;
                }
                if (_miercoles && p_dia == "MIE") {
                    rondar_dia =true;
                }
                if (_jueves && p_dia == "JUE") {
                    rondar_dia =true;
                }
                if (_viernes && p_dia == "VIE") {
                    rondar_dia =true;
                }
                if (_sabado && p_dia == "SAB") {
                    rondar_dia =true;
                }
                if (_domingo && p_dia == "DOM") {
                    rondar_dia =true;
                }
                //Si puede rondar un un dia especifico
                if (rondar_dia == true ) {
                    Date hora = df.parse(item2[14]);
                    Calendar calendar_start = Calendar.getInstance();
                    calendar_start.setTime(hora);
                    calendar_start.add(Calendar.MINUTE, minutos_antes * -1);
                    Calendar calendar_end = Calendar.getInstance();
                    calendar_end.setTime(hora);
                    calendar_end.add(Calendar.MINUTE, minutos_despues);
                    p_fecha = new SimpleDateFormat("HH:mm").parse(df.format(p_fecha));
                    if ((calendar_start.getTime().equals(p_fecha) || calendar_start.getTime().after(p_fecha)) || (calendar_end.getTime().equals(p_fecha) || p_fecha.before(calendar_end.getTime()))) {
                        if (min_fecha_ronda == null || hora.before(min_fecha_ronda)) {

                            min_fecha_ronda = hora;
                            id_empresa = Integer.parseInt(item2[1]);
                            rondaEnc = _item_ronda_id;
                            minutos_antes_archivo = minutos_antes;
                            minutos_despues_archivo = minutos_despues;
                            nombre_ronda = _item_ronda_nombre;
                        }
                    }
                }
            }
        }
        if (rondaEnc == 0) {
            String ultimo_dia = dia_proxima_ronda;
            int cant_vueltas = 0;
            while ((rondaEnc == 0 && cant_vueltas <= 7)) {
                switch (ultimo_dia) {
                    case "LUN":
                        ultimo_dia = "MAR";
                        break;
                    case "MAR":
                        ultimo_dia = "MIE";
                        break;
                    case "MIE":
                        ultimo_dia = "JUE";
                        break;
                    case "JUE":
                        ultimo_dia = "VIE";
                        break;
                    case "VIE":
                        ultimo_dia = "SAB";
                        break;
                    case "SAB":
                        ultimo_dia = "DOM";
                        break;
                    case "DOM":
                        ultimo_dia = "LUN";
                        break;
                }
                c.add(Calendar.DATE, 1);
                Object[] mIns_ronda = get_primera_ronda_del_dia(p_cc_sel, ultimo_dia);
                rondaEnc = Integer.parseInt(mIns_ronda[0].toString());
                id_empresa = Integer.parseInt(mIns_ronda[3].toString());
                min_fecha_ronda = (Date) mIns_ronda[1];
                nombre_ronda = mIns_ronda[4].toString();
                minutos_antes_archivo = Integer.parseInt(mIns_ronda[5].toString());
                minutos_despues_archivo = Integer.parseInt(mIns_ronda[6].toString());
                cant_vueltas = cant_vueltas + 1;
            }
            dia_proxima_ronda = ultimo_dia;
        }
        String _hoy_dia = get_day(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) );
        String FECHA_ACTUAL = new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
        String FECHA_ACTUAL_hh_mm = FECHA_ACTUAL + " " + df.format(min_fecha_ronda);
        c.setTime(new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(FECHA_ACTUAL_hh_mm));
        //Fecha mínima
        Calendar c_inicio_ronda =  (Calendar) c.clone();
        c_inicio_ronda.add(Calendar.MINUTE, minutos_antes_archivo * -1);
        //Fecha máxima
        Calendar c_max_inicio_ronda =  (Calendar) c.clone();
        c_max_inicio_ronda.add(Calendar.MINUTE, minutos_despues_archivo);
        return new Object[]{rondaEnc,min_fecha_ronda,(dia_proxima_ronda.equals(_hoy_dia) ? "HOY" : dia_proxima_ronda),id_empresa,nombre_ronda,c,c_inicio_ronda, c_max_inicio_ronda};
    }


    /**
     * Returns the earliest time of a weekday over the rounds whose field 3 equals ROL, using the
     * day's times (fields 22 to 28, with no holiday field). X digits are filled at random as in
     * get_proxima_ronda2. Each round's times are sorted, and once a round gives a new earliest
     * time, its later times are skipped.
     */
    public Object[] get_primera_ronda_del_dia(String ROL, String DIA_SEMANA) throws ParseException {

        String RONDAS = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_RONDAS, this));
        String[] lineas = RONDAS.split("§");

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        Date hora_primera_menor = null;
        int RONDA = 0;
        String DESCRIPCION = "";
        int EMPRESA = 0;
        int MINUTOS_ANTES = 0;
        int MINUTOS_DESPUES = 0;

        for (String item : lineas) {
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

                    Date hora_primera_actual = sdf.parse(hora);

                    if (hora_primera_menor == null) {
                        EMPRESA = Integer.parseInt(valores[1].toString());
                        MINUTOS_ANTES = Integer.parseInt(valores[20].toString());
                        MINUTOS_DESPUES = Integer.parseInt(valores[21].toString());
                        RONDA = RONDA_ACTUAL;
                        DESCRIPCION = DESCRIPCION_ACTUAL;
                        hora_primera_menor = hora_primera_actual;
                        break;
                    } else if (hora_primera_actual.before(hora_primera_menor)) {
                        EMPRESA = Integer.parseInt(valores[1].toString());
                        MINUTOS_ANTES = Integer.parseInt(valores[20].toString());
                        MINUTOS_DESPUES = Integer.parseInt(valores[21].toString());
                        RONDA = RONDA_ACTUAL;
                        DESCRIPCION = DESCRIPCION_ACTUAL;
                        hora_primera_menor = hora_primera_actual;
                        break;
                    }

                }

            }
        }

        // Callers read this by position: round, earliest time, day, company, description,
        // minutes before, minutes after. If no row matches, the time is null and the numbers
        // stay 0.
        return new Object[]{RONDA, hora_primera_menor, DIA_SEMANA, EMPRESA, DESCRIPCION, MINUTOS_ANTES, MINUTOS_DESPUES};
    }

    /**
     * Returns true only if the web service reported the round as received. An interrupt leaves it
     * false with nothing queued.
     */
    public boolean envia_ronda_online(String ronda, String imagenes) {
        boolean REALIZADA = false;
        try {
            tools clase_envio_ronda = new tools();

            REALIZADA = clase_envio_ronda.ENVIA_RONDA_ONLINE_WS(MainActivity.this, ronda, imagenes);

            // A round that could not be sent is queued as ronda[imagenes§ in the pending file;
            // after a successful send, earlier queued rounds are sent too.
            if (!REALIZADA)
                tools.AppendToFileConfig(ronda + "[" + imagenes + "§", getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_RONDA_REALIZADAS, getApplicationContext()));
            else
                new tools().ENVIA_RONDA_PENDIENTES_WS(MainActivity.this);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return REALIZADA;
    }

    /**
     * Hides the soft keyboard for the focused view, using a new unattached View when nothing has
     * focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reconfigures the device from the server after checks in this order: device linked, no
     * employee download in progress, a key prompt when PASS_ENROL is set and the padlock is
     * closed, then internet. On success the config is fetched (blocking) and a success message is
     * shown. With origin PUSH the message has no OK button; otherwise its OK reopens the marking
     * screen.
     */
    public void reconfig_app(final Context context, String origen) {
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

                    boolean autoclose_msg = !origen.equals("PUSH");
                    show_pass_msg("", "FaceID Reconfigurado correctamente.", autoclose_msg, "RECONFIG");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the QR scanner for a mark code. click_qr turns away a second scanner, and the buttons
     * are re-enabled in both cases. The scanner activity is started from a new thread after the
     * loading dialog appears.
     */
    public void open_qr_read(final String tipo_marca) {
        if (click_qr) {
            desbloquea_botones();
            return;
        }
        desbloquea_botones();
        // The flag is set before the scanner starts, so a quick second tap is turned away.
        click_qr = true;
        tools.show_loading(new ContextThemeWrapper(MainActivity.this, R.style.myDialog), "Cargando", "Iniciando Scaner QR...");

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
        // The label is looked up once, in the layout current at call time. If it is null, each
        // refresh fails inside the try and nothing is shown.
        final TextView lbl_ult_envio = (TextView)findViewById(R.id.lbl_ult_envio);
        if (timer_ult_envio != null) {
            timer_ult_envio.cancel();
        }
        timer_ult_envio = new Timer();
        TimerTask hourlyTask = new TimerTask() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // An exception escaping here would stop the activity, so all errors are
                        // swallowed to keep the label refreshing.
                        try {
                            String TEXTO_ULT_ENVIO = tools.GET_ULTIMO_ENVIO(getApplicationContext());
                            lbl_ult_envio.setText(TEXTO_ULT_ENVIO);
                            lbl_ult_envio.refreshDrawableState();
                            lbl_ult_envio.invalidate();
                        } catch (Exception ex) {

                        }
                    }
                });
            }
        };
        // Runs every 1000 ms from the start; the label is set on the UI thread. A new call
        // replaces the earlier Timer, and onDestroy stops it.
        timer_ult_envio.scheduleAtFixedRate(hourlyTask, 0, 1000);
    }

     /**
      * Explains a rejected device time. Code -2 means no internet. Code -1 means the device time
      * differs from the server time in hora_servidor, which is parsed with
      * tools.FORMATO_FECHA_HORA and shown with tools.FORMATO_HORA next to the device's own time.
      * Other codes show nothing. The buttons are re-enabled first in every case, and GMT_DISPO
      * must exist in the config.
      */
     public void show_error_hora(int COD_ERROR, String hora_servidor) {
        Map CONFIG = tools.READ_CONFIG(MainActivity.this);
        double GMT_CONFIG = Double.parseDouble(CONFIG.get("GMT_DISPO").toString());
        desbloquea_botones();
        Calendar mCalendar = Calendar.getInstance();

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
     * Disables the buttons of the screen in use, either marking (M) or start menu (I), while a
     * dialog or check is pending. On other screens it does nothing.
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
     * On the marking screen, re-enables only what the config allows and resets backgrounds the
     * touch listeners may have left pressed; reconfigure, assigned and padlock are always
     * re-enabled there. On the start menu all four buttons come back.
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
     * Asks for a key for que_pass and acts on it. ENROL, RECONFIG and CANDADO compare the entry
     * with PASS_ENROL. ASIGNADOS compares it with PASS_CROLL and refuses when PASS_CROLL is empty.
     * Any other purpose ends with the invalid-key message. Cancel, dismiss and every OK path
     * re-enable the buttons.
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
                            tools.show_loading(new ContextThemeWrapper(act, R.style.myDialog), "Cargando", "Iniciando Enrolamiento...");
                            // A non-zero activation result offers reconfiguration instead of
                            // opening enrolment.
                            int res1=FSDK.ActivateLibrary(KEY_LUXAND_SDK);
                            if (res1!=0) {
                                tools.hide_loading();
                                tools.showAlertInThreadWithOK("","Key no configurada. Clic en OK para reconfigurar dispositivo.(Cod. 1116518/22562)", (Activity) act, "KEY_SDK");
                                return;
                            }
                            new tools().VERIFICA_TOKEN_PUSH(act);
                            FSDK.Initialize();
                            Thread intent_enrolar = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intento1 = new Intent(act, EnrolarActivity.class);
                                    startActivity(intento1);
                                }
                            });
                            intent_enrolar.start();

                        } else {
                            desbloquea_botones();
                            show_pass_msg("Error", "Clave no válida...", false, que_pass);
                        }
                    } else if (que_pass.equals("RECONFIG")) {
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
                        // An empty PASS_CROLL refuses every entry; otherwise the entry must match
                        // it.
                        if ((PASS_CROLL.isEmpty()) || (!PASS_CROLL.isEmpty() && !PASS_CROLL.equals(pass_ingresada))) {
                            desbloquea_botones();
                            show_pass_msg("Error", "Clave no válida...", false, que_pass);
                        } else {
                            desbloquea_botones();
                            Intent intento_ver_asignados = new Intent(act, Ver_Asignados.class);
                            startActivity(intento_ver_asignados);
                        }
                    } else if (que_pass.equals("CANDADO")) {
                        if (PASS_ENROL.equals(pass_ingresada)) {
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
     * Shows title and msg, with defaults for empty ones. RECONFIG_OK adds an OK button, which for
     * RECONFIG reopens the marking screen. Without it, the dialog closes only by back or by a tap
     * outside it.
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
     * Returns true when location is not required, or when a location provider is on.
     */
    private boolean checkLocation(boolean tiene_loc) {
        if (!tiene_loc)
            return true;
        if (!isLocationEnabled())
            return false;
        return true;
    }

    /**
     * Offers the location settings screen; Cancel only closes the dialog.
     */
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
                    public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                    }
                });
        dialog.show();
    }


    /**
     * Accepts only a plain file name: non-empty, with no / or \ or NUL, and unchanged by
     * File.getName. 12345678 passes, while a/b and ../x fail. The sync checks a RUT with this
     * before building RUT + .croll, so server values can only name files directly in the app's
     * files directory.
     */
    private static boolean esNombreArchivo(String nombre) {
        return nombre != null && !nombre.isEmpty()
                && nombre.indexOf('/') < 0 && nombre.indexOf('\\') < 0 && nombre.indexOf('\0') < 0
                && new File(nombre).getName().equals(nombre);
    }

    /**
     * GPS is checked first, then the network provider. An exception, such as tools.locationManager
     * still being null, counts as disabled.
     */
    private boolean isLocationEnabled() {
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = tools.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if(gps_enabled){
                return gps_enabled;
            }
            network_enabled = tools.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if(network_enabled){
                return network_enabled;
            }
        } catch(Exception ex) {}
        return false;
    }

    /**
     * Finishes a version sync by sending empty requests until the server signals the end. Each
     * call sends one request. When the reply ends the sync, sincronizando is cleared and, if there
     * was no error, the time is shown. Otherwise the method calls itself with the same start time
     * and token, one nested call per request. Without internet, a failure note is shown instead.
     */
    public void SINCRONIZAR_RESTO(final String hora_inicio, final String token_sincro){
        try {
            boolean tieneinte = new tools().tieneInternet(getApplicationContext(),MainActivity.this);
            if(tieneinte){
                sincro_con_error = false;
                // An empty block and RUT 0 ask the server for the next part of the sync started at
                // hora_inicio under token_sincro.
                boolean termino = SINCRONIZAR_WS("SINCRONIZAR_VERSION", 0, "", null,hora_inicio,token_sincro);
                if(termino){
                    sincronizando = false;
                    // a sync that ended on an error keeps the error on the label
                    final boolean con_error = sincro_con_error;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView slide_sicronizar = (TextView) MainActivity.this.findViewById(R.id.txt_sicronizando);
                            if (slide_sicronizar != null && !con_error) {
                                Calendar cal = Calendar.getInstance();
                                String fehcasync = "";
                                SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                                fehcasync = dateFormat.format(cal.getTime());
                                slide_sicronizar.setText("Sincronizado " + fehcasync );
                                slide_sicronizar.setVisibility(View.VISIBLE);
                            }

                        }
                    });
                }else{
                    // keep requesting until the service reports the end of the sync
                    SINCRONIZAR_RESTO(hora_inicio,token_sincro);
                }
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView slide_sicronizar = (TextView) MainActivity.this.findViewById(R.id.txt_sicronizando);
                        if (slide_sicronizar != null) {
                            slide_sicronizar.setText("Dispositivo no pudo sincronizarse a ExampleSync" );
                            slide_sicronizar.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        } catch (InterruptedException        e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a SOAP 1.1 stop request with the IMEI, using .NET encoding, and waits for it on the
     * calling thread. Any error is logged with its stack trace.
     */
    public void SINCRONIZAR_WS_STOP() throws InterruptedException {
        Thread t1=new Thread(){
            public void run(){
                SoapObject request_toWS = null;
                final String SOAP_ACTION = "http://tempuri.org/SINCRONIZAR_STOP_V2_1";
                String METHOD_NAME = "SINCRONIZAR_STOP_V2_1";
                request_toWS = new SoapObject("http://tempuri.org/",METHOD_NAME);
                request_toWS.addProperty("obj_IMEI",tools.GET_IMEI(getApplicationContext()));
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                envelope.dotNet = true;
                envelope.setOutputSoapObject(request_toWS);
                HttpTransportSE httpTransport = new HttpTransportSE(tools.url_servidor("https://www.service.example/services/FaceId.asmx"));

                try {
                    httpTransport.call(SOAP_ACTION, envelope);
                    SoapObject resultsRequestSOAP = (SoapObject) envelope.getResponse();
                    if (resultsRequestSOAP != null) {
                        tools.ReadSoapObject(resultsRequestSOAP);
                    }

                } catch (Exception e) {
                    String err = "EX:484489489-";
                    String error = e.getMessage();
                    String extra = Log.getStackTraceString(e);
                    tools.log_croll(getApplicationContext(),err + error + ", Trace: " + extra);
                }
            }
        };
        t1.start();
        t1.join();
    }





    public boolean SINCRONIZAR_WS(final String flag_noti, final int rut, final String key_sinc, final Object[] dat_en_dispo,final String fecha_ini_sinc,final String token_sincro) throws InterruptedException {
        final boolean[] termino = {false};

        Thread t1=new Thread("ws_"+(count_ws)){
            public void run(){
                count_ws++;
                int totalRegistros = 0;
                int count_de = 0;

                String strLen_dispo = "";
                String strLen_real = "";
                if(dat_en_dispo != null){
                    for(Object dis : dat_en_dispo){
                        if(dis == null || dis.toString().isEmpty()){
                            continue;
                        }
                        strLen_real += ((strLen_real.isEmpty())?"":"¶")+dis;
                    }
                }
                strLen_dispo = strLen_real;

                String data = "";
                String inicio_sincro;
                try {
                    inicio_sincro = URLEncoder.encode(fecha_ini_sinc, "UTF-8");
                    strLen_dispo = URLEncoder.encode(strLen_real, "UTF-8");
                } catch (UnsupportedEncodingException     e) {
                    e.printStackTrace();
                    inicio_sincro="";
                }
                data += "method=sincroniza_ws";
                data += "&obj_COD_CLI=" + tools.GET_CODCLI(getApplicationContext());
                data += "&obj_IMEI=" + tools.GET_IMEI(getApplicationContext());
                data += "&obj_FLAG_NOTI=" + flag_noti;
                data += "&obj_RUT=" + rut;
                data += "&obj_KEY_SINC=" + key_sinc;
                data += "&len_dispo=" + strLen_dispo;

                data += "&obj_fecha_inicio_sinc=" + inicio_sincro;

                URL url = null;
                try {
                    url = new URL(tools.url_servidor("https://www.service.example/ServiceUrlFaceId.aspx"));
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
                URLConnection conn = null;
                OutputStreamWriter wr;
                BufferedReader rd;
                StringBuilder sb;
                String line = null;
                String retorno = "";
                IOException sin_respuesta = null;


                try {
                    conn = url.openConnection();
                    conn.setDoOutput(true);
                    wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                    rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    sb = new StringBuilder();
                    while ((line = rd.readLine()) != null) {
                        sb.append(line);
                    }
                    retorno = sb.toString();
                    wr.close();
                    rd.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                    sin_respuesta = ex;
                }



                try {
                    // a request that got no answer ends the sync as an error, below
                    if (sin_respuesta != null) {
                        throw sin_respuesta;
                    }
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                    ini = dateFormat.format(cal.getTime());
                    String[] dat_separa_total = null;
                    if(!retorno.isEmpty()){
                        dat_separa_total = retorno.split("§");
                    }
                    if(dat_separa_total != null){
                        int count_total = 0;
                        for(String dat_separa : dat_separa_total){
                            if(dat_separa == null){
                                continue;
                            }
                            String[] dat_ = dat_separa.split("¶");
                            boolean ok = Boolean.parseBoolean(dat_[0].toString());
                            if(ok){
                                if(dat_.length == 6){
                                    tools.log_croll(getApplicationContext(),"EX:Largo6-ITEM:" + dat_separa);
                                }
                                String LETRA = dat_[1];
                                String RUT = dat_[2];
                                String NOMBRE = dat_[3];
                                String IMAGEN = dat_[4];
                                String OBJCOD = dat_[5];
                                String ADICIONAL;
                                try{
                                    ADICIONAL = dat_[6];
                                }catch (Exception ex2){
                                    ADICIONAL = "";
                                }
                                try{
                                    count_de = Integer.parseInt(dat_[7].toString());
                                } catch (Exception ex2){
                                    count_de = 0;
                                }
                                try{
                                    count_total = Integer.parseInt(dat_[8].toString());
                                } catch (Exception ex2){
                                    count_total = 0;
                                }
                                RUT.equals(11540261);
                                // "NT" means no image was sent: the stored value for this RUT is used instead
                                Object IMAGEN_A_GUARDAR = IMAGEN;
                                if(IMAGEN.equals("NT")){
                                    Object[] item = new tools().get_empleado_archivo_rut(getApplicationContext(),RUT.toString());
                                    try{
                                        IMAGEN_A_GUARDAR = item[3];
                                    }catch (Exception ex2){
                                        IMAGEN_A_GUARDAR = IMAGEN;
                                    }
                                }
                                StringBuilder str = new StringBuilder();str.append(LETRA+"&"+RUT +"&"+NOMBRE+"&"+IMAGEN_A_GUARDAR+"&"+OBJCOD+"¶");
                                if(!str.toString().isEmpty() && esNombreArchivo(RUT)){
                                    tools.writeToFileConfig(str.toString(), getApplicationContext(), RUT + ".croll");
                                }

                                tools.add_colaborador_archivo_principal(getApplicationContext(), false, RUT.toString(), "letra", OBJCOD.toString(), LETRA.toString(), ADICIONAL.toString());

                            }else{
                                String OPCION = dat_[1].toString();
                                if(OPCION.equals("NONE")){

                                }else if(OPCION.equals("DEL")){
                                    String RUT_ELI = dat_[2].toString();
                                    if(RUT_ELI.isEmpty()){

                                    }else{
                                        if(esNombreArchivo(RUT_ELI)){
                                            File obj = new File(getFilesDir(), RUT_ELI + ".croll");
                                            obj.delete();
                                        }
                                        tools.add_colaborador_archivo_principal(getApplicationContext(),true, RUT_ELI.toString(), "", "", "", "");
                                    }

                                }else if(OPCION.equals("ERROR")){
                                    String RUT_ELI = dat_[2].toString();

                                }else if(OPCION.equals("FIN")) {
                                    termino[0] = true;
                                }
                            }
                            totalRegistros = count_total;
                            if(flag_noti.equals("SINCRONIZAR_RUT")){
                                termino[0] = true;
                            }
                        }


                    }

                    // si el token actual es diferente al que trajo, se detiene la sincro
                    if(!tools.get_token_sincro(getApplicationContext()).equals(token_sincro) && flag_noti.equals("SINCRONIZAR_VERSION")){
                        termino[0] = true;
                    } else if(totalRegistros > 0){
                        final int finalCount_total = totalRegistros;
                        final int finalCount_de = count_de;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                                if (slide_sicronizar != null) {
                                    int count_dis = finalCount_total - finalCount_de;
                                    if(count_dis > finalCount_total){
                                        count_dis = finalCount_total;
                                    }
                                    slide_sicronizar.setText("Obteniendo " + (count_dis) + "/"+finalCount_total);
                                    slide_sicronizar.setVisibility(View.VISIBLE);
                                }

                            }
                        });
                    }

                }catch (     Exception   e) {
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
                    fin = dateFormat.format(cal.getTime());

                    String err = "EX:21818248-";
                    String error = e.getMessage();
                    String extra = Log.getStackTraceString(e);
                    tools.log_croll(getApplicationContext(),err + error + ", Trace: " + extra);
                    termino[0] = true;
                    sincro_con_error = true;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                            if (slide_sicronizar != null) {
                                slide_sicronizar.setText("Error de Sincronización (Cod. 00044)");
                                slide_sicronizar.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                }
            }
        };
        t1.start();
        t1.join();
        return termino[0];
    }

    public void SINCRONIZAR_VERSION(){
        boolean tieneinte = new tools().tieneInternet(getApplicationContext(),MainActivity.this);
        if(tieneinte) {
            tools.set_token_sincro(getApplicationContext());
            final String token_sincro = tools.get_token_sincro(getApplicationContext());
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
            final String inicio_sincro = dateFormat.format(cal.getTime());

            if (TimerSincroniza != null) {
                TimerSincroniza.cancel();
                TimerSincroniza.purge();
                TimerSincroniza = null;
            }
            sincronizando = true;

            try {
                tools tools1 = new tools();
                Object[] len_dispo_enviar = tools1.get_empleados_archivo(getApplicationContext());
                boolean termino = false;


                if (len_dispo_enviar != null) {
                    int Largo_total = 0;
                    Object[] EnviarMX;
                    EnviarMX = new Object[tools.largo_array_sincroniza];
                    int count_editar_arreglo = 0;
                    int total = len_dispo_enviar.length;
                    // the local records are sent in blocks of tools.largo_array_sincroniza
                    for (Object dr : len_dispo_enviar) {
                        int RUT = 0;
                        String OBJCOD = "";
                        String LETRA = "";
                        String NOMBRE = "";
                        Object[] reg = (Object[]) dr;
                        if(count_editar_arreglo == 0){
                            EnviarMX = new Object[tools.largo_array_sincroniza];
                        }
                        try {
                            RUT = Integer.parseInt(reg[0].toString());
                        } catch (Exception ex) {
                            RUT = 0;
                        }
                        OBJCOD = "-";
                        if (RUT == 0) {
                            continue;
                        }
                        if (reg.length > 4) {
                            OBJCOD = reg[4].toString();
                        }
                        LETRA = reg[2].toString();
                        NOMBRE = reg[3].toString();
                        EnviarMX[count_editar_arreglo] = RUT + "|" + reg[3].toString() + "|" + OBJCOD + "|" + LETRA;

                        if (count_editar_arreglo == tools.largo_array_sincroniza - 1) {
                            Largo_total += tools.largo_array_sincroniza;
                            if (Largo_total > total) {
                                Largo_total = total;
                            }
                            final int finalCont_veri = Largo_total;
                            final int finalCont_tot = total;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                                    if (slide_sicronizar != null) {
                                        slide_sicronizar.setText("Verificando " + (finalCont_veri) + "/" + finalCont_tot);
                                        slide_sicronizar.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            termino = SINCRONIZAR_WS("SINCRONIZAR_VERSION", 0, "", EnviarMX, inicio_sincro,token_sincro);
                            if(termino){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                                        if (slide_sicronizar != null) {
                                            slide_sicronizar.setText("Sinc. Detenida...");
                                            slide_sicronizar.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                                break;
                            }
                            count_editar_arreglo = 0;
                        } else {
                            count_editar_arreglo++;
                        }
                    }
                    if(termino){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                                if (slide_sicronizar != null) {
                                    slide_sicronizar.setText("Sinc. Detenida...");
                                    slide_sicronizar.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                    }else{
                        if (count_editar_arreglo != 0) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                                    if (slide_sicronizar != null) {
                                        slide_sicronizar.setText("Verificando " + (total) + "/" + total);
                                        slide_sicronizar.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                            termino = SINCRONIZAR_WS("SINCRONIZAR_VERSION", 0, "", EnviarMX, inicio_sincro,token_sincro);
                            if(termino){
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                                        if (slide_sicronizar != null) {
                                            slide_sicronizar.setText("Sinc. Detenida...");
                                            slide_sicronizar.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                                return;
                            }
                        }
                        Calendar cal2 = Calendar.getInstance();
                        SimpleDateFormat dateFormat2 = new SimpleDateFormat("HH:mm:ss");
                        ini = dateFormat2.format(cal2.getTime());
                        SINCRONIZAR_RESTO(inicio_sincro,token_sincro);
                    }
                }else{
                    SINCRONIZAR_RESTO(inicio_sincro,token_sincro);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }else{
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView slide_sicronizar = (TextView) findViewById(R.id.txt_sicronizando);
                    if (slide_sicronizar != null) {
                        slide_sicronizar.setText("Dispositivo no pudo sincronizarse a ExampleSync" );
                        slide_sicronizar.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }


    public void FACEID_FiltroView2_probando()
    {

        ViewGroup.LayoutParams relativeLP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Typeface face = Typeface.createFromAsset(getAssets(), "fonts/pt_sans_narrow.ttf");

        LinearLayout linear = new LinearLayout(this);
        linear.setGravity(Gravity.BOTTOM);

        TableLayout tab = new TableLayout(this);
        tab.setStretchAllColumns(true);
        tab.setBackgroundColor(Color.WHITE);
        tab.setGravity(Gravity.BOTTOM);

        TableRow row = new  TableRow(this);
        TableRow.LayoutParams linearLP = new TableRow.LayoutParams();
        linearLP.span = 5;
        linearLP.weight =1;

        label_filtro = new TextView(this);
        label_filtro.setText("Ingrese su PIN");
        label_filtro.setLayoutParams(linearLP);
        label_filtro.setTextColor(Color.BLACK);
        row.addView(label_filtro);

        TableRow.LayoutParams linear_dateTE = new TableRow.LayoutParams();
        linear_dateTE.weight =1;

        label_cambio_tem = new TextView(this);
        label_cambio_tem.setGravity(Gravity.RIGHT);
        label_cambio_tem.setText("Cambio Temp");
        label_cambio_tem.setTextColor(Color.parseColor(getString(R.string.color_faceid)));
        label_cambio_tem.setTextSize(40);
        label_cambio_tem.setPadding(10,0,0,0);
        Typeface face2 = Typeface.createFromAsset(getAssets(), "fonts/digital_7.ttf");
        label_cambio_tem.setTypeface(face2, Typeface.BOLD);

        // Refreshes the clock label once per second
        CountDownTimer timer = new CountDownTimer(1000000000, 1000) {
            public void onTick(long millisUntilFinished) {
                Calendar c;
                c = Calendar.getInstance();
                SimpleDateFormat currentDate = new SimpleDateFormat("HH:mm");
                String Date = currentDate.format(c.getTime());
                if (label_cambio_tem != null)
                    label_cambio_tem.setText(Date);
            }

            public void onFinish() {
            }
        };
        timer.start();

        tab.addView(row);
        TableRow row_img_gotita = new TableRow(this);

        TableRow.LayoutParams linear_txt_img = new TableRow.LayoutParams();
        linear_txt_img.weight =1;
        linear_txt_img.span=5;

        ViewGroup.LayoutParams img_view_no_img_LP = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout linear_txt_img_cantinividad = new LinearLayout(this);
        linear_txt_img_cantinividad.setOrientation(LinearLayout.HORIZONTAL);
        linear_txt_img_cantinividad.setLayoutParams(linear_txt_img);

        pass1=new ImageView(this);
        pass1.setLayoutParams(img_view_no_img_LP);
        pass1.setImageResource(R.drawable.ic_fiber_manual_record_black_36dp);
        pass1.setPadding(0,0,0,0);
        pass1.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_red)));
        pass1.setVisibility(View.INVISIBLE);
        linear_txt_img_cantinividad.addView(pass1,0);

        pass2=new ImageView(this);
        pass2.setLayoutParams(img_view_no_img_LP);
        pass2.setImageResource(R.drawable.ic_fiber_manual_record_black_36dp);
        pass2.setPadding(0,0,0,0);
        pass2.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_red)));
        pass2.setVisibility(View.INVISIBLE);
        linear_txt_img_cantinividad.addView(pass2,1);

        pass3=new ImageView(this);
        pass3.setLayoutParams(img_view_no_img_LP);
        pass3.setImageResource(R.drawable.ic_fiber_manual_record_black_36dp);
        pass3.setPadding(0,0,0,0);
        pass3.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_red)));
        pass3.setVisibility(View.INVISIBLE);
        linear_txt_img_cantinividad.addView(pass3,2);

        pass4=new ImageView(this);
        pass4.setLayoutParams(img_view_no_img_LP);
        pass4.setImageResource(R.drawable.ic_fiber_manual_record_black_36dp);
        pass4.setPadding(0,0,0,0);
        pass4.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_red)));
        pass4.setVisibility(View.INVISIBLE);
        linear_txt_img_cantinividad.addView(pass4,3);

        btn_del = new Button(this);
        btn_del.setBackgroundResource(R.drawable.btn_clear);
        btn_del.setText("Borrar");

        btn_del.setTextSize(20);
        btn_del.setTag("Borrar");

        LinearLayout.LayoutParams linear_dels = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linear_dels.gravity = Gravity.RIGHT;
        btn_del.setLayoutParams(linear_dels);
        btn_del.setPadding(0,0,0,0);
        btn_del.setOnTouchListener(onTochFiltro);
        btn_del.setTypeface(face, Typeface.NORMAL);
        linear_txt_img_cantinividad.addView(btn_del,4);
        linear_txt_img_cantinividad.addView(label_cambio_tem,5);
        row_img_gotita.addView(linear_txt_img_cantinividad);

        tab.addView(row_img_gotita);

        TableRow fila1 = new TableRow(this);

        btn1 = new Button(this);
        btn1.setBackgroundResource(R.drawable.btn_circle);
        btn1.setMinimumWidth(40);
        btn1.setWidth(40);
        btn1.setHeight(40);
        btn1.setMinimumWidth(40);
        btn1.setOnTouchListener(onTochFiltro);
        btn1.setText("1");
        btn1.setTypeface(face, Typeface.BOLD);
        btn1.setTextSize(30);
        btn1.setTag(1);
        btn1.setRight(10);
        fila1.addView(btn1);


        btn2 = new Button(this);
        btn2.setBackgroundResource(R.drawable.btn_circle);
        btn2.setMinimumWidth(40);
        btn2.setWidth(40);
        btn2.setHeight(40);
        btn2.setMinimumWidth(40);
        btn2.setOnTouchListener(onTochFiltro);
        btn2.setText("2");
        btn2.setTypeface(face, Typeface.BOLD);
        btn2.setTextSize(30);
        btn2.setTag(2);
        fila1.addView(btn2);


        btn3 = new Button(this);
        btn3.setBackgroundResource(R.drawable.btn_circle);
        btn3.setMinimumWidth(40);
        btn3.setWidth(40);
        btn3.setHeight(40);
        btn3.setMinimumWidth(40);
        btn3.setOnTouchListener(onTochFiltro);
        btn3.setText("3");
        btn3.setTypeface(face, Typeface.BOLD);
        btn3.setTextSize(30);
        btn3.setTag(3);
        fila1.addView(btn3);


        btn4 = new Button(this);
        btn4.setBackgroundResource(R.drawable.btn_circle);
        btn4.setMinimumWidth(40);
        btn4.setWidth(40);
        btn4.setHeight(40);
        btn4.setMinimumWidth(40);
        btn4.setOnTouchListener(onTochFiltro);
        btn4.setText("4");
        btn4.setTypeface(face, Typeface.BOLD);
        btn4.setTextSize(30);
        btn4.setTag(4);
        fila1.addView(btn4);


        btn5 = new Button(this);
        btn5.setBackgroundResource(R.drawable.btn_circle);
        btn5.setMinimumWidth(40);
        btn5.setWidth(40);
        btn5.setHeight(40);
        btn5.setMinimumWidth(40);
        btn5.setOnTouchListener(onTochFiltro);
        btn5.setText("5");
        btn5.setTypeface(face, Typeface.BOLD);
        btn5.setTextSize(30);
        btn5.setTag(5);
        fila1.addView(btn5);


        tab.addView(fila1);

        TableRow fila2 = new TableRow(this);

        btn6 = new Button(this);
        btn6.setBackgroundResource(R.drawable.btn_circle);
        btn6.setMinimumWidth(40);
        btn6.setWidth(40);
        btn6.setHeight(40);
        btn6.setMinimumWidth(40);
        btn6.setOnTouchListener(onTochFiltro);
        btn6.setText("6");
        btn6.setTypeface(face, Typeface.BOLD);
        btn6.setTextSize(30);
        btn6.setTag(6);
        fila2.addView(btn6);



        btn7 = new Button(this);
        btn7.setBackgroundResource(R.drawable.btn_circle);
        btn7.setMinimumWidth(40);
        btn7.setWidth(40);
        btn7.setHeight(40);
        btn7.setMinimumWidth(40);
        btn7.setOnTouchListener(onTochFiltro);
        btn7.setText("7");
        btn7.setTypeface(face, Typeface.BOLD);
        btn7.setTextSize(30);
        btn7.setTag(7);
        fila2.addView(btn7);


        btn8 = new Button(this);
        btn8.setBackgroundResource(R.drawable.btn_circle);
        btn8.setMinimumWidth(40);
        btn8.setWidth(40);
        btn8.setHeight(40);
        btn8.setMinimumWidth(40);
        btn8.setOnTouchListener(onTochFiltro);
        btn8.setText("8");
        btn8.setTypeface(face, Typeface.BOLD);
        btn8.setTextSize(30);
        btn8.setTag(8);
        fila2.addView(btn8);



        btn9 = new Button(this);
        btn9.setBackgroundResource(R.drawable.btn_circle);
        btn9.setMinimumWidth(40);
        btn9.setWidth(40);
        btn9.setHeight(40);
        btn9.setMinimumWidth(40);
        btn9.setOnTouchListener(onTochFiltro);
        btn9.setText("9");
        btn9.setTypeface(face, Typeface.BOLD);
        btn9.setTextSize(30);
        btn9.setTag(9);
        fila2.addView(btn9);



        btn0 = new Button(this);
        btn0.setBackgroundResource(R.drawable.btn_circle);
        btn0.setMinimumWidth(40);
        btn0.setWidth(40);
        btn0.setHeight(40);
        btn0.setMinimumWidth(40);
        btn0.setOnTouchListener(onTochFiltro);
        btn0.setText("0");
        btn0.setTypeface(face, Typeface.BOLD);
        btn0.setTextSize(30);
        btn0.setTag(0);
        fila2.addView(btn0);


        tab.addView(fila2);

        linear.addView(tab);
        addContentView(linear, relativeLP);

        PASS_INPUT_FILTRO = "";
    }

    public void busca_rut_pin_ingresado(){

        if (iniciar_reconocimiento == 0) {
            rut_filtrado_segun_pin_FaceID = new tools().get_rut_empleado_por_pin(MainActivity.this, PASS_INPUT_FILTRO);
            if (!rut_filtrado_segun_pin_FaceID.isEmpty()) {
                final tools t = new tools();
                final Object[] empleado = t.get_empleado_archivo_rut(MainActivity.this, rut_filtrado_segun_pin_FaceID);
                final String nombre_empl = empleado[2].toString();
                String url_img_filtro = empleado[3].toString();

                if (url_img_filtro.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            label_filtro.setText(nombre_empl.substring(0, Math.min(nombre_empl.length(), 20)) + "... Sin Enrolamiento");
                            label_filtro.setTextColor(Color.RED);
                            btn_del.setEnabled(true);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            label_filtro.setText("Esperando a: "+nombre_empl.substring(0, Math.min(nombre_empl.length(), 25)));
                            label_filtro.setTextColor(Color.BLACK);
                            pass1.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_green)));
                            pass2.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_green)));
                            pass3.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_green)));
                            pass4.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_green)));
                            btn_del.setEnabled(true);
                        }
                    });
                    iniciar_reconocimiento = 1;
                    load_tracker_del_pin = true;
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        label_filtro.setText("PIN ingresado no coincide...");
                        label_filtro.setTextColor(Color.RED);
                        btn_del.setEnabled(true);
                    }
                });
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    btn_del.setEnabled(true);
                }
            });
        }
    }

    private void pauseProcessingFrames() {
        mDraw.mStopping = 1;
        for (int i = 0; i < 100; ++i) { //loop para verificar si se alcanzo a detener el proceso de imagenes
            if (mDraw.mStopped != 0)
                break;
            try {
                Thread.sleep(10);
            }
            catch (Exception e) {
            }
        }
    }

    private void resumeProcessingFrames() {
        mDraw.mStopped = 0;
        mDraw.mStopping = 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent t) {
        return false;
    }

    public String get_day(int dayOfWeek)
    {
        String day = "";
        switch (dayOfWeek) {
            case Calendar.SUNDAY:
                day = "DOM";
                break;
            case Calendar.MONDAY:
                day = "LUN";
                break;
            case Calendar.TUESDAY:
                day = "MAR";
                break;
            case Calendar.WEDNESDAY:
                day = "MIE";
                break;
            case Calendar.THURSDAY:
                day = "JUE";
                break;
            case Calendar.FRIDAY:
                day = "VIE";
                break;
            case Calendar.SATURDAY:
                day = "SAB";
                break;
        }
        return day;
    }

}//FIN MAIN ACTIVITY
