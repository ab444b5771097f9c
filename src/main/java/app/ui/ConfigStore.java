/*
 * Gives file helpers through one shared instance in InstanceHolder: sorting names by extension,
 * splitting names, checking, deleting, sizing, copying and moving files and directory trees,
 * creating directories, and writing or reading text and serialized string lists. Most failures are
 * logged through LogFiles and returned as false, zero or an empty string instead of being thrown.
 * moveFileOrDirectory builds on copyFile and on itself for each child, and the three-argument
 * saveFile_String calls createDirectory before it writes.
 */
package app.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.List;

import pl.renrovel.jatrax_kt_mobile.AtraxKT;

public final class ConfigStore {
   public static final class InstanceHolder {
      public static final ConfigStore INSTANCE = new ConfigStore();
   }

   // Anything that is not a known picture extension counts as a document.
   public final String getFileCategory(String fileName) {
      // A null or empty name gets "" instead of a category.
      if (fileName != null && !fileName.isEmpty()) {
         // Lowercasing makes the match case-insensitive only for extensions stored in lowercase in
         // FileTypes.
         String lowerName = fileName.toLowerCase();
         int i = 0;

         while(true) {
            int imageCount = FileTypes.imageExtensions.length;
            if (i >= imageCount) {
               int documentCount = FileTypes.documentExtensions.length;

               for(int j = 0; j < documentCount; ++j) {
                  if (lowerName.endsWith(FileTypes.documentExtensions[j])) {
                     return "Document";
                  }
               }

               return "Document";
            }

            if (lowerName.endsWith(FileTypes.imageExtensions[i])) {
               return "Picture";
            }

            ++i;
         }
      }

      return "";
   }

   public final String getFileExtension(String fileName) {
      String ext;
      if (fileName == null) {
         ext = "";
      } else {
         int dotIndex = fileName.lastIndexOf(".");
         // A dot at index 0 or no dot gives "", so ".profile" has no extension; "a.tar.gz" gives
         // ".gz", dot included.
         ext = dotIndex <= 0 ? "" : fileName.substring(dotIndex);
      }

      return ext;
   }

   public final String getFileNameWithoutExtension(String fileName) {
      if (fileName == null) {
         return "";
      } else {
         // 46 is the char code of '.'; unlike getFileExtension, a leading dot is cut here, so
         // ".profile" becomes "" and "a.tar.gz" becomes "a.tar".
         int lastDot = fileName.lastIndexOf(46);
         String nameWithoutExt;
         if (lastDot != -1) {
            nameWithoutExt = fileName.substring(0, lastDot);
         } else {
            nameWithoutExt = fileName;
         }

         return nameWithoutExt;
      }
   }

   public final boolean fileExists(String fileName) {
      boolean exists = false;
      if (fileName != null && !fileName.isEmpty()) {
         try {
            File file = new File(fileName);
            // A directory counts as not existing; a SecurityException is logged and gives false.
            if (file.exists() && !file.isDirectory()) {
               exists = true;
            }
         } catch (SecurityException e) {
            LogFiles.logMessage("(fileExists) ", e);
         }
      }

      return exists;
   }

