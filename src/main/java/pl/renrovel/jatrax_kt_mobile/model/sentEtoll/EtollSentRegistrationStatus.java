package pl.renrovel.jatrax_kt_mobile.model.sentEtoll;

/**
 * e-TOLL / SENT registration status of a vehicle, as the server's sent/{regNo} answer carries it
 * in EtollRegistration.
 */
public final class EtollSentRegistrationStatus {

    /**
     * The status values. The app never reads them and the code names none, so no constant is
     * declared: Gson reads any status name it does not know as null.
     */
    public enum StatusEnum {
    }
}
