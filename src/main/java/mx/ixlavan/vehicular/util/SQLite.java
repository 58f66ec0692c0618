/*
 * Stores login data and track points in a local SQLite database. Each public data method opens the
 * shared connection, works, and closes it in finally, so callers do no opening or closing
 * themselves. Opening also runs the table creation, so tables exist even on a database file made
 * earlier. Login values are encrypted with Util.DESEncrypt before they are inserted and decrypted
 * when read.
 */
package mx.ixlavan.vehicular.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateFormat;

import mx.ixlavan.vehicular.R;

import org.json.JSONObject;

/**
 * Base de datos SQLITE
 */
public class SQLite {

    /**
     * Static, so it is shared by all instances; one instance's close closes the connection another
     * may be using.
     */
    private static SQLiteDatabase sqlDatabase;

	//Mantener en la version 1
	
	static int VER=1;
	private Context context;
	/**
	 * Holds the last query's result so that close(cursor) can release it in the finally block.
	 */
	private Cursor cursor;
	private DatabaseHelper dbHelper;
	static final String BASE_D = "TDCAPPNME";

    private String tag = "SQLite";
	private Boolean isDebug = false;

	//Tabla para inicio de sesión y recordatorio.
	static final String TABLA_START = "start";
	static final String ID = "_id";
	static final String RES = "res";
	static final String SSA = "ssa";
    static final String EVI = "evi";
	/**
	 * In the start table, each row stores an encrypted user and password; evi is set to 1 by
	 * addStart, and getStart reads only rows where evi is 1.
	 */
	private String[] columnasStart = new String[]{ID, RES, SSA, EVI};

	final static String TABLA_NOTIFICACIONES = "notificaciones";
	private String[] columnasNotificaciones = new String[]{ID,
			TITULO,
			MENSAJE,
			FECHA};
	//Columnas Notificaciones
	static final String TITULO = "tittle";
	static final String MENSAJE = "message";
	static final String FECHA = "fecha";

	//Tabla para Parametros
	static final String TABLA_PARAMETROS = "parametros";

	//Tabla de Trayectorias
	final static String TABLA_TRAYECTORIAS = "trayectorias";
	//Columnas Trayectorias
	final static String IDGPS = "id_gps";
	final static String DT_MSG = "dt_msg";
	final static String DIRECCION = "direccion";
	final static String TRAYECTO = "trayecto";
	final static String LAT = "lat";
	final static String LON = "lon";

	public SQLite(Context ctx) {
		context = ctx;
		isDebug = ctx.getResources().getBoolean(R.bool.isDebug);
	}

	//***********************************************************
	//Manejo de la base de datos. Apertura, cierre y actualizacion
	//***********************************************************
	//Manejo de Conexiones a la Base de Datos
	public SQLite openWrite() {
		//abrir base de datos para escritura
		//Version de la principal. Si se actualiza, cambiar.
		dbHelper = new DatabaseHelper(context);
		// onCreate is run after every open and uses CREATE TABLE IF NOT EXISTS, so tables that are
		// missing are made without a version change.
		try {
			sqlDatabase = dbHelper.getWritableDatabase();
			dbHelper.onCreate(sqlDatabase);
		} catch (Exception e) {

			e.printStackTrace();
			// Raises the shared version, so only helpers created afterward pass the higher number
			// to SQLiteOpenHelper and trigger onUpgrade.
			VER++;
			dbHelper.onCreate(sqlDatabase);
			sqlDatabase = dbHelper.getWritableDatabase();

		}
		return this;
	}
	public SQLite openRead() {
		//abrir base de datos para lectura
		//Version de la principal. Si se actualiza, cambiar.
		dbHelper = new DatabaseHelper(context);
		try {
			sqlDatabase = dbHelper.getReadableDatabase();
			dbHelper.onCreate(sqlDatabase);
		} catch (Exception e) {
			e.printStackTrace();
			VER++;
			dbHelper.onCreate(sqlDatabase);
			sqlDatabase = dbHelper.getReadableDatabase();

		}
		return this;
	}
	/**
	 * Releases the connection and the helper, so openWrite or openRead must be called again before
	 * any further query.
	 */
	public void close() {
		SQLiteDatabase.releaseMemory();
		sqlDatabase.close();
		dbHelper.close();
	}
	//Cierre de Cursores
	public void close(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
		SQLiteDatabase.releaseMemory();
		sqlDatabase.close();
		dbHelper.close();
	}


	/**
	 * Drops the start table, clearing all saved logins. If the drop fails, the tables are created
	 * and the method calls itself to try again; finally recreates an empty start table and closes.
	 */
	public void borrarBase(){
		openWrite();
		try{
			sqlDatabase.execSQL("DROP TABLE " + TABLA_START);
		}catch(Exception en){
			en.printStackTrace();
			dbHelper.onCreate(sqlDatabase);
			borrarBase();
		}
		finally{
			dbHelper.onCreate(sqlDatabase);
			close();
		}
	}
	