   // Moves by copying each file and deleting the source once the copy succeeded.
   public final boolean moveFileOrDirectory(File fromFile, File toFile) {
      boolean result;
      boolean bool;
      // A directory is moved by creating the target and then moving each child into it with a
      // recursive call.
      if (fromFile.isDirectory()) {
         bool = true;
         if (!toFile.exists()) {
            // mkdir creates only the last level, so the target's parent must already exist or the
            // move returns false at once.
            boolean created = toFile.mkdir();
            if (!created) {
               return false;
            }
         }

         // list() can return null, and then the loop is skipped and bool stays true, so the source
         // directory itself is still deleted if possible.
         String[] names = fromFile.list();
         result = bool;
         if (names != null) {
            int index = 0;
            int count = names.length;

            while(true) {
               result = bool;
               if (index >= count) {
                  break;
               }

               String name = names[index];
               File source = new File(fromFile, name);
               File target = new File(toFile, name);
               // After the first child that fails, the remaining children are skipped, so the
               // source keeps what was not moved and the call returns false.
               if (bool) {
                  result = this.moveFileOrDirectory(source, target);
                  if (!result) {
                     bool = false;
                  } else {
                     bool = result;
                  }
               } else {
                  bool = result;
               }

               ++index;
            }
         }

         // The source directory is removed only when every child moved; delete succeeds only on an
         // empty directory.
         if (bool) {
            try {
               fromFile.delete();
            } catch (SecurityException e) {
               LogFiles.logMessage("(deleteDir) ", e);
            }
         }
      } else {
         // A single file is copied first, and the source is deleted only if the copy succeeded, so
         // a failed copy leaves the source in place.
         bool = this.copyFile(fromFile, toFile);
         result = bool;
         if (bool) {
            try {
               fromFile.delete();
            } catch (SecurityException e) {
               LogFiles.logMessage("(deleteFile) ", e);
            }
         }
      }

      return result;
   }

   public final boolean _deleteFile(File file) {
      if (file == null) {
         return false;
      } else {
         try {
            // Only an existing regular file is deleted; a missing path or a directory gives false.
            if (file.exists() && !file.isDirectory()) {
               return file.delete();
            }
         } catch (SecurityException e) {
            LogFiles.logMessage("(_deleteFile) ", e);
         }

         return false;
      }
   }

   public final boolean _deleteFile(String fileName) {
      boolean delete = false;
      if (fileName != null && !fileName.isEmpty()) {
         try {
            File file = new File(fileName);
            if (file.exists() && !file.isDirectory()) {
               delete = file.delete();
            }
         } catch (SecurityException e) {
            LogFiles.logMessage("(_deleteFile) ", e);
         }
      }

      return delete;
   }

   public final long fileLength(String fileName) {
      long l = 0L;
      if (fileName != null && !fileName.isEmpty()) {
         try {
            File file = new File(fileName);
            if (file.exists() && !file.isDirectory()) {
               // Zero is returned alike for a missing path, a directory and an empty file.
               l = file.length();
            }
         } catch (SecurityException e) {
            LogFiles.logMessage("(fileLength) ", e);
         }
      }

      return l;
   }

   public final boolean copyFile(File from, File to) {
      // Opening the output creates or truncates the target; a missing source throws
      // FileNotFoundException, which is an IOException, so it is logged and gives false.
      try (FileInputStream fis = new FileInputStream(from);
           FileOutputStream fos = new FileOutputStream(to)) {
         FileChannel source = fis.getChannel();
         FileChannel destination = fos.getChannel();
         source.transferTo(0L, source.size(), destination);
      } catch (IOException e) {
         LogFiles.logMessage("(copyFile) ", e);
         return false;
      }

      return true;
   }

   public final boolean deleteRecursively(String strPath) {
      boolean bool;
      // A null path throws NullPointerException from the File constructor, as it is not caught
      // here.
      if (new File(strPath).exists()) {
         // Path passed as its own argument so spaces in it cannot split it into several targets.
         String[] command = new String[]{"rm", "-f", "-r", strPath};
         Runtime runtime = Runtime.getRuntime();

         try {
            // exec starts the process and does not wait for it, so true means the command was
            // launched, not that the deletion finished.
            runtime.exec(command);
            bool = true;
         } catch (IOException e) {
            LogFiles.logMessage("(_deleteDir) ", e);
            bool = false;
         }
      } else {
         bool = false;
      }

      return bool;
   }

