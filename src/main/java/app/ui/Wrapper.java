package app.ui;

import okio.Buffer;

/**
 * Wraps a {@link Buffer}.
 */
public final class Wrapper
{
   public final Buffer source;

   /**
    * Creates the wrapper.
    * @param buffer buffer to wrap
    */
   public Wrapper(final Buffer buffer)
   {
      // The buffer is stored as passed; null is not rejected.
      this.source = buffer;
   }
}
