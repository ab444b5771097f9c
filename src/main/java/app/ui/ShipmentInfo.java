/*
 * Holds the fields for one shipment entry, with its text parts as styled spans, an action
 * timestamp and a flag for whether additional information is shown.
 */
package app.ui;

import android.text.SpannableString;

public final class ShipmentInfo {
  public int progressStatus;
  public SpannableString description;
  public SpannableString files;
  public SpannableString subCustomerName;
  public SpannableString referenceNo;
  public SpannableString arrivalInfo;
  public long actionTimestamp;
  public boolean isAdditionalInformationShown;

}
