package com.evdetor.controlrollapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.FirebaseApp;
import com.luxand.FSDK;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Pantalla principal: menú de inicio, inicio y cierre de sesión, y vinculación del dispositivo.
 */
public class MainActivity extends Activity {

	/**
	 * These fields are static, so the timer, buttons and sync flag outlive each screen rebuild.
	 */
	static Timer TimerSincroniza = new Timer();
	static ImageButton btn_reconfig = null, button_faceid=null;
	static Button button_control_service=null,button_control_ronda=null, button_portal=null, button_vincular=null, button_update=null, btn_restar_app=null;
	static boolean sincronizando=false;
	private ProcessImageAndDrawResults mDraw;
	private Preview mPreview;
	/**
	 * This bundle is passed back to onCreate whenever a button rebuilds the screen.
	 */
	Bundle savedInstanceState_;

	public void LoadInicio() {
		setContentView(R.layout.menu_inicio);
		// The config must hold UTILIZA_GEO, or toString on the missing value throws before the
		// menu is wired.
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
		// The record is "flag¶name¶code". Fields 1 and 2 are read only when field 0 parses as
		// true, so a true flag needs at least three fields.
		String[] dato_ldl = DATOS_LOGIN_USUARIO.split("¶");
		if (Boolean.parseBoolean(dato_ldl[0])) {
			nom_login=dato_ldl[1];
			codigo_login=dato_ldl[2];
			if(txt_login!=null) {
				// The name is trimmed and the code cut to 15 characters plus "...". For example, a
				// 20-character code "ABCDEFGHIJKLMNOPQRST" shows as "ABCDEFGHIJKLMNO...".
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

		button_faceid.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so the click listener still fires.
				// CANCEL restores the normal background when the finger slides off.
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

				 // When location is required and unavailable, only the location alert is shown and
				 // no check-in screen opens.
				 if(!checkLocation(UTILIZA_GEO)) {

					showAlertLocation();
				}else {

					/*VERIFICA TOKEN PUSH*/
					new tools().VERIFICA_TOKEN_PUSH(MainActivity.this);

					tools.muestra_marca = true;
					// Screens are switched by setting static flags in tools and re-running
					// onCreate. The flags must be set before this call. From a click handler this
					// runs at once, because it is already on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							onCreate(savedInstanceState_);
						}
					});
				}
			}
		});

		// With no client code stored, the linking prompt opens as soon as the menu loads.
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

		button_portal.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				runOnUiThread(new Runnable() {
					public void run() {
						PackageManager manager = getPackageManager();
						// The launch intent is null when that package has no launchable activity.
						// The store page is opened instead.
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

				// Control of service opens only with a login record whose first element parses as
				// true.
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
				// The round menu is shown and its container hidden before the rebuild.
				LinearLayout menu_ronda = (LinearLayout) findViewById(R.id.cont_menu_ronda);
				if(menu_ronda!=null) {menu_ronda.setVisibility(LinearLayout.VISIBLE);}

				LinearLayout cont_ronda = (LinearLayout) findViewById(R.id.cont_ronda);
				if(cont_ronda!=null) {cont_ronda.setVisibility(LinearLayout.GONE);}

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

					// Buttons stay blocked while the prompt is open. Every exit unblocks them: no
					// internet, OK, Cancel, tapping outside, and every result message.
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
				// The update needs internet. Without it, the buttons are unblocked here; with it,
				// the password prompt receives "UPDATE".
				if(!new tools().tieneInternet(getApplicationContext(),MainActivity.this)) {
					desbloquea_botones();
					tools.log_croll(getApplicationContext(), getString(R.string.mensaje_sin_internet));
					tools.showAlert("EvdeTor ®",getString(R.string.mensaje_sin_internet), new ContextThemeWrapper(MainActivity.this, R.style.myDialog));
				}else {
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
				// Restart syncs the version, then clears every view flag so onCreate rebuilds the
				// default screen.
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

		// Firebase is initialized before the push token is checked.
		FirebaseApp.initializeApp(this);
		/*VERIFICA TOKEN PUSH*/
		new tools().VERIFICA_TOKEN_PUSH(getApplicationContext());


	}


	public void LoadLogin() {
		final String DATOS_LOGIN_USUARIO = tools.readFromFileConfig(this, tools.getStringVar(R.string.ARCHIVO_LOGIN, this));
		// Login opens recognition only when the login file is empty. With a session already
		// stored, tapping does nothing.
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
		if(!new tools().tieneInternet(MainActivity.this,MainActivity.this)) {
			tools.showAlert("EvdeTor",getString(R.string.mensaje_sin_internet),MainActivity.this);
		} else {
			tools.LETRA_FILTRO_VIENDO ="";
			tools.muestra_inicio=false;
			tools.muestra_marca=false;
			tools.muestra_reconocimiento=true;
			/***Parámetro***/

			tools.TipoMarcacionHace="LOGIN_RONDA";
			// The round parameters are left in static fields for the screen rebuilt by onCreate,
			// with TipoMarcacionHace set to LOGIN_RONDA.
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

	public void CerrarSesionLogin() {
		new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("EvdeTor ®")
				.setMessage("¿Confirma cerrar sesión?")
				.setPositiveButton("SI", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						final	String DATOS_LOGIN_USUARIO = tools.readFromFileConfig(MainActivity.this, tools.getStringVar(R.string.ARCHIVO_LOGIN, MainActivity.this));
						// The session is ended by writing an empty login file. The header is reset
						// in place, without rebuilding the screen.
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
	

	public void CerrarSesionLoginRonda() {
		// The round login is ended by emptying its own file. The main login file is left as is.
		tools.writeToFileConfig("", this, tools.getStringVar(R.string.ARCHIVO_LOGIN_RONDA, this));
	}

	protected void show_cod_cli(){
		if(!new tools().tieneInternet(MainActivity.this,MainActivity.this)) {
			desbloquea_botones();
			tools.showAlert("EvdeTor ®",getString(R.string.mensaje_sin_internet),MainActivity.this);
		} else {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Código de Cliente");
			final EditText input = new EditText(this);
			// The password variation masks the client code as it is typed.
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			builder.setView(input);
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@RequiresApi(api = Build.VERSION_CODES.KITKAT)
				@Override
				public void onClick(DialogInterface dialog, int which) {
					boolean PUDO_ENVIAR_DATOS_SERVIDOR = true;

					String cod_cli_ant = "";
					// A stored code of "ERROR" skips the upload of pending data. Any other code
					// must upload successfully first; otherwise message 2 is shown and nothing is
					// relinked.
					if (tools.GET_CODCLI(getApplicationContext()).equals("ERROR")) {
						 PUDO_ENVIAR_DATOS_SERVIDOR = true;
					} else {
						 PUDO_ENVIAR_DATOS_SERVIDOR = new tools().enviaTodoAlServidor(getApplicationContext());
					}


					if (!PUDO_ENVIAR_DATOS_SERVIDOR) {
						desbloquea_botones();
						show_cod_cli_err(2);
					} else {
						desbloquea_botones();

						String text = input.getText().toString();

						try {

							// The previous code is kept so it can be written back if linking
							// leaves "ERROR" or an empty code.
							cod_cli_ant = tools.GET_CODCLI(getApplicationContext());

							new tools().SET_VINCULACION(text, getApplicationContext());

							if (!tools.GET_CODCLI(getApplicationContext()).isEmpty()) {

								if ("ERROR".equals(tools.GET_CODCLI(getApplicationContext()))){
									// Restaurar el código anterior
									tools.writeToFileConfig(cod_cli_ant, getApplicationContext(), tools.getStringVar(R.string.ARCHIVO_CODCLI, getApplicationContext()));
									show_cod_cli_err(1);

								} else {
									String str_config="";
									// Reinicia el archivo de configuración
									tools.writeToFileConfig(str_config, MainActivity.this  , tools.getStringVar(R.string.ARCHIVO_CONFIG, MainActivity.this));
									//OBTENER CONFIG
									new tools().GET_CONFIG(tools.GET_CODCLI(getApplicationContext()),getApplicationContext());

									Map mapa_config = tools.READ_CONFIG(getApplicationContext());
									boolean UTILIZA_GEO = Boolean.parseBoolean(mapa_config.get("UTILIZA_GEO").toString());
									// An empty key skips the whole face-library setup.
									String LUKAND_SDK = mapa_config.get("KEY_LUXAND_SDK").toString();

									tools.locationManager = (LocationManager) MainActivity.this.getSystemService( LOCATION_SERVICE );
									new tools().GetGeolocalizacion(MainActivity.this);

									if(!LUKAND_SDK.isEmpty()) {
										//libreria luksand****
										FSDK.ActivateLibrary(LUKAND_SDK);
										FSDK.Initialize();
										mDraw = new ProcessImageAndDrawResults(MainActivity.this, MainActivity.this.getApplicationInfo().dataDir );
										mPreview = new Preview(MainActivity.this, mDraw);
										mDraw.mTracker = new FSDK.HTracker();

										byte[] templateData;
										int res;

										// An empty template buffer is loaded first. If that is not
										// FSDKE_OK, a fresh tracker is created instead, and only
										// that create result is checked further.
										templateData = new byte[0];

										res = FSDK.LoadTrackerMemoryFromBuffer(mDraw.mTracker, templateData );
										if( res != FSDK.FSDKE_OK ) {
											res = FSDK.CreateTracker(mDraw.mTracker);

											if( res !=  FSDK.FSDKE_OK ){
												// On -2, the timers are switched off through
												// SET_TIMERS(false) and the key is activated again.
												// Only if that succeeds are Initialize and the
												// buffer load repeated. On -4 the tracker is created
												// again and cleared. Any other code ends in
												// showErrorAndBack with the number in the message.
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
										// This runs on every path once the key is non-empty,
										// including after a failed tracker setup.
										resetTrackerParameters();


									}
									//libreria luksand****


									/*VERIFICA TOKEN PUSH*/
									new tools().VERIFICA_TOKEN_PUSH(MainActivity.this);


									// Both branches replace the static timer with one that repeats
									// every 3600000 ms (1 hour). The only difference is the first
									// run: 2000 ms later when sincronizando is true, at once
									// otherwise. The task runs on the Timer's own thread and syncs
									// only when internet is available.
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

									// Reached only after a non-error code and a fresh config
									// fetch.
									show_cod_cli_err(3);
								}
							} else {
								// An empty code after linking means the device was not accepted.
								// Re-entering the same code clears the linking file. A different
								// code restores the previous one.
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
			// Tapping outside fires the cancel listener below, which unblocks the buttons just as
			// Cancel does.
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
	 * opc selects the message: 0 device not configured, 1 server error, 2 upload failed, 3 linked,
	 * any other a generic error. The buttons are always unblocked.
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
		// Not cancelable, so only OK dismisses the message.
		builder.show();
	}

}//FIN MAIN ACTIVITY
