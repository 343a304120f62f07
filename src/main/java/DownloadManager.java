/*
 * Keeps a queue of download tasks, saved as one record in the "dllist" record store, and downloads
 * them one at a time over HTTP into files under saveDir. initialize finds the save directory and
 * reloads the list; after that, a caller drives tick repeatedly, and every third call picks the
 * first eligible task and runs runDownload to the end on the caller's thread. runDownload resumes
 * from the size of the file on disk by sending a Range header, copies the body in small chunks,
 * and on end of stream or a 416 reply renames the file and removes the task from the list. The
 * static connection and stream fields are shared by runDownload and closeConnections, and start
 * and stop toggle running, which the copy loop checks after each chunk. Most of the methods that
 * change the list lock on tasks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class DownloadManager {
   /**
    * Queue in list order: pickNextTask scans it from index 0, addTask caps it at 32 entries, and
    * saveTaskList persists it.
    */
   public static Vector tasks = new Vector();
   /**
    * Joined to file names with no separator added, so stored paths rely on this string already
    * ending in one; while it is null, tick does nothing.
    */
   public static String saveDir;
   /**
    * The task runDownload is working on; runDownload checks it for null during the request and the
    * copy, so clearing it from another thread through releaseCurrent ends the download.
    */
   private static DownloadTask currentTask;
   public static boolean running = false;
   /**
    * Counts skipped ticks: with the post-increment test, calls see 0 and 1 and return, the third
    * sees 2 and does the work, so work happens on every third tick.
    */
   private static int tickCounter = 0;
   /**
    * These four handles belong to the single running download; runDownload opens them and
    * closeConnections closes them and sets them to null.
    */
   static HttpConnection httpConn = null;
   static OutputStream outStream = null;
   static InputStream inStream = null;
   static FileConnection fileConn = null;

   public static void initialize() {
      FileUtils.findSavePath();
      saveDir = FileUtils.savePath;
      if (saveDir != null) {
         try {
            loadTaskList();
         } catch (Exception e) {
            // Only a RecordStoreException from the closeRecordStore in loadTaskList's finally can
            // get here, since that method's body catches everything else; a null saveDir then
            // disables tick.
            saveDir = null;
         }

      }
   }

   /**
    * runDownload blocks until the copy ends or a check makes it return, so one tick can last as
    * long as the whole download.
    */
   public static void tick() {
      if (running && saveDir != null) {
         if (tickCounter++ < 2) {
            return;
         }

         tickCounter = 0;
         // A task stays current across ticks until completion, failure, release or removal clears it.
         if (currentTask == null) {
            try {
               // Any error from picking is ignored; the next work tick tries again.
               currentTask = pickNextTask();
            } catch (Exception e) {
            }
         }

         // running is checked again because stop may have been called from another thread.
         if (currentTask != null && running) {
            runDownload(currentTask);
         }
      }

   }

   public static void stop() {
      running = false;
      // The released task gets status 2, so pickNextTask can choose it again after start.
      releaseCurrent();
   }

   public static void start() {
      running = true;
   }

   public static void releaseCurrent() {
      if (currentTask != null) {
         // Status 2 keeps the task eligible for pickNextTask, and clearing currentTask makes the
         // copy loop in runDownload return at its next check.
         currentTask.setStatus((byte) 2);
         currentTask = null;
      }

      // The next pick then waits another three ticks.
      tickCounter = 0;
   }

   /**
    * Checks in order: the 32-task cap, then (with checkDuplicate) a same-URL task and an empty
    * video file name, then (unless ignoreDownloadedFile) a file of the same name already in
    * saveDir; each failed check throws CodedException.
    */
   public static void addTask(DownloadTask task, boolean checkDuplicate, boolean ignoreDownloadedFile) throws CodedException {
      synchronized (tasks) {
         if (tasks.size() >= 32) {
            throw new CodedException("无法添加任务！下载列表最多只能有 32 个任务");
         } else {
            String path = null;
            if (checkDuplicate) {
               for (int i = 0; i < tasks.size(); i++) {
                  DownloadTask t = (DownloadTask) tasks.elementAt(i);
                  if (t.getUrl().equals(task.getUrl())) {
                     throw new CodedException("该任务已在下载列表中。");
                  }
               }

               path = task.getVideoFileName();
               if (path == null || path.length() < 1) {
                  throw new CodedException("无法添加任务！您要下载的资源不存在");
               }
            }

            if (!ignoreDownloadedFile) {
               // Compares the video file name with the path string of each entry that listChildren
               // returns for saveDir.
               ResourceEntry[] childs = FileUtils.listChildren(new ResourceEntry(saveDir, null), (byte) 2);
               if (childs != null) {
                  for (int i = 0; i < childs.length; i++) {
                     if (path.equals(childs[i].getPathString())) {
                        // The extra code (byte) 1 sets this rejection apart from the others.
                        throw new CodedException("您要下载的文件已存在，是否再下载一次 ？", (byte) 1);
                     }
                  }
               }
            }

            // New tasks go to the end, so they are picked after older eligible ones; the list is
            // saved at once.
            tasks.addElement(task);
            saveTaskList();
         }
      }
   }

   /**
    * Returns null rather than an empty array when the list is empty; the array is a snapshot of
    * the references, taken under the lock.
    */
   public static DownloadTask[] getTasks() {
      DownloadTask[] result = null;
      synchronized (tasks) {
         if (tasks.size() > 0) {
            result = new DownloadTask[tasks.size()];

            for (int i = 0; i < tasks.size(); i++) {
               DownloadTask t = (DownloadTask) tasks.elementAt(i);
               result[i] = t;
            }
         }

         return result;
      }
   }

   /**
    * Returns the first task whose status is neither 3 nor 4 and sets it to status 1, or null; for
    * example, statuses [3, 4, 2] pick index 2.
    */
   private static DownloadTask pickNextTask() {
      DownloadTask t = null;
      synchronized (tasks) {
         if (tasks.size() <= 0) {
            return null;
         } else {
            for (int i = 0; i < tasks.size(); i++) {
               t = (DownloadTask) tasks.elementAt(i);
               if (t.getStatus() != 3 && t.getStatus() != 4) {
                  break;
               }

               // Reset so that a loop ending without a break leaves null.
               t = null;
            }

            if (t != null) {
               t.setStatus((byte) 1);
            }

            return t;
         }
      }
   }

   /**
    * Closes the HTTP connection, the output stream, the input stream and the file, in that order,
    * and sets each to null; if a close throws, the catch repeats the same sequence, so the handles
    * after the failed one still get closed.
    */
   private static void closeConnections() {
      try {
         if (httpConn != null) {
            httpConn.close();
            httpConn = null;
         }

         if (outStream != null) {
            outStream.close();
            outStream = null;
         }

         if (inStream != null) {
            inStream.close();
            inStream = null;
         }

         if (fileConn != null) {
            fileConn.close();
            fileConn = null;
         }
      } catch (Exception error) {
         try {
            if (httpConn != null) {
               httpConn.close();
               httpConn = null;
            }

            if (outStream != null) {
               outStream.close();
               outStream = null;
            }

            if (inStream != null) {
               inStream.close();
               inStream = null;
            }

            if (fileConn != null) {
               fileConn.close();
               fileConn = null;
            }
         } catch (Exception e) {
         }

         // Close errors are swallowed, so callers never see them.
         return;
      } catch (Throwable t) {
         try {
            if (httpConn != null) {
               httpConn.close();
               httpConn = null;
            }

            if (outStream != null) {
               outStream.close();
               outStream = null;
            }

            if (inStream != null) {
               inStream.close();
               inStream = null;
            }

            if (fileConn != null) {
               fileConn.close();
               fileConn = null;
            }
         } catch (Exception e) {
         }

         throw t;
      }

      try {
         if (httpConn != null) {
            httpConn.close();
            httpConn = null;
         }

         if (outStream != null) {
            outStream.close();
            outStream = null;
         }

         if (inStream != null) {
            inStream.close();
            inStream = null;
         }

         if (fileConn != null) {
            fileConn.close();
            fileConn = null;
         }
      } catch (Exception e) {
      }

   }

   private static void runDownload(DownloadTask task) {
      // Drops handles left over if an earlier run returned before its finally.
      closeConnections();
      // A task that failed for good is let go, so the next tick picks another task.
      if (task.getStatus() == 4) {
         currentTask = null;
         return;
      }

      // A blank save directory is looked up again before building file paths.
      if (saveDir == null || saveDir.trim().length() < 1) {
         FileUtils.findSavePath();
         saveDir = FileUtils.savePath;
      }

      String saveFileName = task.getVideoFileName();
      long dataLength = 0L;
      int stage = 0;

      try {
         // A task that already has an existing file reuses it, so its size becomes the resume
         // offset; otherwise a new file is created in saveDir.
         if (task.getActionPath() != null && task.getActionPath().trim().length() >= 1 && FileUtils.fileExists(task.getActionPath())) {
            fileConn = FileUtils.openConnection(task.getActionPath());
         } else {
            DisplayCanvas.logDebug("saveDir:" + saveDir);
            fileConn = FileUtils.openOrCreate(saveDir, saveFileName, 0);
            String downloadedName = fileConn.getName();
            fileConn.rename(downloadedName + ".do");
            task.setActionPath(saveDir + downloadedName);
            // the renamed file is opened anew: a connection may keep its old name after rename
            fileConn.close();
            fileConn = FileUtils.openConnection(task.getActionPath());
            // Saving here keeps actionPath, so a later run takes the reuse branch above.
            saveTaskList();
         }

         // stage records how far the attempt got and is written to the log by the catch.
         stage = 1;
         dataLength = 0L;
         if (fileConn != null) {
            dataLength = fileConn.fileSize();
            // FileConnection.fileSize gives -1 when the size can't be read; this is clamped to 0,
            // which means a full download.
            if (dataLength < 0L) {
               dataLength = 0L;
            }

            String url = task.getUrl();
            stage = 2;
            if (url != null && url.trim().length() >= 1) {
               stage = 3;
               if (url.indexOf("http://") >= 0) {
                  url = url.substring(7, url.length());
               }

               int idx = url.indexOf('/');
               stage = 4;
               // With no slash, the method returns without a retry count and the task stays
               // current, so the next work tick runs it again.
               if (idx >= 0) {
                  String host = url.substring(0, idx);
                  String path = url.substring(idx + 1, url.length());
                  stage = 5;
                  if (AppConfig.useGateway) {
                     // go through the gateway proxy, passing the real host in X-Online-Host
                     httpConn = (HttpConnection) Connector.open("http://10.0.0.172:80/" + path, Connector.READ, true);
                     if (httpConn == null) {
                        DisplayCanvas.logDebug("conn is null");
                        return;
                     }

                     httpConn.setRequestProperty("X-Online-Host", host);
                  } else {
                     // The direct connection uses the full original URL, not the split host and
                     // path.
                     httpConn = (HttpConnection) Connector.open(task.getUrl(), Connector.READ, true);
                  }

                  if (httpConn == null) {
                     DisplayCanvas.logDebug("conn is null");
                     return;
                  }

                  httpConn.setRequestProperty("Accept", "*/*");
                  httpConn.setRequestProperty("User-Agent", "Profile/MIDP-2.0 Configuration/CLDC-1.1");
                  httpConn.setRequestProperty("Content-Type", "application/octet-stream");
                  httpConn.setRequestProperty("Accept", "application/octet-stream");
                  httpConn.setRequestProperty("Content-Language", "en-US");
                  httpConn.setRequestProperty("Connection", "Keep-Alive");
                  httpConn.setRequestMethod("GET");
                  stage = 6;
                  // For example, 5000 bytes already on disk send "bytes=5000-".
                  if (dataLength > 0L) {
                     httpConn.setRequestProperty("RANGE", "bytes=" + dataLength + "-");
                  }

                  stage = 7;
                  // getResponseCode sends the request and may block, which is why currentTask and
                  // running are checked again afterwards.
                  int rspCode = httpConn.getResponseCode();
                  stage = 8;
                  if (currentTask != null && running) {
                     DisplayCanvas.logDebug("rspCode=" + rspCode);
                     if (rspCode != 200 && rspCode != 206 && rspCode != 302) {
                        // 416 (range not satisfiable) means the server has nothing past the
                        // offset, so the file is treated as already complete; other unexpected
                        // codes count a retry.
                        if (rspCode == 416 && task.getActionPath() != null) {
                           renameDownloaded(task, fileConn);
                           onDownloadComplete(task);
                           DisplayCanvas.logDebug("416");
                           return;
                        }

                        task.incrementRetry();
                        return;
                     }

                     stage = 9;
                     String headerValue;
                     // Only one redirect is followed, and the Range header is always sent there,
                     // as "bytes=0-" when nothing is on disk.
                     if (rspCode == 302) {
                        headerValue = httpConn.getHeaderField("Location");
                        httpConn.close();
                        httpConn = (HttpConnection) Connector.open(headerValue);
                        httpConn.setRequestProperty("Accept", "*/*");
                        httpConn.setRequestProperty("RANGE", "bytes=" + dataLength + "-");
                        int detailCode = httpConn.getResponseCode();
                        if (detailCode != 200 && detailCode != 206) {
                           if (detailCode == 416 && task.getActionPath() != null) {
                              renameDownloaded(task, fileConn);
                              onDownloadComplete(task);
                              DisplayCanvas.logDebug("302 && 416");
                              return;
                           }

                           task.incrementRetry();
                           return;
                        }
                     }

                     // A server that ignores Range answers 200 with the whole file, which is then
                     // written from the start.
                     if (httpConn.getResponseCode() == 200 && dataLength > 0L) {
                        dataLength = 0L;
                        task.downloadedBytes = 0L;
                     }

                     stage = 10;
                     // For a 206 reply, Content-Length is the length of the remaining part, not of
                     // the whole file.
                     headerValue = httpConn.getHeaderField("Content-Length");
                     stage = 11;
                     if (currentTask != null && running) {
                        stage = 12;
                        long downloadSize = 0L;
                        DisplayCanvas.logDebug("contentLength=" + headerValue);
                        if (headerValue != null && headerValue.trim().length() > 0) {
                           try {
                              // A value that doesn't parse leaves the size at 0.
                              downloadSize = Long.parseLong(headerValue);
                           } catch (Exception e) {
                              DisplayCanvas.logDebug("downloadSize err:" + e);
                           }
                        }

                        stage = 13;
                        // The size is recorded only on a fresh start whose size is still unknown,
                        // so a resumed part's length never replaces it.
                        if (dataLength == 0L && task.getSize() == 0L) {
                           task.setSize(downloadSize);
                           saveTaskList();
                        }

                        stage = 14;
                        DisplayCanvas.logDebug("dataLength=" + dataLength);
                        stage = 15;
                        // The byte offset makes writing start right after the bytes already on
                        // disk.
                        outStream = fileConn.openOutputStream(dataLength);
                        stage = 16;
                        inStream = httpConn.openInputStream();
                        stage = 17;
                        // savedSize counts reads, not bytes: progress is reported every 25 reads
                        // (at most 3200 bytes) and the list is saved every 35 reads.
                        byte[] buf = new byte[128];
                        int bytesRead = -1;
                        int savedSize = 0;
                        saveTaskList();
                        DisplayCanvas.logDebug("to while=");

                        while ((bytesRead = inStream.read(buf)) != -1) {
                           outStream.write(buf, 0, bytesRead);
                           task.downloadedBytes += bytesRead;
                           // On return the written bytes stay in the file and the finally closes
                           // the streams; when only TaskDispatcher has pending work, currentTask
                           // stays set and the next work tick resumes from the file size.
                           if (currentTask == null || !running || TaskDispatcher.pendingTasks.size() > 0 || task.getStatus() == 4) {
                              return;
                           }

                           ++savedSize;
                           if (savedSize % 25 == 0 && task.callback != null) {
                              task.callback.onRange(task.downloadedBytes, task.getSize());
                           }

                           if (savedSize % 35 == 0) {
                              saveTaskList();
                           }
                        }

                        outStream.flush();
                        // End of stream is taken as completion.
                        renameDownloaded(task, fileConn);
                        onDownloadComplete(task);
                        return;
                     }

                     return;
                  }

                  return;
               }

               return;
            }

            return;
         }

         DisplayCanvas.logDebug("err: dataFile is null!");
         // Reached only when no file connection could be opened.
         task.incrementRetry();
      } catch (Exception e) {
         DisplayCanvas.logDebug(stage + "_download err:" + e);
         // A retry is counted only while the task is still current, so a release from another
         // thread isn't treated as a failure.
         if (currentTask != null) {
            task.incrementRetry();
         }

         return;
      } finally {
         closeConnections();
      }

   }

   /**
    * A failed rename is thrown to runDownload, which counts a retry instead of finishing the task.
    */
   private static void renameDownloaded(DownloadTask task, FileConnection dataFile) throws IOException {
      if (task == null) {
         return;
      }

      // The new name comes from DownloadTask.baseName applied to the stored path;
      // FileConnection.rename takes a bare name in the same directory.
      String newName = task.baseName(task.getActionPath());
      dataFile.rename(newName);
   }

   private static void onDownloadComplete(DownloadTask task) {
      try {
         // currentTask is cleared at the end in every case, so the next work tick picks another
         // task.
         tasks.removeElement(task);
         // After completion, actionPath points at the file under its video file name.
         task.actionPath = saveDir + task.getVideoFileName();
         saveTaskList();
         if (task.callback != null) {
            task.callback.onEvent((byte) 0, "下载完成！您可以点击[马上播放]或者选择选项菜单中的[本地文件]查看");
         }
      } catch (Exception e) {
         e.printStackTrace();
         task.incrementRetry();
      }

      currentTask = null;
   }

   /**
    * Layout: an int task count, then for each task an int length and its bytes, all in record 1,
    * which is overwritten, or added when the store has no records.
    */
   public static void saveTaskList() {
      int recordId = 1;
      int count = tasks.size();
      RecordStore rs = null;

      try {
         rs = RecordStore.openRecordStore("dllist", true);
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dataOutputStream = new DataOutputStream(bos);
         dataOutputStream.writeInt(count);
         byte[] itemBytes = null;

         for (int i = 0; i < count; i++) {
            DownloadTask item = (DownloadTask) tasks.elementAt(i);
            itemBytes = item.toBytes();
            if (item != null && itemBytes.length > 1) {
               dataOutputStream.writeInt(itemBytes.length);
               dataOutputStream.write(itemBytes);
            }
         }

         dataOutputStream.flush();
         itemBytes = bos.toByteArray();
         if (itemBytes != null && itemBytes.length > 0) {
            if (rs.getNumRecords() > 0) {
               rs.setRecord(recordId, itemBytes, 0, itemBytes.length);
            } else {
               rs.addRecord(itemBytes, 0, itemBytes.length);
            }
         }

         dataOutputStream.close();
         bos.close();
      } catch (Exception e) {
         DisplayCanvas.logDebug("saveInfo err:" + e);
      } finally {
         try {
            if (rs != null) {
               rs.closeRecordStore();
            }
         } catch (Exception e) {
         }

      }

   }

   private static void loadTaskList() throws RecordStoreException {
      RecordStore rs = null;

      try {
         // A missing store makes openRecordStore throw; the catch logs it and the saveTaskList at
         // the end creates the store.
         rs = RecordStore.openRecordStore("dllist", false);
         if (rs == null) {
            return;
         }

         int numberRecords = rs.getNumRecords();
         // Pending events are cleared whenever the store opens, even when it holds no record.
         DisplayCanvas.pendingEvents.removeAllElements();
         if (numberRecords < 1) {
            return;
         }

         byte[] buf = rs.getRecord(1);
         ByteArrayInputStream bis = new ByteArrayInputStream(buf);
         DataInputStream dataInputStream = new DataInputStream(bis);
         int count = dataInputStream.readInt();
         Hashtable items = new Hashtable();

         int i;
         DownloadTask item;
         for (i = 0; i < count; i++) {
            int len = dataInputStream.readInt();
            byte[] itemBytes = new byte[len];
            dataInputStream.read(itemBytes);
            item = DownloadTask.fromBytes(itemBytes);
            // Keyed by task id, so a later entry with the same id replaces an earlier one;
            // Hashtable enumeration order isn't defined, so the reloaded order can differ from the
            // saved one.
            items.put("" + item.getTaskId(), item);
         }

         if (items.size() > 0) {
            Enumeration en = items.elements();
            while (en.hasMoreElements()) {
               item = (DownloadTask) en.nextElement();
               if (item != null) {
                  try {
                     // checkDuplicate drops tasks with a repeated URL or an empty name, and
                     // ignoreDownloadedFile skips the directory check.
                     addTask(item, true, true);
                  } catch (CodedException e) {
                     DisplayCanvas.logDebug("ffff:" + e);
                  }
               }
            }
         }
      } catch (Exception e) {
         DisplayCanvas.logDebug("downloadList err:" + e);
      } finally {
         if (rs != null) {
            rs.closeRecordStore();
         }

      }

      // Saving again removes the dropped entries from the store.
      saveTaskList();
   }

   public static void resumeTask(DownloadTask task) {
      synchronized (tasks) {
         // Only tasks not in status 1 or 2 change, and they end in status 2 with a zero retry
         // count, so pickNextTask can choose them.
         if ((task.getStatus() != 1) && (task.getStatus() != 2)) {
            if (task.getStatus() == 4) {
               task.downloadedBytes = 0L;
               String tmpPath = task.getActionPath();
               // A stored path whose file is gone is cleared, so runDownload creates a new file.
               if (tmpPath != null && !FileUtils.fileExists(tmpPath)) {
                  task.setActionPath(null);
               }
            }

            task.setRetryCount(0);
            task.setStatus((byte) 2);
            saveTaskList();
         }

      }
   }

   public static void pauseTask(DownloadTask task) {
      synchronized (tasks) {
         if ((task.getStatus() == 1) || (task.getStatus() == 2)) {
            // releaseCurrent gives the current task status 2 and clears it; this task then gets 3,
            // which pickNextTask skips.
            if (task.getStatus() == 1) {
               releaseCurrent();
            }

            task.setStatus((byte) 3);
            saveTaskList();
         }

      }
   }

   public static void resumeAll() {
      synchronized (tasks) {
         if (tasks.size() > 0) {
            for (int i = 0; i < tasks.size(); i++) {
               resumeTask((DownloadTask) tasks.elementAt(i));
            }
         }

      }
   }

   public static void pauseAll() {
      synchronized (tasks) {
         if (tasks.size() > 0) {
            for (int i = 0; i < tasks.size(); i++) {
               pauseTask((DownloadTask) tasks.elementAt(i));
            }
         }

      }
   }

   public static void removeTask(DownloadTask task) {
      // Clearing running makes an ongoing copy loop return; it is set true again at the end,
      // whatever it was before the call.
      running = false;
      synchronized (tasks) {
         if (task.getStatus() == 1) {
            task.setStatus((byte) 3);
            releaseCurrent();
         }

         tasks.removeElement(task);
         saveTaskList();

         try {
            if (task.callback != null) {
               // The progress callback gets -1 for both values when a task is removed.
               task.callback.onRange(-1L, -1L);
            }

            if (task.getActionPath() != null) {
               // Removing a task also deletes its file.
               FileUtils.deletePath(task.getActionPath());
            }

            DisplayCanvas.logDebug("del file ok");
         } catch (Exception e) {
            DisplayCanvas.logDebug("del file err1:" + e);
         }

         running = true;
         DisplayCanvas.flushDirtyRegions();
      }
   }

   public static void shutdown() {
      synchronized (tasks) {
         pauseAll();
         stop();

         // Removing while indexing skips elements, so the outer loop repeats: [A, B, C] loses A
         // and C in the first pass and B in the second.
         while (tasks.size() > 0) {
            for (int i = 0; i < tasks.size(); i++) {
               removeTask((DownloadTask) tasks.elementAt(i));
            }
         }
      }

      start();
   }
}
