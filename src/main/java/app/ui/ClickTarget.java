/*
 * Mutable record for one order stage: the two ids are fixed at construction and callers set every
 * other field directly.
 */
package app.ui;

public final class ClickTarget {
	public final String    id;
	public final String    orderId;
	public       String    stageName;
	public       String    routePart;
	public       int       status;
	public       int       buttonsVisible;
	public       int       buttonsClicked;
	public       int       allowedButtonClick;
	public       boolean   showReadButton;
	public       int       readStatus;
	public       MapMarker address;
	public       String    orderNo;
	public       String    enteredData;
	public       String    senderId;
	public       String    orderJSON;
	public       String    referenceNo;
	public       ShipmentRequest information;
	public       ShipmentInfo processedData;
	
	
	public ClickTarget(String id, String orderId) {
		this.id = id;
		this.orderId = orderId;
		// processedData starts non-null so readers need no check; information and address stay
		// null until assigned.
		processedData = new ShipmentInfo();
	}
	
	public final String getOrderNoOrEmpty() {
		// Returns "" instead of null so callers can concatenate or compare without a null check.
		return this.orderNo == null ? "" : this.orderNo;
	}
}
