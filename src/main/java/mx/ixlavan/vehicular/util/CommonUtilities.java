package mx.ixlavan.vehicular.util;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 *  Clases de funciones independientes usadas dentro de la app, dentro de un contexto
 *  sin la necesidad de llevar a cabo la creacion de un objeto
 *
 */
public final class CommonUtilities {
	
    /** SENDER_ID: Google Project ID */
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag para logear. Corresponde al servicio GCM
     */
    static final String TAG = "GCMServices" ;

    //Para mostrar mensajes en pantalla
    static final String DISPLAY_MESSAGE_ACTION = "info.androidhive.slidingmenu.DISPLAY_MESSAGE";
    static final String EXTRA_MESSAGE = "message";

    /**
     * Enviar broadcast de datos
     */
    public static void displayMessage(Context context, String message) {
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
//*****************************************************************************************
	/**
	 * Valida la conexion de la red movil o inalambrica
	 * 
	 * @param context context
	 * @return boolean
	 */
	public static boolean isNetworkOnline(Context context) {
		boolean status = false;
		try {
			//Proveedor de Servicios de Conexion
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			//TYPE_MOBILE = Red movil
			//TYPE_WIFI = WI-FI
			NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo!= null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
				status = true;
			}else {
				netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if(netInfo!=null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
					status = true;
				} else { 
					status = false;
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return status;
	}

}
