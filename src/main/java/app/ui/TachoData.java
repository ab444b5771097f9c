/*
 * Mutable holder of tachograph driving, rest and work figures, driver name, activity and an x/y
 * pair, copyable through clone.
 */
package app.ui;

public final class TachoData implements Cloneable {
    public int     continuousDriving;
    public int     cumulativeDrivingTime;
    public int     currentActionCumulativeTime;
    public int     dayDriving;
    public int     dayRest;
    public int     dayStandBy;
    public int     dayWork;
    public int     extendedDrivingPeriodsLeft;
    public long    lastTransmission;
    public boolean loggedIn;
    public int     previousWeekDrivingTime;
    public int     remainingDrivingTime;
    public long    startWorkingDay;
    public int     thisWeekDrivingTime;
    public int     weeklyRest;
    public int     cumulativeRestBreak;
    /**
     * Starts false, so a fresh instance reports that no tachograph data is held.
     */
    public boolean haveTachoData = false;
    /**
     * The strings start empty rather than null.
     */
    public String  firstName     = "";
    public String  lastName      = "";
    public String  activity      = "";
    public String  weeklyRestStart = "";
    public double  x = 0;
    public double  y = 0;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
