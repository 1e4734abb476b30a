/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist field, which
 * setPlaylist replaces before a full refresh. Each row is inflated from the layout id given to the
 * constructor. Its RowHolder looks up three views once and sends taps and context menu requests,
 * with the row's current adapter position, to the two listeners. Binding asks the playlist which
 * index is current and what the player state is, so only that row gets bold text and an icon.
 */
package com.mivorio.dev677517.app697167;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist, in the screen's own row layout. The current track's row has
 * a bold title and the player state icon. Taps and long presses go to the screen's listeners with
 * the row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		/** position may be RecyclerView.NO_POSITION. */
		void onItemClick(int position);
	}

	public interface ItemContextListener
	{
		/**
		 * position may also be RecyclerView.NO_POSITION, since it comes from getAdapterPosition
		 * just as in onItemClick.
		 */
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemContextListener contextListener;
	private final int rowLayout;
	/**
	 * Not final because setPlaylist replaces it; while it is null, getItemCount gives 0 rows.
	 */
	private Playlist playlist;

	/** playlist may be null: there are no rows until one is set. */
	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener,
			Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Shows the given playlist's rows. */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// Every row is rebound, since the new playlist may differ in size, items and current
		// index.
		notifyDataSetChanged();
	}

	/** Null when there is no playlist or no such row. */
	public AudioItem getItem(int position)
	{
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because the RecyclerView adds the row itself; the parent only lets
		// the layout's parameters resolve.
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// Called only for positions below getItemCount, which is 0 without a playlist, so playlist
		// is not null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		// Rows that are not current get 0, so a recycled row that used to be current loses its
		// icon and its view is hidden.
		int icon = current ? getStateIcon(playlist.playerState) : 0;
		holder.state.setImageResource(icon);
		holder.state.setVisibility(icon != 0 ? View.VISIBLE : View.GONE);
	}

	/** A stopped player shows no icon. */
	private static int getStateIcon(AudioService.PlayerState state)
	{
		switch (state)
		{
		case Preparing:
			return android.R.drawable.ic_popup_sync;
		case Playing:
			return android.R.drawable.ic_media_play;
		case Paused:
			return android.R.drawable.ic_media_pause;
		default:
			// Stopped and any other state map to 0, which onBindViewHolder turns into a hidden
			// icon.
			return 0;
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;
		final ImageView state;

		RowHolder(View row)
		{
			super(row);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
			state = (ImageView) row.findViewById(R.id.row_state);
			// The holder is its own listener for both events, so one object per row serves
			// whatever position the row holds now.
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// The position is read at tap time rather than bind time, so it follows items that
			// have moved since the row was bound.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
