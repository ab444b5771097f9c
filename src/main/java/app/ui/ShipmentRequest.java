package app.ui;

import java.util.List;

/**
 * The alarm and temperature fields are boxed, so unlike the primitive fields they can hold null.
 */
public final class ShipmentRequest {

    /** Tolerancja. */
    public int tolerance;
    /** Czas dostawy: Najwcześniejszy */
    public long arrivalTimeFrom;
    /** Czas dostawy: Najpóźniejszy */
    public long arrivalTimeTo;
    /** Opis */
    public String description;
    public String subCustomerName;
    /** Alarm temperatury pierwszego czujnika. */
    public Boolean temperatureAlarm;
    /** Alarm temperatury drugiego czujnika. */
    public Boolean temperature2Alarm;
    /** Minimalna temperatura pierwszego czujnika. */
    public Double minTemperature;
    /** Maksymalna temperatura pierwszego czujnika. */
    public Double maxTemperature;
    /** Minimalna temperatura drugiego czujnika. */
    public Double minTemperature2;
    /** Maksymalna temperatura drugiego czujnika. */
    public Double maxTemperature2;
    /** Załączniki. */
    public List<FileInfo> attachments;
}
