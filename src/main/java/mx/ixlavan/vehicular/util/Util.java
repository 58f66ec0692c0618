/*
 * Static helpers used across the app: a process-wide preferences store, wiping app data, reading
 * device facts into VarCon, permission checks, alert dialogs, host parsing and DES text
 * encryption. The preference methods share one static field, so initializeSharedPreferences must
 * run before any get, set or remove.
 */
package mx.ixlavan.vehicular.util;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Base64;

import java.io.File;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Funciones de uso general: preferencias, datos del dispositivo, permisos, diálogos y cifrado
 */
public class Util {

	private static SharedPreferences sharedPreferences;

	public static void initializeSharedPreferences(Context context) {
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Valor guardado, o null si no existe */
	public static Object getSharedPreferences(String key) {
		// getAll() keeps each value's stored type, so a value saved as an Integer comes back as an
		// Integer, and an absent key gives null.
		return sharedPreferences.getAll().get(key);
	}

	/**
	 * Boolean, Integer and Long keep their type; anything else is stored as its toString(), so 2.5
	 * becomes "2.5", and null goes to putString, which Android treats as removing the key.
	 */
	public static void setSharedPreferences(String key, Object value) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		if (value instanceof Boolean) {
			editor.putBoolean(key, (Boolean) value);
		} else if (value instanceof Integer) {
			editor.putInt(key, (Integer) value);
		} else if (value instanceof Long) {
			editor.putLong(key, (Long) value);
		} else {
			editor.putString(key, value != null ? value.toString() : null);
		}
		// commit() writes before it returns, so a read right after sees the value.
		editor.commit();
	}

	public static void removeSharedPreference(String key) {
		sharedPreferences.edit().remove(key).commit();
	}

	/** Borra las bases de datos, la caché y los archivos; las preferencias se quitan por llave */
	public static void clearApplicationData(Context context) {
		// Preferences are left untouched; the cache and files folders themselves stay, and only
		// what is inside them is deleted.
		for (String database : context.databaseList()) {
			context.deleteDatabase(database);
		}
		deleteContents(context.getCacheDir());
		deleteContents(context.getFilesDir());
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Children are deleted first so that each folder is empty when its own delete
				// runs; for a plain file, listFiles() gives null and the recursion stops.
				deleteContents(file);
				file.delete();
			}
		}
	}

	public static void getInfoDevice(Context context) {
		// Without the phone-state permission, deviceID keeps its earlier value; the other fields
		// are set either way.
		if (checkPermission(Manifest.permission.READ_PHONE_STATE, context)) {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			VarCon.Variables.deviceID = telephonyManager.getDeviceId();
		}
		VarCon.Variables.deviceModel = Build.MODEL;
		VarCon.Variables.deviceVersion = Build.VERSION.RELEASE;
		VarCon.Variables.brandName = Build.BRAND;
		VarCon.Variables.pantallaWidth = context.getResources().getDisplayMetrics().widthPixels;
	}

	public static boolean checkPermission(String permission, Context context) {
		return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true only if every permission is granted, stopping at the first missing one; an
	 * empty array gives true.
	 */
	public static boolean checkPermission(String[] permissions, Context context) {
		for (String permission : permissions) {
			if (!checkPermission(permission, context)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the dialog without showing it, so callers must call show().
	 */
	public static AlertDialog crearDialogoAlerta(Context context, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title).setMessage(message).setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		return builder.create();
	}

	public static String hostUrl(String url) {
		return Uri.parse(url).getHost();
	}

	/**
	 * Cifrado DES en texto Base64 con la llave dada
	 */
	public static class DESEncrypt {

		private Cipher ecipher;
		private Cipher dcipher;

		/**
		 * DESKeySpec takes the first 8 bytes of the UTF-8 key and throws if there are fewer. Both
		 * ciphers are built once and reused for every call.
		 */
		public DESEncrypt(Context context, String key) throws Exception {
			SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8")));
			ecipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			ecipher.init(Cipher.ENCRYPT_MODE, secretKey);
			dcipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			dcipher.init(Cipher.DECRYPT_MODE, secretKey);
		}

		public String encrypt(String text) throws Exception {
			// PKCS5 padding rounds up to 8-byte blocks, so a 5-byte text becomes 8 bytes and then
			// 12 Base64 characters; NO_WRAP adds no line breaks.
			return Base64.encodeToString(ecipher.doFinal(text.getBytes("UTF-8")), Base64.NO_WRAP);
		}

		public String decrypt(String text) throws Exception {
			// Reverses encrypt(); text made with a different key, or altered text, can fail the
			// padding check and throw.
			return new String(dcipher.doFinal(Base64.decode(text, Base64.NO_WRAP)), "UTF-8");
		}
	}
}
