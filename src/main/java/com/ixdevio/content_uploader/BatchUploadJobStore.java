package com.ixdevio.content_uploader;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for storing BatchUploadJob objects.
 * Upload jobs are identified by integer indicies.
 * This class is a singleton.
 */
public class BatchUploadJobStore {
    private static BatchUploadJobStore instance = null;
    private List<BatchUploadJob> batchJobs;

    private BatchUploadJobStore() {
        this.batchJobs = new ArrayList<>();
    }

    public static BatchUploadJobStore getInstance() {
        if (instance == null) {
            instance = new BatchUploadJobStore();
        }
        return instance;
    }

    /**
     * The next getInstance starts with an empty list, so indices handed out earlier no longer
     * resolve.
     */
    public static void freeInstance() {
        instance = null;
    }

    /**
     * Returns the job's list position. Jobs are never removed here, so an index stays valid until
     * freeInstance.
     */
    public int addbatchItem(BatchUploadJob item) {
        batchJobs.add(item);
        return batchJobs.size() - 1;
    }

    public BatchUploadJob get(int i) {
        return batchJobs.get(i);
    }
}
