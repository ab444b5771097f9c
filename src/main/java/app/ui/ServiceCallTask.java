package app.ui;

import java.util.concurrent.Callable;

import pl.renrovel.jatrax_kt_mobile.services.Foreground_Service;

/**
 * Runs one Foreground_Service call chosen by operation. Codes 0 to 4 pick a specific handler; any
 * other value falls through to createRequest.
 */
public final class ServiceCallTask implements Callable {
   public final int operation;
   public final MessageQueue.QueueItem config;
   public final Foreground_Service service;
   public final ServerConfig payload;

   @Override
   public final Object call() {
      Object result;
      switch (this.operation) {
         case 0:
            result = Foreground_Service.sendQueuedItem(this.service, this.config, this.payload);
            break;
         case 1:
            result = Foreground_Service.queueAcceptanceReports(this.service, this.config, this.payload);
            break;
         case 2:
            result = Foreground_Service.createTaskConfirmRequest(this.service, this.config, this.payload);
            break;
         case 3:
            result = Foreground_Service.obtainCallbackBinder(this.service, this.config, this.payload);
            break;
         case 4:
            result = Foreground_Service.createUploadRequest(this.service, this.config, this.payload);
            break;
         default:
            // An unknown code is not rejected here; it builds the generic item request.
            result = Foreground_Service.createRequest(this.service, this.config, this.payload);
      }

      return result;
   }

   public ServiceCallTask(Foreground_Service service, MessageQueue.QueueItem config, ServerConfig payload, int operation) {
      this.operation = operation;
      this.service = service;
      this.config = config;
      this.payload = payload;
   }
}
