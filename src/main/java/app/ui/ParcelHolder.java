package app.ui;

/**
 * The type parameter fixes the parcel type, so callers need no cast.
 */
public interface ParcelHolder <T>
{
	T getParcel();
}
