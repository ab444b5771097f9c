package pl.renrovel.jatrax_kt_mobile.services;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import app.ui.AppPaths;
import support.AppState;
import support.DeviceUpdateTask;
import support.DialogClickListener;
import app.ui.DialogHelper;
import support.FileNames;
import app.ui.LocationTracker;
import app.ui.LogFiles;
import app.ui.MessageQueue;
import support.Notifier;
import app.ui.ServiceCommand;
import support.ServiceTask;
import app.ui.UpdateListener;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public class Foreground_Service extends Service {

    /**
     * This evaluates to "pl.renrovel.atrax_kt_mobile_wakeUpFlag".
     */
    public static final String WAKE_UP_FLAG_KEY = "pl.renrovel.atrax_kt_mobile"
            .concat("_wakeUpFlag");
    public long iLocationTimer;
    public volatile boolean locationRunning;
    public long iConnectTimer;
    public ExecutorService exAddUser;
    public Future<?> futureAddUser;
    public long iLoopTimer;
    public ExecutorService exUser;
    public Future<?> futureUser;
    /**
     * When set, the loop starts no new secondary or file commands, except open-day and
     * fuel-mileage items.
     */
    public volatile boolean queueStopped;
    public long pingCurrentTime;
    public ExecutorService exEx2;
    public Future<?> bJobInProgress2;
    public volatile boolean sleeping;
    public volatile boolean bSettingsInProgress;
    public long lastCheckTime;
    public UpdateListener mResponseData;
    public LocationTracker locationTracker;
    public AppState mAppState;
    public Notifier notifier;
    public Thread threadWP;
    public ExecutorService exEx;
    public Future<?> bJobInProgress;
    public Foreground_Service context;
    public long iUpdateTimer;
    public ExecutorService exDriverAction;
    public Future<?> futureDriverAction;
    public volatile boolean mRunning;
    public boolean mStarted;

    //<editor-fold defaultstate="collapsed" desc="THREAD CREATOR">

    public static void runTicker(Foreground_Service service, AppState appState) {
        // Fails fast with NullPointerException before any queue file is touched.
        Objects.requireNonNull(service);

        // Wczytujemy kolejki użytkownika i kolejkę wspólną
        StringBuilder builder = new StringBuilder()
                .append(LogFiles.basePath);
        String separator = AtraxKT.pathSeparator;
        String userDir = FileNames.appendAll(builder.append(separator)
                .append("usr_data").append(separator),
                appState.getCurrentDriver().login,
                separator);
        // The bulk file is loaded before either queue.
        service.messageQueue.loadBulk(userDir + "queueBulk.json");

        StringBuilder commonBuilder = new StringBuilder();
        FileNames.append(commonBuilder,
                LogFiles.basePath,
                separator, "usr_data",
                separator);
        // With "/" as the separator, this gives basePath + "/usr_data/__!common!__/queue".
        String commonQueuePath = commonBuilder.append("__!common!__")
                .append(separator).append("queue").toString();
        // The common queue is loaded with no bulk file, while the driver's queue below gets
        // userDir plus "queueBulk.json".
        service.messageQueue.load("__!common!__", commonQueuePath, null);

        String login = appState.getCurrentDriver().login;
        String userQueuePath = AppPaths.concat(userDir, "queue");
        service.messageQueue.load(login, userQueuePath, userDir + "queueBulk.json");

        if (appState.getCurrentDriver().permissions.locationEnabled) {
            for (int i = 0; i < 5; i++) {
                // All five tasks are posted with the same 6000 ms delay, so they run back to back
                // about 6 seconds after the queues load, not spaced apart.
                new Handler(Looper.getMainLooper()).postDelayed(new DeviceUpdateTask(service, appState, 1), 6000L);
            }
        }

        service.iLocationTimer = 0L;
        service.iLoopTimer = 0L;
        // The connect timer starts at the current time, so the 11-minute forced connect waits a
        // full interval. The location and loop timers start at 0, so the first ping and the first
        // settings check fire on the first tick.
        service.iConnectTimer = SystemClock.elapsedRealtime();
        // A value of 0 in mTimeoutBulk means no wait. Any other value is a wall-clock deadline in
        // milliseconds.
        service.mTimeoutBulk.set(0L);

        // 0 - stan nieznany, 1 - brak sieci, 2 - sieć dostępna
        int networkState = 0;
        // The loop polls every 500 ms until mRunning is cleared. Each tick does the network state,
        // connect, update check, settings, ping and then queue dispatch, in that order.
        while (service.mRunning) {

            service.timeUtil.sleep(500);

            // Tryb gotowości
            boolean networkReady = service.timeUtil.isNetworkReady(service.context, null);
            if (!networkReady) {
                // The online flag is cleared on every offline tick, not only on the change. This
                // loop never sets it back to true.
                AtraxKT.connectionState.online.set(false);
                if (networkState != 1) {
                    service.sessionManager.onConnectionChanged(service.context, networkReady);
                    networkState = 1;
                }
            } else if (networkState != 2) {
                service.sessionManager.onConnectionChanged(service.context, networkReady);
                networkState = 2;
            }

            // mRunning is checked again between stages so that a stop request ends the loop
            // without waiting for the rest of the tick.
            if (!service.mRunning) break;

            // Wysyłamy żądanie połączenia do serwera
            if (service.timeUtil.isNetworkReady(service.context, null)
                    && (SystemClock.elapsedRealtime() - service.iConnectTimer >= 660000L
                    || !service.sleeping && !service.locationRunning)) {
                // The timer is reset even when the previous job is still running and nothing is
                // submitted, so a busy job pushes the next forced attempt a full 11 minutes later.
                service.iConnectTimer = SystemClock.elapsedRealtime();
                if (service.bJobInProgress == null || service.bJobInProgress.isDone()) {
                    // While sleeping with a notifier present, the notifier is closed instead of
                    // submitting a command.
                    if (service.notifier != null && service.sleeping) {
                        service.notifier.close();
                    } else {
                        // This is set before submitting so that later ticks no longer meet the
                        // not-sleeping-and-not-running condition above.
                        service.locationRunning = true;
                        if (service.exEx == null || service.exEx.isShutdown()) {
                            // A single-thread pool is recreated only when missing or shut down.
                            // Together with the isDone check, at most one connect command runs at
                            // a time.
                            service.exEx = Executors.newFixedThreadPool(1);
                        }
                        service.bJobInProgress = service.exEx.submit(new ServiceCommand(service, 1));
                    }
                }
            }

            // Uruchamiamy wątek sprawdzający zapytania o aktualizację.
            if (!UpdateListener.isUpdating()
                    && service.mResponseData.isReady()
                    && SystemClock.elapsedRealtime() - service.iUpdateTimer >= 5000L
                    && service.timeUtil.isNetworkReady(service.context, null)) {
                service.iUpdateTimer = SystemClock.elapsedRealtime();
                UpdateListener responseData = service.mResponseData;
                UpdateListener.schedule(responseData.fetch(service, service.mAppState, responseData.getLastCheck()));
            }

            if (!service.mRunning) break;

            // Co 60 sekund sprawdzamy ustawienia daty i godziny.
            if (SystemClock.elapsedRealtime() - service.iLoopTimer >= 60000L && !service.bSettingsInProgress) {
                service.iLoopTimer = SystemClock.elapsedRealtime();

                // Sprawdzamy automatyczne pobieranie godziny
                if (Settings.Global.getInt(service.getContentResolver(), Settings.Global.AUTO_TIME, 0) == 0 ||
                        Settings.Global.getInt(service.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0) == 0) {

                    service.bSettingsInProgress = true;

                    DialogHelper dialogHelper = DialogHelper.create();
                    dialogHelper.showDialog(
                            service.context,
                            null,
                            service.getString(R.string.autoDateTimeAndZoneDisabled),
                            3,
                            service.getString(R.string.btnGO_upperCase),
                            service.getString(R.string.btnCLOSE_upperCase),
                            new DialogClickListener(service, dialogHelper, 0),
                            null,
                            new DialogClickListener(service, dialogHelper, 1));
                }

                // A session id of 0 logs out and closes the app. It is checked only inside the
                // 60-second block, so detection can lag by up to a minute.
                if (AtraxKT.sessionId == 0L) {
                    service.sessionManager.logoutAndCloseApp(service.context, appState);
                }
            }

            //<editor-fold defaultstate="collapsed" desc="PING">

            // Wysyłamy ping
            if (appState.getCurrentDriver().permissions.locationEnabled &&
                    SystemClock.elapsedRealtime() - service.iLocationTimer >= service.pingCurrentTime) {
                if (service.threadWP == null || !service.threadWP.isAlive()) {
                    // The ping timer is reset only when a new ping thread actually starts. If the
                    // previous one is still alive, the start is retried on every 500 ms tick.
                    service.iLocationTimer = SystemClock.elapsedRealtime();
                    service.threadWP = new Thread(() -> createPingPacket(service, appState, true));
                    service.threadWP.start();
                }
            }

            //</editor-fold>

            if (!service.mRunning) break;

            // Queue dispatch and the type-2 device update run only while the network is reported
            // ready.
            if (service.timeUtil.isNetworkReady(service.context, null)) {

                if (service.bJobInProgress2 == null || service.bJobInProgress2.isDone()) {
                    if (service.exEx2 == null || service.exEx2.isShutdown()) {
                        service.exEx2 = Executors.newFixedThreadPool(1);
                    }
                    // Type-2 device updates run one at a time on a single-thread pool and are
                    // resubmitted on every online tick once the previous one is done.
                    service.bJobInProgress2 = service.exEx2.submit(new DeviceUpdateTask(service, appState, 2));
                }

                // Uruchamiamy wysyłanie komend drugoplanowych.
                final List<MessageQueue.QueueItem> bulkQueue = service.messageQueue.getSecondaryQueue();

                bulkDispatch:
                {
                    if (bulkQueue.size() != 0) {

                        int iCmdParallels_FuelTank = 0;
                        int iCmdParallels_Remove = 0;
                        int iCmdParallels_AddUser = 0;
                        int iCmdParallels_ManageContractor = 0;
                        int iCmdParallels_User = 0;
                        int iCmdParallels_UploadFuel = 0;
                        int iCmdParallels_Axle = 0;
                        int iCmdParallels_SetFuelTanks = 0;
                        int iCmdParallels_CarCard = 0;
                        int iCmdParallels_Fuel = 0;
                        int iCmdParallels_Photo = 0;
                        int iCmdParallels_OpenDay = 0;
                        int iCmdParallels_FuelMileage = 0;

                        MessageQueue.QueueItem miFuelTank = null;
                        MessageQueue.QueueItem miRemove = null;
                        MessageQueue.QueueItem miAddUser = null;
                        MessageQueue.QueueItem miManageContractor = null;
                        MessageQueue.QueueItem miUser = null;
                        MessageQueue.QueueItem miAxle = null;
                        MessageQueue.QueueItem mpSetFuelTanks = null;
                        MessageQueue.QueueItem miCarCard = null;
                        MessageQueue.QueueItem mpFuel = null;
                        MessageQueue.QueueItem mpUploadFuel = null;
                        MessageQueue.QueueItem miPhoto = null;
                        MessageQueue.QueueItem mpOpenDay = null;
                        MessageQueue.QueueItem mpFuelMileage = null;

                        synchronized (service.messageQueue.getSecondaryQueue()) {
                            final Iterator<MessageQueue.QueueItem> iterator = bulkQueue.iterator();
                            while (iterator.hasNext()) {

                                if (!service.mRunning) break bulkDispatch;

                                // Czekamy, aż minie czas oczekiwania
                                final long tmpWaitTime = service.mTimeoutBulk.get();
                                // The iterator is not advanced before this continue, so while the
                                // deadline in mTimeoutBulk lies ahead the loop re-tests the same
                                // position until the wall-clock time passes it or mRunning turns
                                // false. The queue lock stays held the whole time. The deadline is
                                // compared with System.currentTimeMillis, not with elapsedRealtime
                                // as the other timers are.
                                if (tmpWaitTime != 0L && System.currentTimeMillis() < tmpWaitTime) continue;

                                final MessageQueue.QueueItem currentItem = iterator.next();

                                // An item is dropped only once retryCount exceeds 5, so it gets
                                // six tries, counts 0 to 5, before being marked with status 2 and
                                // removed.
                                if (currentItem.retryCount > 5) {

                                    service.updateMessageStatus(currentItem, 2);

                                    LogFiles.logMessage("(commonPacketQueue:deleteFromQueue_Iterator) " + currentItem.fileNameWPath, null);
                                    service.messageQueue.removeItem(iterator, currentItem);

                                    continue;
                                }

                                // Items flagged skipWhenNotComplete are neither counted as busy
                                // nor picked to run, but they can still be dropped by the retry
                                // limit above.
                                if (!currentItem.skipWhenNotComplete) {

                                    int type = currentItem.type;

                                    // Each case keeps only the first idle item of its type and
                                    // counts the busy ones. The start step below runs an item only
                                    // when its type has no busy item, so at most one command per
                                    // type is in flight.
                                    switch (type) {
                                        case 0:
                                            if (!currentItem.inProgress) {
                                                if (miFuelTank == null) {
                                                    miFuelTank = currentItem;
                                                }
                                            } else ++iCmdParallels_FuelTank;
                                            break;
                                        case 2:
                                            if (!currentItem.inProgress) {
                                                if (miRemove == null) {
                                                    miRemove = currentItem;
                                                }
                                            } else ++iCmdParallels_Remove;
                                            break;
                                        case 3:
                                            if (!currentItem.inProgress) {
                                                if (miAddUser == null) {
                                                    miAddUser = currentItem;
                                                }
                                            } else ++iCmdParallels_AddUser;
                                            break;
                                        case 5:
                                            if (!currentItem.inProgress) {
                                                if (miManageContractor == null) {
                                                    miManageContractor = currentItem;
                                                }
                                            } else ++iCmdParallels_ManageContractor;
                                            break;
                                        case 6:
                                            if (!currentItem.inProgress) {
                                                if (miUser == null) {
                                                    miUser = currentItem;
                                                }
                                            } else ++iCmdParallels_User;
                                            break;
                                        case 7:
                                            if (!currentItem.inProgress) {
                                                if (miAxle == null) {
                                                    miAxle = currentItem;
                                                }
                                            } else ++iCmdParallels_Axle;
                                            break;
                                        case 8:
                                            if (!currentItem.inProgress) {
                                                if (mpSetFuelTanks == null) {
                                                    mpSetFuelTanks = currentItem;
                                                }
                                            } else ++iCmdParallels_SetFuelTanks;
                                            break;
                                        case 9:
                                        // Types 9 and 10 share one slot and one counter, so one of
                                        // them in progress blocks starting the other.
                                        case 10:
                                            if (!currentItem.inProgress) {
                                                if (miCarCard == null) {
                                                    miCarCard = currentItem;
                                                }
                                            } else ++iCmdParallels_CarCard;
                                            break;
                                        case 11:
                                            if (!currentItem.inProgress) {
                                                if (mpFuel == null) {
                                                    mpFuel = currentItem;
                                                }
                                            } else ++iCmdParallels_Fuel;
                                            break;
                                        case 12:
                                            if (!currentItem.inProgress) {
                                                if (mpUploadFuel == null) {
                                                    mpUploadFuel = currentItem;
                                                }
                                            } else ++iCmdParallels_UploadFuel;
                                            break;
                                        case 14:
                                            if (!currentItem.inProgress) {
                                                if (miPhoto == null) {
                                                    miPhoto = currentItem;
                                                }
                                            } else ++iCmdParallels_Photo;
                                            break;
                                        case 15:
                                            if (!currentItem.inProgress) {
                                                if (mpOpenDay == null) {
                                                    mpOpenDay = currentItem;
                                                }
                                            } else ++iCmdParallels_OpenDay;
                                            break;
                                        case 16:
                                            if (!currentItem.inProgress) {
                                                if (mpFuelMileage == null) {
                                                    mpFuelMileage = currentItem;
                                                }
                                            } else ++iCmdParallels_FuelMileage;
                                            break;
                                        // Any type without a case is marked with status 2 and
                                        // dropped from the queue, including 1, 4 and 13. Type 1 is
                                        // handled only in the primary queue.
                                        default:
                                            service.updateMessageStatus(currentItem, 2);

                                            LogFiles.logMessage("(commonPacketQueue:deleteFromQueue_Iterator:unknown queue type) " + "type: " + type + " | " + currentItem.fileNameWPath, null);
                                            service.messageQueue.removeItem(iterator, currentItem);
                                            break;
                                    }
                                }
                            }
                        }

                        // Uruchamiamy po jednej komendzie każdego typu, jeśli żadna tego typu nie jest w trakcie wykonywania
                        if (iCmdParallels_FuelTank == 0 && miFuelTank != null && (!miFuelTank.inProgress && !service.queueStopped)) {
                            // inProgress is set before the thread starts so that the next tick
                            // counts this item as busy and does not start a second command of the
                            // same type.
                            miFuelTank.inProgress = true;
                            new Thread(new ServiceTask(service, appState, miFuelTank, 2)).start();
                        }
                        if (iCmdParallels_Remove == 0 && miRemove != null && (!miRemove.inProgress && !service.queueStopped)) {
                            miRemove.inProgress = true;
                            new Thread(new ServiceTask(service, appState, miRemove, 0)).start();
                        }
                        if (iCmdParallels_AddUser == 0 && miAddUser != null && (!miAddUser.inProgress && !service.queueStopped)) {
                            miAddUser.inProgress = true;
                            if (service.futureAddUser == null || service.futureAddUser.isDone()) {
                                if (service.exAddUser == null || service.exAddUser.isShutdown()) {
                                    service.exAddUser = Executors.newFixedThreadPool(1);
                                }
                                service.futureAddUser = service.exAddUser.submit(new ServiceTask(service, miAddUser, appState, 6));
                            }
                        }
                        if (iCmdParallels_ManageContractor == 0 && miManageContractor != null && (!miManageContractor.inProgress && !service.queueStopped)) {
                            miManageContractor.inProgress = true;
                            if (service.futureDriverAction == null || service.futureDriverAction.isDone()) {
                                if (service.exDriverAction == null || service.exDriverAction.isShutdown()) {
                                    service.exDriverAction = Executors.newFixedThreadPool(1);
                                }
                                service.futureDriverAction = service.exDriverAction.submit(new ServiceTask(service, miManageContractor, appState, 1));
                            }
                        }
                        if (iCmdParallels_User == 0 && miUser != null && (!miUser.inProgress && !service.queueStopped)) {
                            miUser.inProgress = true;
                            if (service.futureUser == null || service.futureUser.isDone()) {
                                if (service.exUser == null || service.exUser.isShutdown()) {
                                    service.exUser = Executors.newFixedThreadPool(1);
                                }
                                service.futureUser = service.exUser.submit(new ServiceTask(service, appState, miUser, 10));
                            }
                        }
                        if (iCmdParallels_Axle == 0 && miAxle != null && (!miAxle.inProgress && !service.queueStopped)) {
                            miAxle.inProgress = true;
                            new Thread(new ServiceTask(service, appState, miAxle, 5)).start();
                        }
                        if (iCmdParallels_SetFuelTanks == 0 && mpSetFuelTanks != null && (!mpSetFuelTanks.inProgress && !service.queueStopped)) {
                            mpSetFuelTanks.inProgress = true;
                            new Thread(new ServiceTask(service, mpSetFuelTanks, appState, 3)).start();
                        }
                        if (iCmdParallels_CarCard == 0 && miCarCard != null && (!miCarCard.inProgress && !service.queueStopped)) {
                            miCarCard.inProgress = true;
                            new Thread(new ServiceTask(service, appState, miCarCard, 11)).start();
                        }
                        if (iCmdParallels_UploadFuel == 0 && mpUploadFuel != null && (!mpUploadFuel.inProgress && !service.queueStopped)) {
                            mpUploadFuel.inProgress = true;
                            new Thread(new ServiceTask(service, appState, mpUploadFuel, 7)).start();
                        }
                        if (iCmdParallels_Fuel == 0 && mpFuel != null && (!mpFuel.inProgress && !service.queueStopped)) {
                            mpFuel.inProgress = true;
                            new Thread(new ServiceTask(service, appState, mpFuel, 8)).start();
                        }
                        if (iCmdParallels_Photo == 0 && miPhoto != null && (!miPhoto.inProgress && !service.queueStopped)) {
                            miPhoto.inProgress = true;
                            new Thread(new ServiceTask(service, appState, miPhoto, 9)).start();
                        }
                        // Open-day and fuel-mileage items go to processQueueItem without the
                        // inProgress or queueStopped checks used by the other types.
                        if (iCmdParallels_OpenDay == 0 && mpOpenDay != null)
                            service.processQueueItem(mpOpenDay, appState);

                        if (iCmdParallels_FuelMileage == 0 && mpFuelMileage != null)
                            service.processQueueItem(mpFuelMileage, appState);
                    }
                }

                // Przesyłamy pliki.
                final List<MessageQueue.QueueItem> commonQueue = service.messageQueue.getPrimaryQueue();

                fileDispatch:
                {
                    if (commonQueue.size() != 0) {

                        int iImageParallels = 0;
                        MessageQueue.QueueItem mpCurrent = null;

                        synchronized (service.messageQueue.getPrimaryQueue()) {
                            final Iterator<MessageQueue.QueueItem> iterator = commonQueue.iterator();
                            while (iterator.hasNext()) {

                                if (!service.mRunning) break fileDispatch;

                                // Czekamy, aż minie czas oczekiwania
                                final long tmpWaitTime = service.mTimeoutBulk.get();
                                // The same wait as in the secondary queue applies here. The
                                // iterator does not move and the primary queue lock stays held
                                // until the deadline passes or the service stops.
                                if (tmpWaitTime != 0L && System.currentTimeMillis() < tmpWaitTime) continue;

                                MessageQueue.QueueItem item = iterator.next();

                                if (item.retryCount > 5) {

                                    service.updateMessageStatus(item, 2);

                                    LogFiles.logMessage("(fileUploadQueue:deleteFromQueue_Iterator) " + item.fileNameWPath, null);
                                    service.messageQueue.removeItem(iterator, item);

                                    continue;
                                }

                                if (item.type == 1) {

                                    final long link = item.link;
                                    // Only a positive link holds a file back. Files with link 0 or
                                    // below are never checked against the secondary queue.
                                    if (link > 0L) {

                                        boolean b = false;

                                        // Pomijamy plik, dopóki w kolejce drugoplanowej jest element z tym samym powiązaniem.
                                        List<MessageQueue.QueueItem> secondaryQueue = service.messageQueue.getSecondaryQueue();
                                        // The secondary queue lock is taken while the primary
                                        // queue lock is already held. Any other code that needs
                                        // both locks must take them in this same order, or the two
                                        // threads can deadlock.
                                        synchronized (secondaryQueue) {
                                            Iterator<MessageQueue.QueueItem> iteratorB = service.messageQueue.getSecondaryQueue().iterator();

                                            while (iteratorB.hasNext()) {

                                                long currentLink = iteratorB.next().link;

                                                if (currentLink > 0L && currentLink == link) {
                                                    b = true;
                                                    break;
                                                }
                                            }
                                        }

                                        if (b) continue;
                                    }

                                    // Only one file upload runs at a time. Any file already in
                                    // progress stops a new one from starting on this tick.
                                    if (item.inProgress) {
                                        ++iImageParallels;
                                        continue;
                                    }

                                    if (mpCurrent == null) mpCurrent = item;
                                }
                            }
                        }

                        if (iImageParallels == 0 && mpCurrent != null && (!mpCurrent.inProgress && !service.queueStopped)) {
                            mpCurrent.inProgress = true;
                            new Thread(new ServiceTask(service, mpCurrent, appState, 12)).start();
                        }
                    }
                }
            }
        }
    }

    //</editor-fold>

}
