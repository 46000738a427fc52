package com.dalvirio.stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * STAND-IN for Android's download service: Robolectric's DownloadManager records a request and
 * downloads nothing. This shadow fetches the request's URI into its destination on a background
 * thread, answers query() with its status and sizes as it goes (total size -1 until it is known, as
 * Android does) and broadcasts ACTION_DOWNLOAD_COMPLETE with the id when it is done or has failed.
 */
@Implements(DownloadManager.class)
public class FetchingDownloadManager extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest download = Shadow.extract(request);
        download.setStatus(DownloadManager.STATUS_PENDING);
        download.setTotalSize(-1);
        new Thread(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(download.getUri().toString()).openConnection();
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(new File(download.getDestination().getPath()))) {
                    download.setStatus(DownloadManager.STATUS_RUNNING);
                    download.setTotalSize(connection.getContentLengthLong());
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        download.setBytesSoFar(download.getBytesSoFar() + n);
                    }
                }
                download.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (Exception e) {
                download.setStatus(DownloadManager.STATUS_FAILED);
            }
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }).start();
        return id;
    }

    // Robolectric's own cursor gives sizes only through getLong; this one gives them through getInt too
    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        // Only these four columns are given; Android's cursor has more, such as COLUMN_REASON.
        MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
        // Only the id filter is applied; a status filter on the query is ignored, unlike Android.
        for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
            DownloadManager.Request request = getRequest(id);
            if (request != null) {  // a removed download is gone from the cursor
                ShadowRequest download = Shadow.extract(request);
                cursor.addRow(new Object[] {id, download.getStatus(), download.getTotalSize(), download.getBytesSoFar()});
            }
        }
        return cursor;
    }
}
