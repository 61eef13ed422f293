/*
 * Watches for removal of a file or folder and hands a URI for it to a caller-supplied listener. On
 * API level 30 and above it registers a ContentObserver on the external MediaStore downloads
 * collection. Its callbacks run on a dedicated HandlerThread and treat a changed URI that no
 * longer yields a row as deleted. Below level 30 it starts a FileObserver on the path of the given
 * URI. Both routes read the current listener and the weakly held context only when an event
 * arrives.
 */
package app.fileshare;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;


import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Utility class that allows to observe a file/folder at a certain [uri] for the deletion events. It invokes the [listener]
 * when such events occur so that it is possible to do some cleaning or whatever you need.
 */
public final class DeleteFileObserver {
    /**
     * Held weakly so this object does not keep the context alive; each callback reads it again and
     * behaves differently once it is gone.
     */
    public final WeakReference<Context> contextRef;
    public final Uri uri;
    public final FileEventObserver observer;
    public final ContentObserver contentObserver;
    /**
     * Delivers the content change callbacks; quit it when the observer is no longer used.
     */
    public final HandlerThread thread;
    /**
     * Read afresh on every event, so replacing it redirects later notifications and setting it to
     * null silences them.
     */
    public Function1<? super Uri, Unit> listener;

    /**
     * The FileObserver is built first, so a URI without a path fails here even on API 30+, where
     * the constructor never starts that observer; the thread is started before its looper is
     * taken, since an unstarted HandlerThread has none.
     */
    public DeleteFileObserver(Context context, Uri uri, Function1<? super Uri, Unit> listener) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(uri, "uri");
        this.uri = uri;
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
        this.observer = createObserver(uri);

        this.thread = new HandlerThread("SupportDeleteFileObserver");
        thread.start();
        Unit unit = Unit.INSTANCE;

        Handler mHandler = new Handler(thread.getLooper());
        this.contentObserver = new ContentObserver(mHandler) {
            // Reports changeUri as deleted unless a query on it returns at least one row. A null
            // cursor, an empty cursor, a missing context or a throwing query all leave
            // shouldReturn false, so the listener runs; only a true moveToFirst returns early.
            public void onChange(boolean z, Uri changeUri) {
                super.onChange(z, changeUri);
                if (changeUri == null) return;

                Context context = DeleteFileObserver.this.contextRef.get();

                // Checks whether the changed entry can still be queried.
                Object result;
                try {
                    Result.Companion companion = Result.Companion;
                    Cursor cursor = null;
                    if (context != null) {
                        ContentResolver contentResolver = context.getContentResolver();
                        cursor = contentResolver != null ? contentResolver.query(changeUri, null, null, null, null) : null;
                    }
                    boolean query;
                    if (cursor != null) {
                        try {
                            query = cursor.moveToFirst();
                        } catch (Throwable error) {
                            // When moveToFirst throws, the cursor is closed with that error
                            // attached and the error reaches the outer catch, which turns it into
                            // a failure result.
                            try {
                                throw error;
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(cursor, error);
                                throw th;
                            }
                        }
                    } else {
                        query = false;
                    }
                    CloseableKt.closeFinally(cursor, null);
                    result = query;
                } catch (Throwable th2) {
                    Result.Companion companion = Result.Companion;
                    result = ResultKt.createFailure(th2);
                }

                // A failure result maps to null and so counts as no row, which treats an
                // unreadable entry as removed.
                Boolean shouldReturn = (Boolean) (!(result instanceof Result.Failure) ? result : null);
                if (shouldReturn != null ? shouldReturn.booleanValue() : false) {
                    return;
                }
                final Function1<? super Uri, Unit> listener = DeleteFileObserver.this.listener;
                if (listener != null) {
                    listener.invoke(changeUri);
                }
            }
        };

        // Descendants are included, so a change under any child URI of the downloads collection
        // reaches onChange, not just the given uri.
        if (Build.VERSION.SDK_INT >= 30) {
            Context retained = contextRef.get();
            if (retained != null) {
                ContentResolver contentResolver = retained.getContentResolver();
                if (contentResolver != null) {
                    contentResolver.registerContentObserver(MediaStore.Downloads.EXTERNAL_CONTENT_URI, true, contentObserver);
                }
            }
        } else {
            observer.startWatching();
        }
    }

    /**
     * Picks the File-based FileObserver constructor on API level 29 exactly and the path-string
     * one on every other level; both paths throw NullPointerException when the URI has no path.
     */
    public final FileEventObserver createObserver(Uri uri) {
        if (Build.VERSION.SDK_INT == 29) {
            String path = uri.getPath();
            Intrinsics.checkNotNull(path);
            return new FileEventObserver(new File(path));
        } else {
            String path = uri.getPath();
            Intrinsics.checkNotNull(path);
            Intrinsics.checkNotNullExpressionValue(path, "uri.path!!");
            return new FileEventObserver(path);
        }
    }


    public final class FileEventObserver extends FileObserver {

        public FileEventObserver(File file) {
            super(file, FileObserver.ALL_EVENTS);
            Intrinsics.checkNotNullParameter(file, "file");
        }

        public FileEventObserver(String str) {
            super(str, 4095);
            Intrinsics.checkNotNullParameter(str, "path");
            new File(str);
        }

        /**
         * Drops the event when str is null or the context has been collected. i2 is compared by
         * equality with each listed code, so an event value carrying extra bits beyond one of them
         * is not reported.
         */
        public void onEvent(int i2, String str) {
            Context context = DeleteFileObserver.this.contextRef.get();
            List<Integer> events = CollectionsKt.listOf(64, 512, 2048, 1024);
            if (str != null && context != null) {
                // Only the listed move/delete events are reported.
                boolean noneMatch = true;
                if (!(events instanceof Collection) || !events.isEmpty()) {
                    for (Integer next : events) {
                        if (i2 == next.intValue()) {
                            noneMatch = false;
                            break;
                        }
                    }
                }

                if (!noneMatch) {
                    Intrinsics.checkNotNullParameter(context, "<this>");
                    // The file is the watched URI's path joined to str with '/', and the authority
                    // is the package name plus a fixed suffix; getUriForFile throws unless a
                    // FileProvider with that authority covers the file.
                    Uri uri = FileProvider.getUriForFile(
                            context,
                            Intrinsics.stringPlus(
                                    context.getPackageName(),
                                    ".com.privator.communication_center.file_share.provider"
                            ),
                            new File(DeleteFileObserver.this.uri.getPath() + '/' + str)
                    );
                    Function1<? super Uri, Unit> listener = DeleteFileObserver.this.listener;
                    if (listener != null) {
                        Intrinsics.checkNotNullExpressionValue(uri, "uri");
                        listener.invoke(uri);
                    }
                }
            }
        }
    }
}
