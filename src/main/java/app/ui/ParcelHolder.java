package app.ui;

/**
 * The type parameter fixes the parcel type, so callers need no cast. It is Parceler's wrapper
 * type, so Parcels.unwrap takes the generated holders.
 */
public interface ParcelHolder <T> extends org.parceler.ParcelWrapper<T>
{
	T getParcel();
}
