package app.ui;

import com.google.gson.reflect.TypeToken;

/**
 * Gson type of the sent/{regNo} answer that SentTollStatusTask parses: an EtollRegistration.
 */
public final class TollResponseType extends TypeToken<EtollRegistration> {
}
