/*
 * Lists the downloaded songs in grouped sections and plays them from local files through a
 * MediaController connected to OfflinePlaybackService. Each time the screen comes to the front, an
 * access check decides between showing a blocked message and reloading. A reload reads and groups
 * the files on a single background thread, then on the main thread rebuilds the rows, resyncs the
 * player queue and refreshes the summary and player views. The flat tracks list is the shared
 * spine: its index is the player queue index, the adapter's downloadsIndex and the key for
 * artwork. Every player action waits on an asynchronously connected controller that stays null
 * until then.
 */
package com.jalmelio.music.offline;

import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.jalmelio.music.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The offline catalogue: every downloaded song, listed and playable from local
 * files.
 */
public class DownloadsActivity extends AppCompatActivity implements DownloadsAdapter.Listener {

    /**
     * One worker thread runs all disk work (loads, deletes, moves, lyric lookups) one job at a
     * time in submission order. It is shut down in onDestroy, after which reload refuses to
     * submit.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted back through this handler because views may only be touched on
     * the main thread; it also drives progressTicker.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    private RecyclerView list;
    private TextView emptyView;
    private TextView summaryView;

    private View playerBar;
    private ImageView playerArtwork;
    private TextView playerTitle;
    private TextView playerArtist;
    private ImageButton playPauseButton;
    private SeekBar seekBar;
    private View fullPlayer;
    private View playerCard;
    private ImageView fullArtwork;
    private TextView fullTitle;
    private TextView fullArtist;
    private ImageButton fullPlayButton;
    private ImageButton shuffleButton;
    private ImageButton repeatButton;
    private SeekBar fullSeek;
    private TextView elapsedLabel;
    private TextView durationLabel;

    private View lyricsPanel;
    private TextView lyricsHeading;
    private TextView lyricsStatus;
    private ScrollView lyricsScroll;
    private ViewGroup lyricsLines;
    private LyricsStore lyricsStore;
    private OnBackPressedCallback backCallback;
    /**
     * Replaced with a new list whenever lyrics open; a line with a negative timeMs marks untimed
     * lyrics.
     */
    private List<LyricsStore.Line> lyrics = new ArrayList<>();
    /**
     * Parallel to lyrics after renderLyrics: the view at index i shows line i.
     */
    private final List<TextView> lyricViews = new ArrayList<>();
    /**
     * Index into lyricViews of the lit line, or -1 when none is lit.
     */
    private int highlightedLine = -1;

    private DownloadsAdapter adapter;
    private DownloadsRepository repository;
    private OfflineAccessGate gate;

    /**
     * Flat list of songs in row order. Its index equals the player queue index and the
     * downloadsIndex the adapter reports.
     */
    private final List<DownloadedTrack> tracks = new ArrayList<>();
    /**
     * Headers interleaved with track rows. The adapter holds this same list, so clearing,
     * refilling and notifyDataSetChanged is how the list updates.
     */
    private final List<DownloadsAdapter.Row> rows = new ArrayList<>();

    /**
     * Kept so onDestroy can release the controller through it.
     */
    private ListenableFuture<MediaController> controllerFuture;
    /**
     * Null until the connection completes and again after onDestroy, so every handler checks it
     * first.
     */
    private MediaController controller;
    /**
     * True from the start to the end of a thumb drag; updateProgress skips while it is set so the
     * ticker does not pull the thumb away from the finger.
     */
    private boolean userIsSeeking;

