package br.com.lanlelio.smartcanvas.utils;

import android.graphics.Bitmap;
import android.util.Log;

import br.com.lanlelio.smartcanvas.helpers.AppHelper;
import br.com.lanlelio.smartcanvas.helpers.HttpHelper;
import br.com.lanlelio.smartcanvas.models.cards.Photo;
import br.com.lanlelio.smartcanvas.models.user.AuthUser;
import br.com.lanlelio.smartcanvas.models.user.User;

import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import de.greenrobot.common.io.IoUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import okio.BufferedSink;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that uploads image bytes to a GCS bucket with OkHttp. It reports
 * progress, success, failure and cancellation to one ImageUploadCallback on the main thread. Only
 * one upload is tracked in mCurrentCall, and starting a new one cancels the previous one.
 */
public class GCSUploadImageUtils {

    // Singleton configuration
    private static GCSUploadImageUtils sInstance;

    // Configuration
    private final OkHttpClient mOkHttpClient;
    private ImageUploadCallback mCallback;
    private AuthUser mAuthUser;

    // Current call for GCS upload operation
    private Call mCurrentCall;

    private GCSUploadImageUtils(OkHttpClient okHttpClient) {
        mOkHttpClient = okHttpClient;
        mCurrentCall = null;
    }

    public static void initInstance(OkHttpClient okHttpClient) {
        sInstance = new GCSUploadImageUtils(okHttpClient);
    }

    /**
     * Lazily creates the instance with HttpHelper's client. It replaces the user and callback on
     * every call, so the last caller's callback receives all later events.
     */
    public static GCSUploadImageUtils getAndConfigInstance(User user, ImageUploadCallback callback)  {
        if (sInstance == null) {
            initInstance(HttpHelper.getHttpClient());
        }
        return sInstance.configUser(user).setCallback(callback);
    }

    public static GCSUploadImageUtils getInstance()  {
        if (sInstance == null) {
            initInstance(HttpHelper.getHttpClient());
        }
        return sInstance;
    }

    /**
     * Creates the instance if needed, only to clear the user and callback. Events that arrive
     * while the callback is null are dropped.
     */
    public static void clearInstance()  {
        if (sInstance == null) {
            initInstance(HttpHelper.getHttpClient());
        }
        sInstance.configUser(null).setCallback(null);
    }

    /**
     * Any exception from user.getAuthUser(), a null user included, leaves mAuthUser null. getCall
     * then throws on the null, and the upload reports onImageUploadFailed.
     */
    public GCSUploadImageUtils configUser(User user)  {
        try {
            this.mAuthUser = user.getAuthUser();
        }
        catch(Exception e){
            this.mAuthUser = null;
        }
        return this;
    }

    public GCSUploadImageUtils setCallback(ImageUploadCallback callback)  {
        this.mCallback = callback;
        return this;
    }

