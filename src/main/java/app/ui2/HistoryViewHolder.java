/*
 * View holder shared by every row type of the version history list; an id missing from a row's
 * layout leaves its field null, so callers touch only the fields their row type has.
 */
package app.ui2;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import pro.renbevio.android.R;

public final class HistoryViewHolder extends RecyclerView.ViewHolder {
    public final TextView timeView, wordsView, headerView;

    public HistoryViewHolder(View itemView) {
        super(itemView);
        timeView = itemView.findViewById(R.id.history_time);
        wordsView = itemView.findViewById(R.id.history_words);
        headerView = itemView.findViewById(R.id.header_title);
    }
}
