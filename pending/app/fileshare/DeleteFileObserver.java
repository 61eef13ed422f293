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

import cn.f0_2;
import cn.t_2;
import cn.u_2;

import dn.o;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.List;

import mn.b_2;

import on.l_2;

import pn.r_2;

/**
 * Utility class that allows to observe a file/folder at a certain [uri] for the deletion events. It invokes the [listener]
 * when such events occur so that it is possible to do some cleaning or whatever you need.
 */
public final class DeleteFileObserver {
    /**
     * Held weakly so the observer does not keep the context alive; once it is cleared, file events
     * are ignored.
     */
    public final WeakReference<Context> contextRef;
    public final Uri uri;
    public final FileEventObserver observer;
    public final ContentObserver contentObserver;
    public l_2<? super Uri, f0_2> listener;

    public DeleteFileObserver(Context context, Uri uri, l_2<? super Uri, f0_2> listener) {
        r_2.f(context, "context");
        r_2.f(uri, "uri");
        this.uri = uri;
        this.listener = listener;
        this.contextRef = new WeakReference<>(context);
        this.observer = createObserver(uri);

        // Content change callbacks are delivered on this dedicated thread, not on the caller's
        // thread.
        HandlerThread thread = new HandlerThread("SupportDeleteFileObserver");
        thread.start();
        f0_2 unit = f0_2.a;

        Handler mHandler = new Handler(thread.getLooper());
        this.contentObserver = new ContentObserver(mHandler) {
            public void onChange(boolean z, Uri changeUri) {
                super.onChange(z, changeUri);
                if (changeUri == null) return;

                Context context = DeleteFileObserver.this.contextRef.get();

                // Checks whether the changed entry can still be queried.
                Object result;
                try {
                    t_2.a_2 companion = t_2.u;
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
                            try {
                                throw error;
                            } catch (Throwable th) {
                                b_2.a(cursor, error);
                                throw th;
                            }
                        }
                    } else {
                        query = false;
                    }
                    b_2.a(cursor, null);
                    result = t_2.b(query);
                } catch (Throwable th2) {
                    t_2.a_2 companion = t_2.u;
                    result = t_2.b(u_2.a(th2));
                }

                // A failed query becomes null here, so errors, a missing context and an empty
                // cursor all count as deleted and reach the listener.
                Boolean shouldReturn = (Boolean) (!t_2.g(result) ? result : null);
                // A row at the changed URI means the entry still exists, so the change is not
                // treated as a deletion.
                if (shouldReturn != null ? shouldReturn.booleanValue() : false) {
                    return;
                }
                final l_2<? super Uri, f0_2> listener = DeleteFileObserver.this.listener;
                if (listener != null) {
                    listener.b(changeUri);
                }
            }
        };

        // From API 30 the Downloads collection and its descendants are observed instead; the file
        // observer is created but never started there.
        if (Build.VERSION.SDK_INT >= 30) {
            Context context = contextRef.get();
            if (context != null) {
                ContentResolver contentResolver = context.getContentResolver();
                if (contentResolver != null) {
                    contentResolver.registerContentObserver(MediaStore.Downloads.EXTERNAL_CONTENT_URI, true, contentObserver);
                }
            }
        } else {
            observer.startWatching();
        }
    }

    public final FileEventObserver createObserver(Uri uri) {
        // The File constructor of FileObserver exists only from API 29; other levels use the path
        // form, where 4095 equals ALL_EVENTS.
        if (Build.VERSION.SDK_INT == 29) {
            String path = uri.getPath();
            r_2.c(path);
            return new FileEventObserver(new File(path));
        } else {
            String path = uri.getPath();
            r_2.c(path);
            r_2.e(path, "uri.path!!");
            return new FileEventObserver(path);
        }
    }


    public final class FileEventObserver extends FileObserver {

        public FileEventObserver(File file) {
            super(file, FileObserver.ALL_EVENTS);
            r_2.f(file, "file");
        }

        public FileEventObserver(String str) {
            super(str, 4095);
            r_2.f(str, "path");
            new File(str);
        }

        public void onEvent(int i2, String str) {
            Context context = DeleteFileObserver.this.contextRef.get();
            // MOVED_FROM, DELETE, MOVE_SELF and DELETE_SELF; the event must equal one exactly, so
            // combined flags do not match.
            List<Integer> events = o.k(64, 512, 2048, 1024);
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
                    r_2.f(context, "<this>");
                    // The authority must match a declared FileProvider and the file must lie under
                    // its configured paths, or this call throws.
                    Uri uri = FileProvider.getUriForFile(
                            context,
                            r_2.l(
                                    context.getPackageName(),
                                    ".com.privator.communication_center.file_share.provider"
                            ),
                            new File(DeleteFileObserver.this.uri.getPath() + '/' + str)
                    );
                    // A null listener silently drops the event.
                    l_2<? super Uri, f0_2> listener = DeleteFileObserver.this.listener;
                    if (listener != null) {
                        r_2.e(uri, "uri");
                        listener.b(uri);
                    }
                }
            }
        }
    }
}
