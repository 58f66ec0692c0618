/*
 * Shows the signed-in user's units on a Google map and in a side drawer, and lets one unit be
 * followed, traced and fenced. Once the map is ready, onMapReady asks the service for the units,
 * and the equipos reply fills the drawer and drops a marker for each unit that has a position.
 * Tapping a row stores its id in VarCon.Variables.idGPS and asks for that unit's position, which
 * the posicion reply keeps in unidad and shows in an info window. The track and geofence menu
 * items need unidad set first, and all four replies go through Respuesta, which unwraps the
 * Response array and closes the shared progress dialog.
 */
package mx.ixlavan.vehicular;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.HashMap;

import mx.ixlavan.vehicular.request.Request;
import mx.ixlavan.vehicular.util.CustomDrawerAdapter;
import mx.ixlavan.vehicular.util.DrawerItem;
import mx.ixlavan.vehicular.util.FenceData;
import mx.ixlavan.vehicular.util.PopupAdapter;
import mx.ixlavan.vehicular.util.SQLite;
import mx.ixlavan.vehicular.util.Util;
import mx.ixlavan.vehicular.util.VarCon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mapa con la lista de unidades, su posición, trayecto, geocercas y notificaciones
 */
public class MenuMap extends AppCompatActivity implements OnMapReadyCallback {

