package app.fileshare2;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

/**
 * Helpers for the folder that downloads are saved in. The returned Uri's encoded path is what
 * createDownloadUri consumes.
 */
public final class DownloadFolders {

    /**
     * Returns the location of the given folder inside the public downloads directory.
     * From API 30 this is a relative path for MediaStore; before that the folder is created on disk.
     */
    public static final Uri downloadDirectoryUri(Context context, String folder) {
        Uri parse;
        Intrinsics.checkNotNullParameter(context, "<this>");
        Intrinsics.checkNotNullParameter(folder, "folder");
        // From API 30 the result is only a relative path such as "Download/reports" for folder
        // "reports". Nothing is created on disk, because MediaStore makes the directory on insert.
        if (Build.VERSION.SDK_INT >= 30) {
            StringBuilder sb = new StringBuilder();
            sb.append(Environment.DIRECTORY_DOWNLOADS);
            sb.append(File.separator);
            sb.append(folder);
            parse = Uri.parse(sb.toString());
            Intrinsics.checkNotNullExpressionValue(parse, "parse(Environment.DIRECT… File.separator + folder)");
        } else {
            File externalStoragePublicDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File file = new File(externalStoragePublicDirectory, folder);
            if (!file.exists()) {
                file.mkdirs();
            }
            parse = Uri.parse(file.getPath());
            Intrinsics.checkNotNullExpressionValue(parse, "{\n        val downloadDi…)) mkdirs() }.path)\n    }");
        }
        return parse;
    }
}
