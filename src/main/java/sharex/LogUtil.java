/*
 * Mirrors enabled log calls to logcat and, when a file writer is set, to files in a log directory.
 * Each static method checks the enabled flag, queues the entry on the writer's background handler
 * thread, then calls the matching Log method. On that thread the writer opens a file named from
 * its start time and the process id, prunes older files, and writes one formatted line per entry.
 * It starts a new file past 8 MB, and any failure drops the writer so the next entry reopens a
 * file.
 */
package sharex;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

@SuppressLint("SimpleDateFormat")
public final class LogUtil {

    /**
     * writeEntry reads and replaces currentFile and writer only inside runnables on its handler
     * thread, so entries are written in the order they were posted.
     */
    static final class FileLogWriter {
        File currentFile;
        PrintWriter writer;
        private SimpleDateFormat nameFormat;
        SimpleDateFormat dateFormat;

        private File logDir;
        private volatile Handler handler;

        /**
         * A log file whose name does not match this pattern is deleted during pruning.
         */
        private Pattern fileNamePattern;

        /**
         * Errors from flush or close are ignored, so cleanup inside a catch block never throws
         * again.
         */
        static void closeQuietly(PrintWriter writer) {
            if (writer != null) {
                try {
                    writer.flush();
                    writer.close();
                } catch (Throwable e) {
                }
            }
        }

        /**
         * Double-checked lazy start of the single "FileLogThread" looper. The volatile field lets
         * later calls skip the lock.
         */
        private Handler getHandler() {
            if (handler == null) {
                synchronized (this) {
                    if (handler == null) {
                        HandlerThread thread = new HandlerThread("FileLogThread");
                        thread.start();
                        handler = new Handler(thread.getLooper());
                    }
                }
            }
            return handler;
        }