   public final boolean createDirectory(String path) {
      boolean create;
      if (path != null && !path.isEmpty()) {
         File directory = new File(path);
         if (!directory.exists()) {
            // mkdirs also creates missing parents; an existing path gives true only if it is a
            // directory, so an existing regular file gives false.
            create = directory.mkdirs();
         } else {
            create = directory.isDirectory();
         }
      } else {
         create = false;
      }

      return create;
   }

   public final boolean saveFile_arrayList(String fileNameWPath, List<String> data) {
      // An empty list is rejected and logged like a null one, so no file is written for it.
      if (fileNameWPath != null && !fileNameWPath.isEmpty() && data != null && !data.isEmpty()) {
         try (FileOutputStream fileOut = new FileOutputStream(fileNameWPath);
              ObjectOutputStream out = new ObjectOutputStream(fileOut)) {
            // The list is written with Java serialization; a list class that is not Serializable
            // makes writeObject throw NotSerializableException, an IOException, so the call
            // returns false.
            out.writeObject(data);
         } catch (IOException e) {
            LogFiles.logMessage("(saveFile_arrayList) ", e);
            return false;
         }

         return true;
      }

      LogFiles.logMessage("(saveFile_arrayList) fileNameWPath == null || fileNameWPath.isEmpty() || data == null || data.isEmpty() ", null);
      return false;
   }

   public final boolean saveFile_String(String fileNameWPath, String data) {
      boolean success = false;
      // Empty data is allowed and leaves an empty file; FileWriter overwrites any existing file
      // and encodes with the platform default charset.
      if (fileNameWPath != null && data != null) {
         try {
            Writer fw = new FileWriter(fileNameWPath);

            try {
               fw.write(data);
               fw.flush();
            } catch (Throwable e) {
               try {
                  fw.close();
               } catch (Throwable closeError) {
                  e.addSuppressed(closeError);
               }

               throw e;
            }

            fw.close();
            success = true;
         } catch (Exception e) {
            LogFiles.logMessage("(saveFile_String) ", e);
         }
      }

      return success;
   }

   /**
    * Returns nothing, so callers learn of a failed directory or write only from the log.
    */
   public final void saveFile_String(String strPath, String strFileName, String strData) {
      if (strPath != null && strData != null) {
         if (!this.createDirectory(strPath)) {
            LogFiles.logMessage("(saveFile_String:createDirectory) ".concat(strPath), null);
         } else {
            try {
               // The file name is joined to the directory with AtraxKT.pathSeparator; a null
               // strFileName makes concat throw inside this try, so it is logged, not thrown.
               Writer fw = new FileWriter(strPath.concat(AtraxKT.pathSeparator).concat(strFileName));

               try {
                  fw.write(strData);
                  fw.flush();
               } catch (Throwable e) {
                  try {
                     fw.close();
                  } catch (Throwable closeError) {
                     e.addSuppressed(closeError);
                  }

                  throw e;
               }

               fw.close();
            } catch (Exception e) {
               LogFiles.logMessage("(saveFile_String) ", e);
            }
         }
      }
   }

   public final String readTextFromFile(String filePath) {
      if (filePath != null && !filePath.isEmpty()) {
         File file = new File(filePath);
         // A missing file returns "" without a log entry, while read errors below are logged.
         if (!file.exists()) {
            return "";
         }

         String message = "(readTextFromFile:cannotReadFile) ";
         IOException error;
         try {
            // The buffer is sized from length() cast to int and filled by one read call.
            byte[] data = new byte[(int)file.length()];
            try (FileInputStream fis = new FileInputStream(file)) {
               fis.read(data);
            }

            // The bytes are decoded with the platform default charset.
            return new String(data);
         } catch (FileNotFoundException e) {
            // FileNotFoundException can also mean an existing file that cannot be opened, but it
            // is still logged under the fileNotFound tag.
            error = e;
            message = "(readTextFromFile:fileNotFound) ";
         } catch (IOException e) {
            error = e;
         }

         LogFiles.logMessage(message, error);
         return "";
      }

      return "";
   }
}
