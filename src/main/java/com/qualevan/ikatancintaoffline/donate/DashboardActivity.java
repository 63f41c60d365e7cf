/*
 * Shows a RecyclerView grid with one text tile per entry of SCREEN_NAMES. Tapping a tile calls
 * open with that tile's adapter position: position 0 starts the audio player activity, and every
 * other position goes to the Google Play screen's runIntent.
 */
package com.qualevan.ikatancintaoffline.donate;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The launcher: a grid of the app's screens; a tap opens one.
 */
public class DashboardActivity extends Activity {
    private static final int BASE_SPAN_COUNT = 3;
    /**
     * The tile order is what open switches on, so index 0 must stay the audio player and index 1
     * the Google Play screen.
     */
    private static final int[] SCREEN_NAMES = {
            R.string.Audioplayer_1604573950_38dbf0cbe4_title,
            R.string.Googleplay_1604573950_2f3bd6a24f_title
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dashboard);
        RecyclerView screens = findViewById(R.id.dashboard_screens);
        screens.setLayoutManager(new ColumnGridLayoutManager(this, BASE_SPAN_COUNT));
        screens.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.dashboard_item, parent, false)) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText(SCREEN_NAMES[position]);
                // The position is read at click time rather than captured at bind time. A tile
                // being removed reports NO_POSITION (-1), which open handles like any non-zero
                // position.
                holder.itemView.setOnClickListener(view -> open(holder.getAdapterPosition()));
            }

            @Override
            public int getItemCount() {
                return SCREEN_NAMES.length;
            }
        });
    }

    private void open(int position) {
        if (position == 0) {
            startActivity(new Intent(this, Audioplayer_1604573950_38dbf0cbe4.class));
        } else {
            new Googleplay_1604573950_2f3bd6a24f().runIntent(this);
        }
    }
}