        /**
         * Called from getWriter after a new current file has been chosen and before it is opened,
         * so that file is not yet in the listing.
         */
        private void pruneOldLogs() {

            if (logDir.isDirectory()) {
                File[] files = logDir.listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        String name = file.getName();
                        return name.endsWith("log");
                    }
                });
                List<File> toBeDeleted = new ArrayList<File>();
                String filename = null;
                if (currentFile != null) {
                    filename = currentFile.getName();
                }
                int thresHold = 10;
                for (File file : files) {
                    String name = file.getName();
                    // Names compare as strings, and the time-first name format makes that order
                    // chronological. Files that sort after the current name are deleted outright.
                    if (!fileNamePattern.matcher(name).matches() || (filename != null && filename.compareTo(name) < 0)) {
                        file.delete();
                    } else {
                        toBeDeleted.add(file);
                    }
                }
                // Example: with 13 kept files sorted newest first, indexes 12, 11 and 10 are
                // deleted, which leaves the 10 newest.
                if (toBeDeleted.size() > thresHold) {
                    Collections.sort(toBeDeleted, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            return rhs.getName().compareTo(lhs.getName());
                        }
                    });
                    for (int i = toBeDeleted.size() - 1; i >= thresHold; i--) {
                        toBeDeleted.get(i).delete();
                    }
                }
            }
        }

        final PrintWriter getWriter() {
            if (writer == null) {
                synchronized (this) {
                    if (writer == null) {
                        try {
                            // The name is the start time as year-month-day_hour-minute-second, an
                            // underscore, the process id and ".log".
                            File file = new File(logDir, String.format("%s_%s.log",
                                    new Object[]{
                                            (nameFormat != null ? nameFormat : (nameFormat = new SimpleDateFormat("yyyyMMdd_HH-mm-ss", Locale.getDefault()))).format(new Date()), Process.myPid()
                                    }));

                            File parent = file.getParentFile();

                            // The second exists() covers a directory that appeared between the
                            // first check and a failed mkdirs.
                            if (parent.exists() || parent.mkdirs() || parent.exists()) {
                                // Removing a same-named file makes the new log start empty even
                                // though the stream opens in append mode.
                                if (file.exists()) {
                                    file.delete();
                                }
                            } else {
                                file = null;
                            }
                            currentFile = file;
                            if (currentFile == null) {
                                // Returning null with writer still null makes the next entry try
                                // to open a file again.
                                return null;
                            }
                            pruneOldLogs();
                            writer = new PrintWriter(new FileOutputStream(currentFile, true), true);
                        } catch (Throwable e) {
                            // Any failure resets the state, so the next call starts over with a
                            // new file.
                            closeQuietly(writer);
                            writer = null;
                            currentFile = null;
                        }
                    }
                }
            }
            return writer;
        }

        /**
         * tid is read here on the caller's thread, because inside the runnable Process.myTid would
         * give the handler thread's id. Nothing is written if no handler exists.
         */
        public final void writeEntry(final int level, String tag, String msg, Throwable tr, final Object... args) {
            int tid = Process.myTid();
            Handler handler = getHandler();
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // start a new file once the current one exceeds 8 MB
                            if (currentFile != null && currentFile.length() > 8388608) {
                                // Clearing both fields makes getWriter below open a fresh file
                                // with a new timestamped name.
                                closeQuietly(writer);
                                writer = null;
                                currentFile = null;
                            }
                            PrintWriter w = getWriter();
                            String levelName = null;
                            if (w != null) {
                                String message = msg;

                                // The message is formatted only when args are given, so a '%' in a
                                // message without args is written as is.
                                if (!(args == null || args.length <= 0)) {
                                    message = String.format(message, args);
                                }

                                Object[] columns = new Object[8];

                                if (dateFormat == null) {
                                    dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                                }
                                columns[0] = dateFormat.format(new Date());
                                columns[1] = Process.myPid();
                                columns[2] = tid;
                                columns[3] = Process.myUid();
                                // Example: pid 1234, tid 1240, uid 10085, level D and tag Share
                                // give "1234-1240 10085/? D/Share hello" after the timestamp.
                                columns[4] = "?";
                                switch (level) {
                                    case Log.VERBOSE:
                                        levelName = "V";
                                        break;
                                    case Log.DEBUG:
                                        levelName = "D";
                                        break;
                                    case Log.INFO:
                                        levelName = "I";
                                        break;
                                    case Log.WARN:
                                        levelName = "W";
                                        break;
                                    case Log.ERROR:
                                        levelName = "E";
                                        break;
                                    case Log.ASSERT:
                                        levelName = "A";
                                        break;
                                    default:
                                        levelName = "UNKNOWN";
                                        break;
                                }
                                columns[5] = levelName;
                                columns[6] = tag;
                                columns[7] = message;
                                w.println(String.format("%s %s-%s %s/%s %s/%s %s", columns));
                                if (tr != null) {
                                    tr.printStackTrace(w);
                                    w.println();
                                }
                            }
                        } catch (Throwable e) {
                            // A throw while formatting or writing closes and drops the file, so
                            // the next entry starts a new one.
                            closeQuietly(writer);
                            writer = null;
                            currentFile = null;
                        }
                    }
                });
            }
        }

    }

    /**
     * Gates every static method. When it is false they return 0 and log nowhere.
     */
    private static boolean enabled;
    /**
     * When null, entries go only to logcat.
     */
    private static FileLogWriter fileLogger;

    public static int debug(String tag, String msg) {
        if (enabled && msg != null) {
            if (fileLogger != null) {
                fileLogger.writeEntry(Log.DEBUG, tag, msg, null);
            }
            return Log.d(tag, msg);
        }
        return 0;
    }

    /**
     * Unlike debug, error and info, this method does not filter out a null msg.
     */
    public static int errorWithThrowable(String tag, String msg, Throwable tr) {
        if (!enabled) {
            return 0;
        }
        if (fileLogger != null) {
            fileLogger.writeEntry(Log.ERROR, tag, msg, tr);
        }
        return Log.e(tag, msg, tr);
    }

    public static int error(String tag, String msg) {
        if (enabled && msg != null) {
            if (fileLogger != null) {
                fileLogger.writeEntry(Log.ERROR, tag, msg, null);
            }
            return Log.e(tag, msg);
        }
        return 0;
    }

    public static int info(String tag, String msg) {
        if (!enabled) {
            return 0;
        }
        if (msg == null) {
            return 0;
        }
        if (fileLogger != null) {
            fileLogger.writeEntry(Log.INFO, tag, msg, null);
        }
        return Log.i(tag, msg);
    }
}
