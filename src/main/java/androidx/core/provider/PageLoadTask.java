/*
 * Wraps one synchronous font fetch as a Callable so it can be handed to an executor; call forwards
 * the four constructor arguments, unchanged, to FontRequestWorker.getFontSync and returns its
 * result.
 */
package androidx.core.provider;

import android.content.Context;

import java.util.concurrent.Callable;

public final class PageLoadTask implements Callable {
    public final String pageName;
    public final Context context;
    public final FontRequest loader;
    public final int pageIndex;

    @Override
    public final Object call() {
        return FontRequestWorker.getFontSync(this.pageName, this.context, this.loader, this.pageIndex);
    }

    public PageLoadTask(String pageName, Context context, FontRequest loader, int pageIndex) {
        this.pageName = pageName;
        this.context = context;
        this.loader = loader;
        this.pageIndex = pageIndex;
    }
}
