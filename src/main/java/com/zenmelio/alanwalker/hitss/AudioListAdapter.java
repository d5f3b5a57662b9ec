/*
 * Binds a Playlist to a RecyclerView. ViewHolder looks up each row's views once, and
 * onCreateViewHolder attaches the tap and long-press listeners, which pass the holder's current
 * adapter position to the two callbacks. onBindViewHolder fills title and description, marks the
 * current index by the playlist's state, and shows the cache status from the map AudioCacheService
 * holds under CACHE_FILENAME. setPlaylist swaps the data and redraws every row.
 */
package com.zenmelio.alanwalker.hitss;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description, a playing or paused marker on the
 * playlist's current track, and the track's download state. A tap calls onTrackClick with the
 * row's position, and a long press builds the context menu through onCreateTrackContextMenu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    /**
     * The screens bind AudioCacheService and make this shared cache file its current one, so the
     * map registered under this name is the one their cache service keeps the states in.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    public interface TrackClickListener {
        void onTrackClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    static final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView titleView;
        final TextView descriptionView;
        final ImageView playStateView;
        final TextView cacheStatusView;

        ViewHolder(View itemView) {
            super(itemView);
            // The layout passed as rowLayoutRes must hold these ids with these view types, or the
            // casts throw or the fields stay null.
            titleView = (TextView) itemView.findViewById(R.id.row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.row_description);
            playStateView = (ImageView) itemView.findViewById(R.id.row_play_state);
            cacheStatusView = (TextView) itemView.findViewById(R.id.row_cache_status);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * Not final: setPlaylist replaces it, and null stands for an empty list.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, TrackClickListener clickListener, ContextMenuListener menuListener,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * The rows are redrawn from the new playlist; the adapter itself, and so the list's scroll
     * state, is kept.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row without item animations.
        notifyDataSetChanged();
    }

    /**
     * Returns null when there is no playlist or the index is outside it.
     */
    public AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so no row is bound until a playlist is set.
        return playlist == null ? 0 : playlist.size();
    }

    /**
     * The listeners read the holder's position when they fire, so a row view that is later bound
     * to another track reports that track.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; passing parent still
        // applies its layout params.
        final ViewHolder holder = new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition is NO_POSITION (-1) while the row is being removed or before
                // layout catches up, and getItem then returns null, which listeners must allow
                // for.
                clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    /**
     * Only the current track gets a marker: the play icon while the playlist's state is Playing,
     * the pause icon while it is Paused. The download state shows only for a track the cache
     * service's map holds, with a status other than NONE.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.titleView.setText(item != null ? item.title : null);
        holder.descriptionView.setText(item != null ? item.description : null);

        // Rows other than the current index get a null state, and so does a state other than
        // Playing or Paused; both hide the marker, and GONE also clears a marker a recycled row
        // kept from its last track.
        AudioService.State state = position == playlist.getCurrentIndex() ? playlist.state : null;
        if (state == AudioService.State.Playing) {
            holder.playStateView.setImageResource(R.drawable.ic_play_black_24dp);
            holder.playStateView.setVisibility(View.VISIBLE);
        } else if (state == AudioService.State.Paused) {
            holder.playStateView.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.playStateView.setVisibility(View.VISIBLE);
        } else {
            holder.playStateView.setVisibility(View.GONE);
        }

        // Until a map is registered under that name, no row shows a status.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        CacheItem.CacheItemStatus status = null;
        // hasItem is checked first because getItem would return an empty entry for an unknown uri.
        if (cacheMap != null && item != null && cacheMap.hasItem(item.uri)) {
            status = cacheMap.getItem(item.uri).status;
        }
        if (status != null && status != CacheItem.CacheItemStatus.NONE) {
            // The enum constant's name is shown as it is, for example DOWNLOADED.
            holder.cacheStatusView.setText(status.name());
            holder.cacheStatusView.setVisibility(View.VISIBLE);
        } else {
            // GONE also hides a status a recycled row still shows from its last track.
            holder.cacheStatusView.setVisibility(View.GONE);
        }
    }
}
