package com.fendedex.designer.upload;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.fendedex.designer.database.designer.OpenHelper;
import com.fendedex.designer.util.FolderUtil;
import com.fendedex.designer.util.WebUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PsoUpload3 {

    public static final String FALLBACK_HOST = "imgsrv2.fotoshop.example";
    public static final String FALLBACK_DRIVERNAME = "CustomerUploadSrv2";

    private static final int MAX_FILESIZE = 5 * 1024 * 1024;
    private static final int int_maxChunkSize = 4096;

    private static final int int_maxFileAmount = 1;
    private static final int int_maxUploadSize = 5 * 1024 * 1024;

    private final String str_urlServer;
    private URL obj_url;

    private long int_totalUploadSize = 0;
    private long int_totalProgress = 0;
    private int int_currentPercent;

    private static final String HYPHENS = "--";
    private static final String BOUNDARY = "*****";
    private static final String EOL = "\r\n";

    private static final String str_openingPartScheme = HYPHENS + BOUNDARY + EOL
            + "Content-Disposition: form-data; name=\"file_%d\";filename=\"%s\"" + EOL
            + "Content-Type: %s" + EOL
            + EOL;
    private static final String str_footer = HYPHENS + BOUNDARY + HYPHENS + EOL;

    private final String[] aObj_uploadList;
    private final Context context;

    private OnUploadProgressListener obj_listener;

    private static class ImageMetaData {

        public Uri obj_uri;
        public long int_filesize;
        public String str_filename;
        public String str_mimetype;
    }

    /**
     * Callbacks are invoked on the thread that runs the upload.
     */
    public interface OnUploadProgressListener {

        /**
         * called when the upload job begins
         */
        void onUploadStart();

        /**
         * called when the upload job has ended
         */
        void onUploadFinish();

        /**
         * called when an, e.g. upload, error occurs
         */
        void onUploadFault();

        /**
         * called when upload finished for image
         *
         * @param obj_uri of image
         * @param str_name of image
         * @param str_aliasKey of image
         * @param str_driverName used for upload of image
         */
        void onImageFinished(Uri obj_uri, String str_name, String str_aliasKey, String str_driverName);

        /**
         * called on upload increasing progress
         *
         * @param int_percent '0'..'100'
         */
        void onUploadProgress(int int_percent);

    }

    /**
     * Creates an upload service for pso server.
     *
     * @param context used to obtain the application context
     * @param aObj_uploadList of sha256 checksums of images for upload
     * @param str_host to pso shopsystem
     * @param str_drivername of shopsystem
     */
    public PsoUpload3(Context context, String[] aObj_uploadList, String str_host, String str_drivername) {
        this.aObj_uploadList = aObj_uploadList;
        this.context = context.getApplicationContext();

        str_urlServer = "/phpapps/imageserver/upload/flexuploadfilereceiver54.php" +
                "?frmstr_drivername=" + str_drivername +
                "&frmstr_clientdomain=de.fotoshop.example" +
                "&MAX_FILE_SIZE=45088768" +
                "&frmstr_productid=" + "" +
                "&frmstr_contextroot=/fotoshopde/" +
                "&shopid=de" +
                "&frmstr_imageserver=http://" + str_host +
                "&sessionid=apk123456789";

        try {
            obj_url = new URL(WebUtil.serverUrl(new URL("http", str_host, str_urlServer).toString()));
        } catch (MalformedURLException e) {
            // nothing to do
        }
    }

    /**
     * Creates an upload service for pso server. Images are upload to fallback host and driver.
     *
     * @param context used to obtain the application context
     * @param aObj_uploadList of sha256 checksums of images for upload
     */
    public PsoUpload3(Context context, String[] aObj_uploadList) {
        this(context, aObj_uploadList, FALLBACK_HOST, FALLBACK_DRIVERNAME);
    }

    /**
     * Sets a progress listener to report progress.
     *
     * @param obj_listener receives the upload callbacks
     */
    synchronized public void setOnUploadProgressListener(PsoUpload3.OnUploadProgressListener obj_listener) {
        this.obj_listener = obj_listener;
    }

    /**
     * removes upload progress listener from this instance
     */
    synchronized public void removeOnUploadProgressListener() {
        obj_listener = null;
    }

    /**
     * reads the meta data of an image from db and adds its size to the total upload size
     * @param str_sha256Checksum key to lookup image in db
     * @throws FileNotFoundException when the image could not be looked up
     */
    protected ImageMetaData getMetaData(String str_sha256Checksum) throws FileNotFoundException {
        Cursor obj_imageQuery = null;
        try {
            ImageMetaData obj_data = new ImageMetaData();

            Uri obj_uri = new Uri.Builder()
                    .scheme("file")
                    .encodedPath(new File(FolderUtil.customerImages(context), str_sha256Checksum).toString())
                    .build();

            SQLiteDatabase obj_db = OpenHelper.getInstance(context);
            obj_imageQuery = obj_db.query(
                    "pso_images",
                    new String[]{"IMAGE_FILESIZE", "IMAGE_FILENAME", "IMAGE_MIMETYPE"},
                    "`IMAGE_SHA256CHECKSUM` = ?",
                    new String[]{str_sha256Checksum},
                    null,
                    null,
                    null
            );

            obj_imageQuery.moveToFirst();

            long int_filesize = obj_imageQuery.getLong(0);
            int_totalUploadSize += int_filesize;

            obj_data.obj_uri = obj_uri;
            obj_data.int_filesize = int_filesize;
            obj_data.str_filename = obj_imageQuery.getString(1);
            obj_data.str_mimetype = obj_imageQuery.getString(2);

            return obj_data;

        } catch(Exception e) {
            throw (FileNotFoundException) new FileNotFoundException(str_sha256Checksum).initCause(e);
        } finally {
            if (obj_imageQuery != null) {
                obj_imageQuery.close();
            }
        }
    }

    /**
     *
     * @return ready-to-communication http connection.
     * @throws IOException when url channel could not be opened
     */
    protected HttpURLConnection getConnection() throws IOException {
        HttpURLConnection obj_connection = (HttpURLConnection) obj_url.openConnection();

        obj_connection.setRequestMethod("POST");

        obj_connection.setRequestProperty("User-Agent", "Fotoshop Editor App");
        obj_connection.setRequestProperty("Accept", "application/json");
        obj_connection.setRequestProperty("Accept-Encoding", "deflate");
        obj_connection.setRequestProperty("Accept-Language", "de-de,de;q=0.8,en-us;q=0.5,en;q=0.3");
        obj_connection.setRequestProperty("Accept-Charset", "utf-8;q=0.7,*;q=0.7");
        obj_connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        obj_connection.setRequestProperty("Connection", "Keep-Alive");
        obj_connection.setRequestProperty("Keep-Alive", "300");

        obj_connection.setReadTimeout(80000);
        obj_connection.setConnectTimeout(80000);
        obj_connection.setDoOutput(true);
        obj_connection.setDoInput(true);

        return obj_connection;
    }

    /**
     * uploads one image to server as multipart form data. also posts meta data, like:
     * ``` filename mimetype ```
     * @param obj_connection http connection to pso-upload-server open and ready to send data
     * @param obj_imageMeta image to upload
     * @throws IOException when upload failed
     */
    protected void uploadImages(HttpURLConnection obj_connection, ImageMetaData obj_imageMeta) throws IOException {

        String str_openingPart = String.format(str_openingPartScheme, 1, obj_imageMeta.str_filename, obj_imageMeta.str_mimetype);

        // post data
        long int_totalLength = (
                str_openingPart.getBytes().length +
                        obj_imageMeta.int_filesize +
                        EOL.length() +
                        str_footer.length()
        );

        obj_connection.setFixedLengthStreamingMode((int) int_totalLength);

        OutputStream obj_outputStream = obj_connection.getOutputStream();
        byte aByte_buffer[] = new byte[int_maxChunkSize];
        int i = 0;

        obj_outputStream.write(str_openingPart.getBytes());

        InputStream obj_fileInputStream = context.getContentResolver().openInputStream(obj_imageMeta.obj_uri);
        try {
            while ((i = obj_fileInputStream.read(aByte_buffer)) > 0) {
                obj_outputStream.write(aByte_buffer, 0, i); // write image itself directly to server
                int_totalProgress += i;
                int int_percent = (int)(100.0f * int_totalProgress / int_totalUploadSize);
                if (int_currentPercent < int_percent) {
                    synchronized (this) {
                        if (obj_listener != null) {
                            obj_listener.onUploadProgress(int_percent);
                        }
                    }
                    int_currentPercent = int_percent;
                }
            }
        } finally {
            obj_fileInputStream.close();
        }

        obj_outputStream.write(EOL.getBytes());
        obj_outputStream.write(str_footer.getBytes()); // finish

        obj_outputStream.flush();
        obj_outputStream.close();
    }

    /**
     * interprets pso upload server response packet, which contains information like:
     * ``` HASH_{sha256chksum}
     *         {
     *             "drivername":"CustomerUploadSrv",
     *             "imageid":"imgCmgDRKELHEZ",
     *             "fullpath":"__RANDOMFILENAME__",
     *             "datevalue":"__RANDOMFILENAME__",
     *             "isdefaultpicture":"",
     *             "imageheight":"100",
     *             "imagewidth":"100",
     *             "originalwidth":"100",
     *             "originalheight":"100",
     *             "error":"Ok"
     *         }
     * }```
     * @param obj_connection http connection to pso-upload-server with available inputstream
     * @throws JSONException response is not in json format
     * @throws IOException cannot read server response
     */
    protected void handleResponse(HttpURLConnection obj_connection, ImageMetaData obj_imageMeta) throws JSONException, IOException {
        StringBuilder obj_builder = new StringBuilder();
        BufferedReader obj_inputStream = new BufferedReader(new InputStreamReader(obj_connection.getInputStream()));

        char[] buffer = new char[1024];
        int i;
        while ((i = obj_inputStream.read(buffer)) > 0) {
            obj_builder.append(buffer, 0, i);
        }
        obj_inputStream.close();

        // process json data
        JSONObject obj_response = new JSONObject(obj_builder.toString()).getJSONObject("ERRORS");

        JSONArray obj_returnedAliaskeys = obj_response.names();
        String str_aliaskey = obj_returnedAliaskeys.getString(0); // = HASH_SHA256
        JSONObject obj_jsonImage = obj_response.getJSONObject(str_aliaskey);

        if ("Ok".equalsIgnoreCase(obj_jsonImage.getString("error"))) {
            String str_drivername = obj_jsonImage.getString("drivername");
            synchronized (this) {
                if (obj_listener != null) {
                    obj_listener.onImageFinished(
                            obj_imageMeta.obj_uri,
                            obj_imageMeta.str_filename,
                            str_aliaskey,
                            str_drivername
                    );
                }
            }
        } else {
            synchronized (this) {
                if (obj_listener != null) {
                    obj_listener.onUploadFault();
                }
            }
        }
    }

    /**
     * Starts the upload job. Uploads each image in its own request
     * and reports the result to the listener.
     */
    public void startUpload() {
        int_currentPercent = -1;
        int_totalUploadSize = 0;
        int_totalProgress = 0;
        synchronized (this) {
            if (obj_listener != null) {
                obj_listener.onUploadStart();
            }
        }

        try {
            // gather all required information before touching the network
            ArrayList<ImageMetaData> obj_imageList = new ArrayList<ImageMetaData>();
            for (String str_imageSHA256Checksum : aObj_uploadList) {
                obj_imageList.add(getMetaData(str_imageSHA256Checksum));
            }

            // upload them all
            for (ImageMetaData obj_image : obj_imageList) {
                HttpURLConnection obj_connection = null;
                try {
                    obj_connection = getConnection();
                    uploadImages(obj_connection, obj_image);

                    int response = obj_connection.getResponseCode();
                    if (response == HttpURLConnection.HTTP_OK) {
                        handleResponse(obj_connection, obj_image);
                    } else {
                        synchronized (this) {
                            if (obj_listener != null) {
                                obj_listener.onUploadFault();
                            }
                        }
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    synchronized (this) {
                        if (obj_listener != null) {
                            obj_listener.onUploadFault();
                        }
                    }
                } catch (JSONException e) {
                    synchronized (this) {
                        if (obj_listener != null) {
                            obj_listener.onUploadFault();
                        }
                    }
                } finally {
                    if (obj_connection != null) {
                        obj_connection.disconnect();
                    }
                }
            }

        } catch (FileNotFoundException e) {
            synchronized (this) {
                if (obj_listener != null) {
                    obj_listener.onUploadFault();
                }
            }
        }

        synchronized (this) {
            if (obj_listener != null) {
                obj_listener.onUploadFinish();
            }
        }
    }
}
