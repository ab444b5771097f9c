package app.ui;

/**
 * Interface for an object that can be attached to another instance of the same type.
 */
public interface Attachable
{
   /**
    * Attaches the specified object to this object.
    *
    * @param target The instance that is to be attached to this object.
    */
   public void attach( Attachable target );
}
