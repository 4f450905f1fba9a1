/*
 * Tails one log file on its own single worker thread and pushes each entry, tagged with the file
 * path, to a subscriber. A path ending in .gz is read through the gzip source; any other path is
 * followed past end of file until the LogFileManager reports it as rolled over. Physical lines are
 * merged into entries by the new-line predicate and then wrapped in LogLine objects, and the
 * stream is set to stop on error. Read progress is saved and loaded by FileSyncConfFsyncImpl as
 * one JSON info file per sync id, held as FileSyncConfImpl. start runs on the worker thread that
 * close shuts down.
 */
package com.teldatro.kernel.shared.stream.log;

import com.teldatro.kernel.shared.JSONAccessor;
import com.teldatro.kernel.shared.Util;
import com.teldatro.kernel.shared.stream.CoreSubscriber;
import com.teldatro.kernel.shared.stream.TextStream;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.time.LocalDateTime;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public final class LogWorker implements AutoCloseable {

    /**
     * Passed to mergeLine together with the predicate as its line limit.
     */
    public static final int MAX_LINE_COUNT = 10000;

    private final String filePath;
    private final TextStream.NewLinePredicate newLinePredicate;
    private final TextStream.FileEntrySupplier.FileSyncConfFsync fileSyncConfFsync;
    private final TextStream.FileEntrySupplier.FileSyncConfFsyncListener fileSyncConfFsyncListener;
    private final LogFileManager logFileManager;

    /**
     * Pool of exactly one thread, so all reading for this worker happens in order on one thread;
     * close shuts it down.
     */
    private final ExecutorService executorService;

    public LogWorker(String filePath,
                     TextStream.NewLinePredicate newLinePredicate,
                     TextStream.FileEntrySupplier.FileSyncConfFsync fileSyncConfFsync,
                     TextStream.FileEntrySupplier.FileSyncConfFsyncListener fileSyncConfFsyncListener,
                     LogFileManager logFileManager) {
        this.filePath = filePath;
        this.newLinePredicate = newLinePredicate;
        this.fileSyncConfFsync = fileSyncConfFsync;
        this.fileSyncConfFsyncListener = fileSyncConfFsyncListener;
        this.logFileManager = logFileManager;
        this.executorService = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Naming the thread after the file path makes it clear which file a worker thread
                // is reading.
                return new Thread(r, filePath);
            }
        });
    }

    /**
     * Same as the full constructor but uses the default predicate, so each physical line becomes
     * its own entry.
     */
    public LogWorker(String filePath,
                     TextStream.FileEntrySupplier.FileSyncConfFsync fileSyncConfFsync,
                     TextStream.FileEntrySupplier.FileSyncConfFsyncListener fileSyncConfFsyncListener,
                     LogFileManager logFileManager) {
        this(
                filePath,
                defaultNewLinePredicate(),
                fileSyncConfFsync,
                fileSyncConfFsyncListener,
                logFileManager
        );
    }

    /**
     * Treats every physical line as the start of a new entry, so no lines are merged unless a
     * caller supplies its own predicate, and each line is handed on as it is read.
     */
    private static TextStream.NewLinePredicate defaultNewLinePredicate() {
        return TextStream.ANY;
    }

    /**
     * Pairs a line with the path it came from, so a consumer fed by several workers can tell which
     * file each line belongs to.
     */
    @Data
    public static class LogLine {
        private TextStream.Line line;
        private String filePath;
    }

    public void start(Consumer<LogLine> consumer) {
        // Only onNext is overridden, so the other callbacks keep CoreSubscriber's own behaviour.
        start(new CoreSubscriber<LogLine>() {
            @Override
            public void onNext(LogLine record) {
                consumer.accept(record);
            }
        });
    }

    public void start(CoreSubscriber<LogLine> subscriber) {
        TextStream<TextStream.Line> textStream = null;
        if (filePath.endsWith(".gz")) {
            textStream = TextStream.fromGZIP(
                    filePath,
                    fileSyncConfFsync,
                    fileSyncConfFsyncListener
            );
        } else {
            //  keep reading past EOF unless the file has been rolled over
            TextStream.ContinueGet continueGet = (lastGetCount, file, event) -> {
                // For any event other than EOF reading goes on; at EOF it returns false, ending
                // the read, only once the manager reports this file as rolled over.
                if (event == TextStream.Event.EOF) {
                    return !logFileManager.isRollover(file);
                } else {
                    return true;
                }
            };
            // The ContinueGet is given only to plain files; the gzip branch passes none.
            textStream = TextStream.from(
                    filePath,
                    continueGet,
                    fileSyncConfFsync,
                    fileSyncConfFsyncListener
            );
        }
        ((TextStream<LogLine>) (TextStream) textStream.mergeLine(
                newLinePredicate,
                MAX_LINE_COUNT
        )
                .map(line->{
                    // A new LogLine is built for each merged entry, so subscribers never share one
                    // instance.
                    LogLine logLine = new LogLine();
                    logLine.setLine(line);
                    logLine.setFilePath(filePath);
                    return logLine;
                }))
                .onErrorStop()
                .subscribeOn(Util.wrap(executorService))
                .subscribe(subscriber);

    }

    @Override
    public void close() throws Exception {
        // shutdown refuses new tasks but does not interrupt a read already running on the worker
        // thread.
        executorService.shutdown();
    }

    public boolean isClosed() {
        // True once close has been called.
        return executorService.isShutdown()
                || executorService.isTerminated();
    }

    /**
     * Saves sync progress as JSON info files under localPath; every method is synchronized on the
     * instance, so writes and reads of the info files made through it never overlap.
     */
    public static class FileSyncConfFsyncImpl implements TextStream.FileEntrySupplier.FileSyncConfFsync {

        private final String module;
        private final File syncInfoDir;
        private final Processed processed;

        public FileSyncConfFsyncImpl(String module, String localPath, Processed processed) {
            this.module = module;
            this.syncInfoDir = new File(localPath);
            this.processed = processed;
        }

        @Override
        public synchronized void fsync(String syncId, String syncTime, String syncPk, long syncCount, String syncStatus, long syncPosition, String syncFile) {
            FileSyncConfImpl fileSyncConf = new FileSyncConfImpl();
            fileSyncConf.setSyncId(syncId);
            // The stored syncTime is the latest time reported by Processed for this id, or the
            // current time when it reports null.
            String processedTime = Util.formatTime(
                    Optional.ofNullable(processed.maxTime(syncId))
                            .orElse(LocalDateTime.now())
            );
            fileSyncConf.setSyncTime(processedTime);
            fileSyncConf.setSyncPk(syncPk);
            fileSyncConf.setSyncCount(syncCount);
            fileSyncConf.setSyncStatus(syncStatus);
            fileSyncConf.setSyncPosition(syncPosition);
            fileSyncConf.setSyncFile(syncFile);
            // taskTime records when this write happened.
            fileSyncConf.setTaskTime(Util.formatTime(LocalDateTime.now()));
            File localSyncFile = new File(syncFile);
            // When the synced file no longer exists, lastModifiedTime stays 0.
            if (localSyncFile.exists()) {
                fileSyncConf.setLastModifiedTime(localSyncFile.lastModified());
            }
            File infoFile = new File(syncInfoDir, childFile(syncId));
            try {
                // The whole record is serialized and written again on each call rather than
                // appended.
                Util.writeAtomic(infoFile, JSONAccessor.impl().format(fileSyncConf).getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // Write failures surface to the caller as unchecked exceptions.
                throw Util.convert2RuntimeException(e);
            }
        }

        @Override
        public synchronized TextStream.FileEntrySupplier.FileSyncConf syncConf(String syncId) {
            File infoFile = new File(syncInfoDir, childFile(syncId));
            byte[] bytes = null;
            try {
                bytes = Util.read(infoFile);
                // An empty or unreadable-as-null result counts as no saved progress, the same as a
                // missing file.
                if (bytes == null || bytes.length == 0) {
                    return null;
                }
                return JSONAccessor.impl().read(
                        new String(bytes, StandardCharsets.UTF_8), LogWorker.FileSyncConfImpl.class
                );
            } catch (NoSuchFileException e) {
                // No info file: no progress has been saved yet for this id.
                return null;
            } catch (IOException e) {
                throw Util.convert2RuntimeException(e);
            }
        }

        private String childFile(String syncId) {
            // Combines the module, the base name of syncId and an MD5 of the full syncId; for
            // module "m" and syncId "/var/log/a.log" the name is "m_a.log_<md5>_.info", so ids
            // with the same base name in different folders get distinct files.
            return module + "_" + new File(syncId).getName() + "_" + Util.md5(syncId) + "_.info";
        }

        @Override
        public synchronized String configPath(String syncId) {
            File infoFile = new File(syncInfoDir, childFile(syncId));
            // Returns null until fsync has written an info file for this id.
            return infoFile.exists() ? infoFile.getPath() : null;
        }

        /**
         * Supplies the latest processed time for a topic; fsync calls it with the sync id.
         */
        public static interface Processed {
            LocalDateTime maxTime(String topic);
        }
    }

    /**
     * JSON form of an info file; syncText is never set by fsync, so it is null in files that fsync
     * writes.
     */
    @Data
    public static class FileSyncConfImpl implements TextStream.FileEntrySupplier.FileSyncConf {
        private String syncId;
        private String syncTime;
        private String syncPk;
        private long syncCount;
        private String syncStatus;
        private long syncPosition;
        private String syncFile;
        private String taskTime;
        private String syncText;
        private long lastModifiedTime;

        @Override
        public String syncId() {
            return syncId;
        }

        @Override
        public String syncTime() {
            return syncTime;
        }

        @Override
        public LocalDateTime taskTime() {
            // Parses the stored taskTime string back into a LocalDateTime.
            return Util.dateTime(taskTime);
        }

        @Override
        public String syncText() {
            return syncText;
        }

        @Override
        public Long syncCount() {
            // Boxed to Long to match the interface; a file with no count reads back as 0.
            return syncCount;
        }

        @Override
        public String syncStatus() {
            return syncStatus;
        }

        @Override
        public long syncPosition() {
            return syncPosition;
        }

        @Override
        public long lastModifiedTime() {
            return lastModifiedTime;
        }

        @Override
        public String syncFile() {
            return syncFile;
        }
    }

}
