/*
 * Streams one HTTP(S) resource per queued request into a local file on the IntentService worker
 * thread, reporting each step as a local broadcast. DOWNLOADING comes first, then PROGRESS while
 * copying, and finally one of DOWNLOADED, ERROR or CANCELLED. onDestroy runs on another thread and
 * sets a volatile flag that the copy loop checks before each write, which is how a running
 * download is cut short.
 */
package com.pellevia.loansinsurance;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request at a time. Every broadcast carries the
 * request's extras.
 */
public class FileDownloader extends IntentService
{
    private static final String BROADCAST = "com.pellevia.loansinsurance.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pellevia.loansinsurance.extra.";

    private volatile boolean stopped; ///< Set when the service is destroyed, which cancels the download in progress

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        // The worker thread reads this flag between buffer reads, so cancelling takes effect only
        // once the current read returns.
        stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        // This is sent before connecting, so receivers see DOWNLOADING even when the request then
        // fails.
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection)new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // This call performs the connection and the request, and any status of 400 or more is
            // reported as ERROR together with the status line.
            int code = connection.getResponseCode();
            if (code >= 400)
            {
                error(request, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // The type without its parameters: "text/html; charset=utf-8" gives "text/html".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            // Without this extra, every content type is accepted.
            List<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type))
            {
                error(request, "Unacceptable content type " + type);
                return;
            }
            // This is -1 when the server gives no length, and PROGRESS then carries -1 as
            // TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long copied = 0;
            // Starting at zero makes the first chunk always send a PROGRESS broadcast.
            long lastProgress = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(request.getStringExtra(EXTRA + "TO_PATH")))
            {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    if (stopped)
                    {
                        broadcast("CANCELLED", request);
                        return;
                    }
                    out.write(buffer, 0, n);
                    copied += n;
                    // At most two progress broadcasts a second, as each one updates a notification.
                    if (System.currentTimeMillis() - lastProgress >= 500)
                    {
                        lastProgress = System.currentTimeMillis();
                        // This is a copy, so the progress extras never reach the request itself or
                        // later broadcasts built from it.
                        broadcast("PROGRESS", new Intent(request)
                                .putExtra(EXTRA + "PROGRESS_BYTES", copied)
                                .putExtra(EXTRA + "TOTAL_BYTES", total));
                    }
                }
            }
            // This is reached only after both streams are closed, so every byte has been written
            // to the file.
            broadcast("DOWNLOADED", request);
        }
        catch (IOException e)
        {
            error(request, e.toString());
        }
        finally
        {
            if (connection != null)
            {
                // This runs on every exit, including the early returns for errors and
                // cancellation.
                connection.disconnect();
            }
        }
    }

    private void error(Intent request, String message)
    {
        broadcast("ERROR", new Intent(request).putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcast(String name, Intent request)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST + name).putExtras(request));
    }
}
