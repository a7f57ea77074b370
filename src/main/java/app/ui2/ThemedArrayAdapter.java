/*
 * Plain one-line string list adapter for the sheet fragment that recolors each row's text with the
 * current default theme's text color.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.theme.ThemeManager;

public final class ThemedArrayAdapter extends ArrayAdapter<String> {
	public final SheetFragment fragment;
    public ThemedArrayAdapter(SheetFragment fragment, Context context) {
		super(context, android.R.layout.simple_list_item_1);
		this.fragment = fragment;
	}

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The super call inflates or reuses the row and sets its text. The color is reapplied on
        // every call because a recycled view may still carry an earlier theme's color.
        View view = super.getView(position, convertView, parent);
        TextView textView = view.findViewById(android.R.id.text1);
        textView.setTextColor(ThemeManager.getInstance().defaultTheme.getTextColor());
        return view;
    }
}
