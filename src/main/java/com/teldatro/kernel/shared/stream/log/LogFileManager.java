package com.teldatro.kernel.shared.stream.log;

import java.io.File;
import java.util.List;

import lombok.Data;

/**
 * Provides services to monitor file changes when there are new log files.
 */
public interface LogFileManager extends AutoCloseable {


    /**
     * Return the unique name of module.
     *
     * @return module that provides this manager
     */
    String module();

    /**
     * Get the log file path that is managed.
     */
    String logPath();


    /**
     * Check whether this file is sealed (rolled over), which is not
     * related to whether it was submitted or not.
     * <p/>
     * <b>It must not throw any exception.</b>
     * If file is static or not rollover format, it is treated as rollover
     * by default.
     *
     * @param file file to check rollover
     * @return true if it's rollover, or it's usually not concerned by this class.
     */
    boolean isRollover(File file);


    /**
     * Try to watch log folder to see if there are new log files which have appeared.
     * <p/>
     * It is meant to be scheduled as a routine:
     * <pre>
     *     while (true) {
     *         try {
     *            watch();
     *            Thread.sleep(config.watchTimeSec() * 1000L);
     *         } catch(InterruptedException ignore){
     *
     *         }
     *     }
     * </pre>
     */
    void watch();

    /**
     * Submit a file so that its changes are gathered as part of the data flow.
     * <p/>
     * The file must be in the source directory.
     * <p/>
     * Also it may be rollover before stream start to read it.
     *
     * @param filePath file need to watch
     * @return true if manager accept it, else not to accept
     */
    boolean submit(String filePath);

    /**
     * Return all new files that are being processed
     *
     * @return new files that are being processed
     */
    List<String> inProcessingFiles();

    /**
     * Return whether the file is processing
     *
     * @param filePath file path
     * @return true if processing, else return false
     */
    boolean isProcessing(String filePath);

    /**
     * Get the time and bytes lag of the file
     *
     * @param file log file
     * @return lag
     */
    Lag lag(String file);


    /**
     * Get file manager stat
     *
     * @return file manager stat
     */
    FileManagerStat managerStat();


    /**
     * Lag info.
     */
    @Data
    class Lag {
        /**
         * Time lag, milliseconds
         */
        private long timeMs;
        /**
         * Bytes lag, bytes
         */
        private long bytes;
    }

    /**
     * Manager stat:
     * <ul>
     *      <li>Active log files stat</li>
     *      <li>Files stat</li>
     * </ul>
     */
    @Data
    class FileManagerStat {

        /**
         * Identifies the manager instance that produced this stat, kept apart from logFilePath.
         */
        private String managerId;
        /**
         * Log path that is managed
         */
        private String logFilePath;
        /**
         * New log files that are being processed
         */
        private List<String> activeLogFiles;
        /**
         * Stat of all log files
         */
        private List<FileStat> allLogFiles;
    }


    /**
     * File stat.
     */
    @Data
    class FileStat {
        /**
         * Lag, size and time fields come from the same file, so bytesLag and timeMsLag are
         * measured against fileSize and lastModifiedTime for that path.
         */
        private String filePath;
        private long lastModifiedTime;
        private long timeMsLag;
        private long bytesLag;
        private long fileSize;
        private boolean support;
        /**
         * autoScheduled and manualScheduled are separate flags, so a file can carry both, either
         * or neither.
         */
        private boolean autoScheduled;
        private boolean manualScheduled;
        private boolean dir;
        /**
         * Optional message for this file; it may be null when there is nothing to report.
         */
        private String warning;
        private boolean active;
    }


    /**
     * Settings for a manager. Every member has a default, so an empty implementation is a complete
     * configuration.
     */
    interface Config {

        /**
         * Defaults to 3. An implementation can override this, and defaultConfig() uses the value
         * as it stands.
         */
        default int rolloverCheckCount() {
            return 3;
        }

        /**
         * Pause in seconds between watch() calls in the scheduling loop shown on watch(). The loop
         * multiplies it by 1000L, so the default of 30 becomes a 30000 ms sleep.
         */
        default int watchTimeSec() {
            return 30;
        }

        /**
         * Returns an anonymous implementation that overrides nothing, so every setting keeps its
         * interface default: 3 rollover checks and a 30-second watch interval.
         */
        static Config defaultConfig() {
            return new Config() {
            };
        }

    }


}
