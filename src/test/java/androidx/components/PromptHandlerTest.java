/*
 * Exercises PromptHandler, the activity's prompt delegate, with alert, choice and file prompts
 * built directly from GeckoView's prompt classes. An alert whose text uses the #$^ separator is
 * taken as track information. It feeds MediaPlaybackController's metadata, notification and
 * playback state and completes at once. Other alerts and choice prompts are shown as dialogs that
 * the tests tap under Robolectric. File prompts start a picker whose result comes back through the
 * activity's onActivityResult. Answers are read from the returned GeckoResult with answer(), which
 * reports "unanswered" while the result is still pending.
 */
package androidx.components;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ListView;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AlertPrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.ChoicePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt;
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse;
import org.mozilla.geckoview.MediaSession;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PromptHandlerTest {

    ApplicationActivity activity;

    GeckoSession session;

    PromptHandler prompts;

    @Before
    public void open() throws Exception {
        StandInServer.up();
        activity = WebPlayerTest.open();
        session = ApplicationActivity.session;
        prompts = activity.sessionPrompts;
    }

    static Object answer(GeckoResult<PromptResponse> result) {
        // "unanswered" differs from null, so a still-pending result can be told apart from one
        // completed with a null value.
        Object[] value = {"unanswered"};
        result.accept(response -> value[0] = response.value);
        return value[0];
    }

    static ListView shownList() {
        // Idles the main looper first so a dialog posted there is showing before its ListView is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return Device.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
    }

    static void tap(ListView list, int position) {
        // performItemClick needs a view, so the adapter builds one for that position. The position
        // is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static ChoicePrompt.Choice choice(String id, ChoicePrompt.Choice... items) {
        // Id and label are the same, and all three flags are false; the rock choice below sets the
        // first flag and the separator sets the last. With no sub-items the items argument is null
        // rather than an empty array.
        return new ChoicePrompt.Choice(id, id, false, false, false, items.length == 0 ? null : items);
    }

    @Test
    public void trackAlertsReachTheNotificationAndMetadataOnce() throws Exception {
        session.getMediaSessionDelegate().onActivated(session, new MediaSession(session));
        // Three #$^ fields: title, artist and cover URL, as the assertions on metadata and
        // notification show.
        String track = "Neon Road#$^Lumen#$^https://streaming-site.example/covers/night-drive.png";

        // A track alert completes at once with a null value.
        assertNull(answer(prompts.onAlertPrompt(session, new AlertPrompt(null, track))));
        MediaMetadataCompat metadata = MediaPlaybackController.metadataBuilder.build();
        assertEquals("Neon Road", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Lumen", metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // The playback notification is read under id 101.
        Notification shown = shadowOf((NotificationManager) activity.getSystemService(NotificationManager.class)).getNotification(101);
        assertEquals("Neon Road", shown.extras.getString(Notification.EXTRA_TITLE));
        // The cover is fetched on mediaState's executor, so its arrival is polled.
        Device.until(() -> ApplicationActivity.mediaState.albumArt != null);

        // The same track is sent again after albumArt is cleared. The executor is drained, and
        // albumArt staying null shows the repeat fetched no new cover.
        ApplicationActivity.mediaState.albumArt = null;
        prompts.onAlertPrompt(session, new AlertPrompt(null, track));
        ApplicationActivity.mediaState.executor.shutdown();
        ApplicationActivity.mediaState.executor.awaitTermination(5, TimeUnit.SECONDS);
        assertNull(ApplicationActivity.mediaState.albumArt);

        // A message ending in $!* carries a position in seconds: 93.5 is stored as 93500 ms, and
        // the state is paused.
        prompts.onAlertPrompt(session, new AlertPrompt(null, "93.5$!*"));
        PlaybackStateCompat state = MediaPlaybackController.mediaSession.getController().getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, state.getState());
        assertEquals(93500, state.getPosition());
    }

    @Test
    public void otherAlertsAreShownUntilAnsweredOrDismissedByThePage() {
        GeckoResult<PromptResponse> result = prompts.onAlertPrompt(session, new AlertPrompt("Note", "Saved to your library"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Device.shows(dialog.getWindow().getDecorView(), "Saved to your library"));
        // Still pending while the dialog is open; the positive button then completes it with null.
        assertEquals("unanswered", answer(result));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer(result));

        AlertPrompt second = new AlertPrompt("Note", "Again");
        prompts.onAlertPrompt(session, second);
        // The page withdraws the alert through the prompt's delegate, which closes the dialog
        // without a tap.
        second.getDelegate().onPromptDismiss(second);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuAndSingleChoicesAnswerWithTheTappedOne() {
        ChoicePrompt menu = new ChoicePrompt("Menu", null, ChoicePrompt.Type.MENU, new ChoicePrompt.Choice[]{choice("share"), choice("queue")});
        GeckoResult<PromptResponse> picked = prompts.onChoicePrompt(session, menu);
        // A menu answers with the tapped choice's id: position 1 is "queue".
        tap(shownList(), 1);
        assertEquals("queue", answer(picked));

        ChoicePrompt.Choice separator = new ChoicePrompt.Choice("-", "", false, false, true, null);
        // The group header is listed before its children: Audio, low, high, separator, auto make
        // five rows. The header at 0 and the separator at 3 are disabled, so tapping position 2
        // answers "high" and closes the dialog.
        ChoicePrompt single = new ChoicePrompt("Quality", null, ChoicePrompt.Type.SINGLE, new ChoicePrompt.Choice[]{
                choice("Audio", choice("low"), choice("high")), separator, choice("auto")});
        GeckoResult<PromptResponse> chosen = prompts.onChoicePrompt(session, single);
        ListView list = shownList();
        assertEquals(5, list.getAdapter().getCount());
        assertFalse(list.getAdapter().isEnabled(0));
        assertFalse(list.getAdapter().isEnabled(3));
        tap(list, 2);
        assertEquals("high", answer(chosen));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void multipleChoicesAnswerWithTheCheckedOnesOrDismiss() {
        ChoicePrompt.Choice[] genres = {new ChoicePrompt.Choice("rock", "Rock", true, false, false, null), choice("jazz"), choice("pop")};
        GeckoResult<PromptResponse> checked = prompts.onChoicePrompt(session, new ChoicePrompt("Genres", null, ChoicePrompt.Type.MULTIPLE, genres));
        // rock starts selected, and tapping position 2 checks pop. The positive button answers the
        // checked ids in list order.
        tap(shownList(), 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"rock", "pop"}, (String[]) answer(checked));

        GeckoResult<PromptResponse> closed = prompts.onChoicePrompt(session, new ChoicePrompt("Genres", null, ChoicePrompt.Type.MULTIPLE, genres));
        shownList();
        // Dismissing without pressing the button answers null.
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(answer(closed));
    }

    @Test
    public void aPageUpdateReplacesTheOpenChoiceDialog() {
        ChoicePrompt first = new ChoicePrompt("Sort", null, ChoicePrompt.Type.SINGLE, new ChoicePrompt.Choice[]{choice("name")});
        GeckoResult<PromptResponse> result = prompts.onChoicePrompt(session, first);
        AlertDialog old = (AlertDialog) ShadowDialog.getLatestDialog();
        shownList();

        // The page's update closes the open dialog and shows the new choices. The original result
        // stays pending and is the one the tap on the new list answers.
        first.getDelegate().onPromptUpdate(new ChoicePrompt("Sort", null, ChoicePrompt.Type.SINGLE, new ChoicePrompt.Choice[]{choice("name"), choice("date")}));
        assertFalse(old.isShowing());
        assertEquals("unanswered", answer(result));
        tap(shownList(), 1);
        assertEquals("date", answer(result));
    }

    @Test
    public void theFilePickerAnswersWithThePickedFilesOrDismisses() {
        // A MULTIPLE prompt starts GET_CONTENT with the accepted MIME types and multiple selection
        // allowed.
        GeckoResult<PromptResponse> picked = prompts.onFilePrompt(session, new FilePrompt("Cover", FilePrompt.Type.MULTIPLE, new String[]{"image/*"}));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertArrayEquals(new String[]{"image/*"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Several picks return as ClipData items in order; the answer holds their URIs, with b.png
        // second.
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("covers", Uri.parse("content://files/a.png"));
        clip.addItem(new ClipData.Item(Uri.parse("content://files/b.png")));
        data.setClipData(clip);
        activity.onActivityResult(1, Activity.RESULT_OK, data);
        Uri[] uris = (Uri[]) answer(picked);
        assertEquals(Uri.parse("content://files/b.png"), uris[1]);

        GeckoResult<PromptResponse> cancelled = prompts.onFilePrompt(session, new FilePrompt("Cover", FilePrompt.Type.SINGLE, null));
        // A cancelled picker with no data answers null.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(answer(cancelled));
        assertNotNull(picked);
    }
}
