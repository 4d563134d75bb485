/*
 * A single shared ORMLite helper over the app's SQLite database, which holds the Profile table.
 * getInstance creates it lazily, onCreate builds the table on a fresh install, onUpgrade migrates
 * older schemas column by column, and getProfileDao caches the data-access object for Profile
 * rows.
 */
package ru.dalrovel.ghost.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import util.log.Logger;

import java.sql.SQLException;

import ru.dalrovel.ghost.model.Profile;

public class DBHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Raising this number makes onUpgrade run with the stored version as oldVersion, so each
	 * increase needs a matching block there.
	 */
	private static final int DATABASE_VERSION = 8;
    private static final String DATABASE_NAME = "ghost.db";

	private static DBHelper instance = null;

	private Dao<Profile, Integer> profileDao = null;

	
	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	private void createTables(ConnectionSource connectionSource) {
		try {
			// A failure to create the table is logged and swallowed, so onCreate still returns
			// normally.
			TableUtils.createTable(connectionSource, Profile.class);
		} catch (SQLException e) {
			Logger.error(e);
		}

	}

	/**
	 * Synchronized so concurrent first calls build only one helper; later calls ignore the context
	 * argument.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DBHelper(context);
		}

		return instance;
	}

	/**
	 * Clearing the static instance and the cached DAO makes the next getInstance open a fresh
	 * helper instead of returning a closed one.
	 */
	public void close() {
		profileDao = null;
		instance = null;
		super.close();
	}
	
	

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		createTables(connectionSource);
	}


	/**
	 * Steps are cumulative and run in order; a version 4 database runs all four blocks. An
	 * SQLException stops the remaining steps and fails the upgrade, so the version is not recorded
	 * and the next open runs it again.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion) {
		try {
			if (oldVersion < 5) {
				// Databases older than version 5 lose all existing profiles before the isDefault
				// column is added.
				getProfileDao().deleteBuilder().delete();
				getProfileDao().executeRaw("ALTER TABLE `Profile` ADD COLUMN isDefault INTEGER DEFAULT 0;");
			}
			if (oldVersion < 6) {
				getProfileDao().executeRaw("ALTER TABLE `Profile` ADD COLUMN isHeaterAvailable INTEGER DEFAULT 0;");
			}
			if (oldVersion < 7) {
				getProfileDao().executeRaw("ALTER TABLE `Profile` ADD COLUMN softwareVersionString STRING;");
				getProfileDao().executeRaw("ALTER TABLE `Profile` ADD COLUMN loaderAndCBRBVersionString STRING;");
				getProfileDao().executeRaw("ALTER TABLE `Profile` ADD COLUMN stateSerialNumberString STRING;");
				getProfileDao().executeRaw("ALTER TABLE `Profile` ADD COLUMN candriverVersionString STRING;");
				getProfileDao().executeRaw("ALTER TABLE `Profile` ADD COLUMN labelAndpLineVersionString STRING;");
				getProfileDao().executeRaw("ALTER TABLE `Profile` ADD COLUMN shockSensorAnd_reserved_versionString STRING;");
				getProfileDao().executeRaw("ALTER TABLE `Profile` ADD COLUMN serialNum STRING;");
			}
			if (oldVersion < 8) {
				getProfileDao().executeRaw("ALTER TABLE `Profile` ADD COLUMN profileSavedState INTEGER DEFAULT 0;");
			}

		} catch (SQLException e) {
			Logger.error(e);
			throw new RuntimeException(e);
		}
	}


	public  Dao<Profile, Integer> getProfileDao() throws SQLException {
		// Built once on first use and reused until close resets it.
		if (profileDao == null)
			profileDao = getDao(Profile.class);

		return profileDao;
	}
}
