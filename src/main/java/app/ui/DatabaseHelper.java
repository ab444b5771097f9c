/*
 * Keeps one process-wide SQLite database for the app's chat messages, orders, status events,
 * driver card records and users, and wraps a few read and write calls around it. Getting the
 * single instance opens the database through the nested open helper. On a fresh install that
 * helper builds every table; on an older install it steps the schema forward one version at a
 * time. The opened database and helper sit in static fields that every accessor reads, and each
 * accessor returns false or null instead of touching the database when opening failed. isRowExists
 * serves the upgrade steps by probing whether a column is present.
 */
package app.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class DatabaseHelper {
	/**
	 * Shared by every method below. It stays null when the constructor failed to open the
	 * database, which each accessor checks before use.
	 */
	public static SQLiteDatabase database;
	public static DbHelper helper = null;

	/**
	 * The JVM initializes this holder, and so builds the single instance and opens the database,
	 * only on the first getInstance call. Class initialization runs that once even when several
	 * threads call at the same time.
	 */
	public static final class InstanceHolder {
		public static final DatabaseHelper instance = new DatabaseHelper();
	}

	public static DatabaseHelper getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * Opening a writable database may create or upgrade the whole schema right here, so the first
	 * caller pays that cost. Any failure is logged and leaves database null rather than throwing.
	 */
	public DatabaseHelper() {
		try {
			helper = new DbHelper();
			database = helper.getWritableDatabase();
		} catch (Exception e) {
			LogFiles.logMessage("(Database:constructor) ", e);
		}
	}

	public static final class DbHelper extends SQLiteOpenHelper {
		public DbHelper() {
			// When this version number rises, the platform calls onUpgrade for the gap. A new case
			// there plus the same change in onCreate keep fresh and upgraded installs on one
			// schema.
			super(AtraxKT.appContext, "messages.db", null, 27);
		}

		/**
		 * Shared by onCreate and by upgrade steps 12, 13 and 14, which drop both driver card
		 * tables first. Plain CREATE TABLE fails if either table still exists.
		 */
		public void createDriverCardTables(SQLiteDatabase db) {
			if (db == null) return;
			String sql = "CREATE TABLE driverCardEvents(_id INTEGER PRIMARY KEY, " +
					"id TEXT, timestamp INTEGER, name TEXT, start INTEGER, stop INTEGER, " +
					"message_id TEXT, exe_status INTEGER, account TEXT )";
			db.execSQL(sql);
			sql = "CREATE TABLE driverCardHistory(_id INTEGER PRIMARY KEY, " +
					"id TEXT, timestamp INTEGER, name TEXT, start INTEGER, stop INTEGER, " +
					"exe_status INTEGER, account TEXT, translable INTEGER )";
			db.execSQL(sql);
		}

		/**
		 * Runs only on a database with no schema yet and builds the latest layout directly, so
		 * none of the upgrade steps run after it. A column added here needs a matching upgrade
		 * step for existing installs.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			String sql;
			if (db != null) {
				sql = "CREATE TABLE chatMsgs(_id INTEGER PRIMARY KEY, timestamp INTEGER, receiver_timestamp INTEGER, direction INTEGER, status INTEGER, sender TEXT, senderId TEXT, recipientId TEXT, srcLanguage TEXT, body TEXT, body_pl TEXT, body_en TEXT, body_cs TEXT, body_de TEXT, body_es TEXT, body_fr TEXT, body_ru TEXT, body_uk TEXT, additionalData TEXT, media_url TEXT, data_type INTEGER, media_mime_type TEXT, media_size INTEGER, raw_data BLOB, message_id TEXT, readed INTEGER)";
				db.execSQL(sql);
			}
			if (db != null) {
				sql = "CREATE TABLE orders(_id INTEGER PRIMARY KEY, " +
						"message_id TEXT, order_id TEXT, timestamp INTEGER, action_timestamp INTEGER, receiver_timestamp INTEGER, " +
						"no TEXT, name TEXT, stage INTEGER, stages INTEGER, exe_status INTEGER, rec_status INTEGER, " +
						"isStageRunning INTEGER, stageIndex INTEGER, " +
						"confirmIndex INTEGER, stepBack INTEGER DEFAULT - 1)";
				db.execSQL(sql);
			}
			if (db != null) {
				sql = "CREATE TABLE ordersFiles(_id INTEGER PRIMARY KEY, " +
						"order_id TEXT, file_id TEXT, media_url TEXT)";
				db.execSQL(sql);
			}
			if (db != null) {
				sql = "CREATE TABLE ordersV2(_id INTEGER PRIMARY KEY, " +
						"order_id TEXT, no TEXT, name TEXT, timestamp INTEGER, action_timestamp INTEGER, " +
						"exe_status INTEGER, status INTEGER, buttons INTEGER, " +
						"orderJSON TEXT, enteredData TEXT, read_status INTEGER DEFAULT 0)";
				db.execSQL(sql);
			}
			if (db != null) {
				sql = "CREATE TABLE ordersFilesV2(_id INTEGER PRIMARY KEY, " +
						"order_id TEXT, file_id TEXT, media_url TEXT)";
				db.execSQL(sql);
			}
			if (db != null) {
				sql = "CREATE TABLE statusesV2Events(_id INTEGER PRIMARY KEY, " +
						"id TEXT, timestamp INTEGER, name TEXT, start INTEGER, stop INTEGER, " +
						"message_id TEXT, exe_status INTEGER )";
				db.execSQL(sql);
				sql = "CREATE TABLE statusesV2History(_id INTEGER PRIMARY KEY, " +
						"id TEXT, timestamp INTEGER, name TEXT, start INTEGER, stop INTEGER, " +
						"exe_status INTEGER, enteredData TEXT )";
				db.execSQL(sql);
				sql = "CREATE TABLE statusesV2Waiting(_id INTEGER PRIMARY KEY, " +
						"id TEXT, timestamp INTEGER, body TEXT, type INTEGER )";
				db.execSQL(sql);
			}
			createDriverCardTables(db);
			if (db != null) {
				sql = "CREATE TABLE users(_id INTEGER PRIMARY KEY, " +
						"account TEXT, id TEXT)";
				db.execSQL(sql);
			}
		}

		/**
		 * Steps that recreate a table with DROP and CREATE discard its rows, while ALTER TABLE
		 * steps keep them. Each ALTER is guarded by isRowExists, so a column that is already
		 * present is not added twice and the step does not fail.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogFiles.logMessage("(Database:upgrade from:" +
					String.valueOf(oldVersion) + " to:" +
					String.valueOf(newVersion) + " ) ", null);
			String sql = "";
			// Apply every schema step between the old and the new version
			for (int i = oldVersion + 1; i <= newVersion; ++i) {
				// Each step either runs its statements at once or leaves its last statement in sql
				// for the shared execSQL after the switch. Resetting here keeps one step's
				// leftover from running again in the next step.
				sql = "";
				switch (i) {
					case 1:
					case 2:
					case 3:
						// Steps 1 to 3 share one rebuild, and the CREATE is left in sql to run
						// after the switch. Upgrading from 1 to 3 runs this twice, and DROP IF
						// EXISTS lets the second pass start clean.
						sql = "DROP TABLE IF EXISTS chatMsgs";
						db.execSQL(sql);
						sql = "CREATE TABLE chatMsgs(_id INTEGER PRIMARY KEY, timestamp INTEGER, receiver_timestamp INTEGER, direction INTEGER, status INTEGER, sender TEXT, senderId TEXT, recipientId TEXT, srcLanguage TEXT, body TEXT, body_pl TEXT, body_en TEXT, body_cs TEXT, body_de TEXT, body_es TEXT, body_fr TEXT, body_ru TEXT, body_uk TEXT, additionalData TEXT, media_url TEXT, data_type INTEGER, media_mime_type TEXT, media_size INTEGER, raw_data BLOB, message_id TEXT, readed INTEGER)";
						break;
					case 5:
						if (!isRowExists(db, "chatMsgs", "media_size")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN media_size INTEGER";
						}
						break;
					case 6:
						if (!isRowExists(db, "chatMsgs", "message_id")) {
							db.execSQL("ALTER TABLE chatMsgs ADD COLUMN message_id TEXT");
						}
						if (!isRowExists(db, "chatMsgs", "readed")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN readed INTEGER";
						}
						break;
					case 7:
					case 8:
					case 9:
						sql = "DROP TABLE IF EXISTS orders";
						db.execSQL(sql);
						sql = "CREATE TABLE orders(_id INTEGER PRIMARY KEY, " +
								"message_id TEXT, order_id TEXT, timestamp INTEGER, action_timestamp INTEGER, receiver_timestamp INTEGER, " +
								"no TEXT, name TEXT, stage INTEGER, stages INTEGER, exe_status INTEGER, rec_status INTEGER, " +
								"isStageRunning INTEGER, stageIndex INTEGER, " +
								"confirmIndex INTEGER, stepBack INTEGER DEFAULT - 1)";
						db.execSQL(sql);
						// Cleared because the CREATE already ran. Leaving it here would run it
						// again after the switch, which fails because the table exists.
						sql = "";
						break;
					case 10:
						if (db == null) {
							break;
						}
						sql = "CREATE TABLE ordersFiles(_id INTEGER PRIMARY KEY, " +
								"order_id TEXT, file_id TEXT, media_url TEXT)";
						db.execSQL(sql);
						sql = "";
						break;
					case 11:
						// When steps 7 to 9 ran in the same upgrade, orders already has message_id
						// as TEXT. The check then finds it, and no column is added.
						if (!isRowExists(db, "orders", "message_id")) {
							sql = "ALTER TABLE orders ADD COLUMN message_id INTEGER";
						}
						break;
					case 12:
						// Rebuilds ordersV2 and both statusesV2 event and history tables, and
						// creates ordersFilesV2 and statusesV2Waiting without dropping them first.
						// It then rebuilds the driver card tables, so rows in every dropped table
						// are lost.
						sql = "DROP TABLE IF EXISTS ordersV2";
						db.execSQL(sql);
						sql = "CREATE TABLE ordersV2(_id INTEGER PRIMARY KEY, " +
								"order_id TEXT, no TEXT, name TEXT, timestamp INTEGER, action_timestamp INTEGER, " +
								"exe_status INTEGER, status INTEGER, buttons INTEGER, " +
								"orderJSON TEXT, enteredData TEXT, read_status INTEGER DEFAULT 0)";
						db.execSQL(sql);
						sql = "CREATE TABLE ordersFilesV2(_id INTEGER PRIMARY KEY, " +
								"order_id TEXT, file_id TEXT, media_url TEXT)";
						db.execSQL(sql);
						sql = "DROP TABLE IF EXISTS statusesV2Events";
						db.execSQL(sql);
						sql = "DROP TABLE IF EXISTS statusesV2History";
						db.execSQL(sql);
						sql = "CREATE TABLE statusesV2Events(_id INTEGER PRIMARY KEY, " +
								"id TEXT, timestamp INTEGER, name TEXT, start INTEGER, stop INTEGER, " +
								"message_id TEXT, exe_status INTEGER )";
						db.execSQL(sql);
						sql = "CREATE TABLE statusesV2History(_id INTEGER PRIMARY KEY, " +
								"id TEXT, timestamp INTEGER, name TEXT, start INTEGER, stop INTEGER, " +
								"exe_status INTEGER, enteredData TEXT )";
						db.execSQL(sql);
						sql = "CREATE TABLE statusesV2Waiting(_id INTEGER PRIMARY KEY, " +
								"id TEXT, timestamp INTEGER, body TEXT, type INTEGER )";
						db.execSQL(sql);
						sql = "DROP TABLE IF EXISTS driverCardEvents";
						db.execSQL(sql);
						sql = "DROP TABLE IF EXISTS driverCardHistory";
						db.execSQL(sql);
						// Cleared before createDriverCardTables. Otherwise the shared execSQL
						// after the switch would rerun the last DROP and delete the
						// driverCardHistory table just created.
						sql = "";
						createDriverCardTables(db);
						break;
					case 13:
						sql = "DROP TABLE IF EXISTS driverCardEvents";
						db.execSQL(sql);
						sql = "DROP TABLE IF EXISTS driverCardHistory";
						db.execSQL(sql);
						sql = "";
						createDriverCardTables(db);
						break;
					case 14:
						if (!isRowExists(db, "ordersV2", "enteredData")) {
							db.execSQL("ALTER TABLE ordersV2 ADD COLUMN enteredData TEXT");
						}
						sql = "DROP TABLE IF EXISTS driverCardEvents";
						db.execSQL(sql);
						sql = "DROP TABLE IF EXISTS driverCardHistory";
						db.execSQL(sql);
						sql = "";
						createDriverCardTables(db);
						break;
					case 15:
						if (!isRowExists(db, "driverCardHistory", "translable")) {
							sql = "ALTER TABLE driverCardHistory ADD COLUMN translable INTEGER";
						}
						break;
					case 16:
					case 17:
						if (!isRowExists(db, "ordersV2", "read_status")) {
							sql = "ALTER TABLE ordersV2 ADD COLUMN read_status INTEGER DEFAULT 0";
						}
						break;
					case 18:
						// A missing account column, or a missing table, leads to a full rebuild
						// rather than an ALTER. That rebuild drops any driver card rows stored so
						// far.
						if (!isRowExists(db, "driverCardEvents", "account")) {
							sql = "DROP TABLE IF EXISTS driverCardEvents";
							db.execSQL(sql);
							sql = "CREATE TABLE driverCardEvents(_id INTEGER PRIMARY KEY, " +
									"id TEXT, timestamp INTEGER, name TEXT, start INTEGER, stop INTEGER, " +
									"message_id TEXT, exe_status INTEGER, account TEXT )";
							db.execSQL(sql);
						}
						if (!isRowExists(db, "driverCardHistory", "account")) {
							sql = "DROP TABLE IF EXISTS driverCardHistory";
							db.execSQL(sql);
							sql = "CREATE TABLE driverCardHistory(_id INTEGER PRIMARY KEY, " +
									"id TEXT, timestamp INTEGER, name TEXT, start INTEGER, stop INTEGER, " +
									"exe_status INTEGER, account TEXT, translable INTEGER )";
							db.execSQL(sql);
						}
						// Cleared because both rebuilds ran inline; a leftover CREATE would fail
						// after the switch.
						sql = "";
						break;
					case 19:
						if (!isRowExists(db, "chatMsgs", "senderId")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN senderId TEXT";
						}
						break;
					case 20:
					case 21:
						if (!isRowExists(db, "statusesV2History", "enteredData")) {
							sql = "ALTER TABLE statusesV2History ADD COLUMN enteredData TEXT";
						}
						break;
					case 22:
						if (db == null) {
							break;
						}
						sql = "CREATE TABLE users(_id INTEGER PRIMARY KEY, " +
								"account TEXT, id TEXT)";
						db.execSQL(sql);
						sql = "";
						break;
					case 23:
						if (!isRowExists(db, "chatMsgs", "recipientId")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN recipientId TEXT";
						}
						break;
					case 24:
						if (!isRowExists(db, "chatMsgs", "additionalData")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN additionalData TEXT";
						}
						break;
					case 25:
						if (!isRowExists(db, "chatMsgs", "srcLanguage")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN srcLanguage TEXT";
							db.execSQL(sql);
						}
						if (!isRowExists(db, "chatMsgs", "body_pl")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN body_pl TEXT";
							db.execSQL(sql);
						}
						if (!isRowExists(db, "chatMsgs", "body_en")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN body_en TEXT";
							db.execSQL(sql);
						}
						if (!isRowExists(db, "chatMsgs", "body_cs")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN body_cs TEXT";
							db.execSQL(sql);
						}
						if (!isRowExists(db, "chatMsgs", "body_de")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN body_de TEXT";
							db.execSQL(sql);
						}
						if (!isRowExists(db, "chatMsgs", "body_es")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN body_es TEXT";
							db.execSQL(sql);
						}
						if (!isRowExists(db, "chatMsgs", "body_fr")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN body_fr TEXT";
							db.execSQL(sql);
						}
						if (!isRowExists(db, "chatMsgs", "body_ru")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN body_ru TEXT";
							db.execSQL(sql);
						}
						// Reset before the last check. If body_uk already exists, sql would
						// otherwise still hold the body_ru ALTER just run, and the shared execSQL
						// would repeat it and fail on the duplicate column.
						sql = "";
						if (!isRowExists(db, "chatMsgs", "body_uk")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN body_uk TEXT";
						}
						break;
					case 26:
					case 27:
						// Steps 26 and 27 repeat checks from step 25. For example, upgrading from
						// 24 to 27, step 25 adds srcLanguage and the eight body columns. Steps 26
						// and 27 then find srcLanguage and body_pl present, leave sql empty and
						// run nothing.
						if (!isRowExists(db, "chatMsgs", "srcLanguage")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN srcLanguage TEXT";
							db.execSQL(sql);
						}
						sql = "";
						if (!isRowExists(db, "chatMsgs", "body_pl")) {
							sql = "ALTER TABLE chatMsgs ADD COLUMN body_pl TEXT";
						}
						break;
				}
				// Runs the one statement a step left behind. An empty string marks a step that
				// already ran everything or had nothing to add.
				if (!"".equals(sql)) {
					db.execSQL(sql);
				}
			}
		}
	}

	// Used to check whether a column exists: the query fails when it does not.
	public static boolean isRowExists(final SQLiteDatabase database, final String tableName, final String colName) {
		// The result is true whenever the query runs, even on an empty table, because EXISTS
		// always returns one row holding 0 or 1 and only the row count is tested. A missing table
		// also makes the query fail and gives false, and a null database is caught as
		// NullPointerException.
		boolean result = false;
		Cursor cursor = null;
		try {
			// Identifiers cannot be bound as query arguments, so they are formatted into the text.
			// Every caller shown passes literal names.
			String sql = String.format("SELECT EXISTS(SELECT 1 FROM %s WHERE %s NOT NULL)",
					tableName, colName);
			cursor = database.rawQuery(sql, null);
			result = cursor != null && cursor.moveToFirst() && cursor.getCount() > 0;
		} catch (SQLiteException | NullPointerException | IllegalStateException sqliteEx) {
			LogFiles.logMessage("(Database:isRowExists checking:IS NOT A BUG) ", sqliteEx);
		} finally {
			if (cursor != null) {
				// Closed in finally so the cursor is released even when moveToFirst throws.
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Returns true once insertOrThrow adds the row. A constraint or SQL error is caught as
	 * SQLException, of which SQLiteException is a subclass, and is logged. That gives false, the
	 * same result as when no database is open.
	 */
	public boolean insert(String table, ContentValues values) {
		if (database != null) {
			try {
				database.insertOrThrow(table, null, values);
				return true;
			} catch (final SQLException ex) {
				LogFiles.logMessage("(insert:" + table + ") ", ex);
			}
		}
		return false;
	}

	/**
	 * mesageId is passed as the whole WHERE clause with no arguments, so the caller supplies a
	 * complete condition, not a bare id. Returns true only if at least one chatMsgs row changed.
	 * Null or empty input, or no open database, returns false before any update, so an empty
	 * clause never updates every row.
	 */
	public boolean updateChatMsg(final ContentValues values, final String mesageId) {
		if (database != null && mesageId != null && !mesageId.isEmpty()) {
			try {
				if (database.update("chatMsgs", values, mesageId, null) > 0) {
					return true;
				}
			} catch (SQLException ex) {
				LogFiles.logMessage("(update:" + "chatMsgs" + ") ", ex);
			}
		}
		return false;
	}

	/**
	 * Returns null when no database is open; otherwise the caller owns the cursor and must close
	 * it. Unlike insert, errors raised by query are not caught here and reach the caller.
	 */
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = null;
		if (database == null) {
			return cursor;
		}

		cursor = database.query(table, columns, selection, selectionArgs, null, null, sortOrder);

		return cursor;
	}


	/**
	 * Returns null if the constructor never opened the database. Otherwise it asks the helper
	 * again, which hands back its open instance or reopens it if it was closed.
	 */
	public SQLiteDatabase getDatabase() {
		if (database == null) {
			return null;
		}
		SQLiteDatabase sqldb = helper.getWritableDatabase();
		return sqldb;
	}

	public boolean updateRows(final String table, final ContentValues values, final String whereClause, final String[] whereArgs) {

		// The order of the checks matters. A null database returns false before update is called,
		// and an empty whereClause returns false, so this method never updates a whole table.
		// whereClause must not be null, since isEmpty is called on it, and SQL errors from update
		// propagate to the caller.
		return (database != null && !whereClause.isEmpty() && database.update(table, values, whereClause, whereArgs) > 0);

	}
}
