/*
 * Binds each index of the current Playlist to one row, reading the item and the current index from
 * the playlist on every bind rather than keeping a copy. The listeners receive adapter positions,
 * which equal playlist indices because rows map to items one to one.
 */
package com.mivorio.dev137436.app217046;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist: title and description, the current track in bold with its marker shown. A
 * tap goes to the click listener, a long press opens the context menu the menu listener fills.
 * The row layout must hold R.id.track_row_title, R.id.track_row_description and
 * R.id.track_row_marker.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClicked(int index);
    }

    public interface OnTrackContextMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, in which case the adapter shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, since the new playlist may differ in size and in its current index.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        String title = item.title;
        // An untitled item falls back to its uri, so the title is blank only when the uri is also
        // empty.
        if (title == null || title.length() == 0) {
            title = item.uri;
        }
        holder.titleView.setText(title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        String description = item.description;
        holder.descriptionView.setText(description);
        // GONE rather than INVISIBLE, so a row with no description collapses around its title.
        holder.descriptionView.setVisibility(description != null && description.length() > 0
                ? View.VISIBLE : View.GONE);
        // INVISIBLE keeps the marker's space, so titles line up whether or not the row is current.
        holder.markerView.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        holder.itemView.setSelected(current);
    }

    /**
     * An inner class so that it can reach the adapter's two listeners.
     */
    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final View markerView;

        TrackViewHolder(View row) {
            super(row);
            titleView = row.findViewById(R.id.track_row_title);
            descriptionView = row.findViewById(R.id.track_row_description);
            markerView = row.findViewById(R.id.track_row_marker);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is NO_POSITION while the row is pending removal or a data change,
            // so such clicks are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                clickListener.onTrackClicked(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                contextMenuListener.populateContextMenu(menu, position);
            }
        }
    }
}
