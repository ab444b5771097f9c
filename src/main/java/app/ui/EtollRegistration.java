/*
 * Holds one vehicle's registration record for e-toll and SENT: vehicle, hardware and serial
 * identifiers, a status enum, two send flags, from/to ranges as Long values and geolocator data.
 * Only three fields have getters.
 */
package app.ui;

import pl.renrovel.jatrax_kt_mobile.model.sentEtoll.EtollSentRegistrationStatus;

public final class EtollRegistration {

	private String vehicleId;
	private String hardwareId;
	private String serialNo;
	/**
	 * Marked transient, so Java serialization skips regNo and name; they come back null after
	 * deserialization.
	 */
	private transient String regNo;
	private transient String name;
	private String sentId;
	private Long eTollSentRegistrationDate;
	private EtollSentRegistrationStatus.StatusEnum etollSentRegistrationStatus;
	private Boolean send2EToll;
	private Boolean send2SENT;
	private Long eTollFrom;
	private Long eTollTo;
	private Long sendFrom;
	private Long sendTo;
	private String eTollSentGeoLocatorPIN;
	private String etollSentGeoLocatorNumber;

	public final Boolean getSend2EToll() {
		return send2EToll;
	}

	public final Boolean getSend2SENT() {
		return send2SENT;
	}

	public final String getEtollSentGeoLocatorNumber() {
		return etollSentGeoLocatorNumber;
	}
}
