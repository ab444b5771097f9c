/*
 * Contract giving an OkHttp Response and CacheRequest, plus no-argument void operations whose
 * effect each implementation decides.
 */
package app.ui;

import okhttp3.Response;
import okhttp3.internal.cache.CacheRequest;

public interface DriverSource
{
	Response getSecondarySession();
	CacheRequest getDriverTask();
	void getActiveDriver();
	void remove();
	void refresh();
	void resetDrivers();
}