    /**
     * Reposts itself every 500 ms. updatePlayerBar removes and reposts it, which keeps a single
     * chain running; an empty queue and onDestroy stop it.
     */
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            updateProgress();
            main.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_downloads);

        list = findViewById(R.id.downloads_list);
        emptyView = findViewById(R.id.downloads_empty);
        summaryView = findViewById(R.id.downloads_summary);
        playerBar = findViewById(R.id.player_bar);
        playerCard = findViewById(R.id.player_card);
        playerArtwork = findViewById(R.id.player_artwork);
        // Clips the mini artwork to its background's outline shape.
        playerArtwork.setClipToOutline(true);
        playerTitle = findViewById(R.id.player_title);
        playerArtist = findViewById(R.id.player_artist);
        playPauseButton = findViewById(R.id.player_play);
        seekBar = findViewById(R.id.player_seek);

        fullPlayer = findViewById(R.id.full_player);
        fullArtwork = findViewById(R.id.full_artwork);
        fullTitle = findViewById(R.id.full_title);
        fullArtist = findViewById(R.id.full_artist);
        fullPlayButton = findViewById(R.id.full_play);
        shuffleButton = findViewById(R.id.full_shuffle);
        repeatButton = findViewById(R.id.full_repeat);
        fullSeek = findViewById(R.id.full_seek);
        elapsedLabel = findViewById(R.id.full_elapsed);
        durationLabel = findViewById(R.id.full_duration);

        lyricsPanel = findViewById(R.id.lyrics_panel);
        lyricsHeading = findViewById(R.id.lyrics_heading);
        lyricsStatus = findViewById(R.id.lyrics_status);
        lyricsScroll = findViewById(R.id.lyrics_scroll);
        lyricsLines = findViewById(R.id.lyrics_lines);
        lyricsStore = new LyricsStore(this);

        // The activity is the adapter's listener and receives the tap and long-press callbacks.
        adapter = new DownloadsAdapter(rows, this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        repository = new DownloadsRepository(this);
        gate = new OfflineAccessGate(this);

        // The view lookups above must come first because these handlers use the fields; the player
        // is connected last since its callback refreshes those views.
        setUpPlayerControls();
        setUpExpandCollapse();
        setUpArtworkSwipe();

        connectToPlayer();
    }

    private void setUpPlayerControls() {
        // Shared by the mini and full play buttons, so both act on the same controller state.
        android.view.View.OnClickListener togglePlayPause = v -> {
            if (controller == null) {
                return;
            }
            if (controller.isPlaying()) {
                controller.pause();
            } else {
                controller.play();
            }
        };
        playPauseButton.setOnClickListener(togglePlayPause);
        fullPlayButton.setOnClickListener(togglePlayPause);

        // At 5000 ms this restarts the song; at 2000 ms with an earlier item it goes back; on the
        // first item it always restarts.
        android.view.View.OnClickListener previous = v -> {
            if (controller == null) {
                return;
            }
            /*
             * Past three seconds a "previous" button restarts the track
             * instead of leaving it.
             */
            if (controller.getCurrentPosition() > 3000 || !controller.hasPreviousMediaItem()) {
                controller.seekTo(0);
            } else {
                controller.seekToPreviousMediaItem();
            }
        };
        findViewById(R.id.full_prev).setOnClickListener(previous);
        findViewById(R.id.player_prev).setOnClickListener(previous);

        android.view.View.OnClickListener next = v -> {
            // On the last item with no next item, a tap does nothing.
            if (controller != null && controller.hasNextMediaItem()) {
                controller.seekToNextMediaItem();
            }
        };
        findViewById(R.id.full_next).setOnClickListener(next);
        findViewById(R.id.player_next).setOnClickListener(next);

        shuffleButton.setOnClickListener(v -> {
            if (controller == null) {
                return;
            }
            // Off plays the queue in the same order as the list.
            controller.setShuffleModeEnabled(!controller.getShuffleModeEnabled());
            updateModeButtons();
        });

        repeatButton.setOnClickListener(v -> cycleRepeat());

        // One listener serves both bars; it tells them apart by the bar argument.
        seekBar.setOnSeekBarChangeListener(seekListener);
        fullSeek.setOnSeekBarChangeListener(seekListener);
    }

    private void setUpExpandCollapse() {
        findViewById(R.id.full_minimize).setOnClickListener(v -> collapse());

        android.view.View menu = findViewById(R.id.full_menu);
        menu.setOnClickListener(v -> showTrackMenu());

        findViewById(R.id.lyrics_close).setOnClickListener(v -> closeLyrics());

        /*
         * System back walks back through the surfaces in the order you
         * climbed them: lyrics, the full player, the list. Enabled only while
         * there is something over the list to go back *to*, so back falls
         * through normally the rest of the time.
         */
        backCallback = new OnBackPressedCallback(false) {
            @Override
            public void handleOnBackPressed() {
                // Lyrics close first; otherwise collapse hides the full player and disables this
                // callback so the next back leaves the screen normally.
                if (lyricsPanel.getVisibility() == android.view.View.VISIBLE) {
                    closeLyrics();
                } else {
                    collapse();
                }
            }
        };
        // Registered with the activity as lifecycle owner, so the dispatcher only considers it
        // while the activity is started.
        getOnBackPressedDispatcher().addCallback(this, backCallback);
    }

    /**
     * Swiping the artwork moves between consecutive tracks; tapping the mini
     * player card expands the full player.
     */
    private void setUpArtworkSwipe() {
        // The full artwork only swipes; the mini card also expands the full player on a tap.
        enableSwipeToChangeTrack(fullArtwork, null);
        enableSwipeToChangeTrack(playerCard, this::expand);
    }

    /**
     * A touch that stays under the touch slop is a tap and runs {@code onTap};
     * a horizontal swipe beyond it moves to the next or previous track.
     */
    @android.annotation.SuppressLint("ClickableViewAccessibility")
    private void enableSwipeToChangeTrack(android.view.View target,
                                          @Nullable Runnable onTap) {
        // Touch slop in pixels: movement within it still counts as a tap.
        final int slop = android.view.ViewConfiguration.get(this).getScaledTouchSlop();
        target.setOnTouchListener(new android.view.View.OnTouchListener() {
            // Each call creates its own listener, so each view keeps its own start point and drag
            // flag.
            private float startX;
            private boolean dragging;

            @Override
            public boolean onTouch(android.view.View view, android.view.MotionEvent event) {
                switch (event.getActionMasked()) {
                    case android.view.MotionEvent.ACTION_DOWN:
                        // Raw screen coordinates, so the distance is measured against the screen,
                        // not the touched view.
                        startX = event.getRawX();
                        dragging = false;
                        // Consuming DOWN is what makes the later MOVE and UP events arrive here.
                        return true;
                    case android.view.MotionEvent.ACTION_MOVE:
                        float moved = event.getRawX() - startX;
                        // Once set, dragging stays set for the gesture, so a finger that wanders
                        // out and returns no longer counts as a tap.
                        if (!dragging && Math.abs(moved) > slop) {
                            dragging = true;
                        }
                        return true;
                    case android.view.MotionEvent.ACTION_UP:
                    case android.view.MotionEvent.ACTION_CANCEL:
                        float delta = event.getRawX() - startX;
                        if (!dragging) {
                            // Only an UP counts as a tap; a cancelled gesture does nothing.
                            if (onTap != null && event.getActionMasked()
                                    == android.view.MotionEvent.ACTION_UP) {
                                // performClick keeps accessibility click handling in step with the
                                // custom touch handling.
                                view.performClick();
                                onTap.run();
                            }
                            return true;
                        }
                        // With density 2.0 the threshold is 120 px; a swipe ending 150 px left
                        // gives delta -150, which moves forward.
                        if (Math.abs(delta) > minimoParaCambiar()) {
                            cambiarPista(delta < 0);
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
    }

    private float minimoParaCambiar() {
        // 60 dp converted to pixels for the current screen density.
        return 60f * getResources().getDisplayMetrics().density;
    }

    /** @param forward true for the next track (leftward swipe), false for the previous. */
    private void cambiarPista(boolean forward) {
        if (controller == null) {
            return;
        }
        // Forward with no next item does nothing; backward with no previous item restarts the
        // current song.
        if (forward) {
            if (controller.hasNextMediaItem()) {
                controller.seekToNextMediaItem();
            }
        } else if (controller.hasPreviousMediaItem()) {
            controller.seekToPreviousMediaItem();
        } else {
            controller.seekTo(0);
        }
    }

    /**
     * Relies on the queue being in tracks order; returns null without a controller or when the
     * queue index falls outside tracks.
     */
    private DownloadedTrack currentTrack() {
        if (controller == null) {
            return null;
        }
        int i = controller.getCurrentMediaItemIndex();
        return i >= 0 && i < tracks.size() ? tracks.get(i) : null;
    }

    private void showTrackMenu() {
        DownloadedTrack track = currentTrack();
        if (track == null) {
            return;
        }
        // Item order is the contract for which: 0 opens lyrics, 1 moves the file.
        final CharSequence[] items = {
                getString(R.string.lyrics_view),
                getString(R.string.downloads_move),
        };
        new AlertDialog.Builder(this)
                .setTitle(track.title)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        openLyrics(track);
                    } else {
                        askForFolder(track);
                    }
                })
                .show();
    }

    /** Fetches lyrics off the main thread. */
    private void openLyrics(final DownloadedTrack track) {
        // Clears the previous song's lines and state before showing the panel so old lines are
        // never lit against the new song's position.
        lyricsHeading.setText(track.title);
        lyricsLines.removeAllViews();
        lyricViews.clear();
        lyrics = new ArrayList<>();
        highlightedLine = -1;

        showLyricsStatus(getString(R.string.lyrics_loading));
        lyricsPanel.setVisibility(android.view.View.VISIBLE);
        setBackCallbackEnabled(true);

        // The lookup runs on the worker thread; the result is applied on the main thread.
        background.execute(() -> {
            List<LyricsStore.Line> found = lyricsStore.get(track.title, track.artist);
            main.post(() -> {
                // If the panel was closed while the lookup ran, the result is dropped.
                if (lyricsPanel.getVisibility() != android.view.View.VISIBLE) {
                    return;
                }
                if (found == null || found.isEmpty()) {
                    /*
                     * Different words for two different realities: no network
                     * is something a user can fix, a dry catalogue is not.
                     */
                    showLyricsStatus(getString(lyricsStore.isCached(track.title, track.artist)
                            ? R.string.lyrics_none : R.string.lyrics_offline));
                    return;
                }
                // lyrics is only replaced with lines once they are known to be non-empty, so
                // renderLyrics always has rows to draw.
                lyrics = found;
                renderLyrics();
            });
        });
    }

    /**
     * The status text and the scrolling lines are shown one at a time, never together.
     */
    private void showLyricsStatus(String text) {
        lyricsStatus.setText(text);
        lyricsStatus.setVisibility(android.view.View.VISIBLE);
        lyricsScroll.setVisibility(android.view.View.GONE);
    }

    private void renderLyrics() {
        lyricsStatus.setVisibility(android.view.View.GONE);
        lyricsScroll.setVisibility(android.view.View.VISIBLE);
        lyricsLines.removeAllViews();
        lyricViews.clear();
        // 7 dp of vertical padding per line, converted to pixels.
        int pad = Math.round(7 * getResources().getDisplayMetrics().density);
        for (final LyricsStore.Line line : lyrics) {
            TextView view = new TextView(this);
            view.setText(line.text);
            view.setTextSize(18);
            view.setPadding(0, pad, 0, pad);
            view.setTextColor(getResources().getColor(R.color.allmusic_muted, getTheme()));
            lyricsLines.addView(view);
            lyricViews.add(view);
        }
        // Resetting the lit index forces updateLyricsHighlight to light the current line right
        // away instead of waiting for a change.
        highlightedLine = -1;
        updateLyricsHighlight();
    }

    private void closeLyrics() {
        lyricsPanel.setVisibility(android.view.View.GONE);
        // Back stays enabled if the full player is still open beneath the lyrics.
        setBackCallbackEnabled(isExpanded());
    }

    /**
     * Keeps the sung line lit and scrolled to the upper third of the panel.
     */
    private void updateLyricsHighlight() {
        // Also called on each 500 ms tick, so it does nothing unless timed lines are visible and a
        // controller exists.
        if (lyricsPanel.getVisibility() != android.view.View.VISIBLE || lyricViews.isEmpty()
                || controller == null) {
            return;
        }
        long position = controller.getCurrentPosition();
        int active = -1;
        // Picks the last line of the leading run whose time is at or before the position: with
        // times 0, 4000, 9000 and position 5000, active is 1.
        for (int i = 0; i < lyrics.size(); i++) {
            long at = lyrics.get(i).timeMs;
            // A negative time stops the method before anything is lit.
            if (at < 0) {
                return; // plain lyrics: nothing to follow
            }
            if (at <= position) {
                active = i;
            } else {
                break;
            }
        }
        // Most ticks end here because the lit line has not changed.
        if (active == highlightedLine) {
            return;
        }
        int lit = getResources().getColor(R.color.white, getTheme());
        int dim = getResources().getColor(R.color.allmusic_muted, getTheme());
        // Bounds check because highlightedLine may point past a list of views that was rebuilt.
        if (highlightedLine >= 0 && highlightedLine < lyricViews.size()) {
            lyricViews.get(highlightedLine).setTextColor(dim);
        }
        highlightedLine = active;
        // Before the first timed line every line stays dim.
        if (active < 0) {
            return;
        }
        TextView current = lyricViews.get(active);
        current.setTextColor(lit);
        // Puts the line's top one third of the way down: with a 900 px panel and a line at 1000 px
        // it scrolls to 700; the result is clamped at 0.
        lyricsScroll.smoothScrollTo(0,
                Math.max(current.getTop() - lyricsScroll.getHeight() / 3, 0));
    }

    private boolean isExpanded() {
        return fullPlayer.getVisibility() == android.view.View.VISIBLE;
    }

    private void expand() {
        // The full player never opens without a queue to show.
        if (controller == null || controller.getMediaItemCount() == 0) {
            return;
        }
        fullPlayer.setVisibility(android.view.View.VISIBLE);
        setBackCallbackEnabled(true);
        // Refreshes labels, artwork and icons so the full player matches the current item as it
        // appears.
        updatePlayerBar();
    }

    private void collapse() {
        // Lyrics sit over the full player, so collapsing hides both.
        lyricsPanel.setVisibility(android.view.View.GONE);
        fullPlayer.setVisibility(android.view.View.GONE);
        setBackCallbackEnabled(false);
    }

    private void setBackCallbackEnabled(boolean enabled) {
        // Guards calls made before setUpExpandCollapse has created the callback.
        if (backCallback != null) {
            backCallback.setEnabled(enabled);
        }
    }

    private void connectToPlayer() {
        // Token for the playback service declared in this app.
        SessionToken token = new SessionToken(this,
                new ComponentName(this, OfflinePlaybackService.class));
        // The controller connects asynchronously; the listener runs on whichever thread completes
        // the future.
        controllerFuture = new MediaController.Builder(this, token).buildAsync();
        controllerFuture.addListener(() -> {
            try {
                // The future is already complete when this runs, so get returns at once or throws,
                // and any failure leaves controller null.
                controller = controllerFuture.get();
                // The bar then follows any play, pause, item or state change the player reports.
                controller.addListener(playerListener);
                updatePlayerBar();
                updateModeButtons();
            } catch (Exception ignored) {
                // The player bar simply will not appear; the catalogue still works.
            }
        }, MoreExecutors.directExecutor());
    }

    /**
     * All three events trigger the same full refresh of both player surfaces.
     */
    private final Player.Listener playerListener = new Player.Listener() {
        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            updatePlayerBar();
        }

        @Override
        public void onMediaItemTransition(@Nullable MediaItem mediaItem, int reason) {
            updatePlayerBar();
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            updatePlayerBar();
        }
    };

    /** Keeps both the mini bar and the full player describing the same track. */
    private void updatePlayerBar() {
        // With no queue the bar hides, an open full player collapses and the ticker stops.
        if (controller == null || controller.getMediaItemCount() == 0) {
            playerBar.setVisibility(android.view.View.GONE);
            if (isExpanded()) {
                collapse();
            }
            main.removeCallbacks(progressTicker);
            return;
        }
        playerBar.setVisibility(android.view.View.VISIBLE);
        MediaMetadata meta = controller.getMediaMetadata();
        // Missing title or artist metadata shows as empty text.
        String title = meta.title == null ? "" : meta.title.toString();
        String artist = meta.artist == null ? "" : meta.artist.toString();
        playerTitle.setText(title);
        playerArtist.setText(artist);
        fullTitle.setText(title);
        fullArtist.setText(artist);

        /*
         * The queue is built in the same order as the list, so an item index
         * is also an index into [tracks].
         */
        int index = controller.getCurrentMediaItemIndex();
        // An index outside tracks, for example while the queue still holds an old list, falls back
        // to the launcher icon.
        android.graphics.Bitmap art = index >= 0 && index < tracks.size()
                ? tracks.get(index).artwork : null;
        if (art != null) {
            playerArtwork.setImageBitmap(art);
            fullArtwork.setImageBitmap(art);
        } else {
            playerArtwork.setImageResource(R.mipmap.ic_launcher);
            fullArtwork.setImageResource(R.mipmap.ic_launcher);
        }
        // A null artwork gives the backdrop and card the surface colour.
        applyBackdrop(art);

        boolean playing = controller.isPlaying();
        int icon = playing ? R.drawable.ic_player_pause : R.drawable.ic_player_play;
        String description = getString(playing ? R.string.player_pause : R.string.player_play);
        playPauseButton.setImageResource(icon);
        playPauseButton.setContentDescription(description);
        fullPlayButton.setImageResource(icon);
        fullPlayButton.setContentDescription(description);

        // Removing before posting keeps a single ticker chain and updates progress right away.
        main.removeCallbacks(progressTicker);
        main.post(progressTicker);
    }

    /**
     * Tints the Now Playing backdrop and the mini player card with a darkened
     * average colour of the artwork.
     */
    private void applyBackdrop(@Nullable android.graphics.Bitmap art) {
        // Vertical gradient from the shaded artwork colour at the top to black.
        fullPlayer.setBackground(new android.graphics.drawable.GradientDrawable(
                android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        shadeOf(art, 0.55f),
                        android.graphics.Color.BLACK,
                        android.graphics.Color.BLACK,
                }));
        // The card uses a darker shade (0.42) than the backdrop's top (0.55).
        playerCard.setBackgroundTintList(android.content.res.ColorStateList
                .valueOf(shadeOf(art, 0.42f)));
    }

    /** @param dim how far to pull the art towards black, 0 (black) to 1. */
    private int shadeOf(@Nullable android.graphics.Bitmap art, float dim) {
        if (art == null) {
            return getResources().getColor(R.color.allmusic_surface, getTheme());
        }
        try {
            // Scaling to one pixel with filtering yields an average colour; a pixel of (200, 100,
            // 50) at 0.55 becomes (110, 55, 27).
            android.graphics.Bitmap tiny = android.graphics.Bitmap.createScaledBitmap(art, 1, 1, true);
            int pixel = tiny.getPixel(0, 0);
            tiny.recycle();
            return android.graphics.Color.rgb(
                    (int) (android.graphics.Color.red(pixel) * dim),
                    (int) (android.graphics.Color.green(pixel) * dim),
                    (int) (android.graphics.Color.blue(pixel) * dim));
        } catch (Exception ignored) {
            return getResources().getColor(R.color.allmusic_surface, getTheme());
        }
    }

    private void cycleRepeat() {
        if (controller == null) {
            return;
        }
        int next;
        // Cycles off, all, one, then back to off; default covers one and any other value.
        switch (controller.getRepeatMode()) {
            case Player.REPEAT_MODE_OFF:
                next = Player.REPEAT_MODE_ALL;
                break;
            case Player.REPEAT_MODE_ALL:
                next = Player.REPEAT_MODE_ONE;
                break;
            default:
                next = Player.REPEAT_MODE_OFF;
                break;
        }
        controller.setRepeatMode(next);
        updateModeButtons();
    }

    /**
     * Shuffle and repeat are the two controls that change what "play" means, so
     * they are the two that must never be ambiguous. Lit means on.
     */
    private void updateModeButtons() {
        if (controller == null) {
            return;
        }
        // Accent tint marks a mode as on, white as off.
        int accent = getResources().getColor(R.color.allmusic_progress, getTheme());
        int idle = getResources().getColor(R.color.white, getTheme());
        android.content.res.ColorStateList lit = android.content.res.ColorStateList.valueOf(accent);
        android.content.res.ColorStateList unlit = android.content.res.ColorStateList.valueOf(idle);

        shuffleButton.setImageTintList(controller.getShuffleModeEnabled() ? lit : unlit);

        int repeat = controller.getRepeatMode();
        // Repeat-one has its own icon; both repeat-all and repeat-one are lit.
        repeatButton.setImageResource(repeat == Player.REPEAT_MODE_ONE
                ? R.drawable.ic_player_repeat_one : R.drawable.ic_player_repeat);
        repeatButton.setImageTintList(repeat == Player.REPEAT_MODE_OFF ? unlit : lit);
    }

    /**
     * Moves both seek bars and the elapsed and total readouts from one read of
     * the player position, and keeps the lyrics highlight in step with it.
     */
    private void updateProgress() {
        if (controller == null || userIsSeeking) {
            return;
        }
        // An unknown duration is reported as a negative value; both bars stay as they are until
        // the duration is known.
        long duration = controller.getDuration();
        if (duration <= 0) {
            return;
        }
        // Negative positions are clamped to 0; the bars work in milliseconds so progress and max
        // map directly.
        int position = (int) Math.max(controller.getCurrentPosition(), 0);
        seekBar.setMax((int) duration);
        seekBar.setProgress(position);
        fullSeek.setMax((int) duration);
        fullSeek.setProgress(position);
        elapsedLabel.setText(time(position));
        durationLabel.setText(time(duration));
        updateLyricsHighlight();
    }

    private String time(long millis) {
        // 125400 ms gives 125 s, shown as "2:05"; minutes do not roll into hours, so 3725000 ms
        // shows "62:05".
        long seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.getDefault(), "%d:%02d",
                seconds / 60, seconds % 60);
    }

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // While dragging, the elapsed readout follows the thumb.
            if (fromUser && bar == fullSeek) {
                elapsedLabel.setText(time(progress));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            userIsSeeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            userIsSeeking = false;
            if (controller != null) {
                // The player seeks once, on release, not on every move of the thumb.
                controller.seekTo(bar.getProgress());
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // The gate is re-checked every time the screen comes to the front.
        switch (gate.status()) {
            case VALID:
                reload();
                break;
            case EXPIRED:
                showBlocked(getString(R.string.downloads_expired, 15L));
                break;
            case INVALID:
                showBlocked(getString(R.string.downloads_invalid));
                break;
            default:
                showBlocked(getString(R.string.downloads_need_login));
                break;
        }
    }

    private void showBlocked(String message) {
        // Empties both lists and shows the message in place of the list; playback is paused and
        // both player surfaces are hidden, but the queue is left as it is.
        tracks.clear();
        rows.clear();
        adapter.notifyDataSetChanged();
        list.setVisibility(android.view.View.GONE);
        summaryView.setText("");
        emptyView.setVisibility(android.view.View.VISIBLE);
        emptyView.setText(message);
        if (controller != null && controller.isPlaying()) {
            controller.pause();
        }
        collapse();
        playerBar.setVisibility(android.view.View.GONE);
    }

    private void reload() {
        // A delete or move that ends after onDestroy has no list left to reload.
        if (background.isShutdown()) {
            return;
        }
        background.execute(() -> {
            // Reading and grouping the files happen on the worker thread.
            List<DownloadedTrack> found = repository.load();
            List<DownloadsRepository.Group> grouped =
                    repository.group(found, getString(R.string.downloads_group_loose));
            // Order matters: keepQueueInStep builds its queue from the new tracks, and
            // updatePlayerBar looks up artwork by index in them.
            main.post(() -> {
                rebuild(grouped);
                keepQueueInStep();
                updateEmptyState();
                updatePlayerBar();
            });
        });
    }

    /**
     * Groups A with two songs and B with one give rows header(A, 2), track 0, track 1, header(B,
     * 1), track 2; each track row carries its index into tracks.
     */
    private void rebuild(List<DownloadsRepository.Group> grouped) {
        tracks.clear();
        rows.clear();
        for (DownloadsRepository.Group group : grouped) {
            rows.add(DownloadsAdapter.Row.header(group.title, group.tracks.size()));
            for (DownloadedTrack track : group.tracks) {
                rows.add(DownloadsAdapter.Row.track(track, tracks.size()));
                tracks.add(track);
            }
        }
        adapter.notifyDataSetChanged();
    }

    private void updateEmptyState() {
        boolean empty = tracks.isEmpty();
        emptyView.setVisibility(empty ? android.view.View.VISIBLE : android.view.View.GONE);
        list.setVisibility(empty ? android.view.View.GONE : android.view.View.VISIBLE);
        if (empty) {
            emptyView.setText(R.string.downloads_empty);
            summaryView.setText("");
            return;
        }
        int count = tracks.size();
        // Bytes to mebibytes: 5,242,880 bytes shows as 5.0.
        double megas = repository.totalBytes(tracks) / (1024.0 * 1024.0);
        String text = getResources().getQuantityString(
                R.plurals.downloads_song_count, count, count);
        // The days left are shown only once a week or less remains.
        String summary = getString(R.string.downloads_summary, text, megas);
        // With 8 days left the summary has no countdown; with 7 it has one.
        long days = gate.daysRemaining();
        if (days <= 7) {
            summary += " · " + getString(R.string.downloads_days_left, days);
        }
        summaryView.setText(summary);
    }

    @Override
    public void onTrackClicked(int downloadsIndex) {
        // Ignores taps before the player connects and any index outside tracks.
        if (controller == null || downloadsIndex < 0 || downloadsIndex >= tracks.size()) {
            return;
        }
        // The whole list is queued, starting at the tapped song from 0 ms, so next and previous
        // walk the list across groups.
        controller.setMediaItems(queue(), downloadsIndex, 0);
        controller.prepare();
        controller.play();
        updatePlayerBar();
    }

    /**
     * The file's URI string is the media ID, which keepQueueInStep compares.
     */
    private List<MediaItem> queue() {
        List<MediaItem> queue = new ArrayList<>();
        for (DownloadedTrack track : tracks) {
            queue.add(new MediaItem.Builder()
                    .setMediaId(track.uri().toString())
                    .setUri(track.uri())
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle(track.title)
                            .setArtist(track.artist)
                            .setAlbumTitle(track.album)
                            .build())
                    .build());
        }
        return queue;
    }

    /**
     * A delete, or files changed while the screen was away, leave a queue built from the old
     * list. It is then built again from tracks, on the same song and position; a song that is
     * gone stops playback and clears the queue, as a move does.
     */
    private void keepQueueInStep() {
        if (controller == null || controller.getMediaItemCount() == 0) {
            return;
        }
        List<MediaItem> queue = queue();
        String playing = controller.getCurrentMediaItem().mediaId;
        // same stays true only if the sizes match and every media ID matches in order.
        boolean same = queue.size() == controller.getMediaItemCount();
        int index = -1;
        for (int i = 0; i < queue.size(); i++) {
            same = same && queue.get(i).mediaId.equals(controller.getMediaItemAt(i).mediaId);
            // Finds the playing song's slot in the new list; with duplicate IDs the last match
            // wins.
            if (queue.get(i).mediaId.equals(playing)) {
                index = i;
            }
        }
        if (same) {
            return;
        }
        // The playing song is no longer in the list, so playback stops and the queue empties.
        if (index < 0) {
            controller.stop();
            controller.clearMediaItems();
        } else {
            // The new list is loaded on the same song and at the same position.
            controller.setMediaItems(queue, index, controller.getCurrentPosition());
        }
    }

    @Override
    public void onTrackLongClicked(int downloadsIndex) {
        if (downloadsIndex < 0 || downloadsIndex >= tracks.size()) {
            return;
        }
        DownloadedTrack track = tracks.get(downloadsIndex);
        // Item order is the contract for which: 0 moves the file, 1 deletes it.
        final CharSequence[] items = {
                getString(R.string.downloads_move),
                getString(R.string.downloads_delete),
        };
        new AlertDialog.Builder(this)
                .setTitle(track.title)
                .setItems(items, (dialog, which) -> {
                    if (which == 0) {
                        askForFolder(track);
                    } else {
                        confirmDelete(track);
                    }
                })
                .show();
    }

    private void confirmDelete(final DownloadedTrack track) {
        new AlertDialog.Builder(this)
                .setTitle(track.title)
                .setMessage(getString(R.string.downloads_delete_confirm))
                .setPositiveButton(R.string.downloads_delete, (dialog, which) ->
                        background.execute(() -> {
                            // The delete runs on the worker thread; the posted reload then queues
                            // its load behind it on the same thread.
                            repository.delete(track);
                            main.post(this::reload);
                        }))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void askForFolder(final DownloadedTrack track) {
        // Read on the main thread, before the dialog opens.
        final List<String> folders = repository.folders();
        final List<String> choices = new ArrayList<>();
        // Choices are "none", then each folder, then "new"; with two folders, 0 is none, 1 and 2
        // are the folders (folders.get(which - 1)) and 3 opens the new-folder prompt.
        choices.add(getString(R.string.downloads_folder_none));
        choices.addAll(folders);
        choices.add(getString(R.string.downloads_folder_new));

        new AlertDialog.Builder(this)
                .setTitle(R.string.downloads_move_title)
                .setItems(choices.toArray(new CharSequence[0]), (dialog, which) -> {
                    if (which == 0) {
                        // A null folder moves the file out of any folder, as the "moved out"
                        // message says.
                        move(track, null);
                    } else if (which == choices.size() - 1) {
                        askForNewFolder(track);
                    } else {
                        move(track, folders.get(which - 1));
                    }
                })
                .show();
    }

    private void askForNewFolder(final DownloadedTrack track) {
        final EditText input = new EditText(this);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        input.setHint(R.string.downloads_folder_hint);
        input.setSingleLine(true);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        input.setPadding(pad, pad, pad, pad);

        new AlertDialog.Builder(this)
                .setTitle(R.string.downloads_folder_new_title)
                .setView(input)
                .setPositiveButton(R.string.downloads_folder_create, (dialog, which) -> {
                    // If sanitiseFolderName returns null, the dialog closes and nothing moves.
                    String name = repository.sanitiseFolderName(input.getText().toString());
                    if (name != null) {
                        move(track, name);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void move(final DownloadedTrack track, final String folder) {
        background.execute(() -> {
            // A null result means the move failed; the list and queue are then left as they are.
            File moved = repository.moveTo(track, folder);
            main.post(() -> {
                if (moved == null) {
                    Toast.makeText(this, R.string.downloads_move_failed,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                String message = folder == null
                        ? getString(R.string.downloads_moved_out)
                        : getString(R.string.downloads_moved, folder);
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                /*
                 * The queue holds the file's old path. Rather than patch one
                 * item, clear it and rebuild the list from where the files are now.
                 */
                if (controller != null && controller.getMediaItemCount() > 0) {
                    controller.stop();
                    controller.clearMediaItems();
                }
                // The reload finds the file at its new place and regroups it.
                reload();
            });
        });
    }

    @Override
    protected void onDestroy() {
        // The ticker stops and the listener detaches before the controller is released; nulling it
        // makes any late posted callback find no player.
        main.removeCallbacks(progressTicker);
        if (controller != null) {
            controller.removeListener(playerListener);
        }
        if (controllerFuture != null) {
            MediaController.releaseFuture(controllerFuture);
        }
        controller = null;
        // Shutdown still lets already queued jobs finish, and their posted results may still run;
        // reload submits no new jobs after this.
        background.shutdown();
        super.onDestroy();
    }
}
