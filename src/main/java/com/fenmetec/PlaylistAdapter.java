/*
 * Binds a Playlist to RecyclerView rows by shown position, so rows follow the playlist's shuffle
 * mode. Each holder gets its click and context menu listeners once, when it is created, and they
 * look up the row's position when the event happens. The context menu is built in two steps: the
 * screen's ItemContextMenuListener adds its entries, then addCacheAndPlaybackItems appends the
 * shared ones. Each shared entry carries the row position as its item id.
 */
package com.fenmetec;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the row layout that the screen gives; the current
 * track's row is marked, with its playback state. A tap plays a track through ItemClickListener; a
 * long press opens the row's context menu, which the screen fills through
 * ItemContextMenuListener and which ends with the cache and playback entries that the screen's
 * onContextItemSelected handles.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Caches a row's three views so binding does not search the layout again.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title_text);
            description = (TextView) row.findViewById(R.id.description_text);
            state = (ImageView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; the adapter then shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist may differ in size, order and current
        // track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // Zero rows for a null playlist means onBindViewHolder is never called without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at tap time because the holder is reused for other rows; it
                // can be RecyclerView.NO_POSITION while a change is pending.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                // The screen's entries go first, so the shared entries always come last in the
                // menu.
                contextMenuListener.onCreateItemContextMenu(menu, position);
                addCacheAndPlaybackItems(menu, position);
            }
        });
        return holder;
    }

    /**
     * The entries that the screens handle by group: 11 download and play, 12 download, 13 cancel
     * the download, 19 delete the download (for a remote file), 14 play, and for the current
     * track 16 pause, 17 stop and 18 start again.
     */
    private void addCacheAndPlaybackItems(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        // A position with no track, such as NO_POSITION, adds no shared entries.
        if (item == null) {
            return;
        }
        // Cache entries are offered only for tracks whose isDownloadable is true.
        if (item.isDownloadable()) {
            // The position is the item id, so a handler can find the row from the selected
            // MenuItem.
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_download);
        }
        menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        // Pause, stop and start again are offered only on the current track's row.
        if (playlist.isCurrentIndex(position)) {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_start_again);
        }
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        boolean current = playlist.isCurrentIndex(position);
        // Activation marks the current row through the view's activated state.
        holder.itemView.setActivated(current);
        AudioService.PlaybackState state = playlist.playbackState;
        // The state icon shows only on the current row while it is playing or paused; a change to
        // playbackState reaches the rows only after the adapter is notified.
        holder.state.setVisibility(current && state != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.GONE);
        // Paused shows the pause icon, and every other state shows the play icon.
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause : R.drawable.ic_play);
    }
}