	//******************************************************************
	//Acceso a la base y/o Consultas a la Base de Datos SQLite
	//******************************************************************
	public void addStart(String user, String password) {
		// Both values are encrypted before the database is opened, so an encryption failure is
		// caught before any write takes place. Each call adds a new row and leaves older rows in
		// place.
		try {

			//Encriptacion de los datos
            Util.DESEncrypt desEncrypt = new Util.DESEncrypt(context, VarCon.Variables.MY_ENCRYPTION_KEY_);
            String encryptedUser = desEncrypt.encrypt(user);
            String encryptedPassword = desEncrypt.encrypt(password);

            openWrite();
			ContentValues values = new ContentValues();
			values.put(RES, encryptedUser);
			values.put(SSA, encryptedPassword);
            values.put(EVI,1);
			sqlDatabase.insert(TABLA_START, null, values);
			
		}catch(Exception ex){
			 ex.printStackTrace();
		}
		finally{
			close();
		}
	}

	/**
	 * Returns the decrypted user and password from the first row with evi 1, or null when there is
	 * no such row or any step throws.
	 */
	public String[] getStart() {
		openRead();
        String[] start = null;
		try {

            cursor = sqlDatabase.query(TABLA_START, new String[] { RES,SSA }, " evi = 1", null, null, null, null);
            if (cursor!=null && cursor.moveToFirst()){
                Util.DESEncrypt desEncrypt = new Util.DESEncrypt(context, VarCon.Variables.MY_ENCRYPTION_KEY_);
                // The query names two columns, so the array always has exactly two slots, user
                // then password.
                String[] values = new String[cursor.getColumnCount()];
                values[0] = desEncrypt.decrypt(cursor.getString(0));
                values[1] = desEncrypt.decrypt(cursor.getString(1));
                start = values;

            }
		} catch (Exception e) {
					e.printStackTrace();
            dbHelper.onCreate(sqlDatabase);

		} finally {
			close(cursor);
		}
		return start;
	}

	/**
	 * Every getString runs before insert, so a missing key throws a JSONException and no partial
	 * row is written.
	 */
	public void iTrackPoint(JSONObject lectura, int id_gps) {
		try {
			openWrite();
			ContentValues values = new ContentValues();
			values.put(IDGPS, id_gps);
			values.put(DT_MSG, lectura.getString("DT_MSG"));
			values.put(TRAYECTO, lectura.getString("TRAYECTO"));
			values.put(DIRECCION, lectura.getString("DIRECCION"));
			values.put(LAT, lectura.getString("LAT"));
			values.put(LON, lectura.getString("LON"));
			sqlDatabase.insert(TABLA_TRAYECTORIAS, null, values);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			close();
		}
	}
	/**
	 * Removes every stored point for this GPS id.
	 */
	public void dTrackPoints(int id_gps) {
		try {
			openWrite();
			String whereClause = IDGPS+"=? ";
			String[] whereArgs = {String.valueOf(id_gps)};
			sqlDatabase.delete(TABLA_TRAYECTORIAS,whereClause,whereArgs);
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			close();
		}
	}
	/**
	 * Returns one string per point for this GPS id, ordered by the text of dt_msg, each shaped as
	 * date::direccion::trayecto::lat::lon. It returns null when there are no rows or any row fails
	 * to parse.
	 */
	public String[] sTrackPoints(int id_gps) {
        openRead();
		String[] puntos=null;
		try {
			cursor = sqlDatabase.query(TABLA_TRAYECTORIAS,new String[] {DT_MSG,DIRECCION,TRAYECTO,
					LAT, LON
			}, IDGPS+"=?",new String[]{String.valueOf(id_gps)},null, null, DT_MSG, null);
			if (cursor!=null && cursor.moveToFirst()){
				String[] values = new String[cursor.getCount()];
				do{
					// dt_msg is stored as text holding epoch milliseconds; kk prints hours 1 to
					// 24.
					String date = DateFormat.format("yy-MM-dd kk:mm:ss", Long.parseLong(cursor.getString(0))).toString();
					values[cursor.getPosition()] = date+"::"+cursor.getString(1)
							+"::"+cursor.getString(2)
							+"::"+cursor.getString(3)
							+"::"+cursor.getString(4);
				}while(cursor.moveToNext());
				puntos = values;
			}
		} catch (Exception ex) {
		} finally {
			close(cursor);
		}

		return puntos;
	}

	
	//******************************************************
	//Administrador de la Base de Datos SQLite
	//******************************************************
	//la creacion de las tablas
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public DatabaseHelper(Context context) {
			// Reads VER when the helper is constructed, so later changes to VER reach only helpers
			// made afterward.
			super(context, BASE_D, null, VER);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Uses IF NOT EXISTS throughout, so calling it again on an existing database leaves
			// the tables and their data as they are.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLA_START + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+ RES +" TEXT, "+ SSA +" TEXT, "+ EVI +" INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLA_TRAYECTORIAS + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + IDGPS + " INTEGER, " + DT_MSG + " TEXT, " + TRAYECTO + " TEXT, " + DIRECCION + " TEXT, " + LAT + " TEXT, " + LON + " TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLA_NOTIFICACIONES + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TITULO + " TEXT, " + MENSAJE + " TEXT, "+ FECHA +" TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLA_NOTIFICACIONES + "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + TITULO + " TEXT, " + MENSAJE + " TEXT, "+ FECHA +" TEXT)");
		}


		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only the start table is dropped and remade; track points and notifications survive
			// the upgrade.
			VER = newVersion;
			db.execSQL("DROP TABLE " + TABLA_START);
			onCreate(db);
		}
	}
}
