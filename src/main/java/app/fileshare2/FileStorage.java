/*
 * Uri helpers for creating, copying, deleting and typing files through Android storage APIs.
 * createDownloadUri yields a writable destination: from API 30 a new MediaStore Downloads row,
 * before that a FileProvider uri for a file in the given directory. copyFile can then stream
 * content into it, deleteFile removes it, and getMimeType looks up its type. deleteFile, copyFile
 * and getMimeType each catch every Throwable and turn a failure into false or null instead of
 * throwing.
 */
package app.fileshare2;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.net.UriKt;

import kotlin.Result;

import kotlin.ResultKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public final class FileStorage {

    /**
     * The receiver uri stands for a directory. From API 30 its encoded path becomes the MediaStore
     * relative path, for example "Download/Reports"; before that it is the parent directory of the
     * new file.
     */
    public static final Uri createDownloadUri(Uri uri, Context context, String fileName, String mimeType) throws IOException {
        Uri uriForFile;
        Intrinsics.checkNotNullParameter(uri, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(mimeType, "mimeType");
        if (Build.VERSION.SDK_INT >= 30) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", fileName);
            contentValues.put("mime_type", mimeType);
            contentValues.put("relative_path", uri.getEncodedPath());
            // insert can return null; that case, like a null from the other branch, ends in the
            // IOException below.
            uriForFile = context.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
        } else {
            boolean z = false;
            // 0 is PackageManager.PERMISSION_GRANTED; only this pre-30 path checks the storage
            // write permission.
            if (ContextCompat.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                z = true;
            }
            if (!z) {
                throw new IOException("No Write Permission");
            }
            Context context2 = context;
            Intrinsics.checkNotNullParameter(context2, "<this>");
            // The authority has to match a FileProvider declared for this package, or
            // getUriForFile throws IllegalArgumentException.
            String authority = context.getPackageName() + ".com.privator.communication_center.file_share.provider";
            File file = new File(uri.getEncodedPath(), fileName);
            // Asks the media scanner to index the path, with no completion callback.
            MediaScannerConnection.scanFile(context2, new String[]{file.getPath()}, null, null);
            uriForFile = FileProvider.getUriForFile(context2, authority, file);
        }
        if (uriForFile != null) {
            return uriForFile;
        }
        throw new IOException("Unable to access download directory");
    }

    /**
     * Content uris are deleted through the resolver and count as deleted only if exactly one row
     * went. Other uris are turned into a File; toFile throws for a non-file scheme such as "http",
     * and that error is caught and yields false.
     */
    public static final boolean deleteFile(Uri uri, Context context) {
        Object constructorImpl;
        Intrinsics.checkNotNullParameter(uri, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            Result.Companion companion = Result.Companion;
            boolean booleanValue;
            if (Intrinsics.areEqual("content", uri.getScheme())) {
                boolean z2 = false;
                if (context.getContentResolver().delete(uri, null, null) == 1) {
                    z2 = true;
                }
                booleanValue = z2;
            } else {
                File file = UriKt.toFile(uri);
                // A file that does not exist yields false without attempting the delete.
                booleanValue = file.exists() ? file.delete() : false;
            }
            constructorImpl = Boolean.valueOf(booleanValue);
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            constructorImpl = ResultKt.createFailure(th);
        }
        // A failure result becomes null, and null becomes false.
        Boolean bool = (Boolean) (constructorImpl instanceof Result.Failure ? null : constructorImpl);
        return bool != null ? bool.booleanValue() : false;
    }

    /**
     * Copies the content of the uri to destUri. Returns false only when the copy fails with an error.
     */
    public static final boolean copyFile(Uri uri, Context context, Uri destUri) {
        Object constructorImpl;
        Intrinsics.checkNotNullParameter(uri, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(destUri, "destUri");
        try {
            Result.Companion companion = Result.Companion;
            ContentResolver contentResolver = context.getContentResolver();
            InputStream inputStream = contentResolver.openInputStream(uri);
            // If the input or output stream opens as null, nothing is copied, yet the result is
            // still true.
            if (inputStream != null) {
                Throwable th = null;
                try {
                    OutputStream outputStream = contentResolver.openOutputStream(destUri);
                    if (outputStream != null) {
                        Throwable th2 = null;
                        try {
                            // Copies in 8 KiB chunks until the input is exhausted.
                            ByteStreamsKt.copyTo(inputStream, outputStream, ConstantsKt.DEFAULT_BUFFER_SIZE);
                        } catch (Throwable th3) {
                            th2 = th3;
                            throw th3;
                        } finally {
                            // The output is closed before the input, and both are closed whether
                            // or not the copy threw.
                            CloseableKt.closeFinally(outputStream, th2);
                        }
                    }
                } catch (Throwable th4) {
                    th = th4;
                    throw th4;
                } finally {
                    CloseableKt.closeFinally(inputStream, th);
                }
            }
            constructorImpl = Boolean.TRUE;
        } catch (Throwable th5) {
            Result.Companion companion2 = Result.Companion;
            constructorImpl = ResultKt.createFailure(th5);
        }
        Boolean bool = (Boolean) (constructorImpl instanceof Result.Failure ? null : constructorImpl);
        return bool != null ? bool.booleanValue() : false;
    }

    public static final String getMimeType(Uri uri, Context context) {
        Object constructorImpl;
        Intrinsics.checkNotNullParameter(uri, "<this>");
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            Result.Companion companion = Result.Companion;
            constructorImpl = Intrinsics.areEqual("content", uri.getScheme()) ? context.getApplicationContext().getContentResolver().getType(uri) : MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()).toLowerCase(Locale.ROOT));
        } catch (Throwable th) {
            Result.Companion companion2 = Result.Companion;
            constructorImpl = ResultKt.createFailure(th);
        }
        // Any thrown error is mapped to a null mime type.
        if (constructorImpl instanceof Result.Failure) {
            constructorImpl = null;
        }
        return (String) constructorImpl;
    }
}
