/*
 * Lays out the theme screen as a grid: an appearance header, the system, light or dark mode
 * picker, a separator, a theme header, then one cell per entry in the activity's themes list.
 * getItemViewType derives each row's type from its position alone, and onCreateViewHolder inflates
 * the matching layout. onBindViewHolder fills each row from ThemeManager's current theme and from
 * the mode and chosen light and dark themes in ReadingSettings. When attached to a RecyclerView
 * whose layout manager is a GridLayoutManager, it installs a HeaderSpanSizeLookup on that manager.
 * Taps go to ThemeClickListener for the mode picker and to ThemeOptionClickListener for theme
 * cells, each tagged with an action number.
 */
package app.settings;

import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.sync.DisplayUtils;
import app.sync.ReadingSettings;
import app.theme.ThemeManager;
import app.theme.ThemePalette;

import co.renbevio.android.activities.settings.wm_ThemeActivity;
import co.renbevio.android.wm_Application;

import pro.renbevio.android.R;

public final class ThemeAdapter extends RecyclerView.Adapter {

    /**
     * Supplies the themes list, the column count and string resources.
     */
    public final wm_ThemeActivity activity;

    public ThemeAdapter(wm_ThemeActivity activity){
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        // Four fixed rows come before the themes, so an empty theme list still shows four rows.
        return activity.themes.size() + 4;
    }

