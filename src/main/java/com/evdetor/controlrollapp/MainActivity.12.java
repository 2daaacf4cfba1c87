package com.evdetor.controlrollapp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Builds a PIN keypad overlay and looks up the employee for the entered PIN. The static fields
 * below outlive any single instance of this activity.
 */
public class MainActivity extends Activity {

    Button btn0, btn1, btn2, btn3, btn4, btn5, btn6, btn7, btn8, btn9;
    static TextView label_cambio_tem = null;
    static String PASS_INPUT_FILTRO;
    /**
     * 0 means no PIN has been accepted yet; busca_rut_pin_ingresado sets it to 1 once a PIN
     * matches an employee with an image, and then ignores later lookups.
     */
    static int iniciar_reconocimiento = 0;

    ImageView pass1 = null;
    ImageView pass2 = null;
    ImageView pass3 = null;
    ImageView pass4 = null;
    Button btn_del;


    private ProcessImageAndDrawResults mDraw;

    static String rut_filtrado_segun_pin_FaceID = "";
    static boolean load_tracker_del_pin = false;
    static TextView label_filtro;

    /**
     * Adds the keypad on top of the current content with addContentView, so it does not replace
     * it. It ends by clearing PASS_INPUT_FILTRO, so each built keypad starts with empty input.
     */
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
        // Spans all five keypad columns (1–5 on the first row, 6–0 on the second).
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
                // HH gives a 24-hour clock, for example "14:05".
                SimpleDateFormat currentDate = new SimpleDateFormat("HH:mm");
                String Date = currentDate.format(c.getTime());
                // label_cambio_tem is static and may be null, so the tick checks it before
                // writing.
                if (label_cambio_tem != null)
                    label_cambio_tem.setText(Date);
            }

            public void onFinish() {
            }
        };
        // Runs for 1,000,000,000 ms with a tick every 1,000 ms. That is about 11.6 days, after
        // which the clock stops changing because onFinish does nothing.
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

        // The four indicators start hidden with a red background. busca_rut_pin_ingresado turns
        // all four green once a PIN matches an enrolled employee.
        pass1=new ImageView(this);
        pass1.setLayoutParams(img_view_no_img_LP);
        pass1.setImageResource(R.drawable.ic_fiber_manual_record_black_36dp);
        pass1.setPadding(0,0,0,0);
        pass1.setBackgroundColor(Color.parseColor(getString(R.string.color_pin_red)));
        pass1.setVisibility(View.INVISIBLE);
        // addView with an index throws if the index exceeds the current child count. The children
        // must therefore be added in order 0 to 5.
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
        // Digit buttons are tagged with Integer values 0–9, while this one carries the String
        // "Borrar". All of them share onTochFiltro.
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

    /**
     * Resolves PASS_INPUT_FILTRO to an employee. View changes are posted with runOnUiThread, but
     * the flags are set on the calling thread. Every path re-enables btn_del.
     */
    public void busca_rut_pin_ingresado(){

        // Once recognition has started, only btn_del is re-enabled and the PIN is not looked up
        // again.
        if (iniciar_reconocimiento == 0) {
            rut_filtrado_segun_pin_FaceID = new tools().get_rut_empleado_por_pin(MainActivity.this, PASS_INPUT_FILTRO);
            // An empty result means no employee has this PIN.
            if (!rut_filtrado_segun_pin_FaceID.isEmpty()) {
                final tools t = new tools();
                final Object[] empleado = (Object[]) t.get_empleado_archivo_rut(MainActivity.this, rut_filtrado_segun_pin_FaceID);
                // Index 2 holds the name and index 3 the image reference.
                final String nombre_empl = empleado[2].toString();
                String url_img_filtro = empleado[3].toString();

                // An empty image reference counts as not enrolled. In that case recognition does
                // not start and both flags stay unchanged.
                if (url_img_filtro.isEmpty()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Math.min keeps substring in range for names shorter than 20
                            // characters.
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
                    // These are set only on this path, so only an enrolled employee starts
                    // recognition.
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

    /**
     * Sets mStopping and then polls mStopped up to 100 times at 10 ms each, waiting about one
     * second at most. It returns after that even if mStopped is still 0. Exceptions from sleep are
     * ignored, and the loop keeps polling.
     */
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

    /**
     * Clears both flags so frame processing can continue.
     */
    private void resumeProcessingFrames() {
        mDraw.mStopped = 0;
        mDraw.mStopping = 0;
    }

    /**
     * Always returns false, so this activity consumes no touch events that its views leave
     * unhandled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent t) {
        return false;
    }

    /**
     * Maps a Calendar day constant to a three-letter Spanish abbreviation, for example
     * Calendar.MONDAY to "LUN". Any other value returns "".
     */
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
}
