/*
 * Binds a Playlist to RecyclerView rows inflated from a layout resource. Each row gets a title, a
 * description and a playback marker, and clicks and context-menu requests are forwarded by adapter
 * position. Titles fall back to a numbered format or a single-track string. The marker icon
 * reflects the playlist's state for the current index. setPlaylist swaps the data and redraws
 * every row, and a null playlist shows zero rows.
 */
package com.evvono.quran.Pashto.translation;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public final class PlaylistAdapter extends RecyclerView.Adapter {

    /**
     * May be null; getItemCount, getItem and binding all treat null as an empty list.
     */
    Playlist playlist;
    private LayoutInflater inflater;
    private ItemClickListener clickListener;
    private ContextMenuListener contextMenuListener;
    private final int layoutResId;
    /**
     * Format for untitled tracks, filled with the one-based position.
     */
    private String trackTitleFormat;
    private boolean useHtml;

    private CacheStore cacheStore;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist) {
        // Uses no cache store and the default row layout.
        this(context, clickListener, contextMenuListener, playlist, null, R.layout.audio_list_row_radio200004);
    }

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, CacheStore cacheStore, int layoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.cacheStore = cacheStore;
        this.layoutResId = layoutResId;
        this.trackTitleFormat = context.getResources().getString(R.string.track_n);
        // The holder calls both listeners without a null check, so they must be non-null whenever
        // rows can be clicked or long-pressed.
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws every row, because no finer change information is available.
        notifyDataSetChanged();
    }

    public void setCacheStore(CacheStore cacheStore) {
        this.cacheStore = cacheStore;
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an id follows the row slot rather than the item.
        return position;
    }

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResId, parent, false);
        return new TrackViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TrackViewHolder trackViewHolder = (TrackViewHolder) viewHolder;

        if (playlist != null && trackViewHolder != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {

                if (trackViewHolder.titleView != null) {
                    String title = item.title;
                    // A null or empty title falls back below.
                    if (title != null && title.length() > 0) {
                        trackViewHolder.titleView.setText(title);
                    } else {
                        // For example, an untitled item at position 2 in a five-item list shows
                        // the format filled with 3; the literal "Track %d" is used only if the
                        // format is null.
                        if (getItemCount() > 1) {
                            trackViewHolder.titleView.setText(String.format(trackTitleFormat!=null?trackTitleFormat:"Track %d", position + 1));
                        } else {
                            // A list of one item gets a fixed title instead of a number.
                            trackViewHolder.titleView.setText(R.string.single_track_default_title);
                        }
                    }
                }

                if (trackViewHolder.descriptionView != null) {

                    // In HTML mode the markup is parsed and reduced to plain text with toString,
                    // dropping styling.
                    if (useHtml) {
                        if (item.description != null && item.description.length() > 0) {
                            trackViewHolder.descriptionView.setText(Html.fromHtml(item.description).toString());
                            trackViewHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            // Clearing the text and hiding the view keeps a recycled row from
                            // showing the previous item's description.
                            trackViewHolder.descriptionView.setText("");
                            trackViewHolder.descriptionView.setVisibility(View.GONE);
                        }
                    } else {
                        if (item.description != null && item.description.length() > 0) {
                            trackViewHolder.descriptionView.setText(item.description);
                            trackViewHolder.descriptionView.setVisibility(View.VISIBLE);
                        } else {
                            trackViewHolder.descriptionView.setText("");
                            trackViewHolder.descriptionView.setVisibility(View.GONE);
                        }
                    }
                }

                if (trackViewHolder.playMarkerView != null) {
                    // Only the current index shows a marker: Stopped gives the stop icon, Paused
                    // the pause icon, and any other state the play icon.
                    if (playlist.isCurrentIndex(position)) {

                        if (playlist.state == AudioService.PlaybackState.Stopped) {
                            trackViewHolder.playMarkerView.setImageResource(R.drawable.ic_stop_black_24dp);
                        } else if (playlist.state == AudioService.PlaybackState.Paused) {
                            trackViewHolder.playMarkerView.setImageResource(R.drawable.ic_pause_circle_outline_black_24dp);
                        } else {
                            trackViewHolder.playMarkerView.setImageResource(R.drawable.ic_play_circle_outline_black_24dp);
                        }
                        trackViewHolder.playMarkerView.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the marker's space, so rows line up
                        // whether or not they are current.
                        trackViewHolder.playMarkerView.setVisibility(View.INVISIBLE);
                    }
                }

            } else {
                if (trackViewHolder.titleView != null) {
                    // A null item is shown as an error text naming its position.
                    trackViewHolder.titleView.setText("Error: item " + position + " is null");
                }
                if (trackViewHolder.descriptionView != null) {
                    trackViewHolder.descriptionView.setText("");
                }
            }
        }
    }

    /**
     * An inner class, so it can reach the adapter's listeners.
     */
    public final class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        TextView titleView = null;
        TextView descriptionView = null;
        ImageView playMarkerView = null;

        public TrackViewHolder(View itemView) {
            super(itemView);
            // The whole row handles clicks and long-press menus.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);

            // Any of these views may be absent from a given layout; binding checks each one for
            // null.
            titleView = itemView.findViewById(R.id.title);
            descriptionView = itemView.findViewById(R.id.description);
            playMarkerView  = itemView.findViewById(R.id.play_marker);
        }

        @Override
        public void onClick(View view) {
            // The adapter position can be RecyclerView.NO_POSITION (-1) while a removal is
            // pending, and it is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
            contextMenuListener.onCreateContextMenu(contextMenu, getAdapterPosition());
        }
    }
}
