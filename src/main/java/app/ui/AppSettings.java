/*
 * Holds user preferences, account details and session tokens as public mutable fields, and the
 * constructor fills in display defaults and fresh tachograph and permission objects.
 */
package app.ui;

public final class AppSettings implements Cloneable
{
   public boolean backlightOnTriggerMode;
   public String lastSelectedSenderId;
   public boolean vibrateInSilentMode,
                  showOrdersConfirmations, rodoAccepted, soundIntervalFormat2;
   public String soundNotification;
   public int soundNotificationInterval, soundNotificationRepeat;
   /**
    * Account and token strings start empty rather than null.
    */
   public String accountID = "", hash = "", login = "", pass = "", accessToken = "", refreshToken = "",
                 firstName = "", lastName = "", carPlateNo = "", driverID = "", hash2 = "";
   public String language, startScreen;
   public boolean nightModeAuto, nightMode_DayNight, advancedMenuMode;
   public int backlightTimeOffset;
   public TachoData tachoData;
   public FeatureFlags permissions;

   public final String withConfigSuffix( String baseKey )
   {
      // A null or empty key yields "" instead of a bare "_cfg"; for example "lang" becomes
      // "lang_cfg".
      return ( baseKey==null || baseKey.isEmpty() ) ?  "" : baseKey.concat("_cfg");
   }

   public AppSettings( String language )
   {
      // setup
      this.language = language;
      this.startScreen = "";
      this.nightModeAuto = false;
      this.nightMode_DayNight = true;
      this.advancedMenuMode = true;
      this.backlightTimeOffset = 0;
      this.tachoData = new TachoData();
      this.permissions = new FeatureFlags();
   }

   @Override public final Object clone() throws CloneNotSupportedException
   {
      // Object.clone copies fields shallowly, so a clone shares the same tachoData and permissions
      // instances with the original.
      return super.clone();
   }
}
