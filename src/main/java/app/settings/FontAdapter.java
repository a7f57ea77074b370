/*
 * Shows the font activity's font list, one row per file name. Each title is drawn in its own
 * typeface, and the font chosen in the reading settings gets an accent-tinted check mark. The
 * adapter keeps no list of its own: the count and the names are read from the activity's fonts
 * list on every call. That list therefore has to stay in step with what the adapter has been told
 * about.
 */
package app.settings;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.sync.ReadingSettings;
import app.theme.ThemeManager;

import co.renbevio.android.activities.settings.wm_FontActivity;
import co.renbevio.android.wm_Application;

import java.util.ArrayList;

import pro.renbevio.android.R;

public final class FontAdapter extends RecyclerView.Adapter {
    public final wm_FontActivity activity;

    public FontAdapter(wm_FontActivity wm_FontActivity0) {
        super();
        this.activity = wm_FontActivity0;
    }

    @Override
    public final int getItemCount() {
        return this.activity.fonts.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder recyclerView$ViewHolder0, int v) {
        FontViewHolder fontViewHolder0 = (FontViewHolder)recyclerView$ViewHolder0;
        ArrayList arrayList0 = this.activity.fonts;
        String s = (String)arrayList0.get(v);
        // result unused; this font goes through the same checks as any other name
        s.equals("LXGWWenKai-Regular.ttf");
        // Stays the default typeface when no branch loads one, or when loading from the system
        // font directory throws; the caught exception is dropped.
        Typeface typeface0 = Typeface.DEFAULT;
        // Names in this list, and SourceCodePro, are loaded from the app's assets by file name.
        // Any other name is read from the system font directory by full path, so "Name.ttf"
        // becomes /system/fonts/Name.ttf.
        if(s.equals("Lora-Regular.ttf") || s.equals("Synonym-Regular.otf") || s.equals("Merriweather-Regular.ttf") || s.equals("Nunito-Regular.ttf") || s.equals("OpenSans-Regular.ttf") || s.equals("Oxygen-Regular.ttf") || s.equals("Inter-Regular.ttf")) {
            Context context0 = wm_Application.instance;
            typeface0 = Typeface.createFromAsset(context0.getAssets(), s);
        }
        else if(s.equals("SourceCodePro-Regular.ttf")) {
            Context context1 = wm_Application.instance;
            typeface0 = Typeface.createFromAsset(context1.getAssets(), s);
        }
        else if(arrayList0.contains(s)) {
            try {
                typeface0 = Typeface.createFromFile("/system/fonts/" + s);
            }
            catch(Exception unused_ex) {
            }
        }

        TextView textView0 = fontViewHolder0.title;
        ImageView imageView0 = fontViewHolder0.check;
        textView0.setTypeface(typeface0);
        fontViewHolder0.title.setText(ReadingSettings.fontDisplayName(s));
        // Visibility 0 is VISIBLE and 8 is GONE. The test is exact string equality with the stored
        // font name, so only the selected row shows the check.
        if(s.equals(ReadingSettings.getInstance().fontName)) {
            imageView0.setVisibility(0);
            ColorStateList colorStateList0 = ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.accentColor());
            imageView0.setImageTintList(colorStateList0);
        }
        else {
            imageView0.setVisibility(8);
        }

        // A new listener is set on every bind, so a recycled row always carries the name of the
        // font it now shows.
        fontViewHolder0.itemView.setOnClickListener(new com.google.android.material.snackbar.RowItemClickListener(1, this, s));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup0, int v) {
        return new FontViewHolder(androidx.savedstate.UiHelpers.inflate(viewGroup0, R.layout.wm_layout_font_item, viewGroup0, false));
    }
}
