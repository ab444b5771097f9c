package app.ui;

/**
 * Wraps a {@link Buffer2}.
 */
public final class Wrapper
{
   public final Buffer2 source;

   /**
    * Creates the wrapper.
    * @param buffer buffer to wrap
    */
   public Wrapper(final Buffer2 buffer)
   {
      // The buffer is stored as passed; null is not rejected.
      this.source = buffer;
   }
}
