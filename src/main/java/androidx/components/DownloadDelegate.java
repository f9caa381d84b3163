package androidx.components;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.WebResponse;

/**
 * Saves responses that GeckoView cannot display as files.
 */
public final class DownloadDelegate implements GeckoSession.ContentDelegate {

    public final ApplicationActivity activity;

    public DownloadDelegate(ApplicationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onExternalResponse(GeckoSession session, WebResponse response) {
        if (response.body != null) {

            // Without the header, the last path segment is used. For example, ".../song%20one.mp3"
            // becomes "filename=song%20one.mp3", which decodes to "song one.mp3".
            String disposition = (response.headers.containsKey("content-disposition")) ?
                    Objects.requireNonNull(response.headers.get("content-disposition")) :
                    "filename=" + response.uri.split("/")[response.uri.split("/").length - 1];

            try {
                // UTF-8 is always supported, so the first catch branch does not run in practice.
                disposition = URLDecoder.decode(disposition, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                disposition = "";
            } catch (IllegalArgumentException e) {
                // A percent sign without two hex digits after it, as in "50% off.mp3", keeps the
                // name as it came.
            }

            // Group 2 runs to the closing quote or the next parameter. For example,
            // 'attachment; filename="a.mp3"; filename*=UTF-8''a.mp3' gives 'a.mp3'.
            Pattern filePattern = Pattern.compile("(filename=\"?)([^\";]+)(\"?)");
            Matcher matcher = filePattern.matcher(disposition);
            // Path separators are replaced so the name cannot leave the target folder
            activity.fileName = matcher.find() ? Objects.requireNonNull(matcher.group(2)).replaceAll("\\s", " ").replaceAll("\"", "").replace("/", "_") : "Default";

            // From Android 10 the app's media directory needs no storage permission. Index 0 is
            // the primary volume.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                File[] fileList = activity.getExternalMediaDirs();
                activity.downloadPath = fileList[0].getAbsolutePath() + "/" + activity.fileName;
                activity.downloadFile(response);
            } else {
                activity.downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + activity.fileName;
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    activity.downloadFile(response);
                } else {
                    // Request code 3 identifies this request in the permission result.
                    // downloadPath is already set at this point.
                    activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
                }
            }
        }
    }

    @Override
    public final void onCloseRequest(GeckoSession session) {
        // A close request from the page dismisses the bottom sheet, if one was opened.
        if (activity.webSheet != null) {
            activity.webSheet.dismiss();
        }
    }
}
