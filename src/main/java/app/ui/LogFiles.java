/*
 * Appends timestamped lines to a file named log.txt in two directories, the app's internal files
 * directory and its external files directory, and trims those files when they grow large.
 * initPaths must succeed before anything is written, because appendLog skips a null or empty path.
 * logMessage and logAll send each entry through appendLog to both directories. truncateLogs runs
 * truncateFile on each log.txt, and truncateFile writes its truncation notice back through
 * logMessage.
 */
package app.ui;

import android.content.Context;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

public final class LogFiles {
   /**
    * Set once in the static block and written into the header of every log line.
    */
   public static final String buildDate;
   /**
    * Both stay null until initPaths succeeds, so entries logged before then are written nowhere.
    */
   public static String internalDir;
   public static String externalDir;

   public static void truncateFile(File log, File temp) {
      if (log.exists() && log.canRead()) {
         long initialSize = log.length();
         // Only a file of 10 MB (10485760 bytes) or more is trimmed, and only its last 5 MB are
         // kept; a 12 MB log skips its first 7 MB and copies the remaining 5 MB into the temporary
         // file.
         if (initialSize >= 10485760L) {
            byte[] buff = new byte[80000];

            // copy only the last 5 MB of the log into the temporary file
            try (FileInputStream in = new FileInputStream(log)) {
               in.skip(log.length() - 5242880L);
               try (FileOutputStream out = new FileOutputStream(temp)) {
                  int read;
                  while ((read = in.read(buff)) != -1) {
                     out.write(buff, 0, read);
                  }
               }
            } catch (IOException ex) {
               // On a copy error the original log is left in place and nothing is renamed.
               return;
            }

            String localPath = log.toString();
            File toDelete = new File(log.getParent(), "delete.tmp");

            try {
               // The old log is first moved aside to delete.tmp, and only then does the trimmed
               // copy take the log's original name.
               if (log.renameTo(toDelete) && temp.renameTo(new File(localPath))) {
                  try {
                     if (toDelete.exists() && !toDelete.isDirectory()) {
                        toDelete.delete();
                     }
                  } catch (SecurityException se) {
                     logMessage("(_deleteFile) ", se);
                  }

                  // The notice goes through logMessage, so it is appended to both logs after the
                  // swap.
                  logMessage("\n################################ logfile truncated ################################", null);
               }
            } catch (SecurityException ignored) {
            }
         }
      }
   }

   public static synchronized void logAll(String string, Throwable e) {
      if (e != null) {
         e.toString();
      }

      appendLog(internalDir, string, e);
      appendLog(externalDir, string, e);
   }

   public static synchronized void logMessage(String string, Throwable e) {
      appendLog(internalDir, string, e);
      appendLog(externalDir, string, e);
   }

   public static synchronized void truncateLogs() {
      truncateFile(new File(internalDir, "log.txt"), new File(internalDir, "logTemp.txt"));
      truncateFile(new File(externalDir, "log.txt"), new File(externalDir, "logTemp.txt"));
   }

   /**
    * If external storage is not ready, this waits 1.5 s and asks once more; if it is still
    * unavailable, it returns without setting either directory.
    */
   public static synchronized void initPaths(Context ctx) {
      File ex = ctx.getExternalFilesDir(null);
      if (ex == null) {
         try {
            Thread.sleep(1500L);
         } catch (InterruptedException ignored) {
         }

         ex = ctx.getExternalFilesDir(null);
         if (ex == null) {
            return;
         }
      }

      internalDir = ctx.getFilesDir().toString();
      externalDir = ex.getAbsolutePath();
      new File(ex.getAbsolutePath()).getParentFile().getParent();
   }

   /**
    * Each line is the date and time, then "<2.3.2-" plus buildDate, then a tab and the text; a
    * non-null throwable adds " ###SYSTEM", a tab and its toString.
    */
   public static synchronized void appendLog(String path, String txt, Throwable e) {
      if (path != null && !path.isEmpty()) {
         File log = new File(path, "log.txt");
         if (!log.exists()) {
            try {
               log.createNewFile();
            } catch (IOException ex) {
               ex.printStackTrace();
               return;
            }
         }

         try (BufferedWriter bf = new BufferedWriter(new FileWriter(log, true))) {
            CharSequence data = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date());
            String dateLine = data.toString() + " <2.3.2-" + buildDate + ">\t";
            if (e != null) {
               bf.append(dateLine.concat(txt).concat(" ###SYSTEM\t").concat(e.toString()));
            } else {
               bf.append(dateLine.concat(txt));
            }

            bf.newLine();
         } catch (IOException ex) {
            ex.printStackTrace();
         }

      }
   }

   /**
    * Checks only the internal log: a missing file gives true, an unreadable one gives false, and
    * otherwise the answer comes from DataCodec.zipFiles.
    */
   public final synchronized boolean logContains(String phrase) {
      File log = new File(internalDir, "log.txt");
      if (!log.exists()) {
         return true;
      } else if (!log.canRead()) {
         return false;
      } else {
         DataCodec codec = new DataCodec(2);
         return codec.zipFiles(new String[]{log.toString()}, phrase);
      }
   }

   static {
      // Formats a fixed epoch-millisecond timestamp, with a non-breaking space between the date
      // and the time.
      buildDate = DateFormat.format("yyyy.MM.dd\u00a0HH:mm:ss", new Date(1654684790984L)).toString();
   }
}
