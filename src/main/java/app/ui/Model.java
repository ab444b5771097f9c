package app.ui;

import pl.renrovel.jatrax_kt_mobile.activities.Main_Activity;

/**
 * A model of value type T that belongs to the main activity (its host), which ModelWrapper asks to
 * re-run the Play services check.
 */
public class Model<T> {
    public final Main_Activity host;

    public Model(Main_Activity host) {
        this.host = host;
    }
}
