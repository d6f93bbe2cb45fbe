/*
 * Uploads a list of content URIs to an image server as multipart/form-data POST requests that are
 * written by hand over a raw socket on port 80. startUpload first gathers each URI's display name,
 * size and MIME type. It then either groups the files into batches or sends one file per request,
 * and for each request it calls uploadImages to stream the data and read the HTTP reply, then
 * handleResponse to match the JSON answer back to the files. The socket field is opened by
 * startUpload and used by every uploadImages call, so uploadImages only works while startUpload
 * has it connected. Progress and results go to an optional listener, and every access to it holds
 * the instance lock.
 */
package com.fendedex.designer.upload;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PsoUpload2 {
    // max bytes that can be transfered in one http post
    private static final int MAX_UPLOAD_SIZE = 25 * 1024 * 1024;
    // max number of files in list that can be transfered in one http post
    private static final int MAX_FILE_AMOUNT = 5;

    private static final int MAX_FILE_SIZE = 5 * 1024 * 1024;
    /**
     * Each part opens with two hyphens plus this boundary, and the body ends with the boundary
     * wrapped in hyphens on both sides (FOOTER).
     */
    private static final String BOUNDARY = "*****";
    private static final String TWO_HYPHENS = "--";
    private static final String LINE_END = "\r\n";

    /**
     * FOOTER is "--*****--\r\n", 11 characters, and its length seeds the Content-Length total
     * before any part is counted.
     */
    private static final String FOOTER = TWO_HYPHENS + BOUNDARY + TWO_HYPHENS + LINE_END;

    // INFO: Content-Length has to match http-posted data, else it will be ignored
    private static final String HEADER = "POST %s HTTP/1.1\n" +
            "Host: %s\n" +
            "User-Agent: Photo Designer App\n" +
            "Accept: application/json\n" +
            "Accept-Language: de-de,de;q=0.8,en-us;q=0.5,en;q=0.3\n" +
            "Accept-Encoding: deflate\n" +
            "Accept-Charset: utf-8;q=0.7,*;q=0.7\n" +
            "Keep-Alive: 300\n" +
            "Connection: keep-alive\n" +
            "Content-Type: multipart/form-data; boundary=" + BOUNDARY + "\n" +
            "Content-Length: %d\n\n";
    /**
     * Formatted per file with the batch index, filename and MIME type, so the form fields are
     * named file_0, file_1 and so on, restarting at 0 for every batch.
     */
    private static final String OPENING_PART = TWO_HYPHENS + BOUNDARY +
            LINE_END +
            "Content-Disposition: form-data; name=\"file_%d\";filename=\"%s\"" +
            LINE_END +
            "Content-Type: %s" + LINE_END + LINE_END;

    /**
     * fileCount is taken from the array length at construction and drives every loop in
     * startUpload.
     */
    private final Uri[] uploadList;
    private final int fileCount;

    /**
     * Used both as the read buffer size for file data and as the chunk size for reading the
     * response body.
     */
    private static final int MAX_CHUNK_SIZE = 4096;
    /**
     * Only the content resolver is used from it, for queries, file descriptors and input streams.
     */
    private Context context;

    /**
     * The mode selects between one POST per file and batched POSTs; uploadMode defaults to
     * batched.
     */
    public static final int UPLOAD_MODE_SINGLE = 0;
    public static final int UPLOAD_MODE_MULTI = 1;

    /**
     * drivername key must match the key used in your flexupload php create option map
     */
    private String drivername;
    /**
     * host is used both for the socket connection and for the Host header, and urlServer is the
     * request path with its query string; startUpload sets both.
     */
    private String host;
    private String urlServer;

    private int uploadMode = UPLOAD_MODE_MULTI;


    /**
     * Both arguments must be non-null, since the array length and the application context are read
     * at once.
     */
    public PsoUpload2(Context context, Uri[] uriList) {
        this.uploadList = uriList;
        this.fileCount = uploadList.length;
        this.context = context.getApplicationContext();
    }

    /**
     * One instance is filled per URI in startUpload before any byte is sent; fileSize drives the
     * Content-Length, the progress maths and the end of the copy loop.
     */
    private static class ImageMetaData {
        public Uri uri;
        public String filename, mimeType;
        public long fileSize;
    }

    private OnUploadProgressListener listener;

    /**
     * Synchronized on the same lock that wraps every listener call, so swapping the listener
     * cannot interleave with a callback in progress.
     */
    public synchronized void setOnUploadProgressListener(OnUploadProgressListener listener) {
        this.listener = listener;
    }

    public synchronized void removeOnUploadProgressListener() {
        this.listener = null;
    }


    /**
     * Callbacks run on the thread that called startUpload. Progress values cover the whole upload
     * from 0 to 100, and onUploadFault can fire once per rejected file as well as once for an
     * exception.
     */
    public interface OnUploadProgressListener {
        void onUploadStart();

        void onUploadProgress(int perCent);

        void onImageFinished(Uri uri, String filename, String aliaskey, String drivername);

        void onUploadFinish();

        void onUploadFault();
    }

    /**
     * A new socket is created by each startUpload call and closed in its finally block.
     */
    private Socket socket;

    /**
     * Sends one POST that holds every entry of mediaData, maps progress into the range start to
     * end, and returns the response body on status 200 or throws IOException otherwise.
     */
    protected String uploadImages(ImageMetaData mediaData[], float start, float end) throws IOException {

        String[] imageHeader = new String[mediaData.length];
        long totalFileSize = 0;

        // Example: one 1000-byte file whose part header encodes to 100 bytes gives 11 + 100 + 1000
        // + 2 = 1113.
        long totalLength = FOOTER.length();
        for (int index = 0; index < mediaData.length; index++) {
            imageHeader[index] = String.format(OPENING_PART, index,
                    mediaData[index].filename,
                    mediaData[index].mimeType);
            totalFileSize += mediaData[index].fileSize;
            totalLength = totalLength +
                    imageHeader[index].getBytes().length +
                    mediaData[index].fileSize + LINE_END.length();
        }
        // This batch's share of the overall percentage; the batch's bytes are spread across it.
        float percentBase = end - start;

        OutputStream output = socket.getOutputStream();
        // Locale.US keeps the %d for Content-Length in ASCII digits whatever the device locale.
        output.write(String.format(Locale.US, HEADER, this.urlServer, this.host, totalLength).getBytes());
        int pos;
        byte[] read = new byte[MAX_CHUNK_SIZE];
        InputStream fis;
        int prevPerCent = -1;
        long bytesSent = 0;
        for (int index = 0; index < mediaData.length; index++) {
            output.write(imageHeader[index].getBytes());
            fis = context.getContentResolver().openInputStream(mediaData[index].uri);
            // The first chunk is read before the loop and each pass writes the current chunk and
            // then reads the next, so bytesSent already includes the chunk read ahead.
            pos = fis.read(read, 0, MAX_CHUNK_SIZE);
            bytesSent = bytesSent + pos;
            long bytesLeft = mediaData[index].fileSize;
            // The loop stops by counting down the declared file size rather than waiting for end
            // of stream, so the bytes written match the announced Content-Length.
            while (bytesLeft > 0) {
                output.write(read, 0, pos);
                bytesLeft = bytesLeft - pos;
                // Example: with start 20, end 60, totalFileSize 10000 and bytesSent 4096, the
                // result is 4096 * 40 / 10000 + 20 = 36.38, truncated to 36.
                int perCount = (int) ((bytesSent * percentBase / totalFileSize) + start);
                // The listener is only told when the whole-number percentage rises, which keeps
                // the callback count at most about one per percent.
                if (prevPerCent < perCount) {
                    synchronized (this) {
                        if (listener != null) {
                            listener.onUploadProgress(perCount);
                        }
                    }
                    prevPerCent = perCount;
                }
                pos = fis.read(read, 0, MAX_CHUNK_SIZE);
                bytesSent = bytesSent + pos;
            }
            fis.close();
            output.write(LINE_END.getBytes());
        }
        output.write(FOOTER.getBytes());
        output.flush();

        // The reply is read on the same socket connection the request went out on.
        BufferedReader socketCharsIn = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        int status = 0, contentLength = 0;
        String line = socketCharsIn.readLine();
        // Header lines are read until the first blank line. The status comes from the second token
        // of the status line, so "HTTP/1.1 200 OK" gives 200, and Content-Length only matches with
        // this exact capitalisation.
        while (line != null && !line.trim().equals("")) {
            if (line.startsWith("HTTP/")) {
                status = Integer.parseInt(line.trim().split(" ")[1]);
            } else if (line.startsWith("Content-Length: ")) {
                contentLength = Integer.parseInt(line.substring("Content-Length: ".length()));
            }
            line = socketCharsIn.readLine();
        }
        char[] resultRead = new char[MAX_CHUNK_SIZE];
        StringBuilder charResult = new StringBuilder();
        // If no Content-Length header arrived, contentLength stays 0 and the body is left empty.
        while (contentLength > 0) {
            pos = socketCharsIn.read(resultRead, 0, Math.min(contentLength, MAX_CHUNK_SIZE));
            if (pos < 0) {
                throw new IOException("Unexpected end of response");
            }
            charResult.append(resultRead, 0, pos);
            // Content-Length counts bytes; the reader decodes them with the default charset
            contentLength -= new String(resultRead, 0, pos).getBytes().length;
        }
        String result = null;
        // A status other than 200 throws, and startUpload turns that into onUploadFault.
        if (status == HttpURLConnection.HTTP_OK) {
            result = charResult.toString();
        } else {
            throw new IOException("Upload answered with status " + status);
        }
        return result;
    }

    /**
     * Expects an object under "ERRORS" whose keys are alias keys, each mapping to an object with
     * filename, error and drivername. For each uploaded item the keys are scanned in order, the
     * first case-insensitive filename match is used, and an item with no match gets no callback.
     */
    protected void handleResponse(ImageMetaData[] mediaData, String result) throws JSONException {
        JSONObject json = new JSONObject(result);
        json = json.getJSONObject("ERRORS");

        JSONArray aliaskeys = json.names();
        for (ImageMetaData mediaItem : mediaData) {
            int index = 0;
            // Setting index to -1 ends the scan through the index > -1 condition once a match is
            // handled.
            while (index < aliaskeys.length() && index > -1) {
                // lookup uploaded files by comparing filenames
                String aliaskey = aliaskeys.getString(index);
                JSONObject jObj = json.getJSONObject(aliaskey);
                if (mediaItem.filename.equalsIgnoreCase(jObj.getString("filename"))) {
                    index = -1; // break loop
                    // Only an error value of "Ok" (any case) counts as success; anything else
                    // reports a fault for that file.
                    if ("Ok".equalsIgnoreCase(jObj.getString("error"))) {
                        String drivername = jObj.getString("drivername");
                        synchronized (this) {
                            if (listener != null) {
                                listener.onImageFinished(mediaItem.uri, mediaItem.filename, aliaskey, drivername);
                            }
                        }
                    } else {
                        synchronized (this) {
                            if (listener != null) {
                                listener.onUploadFault();
                            }
                        }
                    }
                } else {
                    index++;
                }
            }
        }
    }

    /**
     * Performs blocking network I/O, so on Android it has to run off the main thread. Any
     * FileNotFoundException, IOException or JSONException ends the upload with onUploadFault.
     */
    public void startUpload() {

        this.drivername = "CustomerUploadSrv2";
        this.host = "imgsrv2.upload.example";
        try {
            socket = new Socket();
            urlServer = "/phpapps/imageserver/upload/flexuploadfilereceiver54.php" +
                    "?frmstr_drivername=" + drivername +
                    "&frmstr_clientdomain=de.shop.example" +
                    "&MAX_FILE_SIZE=45088768" +
                    "&frmstr_productid=" +
                    "&frmstr_contextroot=/shopde/" +
                    "&shopid=de" +
                    "&frmstr_imageserver=http://" + host +
                    "&sessionid=apk123456789";

            // Plain HTTP on port 80; the request bytes are written directly with no TLS.
            socket.setReuseAddress(true);
            socket.setKeepAlive(true);
            socket.connect(new InetSocketAddress(host, 80));

            long uploadSize = 0;
            ImageMetaData[] mediaMetaData = new ImageMetaData[this.fileCount];
            for (int index = 0; index < this.fileCount; index++) {
                Uri uri = uploadList[index];
                ImageMetaData md = new ImageMetaData();
                md.uri = uri;
                // A file URI takes its name from the last path segment, while other URIs are
                // queried for the DISPLAY_NAME column.
                if ("file".equals(uri.getScheme())) {
                    md.filename = uri.getLastPathSegment();
                }
                else {
                    Cursor returnCursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                    returnCursor.moveToFirst();
                    md.filename = returnCursor.getString(0);
                    returnCursor.close();
                }
                // The size comes from the descriptor's stat size and later fixes exactly how many
                // bytes are streamed for the file.
                md.fileSize = context.getContentResolver().openFileDescriptor(uri, "r").getStatSize();
                uploadSize += md.fileSize;

                md.mimeType = context.getContentResolver().getType(uri);
                // Fallback example: "Photo.JPG" yields "image/jpg"; a name without a dot gives
                // "image/" followed by the whole lowercased name.
                if (md.mimeType == null) {
                    md.mimeType = "image/" + md.filename.substring(md.filename.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
                }
                mediaMetaData[index] = md;
            }
            synchronized (this) {
                if (listener != null) {
                    listener.onUploadStart();
                }
            }

            if (uploadMode == UPLOAD_MODE_MULTI) {
                /* Upload is limited by http posts per request:
                 * packages of files are collected up to max bytes or file amount,
                 * then the post is sent */
                int fileCount = 0;
                long postByteCount = 0;
                // fileArrayStart holds the index of the last file already sent; starting at -1
                // makes the first copy begin at 0.
                long fileArrayStart = -1;
                float uploadPerCent = 0;

                for (int index = 0; index < this.fileCount; index++) {
                    ImageMetaData mediaData = mediaMetaData[index];
                    fileCount++;
                    postByteCount = postByteCount + mediaData.fileSize;
                    // Example with three 10 MiB files: the third brings the total to 30 MiB, so
                    // index is stepped back and the first two go out together, while the third
                    // starts the next batch. A lone file of 25 MiB or more is held until the next
                    // file arrives or the list ends, and is then sent by itself.
                    if (postByteCount >= MAX_UPLOAD_SIZE && fileCount > 1) {
                        index--;
                        fileCount--;
                        postByteCount = postByteCount - mediaData.fileSize;

                        ImageMetaData[] batch = new ImageMetaData[fileCount];
                        System.arraycopy(mediaMetaData, (int) fileArrayStart + 1, batch, 0, fileCount);

                        float currentStart = uploadPerCent;
                        // Each batch's slice of the overall percentage is proportional to its
                        // bytes, so the slices add up to 100 across all batches.
                        uploadPerCent += 100.0F * postByteCount / uploadSize;
                        String result = uploadImages(batch, currentStart, uploadPerCent);
                        handleResponse(batch, result);

                        fileArrayStart = index;
                        fileCount = 0;
                        postByteCount = 0;
                    }
                    else if (fileCount == MAX_FILE_AMOUNT || index == this.fileCount - 1) {
                        ImageMetaData[] batch = new ImageMetaData[fileCount];
                        System.arraycopy(mediaMetaData, (int) fileArrayStart + 1, batch, 0, fileCount);

                        float currentStart = uploadPerCent;
                        uploadPerCent += 100.0F * postByteCount / uploadSize;
                        String result = uploadImages(batch, currentStart, uploadPerCent);
                        handleResponse(batch, result);

                        fileArrayStart = index;
                        fileCount = 0;
                        postByteCount = 0;
                    }
                }
            }
            else {
                /* Upload as single post request per file */
                float uploadPerCent = 0;
                // A single one-element array is reused, and its slot is overwritten before each
                // request.
                ImageMetaData[] batch = new ImageMetaData[1];
                for (ImageMetaData mediaData : mediaMetaData) {
                    float currentStart = uploadPerCent;
                    uploadPerCent += 100.0F * mediaData.fileSize / uploadSize;
                    batch[0] = mediaData;
                    String result = this.uploadImages(batch, currentStart, uploadPerCent);
                    handleResponse(batch, result);
                }
            }

            // Reached only when every request finished without an exception; rejections reported
            // by handleResponse do not stop the upload.
            synchronized (this) {
                if (listener != null) {
                    listener.onUploadFinish();
                }
            }
        } catch (FileNotFoundException e) {
            synchronized (this) {
                if (listener != null) {
                    listener.onUploadFault();
                }
            }
        } catch (IOException e) {
            synchronized (this) {
                if (listener != null) {
                    listener.onUploadFault();
                }
            }
        } catch (JSONException e) {
            synchronized (this) {
                if (listener != null) {
                    listener.onUploadFault();
                }
            }
        } finally {
            // Errors while closing are ignored so that they cannot replace the outcome already
            // reported.
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

}
