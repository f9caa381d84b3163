package com.jalmelio.music.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.media3.common.Player;
import androidx.media3.session.MediaSessionService;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmelio.music.R;
import com.jalmelio.music.ScreenActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import standin.Device;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    /**
     * One day in milliseconds, 86,400,000, used to age the pass and the cover marker files.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    File media;

    /**
     * Controller for the playback service, created before each test and destroyed after it so
     * every test starts with a new player.
     */
    org.robolectric.android.controller.ServiceController<OfflinePlaybackService> player;

    @Before
    public void downloaded() throws Exception {
        // Three songs go at the top level and two under Favoritos; notes.txt is not audio and is
        // not counted. Sizes set the shown megabytes: 2,000,000 bytes / 1,048,576 gives 1.9 MB for
        // the first song.
        media = Device.mediaDir();
        song("Neon Road.mp3", "Neon Road", "Lumen", "Night Drive", "1", 2_000_000);
        song("Quiet Hours.mp3", "Quiet Hours", "Lumen", "Night Drive", "2/10", 1_000_000);
        song("Favoritos/Window Seat.mp3", "Window Seat", "Marta Sol", "Blue Rooms", "1", 1_194_304);
        song("untitled.ogg", null, null, null, null, 48_576);
        song("Favoritos/Demo.mp3", "Demo", "Lumen", "Garage Tapes", "1", 1_048_576);
        Files.write(new File(media, "notes.txt").toPath(), new byte[10]);
        player = Robolectric.buildService(OfflinePlaybackService.class).create();
        // Binding the service from the app now returns this instance's binder, so the activity and
        // player() work on the same player.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), OfflinePlaybackService.class),
                player.get().onBind(new Intent(MediaSessionService.SERVICE_INTERFACE)));
    }

    @org.junit.After
    public void stopPlayer() {
        player.destroy();
    }

    /**
     * Writes a fake audio file of the given size; with a null title no metadata is registered, so
     * that file is listed under its name alone. Every titled song reports a duration of 222900 ms.
     */
    void song(String path, String title, String artist, String album, String number, int bytes) throws Exception {
        File file = new File(media, path);
        file.getParentFile().mkdirs();
        Device.audio(file, bytes);
        if (title != null) {
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER, number);
            ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "222900");
        }
    }

    /** ScreenActivity renews the pass when the site answers. */
    static void siteAnswers() throws Exception {
        StandInServer.up();
        Device.online();
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // The screen starts its next activity only after the check, so waiting for it means the
        // pass has been written.
        Device.until(() -> shadowOf(screen).getNextStartedActivity() != null);
    }

    /** The catalogue as ScreenActivity opens it when the site can't be reached. */
    static DownloadsActivity open() throws Exception {
        return open(false);
    }

    /** The catalogue open() opened last, to take it through its lifecycle. */
    static org.robolectric.android.controller.ActivityController<DownloadsActivity> shown;

    /**
     * Takes the server down so ScreenActivity routes to DownloadsActivity and asserts that route;
     * with siteBack the server comes up again before the catalogue starts, so cover and lyrics
     * lookups can reach it. The controller is kept in shown for later lifecycle calls.
     */
    static DownloadsActivity open(boolean siteBack) throws Exception {
        StandInServer.down();
        Device.online();
        ScreenActivity screen = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        Intent[] next = new Intent[1];
        Device.until(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(DownloadsActivity.class.getName(), next[0].getComponent().getClassName());
        if (siteBack) {
            StandInServer.up();
        }
        shown = Robolectric.buildActivity(DownloadsActivity.class, next[0]).setup();
        return shown.get();
    }

    static String shown(DownloadsActivity catalogue, int id) {
        return ((TextView) catalogue.findViewById(id)).getText().toString();
    }

    /**
     * The file whose modification time the catalogue reads as the pass's age.
     */
    static File pass() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline.pass");
    }

    @Test
    public void theGateAsksForALoginUntilTheSiteHasAnswered() throws Exception {
        DownloadsActivity locked = open();
        // With no site answer yet there is no pass, so the catalogue shows the need-login text
        // instead of the list.
        assertEquals(locked.getString(R.string.downloads_need_login), shown(locked, R.id.downloads_empty));

        siteAnswers();
        DownloadsActivity catalogue = open();
        Device.until(() -> catalogue.findViewById(R.id.downloads_list).getVisibility() == View.VISIBLE);
        // A just-written pass shows no days-left countdown in the summary.
        assertTrue(!shown(catalogue, R.id.downloads_summary).contains("Days left"));
    }

    @Test
    public void thePassShowsItsLastWeekThenExpiresAndMustNotLieAhead() throws Exception {
        siteAnswers();
        long now = System.currentTimeMillis();
        // Eight days and one minute of age shows six days left; fifteen days shows the expired
        // text with 15; a time one day ahead is treated as invalid rather than as extra days.
        pass().setLastModified(now - 8 * DAY - 60_000);
        DownloadsActivity lastWeek = open();
        Device.until(() -> shown(lastWeek, R.id.downloads_summary).endsWith("Days left offline: 6"));

        pass().setLastModified(now - 15 * DAY);
        DownloadsActivity expired = open();
        assertEquals(expired.getString(R.string.downloads_expired, 15L), shown(expired, R.id.downloads_empty));

        pass().setLastModified(now + DAY);
        DownloadsActivity ahead = open();
        assertEquals(ahead.getString(R.string.downloads_invalid), shown(ahead, R.id.downloads_empty));
    }

    static String row(RecyclerView list, int position) {
        // Builds and binds a fresh holder for the position rather than reading laid-out children,
        // so rows can be read without measuring the list; headers show title and count, tracks
        // title and subtitle.
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        TextView title = holder.itemView.findViewById(holder instanceof DownloadsAdapter.HeaderHolder ? R.id.header_title : R.id.track_title);
        TextView count = holder.itemView.findViewById(holder instanceof DownloadsAdapter.HeaderHolder ? R.id.header_count : R.id.track_subtitle);
        return title.getText() + " | " + count.getText();
    }

    static RecyclerView loaded(DownloadsActivity catalogue) {
        RecyclerView list = catalogue.findViewById(R.id.downloads_list);
        // Seven items is the two folder headers plus the five songs.
        Device.until(() -> list.getAdapter().getItemCount() == 7);
        return list;
    }

    @Test
    public void songsAreGroupedByFolderWithCoversFromTheSite() throws Exception {
        siteAnswers();
        DownloadsActivity catalogue = open(true);
        RecyclerView list = loaded(catalogue);
        // 5,291,456 bytes in all / 1,048,576 is 5.05, shown as 5.0 MB; 1,194,304 bytes give 1.1 MB
        // and 48,576 bytes give 0.0 MB.
        assertEquals("5 songs · 5.0 MB", shown(catalogue, R.id.downloads_summary));
        assertEquals("Favoritos | 2 songs", row(list, 0));
        assertEquals("Window Seat | Marta Sol · 1.1 MB", row(list, 1));
        assertEquals("Demo | Lumen · 1.0 MB", row(list, 2));
        assertEquals("Songs | 3 songs", row(list, 3));
        assertEquals("untitled | 0.0 MB", row(list, 4));
        assertEquals("Neon Road | Lumen · 1.9 MB", row(list, 5));
        assertEquals("Quiet Hours | Lumen · 1.0 MB", row(list, 6));

        // Found covers are saved under covers as album_artist names, while the Garage Tapes album
        // gets a .miss marker instead.
        File covers = new File(catalogue.getFilesDir(), "covers");
        assertTrue(new File(covers, "night_drive_lumen.jpg").isFile());
        assertTrue(new File(covers, "blue_rooms_marta_sol.jpg").isFile());
        File miss = new File(covers, "garage_tapes_lumen.miss");
        long now = System.currentTimeMillis();
        // A marker one day old is left as it is on reload, within one second, while one eight days
        // old is written again, so a failed lookup is retried only once the marker has aged.
        miss.setLastModified(now - DAY);
        loaded(open(true));
        assertEquals(now - DAY, miss.lastModified(), 1000);
        miss.setLastModified(now - 8 * DAY);
        loaded(open(true));
        assertTrue(miss.lastModified() > now - DAY);
    }

    @Test
    public void albumsOfOneNameOrInOtherScriptsKeepTheirOwnCovers() throws Exception {
        StandInServer.up();
        Device.online();
        // Lookups go to the server: the same album name by another artist, and another album name
        // in another script, each find nothing, so neither can share a stored cover.
        CoverStore covers = new CoverStore(RuntimeEnvironment.getApplication());
        assertNotNull(covers.get("Night Drive", "Lumen"));
        assertNull(covers.get("Night Drive", "Otra Banda"));
        assertNotNull(covers.get("夜", "Lumen"));
        assertNull(covers.get("青", "Lumen"));
    }

    static void tapRow(RecyclerView list, int position) {
        // Measures and lays out the list at 1080 by 4000 pixels so a holder exists for every row;
        // a negative position only lays out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        if (position >= 0) {
            list.findViewHolderForAdapterPosition(position).itemView.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    Player player() {
        // Reaches the service's player through its session, the same player the activity controls.
        return player.get().onGetSession(null).getPlayer();
    }

    @Test
    public void aTapQueuesEverySongFromTheTappedOneForBothPlayers() throws Exception {
        siteAnswers();
        DownloadsActivity catalogue = open();
        RecyclerView list = loaded(catalogue);
        // Position 5 is Neon Road; with the two headers left out, every song is queued in list
        // order and playback starts at index 3.
        tapRow(list, 5);
        Device.until(() -> catalogue.findViewById(R.id.player_bar).getVisibility() == View.VISIBLE
                && shown(catalogue, R.id.player_title).equals("Neon Road"));
        assertEquals(5, player().getMediaItemCount());
        assertEquals(3, player().getCurrentMediaItemIndex());
        assertEquals("Lumen", shown(catalogue, R.id.player_artist));

        catalogue.findViewById(R.id.player_next).performClick();
        Device.until(() -> shown(catalogue, R.id.player_title).equals("Quiet Hours"));
        // Five seconds in, previous restarts the song and stays on index 4; the second previous,
        // near the start, steps back to Neon Road.
        player().seekTo(5000);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        catalogue.findViewById(R.id.player_prev).performClick();
        Device.until(() -> player().getCurrentPosition() < 3000);
        assertEquals(4, player().getCurrentMediaItemIndex());
        catalogue.findViewById(R.id.player_prev).performClick();
        Device.until(() -> shown(catalogue, R.id.player_title).equals("Neon Road"));

        // Repeat cycles off, all, one and back to off; shuffle toggles on and off.
        catalogue.findViewById(R.id.full_repeat).performClick();
        Device.until(() -> player().getRepeatMode() == Player.REPEAT_MODE_ALL);
        catalogue.findViewById(R.id.full_repeat).performClick();
        Device.until(() -> player().getRepeatMode() == Player.REPEAT_MODE_ONE);
        catalogue.findViewById(R.id.full_repeat).performClick();
        Device.until(() -> player().getRepeatMode() == Player.REPEAT_MODE_OFF);
        catalogue.findViewById(R.id.full_shuffle).performClick();
        Device.until(() -> player().getShuffleModeEnabled());
        catalogue.findViewById(R.id.full_shuffle).performClick();
        Device.until(() -> !player().getShuffleModeEnabled());

        // A tap on the mini player card opens the full player; a swipe on the artwork from x 900
        // to 100 moves to the next song, and back closes the full player while the bar stays
        // shown.
        catalogue.findViewById(R.id.player_card).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
        catalogue.findViewById(R.id.player_card).dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, catalogue.findViewById(R.id.full_player).getVisibility());
        View artwork = catalogue.findViewById(R.id.full_artwork);
        artwork.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 900, 10, 0));
        artwork.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, 500, 10, 0));
        artwork.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 100, 10, 0));
        Device.until(() -> shown(catalogue, R.id.full_title).equals("Quiet Hours"));
        catalogue.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, catalogue.findViewById(R.id.full_player).getVisibility());
        assertTrue(catalogue.findViewById(R.id.player_bar).isShown());
    }

    static int position(RecyclerView list, String title) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (row(list, i).startsWith(title + " |")) {
                return i;
            }
        }
        throw new AssertionError(title + " is not listed");
    }

    static void choose(int item) {
        // Finds the latest dialog's list and clicks an item by index, then idles so the next
        // dialog or action runs.
        ListView items = Device.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        items.performItemClick(items.getAdapter().getView(item, null, items), item, item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void longPress(RecyclerView list, String title) {
        // Lays out the list first so the holder for the title's row exists.
        tapRow(list, -1);
        list.findViewHolderForAdapterPosition(position(list, title)).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void songsMoveIntoAndOutOfFoldersAndAreDeletedAfterConfirming() throws Exception {
        siteAnswers();
        DownloadsActivity catalogue = open();
        RecyclerView list = loaded(catalogue);

        // Long press, the first menu item, then the third item of the next list leads to a folder
        // name field. With " ../ " the file is still at the top level afterwards.
        longPress(list, "Neon Road");
        choose(0);
        choose(2);
        Device.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(" ../ ");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(media, "Neon Road.mp3").isFile());

        longPress(list, "Neon Road");
        choose(0);
        choose(2);
        // " Live: 2024 " becomes the folder "Live 2024", which adds a header and grows the list to
        // eight items.
        Device.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText(" Live: 2024 ");
        press(DialogInterface.BUTTON_POSITIVE);
        Device.until(() -> new File(media, "Live 2024/Neon Road.mp3").isFile() && list.getAdapter().getItemCount() == 8);
        assertEquals(catalogue.getString(R.string.downloads_moved, "Live 2024"), ShadowToast.getTextOfLatestToast());
        assertEquals("Live 2024 | 1 song", row(list, 3));

        // Choosing the first item twice moves Window Seat out of Favoritos to the top level; the
        // count stays eight since Favoritos still holds Demo.
        longPress(list, "Window Seat");
        choose(0);
        choose(0);
        Device.until(() -> new File(media, "Window Seat.mp3").isFile() && list.getAdapter().getItemCount() == 8);
        assertEquals(catalogue.getString(R.string.downloads_moved_out), ShadowToast.getTextOfLatestToast());

        // Quiet Hours is playing while Demo is deleted: the file remains until the confirm button
        // is pressed, then Demo's row and the emptied Favoritos header go for six items, and the
        // lyrics panel still names the playing song.
        tapRow(list, position(list, "Quiet Hours"));
        Device.until(() -> shown(catalogue, R.id.player_title).equals("Quiet Hours"));
        longPress(list, "Demo");
        choose(1);
        assertTrue(new File(media, "Favoritos/Demo.mp3").isFile());
        press(DialogInterface.BUTTON_POSITIVE);
        Device.until(() -> list.getAdapter().getItemCount() == 6);
        assertTrue(!new File(media, "Favoritos/Demo.mp3").exists());
        catalogue.findViewById(R.id.full_menu).performClick();
        choose(0);
        assertEquals("Quiet Hours", shown(catalogue, R.id.lyrics_heading));

        // Deletes the playing song with only one main-looper task run before the activity is
        // destroyed; the file must still disappear afterwards.
        longPress(list, "Quiet Hours");
        choose(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).runOneTask();
        shown.pause().stop().destroy();
        Device.until(() -> !new File(media, "Quiet Hours.mp3").exists());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays the song, opens lyrics from the full player's menu and waits until loading ends;
     * returns the status text when it is shown, or "lines" when the status is hidden and lines are
     * displayed.
     */
    String lyricsFor(DownloadsActivity catalogue, RecyclerView list, String title) {
        tapRow(list, position(list, title));
        Device.until(() -> shown(catalogue, R.id.player_title).equals(title));
        catalogue.findViewById(R.id.full_menu).performClick();
        choose(0);
        Device.until(() -> catalogue.findViewById(R.id.lyrics_status).getVisibility() == View.GONE
                || !shown(catalogue, R.id.lyrics_status).equals(catalogue.getString(R.string.lyrics_loading)));
        return catalogue.findViewById(R.id.lyrics_status).getVisibility() == View.VISIBLE ? shown(catalogue, R.id.lyrics_status) : "lines";
    }

    @Test
    public void timedLyricsFollowThePlayerAndMissingOnesSayWhy() throws Exception {
        siteAnswers();
        DownloadsActivity catalogue = open(true);
        RecyclerView list = loaded(catalogue);

        // Neon Road has three timed lines; seeking to 5.5 seconds lights the second one in white
        // while the first stays muted, and back closes the lyrics panel.
        assertEquals("lines", lyricsFor(catalogue, list, "Neon Road"));
        android.view.ViewGroup lines = catalogue.findViewById(R.id.lyrics_lines);
        assertEquals(3, lines.getChildCount());
        int lit = catalogue.getColor(R.color.white);
        player().seekTo(5500);
        Device.until(() -> ((TextView) lines.getChildAt(1)).getCurrentTextColor() == lit);
        assertEquals(catalogue.getColor(R.color.allmusic_muted), ((TextView) lines.getChildAt(0)).getCurrentTextColor());
        assertEquals("Engines in the dark", ((TextView) lines.getChildAt(1)).getText().toString());
        catalogue.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(View.GONE, catalogue.findViewById(R.id.lyrics_panel).getVisibility());

        // A song the site has no lyrics for shows lyrics_none; with the server down the status is
        // lyrics_offline.
        assertEquals(catalogue.getString(R.string.lyrics_none), lyricsFor(catalogue, list, "Quiet Hours"));
        StandInServer.down();
        assertEquals(catalogue.getString(R.string.lyrics_offline), lyricsFor(catalogue, list, "Window Seat"));
    }
}
