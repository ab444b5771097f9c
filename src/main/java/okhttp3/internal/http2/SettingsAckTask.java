package okhttp3.internal.http2;

import java.io.IOException;

import app.ui.NamedThreadTask;

/**
 * Applies received settings and acknowledges them; fails the connection on I/O error.
 */
public final class SettingsAckTask extends NamedThreadTask
{
   public final Http2Connection connection;
   public final Settings                      settings;

   /**
    * Construct the settings acknowledge task with given data.
    * @param connection listener of the connection
    * @param settings_str arguments for the task name format
    * @param settings settings to apply
    */
   public SettingsAckTask(final Http2Connection connection,
                          final Object[]                      settings_str,
                          final Settings                      settings    )
   {
      // The name format is filled with settings_str to name the worker thread for this task.
      super("OkHttp %s ACK Settings", settings_str);
      this.connection = connection;
      this.settings = settings;
   }

   @Override
   public final void doWork()
   {
      try
      {
         // Applies the received peer settings to the connection's writer and acknowledges them.
         this.connection.writer.applyAndAckSettings(this.settings);
      }
      catch (final IOException e2)
      {
         final Http2Connection outer = this.connection;
         // Any I/O error while applying settings fails the whole connection, not only this task.
         try
         {
            outer.close(ErrorCode.PROTOCOL_ERROR, ErrorCode.PROTOCOL_ERROR);
         }
         catch (final IOException ignored)
         {
         }
      }
   }
}
