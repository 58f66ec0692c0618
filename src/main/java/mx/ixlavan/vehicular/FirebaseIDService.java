package mx.ixlavan.vehicular;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import mx.ixlavan.vehicular.util.Util;
import mx.ixlavan.vehicular.util.VarCon;

/**
 * Recibe el token de notificaciones push y lo guarda para el login
 */
public class FirebaseIDService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		String token = FirebaseInstanceId.getInstance().getToken();
		Util.initializeSharedPreferences(this);
		Util.setSharedPreferences("GCMToken", token);
		VarCon.Variables.GCMKey = token;
	}
}
