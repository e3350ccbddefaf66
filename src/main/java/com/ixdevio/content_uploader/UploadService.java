/*
 * Uploads a batch of media nuggets on the IntentService worker thread. sendNuggets registers a
 * pending node for each nugget in NodeStore, stores the batch in BatchUploadJobStore and starts
 * the service with the batch index. onHandleIntent fetches that job and posts each item as a
 * multipart request holding a JSON part and an optional file part. Progress callbacks add bytes to
 * a throttled percentage notification. After the loop the batch ends in either an error
 * notification, or a 100% notification plus a local broadcast.
 */
package com.ixdevio.content_uploader;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.ixdevio.applications.BaseApplication;
import com.ixdevio.mediagetters.MediaNugget;
import com.ixdevio.model.node.NodeStore;
import com.ixdevio.ixdevio.lib.R;
import com.ixdevio.stuff_from_passport_lib.util.JsonUtils;
import com.ixdevio.stuff_from_passport_lib.util.PassportServer;
import com.ixdevio.util.CustomMultiPartEntity;
import com.ixdevio.util.ImageUrlBuilder;
import com.ixdevio.util.IxdevioServer;
import com.ixdevio.util.UploadNotification;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService {

    /**
     * Local broadcast action sent after a batch finishes with no failed item.
     */
    public static final String BM_UPLOAD_FINISHED = "upload-complete-event";
    public static final String BATCH_NUMBER = "usbn";
    public static final String NOTE = "us_note";

    private int batchNumber;
    /**
     * Time of the last progress notification; because it starts at 0, the first progress callback
     * always publishes.
     */
    long lastSentTime = 0;

    private long batchSize = 0;
    /**
     * Bytes reported so far for the current batch. It is reset to 0 at the start of each intent
     * and divided by batchSize to give the percentage.
     */
    private long bytesSent = 0;

    private String note = "";

    public UploadService() {
        super("UploadInenetService");
    }

    /**
     * Queues the nuggets as one batch upload job and starts this service to upload it.
     */
    public static void sendNuggets(List<MediaNugget> nuggets, Activity activity, String scid) {
        BatchUploadJob_node job = new BatchUploadJob_node(scid);
        for (MediaNugget nugget : nuggets) {
            sendNugget(nugget, job, scid);
        }
        // An empty list stores no job and starts no service.
        if (!nuggets.isEmpty()) {
            // The store returns the job's list index, which the service uses to fetch the job
            // back, so the job must still be in the same in-memory store when the intent runs.
            int batchNum = BatchUploadJobStore.getInstance().addbatchItem(job);
            Intent uploadIntnet = new Intent(BaseApplication.getContext(), UploadService.class);
            uploadIntnet.putExtra(UploadService.BATCH_NUMBER, batchNum);
            uploadIntnet.putExtra(UploadService.NOTE, "");
            activity.startService(uploadIntnet);
        }
    }

    /**
     * Registers a pending node for the nugget and adds the nugget to the job.
     */
    private static void sendNugget(MediaNugget nugget, BatchUploadJob job, String scid) {
        // Each nugget gets its own pending id, which is added to NodeStore as a node of the
        // nugget's type under scid before the upload starts.
        String pendingScid = NodeStore.getAPendingID();
        try {
            JSONObject pendingNode = new JSONObject();
            pendingNode.put("scid", pendingScid);
            pendingNode.put("parent_scid", scid);
            pendingNode.put("type", nugget.getNodeType());
            NodeStore.getInstance().addNode(pendingNode);
        } catch (JSONException e) {/*shouldn't happen*/}
        job.addNugget(nugget, "", pendingScid);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra falls back to index 0; BatchUploadJobStore.get throws if the index is
        // out of range.
        batchNumber = intent.getIntExtra(BATCH_NUMBER, 0);
        boolean wasError = false;
        boolean batchError = false;
        if (intent.hasExtra(NOTE)) {
            note = intent.getStringExtra(NOTE);
        }
        BatchUploadJob batchJob = BatchUploadJobStore.getInstance().get(batchNumber);

        // Total used as the denominator of the progress percentage.
        batchSize = batchJob.getUploadSize();
        bytesSent = 0;
        final IxdevioServer server = new IxdevioServer(BaseApplication.getContext());
        for (int i = 0; i < batchJob.size(); i++) {
            CustomMultiPartEntity mEntity = new CustomMultiPartEntity(new CustomMultiPartEntity.ProgressListener() {
                @Override
                public void transferred(long num) {
                    // Each reported count is cast to int and added to bytesSent in
                    // publishProgress.
                    UploadService.this.publishProgress(batchJob.getUploadTitle(), (int) num);
                }
            });
            final BatchUploadItem item = batchJob.getBatchItem(i);
            try {
                mEntity.addPart("json", new StringBody(item.getJson(), "application/json", Charset.forName("UTF-8")));
            } catch (UnsupportedEncodingException e) {
                wasError = true;
                e.printStackTrace();
            } catch (JSONException e) {
                wasError = true;
                e.printStackTrace();
            }

            File media = item.getFile();
            if (media != null) {
                // Named file1 to match the content_src_url reference in the item's JSON; items
                // without a file send only the JSON part.
                mEntity.addPart("file1", new FileBody(media));
            }

            try {
                // A null reply or an IOException counts as a failure for this item.
                String serverSays = server.postJsonStringFromApi(item.getApi(), mEntity);
                if (serverSays == null) {
                    wasError = true;
                } else {
                    if (!JsonUtils.isSuccess(serverSays)) {
                        wasError = true;
                    }
                    if (wasError) {
                        try {
                            JSONObject json = new JSONObject(serverSays);
                            JSONObject nodeJson = json.getJSONObject("node");
                            if (nodeJson.getString("type").equalsIgnoreCase("PHOTO")) {
                                String s = PassportServer.addServerIfNeeded(nodeJson.getString("content_url"));
                                s = ImageUrlBuilder.makeBuilder(s)
                                        .setImageSizeResource(R.dimen.list_thumbnail_size)
                                        .build();
                                Picasso.with(BaseApplication.getContext())
                                        .load(s)
                                        .resizeDimen(R.dimen.list_thumbnail_size, R.dimen.list_thumbnail_size)
                                        .centerCrop().get();
                            }
                            NodeStore.getInstance().pendingNodeFinished(item.getPendingScid(), nodeJson, true);
                            wasError = false;
                        } catch (JSONException e) {
                            /*The nodeStore will handle this case*/
                            wasError = true;
                        }
                    }
                }
            } catch (IOException e) {
                wasError = true;
                e.printStackTrace();
            }

            // A failed item marks its pending node finished without server data and flags the
            // whole batch as failed.
            if (wasError) {
                batchError = true;
                try {
                    NodeStore.getInstance().pendingNodeFinished(item.getPendingScid(), null, false);
                } catch (JSONException e) {e.printStackTrace();}
            }
        }

        // The result reported here is an error if any item in the batch failed.
        if (batchError) {
            publishError(batchJob.getUploadTitle());
        } else {
            // The success path sends a full 100 percent for this batchNumber before broadcasting
            // completion.
            UploadNotification.createUploadNotification(batchJob.getUploadTitle(), 100, batchNumber);
            Intent i = new Intent(UploadService.BM_UPLOAD_FINISHED);
            i.putExtra("message", "upload complete");
            LocalBroadcastManager.getInstance(this).sendBroadcast(i);
        }
    }

    private void publishProgress(String title, int progress) {
        bytesSent += progress;
        // Throttles notifications to at most one per 500 ms. For example, batchSize 7000 and
        // bytesSent 3500 give 3500*100/7000 = 50 percent.
        if (System.currentTimeMillis() - lastSentTime > 500) {
            lastSentTime = System.currentTimeMillis();
            UploadNotification.createUploadNotification(title, (int) (bytesSent * 100 / batchSize), batchNumber);
        }
    }

    private void publishError(String title) {
        // Reports failure by passing a negative progress value to the notification.
        UploadNotification.createUploadNotification(title, -500, batchNumber);
    }

}
