/*
 * Holds the three text views of one history row (time, words and header title), looked up once in
 * the constructor so that binding can reuse them without searching the view tree again.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class HistoryViewHolder
        extends RecyclerView.ViewHolder {
    public final TextView wordsView;
    public final TextView timeView;
    public final TextView titleView;

    public HistoryViewHolder(View view) {
        super(view);
        timeView = view.findViewById(R.id.history_time);
        wordsView = view.findViewById(R.id.history_words);
        titleView = view.findViewById(R.id.header_title);
    }
}
