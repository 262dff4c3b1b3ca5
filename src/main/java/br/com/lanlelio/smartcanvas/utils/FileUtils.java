package br.com.lanlelio.smartcanvas.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * <p>This class provides static utility methods for file copy/move/delete/create/get/... operations.</p>
 */
public class FileUtils {

    /**
     * <p>Copies file from inputFile to outputFile path.</p>
     *
     * @param inputFile The source file.
     * @param outputFile The destination file.
     * @return {@code True} if copy operation is finished successfully, or {@code False} otherwise.
     * @exception Exception
     */
    public static boolean copyFile(File inputFile, File outputFile) throws Exception {
        InputStream in = new FileInputStream(inputFile.getPath());
        OutputStream out = null;
        try {
            // FileOutputStream truncates an existing destination before copying starts.
            out = new FileOutputStream(outputFile);

            byte[] buffer = new byte[1024];
            int read;
            while((read = in.read(buffer)) != -1){
                out.write(buffer, 0, read);
            }
            in.close();

            out.flush();
            out.close();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        // Only ever returns true; any failure surfaces as an exception.
        return true;
    }

    /**
     * <p>Moves file from inputFile to outputFile path.</p>
     *
     * @param inputFile The source file.
     * @param outputFile The destination file.
     * @return {@code True} if move operation is finished successfully, or {@code False} otherwise.
     * @exception Exception
     */
    public static boolean moveFile(File inputFile, File outputFile) throws Exception {
        // The source is deleted only after the copy returns. copyFile returns true or throws, so a
        // failed copy leaves the source in place. A failed delete returns false with both files
        // present.
        return (FileUtils.copyFile(inputFile, outputFile) && FileUtils.deleteFile(inputFile));
    }

    /**
     * <p>Renames file from inputFile to outputFile path.</p>
     *
     * @param inputFile The source file.
     * @param outputFile The destination file.
     * @return {@code True} if rename operation is finished successfully, or {@code False} otherwise.
     * @exception Exception
     */
    public static final boolean renameFile(File inputFile, File outputFile) throws Exception {
        // renameTo reports failure by returning false rather than throwing.
        return inputFile.renameTo(outputFile);
    }

    /**
     * <p>Deletes file from inputFile path.</p>
     *
     * @param inputFile The source file.
     * @return {@code True} if delete operation is finished successfully, or {@code False} otherwise.
     */
    public static boolean deleteFile(File inputFile) {
        return inputFile.delete();
    }

    /**
     * <p>Creates a directory for specified directory path.</p>
     *
     * @param directory The directory to be created.
     * @return {@code True} if create operation is finished successfully, or {@code False} otherwise.
     */
    public static boolean createDirectory(File directory) {
        // mkdirs returns false when the directory already exists, so the isDirectory check counts
        // an existing directory as success.
        return (directory.mkdirs() || directory.isDirectory());
    }

    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static File resToFile(Context ctx, int resourceID, String filename) {
        File file = ctx.getFileStreamPath(filename);
        // An existing file is kept as it is and the resource is not copied again.
        if (!file.exists()) {
            InputStream is = null;
            FileOutputStream fos = null;
            try {
                is = ctx.getResources().openRawResource(resourceID);
                byte[] buffer = new byte[is.available()];
                is.read(buffer);
                fos = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                fos.write(buffer);
                fos.close();
                is.close();
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(FileUtils.class.getSimpleName(), "RESOURCE_ERROR: " + resourceID, e);
                closeQuietly(fos);
                file.delete();
            } finally {
                closeQuietly(is);
                closeQuietly(fos);
            }
        }

        // The file is returned even when the copy failed, so callers must check that it exists.
        return file;
    }

    public static File imageUriToFile(Context ctx, Uri uri) {
        String filePath = null;
        try {
            if (uri.toString().startsWith("content://")) {
                Cursor cursor = new CursorLoader(ctx, uri, new String[]{ Images.Media.DATA }, null, null, null).loadInBackground();
                try {
                    cursor.moveToFirst();
                    filePath = cursor.getString(cursor.getColumnIndexOrThrow(Images.Media.DATA));
                } finally {
                    cursor.close();
                }
            }

            if (uri.toString().startsWith("file://")) {
                filePath = uri.getPath();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(FileUtils.class.getSimpleName(), "URI_ERROR: " + uri.toString(), e);
        }

        return (filePath != null) ? new File(filePath) : null;
    }

    public static File videoUriToFile(Context ctx, Uri uri) {
        File file =  null;
        String filePath = null;

        // Unlike imageUriToFile, lookup errors here propagate to the caller.
        if (uri.toString().startsWith("content://")) {
            Cursor cursor = new CursorLoader(ctx, uri, new String[]{ Video.Media.DATA }, null, null, null).loadInBackground();
            try {
                cursor.moveToFirst();
                filePath = cursor.getString(cursor.getColumnIndexOrThrow(Video.Media.DATA));
            } finally {
                cursor.close();
            }
        }

        if (uri.toString().startsWith("file://")) {
            filePath = uri.getPath();
        }

        return (filePath != null) ? new File(filePath) : file;
    }

    public static Uri getUriFromBitmap(Bitmap bitmap) {
        Uri bitmapUri = null;
        if (bitmap != null) {
            try {
                // Save the bitmap as a PNG file in the public Downloads directory.
                File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "share_image_" + System.currentTimeMillis() + ".png");
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality value 90 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                out.close();

                // Obtain the file URI of the saved image.
                bitmapUri = Uri.fromFile(file);
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Null when the bitmap is null or writing the file fails.
        return bitmapUri;
    }

    public static class FileName {

        private static final char SEPARATOR_EXTENSION = '.';
        private static final char SEPARATOR_PATH = '/';

        private String mFullPath;

        public FileName(File file) {
            this.mFullPath = file.getAbsolutePath();
        }

        public FileName(String fullPath) {
            this.mFullPath = fullPath;
        }

        public FileName(String path, String filename, String extension) {
            this.mFullPath = String.format("%s%c%s%c%s", path, SEPARATOR_PATH, filename, SEPARATOR_EXTENSION, extension);
        }

        public String fullPath() {
            // Joins with '/' and '.', so ("/a/b", "photo", "png") becomes "/a/b/photo.png".
            return mFullPath;
        }

        public String extension() {
            int separator = mFullPath.lastIndexOf(SEPARATOR_EXTENSION);
            // With no dot, lastIndexOf gives -1 and the whole path comes back. "/a/b/photo.png"
            // gives "png".
            return mFullPath.substring(separator + 1);
        }

        public String name() {
            final int dot = mFullPath.lastIndexOf(SEPARATOR_EXTENSION);
            final int sep = mFullPath.lastIndexOf(SEPARATOR_PATH);
            // Needs a dot after the last slash. "/a/b/photo.png" gives "photo"; with no dot at
            // all, substring throws StringIndexOutOfBoundsException.
            return  mFullPath.substring(sep + 1, dot);
        }

        public String path() {
            int separator = mFullPath.lastIndexOf(SEPARATOR_PATH);
            // Needs at least one slash, otherwise substring(0, -1) throws. "/a/b/photo.png" gives
            // "/a/b".
            return mFullPath.substring(0, separator);
        }

        public String fullName() {
            return name() + SEPARATOR_EXTENSION + extension();
        }

        public File file() {
            return new File(mFullPath);
        }

        public File parentFile() {
            return new File(path());
        }

        @Override
        public String toString() {
            return mFullPath;
        }
    }
}
