/*
 * Holds server connection settings plus two AppSettings driver slots, with activeDriver choosing
 * which slot is active and which is standby. Each constructor starts from initDefaults. The
 * copying one then takes server fields from another config. loadGlobalConfig overrides some fields
 * from the "server_cfg" preferences, and saveGlobalConfig writes part of them back.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ServerConfig implements Cloneable
{
	public int activeDriver;
	public boolean privateAPN;
	public String serverAddress;
	public int port;
	// Set in server_cfg, these replace the translation tables' storage address the login picks
	// (to which "<lang>/translations.json" is added) and TranslateTask's address; null keeps the
	// code's own.
	public String translationsStorageAddress, translationServiceAddress;

	public AppSettings driver1, driver2;
	/**
	 * The copy constructor shares this object with its source, so setting online on either one is
	 * seen by both.
	 */
	public AtomicBoolean online = new AtomicBoolean();

	public int driversLoggedIn;
	public boolean autoStartAtBootCompleted;
	public boolean setFirewall;

	public int backlightTimeSystemBackup;

	public final void initDefaults(final String prefix)
	{
		activeDriver = 0;
		privateAPN = false;
		serverAddress = "https://gps-server.example";
		port = 8680;	

		driver1 = new AppSettings(prefix);		
		driver2 = new AppSettings(prefix);		

		backlightTimeSystemBackup = -1;
	}

	/**
	 * Driver slots and activeDriver are not copied: after initDefaults they stay fresh AppSettings
	 * and 0.
	 */
	public ServerConfig(final ServerConfig cfg, final String prefix)
	{
		initDefaults(prefix);

		privateAPN = cfg.privateAPN;
		serverAddress = cfg.serverAddress;
		port = cfg.port;
		translationsStorageAddress = cfg.translationsStorageAddress;
		translationServiceAddress = cfg.translationServiceAddress;

		driversLoggedIn = cfg.driversLoggedIn;
		autoStartAtBootCompleted = cfg.autoStartAtBootCompleted;
		setFirewall = cfg.setFirewall;

		online = cfg.online;
	}

	public ServerConfig(final String prefix)
	{
		initDefaults(prefix);
	}

	public final void loadGlobalConfig(final Context context)
	{
		// A null context leaves every field as it was; if a read throws, fields read before it
		// keep their loaded values.
		if(context != null)
		{
			try
			{
				final SharedPreferences prefs = context.getSharedPreferences("server_cfg", Context.MODE_PRIVATE);

				privateAPN = prefs.getBoolean("serverPrivateAPN", false);
				// Defaults match initDefaults except setFirewall, which becomes true when the key
				// is missing.
				setFirewall = prefs.getBoolean("setFirewall", true);
				serverAddress = prefs.getString("serverAddress", "https://gps-server.example");
				port = prefs.getInt("serverPort", 8680);
				translationsStorageAddress = prefs.getString("translationsStorageAddress", null);
				translationServiceAddress = prefs.getString("translationServiceAddress", null);
			}
			catch(final Exception e)
			{
				e.printStackTrace();
				e.toString();

				LogFiles.logMessage("(readGlobalServerCfg) error: ", e);
			}
		}
	}

	public final void saveGlobalConfig(final Context context)
	{
		if(context != null)
		{
			final SharedPreferences prefs = context.getSharedPreferences("server_cfg", Context.MODE_PRIVATE);
			final SharedPreferences.Editor editor = prefs.edit();

			// Only these four keys are written; the translation addresses are read from server_cfg
			// but not stored here.
			editor.putBoolean("setFirewall", this.setFirewall);
			editor.putBoolean("serverPrivateAPN", this.privateAPN);
			editor.putString("serverAddress", this.serverAddress);
			editor.putInt("serverPort", this.port);
			editor.apply();
		}
	}

	/**
	 * With activeDriver 0 this returns driver2 and getStandbyDriver returns driver1; with any
	 * other value, such as 1, the pair swaps.
	 */
	public final AppSettings getActiveDriver()
	{
		return activeDriver == 0 ? driver2 : driver1;
	}

	public final AppSettings getStandbyDriver()
	{
		return activeDriver == 0 ? driver1 : driver2;
	}

	/**
	 * Object.clone is shallow, so the clone shares driver1, driver2 and online with this instance.
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
