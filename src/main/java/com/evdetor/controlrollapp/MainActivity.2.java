package com.evdetor.controlrollapp;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import com.luxand.FSDK;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    Bundle savedInstanceState_;

    private ProcessImageAndDrawResults mDraw;
    private Preview mPreview;

    public static float sDensity = 1.0f;

    static Resources recursos;
    static Timer TimerSincroniza=new Timer();

    @TargetApi(Build.VERSION_CODES.M)
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate(Bundle savedInstanceState_) {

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

            super.onCreate(savedInstanceState_);

            this.savedInstanceState_ = savedInstanceState_;
            tools.contexto_app = this.getApplicationContext();
            System.setProperty("http.keepAlive", "false");
            String KEY_LUXAND_SDK, UTILIZA_GEO,TIPO_MARCACION;
            Map<String, Object> params = tools.READ_CONFIG(this);
            TIPO_MARCACION = params.get("TIPO_MARCACION").toString();
            KEY_LUXAND_SDK = params.get("KEY_LUXAND_SDK").toString();
            UTILIZA_GEO = params.get("UTILIZA_GEO").toString();
            Boolean UTILIZA_GEOLOC = Boolean.parseBoolean(UTILIZA_GEO);

            if (extras != null && (tipo==null || tipo.isEmpty())) {
                tools.muestra_inicio = true;

                for (String key : extras.keySet()) {
                    Object value = extras.get(key);
                    if (key.equals("KeyCroll")) {
                        getIntent().removeExtra("KeyCroll");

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


                        if (message.equals("GET_CONFIG")) {
                            reconfig_app(this, "");
                        }
                        else if (message.equals("SINCRONIZAR_RUT")) {
                            try {
                                Object[] empleado = new tools().get_empleado_archivo(this, rut_noti);

                                String key_sinc="";

                                if(empleado!=null && empleado.length>0){
                                    Object Emp[] = (Object[])(Object[]) empleado[0];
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

                                SINCRONIZAR_WS(message, Integer.parseInt(rut_noti),key_sinc,null,strDate,"");


                                final String rut_noti_ = rut_noti;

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

                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        else if (message.equals("SINCRONIZAR_VERSION")) {
                            SINCRONIZAR_VERSION();

                        }
                        else if (message.equals("RONDA")) {

                            tools.muestra_marca=false;
                            tools.muestra_control_de_ronda = true;

                        }

                    }
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    tools.muestra_inicio = true;
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
                    StatusBarNotification[] notifications = notificationManager.getActiveNotifications();

                    String rut_noti="";
                    if (notifications.length > 0) {
                        for (int i = 0; i < notifications.length; i++) {
                            String extra = "";
                            try {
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

                                    if (message.equals("GET_CONFIG")) {
                                        new tools().reconfig_app(this, this, "PUSH");
                                    }
                                    else if (message.equals("SINCRONIZAR_RUT")) {

                                        Object[] empleado = new tools().get_empleado_archivo(this, rut_noti);

                                        String key="";

                                        if(empleado!=null && empleado.length>0){
                                            Object Emp[] = (Object[])(Object[]) empleado[0];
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

            if (!tools.APP_ABIERTA) {
                try {
                    recursos = getResources();
                    tools.APP_ABIERTA = true;

                    //Seteo los timers
                    new tools().SET_TIMERS(this, false);

                    tools.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
                    new tools().GetGeolocalizacion(this);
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

                        TimerSincroniza.scheduleAtFixedRate(task, 0, 10000);
                    }

                    sDensity = recursos.getDisplayMetrics().scaledDensity;

                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    requestWindowFeature(Window.FEATURE_NO_TITLE);

                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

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

                        resetTrackerParameters();
                    }


                    LoadInicio();

                    tools.hide_loading();


                } catch (Exception ex) {
                    String trace = ex.getStackTrace().toString();
                    tools.log_croll(this,"EX:000787878 ERROR: " + ex.getMessage() +", Trace: " + trace);
                }
            }
            else{
                tools.hide_loading();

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
                    LoadControlDeRonda(llave_ronda);


                    hideKeyboard(this);

                }
                else if(tools.muestra_reconocimiento){

                    tools.muestra_reconocimiento=false;
                    tools.cual_viendo="R";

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

            solicitaPermisos();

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

            ActivityCompat.requestPermissions(this, permisos.toArray(new String[0]), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    tools.showAlert("EvdeTor ®", "Todos los pemisos solicitados son requeridos para el correcto funcionamiento de la aplicación. Favor autorizar cada uno de ellos.", this);
                }
            }
        }
    }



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

                        Object[] empleado = new tools().get_empleado_archivo(context, rut_noti);

                        String key="";

                        if(empleado!=null && empleado.length>0){
                            Object Emp[] = (Object[])(Object[]) empleado[0];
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

                        String[] arr_noti = message.split("¶");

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



}
