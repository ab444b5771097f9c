/*
 * Runs a manual app update for a given server app version. It shows a downloading message and
 * checks for a cached newer update. If one exists, it installs it directly; otherwise it downloads
 * the binary. It then dismisses the progress dialog and either installs the downloaded file or
 * shows an error dialog. UI steps read the Context through a weak reference and are skipped when
 * it returns null.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Objects;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class UpdateDownloadTask implements Runnable
{
    public final LoginRequestBuilder.DownloadUpdateTask dlupdtask;
    public final String ver;
    public final Context ctx;
    public final MessageQueue.QueueItem dlinfo;
    public final String mode;
    public final String tag;
    
    public UpdateDownloadTask(final LoginRequestBuilder.DownloadUpdateTask dlupdtask, final String ver, final Context ctx, final MessageQueue.QueueItem dlinfo, final String mode, final String tag)
    {
        this.dlupdtask = dlupdtask;
        this.ver = ver;
        this.ctx = ctx;
        this.dlinfo = dlinfo;
        this.mode = mode;
        this.tag = tag;
    }
    
    @Override
    public final void run()
    {
        final LoginRequestBuilder.DownloadUpdateTask dlupdtask = this.dlupdtask;
        final String ver = this.ver;
        final Context ctx = this.ctx;
        final MessageQueue.QueueItem dlinfo = this.dlinfo;
        final String mode = this.mode;
        final String tag = this.tag;
        // Fails fast with NullPointerException when no download task was supplied, before anything
        // is logged or shown.
        Objects.requireNonNull(dlupdtask);
        LogFiles.logMessage("(DownloadUpdateAsync) download update click. ServerApp ver: " + ver, null);
        final int autoupdsettings = dlupdtask.updateType;
        final LoginRequestBuilder.MessageSink callback = dlupdtask.callback;
        final boolean skipconfirm = dlupdtask.enabled;
        // Every later use of the Context goes through this reference and rechecks get(), so a null
        // result skips that UI step instead of failing.
        final WeakReference ctxRef = new WeakReference<>(ctx);
        final ServerConfig srvrq = dlupdtask.session;
        if (callback != null && ctxRef.get() != null) {
            ((MainActivityBridge)callback).showMessage(((Context)ctxRef.get()).getString(R.string.downloadingUpdate));
        }
        final LoginRequestBuilder rt = new LoginRequestBuilder();
        // The same update app type feeds both the cache check and the update settings, so both
        // paths refer to the same kind of update.
        final int usecb = LoginRequestBuilder.getUpdateAppType();
        ActivationHelper.HttpResult downResult = null;
        // An already downloaded update is installed directly, otherwise it is fetched first
        if (rt.checkCachedUpdate(AtraxKT.appContext, usecb).isNewer) {
            if (ctxRef.get() != null) {
                LoginRequestBuilder.updateApp((Context)ctxRef.get(), new File(LoginRequestBuilder.getUpdateDir(), Uri.parse(dlinfo.fileNameWPath).getLastPathSegment()).toString(), ver, true, skipconfirm, callback);
            }
        }
        else {
            // Update settings built from mode + tag are passed only when updateType is 0;
            // otherwise null is passed. On the cached branch downResult stays null, so the result
            // handling below is skipped.
            downResult = rt.downloadBinary(ctxRef, srvrq, dlinfo, ver, autoupdsettings == 0 ? rt.createUpdateSettings(mode + tag, usecb) : null, "manualUpdate");
        }
        // The progress dialog is dismissed on both branches, before any install or error dialog
        // appears.
        if (callback != null) {
            ((MainActivityBridge)callback).activity.dismissProgressDialog();
        }
        final Context c = (Context)ctxRef.get();
        if (downResult != null && c != null) {
            // Success requires both an empty error message and status 200; any other result shows
            // the error message in the dialog.
            if (downResult.message.isEmpty() && downResult.statusCode == 200) {
                final String filePath = (String)downResult.respDataMap.get("fileNameWithPath");
                // The fourth argument here follows updateType (true only for 0), whereas the
                // cached branch always passes true.
                LoginRequestBuilder.updateApp(c, filePath, ver, autoupdsettings == 0, skipconfirm, callback);
            }
            else {
                final String ttl = c.getString(R.string.downloadErrorOccured);
                final String msg = downResult.message;
                // Status -13 selects icon 2; any other failure uses icon 3, e.g. status 404 with a
                // message shows icon 3.
                final int icon = (downResult.statusCode == -13) ? 2 : 3;
                LogFiles.logMessage("(DownloadUpdateMainFilesAsync). ServerApp ver: " + ver + " " + downResult.message, null);
                final DialogHelper dialogHelper = new DialogHelper();
                final String btnTxt = c.getString(R.string.btnCLOSE_upperCase);
                dialogHelper.showCustomDialog(c, ttl, msg, icon, true, false, null, btnTxt, null, null, null);
            }
        }
    }
}
