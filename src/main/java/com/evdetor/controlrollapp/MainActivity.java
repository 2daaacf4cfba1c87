package com.evdetor.controlrollapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.luxand.FSDK;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Timer;

public class MainActivity extends Activity {


    static TextView label_cambio_tem = null;

    static String PASS_INPUT_FILTRO;
    static int interval;
    static Timer TimerProximaRonda = new Timer();
    static Object[] dat_empleados_segun_letra_o_pin = null;
    static TextView label_filtro = null;
    static String rut_filtrado_segun_pin_FaceID = "";
    static int iniciar_reconocimiento = 0;
    static boolean load_tracker_del_pin = false;
    static Resources recursos = null;

    public static float sDensity = 1.0F;

    static Timer TimerSincroniza = new Timer();

    //constantes botones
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

    static Button button_control_service = null;
    static Button button_control_ronda = null;
    static Button button_portal = null;
    static Button button_vincular = null;
    static Button button_update = null;

    static Button btn_restar_app = null;

    //Variables Globales para mensaje
    static String fin = "";
    static String ini = "";
    static int count_ws = 0;

    static Button btn_prox_ronda = null;
    static Button btn_ronda_no_prog = null;

    static Timer TimerVerificaVersion = new Timer();

    //Usada para definir acciones de la Actividad seleccionada
    static Object[] actividad_en_curso = new Object[8];
    //focus a pmin en activitys
    static int pmin_en_cuero = 0;
    //llave para controlservice
    static String llave_cst = "";

    //llave para vista de puntos
    static String llave_csp = "";

    static boolean click_qr = false;
    static boolean sincronizando = false;

    // botones del teclado de PIN
    Button btn0;
    Button btn1;
    Button btn2;
    Button btn3;
    Button btn4;
    Button btn5;
    Button btn6;
    Button btn7;
    Button btn8;
    Button btn9;
    Button btn_del;


    Bundle savedInstanceState_;

    private static final int REQUEST_PICTURE_CAPTURE = 1;  //constante permiso cam
    private ImageView image; //imagen
    private String pictureFilePath; //ruta
    private Uri photoURI;  //Uri de foto

    private ProcessImageAndDrawResults mDraw; // para el valor mTracker
    private Preview mPreview; // para usar el preview camara

    private int id_cont_img = 0;
    private String tag_for_img_capture = "";
    private boolean mIsFailed = false;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 0;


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

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // boton ATRÁS
    @Override
    public void onBackPressed() {

        iniciar_reconocimiento =0;

        System.gc(); //ayuda a recolectar basura en memoria

            if(tools.id_ronda_a_iniciar != 0) {
                tools.cual_viendo ="CR";
                if( tools.id_ronda_a_iniciar == -1){
                    tools.id_ronda_a_iniciar= 0;
                }
            }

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
                view_tareas(Integer.parseInt(llave_csp.split("-")[0]), Integer.parseInt(llave_csp.split("-")[1]));

            } else if (tools.cual_viendo == "CS_T") {
                LoadControlService();
            }
        }
    }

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

                            SINCRONIZAR_WS(keycroll, Integer.parseInt(keyrut), key_sincro, null, fecha_ini, "");
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    } else if (keycroll.equals("SINCRONIZAR_VERSION")) {
                        SINCRONIZAR_VERSION();
                    }


                    // Notificación a usuario
                    try {

                        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
                        r.play();


                    } catch (Exception e) {
                        String mmm = e.getMessage();
                        tools.log_croll(context, "EX 0007-" + e.getMessage());
                    }


                }



            } catch (Exception ex) {
                tools.log_croll(context, "EX 0003-" + ex.getMessage());
            }
        }
    };


    ImageView pass1 = null;
    ImageView pass2 = null;
    ImageView pass3 = null;
    ImageView pass4 = null;

    private boolean busca_rut = true; // habilita la busqueda de rut por pin


    View.OnTouchListener onTochFiltro = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {

            Button b = ((Button) v);
            String tag2 = b.getTag().toString();

            if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                if (tag2.equals("Borrar")) v.setBackgroundResource(R.drawable.btn_clear_click);
                else v.setBackgroundResource(R.drawable.btn_circle_click);
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                if (tag2.equals("Borrar")) v.setBackgroundResource(R.drawable.btn_clear);
                else v.setBackgroundResource(R.drawable.btn_circle);
            }

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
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

                    if (PASS_INPUT_FILTRO.length() >= 4) {

                        busca_rut = false; //pa q no busque pin mientras tiembla la app

                        return false;
                    }


                    String temp = PASS_INPUT_FILTRO + tag2;
                    int reps = Math.min(temp.length(), 4);

                    if (reps == 1) pass1.setVisibility(View.VISIBLE);
                    else if (reps == 2) pass2.setVisibility(View.VISIBLE);
                    else if (reps == 3) pass3.setVisibility(View.VISIBLE);
                    else pass4.setVisibility(View.VISIBLE);

                    PASS_INPUT_FILTRO = temp;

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

                Vibrator vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null) {
                    vib.vibrate(100);
                }
            }

            return false;
        }
    };


    View.OnClickListener onClickFiltroPin = new View.OnClickListener() {

        boolean clicked = false;
        int numClicks = 0;

        @Override
        public void onClick(View v) {

            String tag2 = ((Button) v).getTag().toString();
            if (!tag2.equals("Borrar")) {
                Context nContext = getApplicationContext();
                if (PASS_INPUT_FILTRO.length() == 4 && iniciar_reconocimiento == 0 && busca_rut) {

                    rut_filtrado_segun_pin_FaceID = new tools().get_rut_empleado_por_pin(nContext, PASS_INPUT_FILTRO);
                    if (!rut_filtrado_segun_pin_FaceID.isEmpty()) {

                        //-- Se obtiene nombre del empleado
                        Object[] empleado = (Object[]) new tools().get_empleado_archivo_rut(nContext, rut_filtrado_segun_pin_FaceID);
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


    @Override
    public void onPause() {
        super.onPause();
        unregisterReceiver(mMessageReceiver);

        if (tools.id_ronda_a_iniciar != 0) {
            tools.cual_viendo = "CR";
        }

        // guarda la vista actual para restaurarla al volver
        if (!tools.cual_viendo.isEmpty()) {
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

}