    /**
     * <p>
     * Upload a file to GCS from Media Type and a byte array with its data.
     * </p>
     *
     * @param data The byte array with the file data.
     * @param mediaType The Media Type of file.
     */
    public void uploadByteArray(final byte[] data, final MediaType mediaType) {
        executeInBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Get call for upload and upload file
                    Call call = getCall(data, mediaType);
                    upload(call);
                }
                catch (final Exception e) {
                    // Finish upload operation with failure
                    mCurrentCall = null;
                    final ImageUploadCallback callback = mCallback;
                    if (callback != null) {
                        executeInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onImageUploadFailed(e);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * <p>
     * Upload a file to GCS from Media Type and InputStream Object.
     * </p>
     *
     * @param is The InputStream Object.
     * @param mediaType The Media Type of file.
     */
    public void uploadInputStream(final InputStream is, final MediaType mediaType) {
        executeInBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // The stream is read fully and closed before the request is built, so the whole
                // image is held in memory.
                try {
                    // Get call for upload and upload file
                    Call call = getCall(IoUtils.readAllBytesAndClose(is), mediaType);
                    upload(call);
                }
                catch (final Exception e) {
                    // Finish upload operation with failure
                    mCurrentCall = null;
                    final ImageUploadCallback callback = mCallback;
                    if (callback != null) {
                        executeInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onImageUploadFailed(e);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * <p>
     * Upload a file to GCS from file path.
     * </p>
     *
     * @param file The FileName Object.
     */
    public void uploadFile(final FileUtils.FileName file) {
        executeInBackgroundThread(new Runnable() {
            @Override
            public void run() {
                // The media type comes from the file extension, so "photo.JPG" uploads as
                // "image/jpg".
                try {
                    // Get call for upload and upload file
                    Call call = getCall(IoUtils.readAllBytesAndClose(new FileInputStream(file.file())),
                                        MediaType.parse(String.format("image/%s", file.extension().toLowerCase())));
                    upload(call);
                }
                catch (final Exception e) {
                    // Finish upload operation with failure
                    mCurrentCall = null;
                    final ImageUploadCallback callback = mCallback;
                    if (callback != null) {
                        executeInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onImageUploadFailed(e);
                            }
                        });
                    }
                }
            }
        });

    }

    /**
     * <p>
     * Upload a file to GCS from Bitmap, Compress Format and Compress Quality.
     * </p>
     *
     * @param bitmap The Bitmap Object.
     * @param compressFormat The Compress Format.
     * @param compressQuality The Compress Quality.
     */
    public void uploadBitmap(final Bitmap bitmap, final Bitmap.CompressFormat compressFormat, final int compressQuality) {
        executeInBackgroundThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Get call for upload and upload file
                    Call call = getCall(BitmapUtils.getBytes(bitmap, compressFormat, compressQuality),
                                        BitmapUtils.getMediaTypeFromCompressFormat(compressFormat));
                    upload(call);
                }
                catch (final Exception e) {
                    // Finish upload operation with failure
                    mCurrentCall = null;
                    final ImageUploadCallback callback = mCallback;
                    if (callback != null) {
                        executeInMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onImageUploadFailed(e);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Cancel the current image upload
     */
    public void cancelCurrentUpload() {
        // From the main thread, cancel() is posted to a background thread and runs later, not
        // before this method returns.
        final Call call = mCurrentCall;
        if (isUploading() && call != null && !call.isCanceled()) {
            executeInBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    if (mCurrentCall == call) {
                        cancel();
                    }
                }
            });
        }
    }

    /**
     * Check if there's an ongoing image upload
     *
     * @return True if current image is being uploaded
     */
    public boolean isUploading() {
        // Turns false once cancel() or a finished response clears mCurrentCall. The enqueue
        // callbacks use it to tell a cancellation from a real result.
        return mCurrentCall != null && !mCurrentCall.isCanceled();
    }

    /**
     * Get info of logged user
     *
     * @return AuthUser object
     */
    public AuthUser getAuthUser() {
        return mAuthUser;
    }

    /**
     * Get the {@link OkHttpClient} configured for this util
     *
     * @return {@link OkHttpClient} instance
     */
    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * Get a GCS Call started to Upload a file
     *
     * @param data     Byte Array data
     * @param mediaType file
     * @return com.squareup.okhttp.Call
     */
    private Call getCall(byte[] data, MediaType mediaType) throws Exception{
        // Create file name from user id and current timestamp
        String fileName = String.format("%s/%d.%s", mAuthUser.getPersonId(), System.currentTimeMillis(), BitmapUtils.getFileExtensionFromMediaType(mediaType));

        // Build GCS URL
        HttpUrl GCSUploadUrl = new HttpUrl.Builder()
                .scheme("https")
                .host(AppHelper.getGCSBucketAuthority())
                .addEncodedPathSegment("upload")
                .addEncodedPathSegment("storage")
                .addEncodedPathSegment("v1")
                .addEncodedPathSegment("b")
                .addEncodedPathSegment(AppHelper.getGCSBucketName())
                .addEncodedPathSegment("o")
                .addEncodedQueryParameter("uploadType", "media")
                .addEncodedQueryParameter("name", String.format("%s/%s", AppHelper.getGCSBucketImagePath(), fileName))
                .build();

        // Create request headers
        Headers GCSUploadHeaders = new Headers.Builder()
                .add("User-Agent", HttpHelper.USER_AGENT)
                .add("Content-Type", "application/json")
                .add("Connection","keep-alive")
                .add("Accept","application/json")
                .build();

        // Create request body
        CountingRequestBody countingBody = new CountingRequestBody(data, mediaType, new CountingRequestBody.Listener() {
            // Runs on the thread writing the body. Progress is reported only while an upload is
            // still current.
            @Override
            public void onRequestProgress(final long bytesWritten, final long contentLength) {
                // Execute in main thread callback method
                final ImageUploadCallback callback = mCallback;
                if (callback != null && isUploading()) {
                    // 4096 of 8192 bytes gives 50.0.
                    final float percentage = (100F * bytesWritten) / contentLength;
                    executeInMainThread(new Runnable() {
                        @Override
                        public void run() {
                            // bytesWritten advances in 4096-byte steps, so the last report can
                            // pass contentLength: 5000 bytes reports 4096, then 8192. The clamp
                            // keeps percentage within 0..100.
                            callback.onImageUploadProgress(bytesWritten, contentLength, Math.max(0, Math.min(100, percentage)));
                        }
                    });
                }
            }
        });

        // Execute upload operation
        Log.d(getClass().getSimpleName(), "GCS_URL: " + GCSUploadUrl.toString());
        Request request = new Request.Builder()
                .headers(GCSUploadHeaders)
                .url(GCSUploadUrl)
                .post(countingBody)
                .build();
        // The call is only created here; upload() enqueues it.
        Call call = mOkHttpClient.newCall(request);

        return call;
    }

    /**
     * Cancel the current image upload
     */
    private void cancel() {
        // Clearing mCurrentCall makes the pending enqueue callbacks report onImageUploadCanceled.
        Call call = mCurrentCall;
        if (call != null) {
            call.cancel();
            mCurrentCall = null;
        }
    }

    /**
     * Query GCS for upload a file
     *
     * @param call com.squareup.okhttp.Call
     */
    private void upload(final Call call) {
        try {
            // Cancel current upload call, if needed
            this.cancelCurrentUpload();

            // Set new current upload call and execute it
            mCurrentCall = call;
            mCurrentCall.enqueue(new Callback() {
                @Override
                public void onResponse(final Response response) throws IOException {
                    // isUploading is false when the call was canceled meanwhile. The result is
                    // then reported as a cancellation even if the server answered.
                    if (mCurrentCall == call && isUploading()) {
                        // Finish upload operation
                        mCurrentCall = null;
                        if (!response.isSuccessful()) {
                            response.body().close();
                        }

                        // Execute in main thread callback method
                        final ImageUploadCallback callback = mCallback;
                        if (callback != null) {
                            if (response.isSuccessful()) {
                                try {
                                    // A body missing any field that GCSImage reads raises
                                    // JSONException, which is reported as a failure below.
                                    final GCSImage gcsResponse = new GCSImage(new JSONObject(response.body().string()));
                                    executeInMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // An exception thrown by onImageUploaded goes back to
                                            // the same callback as a failure.
                                            try {
                                                callback.onImageUploaded(gcsResponse);
                                            }
                                            catch (Exception e) {
                                                callback.onImageUploadFailed(e);
                                            }
                                        }
                                    });
                                }
                                catch(final JSONException exception) {
                                    executeInMainThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                callback.onImageUploadFailed(exception);
                                            }
                                            catch (Exception e) {
                                                callback.onImageUploadFailed(e);
                                            }
                                        }
                                    });
                                }
                            }
                            else {
                                executeInMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A non-2xx answer becomes an exception holding its
                                        // message and code, e.g. "Forbidden (403)".
                                        callback.onImageUploadFailed(new Exception(String.format("%s (%d)", response.message(), response.code())));
                                    }
                                });
                            }
                        }
                    }
                    else {
                        // Finish upload operation
                        if (mCurrentCall == call) {
                            mCurrentCall = null;
                        }
                        response.body().close();

                        // Execute in main thread callback method
                        final ImageUploadCallback callback = mCallback;
                        if (callback != null) {
                            executeInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onImageUploadCanceled();
                                }
                            });
                        }
                    }
                }

                @Override
                public void onFailure(Request request, final IOException e) {
                    // An I/O failure after cancellation is reported as a cancellation, not a
                    // failure.
                    if (mCurrentCall == call && isUploading()) {
                        // Execute in main thread callback method and finish operation with failure
                        mCurrentCall = null;
                        final ImageUploadCallback callback = mCallback;
                        if (callback != null) {
                            executeInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onImageUploadFailed(e);
                                }
                            });
                        }
                    }
                    else {
                        // Finish upload operation
                        if (mCurrentCall == call) {
                            mCurrentCall = null;
                        }

                        // Execute in main thread callback method
                        final ImageUploadCallback callback = mCallback;
                        if (callback != null) {
                            executeInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onImageUploadCanceled();
                                }
                            });
                        }
                    }
                }
            });
        }
        catch (final Exception e) {
            // Finish upload operation with failure
            mCurrentCall = null;
            final ImageUploadCallback callback = mCallback;
            if (callback != null) {
                executeInMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageUploadFailed(e);
                    }
                });
            }
        }
    }

    /**
     * Execute a Runnable in background thread
     *
     * @param runnable Runnable instance
     */
    private void executeInBackgroundThread(Runnable runnable) {
        // Off the main thread the runnable runs inline. The upload methods then block a worker
        // caller until the call is enqueued, and cancel() runs synchronously inside upload().
        if (AppHelper.currentThreadIsMainThread()) {
            AppHelper.runInBackgroundThread(runnable);
        }
        else {
            runnable.run();
        }
    }

    /**
     * Execute a Runnable in main thread
     *
     * @param runnable Runnable instance
     */
    private void executeInMainThread(Runnable runnable) {
        // On the main thread the runnable runs at once, so callbacks may fire before the posting
        // method returns.
        if (AppHelper.currentThreadIsMainThread()) {
            runnable.run();
        }
        else {
            AppHelper.runOnMainThread(runnable);
        }
    }

    /**
     * <p>
     * Class to describe an uploaded image to GCS.
     * </p>
     */
    public static class GCSImage implements Serializable {
        private static final long serialVersionUID = -5058409335608713062L;

        // Fields
        private String mId;
        private String mName;
        private String mSize;
        private String mMediaLink;
        private String mSelfLink;
        private String mMD5Hash;
        private String mContentType;

        /**
         * Transient, so a deserialized GCSImage has a null bitmap id. isSameBitmap then returns
         * false until the id is set again.
         */
        private transient Integer mBitmapId;

        /**
         * <p>
         * GCSImage Constructor, it's instantiated based on a GCS response JSON.
         * </p>
         *
         * @param response JSON with upload response information.
         * @throws JSONException
         */
        public GCSImage(JSONObject response) throws JSONException {
            // getString throws JSONException when any of these seven keys is missing.
            this.mId = response.getString("id");
            this.mName = response.getString("name");
            this.mSize = response.getString("size");
            this.mMD5Hash = response.getString("md5Hash");
            this.mSelfLink = response.getString("selfLink");
            this.mMediaLink = response.getString("mediaLink");
            this.mContentType = response.getString("contentType");
        }

        /**
         * Built from an existing photo. The id is the hash code of the image URL, and size holds
         * pixel dimensions such as "640 x 480", unlike the JSON constructor. Name, self link and
         * MD5 hash stay null.
         */
        public GCSImage(Photo photo) throws Exception {
            this.mId = String.valueOf(photo.getImageUrl().hashCode());
            this.mMediaLink = photo.getImageUrl();
            this.mContentType = photo.getImageTypeStr();
            this.mSize = String.format("%d x %d", photo.getImageWidth(), photo.getImageHeight());
        }

        public String getId() {
            return mId;
        }

        public void setId(String id) {
            this.mId = id;
        }

        public String getMD5Hash() {
            return mMD5Hash;
        }

        public void setMD5Hash(String MD5Hash) {
            this.mMD5Hash = MD5Hash;
        }

        public String getMediaLink() {
            return mMediaLink;
        }

        public void setMediaLink(String mediaLink) {
            this.mMediaLink = mediaLink;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            this.mName = name;
        }

        public String getSelfLink() {
            return mSelfLink;
        }

        public void setSelfLink(String selfLink) {
            this.mSelfLink = selfLink;
        }

        public String getSize() {
            return mSize;
        }

        public void setSize(String size) {
            this.mSize = size;
        }

        public String getContentType() {
            return mContentType;
        }

        public void setContentType(String contentType) {
            this.mContentType = contentType;
        }

        public Integer getBitmapId() {
            return mBitmapId;
        }

        public void setBitmapId(Bitmap bitmap) {
            this.mBitmapId = (bitmap != null) ? bitmap.getGenerationId() : null;
        }

        public void setBitmapId(int generationId) {
            this.mBitmapId = generationId;
        }

        public boolean isSameBitmap(Bitmap bitmap) {
            // Matches by generation id, which changes when the bitmap's pixels are modified, so an
            // edited bitmap no longer counts as the same.
            return (this.mBitmapId != null && bitmap != null && bitmap.getGenerationId() == this.mBitmapId);
        }

        /**
         * Exports only the media link and content type, tagged with type "photo".
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("type", "photo");
            json.put("originalImageURL", mMediaLink);
            json.put("contentType", mContentType);
            return json;
        }
    }

    /**
     * <p>
     * Callback Interface to returns information of image upload operation.
     * <p>
     */
    public interface ImageUploadCallback {

        /**
         * <p>
         * Callback for when an upload job is completed with successful status.
         * </p>
         *
         * @param gcsImage The GCSImage object.
         */
        void onImageUploaded(GCSImage gcsImage);

        /**
         * <p>
         * Callback for when an upload job fails.
         * </p>
         *
         * @param e The exception that caused the failure.
         */
        void onImageUploadFailed(Exception e);

        /**
         * <p>
         * Callback for upload job progress.
         * </p>
         *
         * @param bytesWritten The written byte count.
         * @param contentLength The content length.
         * @param percentage The percentage.
         */
        void onImageUploadProgress(long bytesWritten, long contentLength, float percentage);

        /**
         * <p>
         * Callback for when an upload job is canceled.
         * </p>
         */
        void onImageUploadCanceled();
    }

    /**
     * RequestBody for counting upload progress and/or write data to Output Stream
     */
    private static class CountingRequestBody extends RequestBody {

        /**
         * Listener for RequestBody calls
         */
        public interface Listener {

            /**
             * On data written step handler for receiving upload progress events
             *
             * @param bytesWritten Written bytes count
             * @param contentLength Total bytes count of body
             */
            void onRequestProgress(long bytesWritten, long contentLength);
        }

        // Fields
        protected Listener mListener;
        protected byte[] mMediaData;
        protected MediaType mMediaType;

        /**
         * Stores the array by reference, so changes to it before the write alter what is sent.
         */
        public CountingRequestBody(byte[] data, MediaType mediaType, Listener listener) throws IOException {
            mMediaData = data;
            mMediaType = mediaType;
            mListener = listener;
        }

        @Override
        public MediaType contentType() {
            return mMediaType;
        }

        @Override
        public long contentLength() throws IOException {
            return mMediaData.length;
        }

        /**
         * Writes chunks of at most 4096 bytes and reports progress after each one. An empty array
         * writes nothing and reports no progress.
         */
        @Override
        public void writeTo(BufferedSink bufferedSink) throws IOException {
            try {
                // Configure buffer read
                int bufferMaxSize = 4096;
                int dataSize = mMediaData.length;
                int bufferSize = Math.min(dataSize, bufferMaxSize);
                int bufferIterator = 0;

                // Read media data and write these to OkIO sink
                while (bufferIterator < dataSize) {
                    // Write current buffer
                    bufferedSink.write(mMediaData, bufferIterator, bufferSize);

                    // Prepare next iteration
                    bufferIterator += bufferMaxSize;
                    // When the next chunk would pass the end, it is sized to the remainder. 5000
                    // bytes writes 4096, then 904.
                    if ((bufferIterator + bufferSize) > dataSize) {
                        bufferSize = dataSize - bufferIterator;
                    }
                    else {
                        bufferSize = bufferMaxSize;
                    }

                    // Execute in calling thread another callback method
                    mListener.onRequestProgress(bufferIterator, dataSize);
                }
            }
            catch (Exception e) {
                // writeTo may only throw IOException, so any other exception is wrapped.
                throw new IOException(e);
            }
            finally {
                try {
                    bufferedSink.flush();
                }
                catch (Exception e) {
                    throw new IOException(e);
                }
                finally {
                    // Close runs even when flush throws.
                    bufferedSink.close();
                }
            }
        }
    }
}
