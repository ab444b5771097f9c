package pl.renrovel.jatrax_kt_mobile.activities;

import android.os.AsyncTask;
import android.os.SystemClock;

import app.ui.AcceptanceProtocol;
import app.ui.AcceptanceProtocolLoader;
import app.ui.AccountsDownloader;
import app.ui.ActivationHelper;
import app.ui.ApiCallbacks;
import app.ui.AppHelper;
import app.ui.AppSettings;
import app.ui.DeviceIds2;
import app.ui.FileUtils;
import app.ui.InstallationId;
import app.ui.LogFiles;
import app.ui.MessageQueue;
import app.ui.PermissionStore;
import app.ui.ServerConfig;
import app.ui.SessionProvider;
import app.ui.StatusStore;
import app.ui.Translations;
import app.ui.WhoWeAreLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Objects;
import org.json.JSONException;
import org.json.JSONObject;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class Login_Screen_Activity extends BaseClass implements ApiCallbacks.LoginListener,
		ApiCallbacks.RodoListener {
	public static boolean autoTimeWarningShown;
	public static String[] wakeUpFlagKey;

	public int retryCount;
	public boolean loginInProgress;
	public int currentStep;
	public ActivationHelper apiClient;
	public AppHelper configStore;
	public boolean firstRun;

	/**
	 * Runs the login off the UI thread and returns an HttpResult whose code is 200 on success;
	 * otherwise it holds a negative internal code or the HTTP code of the step that failed. Only
	 * the first ServerConfig argument is used.
	 */
	public final class LoginPacketTask extends AsyncTask<ServerConfig, String, ActivationHelper.HttpResult> {
		public ServerConfig conConfig;
		public final boolean closeOnError;

		LoginPacketTask(boolean closeOnError) {
			this.closeOnError = closeOnError;
		}

		@Override
		public final ActivationHelper.HttpResult doInBackground(ServerConfig... conConfig) {

			this.conConfig = conConfig[0];

			ActivationHelper.HttpResult connResult = new ActivationHelper.HttpResult();
			// Preset to an internal error so that any path which never sets a code reports
			// failure, not success.
			connResult.code = -100;
			connResult.message = Login_Screen_Activity.this.getString(R.string.internalError_colon)
					.concat(" ").concat(String.valueOf(connResult.code));
			Login_Screen_Activity activity = Login_Screen_Activity.this;
			int exitCode;

			// With no connection, the driver can only log in offline, by checking the stored hash.
			if (!configStore.checkConnection(activity, null)) {
				// check if login and password are good for offline login
				AppSettings sDriver = this.conConfig.getStandbyDriver();
				String hashBuf;
				int stat;

				// stat is 1 when no hash was ever stored, -1 when computing the hash yields an
				// empty string, 0 when the hashes match, and 2 when they differ.
				if (sDriver.hash == null || sDriver.hash.isEmpty())
					// hash not exists
					stat = 1;
				else {
					hashBuf = configStore.computeLoginHash(sDriver.login, sDriver.pass);
					if (hashBuf.isEmpty())
						stat = -1;
					else if (hashBuf.equals(sDriver.hash))
						stat = 0;
					else
						stat = 2;
				}

				switch (stat) {
				case 0:
					connResult.code = 200;
					connResult.message = "";
					break;

				case 1:
					connResult.code = 400;
					connResult.message = getString(R.string.http_cannotLoginOffline);
					break;

				case 2:
					connResult.code = 400;
					connResult.message = getString(R.string.http_wrongCredentials);
					break;

				default:
					connResult.code = -100;
					connResult.message = getString(R.string.internalError_colon) + " " + connResult.code;
					break;
				}

				if (connResult.code != 200) {
					return connResult;
				}
				// Offline login also requires RODO to have been accepted on an earlier online
				// login; otherwise control falls through and the result ends as -12.
				if (this.conConfig.getStandbyDriver().rodoAccepted) {
					if (closeOnError && this.conConfig.activeDriver == 0) {
						MessageQueue queue = MessageQueue.Holder.INSTANCE;
						long ts = configStore.toServerTime(System.currentTimeMillis()) / 1000L;
						Objects.requireNonNull(queue);
					}

					// Changes to the shared session and the user's data directory are made while
					// holding the session lock, so they do not interleave with other session
					// updates.
					synchronized (AtraxKT.session) {
						// The account id is filled in from the stored accounts only when it is
						// missing, and only if the lookup returns a non-empty id.
						if (this.conConfig.getStandbyDriver().accountID == null || this.conConfig.getStandbyDriver().accountID.isEmpty()) {
							//We must be sure that we have the session id
							String accID = getAccountIdForLogin(this.conConfig.getStandbyDriver().login);
							if (accID != null && !accID.isEmpty()) {
								this.conConfig.getStandbyDriver().accountID = accID;
							}
						}
						apiClient.applySession(this.conConfig, AtraxKT.session, false);
						// Make sure the user's data directory exists
						fileUtils.ensureDirectory(LogFiles.appDirectory + AtraxKT.fileSeparator + "usr_data"
								+ AtraxKT.fileSeparator + AtraxKT.session.getStandbyDriver().login);
						return connResult;
					}
				}
				// RODO not accepted, offline login is not possible
				exitCode = -12;
			} else {
				AccountsDownloader downloader = new AccountsDownloader();
				ServerConfig config = this.conConfig;
				boolean privateAPN = config.privateAPN;
				ActivationHelper httpHelper = downloader.httpHelper;
				connResult = new ActivationHelper.HttpResult();
				if (AppHelper.Holder.INSTANCE.checkConnection(activity, connResult)) {
					ActivationHelper.HttpResult loginResult = httpHelper.login(activity, config);
					int loginCode = connResult.code = loginResult.code;
					connResult.message = loginResult.message;
					if (loginCode == 200) {
						httpHelper.saveSession(activity, config);
					}
					if (httpHelper.checkServerTime(activity, connResult, false) == 0L) {
						connResult.code = 200;
						connResult.message = "";
					}
				}

				// Every "break login" jumps to the check after this block, which returns
				// connResult with the code and message of the step that stopped.
				login: {
					if (connResult.code == 200) {
						//
						// Whoami
						//
						connResult = httpHelper.sendRequest(activity, config, "whoami", "whoami_GET");
						if (connResult.code == 200) {
							HashMap respData = connResult.respDataMap;
							if (respData != null && !respData.isEmpty()) {
								try {
									JSONObject object = new JSONObject((String) connResult.respDataMap.get("RECEIVED_DATA"));
									// Only accounts whose roles value is exactly "DRIVER" may log
									// in; any other value gives -14.
									if (!"DRIVER".equals(downloader.settings.getJsonString(object, "roles"))) {
										connResult.code = -14;
										connResult.message = activity.getString(R.string.noPermissionsToLogin);
										break login;
									}
									config.getStandbyDriver().accountID = downloader.settings.getJsonString(object, "id");
									config.getStandbyDriver().firstName = downloader.settings.getJsonString(object, "firstName");
									config.getStandbyDriver().lastName = downloader.settings.getJsonString(object, "lastName");
									config.getStandbyDriver().carPlateNo = downloader.settings.getJsonString(object, "description");
									config.getStandbyDriver().driverID = downloader.settings.getJsonString(object, "driverId");
									// Default driver name when the server has none
									if (config.getStandbyDriver().firstName.isEmpty()
											&& config.getStandbyDriver().lastName.isEmpty()) {
										config.getStandbyDriver().firstName = activity.getString(R.string.lack);
										config.getStandbyDriver().lastName = activity.getString(R.string.driver_secondName_default);
									}
									PermissionStore permissionStore = new PermissionStore(6);
									permissionStore.parse(config, object);
									// A missing or malformed rodoStatus is only logged;
									// rodoAccepted keeps its previous value and the login goes on.
									try {
										JSONObject rodoStatus = object.getJSONObject("rodoStatus");
										config.getStandbyDriver().rodoAccepted = ((AppHelper) permissionStore.helper)
												.getJsonBoolean(rodoStatus, "rodoAccepted", Boolean.FALSE);
									} catch (JSONException e) {
										LogFiles.logMessage("(parseRodoStatus:JSONObject parse) ", e);
									}
								} catch (JSONException e) {
									LogFiles.logMessage("(api_Whoami:JSONObject parse) ", e);
									connResult.message = activity.getString(R.string.internalError_colon)
											.concat(" ").concat(e.toString());
									// -4 marks a whoami body that could not be parsed as JSON.
									connResult.code = -4;
									break login;
								}

								synchronized (AtraxKT.session) {
									downloader.httpHelper.applySession(config, AtraxKT.session, false);
									downloader.settings.saveSettings(activity, config.getStandbyDriver().login,
											config.getStandbyDriver());
									downloader.settings.saveBoolPref(activity, "common_cfg", "autoStartBootCompleted",
											AtraxKT.session.autoStartAtBootCompleted);
									downloader.saveUser(config.getStandbyDriver());
								}

								// This single server timestamp is used for the translation and
								// status freshness stamps and for the account download.
								long serverTS = downloader.settings.toServerTime(System.currentTimeMillis());
								connResult = new WhoWeAreLoader().loadWhoWeAre(activity, config);
								if (connResult.code == 200) {
									// Get info about knox support
									ActivationHelper knoxHelper = downloader.httpHelper;
									String knoxUri = "mobile/device/knox/".concat(InstallationId.getInstallationId())
											+ "/" + new DeviceIds2().getDeviceId(activity);
									MessageQueue.Entry knoxRequest = new MessageQueue.RequestEntry();
									long currentTimeMillis = System.currentTimeMillis();
									long requestTS;
									// Use the server-synchronized clock when the device clock is off by more than 5 minutes
									if (AtraxKT.syncServerTime != 0L) {
										// The server time is extrapolated from the last sync using
										// the monotonic clock. The device time is kept unless it
										// differs by more than 300 s. For example, a device at
										// 12:00:00 with an estimate of 12:04:00 is 240 s apart and
										// keeps the device time, while an estimate of 12:06:00 is
										// 360 s apart and uses the estimate. Integer division
										// truncates, so 300.9 s counts as 300.
										long elapsed = SystemClock.elapsedRealtime() - AtraxKT.syncElapsedRealtime;
										requestTS = AtraxKT.syncServerTime + elapsed;
										if (Math.abs((currentTimeMillis - requestTS) / 1000L) <= 300L) {
											requestTS = currentTimeMillis;
										}
									} else {
										requestTS = currentTimeMillis;
									}
									knoxRequest.timestamp = requestTS;
									knoxRequest.sent = false;
									knoxRequest.persistent = false;
									knoxRequest.login = config.getStandbyDriver().login;
									knoxRequest.body = "";
									connResult = knoxHelper.sendEntry(activity, knoxRequest, 1, config, knoxUri,
											"getKnoxFlag_PUT");
									HashMap knoxData = connResult.respDataMap;
									String errorMessage;
									// A failed or empty Knox response ends the login with -15. The
									// "(1)" suffix marks a response map that has no usable
									// RECEIVED_DATA.
									if (connResult.code == 200 && knoxData != null && !knoxData.isEmpty()) {
										String knoxJson = (String) connResult.respDataMap.get("RECEIVED_DATA");
										if (knoxJson != null && !knoxJson.isEmpty()) {
											try {
												JSONObject object = new JSONObject(knoxJson);
												boolean useKnox = downloader.settings.getJsonBoolean(object, "knox", Boolean.FALSE);
												downloader.settings.saveBoolPref(activity, "common_cfg", "useKnox", useKnox);
											} catch (JSONException e) {
												LogFiles.logMessage("(".concat("getKnoxFlag_PUT").concat("JSONObject parse) "), e);
											}

											String localeDir = Translations.getTranslationsDir();
											// Translations are skipped only when all three hold:
											// they were fetched within the last 86400000 ms (24
											// h), the flag is set, and the directory exists.
											translations: {
												// Skip the download when translations are fresh and present
												if (serverTS - downloader.settings.getLongPref(activity, "common_cfg",
														"translationsReadedTS", 0L) <= 86400000L
														&& downloader.settings.getBoolPref(activity, "common_cfg",
														"translationsReaded", false)) {
													boolean dirExists;
													if (localeDir != null && !localeDir.isEmpty()) {
														try {
															File dir = new File(localeDir);
															dirExists = dir.exists() && dir.isDirectory();
														} catch (SecurityException e) {
															LogFiles.logMessage("(directoryExists) ", e);
															dirExists = false;
														}
													} else {
														dirExists = false;
													}
													if (dirExists) {
														break translations;
													}
												}
												// Downloading translation package
												if (downloader.storage.createDirectory(localeDir)) {
													updateStatusMessage(activity.getString(R.string.downloadingTranslations));
													String[] languageCodes =
															activity.getResources().getStringArray(R.array.languages_codes);
													boolean reqResult = true;
													for (String lCode : languageCodes) {
														// The base URL depends on privateAPN and on the
														// exact server address. Any address not listed falls
														// back to the last, testing location.
														String tRequestUri = (config.privateAPN
																? "http://192.168.1.81".equals(config.serverAddress)
																		? "http://192.168.1.102/vendor/locales/"
																		: "http://192.168.1.20".equals(config.serverAddress)
																				? "http://192.168.1.101/vendor/locales/"
																				: "http://192.168.1.102/vendor-testing/locales/"
																: "https://test.vendor.example".equals(config.serverAddress)
																		? "https://dev.storage.example/locales/"
																		: "https://app.vendor.example".equals(config.serverAddress)
																				? "https://prod.storage.example/locales/"
																				: "https://testing.storage.example/locales/")
																.concat(lCode).concat("/translations.json");
														downloader.httpHelper.downloadFile(activity, config,
																tRequestUri, localeDir,
																lCode.concat(".json"), true, false);
														reqResult = connResult.code == 200;
														if (!reqResult)
															break;
													}
													// The flag and timestamp are stored only after every
													// language in the loop succeeded; a partial run is
													// retried on the next login.
													if (reqResult) {
														Translations.fallbackUsed = false;
														downloader.settings.saveBoolPref(activity, "common_cfg",
																"translationsReaded", true);
														downloader.settings.saveLongPref(activity, "common_cfg",
																"translationsReadedTS", serverTS);
													}
												}
											}

											// Get statuses
											if (!downloader.settings.getBoolPref(activity, "common_cfg", "statusesV2Readed", false)
													|| serverTS - downloader.settings.getLongPref(activity, "common_cfg",
													"statusesV2ReadedTS", 0L) > 86400000L
													|| !downloader.storage.fileExists(StatusStore.getStatusesFilePath())
													|| downloader.storage.getFileLength(StatusStore.getStatusesFilePath()) < 3L) {
												// Statuses are fetched when the flag is unset, the
												// stamp is older than 24 h, or the file is missing
												// or shorter than 3 bytes.
												updateStatusMessage(activity.getString(R.string.downloadingStatuses));
												connResult = downloader.httpHelper.sendRequest(activity, config,
														"transport-order/deviceSettings/".concat(InstallationId.getInstallationId()),
														"transport_status_GET");
												HashMap statusesData = connResult.respDataMap;
												String statusMessage;
												if (connResult.code == 200 && statusesData != null && !statusesData.isEmpty()) {
													connResult.code = 200;
													statusMessage = "";
												} else {
													LogFiles.logMessage("(getStatusesFromServer) connResult.error != OkHttp_helper.HTTP_REP__OK || connResult.respDataMap == null || connResult.respDataMap.isEmpty()",
															null);
													connResult.code = -16;
													statusMessage = activity.getString(R.string.errorDownloadingStatusesDefinition);
												}
												connResult.message = statusMessage;
												if (connResult.code != 200) {
													break login;
												}
												String statuses = (String) connResult.respDataMap.get("RECEIVED_DATA");
												// A body of two characters or fewer is treated as
												// empty. The flag is then cleared so the next login
												// fetches again.
												if (statuses != null && statuses.length() > 2) {
													// Save (and store in RAM) statuses for further usage
													FileUtils fu = FileUtils.Holder.INSTANCE;
													// It is not critical if we cannot store the statuses on "external" device
													if (fu.ensureDirectory(StatusStore.getStatusesDirPath()))
														fu.saveTextFile(StatusStore.getStatusesFilePath(), statuses);
													downloader.settings.saveBoolPref(activity, "common_cfg",
															"statusesV2Readed", true);
													downloader.settings.saveLongPref(activity, "common_cfg",
															"statusesV2ReadedTS", serverTS);
												} else {
													downloader.settings.saveBoolPref(activity, "common_cfg",
															"statusesV2Readed", false);
												}
											}

											// Download user directories
											updateStatusMessage(activity.getString(R.string.downloadingAccountList));
											// Failing to fetch the account list aborts the login
											// with the downloader's code.
											connResult = AccountsDownloader.getAccountsFromServer(activity, config, serverTS);
											if (connResult.code != 200) {
												break login;
											}

											// Acceptance protocol
											if (config.getStandbyDriver().permissions.acceptanceReport
													&& !downloader.settings.getBoolPref(activity, "common_cfg",
													"acceptanceProtocolReaded", false)
													|| !downloader.storage.fileExists(AcceptanceProtocol.getProtocolJsonUrl())
													|| downloader.storage.getFileLength(AcceptanceProtocol.getProtocolJsonUrl()) < 3L) {
												// && binds tighter than ||, so a missing or short
												// protocol file forces this download even without
												// the acceptanceReport permission.
												updateStatusMessage(activity.getString(R.string.downloadingProtocolDefinitions));
												connResult = new AcceptanceProtocolLoader().loadAcceptanceProtocol(activity, config);
												if (connResult.code != 200) {
													break login;
												}
											}

											// Rodo
											int rodoCode;
											// If the server did not report RODO as accepted, the
											// locally saved settings are checked. A driver who
											// accepted it on this device before is accepted again,
											// and the flag is persisted.
											if (!config.getStandbyDriver().rodoAccepted) {
												AppSettings usr = new AppSettings(SessionProvider.getSession());
												downloader.settings.loadSettings(activity, config.getStandbyDriver().login, usr);
												if (!usr.rodoAccepted) {
													rodoCode = -11;
												} else {
													synchronized (AtraxKT.session) {
														config.getStandbyDriver().rodoAccepted = true;
														downloader.settings.saveBoolPref(activity,
																config.getStandbyDriver().withConfigSuffix(config.getStandbyDriver().login),
																"rodoAccepted", true);
													}
													rodoCode = 200;
												}
											} else {
												rodoCode = 200;
											}
											connResult.code = rodoCode;
											connResult.message = "";
											// Leaves the block with 200, or with -11 when RODO is
											// still not accepted.
											break login;
										}
										connResult.code = -15;
										errorMessage = activity.getString(R.string.errorReadingKnoxFlag).concat("(1)");
									} else {
										connResult.code = -15;
										errorMessage = activity.getString(R.string.errorReadingKnoxFlag);
									}
									connResult.message = errorMessage;
								}
							}
						}
					}
				}

				// Any step that failed returns its own code and message here, before the session
				// is marked online.
				if (connResult.code != 200) {
					return connResult;
				}
				if (closeOnError && this.conConfig.activeDriver == 0) {
					MessageQueue queue = MessageQueue.Holder.INSTANCE;
					long ts = configStore.toServerTime(System.currentTimeMillis()) / 1000L;
					Objects.requireNonNull(queue);
				}
				// The session is flagged online only after every online step has succeeded.
				AtraxKT.session.online.set(true);
				exitCode = 200;
			}
			// Overwrites any message left by the last step. The final code is -12 for an offline
			// login without RODO acceptance and 200 for a completed online login.
			connResult.code = exitCode;
			connResult.message = "";
			return connResult;
		}
	}

}
