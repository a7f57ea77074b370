/*
 * A one-line text list adapter that recolors each row's text with the current theme's title color
 * every time a row is produced, recycled rows included.
 */
package app.ui2;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.theme.ThemeManager;

public final class ColoredArrayAdapter extends ArrayAdapter {

	public ColoredArrayAdapter(Context context) {
		super(context, android.R.layout.simple_list_item_1);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class inflates or reuses the row and binds the item text; only the color is
		// applied here, so a theme change shows as soon as rows rebind.
		View view = super.getView(position, convertView, parent);
		TextView textView = view.findViewById(android.R.id.text1);
		textView.setTextColor(ThemeManager.getInstance().defaultTheme.getTitleColor());
		return view;
	}
}
