package com.evdetor.controlrollapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import com.luxand.FSDK;
import java.util.Map;

/**
 * The marking screen. LoadMarca inflates marca_main and wires each marking type (EG, EC, MR, RC,
 * SG) to a face button and a QR button, plus the enrol, reconfigure, assigned-list and padlock
 * controls.
 */
public class MainActivity extends Activity {

	/**
	 * This bundle is handed back to onCreate when a face marking is launched. It is set outside
	 * this method.
	 */
	Bundle savedInstanceState_;

	/**
	 * The view fields are static and reassigned on every LoadMarca, so they point at the views of
	 * the most recently inflated layout.
	 */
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


	public void LoadMarca() {

		// The layout must be set before any findViewById below, or those lookups return null.
		setContentView(R.layout.marca_main);



		// The shared filter text and screen marker are reset on every load of this screen.
		tools.LETRA_FILTRO_VIENDO = "";
		tools.hide_loading();

		tools.cual_viendo = "M";

		// Every key read below must exist in the config. get() returning null makes toString()
		// throw, which aborts the whole screen setup.
		Map datos = tools.READ_CONFIG(this.getApplicationContext());

		// parseBoolean is true only for "true" in any letter case. Any other text leaves that
		// marking type disabled.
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
		// Each marking type has a face button and a QR button that share one MARCA_* flag and one
		// marking code.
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
		// A disabled view gets neither clicks nor touch-listener calls. The 0.2 alpha only makes
		// that visible.
		if (!permite_eg) {
			btn_entrada.setAlpha(0.2f);
		}

		// This listener only swaps the background for pressed feedback. Returning false lets the
		// event reach the click listener. ACTION_MOVE keeps the pressed look while the finger is
		// down, and UP or CANCEL restores it.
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





		// The activity is captured here because inside the anonymous listeners below "this" refers
		// to the listener.
		final Activity context = this;
		btn_entrada.setOnClickListener(new View.OnClickListener() {


			// The buttons are locked before any check, so a repeated tap cannot start a second
			// marking while the checks run.
			@Override
			public void onClick(View v) {

				//Bloquea botones
				bloquea_botones();

				// hora_dispo_valida returns [status, message]. Only status 1 allows marking.
				// equals(1) compares against a boxed Integer, so a status stored as a Long or a
				// String "1" never matches and falls to the error branch.
				Object[] horaValida = tools.hora_dispo_valida(context);
				if (horaValida[0].equals(1)) {


					// The loading dialog is shown and the buttons are unlocked before the worker
					// starts. From here on, any tap waits behind the dialog rather than the lock.
					tools.show_loading(new ContextThemeWrapper(context, R.style.myDialog), "Cargando", "Iniciando Reconocimiento...");

					desbloquea_botones();

					// The checks run off the UI thread because they read the config and the
					// employees file. They run in the order link, employees, SDK key, location, so
					// only the first failing one is reported.
					Thread th_marcar = new Thread(new Runnable() {
						@Override
						public void run() {

							// The config is read again here instead of reusing datos, so changes
							// made after the screen was built are seen.
							Map data = tools.READ_CONFIG(MainActivity.this.getApplicationContext());
							final boolean utiliza_geo = Boolean.parseBoolean(data.get("UTILIZA_GEO").toString());
							// The literal "S/KEY" is rejected the same way as an empty key.
							final String key_sdk = data.get("KEY_LUXAND_SDK").toString();

							// The location is read once for the whole check. A 0 in either
							// coordinate counts as no fix yet, so a real position exactly on the
							// equator or the prime meridian is also treated as missing.
							final double latitud = tools.geo_latitud_actual;
							final double longitud = tools.geo_longitud_actual;

							Object empleados[] = new tools().get_empleados_archivo(MainActivity.this.getApplicationContext());

							// A device counts as unlinked when GET_CODCLI is empty or the literal
							// "ERROR".
							if (tools.GET_CODCLI(context).isEmpty()
									|| tools.GET_CODCLI(context).equals("ERROR")) {
								// showAlertInThread is used because this code runs on the worker
								// thread, not the UI thread.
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
								// The location request is posted to the UI thread and the marking
								// is not retried here. The user has to tap again once
								// tools.geo_latitud_actual and geo_longitud_actual hold a value.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new tools().GetGeolocalizacion(context);
									}

								});

								tools.showAlertInThread("Espere...",
										"Estamos obteniendo su ubicaci\u00f3n.",
										context);

							} else {

								// The push token is verified before the screen switches to
								// recognition.
								new tools().VERIFICA_TOKEN_PUSH(context);

								tools.LETRA_FILTRO_VIENDO = "";

								// These shared flags must be written before onCreate is posted
								// below, because that rerun happens after this thread sets them.
								// TipoMarcacionHace carries the marking code to the recognition
								// step.
								tools.muestra_inicio = false;
								tools.muestra_marca = false;

								tools.muestra_reconocimiento = true;
								tools.TipoMarcacionHace = "EG";

								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// onCreate is called directly on the UI thread with the
										// stored bundle, which rebuilds this same activity instead
										// of starting a new one.
										MainActivity.this.onCreate(savedInstanceState_);
									}
								});

							}

						}
					});
					th_marcar.start();


				} else {
					// The status is turned into an int through its text. A status that is not
					// numeric throws NumberFormatException here.
					show_error_hora(Integer.parseInt(horaValida[0].toString()), horaValida[1].toString());
				}


			}
		});



		// The QR button follows the same MARCA_EG permission as the face button.
		qr_eg.setEnabled(permite_eg);
		if (!permite_eg) {
			qr_eg.setAlpha(0.2f);
		}

		// The QR path runs entirely on the UI thread. Unlike face marking, it requires
		// connectivity but does not check employees or the SDK key.
		qr_eg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The config is read before the buttons are locked, so a missing UTILIZA_GEO key
				// throws before anything else happens.
				Map data = tools.READ_CONFIG(MainActivity.this.getApplicationContext());
				final boolean utiliza_geo = Boolean.parseBoolean(data.get("UTILIZA_GEO").toString());

				//Bloquea botones
				bloquea_botones();


                Object[] horaValida= tools.hora_dispo_valida(context);
                if ( horaValida[0].equals(1) ) {

                    // The link test comes before the connectivity test, so an unlinked device that
                    // is offline reports the link problem. Every failure branch unlocks the
                    // buttons before alerting.
                    if (tools.GET_CODCLI(context).isEmpty()
                            || tools.GET_CODCLI(context).equals("ERROR")) {
                        desbloquea_botones();
                        tools.showAlert("",
                                "Dispositivo no vinculado.",
                                new ContextThemeWrapper(context, R.style.myDialog));
                    } else if (!new tools().tieneInternet(MainActivity.this.getApplicationContext(), MainActivity.this)) {
                        desbloquea_botones();
                        tools.showAlert("EvdeTor \u00ae", getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(context, R.style.myDialog));
                    } else {

                        final double latitud = tools.geo_latitud_actual;
                        final double longitud = tools.geo_longitud_actual;

                        // The same zero-coordinate rule as the face path applies here.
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
                                    "Estamos obteniendo su ubicaci\u00f3n.",
                                    new ContextThemeWrapper(context, R.style.myDialog));
                        } else {

                            // The marking code is handed to the QR reader. No unlock happens on
                            // this path.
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

		// The same flow as the entrance face button, with the marking code EC.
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
                                        "Estamos obteniendo su ubicaci\u00f3n.",
                                        context);

                            } else {
                                new tools().VERIFICA_TOKEN_PUSH(context);

                                tools.LETRA_FILTRO_VIENDO = "";

                                tools.muestra_inicio = false;
                                tools.muestra_marca = false;

                                tools.muestra_reconocimiento = true;
                                // "EC" is the marking type the recognition step will record.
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

		// The same QR flow as entrance, with the marking code EC.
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
                        tools.showAlert("EvdeTor \u00ae", getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(context, R.style.myDialog));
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
                                    "Estamos obteniendo su ubicaci\u00f3n.",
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


		// For MR, the whole tr_btn_merienda row is hidden when not allowed, not just dimmed. The
		// other types stay visible but faded.
		btn_merienda.setEnabled(permite_mr);
		if (!permite_mr) {
			btn_merienda.setAlpha(0.2f);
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



		// The same face flow as entrance, with the marking code MR.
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
                                        "Estamos obteniendo su ubicaci\u00f3n.",
                                        context);

                            } else {

                                new tools().VERIFICA_TOKEN_PUSH(context);

                                tools.LETRA_FILTRO_VIENDO = "";

                                tools.muestra_inicio = false;
                                tools.muestra_marca = false;

                                tools.muestra_reconocimiento = true;
                                // "MR" is the marking type the recognition step will record.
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

		// The same QR flow as entrance, with the marking code MR.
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
                        tools.showAlert("EvdeTor \u00ae", getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(context, R.style.myDialog));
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
                                    "Estamos obteniendo su ubicaci\u00f3n.",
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

		// The same face flow as entrance, with the marking code RC.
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
                                        "Estamos obteniendo su ubicaci\u00f3n.",
                                        context);

                            } else {
                                new tools().VERIFICA_TOKEN_PUSH(context);

                                tools.LETRA_FILTRO_VIENDO = "";

                                tools.muestra_inicio = false;
                                tools.muestra_marca = false;

                                tools.muestra_reconocimiento = true;
                                // "RC" is the marking type the recognition step will record.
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

		// The same QR flow as entrance, with the marking code RC.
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
                        tools.showAlert("EvdeTor \u00ae", getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(context, R.style.myDialog));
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
                                    "Estamos obteniendo su ubicaci\u00f3n.",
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

		// The same face flow as entrance, with the marking code SG.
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
                                        "Estamos obteniendo su ubicaci\u00f3n.",
                                        context);

                            } else {


                                new tools().VERIFICA_TOKEN_PUSH(context);

                                tools.LETRA_FILTRO_VIENDO = "";

                                tools.muestra_inicio = false;
                                tools.muestra_marca = false;

                                tools.muestra_reconocimiento = true;
                                // "SG" is the marking type the recognition step will record.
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

		// The same QR flow as entrance, with the marking code SG.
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
                        tools.showAlert("EvdeTor \u00ae", getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(context, R.style.myDialog));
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
                                    "Estamos obteniendo su ubicaci\u00f3n.",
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

		// PERMITE_ENROLAR gates only this button. The password and padlock rules apply inside the
		// click.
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

		btn_enrolar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Enrolment checks only the link and the SDK key. Unlike marking, it does not
				// check employees, location or connectivity.
				Map dat = tools.READ_CONFIG(MainActivity.this.getApplicationContext());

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

                        // A non-empty PASS_ENROL requires the password unless the padlock is
                        // already open. No unlock happens on the password path; solicita_pass
                        // takes over.
                        if (!pass_asig_config.isEmpty() && !tools.CANDADO_ABIERTO) {

                            solicita_pass("ENROL");

                        } else {
                            desbloquea_botones();

                            tools.show_loading(new ContextThemeWrapper(context, R.style.myDialog), "Cargando", "Iniciando Enrolamiento...");


                            // ActivateLibrary returns 0 on success. Any other value stops
                            // enrolment before FSDK.Initialize, hides the loading dialog and
                            // offers reconfiguration. The library must be activated with the key
                            // before Initialize is called.
                            if (FSDK.ActivateLibrary(key_sdk) != 0) {
                                tools.hide_loading();
                                tools.showAlertInThreadWithOK("",
                                        "Key no configurada. Clic en OK para reconfigurar dispositivo.(Cod. 111856564464)", context, "KEY_SDK");
                                return;
                            }

                            new tools().VERIFICA_TOKEN_PUSH(context);


							FSDK.Initialize();


                            // The enrol activity is started from a worker thread. Any exception is
                            // logged with the code 777784848 and the loading dialog is hidden.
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


		// The reconfigure button has no config flag and is always enabled.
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

				// This already runs on the UI thread, so runOnUiThread executes the Runnable at
				// once. reconfig_app receives an empty second argument.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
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

		// The assigned list always goes through solicita_pass, whatever the padlock state.
		btn_verasig.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bloquea_botones();

				solicita_pass("ASIGNADOS");

			}
		});


		// CANDADO_ABIERTO is static, so the padlock state survives screen rebuilds. The green icon
		// is restored here to match it.
		if (tools.CANDADO_ABIERTO) {
			img_candado.setImageResource(R.drawable.candado_verde);
		}

		img_candado.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bloquea_botones();


				// An open padlock is closed without a password. Opening it needs
				// solicita_pass("CANDADO"). While it is open, enrolment skips PASS_ENROL.
				if (tools.CANDADO_ABIERTO) {
					tools.CANDADO_ABIERTO = false;
					img_candado.setImageResource(R.drawable.candado_blanco);

					desbloquea_botones();
				} else {

					solicita_pass("CANDADO");
				}

			}
		});

		// This runs last, once every view has been bound.
		update_ult_envio();



	}
}
