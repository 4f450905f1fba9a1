/*
 * Declares the contract for starting backups and for listing, reading and updating backup records.
 * It also declares the string constants and the BackupTask type those records use. A
 * BackupMetaStoreProvider supplies a backup root directory and a LemonEngine for backup metadata.
 * Records are exchanged as maps keyed by backupTaskKey.
 */
package com.teldatro.kernel.shared.vfile;

import com.teldatro.kernel.shared.Model;
import lombok.Data;

import java.util.List;
import java.util.Map;

public interface BackupMgr {
    void registerBackupMetaStoreProvider(BackupMetaStoreProvider provider);

    BackupTask backup(BackupErrorAndSourceEngineErrorListener listener) throws Exception;

    /**
     * Supplies a listener whose onError does nothing, so any error passed to it is dropped.
     */
    default BackupTask backup() throws Exception {
        return backup(e -> {
        });
    }

    List<Map<String, Object>> list();
    void updateBackupTask(String backupTaskKey, Map<String, Object> map);
    Map<String, Object> get(String backupTaskKey);

    /**
     * Statuses are plain strings, so stored values must be compared with equals against these
     * constants.
     */
    class BackupStatus {
        public static final String INIT = "INIT";
        public static final String RUNNING = "RUNNING";

        public static final String COPYING_FILE = "COPYING_FILE";
        public static final String LOCAL_DISK_OK = "LOCAL_DISK_OK";

        public static final String LOADING_FILE = "LOADING_FILE";
        public static final String WRITING_MYSQL = "WRITING_MYSQL";

        public static final String SUCCESS = "SUCCESS";
        public static final String FAILED = "FAILED";
    }

    class VerifyStatus {
        public static final String PASSED = "PASSED";
        /**
         * Same text as BackupStatus.FAILED, so the field holding it decides which meaning applies.
         */
        public static final String FAILED = "FAILED";
        public static final String NOT_VERIFY = "NOT_VERIFY";
    }

    interface BackupErrorAndSourceEngineErrorListener {
        void onError(Exception e);
    }

    /**
     * Lombok generates getters, setters, equals, hashCode and toString for every field.
     */
    @Data
    class BackupTask implements Model {
        private String engine;
        private String status;
        private int count = 0;
        private long startTimeMs;
        private long rolloverTimeMs;
        private long endTimeMs;
        private int errorCount;
        private String error;
        private int successCount;
        private String verifyStatus;

        private String host;
        /**
         * Boxed fields can be null, while primitive fields default to zero.
         */
        private Long totalBytes;
        private String sourceDir;
        private String backupDir;

        private Integer fileCount;
        private Long fileBytes;
        private String fileSet;
        private String fileSetHash;
        private long createTimeMs;
        private long updateTimeMs;
        private String backupTaskKey;
        private Long taskIdInMysql;
    }

    interface BackupMetaStoreProvider {
        String backupRootDir();

        LemonEngine backupMetaEngine();
    }
}
