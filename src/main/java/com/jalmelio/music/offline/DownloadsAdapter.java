package com.jalmelio.music.offline;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jalmelio.music.R;

import java.util.List;

/**
 * La vista de Descargas. Dos tipos de fila: la cabecera con nombre y numero
 * de canciones, y la cancion.
 */
class DownloadsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_TRACK = 1;

    interface Listener {
        /**
         * Receives the row's queue position, not its adapter position, because header rows shift
         * adapter positions.
         */
        void onTrackClicked(int start);

        void onTrackLongClicked(int position);
    }

    /** Una fila: o cabecera o cancion. */
    static class Row {
        final boolean isHeader;

        // header
        final String heading;
        final int songCount;

        // track
        final DownloadedTrack track;
        /**
         * Headers carry -1 here. They never get click listeners, so -1 never reaches the listener.
         */
        final int queuePosition;

        private Row(boolean isHeader, String heading, int songCount,
                    DownloadedTrack track, int queuePosition) {
            this.isHeader = isHeader;
            this.heading = heading;
            this.songCount = songCount;
            this.track = track;
            this.queuePosition = queuePosition;
        }

        static Row header(String heading, int songCount) {
            return new Row(true, heading, songCount, null, -1);
        }

        static Row track(DownloadedTrack track, int queuePosition) {
            return new Row(false, null, 0, track, queuePosition);
        }
    }

    private final List<Row> rows;
    private final Listener listener;

    DownloadsAdapter(List<Row> rows, Listener listener) {
        // The list is kept by reference. Changes to it need the matching notify call to reach the
        // view.
        this.rows = rows;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).isHeader ? TYPE_HEADER : TYPE_TRACK;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_HEADER) {
            View view = inflater.inflate(R.layout.item_downloads_header, parent, false);
            return new HeaderHolder(view);
        }
        View view = inflater.inflate(R.layout.item_downloaded_track, parent, false);
        return new TrackHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Row row = rows.get(position);

        if (row.isHeader) {
            // The cast relies on getItemViewType having chosen a HeaderHolder for header rows.
            HeaderHolder h = (HeaderHolder) holder;
            h.title.setText(row.heading);
            // The count is passed twice: once to pick the plural form and once as the format
            // argument.
            h.count.setText(h.itemView.getResources().getQuantityString(
                    R.plurals.downloads_song_count, row.songCount, row.songCount));
            return;
        }

        TrackHolder t = (TrackHolder) holder;
        DownloadedTrack track = row.track;

        t.title.setText(track.title);

        // Sin artista, va solo el tamano del fichero.
        String subtitle = TextUtils.isEmpty(track.artist)
                ? track.sizeLabel()
                : track.artist + " · " + track.sizeLabel();
        t.subtitle.setText(subtitle);

        t.duration.setText(track.durationLabel());

        if (track.artwork != null) {
            t.artwork.setImageBitmap(track.artwork);
        } else {
            // Sin portada, el icono de la app.
            t.artwork.setImageResource(R.mipmap.ic_launcher);
        }

        // Listeners are set again on every bind because holders are reused across rows. Each
        // listener captures this row's own queue position.
        final int queuePosition = row.queuePosition;
        t.itemView.setOnClickListener(v -> listener.onTrackClicked(queuePosition));
        t.itemView.setOnLongClickListener(v -> {
            listener.onTrackLongClicked(queuePosition);
            // Returning true consumes the long press, so no click follows it.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView count;

        HeaderHolder(View view) {
            super(view);
            title = view.findViewById(R.id.header_title);
            count = view.findViewById(R.id.header_count);
        }
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        final ImageView artwork;
        final TextView title;
        final TextView subtitle;
        final TextView duration;

        TrackHolder(View view) {
            super(view);
            artwork = view.findViewById(R.id.track_artwork);
            // Clips the image to the view's outline so the artwork takes the shape of its
            // background.
            artwork.setClipToOutline(true);
            title = view.findViewById(R.id.track_title);
            subtitle = view.findViewById(R.id.track_subtitle);
            duration = view.findViewById(R.id.track_duration);
        }
    }
}