    // rows 0 and 3 are headers, row 1 the appearance picker, row 2 a separator, the rest themes
    @Override
    public int getItemViewType(int i) {
        // Example: positions 0 and 3 give 3, 1 gives 5, 2 gives 4, and 4 onward give 2.
        if (i != 0 && i != 3) {
            return i == 1 ? 5 : i == 2 ? 4 : 2;
        } else {
            return 3;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        // The span lookup is installed only if the grid layout manager is already set when the
        // adapter is attached.
        if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager gridLayoutManager = (GridLayoutManager) layoutManager;
            gridLayoutManager.setSpanSizeLookup(new HeaderSpanSizeLookup(gridLayoutManager));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view;
        if (type == 2) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_theme_item, viewGroup, false);
        } else if (type == 4) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_sep_item, viewGroup, false);
        } else if (type == 5) {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_apperance, viewGroup, false);
        } else {
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.wm_layout_header_item, viewGroup, false);
        }
        return new ThemeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ThemeViewHolder holder = (ThemeViewHolder)viewHolder;
        // The type is recomputed from the position here, not read from the holder.
        final int viewType = getItemViewType(i);
        final wm_ThemeActivity activity = this.activity;
        if (viewType == 2) {
            // Position 4 maps to themes index 0, matching the four fixed rows counted in
            // getItemCount.
            final ThemePalette theme = (ThemePalette)activity.themes.get(i - 4);
            // The current theme gets a focus-colored stroke and all others an overlay-colored one,
            // both 2dp wide; the border background is cleared either way.
            if (ThemeManager.getInstance().getThemeName().equals(theme.getName())) {
                holder.borderView.setBackground(null);
                holder.imageView.setStrokeColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.focusColor()));
                holder.imageView.setStrokeWidth(DisplayUtils.dpToPx(2f, true));
            } else {
                holder.borderView.setBackground(null);
                holder.imageView.setStrokeColor(ColorStateList.valueOf(ThemeManager.getInstance().defaultTheme.overlayColor()));
                holder.imageView.setStrokeWidth(DisplayUtils.dpToPx(2f, true));
            }


            AppCompatImageView themeImage = holder.imageView;
            View badgeImage = holder.badgeView;
            ImageView darkModeButton = holder.moonView;
            ImageView lightModeButton = holder.sunView;

            themeImage.setImageResource(theme.themePreviewRes());

            // The badge shows only for themes that report usesSubclassStyle.
            if (theme.usesSubclassStyle()) {
                badgeImage.setVisibility(View.VISIBLE);
            } else {
                badgeImage.setVisibility(View.GONE);
            }

            int themeMode = ReadingSettings.getInstance().themeMode;
            String lightTheme = ReadingSettings.getInstance().lightTheme;
            String darkTheme = ReadingSettings.getInstance().darkTheme;

            // The sun and moon icons show a check when this theme is the chosen light or dark
            // theme, so one theme can carry both checks.
            if (lightTheme.equals(theme.getName())) {
                lightModeButton.setImageResource(R.mipmap.theme_sun_check);
            } else {
                lightModeButton.setImageResource(R.mipmap.theme_sun);
            }

            if (darkTheme.equals(theme.getName())) {
                darkModeButton.setImageResource(R.mipmap.theme_moon_check);
            } else {
                darkModeButton.setImageResource(R.mipmap.theme_moon);
            }

            // Mode 1 shows only the sun, mode 2 only the moon, and any other value both.
            if (themeMode == 1) {
                lightModeButton.setVisibility(View.VISIBLE);
                darkModeButton.setVisibility(View.GONE);
            } else if (themeMode == 2) {
                lightModeButton.setVisibility(View.GONE);
                darkModeButton.setVisibility(View.VISIBLE);
            } else {
                lightModeButton.setVisibility(View.VISIBLE);
                darkModeButton.setVisibility(View.VISIBLE);
            }


            // spread the free width evenly on both sides of each column
            final ViewGroup.MarginLayoutParams params1 = (GridLayoutManager.LayoutParams)holder.itemView.getLayoutParams();
            // The free width is the screen width minus one 196dp cell per column, split into two
            // margins per column; integer division drops the remainder. Example: a 1080 px screen,
            // cells of 392 px and spanCount 2 give (1080 - 784) / 4 = 74 px on each side. The
            // result is negative when the cells are wider than the screen.
            int sideMargin = (wm_Application.getScreenWidth() - DisplayUtils.dpToPx(196f, true) * activity.spanCount) / (activity.spanCount * 2);
            params1.setMargins(sideMargin, DisplayUtils.dpToPx(0f, true), sideMargin, DisplayUtils.dpToPx(0f, true));



            // Action 0 is a tap on the cell itself, 1 on the sun and 2 on the moon; each listener
            // also holds this theme.
            holder.itemView.setOnClickListener(new ThemeOptionClickListener(this, theme, 0));
            lightModeButton.setOnClickListener(new ThemeOptionClickListener(this, theme, 1));
            darkModeButton.setOnClickListener(new ThemeOptionClickListener(this, theme, 2));
        } else {
            // Type 4 is the separator, handled in the else branch below.
            if (viewType != 4) {
                if (viewType == 5) {
                    int mode = ReadingSettings.getInstance().themeMode;

                    CheckedTextView sysCheck = holder.systemOption;
                    CheckedTextView darkCheck = holder.darkOption;
                    CheckedTextView lightCheck = holder.lightOption;

                    sysCheck.setText(activity.getString(R.string.match_system));
                    lightCheck.setText(activity.getString(R.string.light));
                    darkCheck.setText(activity.getString(R.string.dark));

                    // Mode 0 checks match system, 1 light and 2 dark; any other value leaves all
                    // three unchecked.
                    sysCheck.setChecked(mode == 0);
                    lightCheck.setChecked(mode == 1);
                    darkCheck.setChecked(mode == 2);

                    sysCheck.setTextColor(ThemeManager.getInstance().defaultTheme.sheetColor());
                    lightCheck.setTextColor(ThemeManager.getInstance().defaultTheme.sheetColor());
                    darkCheck.setTextColor(ThemeManager.getInstance().defaultTheme.sheetColor());

                    // Only the checked option gets a check mark, tinted with the headline color;
                    // the others have theirs removed so a recycled view drops a stale mark.
                    if(sysCheck.isChecked()){
                        sysCheck.setCheckMarkDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_check_24, null));
                        sysCheck.setCheckMarkTintList(ColorStateList.valueOf((ThemeManager.getInstance().defaultTheme.headlineColor())));
                    }else {
                        sysCheck.setCheckMarkDrawable(null);
                    }

                    if(lightCheck.isChecked()){
                        lightCheck.setCheckMarkDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_check_24, null));
                        lightCheck.setCheckMarkTintList(ColorStateList.valueOf((ThemeManager.getInstance().defaultTheme.headlineColor())));
                    } else {
                        lightCheck.setCheckMarkDrawable(null);
                    }

                    if (darkCheck.isChecked()) {
                        darkCheck.setCheckMarkDrawable(ResourcesCompat.getDrawable(activity.getResources(), R.drawable.ic_baseline_check_24, null));
                        darkCheck.setCheckMarkTintList(ColorStateList.valueOf((ThemeManager.getInstance().defaultTheme.headlineColor())));
                    } else {
                        darkCheck.setCheckMarkDrawable(null);
                    }
                    // Listener actions 0, 1 and 2 line up with the mode values checked above.
                    sysCheck.setOnClickListener(new ThemeClickListener(this, 0));
                    lightCheck.setOnClickListener(new ThemeClickListener(this, 1));
                    darkCheck.setOnClickListener(new ThemeClickListener(this, 2));
                } else {
                    // The header text depends on position: 0 is the appearance header and 3 the
                    // theme header.
                    if (i == 0) {
                        holder.headerView.setText(activity.getString(R.string.appearance));
                    } else {
                        holder.headerView.setText(activity.getString(R.string.theme));
                    }

                    holder.headerView.setTextColor(ThemeManager.getInstance().defaultTheme.getButtonColor());
                }
            } else {
                // Separator rows only take the strong border color.
                holder.dividerView.setBackgroundColor(ThemeManager.getInstance().defaultTheme.borderStrongColor());
            }
        }
    }
}
