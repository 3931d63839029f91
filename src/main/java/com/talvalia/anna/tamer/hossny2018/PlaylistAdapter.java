/*
 * Binds each track of a Playlist to a row inflated from the given layout, and the row at the
 * playlist's current index is bold. A tap calls the click listener, and a long press fills the
 * context menu through the menu listener; both receive the row's position. setPlaylist swaps the
 * list and rebinds every row.
 */
package com.talvalia.anna.tamer.hossny2018;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist's tracks: a row shows a track's title, the current track's in bold; a tap plays it and
 * a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface ItemClickListener {
        void onItemClick(int listIndex);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int listIndex);
    }

    static class TrackHolder extends RecyclerView.ViewHolder {
        TrackHolder(View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null; the adapter then reports no rows, so onBindViewHolder is never asked to read
     * it.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, TrackMenuListener menuListener,
                           Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * This is also how the bold row moves: rebinding is what reads currentIndex again.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return (playlist != null ? playlist.itemAt(position) : null);
    }

    @Override
    public int getItemCount() {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, final int position) {
        // The row layout's root view must be a TextView, or this cast throws.
        TextView title = (TextView) holder.itemView;
        title.setText(playlist.itemAt(position).title);
        title.setTypeface(null, position == playlist.currentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        // The position is fixed when the row is bound, so rows bound before the list changed
        // report their old index until they are bound again.
        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.onItemClick(position);
            }
        });
        // Setting this listener also makes the row long-clickable, and a long press then opens the
        // menu.
        title.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackMenu(menu, position);
            }
        });
    }
}
