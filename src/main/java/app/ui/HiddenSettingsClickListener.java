/*
 * Long-click handler for the login screen that counts presses in the activity's shared tapCount
 * field and, on reaching the threshold, reveals the server settings panel. It pre-fills the
 * panel's two checkboxes from AtraxKT.serverConfig and attaches the save handler.
 */
package app.ui;

import android.view.View;

import com.google.android.material.checkbox.MaterialCheckBox;

import pl.renrovel.atrax_kt_mobile.R;
import pl.renrovel.jatrax_kt_mobile.AtraxKT;
import pl.renrovel.jatrax_kt_mobile.activities.Login_Screen_Activity;

/**
 * Po pięciu długich kliknięciach pokazuje ustawienia serwera.
 */
public final class HiddenSettingsClickListener implements View.OnLongClickListener {
    public final Login_Screen_Activity activity;

    public HiddenSettingsClickListener(Login_Screen_Activity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View view) {
        Login_Screen_Activity loginActivity = this.activity;
        loginActivity.tapCount++;
        // Equality rather than >= means the panel is set up once, on exactly the fifth press;
        // later presses keep incrementing tapCount without redoing it.
        if (loginActivity.tapCount == 5) {
            loginActivity.findViewById(R.id.servSettings).setVisibility(View.VISIBLE);
            MaterialCheckBox prodCHB = loginActivity.findViewById(R.id.aboutProd);
            MaterialCheckBox aboutAPN = loginActivity.findViewById(R.id.aboutAPN);
            View saveConfig = loginActivity.findViewById(R.id.saveConfig);
            aboutAPN.setChecked(AtraxKT.serverConfig.privateAPN);
            // The production box is checked only when the configured address equals one of the two
            // literal addresses exactly.
            prodCHB.setChecked(AtraxKT.serverConfig.serverAddress.equals("http://192.168.1.20") || AtraxKT.serverConfig.serverAddress.equals("https://server.example"));
            saveConfig.setOnClickListener(new ClickListener(loginActivity, aboutAPN, prodCHB, 2));
        }
        // Returning true consumes the long press, so no ordinary click is delivered after it.
        return true;
    }
}
