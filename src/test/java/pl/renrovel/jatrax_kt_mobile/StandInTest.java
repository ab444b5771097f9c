package pl.renrovel.jatrax_kt_mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.activities.File_Explorer_Activity;
import standin.server.StandInServer;

/** A test against the backend stand-in, started for each test; the app's service is stopped after it. */
abstract class StandInTest
{
    StandInServer server;
    RunningService run;

    @Before
    public void startServer() throws Exception
    {
        server = StandIn.start();
    }

    @After
    public void stopAll() throws Exception
    {
        // run is set only by tests that log in, so it is stopped only when present.
        if (run != null)
            run.stop();
        server.stop();
    }

    /** Lays the view out as a screen of 1080 x 4000 pixels would. */
    static void layOut(View view)
    {
        // An exact measure and layout make a list create its row views, which getChildAt and holds
        // rely on; 4000 px leaves room for many rows.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** Whether the view or one of its children shows a text that starts with this one. */
    static boolean holds(View view, String text)
    {
        // Prefix match, depth-first; the search stops at the first view that matches.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (holds(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    /**
     * Answers the documents picker that Main_Activity started last: a new picture of that name in
     * Download is chosen there as the driver does, and the picker's result goes back to the screen.
     */
    void pickPicture(String name) throws Exception
    {
        pickPicture(name, null);
    }

    /** As {@link #pickPicture(String)}, with the picture's bytes given (null: a small PNG). */
    void pickPicture(String name, byte[] content) throws Exception
    {
        File downloads = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // The file is written and closed before the explorer lists the folder; without content it
        // is a 40x30 ARGB PNG.
        try (FileOutputStream out = new FileOutputStream(new File(downloads, name)))
        {
            if (content == null)
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            else
                out.write(content);
        }
        // The picker intent is taken from the main screen's last start for result, so the test
        // must have triggered it first. The same intent goes back with the result so that it
        // answers that request.
        Intent pick = shadowOf(run.main).getNextStartedActivityForResult().intent;
        File_Explorer_Activity explorer = Robolectric.buildActivity(File_Explorer_Activity.class, pick).setup().get();
        ListView files = explorer.findViewById(R.id.fileList);
        // Two clicks: first into Download, then on the file inside it.
        choose(explorer, files, downloads.getPath());
        choose(explorer, files, new File(downloads, name).getPath());
        explorer.findViewById(R.id.fileExplorer_fab).performClick();
        // The button makes the explorer finish with its result, which is read only after it is
        // finishing.
        assertTrue(run.await(explorer::isFinishing));
        ShadowActivity picked = shadowOf(explorer);
        shadowOf(run.main).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        LoggedInDriver.idle(5);
    }

    private static void choose(File_Explorer_Activity explorer, ListView files, String path) throws Exception
    {
        layOut(files);
        // Paths are compared through File.getPath in the same form. The item index is used as the
        // child index, which holds while every row fits on the laid-out list.
        for (int i = 0; i < explorer.adapter.items.size(); i++)
            if (new File(explorer.adapter.items.get(i).path).getPath().equals(path))
            {
                files.performItemClick(files.getChildAt(i), i, i);
                LoggedInDriver.idle(2);
                return;
            }
        throw new AssertionError("not listed: " + path);
    }
}
