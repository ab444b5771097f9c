package app.ui;

import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Applies received settings and acknowledges them; fails the connection on I/O error.
 */
public final class SettingsAckTask extends NamedThreadTask
{
   public final Connection.ConnectionListener connection;
   public final ObjectPool                    settings;

   /**
    * Construct the settings acknowledge task with given data.
    * @param connection listener of the connection
    * @param settings_str arguments for the task name format
    * @param settings settings to apply
    */
   public SettingsAckTask(final Connection.ConnectionListener connection,
                          final Object[]                      settings_str,
                          final ObjectPool                    settings    )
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
         // Applies the received settings to the peer's settings on the shared outer connection.
         this.connection.outer.peerSettings.applySettings(this.settings);
      }
      catch (final IOException e2)
      {
         final Connection outer = this.connection.outer;
         final ThreadPoolExecutor executor = Connection.executor;
         // Any I/O error while applying settings fails the whole connection, not only this task.
         outer.failConnection();
      }
   }
}
