/*
 * Runs the splash screen and the session login. It shows the app version, subscribes to the
 * Firebase "news" topic and refreshes the stored push token. It also builds
 * VarCon.Variables.MY_ENCRYPTION_KEY_ from device values. After the splash delay, validacion
 * decides the next step. If credentials, settings, permissions and token are all stored, it logs
 * in automatically. If not, it wipes app data and shows the login form. Both paths send
 * ServicioSession to the `session` listener. On code "00" that listener stores credentials and
 * server settings, then starts MenuMap for a result. On any other code it clears the stored
 * credentials and returns to the form. onActivityResult then ends the app or erases the saved
 * session, depending on how MenuMap finished.
 */
package mx.ixlavan.vehicular;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

import mx.ixlavan.vehicular.request.Request;
import mx.ixlavan.vehicular.util.CommonUtilities;
import mx.ixlavan.vehicular.util.SQLite;
import mx.ixlavan.vehicular.util.Util;
import mx.ixlavan.vehicular.util.VarCon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartLogin extends Activity {

	private Intent intentMapMenu;
	private String messageAlert = "";

	private SQLite sqlite;
	//Componentes.
	private Context context;

	private Boolean isDebug = false;


	private EditText usuario;
	private EditText password;
	/**
	 * These permissions must all be granted before validacion allows an automatic login and before
	 * the form sends a login.
	 */
	String[] permission = new String[]{
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.WAKE_LOCK,
			Manifest.permission.RECEIVE_BOOT_COMPLETED,
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);


        /**Inicializamos variables*/
		context = this;
		sqlite = new SQLite(context);
		isDebug = getResources().getBoolean(R.bool.isDebug);


		/**Versión de aplicacion*/
		String versionName = "v0.1";
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// The version label is "v" plus the package versionName, with a "T " prefix in debug
			// builds. For example, versionName "1.2" in debug shows "T v1.2". If the lookup fails,
			// "v0.1" stays.
			versionName = (isDebug ? "T ":"")+"v"+info.versionName;

		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView version = (TextView)findViewById(R.id.version);
		/**Establecemos la versión de la aplicacion*/
		version.setText(versionName);


		/**Nos subscribimos al servicio de firebase para las notificaciones push*/
		FirebaseMessaging.getInstance().subscribeToTopic("news");

		// Shared preferences are initialised before the first getSharedPreferences call below,
		// which depends on it.
		Util.initializeSharedPreferences(context);
		try{
			/**Token de Firebase*/
			if(Util.getSharedPreferences("GCMToken") != null){
				// The token is refreshed only when one is already stored. A non-null current token
				// that differs from the stored one, ignoring case, replaces it in preferences and
				// in GCMKey.
				String   gcmKey   = FirebaseInstanceId.getInstance().getToken();
				VarCon.Variables.GCMKey = (String)Util.getSharedPreferences("GCMToken");
				
				/** Registra el token si es diferente al existente*/
				if (!VarCon.Variables.GCMKey.equalsIgnoreCase(gcmKey) && gcmKey != null) {
					Util.setSharedPreferences("GCMToken", gcmKey);
					VarCon.Variables.GCMKey = gcmKey;
				}
			}	
		}catch (Exception e) {
			e.printStackTrace();
		}

		// The key is the concatenation deviceID + MY_ENCRYPTION_KEY resource + deviceModel, in
		// that order.
		VarCon.Variables.MY_ENCRYPTION_KEY_ = VarCon.Variables.deviceID + getResources().getString(R.string.MY_ENCRYPTION_KEY) + VarCon.Variables.deviceModel;

		VarCon.Variables.mensajes = new ArrayList<>();
		VarCon.Variables.contadorNotification = 0;

		Util.getInfoDevice(context);

		intentMapMenu = new Intent(context, MenuMap.class);


		// The Handler is created on the UI thread in onCreate. The decision below therefore runs
		// on that thread after SPLASH_DISPLAY_LENGTH milliseconds.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {


				/**Sesión guardada*/
				if(validacion()){
					// Auto-login sends the stored user, password and token, so the form fields are
					// never read on this path.
					JSONObject login = new JSONObject();
					try {
						login.put("user", Util.getSharedPreferences(StartLogin.this.context.getResources().getString(R.string.USER)));
						login.put("password", Util.getSharedPreferences(StartLogin.this.context.getResources().getString(R.string.PASS)));
						login.put("gcmkey",Util.getSharedPreferences("GCMToken"));
						login.put("deviceid",VarCon.Variables.deviceID);
						login.put("tipo","android");


						/**SERVICIO DE REST*/
						Request request = new Request(context);
						request.ServicioSession(login,session);

					} catch (JSONException ex) {
						ex.printStackTrace();

					}
				}/**Pantalla de login*/
				else{

					/**BORRAMOS TODO*/
					Util.clearApplicationData(context);

					VarCon.Variables.idGPS = 0;
					login();
				}

			}
		}, getResources().getInteger(R.integer.SPLASH_DISPLAY_LENGTH));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 
		// MenuMap returning RESULT_CANCELED ends this activity. RESULT_RESTART deletes the
		// database and stored credentials, so the next start shows the form.
		if(requestCode == getResources().getInteger(R.integer.REQUEST_CODE_MENUMAP)){
			if(resultCode == RESULT_CANCELED){
				finish();
			}
			else if(resultCode == getResources().getInteger(R.integer.RESULT_RESTART)){
				sqlite.borrarBase();
				Util.removeSharedPreference(getResources().getString(R.string.USER));
				Util.removeSharedPreference(getResources().getString(R.string.PASS));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		if(requestCode == getResources().getInteger(R.integer.REQUEST_PERMISSION_CODE)){
			// Device info is read again only if READ_PHONE_STATE was granted.
			if(Util.checkPermission(Manifest.permission.READ_PHONE_STATE,context)){
				Util.getInfoDevice(context);
			}
		}
		else if(requestCode == getResources().getInteger(R.integer.REQUEST_PERMISSION_W_PLATFORM_CODE)){
			// If every stored value and permission is present on Android M or later, the
			// permissions are requested again with the same code. In any other case the stored
			// credentials are sent as a session request.
			if(Util.getSharedPreferences(context.getResources().getString(R.string.shPrefTel)) != null
					&& Util.getSharedPreferences(context.getResources().getString(R.string.shPrefTrafico)) != null
					&& Util.getSharedPreferences(context.getResources().getString(R.string.shPrefRuta)) != null
					&& Util.getSharedPreferences(context.getResources().getString(R.string.USER)) != null
					&& Util.getSharedPreferences(context.getResources().getString(R.string.PASS)) != null
					&& Util.checkPermission(permission, context)
					&& Util.getSharedPreferences("GCMToken") != null
					&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
			) {

				requestPermissions(permission, getResources().getInteger(R.integer.REQUEST_PERMISSION_W_PLATFORM_CODE));

			}
			else{
				JSONObject login = new JSONObject();
				try {
					login.put("user", Util.getSharedPreferences(context.getResources().getString(R.string.USER)));
					login.put("password", Util.getSharedPreferences(context.getResources().getString(R.string.PASS)));
					login.put("gcmkey",Util.getSharedPreferences("GCMToken"));
					login.put("deviceid",VarCon.Variables.deviceID);
					login.put("tipo","android");

				/**SERVICIO DE REST*/
					Request request = new Request(context);
					request.ServicioSession(login,session);

				} catch (JSONException ex) {
					ex.printStackTrace();

				}
			}
		}
	}


	private Request.ResponseListener session = new Request.ResponseListener() {

		@Override
		public void success(JSONObject login, JSONObject status) {
			try {
				
				JSONArray response = login.getJSONArray("Response");
				JSONObject emptyJSON = new JSONObject();
				
				int no = status.getInt("No");
				if(no != 0){

					error(status);

				}else{
					// Status 0 with an empty "Response" becomes local error -1001. Only the first
					// element of a non-empty array is read.
					if(response.length() == 0)
					{
						emptyJSON.put("No", -1001);
						emptyJSON.put("Descripcion", "Se ha obtenido una respuesta, pero no hay informac\u00f3n que procesar");
						error(emptyJSON);
					}
					else{
						JSONObject login_succes = response.getJSONObject(0);
						// CODIGO "00" marks a successful login. Any other code is shown using
						// MENSAJE.
						if(login_succes.getString("CODIGO").equals("00"))
						{

							/**GUARDAMOS VARIAMLES PARA LOGEO AUTOMATICO*/
							String user = "";
							String password = "";

							// Stored credentials take priority over the form. On auto-login the
							// form fields were never bound, and validacion has already ensured
							// USER and PASS are stored, so the fields are not touched.
							user = Util.getSharedPreferences(StartLogin.this.context.getResources().getString(R.string.USER)) != null ?
									(String)Util.getSharedPreferences(StartLogin.this.context.getResources().getString(R.string.USER)) : usuario.getText().toString();

							password = Util.getSharedPreferences(StartLogin.this.context.getResources().getString(R.string.PASS)) != null ?
									(String)Util.getSharedPreferences(StartLogin.this.context.getResources().getString(R.string.PASS)) : StartLogin.this.password.getText().toString();

							VarCon.Variables.user = user;


							// The user and password are saved to SQLite. validacion later reads
							// start[0] from there as the current user.
							sqlite.addStart(user,password);

							Util.setSharedPreferences(
									StartLogin.this.context.getResources().getString(R.string.shPrefTel),
									login_succes.getString(StartLogin.this.context.getResources().getString(R.string.shPrefTel))
							);


							// get() copies these settings with whatever JSON type the server sent.
							// The phone setting is read with getString instead.
							Util.setSharedPreferences(
									StartLogin.this.context.getResources().getString(R.string.shPrefTrafico),
									login_succes.get(StartLogin.this.context.getResources().getString(R.string.shPrefTrafico)));
							Util.setSharedPreferences(
									StartLogin.this.context.getResources().getString(R.string.shPrefRuta),
									login_succes.get(StartLogin.this.context.getResources().getString(R.string.shPrefRuta)));



							Util.setSharedPreferences(
									StartLogin.this.context.getResources().getString(R.string.shPrefRelay),
									login_succes.get(StartLogin.this.context.getResources().getString(R.string.shPrefRelay))
							);

							Util.setSharedPreferences(
									StartLogin.this.context.getResources().getString(R.string.USER),
									VarCon.Variables.user
							);

							Util.setSharedPreferences(StartLogin.this.context.getResources().getString(R.string.PASS),
									password
							);

							// Intervalo de ejecucion para mapas
							Util.setSharedPreferences(
									StartLogin.this.context.getResources().getString(R.string.shPrefPosicion),
									login_succes.get(StartLogin.this.context.getResources().getString(R.string.shPrefPosicion))
							);
							//Geocerca
							Util.setSharedPreferences(
									StartLogin.this.context.getResources().getString(R.string.shPrefGeocerca),
									login_succes.get(StartLogin.this.context.getResources().getString(R.string.shPrefGeocerca))
							);



							// The request code matches the check in onActivityResult, which
							// handles how MenuMap finishes.
							StartLogin.this.startActivityForResult(intentMapMenu,StartLogin.this.context.getResources().getInteger(R.integer.REQUEST_CODE_MENUMAP) );

						}else{
							emptyJSON.put("No", login_succes.getString("CODIGO"));
							emptyJSON.put("Descripcion", login_succes.getString("MENSAJE"));
							error(emptyJSON);

							/**BORRAMOS TODO*/
							Util.removeSharedPreference(context.getResources().getString(R.string.USER));
							Util.removeSharedPreference(context.getResources().getString(R.string.PASS));

							Util.clearApplicationData(context);

							VarCon.Variables.idGPS = 0;
							login();
						}
					}
				}
				

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			finally
			{
				
				// The progress dialog is closed whether the response was handled or threw.
				if ((Request.dialog != null) && Request.dialog.isShowing())
			        Request.dialog.dismiss();
			}
					
		}

		@Override
		public void error(JSONObject login) {
			try {

				// The dialog shows the code and description. Malformed input falls back to a
				// generic communication error.
				android.support.v7.app.AlertDialog alert_dialog = Util.crearDialogoAlerta(context, "Error "+ login.getString("No"), login.getString("Descripcion"));
				alert_dialog.show();

				

			} catch (Exception ex) {
				ex.printStackTrace();
				android.support.v7.app.AlertDialog alert_dialog = Util.crearDialogoAlerta(context, "Error", "Error en la comunicación con el Rest Service");
				alert_dialog.show();
			}
			finally
			{
				
				if ((Request.dialog != null) && Request.dialog.isShowing())
			        Request.dialog.dismiss();
			}
		}
	};


	private boolean validacion() {
		
		// Auto-login requires an SQLite start record, five stored preferences, all permissions and
		// a stored token. It returns true only when every one is present, and then sets
		// VarCon.Variables.user from the record.
		String start[] = sqlite.getStart();
		
		if( start != null && Util.getSharedPreferences(context.getResources().getString(R.string.shPrefTel)) != null
				&& Util.getSharedPreferences(context.getResources().getString(R.string.shPrefTrafico)) != null
				&& Util.getSharedPreferences(context.getResources().getString(R.string.shPrefRuta)) != null
				&& Util.getSharedPreferences(context.getResources().getString(R.string.USER)) != null
				&& Util.getSharedPreferences(context.getResources().getString(R.string.PASS)) != null
				&& Util.checkPermission(permission,context)
				&& Util.getSharedPreferences("GCMToken") != null
				){
			VarCon.Variables.user = start[0];
			return true;
		}else{
			return false;
		}

	}

	private void login() {
		
		// This swaps the splash layout for the form, and the login is started by tapping the
		// startLogin layout.
		setContentView(R.layout.login);
		
		usuario = (EditText)findViewById(R.id.login_user);
		password = (EditText)findViewById(R.id.login_password);

		View layoutPrincipal = findViewById(R.id.startLogin);
		layoutPrincipal.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				// Missing permissions are requested only on Android M or later. On older versions
				// the tap does nothing.
				if(Util.checkPermission(permission,context)){

					// The message is reset on each tap, so warnings from earlier attempts do not
					// pile up.
					messageAlert = "";
					if (validacionLogin()) {
						/**Realizar Login**/
						JSONObject login = new JSONObject();
						try {
							login.put("user", usuario.getText().toString());
							login.put("password", password.getText().toString());
							login.put("gcmkey",Util.getSharedPreferences("GCMToken"));
							login.put("deviceid",VarCon.Variables.deviceID);
							login.put("tipo","android");

							Request request = new Request(context);
							request.ServicioSession(login,session);

						} catch (JSONException ex) {
							ex.printStackTrace();
						}
					} else {
						AlertDialog.Builder myDialog = new AlertDialog.Builder(context);
						myDialog.setTitle("Imformación...").setMessage(messageAlert).setNegativeButton("Aceptar", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface v, int id) {
								v.dismiss();
							}
						}).setCancelable(false).setIcon(R.mipmap.ic_launcher);
						AlertDialog mensaje = myDialog.create();
						mensaje.show();
					}
				}
				else{
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						requestPermissions(permission
								, getResources().getInteger(R.integer.REQUEST_PERMISSION_CODE)
						);
					}
				}
			}
		});

	}

	/**
	 * Builds one combined warning from every failing check. Each field must be non-empty and at
	 * least 5 characters long. For example, user "abcd" has length 4 and adds the "longitud
	 * correcta" message. An empty GCMKey adds the data-connection message and blocks the login. If
	 * the network is up, the topic subscription is retried for a later attempt.
	 */
	protected boolean validacionLogin() {
		boolean validacion = true;

		if (usuario.getText().toString().equals("")) {
			messageAlert = messageAlert + "Debe introducir el usuario.\n";
			validacion = false;
		} else if (!(usuario.getText().toString().length() >= 5)) {
			messageAlert = messageAlert + "El usuario no tiene la longitud correcta.\n";
			validacion = false;
		}

		if (password.getText().toString().equals("")) {
			messageAlert = messageAlert + "Debe introducir la contraseña.\n";
			validacion = false;
		} else if (!(password.getText().toString().length() >= 5)) {
			messageAlert = messageAlert + "La contraseña no tiene la longitud correcta.\n";
			validacion = false;
		}

		if (VarCon.Variables.GCMKey.isEmpty()) {
			messageAlert = messageAlert + "No hay conexión de Datos";


			if (CommonUtilities.isNetworkOnline(context))
			{
				FirebaseMessaging.getInstance().subscribeToTopic("news");
			}

			validacion = false;
		}
		return validacion;
	}

}
