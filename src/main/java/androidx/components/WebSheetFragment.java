/*
 * Bottom sheet that shows a new browser window in its own GeckoView. When its view is created, it
 * attaches the static popupSession, gives it the activity's content delegate and a progress
 * delegate for the sheet's bar, and loads url if one is set; dismissing the sheet closes that
 * session. NavigationHandler sets popupSession and url before showing the sheet.
 */
package androidx.components;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import org.mozilla.geckoview.GeckoView;

import app.media.ProgressBarDelegate;

public class WebSheetFragment extends BottomSheetDialogFragment {

    public String url;


    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_second, container, false);
        GeckoView geckoView = view.findViewById(R.id.SecondView);
        LinearProgressIndicator progressBar = view.findViewById(R.id.progress);
        // The view stays covered in white until the session's first paint.
        geckoView.coverUntilFirstPaint(Color.WHITE);
        // popupSession must be set before this view is created; if it is null, a
        // NullPointerException is thrown here.
        ApplicationActivity.popupSession.setContentDelegate(ApplicationActivity.contentDelegate);
        ApplicationActivity.popupSession.setProgressDelegate(new ProgressBarDelegate(progressBar));
        geckoView.setSession(ApplicationActivity.popupSession);

        // A null url attaches the session without loading anything new.
        if (url != null) {
            ApplicationActivity.popupSession.loadUri(url);
        }
        return view;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // A closed session is not reused; NavigationHandler creates a fresh one for the next
        // new-window request.
        ApplicationActivity.popupSession.close();
    }
}
