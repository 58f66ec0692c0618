/*
 * Process-wide static values that screens and services read and write instead of passing them
 * along.
 */
package mx.ixlavan.vehicular.util;

import android.location.Location;

import java.util.ArrayList;

/**
 * Variables globales de la aplicación
 */
public class VarCon {

	public static class Variables {
		/**
		 * Stays 0 until a unit is tapped in MenuMap, which then sends it as idgps.
		 */
		public static int idGPS = 0;
		public static String user;
		public static String GCMKey = "";
		public static String MY_ENCRYPTION_KEY_;
		public static String deviceID;
		public static String deviceModel;
		public static String deviceVersion;
		public static String brandName;
		public static ArrayList<String> mensajes;
		public static int contadorNotification = 0;
		public static int pantallaWidth = 0;
		public static Location generalLocation;
	}
}