	private Context context;
	private GoogleMap map;
	private DrawerLayout drawerLayout;
	private ListView listView;
	private CustomDrawerAdapter adapter;
	/**
	 * Markers are keyed by unit id, so a later position reply moves the marker already drawn for
	 * that unit instead of adding a second one.
	 */
	private HashMap<String, Marker> markers = new HashMap<>();
	/** Unidad seleccionada, con su última posición */
	private DrawerItem unidad;
	/**
	 * Holds the last track line drawn by the trayectos reply; tests read its points.
	 */
	Polyline trayecto;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_map);

		context = this;
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		listView = (ListView) findViewById(R.id.left_drawer);

		/**Ubicación del dispositivo para la distancia a cada unidad*/
		if (Util.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context)) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			VarCon.Variables.generalLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}

		/**Filtro de unidades*/
		((EditText) findViewById(R.id.filtro)).addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The adapter exists only after the units reply arrives, so typing before then
				// filters nothing.
				if (adapter != null) {
					adapter.filter(s.toString());
				}
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The id goes into the shared variable before the request, because
				// unidadSeleccionada() and the later track and fence requests read it from there,
				// not from unidad.
				VarCon.Variables.idGPS = Integer.parseInt(adapter.getItem(position).getIdGPS());
				try {
					new Request(context).ServicioLocalizacion(unidadSeleccionada(), posicion);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				drawerLayout.closeDrawers();
			}
		});

		((MapView) findViewById(R.id.map)).getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;
		// Only the user name is sent; the reply goes to equipos, which adds markers and so needs
		// map, set just above.
		JSONObject login = new JSONObject();
		try {
			login.put("user", VarCon.Variables.user);
			new Request(context).ServicioEquipos(login, equipos);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.map_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.notificaciones) {
			startActivity(new Intent(context, Notificaciones.class));
		} else if (id == R.id.cerrar_sesion) {
			// The caller receives RESULT_RESTART, which the login screen treats as a logout.
			setResult(getResources().getInteger(R.integer.RESULT_RESTART));
			finish();
		} else if (unidad == null) {
			Util.crearDialogoAlerta(context, "Aviso", "Seleccione una unidad de la lista").show();
		} else if (id == R.id.trayecto) {
			try {
				new Request(context).ServicioTrayecto(unidadSeleccionada(), trayectos);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == R.id.geocerca) {
			geocerca();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the request body from the user and the shared idGPS, so position and track requests
	 * name whichever unit was last tapped.
	 */
	private JSONObject unidadSeleccionada() throws JSONException {
		JSONObject login = new JSONObject();
		login.put("user", VarCon.Variables.user);
		login.put("idgps", VarCon.Variables.idGPS);
		return login;
	}

	/**
	 * Latitude and longitude arrive as strings; a null or non-numeric one throws, which is why
	 * equipos checks both for null first.
	 */
	private LatLng latLng(DrawerItem item) {
		return new LatLng(Double.parseDouble(item.getLat()), Double.parseDouble(item.getLon()));
	}

	/**Pide el nombre y el radio de la geocerca de la unidad seleccionada*/
	private void geocerca() {
		final EditText nombre = new EditText(context);
		nombre.setHint("Nombre");
		final EditText distancia = new EditText(context);
		distancia.setHint("Radio en metros");
		distancia.setInputType(InputType.TYPE_CLASS_NUMBER);
		// The name field goes above the radius field, and tests find the two fields in this order.
		LinearLayout campos = new LinearLayout(context);
		campos.setOrientation(LinearLayout.VERTICAL);
		campos.addView(nombre);
		campos.addView(distancia);

		new AlertDialog.Builder(context).setTitle("Geocerca").setView(campos)
				.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							FenceData fence = new FenceData();
							fence.setIdGps(VarCon.Variables.idGPS);
							// The fence is centred on the selected unit's last position, not on
							// the device.
							fence.setCenter(latLng(unidad));
							// An empty or non-numeric radius throws here and lands in the catch
							// below, which shows the radius notice; for "500" the distance is
							// 500.0 m.
							fence.setDistance(Double.parseDouble(distancia.getText().toString()));
							fence.setNombre(nombre.getText().toString());

							JSONObject login = new JSONObject();
							login.put("user", VarCon.Variables.user);
							login.put("idgps", fence.getIdGps());
							login.put("nombre", fence.getNombre());
							login.put("lat", fence.getCenter().latitude);
							login.put("lon", fence.getCenter().longitude);
							login.put("distancia", fence.getDistance());
							// The geocercas reply shows what the service returns for the new
							// fence.
							new Request(context).ServicioGeoCerca(login, geocercas);
						} catch (Exception e) {
							e.printStackTrace();
							Util.crearDialogoAlerta(context, "Geocerca", "El radio debe ser un número de metros").show();
						}
					}
				})
				.setNegativeButton("Cancelar", null)
				.show();
	}

	/**Respuesta del servicio: los datos van a procesar(); los errores, a un diálogo*/
	private abstract class Respuesta extends Request.ResponseListener {

		/**
		 * Receives the Response array of a successful reply; anything it throws is only printed.
		 */
		abstract void procesar(JSONArray response) throws Exception;

		@Override
		public void success(JSONObject response, JSONObject status) {
			try {
				// A reply without a Response array throws here and, like a failure inside
				// procesar, is printed without showing any dialog.
				procesar(response.getJSONArray("Response"));
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// The progress dialog is closed whether or not processing worked, so a bad reply
				// never leaves it on screen.
				if ((Request.dialog != null) && Request.dialog.isShowing())
					Request.dialog.dismiss();
			}
		}

		@Override
		public void error(JSONObject error) {
			try {
				// Failures carry a No code and a Descripcion text, so No 01 gives the title Error
				// 01; if either key is missing, the generic message is shown instead.
				Util.crearDialogoAlerta(context, "Error " + error.getString("No"), error.getString("Descripcion")).show();
			} catch (Exception ex) {
				ex.printStackTrace();
				Util.crearDialogoAlerta(context, "Error", "Error en la comunicación con el Rest Service").show();
			} finally {
				if ((Request.dialog != null) && Request.dialog.isShowing())
					Request.dialog.dismiss();
			}
		}
	}

	/**
	 * Handles the units reply by building one drawer row per element, in reply order, and a marker
	 * only for rows with both coordinates; rows without a position can still be listed and tapped.
	 */
	private Request.ResponseListener equipos = new Respuesta() {
		@Override
		void procesar(JSONArray response) throws Exception {
			ArrayList<DrawerItem> items = new ArrayList<>();
			for (int i = 0; i < response.length(); i++) {
				DrawerItem item = new DrawerItem(response.getJSONObject(i));
				items.add(item);
				if (item.getLat() != null && item.getLon() != null) {
					markers.put(item.getIdGPS(), map.addMarker(new MarkerOptions().position(latLng(item)).title(item.getTitle())));
				}
			}
			adapter = new CustomDrawerAdapter(context, R.layout.custom_drawer_item, items);
			listView.setAdapter(adapter);
			// Opens the drawer without animation so the list is visible as soon as it is filled.
			drawerLayout.openDrawer(GravityCompat.START, false);
		}
	};

	private Request.ResponseListener posicion = new Respuesta() {
		@Override
		void procesar(JSONArray response) throws Exception {
			// Only the first element is used; an empty array throws here and is printed by
			// success().
			unidad = new DrawerItem(response.getJSONObject(0));
			Marker marker = markers.get(unidad.getIdGPS());
			// A unit that had no position in the units list gets its marker now.
			if (marker == null) {
				marker = map.addMarker(new MarkerOptions().position(latLng(unidad)).title(unidad.getTitle()));
				markers.put(unidad.getIdGPS(), marker);
			}
			marker.setPosition(latLng(unidad));
			// The popup adapter is replaced on each reply so the info window shows the unit just
			// selected.
			map.setInfoWindowAdapter(new PopupAdapter(getLayoutInflater(), unidad));
			marker.showInfoWindow();
		}
	};

	private Request.ResponseListener trayectos = new Respuesta() {
		@Override
		void procesar(JSONArray response) throws Exception {
			SQLite sqlite = new SQLite(context);
			// Stored points for this unit are deleted first, so asking for the track twice does
			// not double it.
			sqlite.dTrackPoints(VarCon.Variables.idGPS);
			for (int i = 0; i < response.length(); i++) {
				sqlite.iTrackPoint(response.getJSONObject(i), VarCon.Variables.idGPS);
			}
			/**Cada punto: fecha::direccion::trayecto::lat::lon, en orden de DT_MSG*/
			String[] puntos = sqlite.sTrackPoints(VarCon.Variables.idGPS);
			PolylineOptions linea = new PolylineOptions();
			// Fields 3 and 4 of each point are latitude and longitude; a null result adds a line
			// with no points.
			for (int i = 0; puntos != null && i < puntos.length; i++) {
				String[] campos = puntos[i].split("::");
				linea.add(new LatLng(Double.parseDouble(campos[3]), Double.parseDouble(campos[4])));
			}
			trayecto = map.addPolyline(linea);
		}
	};

	private Request.ResponseListener geocercas = new Respuesta() {
		@Override
		void procesar(JSONArray response) throws Exception {
			// Only the first element, the fence just saved, is shown.
			JSONObject cerca = response.getJSONObject(0);
			Util.crearDialogoAlerta(context, "Geocerca " + cerca.getString("ID_GEOCERCA"),
					cerca.getString("NOMBRE") + ": radio de " + cerca.getString("DISTANCIA") + " m en "
							+ cerca.getString("LAT") + ", " + cerca.getString("LON")).show();
		}
	};
}
