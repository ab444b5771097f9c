package app.ui;

/**
 * Only the first two methods return anything; the rest just act.
 */
public interface DriverSource
{
	Session getSecondarySession();
	DriverTask getDriverTask();
	void getActiveDriver();
	void remove();
	void refresh();
	void resetDrivers();
}
