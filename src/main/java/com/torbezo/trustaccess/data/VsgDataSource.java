/*
 * Stores recent gateways with their ports, the user accounts under each gateway, certificate
 * records and one certificate-use setting in a local SQLite database of four tables. A caller
 * builds the source with a Context and must call open before any other method, because every query
 * and write goes through the database handle that open obtains; close releases the helper, and
 * open can then be called again. Gateway and user rows carry a text timestamp in one fixed format.
 * ComparatorTime parses that text to list rows newest first, and to find the oldest row to delete
 * once the server table, or a gateway's users, reach five rows. Auth and certificate kinds are
 * stored as enum ordinals and read back by indexing the enum's values array.
 */
package com.torbezo.trustaccess.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.provider.BaseColumns;
import android.util.Log;

import com.torbezo.trustaccess.certinstaller.CredentialHelper;
import com.torbezo.trustaccess.sdks.tools.LogManager;
import com.torbezo.trustaccess.tools.CertInfo;
import com.torbezo.trustaccess.tools.CertInfo.CertType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class VsgDataSource {

	/**
	 * Holds a gateway address and port. The public constructor leaves the time null because the
	 * write methods stamp the current time themselves; the private constructor carries the time
	 * read back from a row so that lists can be sorted by it.
	 */
	public class ServerInfo extends ContainTime
	{
		private String mGateway;
		private int mPort;
		
		public ServerInfo(String gateway, int port) {
			super(null);
			mGateway = gateway;
			mPort = port;
		}
		
		private ServerInfo(String time, String gateway, int port) {
			super(time);
			mGateway = gateway;
			mPort = port;
		}
		
		public String getGateway() {
			return mGateway;
		}
		
		public void setGateway(String gateway) {
			this.mGateway = gateway;
		}
		
		public int getPort() {
			return mPort;
		}
		
		public void setPort(int port) {
			this.mPort = port;
		}
	}
	
	/**
	 * Holds one account bound to a gateway. The public constructor is used for writing and the
	 * private one for rows read back with their stored time. A password read back is the empty
	 * string when the row was saved without remembering it.
	 */
	public class UserInfo extends ContainTime
	{
		private String mAssociatedGateway;
		private String mUsername;
		private String mPassword;
		private boolean mRemeberPassword;
		private boolean mAutomaticLogin;
		
		public UserInfo(String gateway, String username, String password, boolean remeberPassword, boolean automaticLogin) {
			super(null);
			mAssociatedGateway = gateway;
			mUsername = username;
			mPassword = password;
			mRemeberPassword = remeberPassword;
			mAutomaticLogin = automaticLogin;
		}
		
		private UserInfo(String time, String gateway, String username, String password, boolean remeberPassword, boolean automaticLogin) {
			super(time);
			mAssociatedGateway = gateway;
			mUsername = username;
			mPassword = password;
			mRemeberPassword = remeberPassword;
			mAutomaticLogin = automaticLogin;
		}
		
		public String getUsername() {
			return mUsername;
		}
		
		public void setUsername(String username) {
			this.mUsername = username;
		}
		
		public String getPassword() {
			return mPassword;
		}
		
		public void setPassword(String password) {
			this.mPassword = password;
		}
		
		public boolean isRemeberPassword() {
			return mRemeberPassword;
		}
		
		public void setRemeberPassword(boolean remeberPassword) {
			this.mRemeberPassword = remeberPassword;
		}
		
		public boolean isAutomaticLogin() {
			return mAutomaticLogin;
		}
		
		public void setAutomaticLogin(boolean automicaticLogin) {
			this.mAutomaticLogin = automicaticLogin;
		}
		
	}
	
	/**
	 * Mirrors the single row of the cert use table: a certificate kind, up to two certificate
	 * names and an auto-login flag. The empty constructor leaves the type and names null and the
	 * flag false, which is what getCertUseInfo returns when the table has no row.
	 */
	public class CertUseInfo
	{
		public CertType mUseType;
		public String mCertName1;
		public String mCertName2;
		public boolean mIsAutoLogin;
		
		public CertUseInfo(CertType useType, String certName1, String certName2, boolean isAutoLogin) {
			mUseType = useType;
			mCertName1 = certName1;
			mCertName2 = certName2;
			mIsAutoLogin = isAutoLogin;
		}
		public CertUseInfo()
		{
			
		}
		
	}
	
	/**
	 * Stored by ordinal in used_auth_type, so PASSWORD_AUTH is 0 and CERT_AUTH is 1; inserting or
	 * reordering constants would change what saved rows mean.
	 */
	public enum AuthType
	{
		PASSWORD_AUTH,
		CERT_AUTH
	}
	
	private static final String LOG_RREFIX = VsgDataSource.class.getSimpleName() + ":";	
	private static final String DATABASE_NAME = "vpn.db";
	/**
	 * Writers format with this pattern and ComparatorTime parses with it. Times have one-second
	 * resolution, so two rows written in the same second compare as equal.
	 */
	private static final String DATABASE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * SQLiteOpenHelper calls onUpgrade when an existing file has a lower version than this, and
	 * onCreate when the file is new.
	 */
	private static final int DATABASE_VERSION = 5;
	private static final String SERVER_TABLE = "vsg_server_table";
	private static final String USER_TABLE = "vsg_user_table";
	private static final String OLD_TABLE_VPNPROFILE = "vpnprofile"; //dropped on the upgrade action
	private static final String CERT_TABLE = "vsg_cert_table";
	private static final String CERT_USE_TABLE = "vsg_cert_use_table";
	/**
	 * Only the server, user and cert tables declare this column; the cert use table has no _id.
	 */
	private static final String KEY_ID = BaseColumns._ID;

	private static final String KEY_GATEWAY = "gateway";
	private static final String KEY_PORT = "port";
	private static final String KEY_USED_AUTH_TYPE = "used_auth_type";
	private static final String KEY_TIME = "use_time";
	
	private static final String KEY_ASSOCIATE_WITH_GATEWAY = "associated_with_gateway";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_REMEMBER_PASSWORD = "remember_password";
	private static final String KEY_AUTO_LOGIN = "automatic_login";
	
	private static final String KEY_ENC_CERT_NAME = "enc_cert_file_name";
	private static final String KEY_RSA_CERT_NAME = "rsa_cert_file_name";
	private static final String KEY_SIGN_CERT_NAME = "sign_cert_file_name";
	private static final String KEY_CERT_NAME = "certname";
	private static final String KEY_CERT_SUBJECT = "subject";
	private static final String KEY_CERT_IS_LOCAL = "is_local_cert";
	private static final String KEY_CERT_PASSWORD = "cert_password";
	private static final String KEY_CERT_TYPE = "cert_type" ;
	private static final String KEY_CERT_NAME_1 = "certname1";
	private static final String KEY_CERT_NAME_2 = "certname2";
	
	/**
	 * Limit on server rows overall and on user rows per gateway; when the count reaches it, the
	 * oldest row is deleted before the new insert.
	 */
	private static final int MAX_RECORD = 5;
	
	/**
	 * used_auth_type holds an AuthType ordinal, and use_time holds a string in
	 * DATABASE_TIME_FORMAT that the sort methods parse.
	 */
	private static final String DATABASE_CREATE_SERVER_TABLE = "CREATE TABLE "
			+ VsgDataSource.SERVER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "gateway TEXT NOT NULL,"
			+ "port INTEGER NOT NULL,"
			+ "used_auth_type INTEGER NOT NULL,"
			+ "use_time TEXT NOT NULL);";
	
	/**
	 * associated_with_gateway links a user to a server row by gateway text only; the schema adds
	 * no constraint between the two tables. password holds the empty string when remembering is
	 * off.
	 */
	private static final String DATABASE_CREATE_USER_TABLE = "CREATE TABLE "
			+ VsgDataSource.USER_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "associated_with_gateway TEXT,"
			+ "username TEXT NOT NULL,"
			+ "password TEXT,"
			+ "remember_password INTEGER,"
			+ "automatic_login INTEGER, "
			+ "use_time TEXT);";
	
	/**
	 * cert_type holds a CertType ordinal; the local and external filters below compare against
	 * these numbers.
	 */
	private static final String DATABASE_CREATE_CERT_TABLE = "CREATE TABLE "
			+ VsgDataSource.CERT_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "certname TEXT NOT NULL,"
			+ "subject TEXT NOT NULL,"
			+ "cert_type INTERGER,"
			+ "cert_password TEXT NOT NULL"
			+ ");";
	
	/**
	 * Kept to at most one row by this class, because updateCertUseTable deletes every row before
	 * it inserts.
	 */
	private static final String DATABASE_CREATE_CERT_USE_TABLE = "CREATE TABLE "
			+ VsgDataSource.CERT_USE_TABLE + " (cert_type INTERGER,"
			+ "certname1 TEXT NOT NULL,"
			+ "certname2 TEXT,"
			+ "automatic_login INTEGER"
			+ ");";
	
	/**
	 * Both stay null until open is called. close sets mDbHelper back to null, so the next open
	 * builds a new helper and fetches a new writable handle.
	 */
	private DatabaseHelper mDbHelper;
	private SQLiteDatabase mDatabase;
	
	private final Context mContext;
	
	/**
	 * Opens the database file at DATABASE_VERSION and creates or migrates the schema on first use.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{
		
		public DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE_SERVER_TABLE);
			db.execSQL(DATABASE_CREATE_USER_TABLE);
			db.execSQL(DATABASE_CREATE_CERT_TABLE);
			db.execSQL(DATABASE_CREATE_CERT_USE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("TrustAccess", LOG_RREFIX + "Upgrading database from version " + oldVersion + 
					" to " + newVersion);
			
			// Runs the same CREATE statements as onCreate first, so that the cert table is in
			// place before local certificates are copied into it below.
			db.execSQL(DATABASE_CREATE_SERVER_TABLE);
			db.execSQL(DATABASE_CREATE_USER_TABLE);
			db.execSQL(DATABASE_CREATE_CERT_TABLE);
			db.execSQL(DATABASE_CREATE_CERT_USE_TABLE);

			//if oldVersion < 5, drop the old profile table and store the local certs into the new cert table
			if(oldVersion < 5) {
				// Only an upgrade from below version 5 drops the old profile table and hands this
				// same db handle to the helper; mDatabase is not yet assigned while open is still
				// inside getWritableDatabase.
				final String deleteTableSQL = "drop table " + OLD_TABLE_VPNPROFILE;
				db.execSQL(deleteTableSQL);
				CredentialHelper.savelocalcertToTable(db);
			}
		}

	}
	
	public VsgDataSource(Context context)
	{
		mContext = context;
	}
	
	/**
	 * A second call while the source is open reuses the existing helper. getWritableDatabase
	 * creates or upgrades the file, so onCreate or onUpgrade run inside this call, and an error
	 * there surfaces as an SQLException.
	 */
	public VsgDataSource open() throws SQLException {
		if (mDbHelper == null) {
			mDbHelper = new DatabaseHelper(mContext);
			mDatabase = mDbHelper.getWritableDatabase();
		}
		return this;
	}

	/**
	 * Closing the helper closes its database. Any further query needs another call to open first.
	 */
	public void close() {
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
	}
	
	/**
	 * A gateway is identified by its text alone. An existing gateway gets its port and time
	 * rewritten; an unknown one is inserted, which may first evict the oldest server row.
	 */
	public void refreshServerInfoRecord(ServerInfo server)
	{
		if(checkIfExistedRecord(SERVER_TABLE, KEY_GATEWAY, server.mGateway))
			updateServerTable(server);
		else
			addItemToServerTable(server);
	}
	
	public void addItemToServerTable(ServerInfo server)
	{
		// Counts the whole table, because the server limit is global rather than per gateway.
		final long recordCount = getTableRecordCount(SERVER_TABLE);
		if(recordCount >= MAX_RECORD)
		{
			// A null param means no gateway filter when the oldest row is looked up. Example: with
			// five rows present, the row with the earliest use_time is deleted, leaving four, and
			// the insert brings the count back to five. If eviction fails, nothing is inserted.
			if(deleteTableOldRecord(SERVER_TABLE, null) == false)
			{
				Log.e("TrustAccess", LOG_RREFIX + "Insert new data failed");
				return;
			}
		}
		
		ContentValues values = new ContentValues();
		values.put(VsgDataSource.KEY_GATEWAY, server.getGateway());
		values.put(VsgDataSource.KEY_PORT, server.getPort());
		values.put(VsgDataSource.KEY_USED_AUTH_TYPE, AuthType.PASSWORD_AUTH.ordinal()); //PASSWORD_AUTH is the default value
		// Each call builds its own formatter; the stamp is in the default time zone, to the
		// second.
		values.put(VsgDataSource.KEY_TIME, (new SimpleDateFormat(VsgDataSource.DATABASE_TIME_FORMAT)).format(new Date()));
		insertTable(SERVER_TABLE, values);
	}
	
	/**
	 * Matches on gateway, so every row with that gateway gets the new port and time;
	 * used_auth_type is left unchanged.
	 */
	public void updateServerTable(ServerInfo server)
	{
		ContentValues updateValues = new ContentValues();
		updateValues.put(VsgDataSource.KEY_PORT, server.getPort());
		updateValues.put(VsgDataSource.KEY_TIME, (new SimpleDateFormat(VsgDataSource.DATABASE_TIME_FORMAT)).format(new Date()));
		
		int affectNum = mDatabase.update(SERVER_TABLE, updateValues, 
				VsgDataSource.KEY_GATEWAY + "=?", new String[]{String.valueOf(server.getGateway())});
		
		if(affectNum <= 0) //update nothing means update table faied
			Log.e("TrustAccess", LOG_RREFIX + "Failed to update server table!");
	}
	
	/**
	 * The query has no ORDER BY, so the newest-first order comes only from the sort below. An
	 * empty table gives an empty list.
	 */
	public ArrayList<ServerInfo> getServerInfoByDescendingTime()
	{
		ArrayList<ServerInfo> serverList = new ArrayList<VsgDataSource.ServerInfo>();
		String[] allColums = {KEY_ID, KEY_GATEWAY, KEY_PORT, KEY_USED_AUTH_TYPE, KEY_TIME};
		
		Cursor cursor = mDatabase.query(SERVER_TABLE, allColums, null, null, null, null, null);
		final int count = cursor.getCount();
		if(count == 0)
		{
			cursor.close();
			return serverList;
		}
		
		cursor.moveToFirst();
		while(cursor.isAfterLast() == false)
		{
			final int gatewayIndex = cursor.getColumnIndex(VsgDataSource.KEY_GATEWAY);
			final int portIndex = cursor.getColumnIndex(VsgDataSource.KEY_PORT);
			final int timeIndex = cursor.getColumnIndex(VsgDataSource.KEY_TIME);
			final String gateway = cursor.getString(gatewayIndex);
			final int port = cursor.getInt(portIndex);
			final String time = cursor.getString(timeIndex);
			
			serverList.add(new ServerInfo(time, gateway, port));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		// A single row needs no sort. Otherwise ComparatorTime(false) puts later times first; for
		// example, 10:00:09 sorts before 10:00:05.
		if(count != 1)
			Collections.sort(serverList, new ComparatorTime(false));
		return serverList;
	}
	
	/**
	 * Works like the server list but is limited to one gateway's users. Each UserInfo is built
	 * with the gateway argument, not with the column value.
	 */
	public ArrayList<UserInfo> getUserInfoByDescendingTime(String gateway)
	{
		ArrayList<UserInfo> userList = new ArrayList<VsgDataSource.UserInfo>();
		String[] allColums = {KEY_ID, KEY_ASSOCIATE_WITH_GATEWAY, KEY_USERNAME, KEY_PASSWORD, KEY_REMEMBER_PASSWORD, KEY_AUTO_LOGIN, KEY_TIME};
		String selection = VsgDataSource.KEY_ASSOCIATE_WITH_GATEWAY + "=?";
		
		Cursor cursor = mDatabase.query(USER_TABLE, allColums, selection, new String[]{String.valueOf(gateway)}, null, null, null);
		final int count = cursor.getCount();
		if(count == 0)
		{
			cursor.close();
			return userList;
		}
		
		cursor.moveToFirst();
		while(cursor.isAfterLast() == false)
		{
			final int usernameIndex = cursor.getColumnIndex(VsgDataSource.KEY_USERNAME);
			final int pwdIndex = cursor.getColumnIndex(VsgDataSource.KEY_PASSWORD);
			final int rememberPwdIndex = cursor.getColumnIndex(VsgDataSource.KEY_REMEMBER_PASSWORD);
			final int autoLoginIndex = cursor.getColumnIndex(VsgDataSource.KEY_AUTO_LOGIN);
			final int timeIndex = cursor.getColumnIndex(VsgDataSource.KEY_TIME);
			
			final String username = cursor.getString(usernameIndex);
			final String password = cursor.getString(pwdIndex);
			// ContentValues stored these booleans as 1 or 0, and any non-zero value reads back as
			// true.
			final boolean remeberPassword = cursor.getInt(rememberPwdIndex) != 0;
			final boolean automicLogin = cursor.getInt(autoLoginIndex) != 0;
			final String time = cursor.getString(timeIndex);
			
			userList.add(new UserInfo(time, gateway, username, password, remeberPassword, automicLogin));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		if(count != 1)
			Collections.sort(userList, new ComparatorTime(false));
		return userList;
	}
	
	/**
	 * When no server row has this gateway, the method logs an error and returns PASSWORD_AUTH, the
	 * same default that new server rows are given.
	 */
	public AuthType getGatewayUsedAuthType(String gateway)
	{
		final String[] columns = new String[]{KEY_USED_AUTH_TYPE};
		final String selection = VsgDataSource.KEY_GATEWAY + "=?";
		final Cursor cursor = mDatabase.query(SERVER_TABLE, columns, selection, new String[]{String.valueOf(gateway)}, null, null, null);
		
		if(cursor.getCount() == 0)
		{
			cursor.close();
			Log.e("TrustAccess", LOG_RREFIX + "Get AuthType failed!");
			return AuthType.PASSWORD_AUTH; //PASSWORD_AUTH is the default value
		}
		
		AuthType type = null;
		cursor.moveToFirst();
		// The break leaves the loop after the first row, so only one row is read even if several
		// rows share the gateway.
		while(cursor.isAfterLast() == false)
		{
			final int authtypeIndex = cursor.getColumnIndex(VsgDataSource.KEY_USED_AUTH_TYPE);
			final int intAuthType = cursor.getInt(authtypeIndex);
			// Maps the stored ordinal back by index. A value outside the range of
			// AuthType.values() throws ArrayIndexOutOfBoundsException.
			type = AuthType.values()[intAuthType];
			break;
		}
		cursor.close();
		
		return type;
	}
	
	/**
	 * Writes the ordinal to every row with this gateway. When no row matches, nothing changes and
	 * nothing is logged.
	 */
	public void refreshGatewayUsedAuthType(String gateway, AuthType authType)
	{
		ContentValues updateValues = new ContentValues();
		updateValues.put(VsgDataSource.KEY_USED_AUTH_TYPE, authType.ordinal());
		mDatabase.update(SERVER_TABLE, updateValues, 
				VsgDataSource.KEY_GATEWAY + "=?", new String[]{String.valueOf(gateway)});
		
	}
	
	/**
	 * A user is keyed by the pair of username and gateway, so the same name under two gateways
	 * makes two separate rows.
	 */
	public void refreshUserInfoRecord(UserInfo user)
	{
		if(checkIfExistedRecord(USER_TABLE, 
				VsgDataSource.KEY_USERNAME + "=? and " + VsgDataSource.KEY_ASSOCIATE_WITH_GATEWAY + "=?",
				new String[]{String.valueOf(user.mUsername), String.valueOf(user.mAssociatedGateway)}))
			updateUserTable(user);
		else
			addItemToUserTable(user);
	}
	
	/**
	 * Writes the password only when remember is on; otherwise it stores the empty string, so an
	 * earlier saved password is wiped.
	 */
	private void updateUserTable(UserInfo user)
	{
		ContentValues updateValues = new ContentValues();
		if(user.mRemeberPassword)
			updateValues.put(VsgDataSource.KEY_PASSWORD, user.mPassword);
		else
			updateValues.put(VsgDataSource.KEY_PASSWORD, "");
		// SQLite keeps the booleans as integers 1 and 0, which getUserInfoByDescendingTime turns
		// back into booleans.
		updateValues.put(VsgDataSource.KEY_REMEMBER_PASSWORD, user.mRemeberPassword);
		updateValues.put(VsgDataSource.KEY_AUTO_LOGIN, user.mAutomaticLogin);
		updateValues.put(VsgDataSource.KEY_TIME, (new SimpleDateFormat(VsgDataSource.DATABASE_TIME_FORMAT)).format(new Date()));
		
		// The where clause lists gateway before username, and the argument array must follow the
		// same order.
		int affectNum = mDatabase.update(USER_TABLE, updateValues, 
				VsgDataSource.KEY_ASSOCIATE_WITH_GATEWAY + "=? and " + VsgDataSource.KEY_USERNAME + "=?",
				new String[]{String.valueOf(user.mAssociatedGateway), String.valueOf(user.mUsername)});
		
		if(affectNum <= 0)
			Log.e("TrustAccess", LOG_RREFIX + "Failed to update user table!");
	}
	
	/**
	 * Counts only this gateway's users, so each gateway can hold up to five, however many gateways
	 * there are.
	 */
	private void addItemToUserTable(UserInfo user)
	{
		final long recordCount = DatabaseUtils.queryNumEntries(mDatabase, USER_TABLE,
				VsgDataSource.KEY_ASSOCIATE_WITH_GATEWAY + "=?", new String[]{String.valueOf(user.mAssociatedGateway)});
		if(recordCount >= MAX_RECORD)
		{
			//delete the oldest item of the user's gateway
			String gateway = user.mAssociatedGateway;
			// If eviction fails, the method returns before inserting, so this gateway's user count
			// never grows past the limit.
			if(deleteTableOldRecord(USER_TABLE, gateway) == false)
			{
				Log.e("TrustAccess", LOG_RREFIX + "Insert new data failed");
				return;
			}
		}

		ContentValues values = new ContentValues();
		values.put(VsgDataSource.KEY_ASSOCIATE_WITH_GATEWAY, user.mAssociatedGateway);
		values.put(VsgDataSource.KEY_USERNAME, user.mUsername);
		// Same rule as updateUserTable: only a remembered password is stored, and otherwise the
		// empty string.
		if(user.mRemeberPassword)
			values.put(VsgDataSource.KEY_PASSWORD, user.mPassword);
		else
			values.put(VsgDataSource.KEY_PASSWORD, "");
		values.put(VsgDataSource.KEY_REMEMBER_PASSWORD, user.mRemeberPassword);
		values.put(VsgDataSource.KEY_AUTO_LOGIN, user.mAutomaticLogin);
		values.put(VsgDataSource.KEY_TIME, (new SimpleDateFormat(VsgDataSource.DATABASE_TIME_FORMAT)).format(new Date()));
		
		insertTable(USER_TABLE, values);
	}
	
	/**
	 * A null or empty name or subject is logged and ignored. A null type throws on ordinal(). A
	 * null certPassword breaks the NOT NULL column, so insert returns -1 and the failure is only
	 * logged.
	 */
	public void addItemToCertTable(String certName, String subject, CertType type, String certPassword)
	{
		//Argument parameter check
		if(certName == null || certName.length() == 0
				|| subject == null || subject.length() == 0)
		{
			Log.e("TrustAccess", LOG_RREFIX + "addItemToCertTable's parameter is error");
			return;
		}
		
		ContentValues values = new ContentValues();
		values.put(VsgDataSource.KEY_CERT_NAME, certName);
		values.put(VsgDataSource.KEY_CERT_SUBJECT, subject);
		values.put(VsgDataSource.KEY_CERT_TYPE, type.ordinal());
		values.put(VsgDataSource.KEY_CERT_PASSWORD, certPassword);
		
		insertTable(CERT_TABLE, values);
	}
	
	//use openDatabase SQLiteDatabase for upgrade
	public void addItemToCertTable(SQLiteDatabase database, String certName, String subject, CertType type, String certPassword)
	{
		//Argument parameter check
		if(certName == null || certName.length() == 0
				|| subject == null || subject.length() == 0)
		{
			Log.e("TrustAccess", LOG_RREFIX + "addItemToCertTable's parameter is error");
			return;
		}
		// Writes through the handle it is given instead of mDatabase, so it does not depend on
		// open; the checks and columns match the other overload.
		ContentValues values = new ContentValues();
		values.put(VsgDataSource.KEY_CERT_NAME, certName);
		values.put(VsgDataSource.KEY_CERT_SUBJECT, subject);
		values.put(VsgDataSource.KEY_CERT_TYPE, type.ordinal());
		values.put(VsgDataSource.KEY_CERT_PASSWORD, certPassword);
		
		insertTable(database, CERT_TABLE, values);
	}

	/**
	 * Returns every certificate row in table order, without sorting. The loop starts at the first
	 * row and stops after the last, so an empty table gives an empty list.
	 */
	public ArrayList<CertInfo> getAllCerts()
	{
		ArrayList<CertInfo> certList = new ArrayList<CertInfo>();
		String[] allColums = {KEY_ID, KEY_CERT_NAME, KEY_CERT_SUBJECT, KEY_CERT_TYPE, KEY_CERT_PASSWORD};
		
		Cursor cursor = mDatabase.query(CERT_TABLE, allColums, null, null, null, null, null);
		
		cursor.moveToFirst();
		while(cursor.isAfterLast() == false)
		{
			final int nameIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_NAME);
			final int subjectIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_SUBJECT);
			final int typeIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_TYPE);
			final int passwordIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_PASSWORD);
			
			final String name = cursor.getString(nameIndex);
			final String subject = cursor.getString(subjectIndex);
			// The stored number must be a valid CertType ordinal; this holds as long as the enum
			// keeps the order it had when the rows were written.
			final CertType type = CertType.values()[cursor.getInt(typeIndex)];
			final String password = cursor.getString(passwordIndex);
			
			certList.add(new CertInfo(name, subject, type, password));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return certList;
	}
	
	public ArrayList<CertInfo> getLocalCerts()
	{
		ArrayList<CertInfo> certList = new ArrayList<CertInfo>();
		String[] allColums = {KEY_ID, KEY_CERT_NAME, KEY_CERT_SUBJECT, KEY_CERT_TYPE, KEY_CERT_PASSWORD};
		// The ordinals are concatenated into the SQL as numbers, so no selection arguments are
		// needed; only the two local kinds match.
		String selection = VsgDataSource.KEY_CERT_TYPE + "=" + CertType.LOCAL_RSA.ordinal() + " or "
				+  VsgDataSource.KEY_CERT_TYPE + "=" + CertType.LOCAL_SM2.ordinal();
		
		Cursor cursor = mDatabase.query(CERT_TABLE, allColums, selection, null, null, null, null);
		
		cursor.moveToFirst();
		while(cursor.isAfterLast() == false)
		{
			final int nameIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_NAME);
			final int subjectIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_SUBJECT);
			final int typeIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_TYPE);
			final int passwordIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_PASSWORD);
			
			final String name = cursor.getString(nameIndex);
			final String subject = cursor.getString(subjectIndex);
			final CertType type = CertType.values()[cursor.getInt(typeIndex)];
			final String password = cursor.getString(passwordIndex);
			
			certList.add(new CertInfo(name, subject, type, password));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return certList;
	}
	
	public ArrayList<CertInfo> getExternalCerts()
	{
		ArrayList<CertInfo> certList = new ArrayList<CertInfo>();
		String[] allColums = {KEY_ID, KEY_CERT_NAME, KEY_CERT_SUBJECT, KEY_CERT_TYPE, KEY_CERT_PASSWORD};
		// Matches the four external kinds, the same set that deleteExternalCerts removes.
		String selection = VsgDataSource.KEY_CERT_TYPE + "=" + CertType.EXTERNAL_RSA_SIGN.ordinal() + " or "
							+  VsgDataSource.KEY_CERT_TYPE + "=" + CertType.EXTERNAL_RSA_ENC.ordinal()  + " or " 
							+  VsgDataSource.KEY_CERT_TYPE + "=" + CertType.EXTERNAL_SM2_SIGN.ordinal() + " or "
							+  VsgDataSource.KEY_CERT_TYPE + "=" + CertType.EXTERNAL_SM2_ENC.ordinal();
		Cursor cursor = mDatabase.query(CERT_TABLE, allColums, selection, null, null, null, null);
		
		cursor.moveToFirst();
		while(cursor.isAfterLast() == false)
		{
			final int nameIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_NAME);
			final int subjectIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_SUBJECT);
			final int typeIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_TYPE);
			final int passwordIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_PASSWORD);
			
			final String name = cursor.getString(nameIndex);
			final String subject = cursor.getString(subjectIndex);
			final CertType type = CertType.values()[cursor.getInt(typeIndex)];
			final String password = cursor.getString(passwordIndex);
			
			certList.add(new CertInfo(name, subject, type, password));
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return certList;
	}
	
	/**
	 * The break reads only the first row. With an empty table, the default CertUseInfo is
	 * returned, with a null type and null names.
	 */
	public CertUseInfo getCertUseInfo()
	{
		CertUseInfo certInfo = new CertUseInfo();
		String[] allColums = {KEY_CERT_TYPE, KEY_CERT_NAME_1, KEY_CERT_NAME_2, KEY_AUTO_LOGIN};
		
		Cursor cursor = mDatabase.query(CERT_USE_TABLE, allColums, null, null, null, null, null);
		
		cursor.moveToFirst();
		while(cursor.isAfterLast() == false)
		{
			final int typeIndex = cursor.getColumnIndex(VsgDataSource.KEY_CERT_TYPE);
			final int certName1Index = cursor.getColumnIndex(VsgDataSource.KEY_CERT_NAME_1);
			final int certName2Index = cursor.getColumnIndex(VsgDataSource.KEY_CERT_NAME_2);
			final int autoLoginIndex = cursor.getColumnIndex(VsgDataSource.KEY_AUTO_LOGIN);
			
			final int typeValue = cursor.getInt(typeIndex);
			certInfo.mUseType = CertType.values()[typeValue];
			certInfo.mCertName1 = cursor.getString(certName1Index);
			certInfo.mCertName2 = cursor.getString(certName2Index);
			final int intAutoLogin = cursor.getInt(autoLoginIndex);
			certInfo.mIsAutoLogin = (intAutoLogin != 0);
			break;
		}
		
		cursor.close();
		
		return certInfo;
	}
	
	private void clearCertUseTable()
	{
		// A null where clause deletes every row in the table.
		mDatabase.delete(CERT_USE_TABLE, null, null);
	}
	
	/**
	 * Clears the table and then inserts, which keeps it at one row. If the insert fails, the table
	 * stays empty and getCertUseInfo returns defaults.
	 */
	public void updateCertUseTable(CertType type, String certName1, String certName2, boolean isAutoLogin)
	{
		clearCertUseTable();
		ContentValues values = new ContentValues();
		
		values.put(VsgDataSource.KEY_CERT_TYPE, type.ordinal());
		values.put(VsgDataSource.KEY_CERT_NAME_1, certName1);
		values.put(VsgDataSource.KEY_CERT_NAME_2, certName2);
		values.put(VsgDataSource.KEY_AUTO_LOGIN, isAutoLogin);
		
		insertTable(CERT_USE_TABLE, values);
	}
	
	public void deleteLocalCert(CertInfo certInfo)
	{
		// Matches both the file name and the type, so a certificate with the same name under
		// another type is kept.
		mDatabase.delete(VsgDataSource.CERT_TABLE, VsgDataSource.KEY_CERT_NAME + "=? and " +
				VsgDataSource.KEY_CERT_TYPE + "=" + certInfo.getCertType().ordinal(),
				new String[]{String.valueOf(certInfo.getFileName())});
	}

	public void deleteExternalCerts()
	{
		// Removes every row whose type is one of the four external kinds; local certificates stay.
		String whereCase = VsgDataSource.KEY_CERT_TYPE + "=" + CertType.EXTERNAL_RSA_SIGN.ordinal() + " or "
				+  VsgDataSource.KEY_CERT_TYPE + "=" + CertType.EXTERNAL_RSA_ENC.ordinal()  + " or " 
				+  VsgDataSource.KEY_CERT_TYPE + "=" + CertType.EXTERNAL_SM2_ENC.ordinal() + " or " 
				+  VsgDataSource.KEY_CERT_TYPE + "=" + CertType.EXTERNAL_SM2_SIGN.ordinal();
		
		mDatabase.delete(VsgDataSource.CERT_TABLE, whereCase, null);
	}
	
	/**
	 * Fetches only the name column because only the row count matters. The method returns true
	 * when at least one row has this name under this exact type.
	 */
	public boolean isExistedCert(String certName, CertType type)
	{
		final String[] columns = new String[]{KEY_CERT_NAME};
		final String selection = VsgDataSource.KEY_CERT_NAME + "=? and " + 
								 VsgDataSource.KEY_CERT_TYPE + "=" + type.ordinal();
		final Cursor cursor = mDatabase.query(CERT_TABLE, columns, selection, new String[]{String.valueOf(certName)}, null, null, null);
		
		if(cursor.getCount() != 0)
		{
			cursor.close();
			return true;
		}
		
		cursor.close();
		return false;
	}
	
	private void insertTable(String tableName, ContentValues values)
	{
		// insert returns -1 on failure instead of throwing, so the outcome is only logged and the
		// caller learns nothing of it.
		long insertedId = mDatabase.insert(tableName, null, values);
		
		if(insertedId == -1)
			Log.e("TrustAccess", LOG_RREFIX + "Faied to update " + tableName + " table!");
		else
			LogManager.writeDebugLog(LOG_RREFIX + "Update " + tableName + " table successfully!" + "(id=" + insertedId + ")");
	}
	
	//use openDatabase SQLiteDatabase for upgrade
	private void insertTable(SQLiteDatabase database, String tableName, ContentValues values)
	{
		// Same as the other overload, but it writes through the given handle instead of mDatabase.
		long insertedId = database.insert(tableName, null, values);
		
		if(insertedId == -1)
			Log.e("TrustAccess", LOG_RREFIX + "Faied to update " + tableName + " table!");
		else
			LogManager.writeDebugLog(LOG_RREFIX + "Update " + tableName + " table successfully!" + "(id=" + insertedId + ")");
	}
	
	/**
	 * Reports whether any row has columnName equal to the key. String.valueOf turns a null key
	 * into the text "null", which is then matched as text.
	 */
	private boolean checkIfExistedRecord(String tableName, String columnName, String serachKey)
	{
		final String[] columns = new String[]{columnName};
		final String selection = columnName + "=?";
		final Cursor cursor = mDatabase.query(tableName, columns, selection, new String[]{String.valueOf(serachKey)}, null, null, null);
		
		if(cursor.getCount() != 0)
		{
			cursor.close();
			return true;
		}
		
		cursor.close();
		return false;
	}
	
	/**
	 * Passing null for the columns fetches all of them. searchSQL must hold one ? for each entry
	 * in searchArgs.
	 */
	private boolean checkIfExistedRecord(String tableName, String searchSQL, String[] searchArgs)
	{
		final Cursor cursor = mDatabase.query(tableName, null, searchSQL, searchArgs, null, null, null);
		
		if(cursor.getCount() != 0)
		{
			cursor.close();
			return true;
		}
		
		cursor.close();
		return false;
	}
	
	private long getTableRecordCount(String tableName)
	{
		// Counts every row with count(*). The try-with-resources block closes the compiled
		// statement even if the query throws.
		String sql = "SELECT count(*) from " + tableName;
    	try (SQLiteStatement statement = mDatabase.compileStatement(sql)) {
    		return statement.simpleQueryForLong();
    	}
	}
	
	/**
	 * Returns false only when a row was found but none was deleted. An empty table or an unmatched
	 * gateway returns true, so the caller still inserts.
	 */
	private boolean deleteTableOldRecord(String tableName, String param)
	{
		//get time min record id, using param for concrete table
		final int minId = getMostOldRecordId(tableName, param);
		if(minId != -1) //if the minId == -1 means no record is stored in table 
		{
			// minId is concatenated as a number, so the where clause needs no arguments.
			int ret = mDatabase.delete(tableName, KEY_ID + " = " + minId, null);
			if(ret <= 0) //failed to delete items
			{
				Log.e("TrustAccess", LOG_RREFIX + "Failed to delete old data!");
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Base for objects that are sorted by their stored time. mTime holds the use_time text and is
	 * null on objects built for writing.
	 */
	private class ContainTime
	{
		private String mTime;
		
		private ContainTime(String time) {
			mTime = time;
		}
	}
	
	/**
	 * Pairs a row id with its time, so sorting can pick the oldest or newest id.
	 */
	private class IdAndTime extends ContainTime
	{
		private int mId;
		
		private IdAndTime(int id,String time) {
			super(time);
			mId = id;
		}
	}
	
	/**
	 * Orders rows by parsed use_time. Ascending puts earlier times first; descending puts later
	 * times first.
	 */
	private class ComparatorTime implements Comparator<ContainTime>
	{
		boolean mIsAscending = true;
		
		public ComparatorTime(boolean isAscending) {
			this.mIsAscending = isAscending;
		}
		
		@Override
		public int compare(ContainTime leftClassTime, ContainTime rightClassTime) {
			long diff = 0;
			
			// Each compare builds its own formatter, since a SimpleDateFormat instance is not
			// thread-safe.
			SimpleDateFormat dateFormat = new SimpleDateFormat(DATABASE_TIME_FORMAT);

			try {
				Date leftTime = dateFormat.parse(leftClassTime.mTime);
				Date rightTime = dateFormat.parse(rightClassTime.mTime);
				diff = leftTime.getTime() - rightTime.getTime();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			if(mIsAscending)
			{
				if(diff < 0)
					return -1;
				else if(diff > 0)
					return 1;
				else
					return 0;
			}
			else
			{
				// In descending order, a positive diff means the left time is later, so left sorts
				// first. Example: left 12:00:10 and right 12:00:00 give a diff of 10000 ms, and
				// the method returns -1.
				if(diff > 0)
					return -1;
				else if(diff < 0)
					return 1;
				else
					return 0;
			}
		}
	}
	
	/**
	 * Loads id and time for the rows, sorts them with the comparator and returns the id at index
	 * 0: the oldest with ascending order, the newest with descending. Returns -1 when no rows
	 * match.
	 */
	private int getMostNewOrOldRecord(String tableName, String param, ComparatorTime comparator)
	{
		String[] allColums = {KEY_ID, KEY_TIME};		
		String selection = null;
		String[] selectionArgs = null;
		// Only the user table is filtered by param, one gateway's users; for any other table param
		// is ignored.
		if(tableName.equals(VsgDataSource.USER_TABLE))
		{
			selection = VsgDataSource.KEY_ASSOCIATE_WITH_GATEWAY + "=?";
			selectionArgs = new String[]{String.valueOf(param)};
		}
		
		Cursor cursor = mDatabase.query(tableName, allColums, selection, selectionArgs, null, null, null);
		final int count = cursor.getCount();
		
		if(count == 0) //no items in table
		{
			cursor.close();
			return -1;
		}
		
		IdAndTime[] items = null;
		ArrayList<IdAndTime> list = new ArrayList<IdAndTime>();
		
		cursor.moveToFirst();
		while(cursor.isAfterLast() == false)
		{
			final int idIndex = cursor.getColumnIndex(VsgDataSource.KEY_ID);
			final int timeIndex = cursor.getColumnIndex(VsgDataSource.KEY_TIME);
			
			final int id = cursor.getInt(idIndex);
			final String time = cursor.getString(timeIndex);
			
			IdAndTime item = new IdAndTime(id, time);
			list.add(item);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		items = new IdAndTime[list.size()];
		list.toArray(items);
		
		// Arrays.sort on objects is stable, so among rows with equal times the one that came first
		// from the cursor stays first.
		if(count != 1)
		{
			Arrays.sort(items, comparator);
		}
		
		return items[0].mId;
	}
	
	private int getMostOldRecordId(String tableName, String gateway)
	{
		// Ascending order puts the earliest use_time at index 0, and deleteTableOldRecord deletes
		// that row.
		return getMostNewOrOldRecord(tableName, gateway, new ComparatorTime(true));
	}
	
	private int getMostNewRecordId(String tableName, String gateway)
	{
		// Descending order puts the latest use_time at index 0.
		return getMostNewOrOldRecord(tableName, gateway, new ComparatorTime(false));
	}
	
	/**
	 * Returns null when no user matches. If several rows match, the loop runs to the end and keeps
	 * the last row's password.
	 */
	private String getPassword(String gateway, String username)
	{
		String[] allColums = {KEY_PASSWORD};
		String selection = VsgDataSource.KEY_ASSOCIATE_WITH_GATEWAY + "=? and "
				+ VsgDataSource.KEY_USERNAME + "=?";
		
		Cursor cursor = mDatabase.query(USER_TABLE, allColums, selection,
				new String[]{String.valueOf(gateway), String.valueOf(username)}, null, null, null);
		final int count = cursor.getCount();
		
		if(count == 0) //no matching user
		{
			cursor.close();
			return null;
		}
		
		String password = null;
		
		cursor.moveToFirst();
		while(cursor.isAfterLast() == false)
		{
			final int passwordIndex = cursor.getColumnIndex(VsgDataSource.KEY_PASSWORD);
			password = cursor.getString(passwordIndex);
			cursor.moveToNext();
		}
		
		cursor.close();
		
		return password;
	}
	
	/**
	 * Changes a password only when a non-empty one is already stored, so a user saved without
	 * remembering keeps the empty string.
	 */
	public void modifyPassword(String gateway, String username, String password)
	{
		String originPassword = getPassword(gateway, username);
		if(originPassword == null || originPassword.isEmpty())
		{
			return;
		}
		
		ContentValues updateValues = new ContentValues();
		updateValues.put(VsgDataSource.KEY_PASSWORD, password);
		
		int affectNum = mDatabase.update(USER_TABLE, updateValues, 
				VsgDataSource.KEY_ASSOCIATE_WITH_GATEWAY + "=? and " + VsgDataSource.KEY_USERNAME + "=?",
				new String[]{String.valueOf(gateway), String.valueOf(username)});
		if(affectNum <= 0)
			Log.e("TrustAccess", LOG_RREFIX + "Failed to update user table for modify password!");
	}
	
	/**
	 * Deletes the gateway's users and then its server row; both deletes match the exact gateway
	 * text.
	 */
	public void deleteGatewayInfo(String gateway)
	{
		mDatabase.delete(VsgDataSource.USER_TABLE, VsgDataSource.KEY_ASSOCIATE_WITH_GATEWAY + "=?", new String[]{String.valueOf(gateway)});
		mDatabase.delete(VsgDataSource.SERVER_TABLE, VsgDataSource.KEY_GATEWAY + "=?", new String[]{String.valueOf(gateway)});
	}
	
	/**
	 * Removes the rows that match this gateway and username pair; when none match, nothing
	 * changes.
	 */
	public void deleteUserInfo(String gateway, String username)
	{
		mDatabase.delete(VsgDataSource.USER_TABLE, VsgDataSource.KEY_ASSOCIATE_WITH_GATEWAY + "=? and "  + 
				VsgDataSource.KEY_USERNAME + "=?", new String[]{String.valueOf(gateway), String.valueOf(username)});
	}
}
