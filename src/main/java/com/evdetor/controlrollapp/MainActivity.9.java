package com.evdetor.controlrollapp;
import android.app.Activity;
import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.widget.Button;
import android.widget.TextView;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {

    static Timer TimerProximaRonda = new Timer();
    static Button btn_prox_ronda = null;

    /**
     * Saves the selected cost centre, shows its name, finds its nearest round, and sets up a
     * 10-second poll that turns the round button on and off. EMP_CR is only passed on to the
     * recursive call made when the window closes.
     */
    public void change_cc_sel(String p_CC_sel, String NombreCC, String EMP_CR) throws ParseException
    {
        //Guarda el CC
        tools.writeToFileConfig(p_CC_sel, this, tools.getStringVar(R.string.ARCHIVO_RONDA_CC_SEL,this));
        TextView lbl_ins_sel = (TextView) this.findViewById(R.id.lbl_ins_sel);
        lbl_ins_sel.setText(NombreCC);
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        //Obtiene el dia actual
        String ActualDia = get_day(c.get(Calendar.DAY_OF_WEEK));
        Date ActualHora = c.getTime();
        // Obtiene la ronda más cercana
        Object[] RondaCercana = {};
        try {
            RondaCercana = get_proxima_ronda2(p_CC_sel, ActualDia, ActualHora, c);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if ( RondaCercana != null) {
           // The array stays empty only when get_proxima_ronda2 threw; otherwise it always has
           // eight entries laid out as described above get_proxima_ronda2.
           if (RondaCercana.length > 0)
            {
                int _ronda_id = Integer.parseInt(RondaCercana[0].toString());
                Calendar cFecha = (Calendar) RondaCercana[5];
                Calendar inicio_ronda = (Calendar) RondaCercana[6];
                Calendar max_inicio_ronda = (Calendar) RondaCercana[7];
                // A round id of 0 means nothing was found for today or the following days, so the
                // button and labels keep their previous contents.
                if (_ronda_id > 0) {
                   Date _fecha = (Date) RondaCercana[1];
                   btn_prox_ronda.setText(RondaCercana[2].toString() + " " + df.format(_fecha.getTime()));
                   // The tag has five fields separated by ¶: round, round id, window start, window
                   // end (both dd-MM-yyyy HH:mm) and the round time. The poll below reads fields 2
                   // and 3, so their order and format must stay in step with it.
                   btn_prox_ronda.setTag(RondaCercana[3] + "¶" + _ronda_id + "¶" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(inicio_ronda.getTime()) + "¶" + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(max_inicio_ronda.getTime()) + "¶" + new SimpleDateFormat("HH:mm").format(_fecha.getTime()));
                   //verifica si se puede activar el botón
                   Date d2 = new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(new SimpleDateFormat("dd-MM-yyyy HH:mm").format(Calendar.getInstance().getTime()));
                   // The current time was cut to whole minutes by the format/parse round trip
                   // above, so it can equal either edge; both edges count as inside the window.
                   // Inside the window the button keeps whatever state it already had.
                   if (d2.equals(inicio_ronda.getTime())  || (d2.after(inicio_ronda.getTime()) && d2.before(max_inicio_ronda.getTime())) || d2.equals(max_inicio_ronda.getTime())) {
                   } else {
                       btn_prox_ronda.setBackgroundResource(R.drawable.btn_marca_rojo);
                       btn_prox_ronda.setEnabled(false);
                   }
                   // Final copies let the anonymous task call change_cc_sel again with the same
                   // selection once this window has passed.
                   final String f_cc_sel = p_CC_sel;
                   final String f_Nombre_cc = NombreCC;
                   final String f_EMP_CR = EMP_CR;
                   TimerTask ProximaRondaTask = new TimerTask() {
                       @RequiresApi(api = Build.VERSION_CODES.KITKAT)
                       public void run() {
                           // TimerTask runs on the Timer's background thread; view changes are
                           // posted to the UI thread.
                           runOnUiThread(new Runnable() {
                               public void run() {

                                   // Looks the button up again instead of using the static field,
                                   // and skips the tick when it has no tag yet.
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
                                       // Only a disabled button is switched on, so the
                                       // notification sound plays once per window rather than
                                       // every 10 seconds.
                                       if (btn_prox_ronda.isEnabled() == false && (d3.equals(d1) || (d3.after(d1) && d3.before(d2)) || d3.equals(max_inicio_ronda))) {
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
                                           // After the window ends, the timer is stopped and the
                                           // whole lookup runs again, which schedules a new timer
                                           // for the next round.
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
                   // A cancelled java.util.Timer cannot schedule again, so a fresh one replaces
                   // the shared static instance. This also stops the poll left by an earlier
                   // selection.
                   TimerProximaRonda.cancel();
                   TimerProximaRonda.purge();
                   TimerProximaRonda = new Timer();
                   // First check after 10 s, then every 10 s.
                   TimerProximaRonda.scheduleAtFixedRate(ProximaRondaTask, 10000, 10000);
                   TextView Nombre_Ronda_Proxima = (TextView) this.findViewById(R.id.lbl_prox_ronda_nombre);
                   Nombre_Ronda_Proxima.setText(RondaCercana[4].toString());
                   // obtiene la proxima ronda
                   TextView lbl_sig_ronda = (TextView) this.findViewById(R.id.lbl_sig_ronda);
                   Object[] RondaCercana_mas_1 = {};
                   try {
                       //Buscar la segunda ronda del dia
                       Date max_inicio_ronda_mas_1 = addMinutesToDate(1, max_inicio_ronda.getTime());
                       // "HOY" is only a display label; the search needs the weekday code.
                       String sig_dia = (RondaCercana[2].toString().equals("HOY") ? ActualDia : RondaCercana[2].toString());
                       // cFecha is the Calendar returned in slot 5 and is changed in place by the
                       // search.
                       RondaCercana_mas_1 = get_proxima_ronda2(p_CC_sel, sig_dia, max_inicio_ronda_mas_1, cFecha);

                   } catch (ParseException e) {
                       e.printStackTrace();
                   }
                   if (Integer.parseInt(RondaCercana_mas_1[0].toString()) > 0) {
                       _fecha = (Date) RondaCercana_mas_1[1];
                       lbl_sig_ronda.setText(RondaCercana_mas_1[2].toString() + " " + df.format(_fecha.getTime()));
                   }
               }
           }
        }
    }


    /**
     * Records are separated by § and fields by ¶. An empty file gives one item holding a single
     * empty field.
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
     * Example: 1 minute on a time adds 60000 ms. The product is computed as long, so large minute
     * counts do not overflow int.
     */
    private static Date addMinutesToDate(int minutos, Date fecha){
        final long ONE_MINUTE_IN_MILLIS = 60000;//1 minuto
        long curTimeInMs = fecha.getTime();
        Date afterAddingMins = new Date(curTimeInMs + (minutos * ONE_MINUTE_IN_MILLIS));
        return afterAddingMins;
    }
    /**
     * Returns one entry per distinct field 3, and the first record wins: {field 3, field 15 + " "
     * + field 18, field 1}. Every record needs at least 19 fields.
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

    public void sincroniza_rondas() throws InterruptedException
    {
        tools tools = new tools();
        tools.SINCRONIZAR_RONDAS_WS(this);
        String txtFechaAct_read = tools.readFromFileConfig(this,tools.getStringVar(R.string.ARCHIVO_ULTIMO_ACTUALIZACION_RONDA,this));
        TextView lbl_ult_actualiza_ronda = (TextView) this.findViewById(R.id.lbl_ult_actualiza_ronda);
        // Shows "-" when nothing has been recorded yet.
        lbl_ult_actualiza_ronda.setText(txtFechaAct_read.isEmpty() ? "-" : txtFechaAct_read );
    }
    public void sincroniza_control_ss() throws  InterruptedException
    {
        new tools().SINCRONIZAR_CONTROL_SS_WS(this);
        new tools().GET_CECOS_SUPERVISOR_WS(this);
    }
    public void set_totales()
    {
        // All four counters are reset to "0"; nothing is counted here.
        TextView g_total_rondas = (TextView) this.findViewById(R.id.lbl_total_rondas);
        TextView g_rondas_realizada = (TextView) this.findViewById(R.id.lbl_rondas_realizada);
        TextView g_rondas_omitidas = (TextView) this.findViewById(R.id.lbl_rondas_omitidas);
        TextView g_rondas_pendientes = (TextView) this.findViewById(R.id.lbl_rondas_pendientes);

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
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");
        Date min_fecha_ronda = null;
        String dia_proxima_ronda = p_dia;
        int rondaEnc = 0;
        String nombre_ronda = "";
        int ronda_id = 0;
        int minutos_antes_archivo = 0;
        int minutos_despues_archivo = 0;
        //Obtiene todas las rondas
        String[] rondas_dia = tools.readFromFileConfig(this,tools.getStringVar(R.string.ARCHIVO_RONDAS,this)).split("§");
        // The date is taken before any day step; it is used for the holiday check and for the
        // returned date and time.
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
                    // On a holiday, field 29 replaces that weekday's list of times.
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
                        // Times are separated by ';'. The -1 limit keeps empty entries, which are
                        // skipped below.
                        String[] _hh_mm_s = hh_mm_s.split(";",-1);
                        // Zero-padded "HH:mm" strings sort in time order, so the break further
                        // down takes the earliest match in this record.
                        Arrays.sort(_hh_mm_s);
                        //Chekeando listado de horas del item de ronda
                        for (String hh_mm : _hh_mm_s) {
                            if (hh_mm.isEmpty() == false ) {
                                //Busca caracter X y reemplaza por un valor aleatieto
                                if (hh_mm.toUpperCase().contains("X"))
                                {
                                    // Each X becomes a random digit that keeps the result a valid
                                    // time. The hour tens digit is 0–2, the hour units digit is
                                    // 0–3 after a 2 and 0–9 otherwise, the minute tens digit is
                                    // 0–5 and the minute units digit is 0–9. Example: "1X:3X" may
                                    // become "17:35". A new draw happens on every call. Characters
                                    // other than digits, X and ':' make parseInt throw.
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
                                    // Parsing bare "HH:mm" lands on the same epoch day as p_fecha
                                    // below, so the comparisons look only at the time of day.
                                    Date hora = df.parse(hh_mm);
                                    Calendar calendar_start = Calendar.getInstance();
                                    calendar_start.setTime(hora);
                                    calendar_start.add(Calendar.MINUTE, minutos_antes * -1);
                                    Calendar calendar_end = Calendar.getInstance();
                                    calendar_end.setTime(hora);
                                    calendar_end.add(Calendar.MINUTE, minutos_despues);
                                    p_fecha = new SimpleDateFormat("HH:mm").parse(df.format(p_fecha));
                                    // A time qualifies while its window end has not passed.
                                    // Example: 08:00 with 10 before and 15 after gives
                                    // 07:50–08:15, which qualifies at 08:10 but not at 08:16.
                                    if ((calendar_start.getTime().equals(p_fecha) || calendar_start.getTime().after(p_fecha)) || (calendar_end.getTime().equals(p_fecha) || p_fecha.before(calendar_end.getTime()))) {
                                        // Keeps the earliest qualifying time across all records of
                                        // this cost centre.
                                        if (min_fecha_ronda == null || hora.before(min_fecha_ronda)) {
                                            min_fecha_ronda = hora;
                                            ronda_id = Integer.parseInt(item2[1]);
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
        // At most 8 steps, so the search wraps back to the same weekday a week later. The switch
        // only advances the seven codes; any other value stays unchanged.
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
                ronda_id = Integer.parseInt(mIns_ronda[3].toString());
                min_fecha_ronda = (Date) mIns_ronda[1];
                nombre_ronda = mIns_ronda[4].toString();
                minutos_antes_archivo = Integer.parseInt(mIns_ronda[5].toString());
                minutos_despues_archivo = Integer.parseInt(mIns_ronda[6].toString());
                cant_vueltas = cant_vueltas + 1;
            }
            dia_proxima_ronda = ultimo_dia;
        }
        String _hoy_dia = get_day(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) );
        // Sets c to the found time on the date taken at the start of the method.
        if (min_fecha_ronda != null) {
            String FECHA_ACTUAL_hh_mm = FECHA_ACTUAL_fch + " " + df.format(min_fecha_ronda);
            c.setTime(new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(FECHA_ACTUAL_hh_mm));
        }
        //Fecha mínima
        Calendar c_inicio_ronda =  (Calendar) c.clone();
        // Window start and end are c minus "before" minutes and c plus "after" minutes. Example:
        // 08:00 with 10 and 15 gives 07:50 and 08:15.
        c_inicio_ronda.add(Calendar.MINUTE, minutos_antes_archivo * -1);
        //Fecha máxima
        Calendar c_max_inicio_ronda =  (Calendar) c.clone();
        c_max_inicio_ronda.add(Calendar.MINUTE, minutos_despues_archivo);
        Object[] mRetorno = {rondaEnc,min_fecha_ronda,(dia_proxima_ronda.equals(_hoy_dia) ? "HOY" : dia_proxima_ronda),ronda_id,nombre_ronda,c,c_inicio_ronda, c_max_inicio_ronda};
        return mRetorno;
    }
    /**
     * Same search as get_proxima_ronda2, but it reads one fixed time from field 14, with no
     * holiday list, no X substitution and no field 30 exclusion.
     */
    public Object[] get_proxima_ronda(String p_cc_sel,String p_dia,Date p_fecha,Calendar c) throws ParseException
    {
        SimpleDateFormat df = new SimpleDateFormat("HH:mm");

        Date min_fecha_ronda = null;
        String dia_proxima_ronda = p_dia;
        int rondaEnc = 0;
        String nombre_ronda = "";
        int ronda_id = 0;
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
                // Separate ifs; p_dia holds a single code, so at most one of them matches.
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
                            ronda_id = Integer.parseInt(item2[1]);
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
                ronda_id = Integer.parseInt(mIns_ronda[3].toString());
                min_fecha_ronda = (Date) mIns_ronda[1];
                nombre_ronda = mIns_ronda[4].toString();
                minutos_antes_archivo = Integer.parseInt(mIns_ronda[5].toString());
                minutos_despues_archivo = Integer.parseInt(mIns_ronda[6].toString());
                cant_vueltas = cant_vueltas + 1;
            }
            dia_proxima_ronda = ultimo_dia;
        }
        String _hoy_dia = get_day(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) );
        // The date comes from c after any day steps, so the window falls on the day found.
        String FECHA_ACTUAL = new SimpleDateFormat("dd-MM-yyyy").format(c.getTime());
        String FECHA_ACTUAL_hh_mm = FECHA_ACTUAL + " " + df.format(min_fecha_ronda);
        c.setTime(new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(FECHA_ACTUAL_hh_mm));
        //Fecha mínima
        Calendar c_inicio_ronda =  (Calendar) c.clone();
        c_inicio_ronda.add(Calendar.MINUTE, minutos_antes_archivo * -1);
        //Fecha máxima
        Calendar c_max_inicio_ronda =  (Calendar) c.clone();
        c_max_inicio_ronda.add(Calendar.MINUTE, minutos_despues_archivo);
        Object[] mRetorno = {rondaEnc,min_fecha_ronda,(dia_proxima_ronda.equals(_hoy_dia) ? "HOY" : dia_proxima_ronda),ronda_id,nombre_ronda,c,c_inicio_ronda, c_max_inicio_ronda};
        return mRetorno;
    }
}
