/*
 * Shows a two-column grid with one cell per player class, and a tap starts that player's activity.
 * PLAYERS, LABELS and ICONS are parallel arrays read by adapter position.
 */
package com.talvero.murottalabbadihoussem.abbadihoussemeddine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The dashboard: a grid of the app's players; a tap opens one.
 */
public class Dashboard_000 extends Activity
{
	/**
	 * Matched by index; getItemCount uses PLAYERS.length, so LABELS and ICONS need at least as
	 * many entries or binding throws.
	 */
	private static final Class<?>[] PLAYERS = { Audioplayer_1607693395_a588281628.class, Audioplayer_1607694367_7ca8e51d98.class };
	private static final int[] LABELS = { R.string.player_a_name, R.string.player_b_name };
	private static final int[] ICONS = { R.drawable.player_a_icon, R.drawable.player_b_icon };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		final RecyclerView grid = findViewById(R.id.dashboard_grid);
		grid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
			{
				// An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; it
				// only holds the inflated cell.
				return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboard_item, parent, false)) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
			{
				((ImageView) holder.itemView.findViewById(R.id.dashboard_icon)).setImageResource(ICONS[position]);
				((TextView) holder.itemView.findViewById(R.id.dashboard_label)).setText(LABELS[position]);
				holder.itemView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Uses the position captured at bind time; e.g. position 1 starts the
						// second player class.
						startActivity(new Intent(Dashboard_000.this, PLAYERS[position]));
					}
				});
			}

			@Override
			public int getItemCount()
			{
				return PLAYERS.length;
			}
		});
	}
}
