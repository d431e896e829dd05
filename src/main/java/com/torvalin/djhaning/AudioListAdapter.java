/*
 * Adapts a Playlist to a RecyclerView, one row per item. Each row is bound from the item's text,
 * the playlist's current position and the item's status in the cache map registered as
 * "audio_cache.dat". Taps and long presses are resolved to the holder's current adapter position
 * before reaching the two listeners, so they always report the row as it is now. A null playlist
 * shows no rows, and a new playlist is bound in full through setPlaylist.
 */
package com.torvalin.djhaning;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per playlist item: title, description, a mark on the current track and the track's
 * cache state. A tap goes to the ItemClickListener; a long press opens the context menu that the
 * ContextMenuListener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Not final: setPlaylist swaps it, and every method allows it to be null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener itemClickListener,
                            ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is rebound, since the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // An empty or null title falls back to the uri, so a row is never blank.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        // GONE removes the empty description line so the row shrinks to the title.
        holder.description.setVisibility(
                item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up whether or not a
        // row is current.
        holder.current.setVisibility(playlist.isCurrentItem(position) ? View.VISIBLE : View.INVISIBLE);

        int state = cacheStateText(item.uri);
        if (state != 0) {
            holder.cacheState.setText(state);
            holder.cacheState.setVisibility(View.VISIBLE);
        } else {
            holder.cacheState.setVisibility(View.GONE);
        }
    }

    /** The string for the track's entry in the player's cache, or 0 for none to show. */
    private static int cacheStateText(String uri) {
        // This stays null until a loader or updater has registered a map for that file, and then
        // no row shows a cache state.
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // The status is null only when there is no map or no uri; an unknown uri gives NONE, which
        // reaches the default case.
        CacheItem.CacheStatus status = map != null && uri != null ? map.getStatus(uri) : null;
        if (status == null) {
            return 0;
        }
        switch (status) {
            case QUEUED:
                return R.string.audio_item_queued;
            case DOWNLOADING:
                return R.string.audio_item_downloading;
            case DOWNLOADED:
            // READY is shown with the same text as DOWNLOADED.
            case READY:
                return R.string.audio_item_downloaded;
            case PLAYING:
                return R.string.audio_item_playing;
            case STREAMING:
                return R.string.audio_item_streaming;
            case PAUSED:
                return R.string.audio_item_paused;
            case ERROR:
                return R.string.audio_item_error;
            default:
                return 0;
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView current;
        final TextView title;
        final TextView description;
        final TextView cacheState;

        ViewHolder(View view) {
            super(view);
            current = view.findViewById(R.id.audio_item_current);
            title = view.findViewById(R.id.audio_item_title);
            description = view.findViewById(R.id.audio_item_description);
            cacheState = view.findViewById(R.id.audio_item_cache_state);
            // Listeners are set once per holder and read the position when the event fires, so a
            // recycled holder reports its current row.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // NO_POSITION appears while the row is being removed or before the next layout, and
            // such taps are dropped.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                contextMenuListener.onCreateContextMenu(menu, position);
            }
        }
    }
}
