/*
 * Binds each track of a Playlist to a row that shows its title and description. The current track
 * gets a highlight colour and a play or pause icon, taken from the playlist's playerState. Row
 * taps and long-press menus are passed on as adapter positions to the two listeners given at
 * construction. Replacing the playlist rebinds every row, and with no playlist the list is empty.
 */
package com.mivorio.dev920356.app1061173;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, marking the current one and whether it plays or is paused. A tap on
 * a row and its long-press menu go to the screen.
 */
public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ViewHolder> {
  public interface ItemClickListener {
    void onItemClick(int position);
  }

  public interface ContextMenuListener {
    void onCreateItemContextMenu(ContextMenu menu, int position);
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;
    final ImageView state;

    ViewHolder(View row) {
      super(row);
      title = row.findViewById(R.id.row_title);
      description = row.findViewById(R.id.row_description);
      state = row.findViewById(R.id.row_state);
    }
  }

  private final Context context;
  private final ItemClickListener clickListener;
  private final ContextMenuListener menuListener;
  private final int rowLayout;
  /**
   * This may be null, in which case the count is zero and no row is ever bound.
   */
  private Playlist playlist;

  public ItemListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                         Playlist playlist, int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayout = rowLayout;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // All rows are rebound, because the new playlist can differ in size, order and current index.
    notifyDataSetChanged();
  }

  /** The track at a position, or null. */
  public AudioItem getItem(int position) {
    // Out-of-range positions also give null, because Playlist.getItem checks the index.
    return (playlist != null) ? playlist.getItem(position) : null;
  }

  @Override
  public int getItemCount() {
    return (playlist != null) ? playlist.size() : 0;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Listeners are attached once per created holder, not on every bind, so recycled rows keep
    // them.
    final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The position is read at tap time, so it follows later moves. It is
        // RecyclerView.NO_POSITION (-1) while the row is being removed.
        clickListener.onItemClick(holder.getAdapterPosition());
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // As with clicks, the listener may get -1 if the row no longer has an adapter position.
        menuListener.onCreateItemContextMenu(menu, holder.getAdapterPosition());
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // The playlist is not null here, since getItemCount returns zero when it is null. The item is
    // non-null for positions below size.
    AudioItem item = playlist.getItem(position);
    holder.title.setText(item.title);
    holder.description.setText(item.description);
    // Every row is set explicitly: colour 0 (transparent) and a null image for non-current rows.
    // Otherwise a recycled holder would keep an old highlight or icon.
    boolean current = playlist.isCurrentIndex(position);
    holder.itemView.setBackgroundColor(current ? ContextCompat.getColor(context, R.color.current_track) : 0);
    // The play icon shows only for the current row while Playing, and the pause icon only while
    // Paused. A Stopped playlist shows no icon at all.
    if (current && playlist.playerState == AudioService.PlayerState.Playing) {
      holder.state.setImageResource(android.R.drawable.ic_media_play);
    } else if (current && playlist.playerState == AudioService.PlayerState.Paused) {
      holder.state.setImageResource(android.R.drawable.ic_media_pause);
    } else {
      holder.state.setImageDrawable(null);
    }
  }
}
