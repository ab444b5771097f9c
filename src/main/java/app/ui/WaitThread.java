/*
 * Thread that calls WaitForConnectionFragment.waitForConnection and, if it returns true, derives
 * the standby driver's language file name and voice from the server config and the fragment's
 * resources.
 */
package app.ui;

import java.util.Arrays;
import java.util.Locale;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class WaitThread extends Thread {
    public final WaitForConnectionFragment fragment;

    @Override
    public void run() {
        if (WaitForConnectionFragment.waitForConnection(fragment, false)) {
            // Example: language code "de" has the English display name "German", giving
            // "german.lang".
            String lang_setting_code = (new Locale(AtraxKT.serverConfig.getStandbyDriver().language)).getDisplayLanguage(new Locale("en")).toLowerCase() + ".lang";
            String[] languages_codes_array = fragment.getResources().getStringArray(R.array.languages_codes);
            String[] languages_voices_array = fragment.getResources().getStringArray(R.array.languages_voices);
            // The code and voice arrays line up by index; a code that is not found gives -1 and a
            // null voice.
            int index = Arrays.asList(languages_codes_array).indexOf(AtraxKT.serverConfig.getStandbyDriver().language);
            String lang_voice = index != -1 ? languages_voices_array[index] : null;
        }
    }

    public WaitThread(WaitForConnectionFragment fragment) {
        super();
        this.fragment = fragment;
    }
}
