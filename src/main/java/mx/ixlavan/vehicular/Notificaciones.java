/*
 * Fetches the logged-in user's notifications from the server and shows them in a list. When a unit
 * is selected (VarCon.Variables.idGPS not 0), a dialog that cannot be cancelled asks whether to
 * load all notifications or only that unit's. Otherwise all notifications are requested at once.
 * The list's context menu repeats the same request. Every request reports to the shared listener
 * `notificaciones`, which either shows an error dialog or passes the rows to showItems. showItems
 * refills the reused listItems and binds a new adapter. Both paths close the progress dialog held
 * in Request.dialog.
 */
package mx.ixlavan.vehicular;

import android.app.ActionBar;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

import mx.ixlavan.vehicular.fragments.notifications.ListAdapter;
import mx.ixlavan.vehicular.fragments.notifications.ListItem;
import mx.ixlavan.vehicular.request.Request;
import mx.ixlavan.vehicular.util.Util;
import mx.ixlavan.vehicular.util.VarCon;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Notificaciones extends FragmentActivity implements ActionBar.OnNavigationListener {
	
	
	String TAG = "Notificaciones";
	private Context context;
	private Boolean isDebug;

	//Lista
    private ListAdapter                  adapter;
    private ListView listView;
    private ArrayList<ListItem> listItems;

	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Mapa");

		setContentView(R.layout.notificaciones);
		
		context = this;
		isDebug = getResources().getBoolean(R.bool.isDebug);
		listView = (ListView)findViewById(R.id.listNotifications);
		registerForContextMenu(listView);
		listItems = new ArrayList<ListItem>();
		
		// A non-zero idGPS means a unit is selected, so the user may narrow the query to it.
		if(VarCon.Variables.idGPS != 0 ){

			android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
			builder.setPositiveButton("Todas", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "Todas" sends only the user, so the server answers for all units.
					JSONObject login = new JSONObject();
					try {
						login.put("user",VarCon.Variables.user);
						
						Request request = new Request(context);
						request.ServicioNotificaciones(login,notificaciones);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dialog.dismiss();

				}
			});
			builder.setNegativeButton("Unidad", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// "Unidad" adds idgps, which limits the request to the selected unit.
					JSONObject login = new JSONObject();
					try {
						login.put("user",VarCon.Variables.user);
						login.put("idgps",VarCon.Variables.idGPS);
						
						Request request = new Request(context);
						request.ServicioNotificaciones(login,notificaciones);
						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					dialog.dismiss();

				}
			});
			// The dialog cannot be dismissed without a choice, so exactly one request is always
			// sent.
			builder.setCancelable(false);

			android.support.v7.app.AlertDialog dialog = builder.create();
			dialog.show();

			// The buttons are fetched only after show(), because an AlertDialog creates its button
			// views when it is shown. Both are stretched across the button bar, and their weights
			// of 1 and 3 set how the bar divides space between them.
			Button positiveButton = dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_POSITIVE);
			LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams) positiveButton.getLayoutParams();
			positiveButtonLL.gravity = Gravity.CENTER_HORIZONTAL;
			positiveButtonLL.width = ViewGroup.LayoutParams.MATCH_PARENT;
			positiveButtonLL.weight = 1;
			positiveButton.setLayoutParams(positiveButtonLL);

			Button negativeButton = dialog.getButton(android.support.v7.app.AlertDialog.BUTTON_NEGATIVE);
			LinearLayout.LayoutParams negativeButtonLL = (LinearLayout.LayoutParams) negativeButton.getLayoutParams();
			negativeButtonLL.gravity = Gravity.CENTER_HORIZONTAL;
			negativeButtonLL.width = ViewGroup.LayoutParams.MATCH_PARENT;
			negativeButtonLL.weight = 3;
			negativeButton.setLayoutParams(negativeButtonLL);
		} else{
			// With no unit selected, the screen skips the choice and loads all notifications
			// directly.
			JSONObject login = new JSONObject();
			try {
				login.put("user",VarCon.Variables.user);
				
				Request request = new Request(context);
				request.ServicioNotificaciones(login,notificaciones);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
	    super.onCreateContextMenu(menu, v, menuInfo);
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.notification_menu, menu);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		JSONObject login = new JSONObject();
		try {
			login.put("user",VarCon.Variables.user);
			// The unit item adds idgps to the request. Any other context item requests all
			// notifications. Either way the reply reaches the same listener.
			if(item.getItemId() == R.id.unidad_notification){
				login.put("idgps",VarCon.Variables.idGPS);
			}
			
			Request request = new Request(context);
			request.ServicioNotificaciones(login,notificaciones);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return super.onContextItemSelected(item);
	}
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		
		// A menu item with order 0 closes the activity. The item is still passed to the superclass
		// afterwards.
		if(item.getOrder() == 0){
			super.finish();
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	
	
	/**
	 * This field is set when the activity object is created, before onCreate runs, so the requests
	 * sent from onCreate already have a non-null listener. It is shared by the dialog buttons, the
	 * direct request and the context menu.
	 */
	private Request.ResponseListener notificaciones = new Request.ResponseListener() {
		

		@Override
		public void success(JSONObject login, JSONObject status) {
			try {
				
				JSONArray response = login.getJSONArray("Response");
				JSONObject emptyJSON = new JSONObject();
				
				// A status "No" other than 0 is a server-side error and is shown as is. A status
				// of 0 with an empty "Response" array is turned into a local error with code
				// -1004.
				int no = status.getInt("No");
				if(no != 0){

					error(status);

				}else{
					if(response.length() == 0)
					{
						emptyJSON.put("No", -1004);
						emptyJSON.put("Descripcion", "Se ha obtenido una respuesta, pero no hay informac\u00f3n que procesar");
						error(emptyJSON);
					}
					else{
						
						showItems(response);
						
					}
				}
				
				 
				// The progress dialog is closed here, in the catch block and again in finally. The
				// isShowing check keeps the repeated calls harmless.
				if ((Request.dialog != null) && Request.dialog.isShowing())
			        Request.dialog.dismiss();
				
			} catch (Exception ex) {
				ex.printStackTrace();
				
				if ((Request.dialog != null) && Request.dialog.isShowing())
			        Request.dialog.dismiss();
			}
			finally
			{
				
				if ((Request.dialog != null) && Request.dialog.isShowing())
			        Request.dialog.dismiss();
			}
		}

		@Override
		public void error(JSONObject login) {
			try {

				// The title is "Error " followed by the code, e.g. "Error -1004". If either key is
				// missing, a generic communication message is shown instead.
				Util.crearDialogoAlerta(context, "Error "+ login.getString("No"), login.getString("Descripcion")).show();
				 

			} catch (Exception ex) {
				ex.printStackTrace();
				Util.crearDialogoAlerta(context, "Error", "Error en la comunicación con el Rest Service").show();
			}
			finally
			{
				
				if ((Request.dialog != null) && Request.dialog.isShowing())
			        Request.dialog.dismiss();
			}
		}
	};
	
	
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}
	

    private void showItems(JSONArray response) {
    	
    	// A null or empty array shows the notificacion_noticia banner. Otherwise the rows are
    	// loaded into the list and the banner is hidden.
    	LinearLayout notificacion = (LinearLayout)findViewById(R.id.notificacion_noticia);
    	
    	if(response != null)
    	{
    		if(response.length()<=0){
				//ALERTA NO HAY NOTIFICACIONES
    			notificacion.setVisibility(View.VISIBLE);
			}else{
				// The list is cleared first, so a second request replaces the earlier rows instead
				// of appending to them.
				listItems.clear();
				for (int i = 0; i < response.length(); i++) {
					JSONObject temp;
	    			try {
	    				temp = response.getJSONObject(i);
						// A row missing TITULO, ALARMA or DT_ALARMA throws JSONException. That row
						// is skipped and the loop goes on.
						listItems.add(new ListItem(temp.getString ("TITULO"), temp.getString("ALARMA"), temp.getString ("DT_ALARMA"),0, 0, 0));
	    			} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				//ESCONDER ALERTA
				notificacion.setVisibility(View.GONE);
			}
    	}else{
    		//NO HAY NOTIFCACIONES
    		notificacion.setVisibility(View.VISIBLE);
    	}
    	
    	
        // A new adapter is bound over the same listItems on every call, including when the banner
        // is shown.
        adapter = new ListAdapter(this, R.layout.custom_notification_item , listItems);


        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	
            @Override
            public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
            }
        });
    }
}
