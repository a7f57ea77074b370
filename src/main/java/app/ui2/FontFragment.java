/*
 * Shows the available font names in a vertical list with themed dividers, a title and a back
 * button. initViews builds the RecyclerView and its adapter. setupListeners then copies
 * ReadingSettings' font names into the fonts list that the adapter reads. updateViews re-tints the
 * title and back icon for the current theme and redraws the rows. The adapter reads fonts
 * directly, so any change to that list must be followed by a notify call.
 */
package app.ui2;

import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.sync.ReadingSettings;
import app.theme.ThemeManager;

import pro.renbevio.android.R;

public class FontFragment extends BaseFragment {
   public ImageView backButton;
   /**
    * Shared with FontListAdapter, which uses its size as the item count and its entries as row
    * data.
    */
   public final ArrayList fonts = new ArrayList();
   public FontListAdapter adapter;
   public TextView titleView;

   @Override
   public final int getLayoutResId() {
      return R.layout.wm_tablet_fragment_font;
   }

   @Override
   public final void initViews(View view) {
      RecyclerView fontView = (RecyclerView)view.findViewById(R.id.font_view);
      fontView.setHasFixedSize(true);
      fontView.setLayoutManager(new LinearLayoutManager(this.requireContext()));
      // Orientation 1 is vertical, matching the LinearLayoutManager, so the dividers fall between
      // rows.
      DividerItemDecoration decoration = new DividerItemDecoration(this.requireContext(), 1);
      decoration.setDrawable(new ColorDrawable(ThemeManager.getInstance().defaultTheme.borderStrongColor()));
      fontView.addItemDecoration(decoration);
      FontListAdapter fontAdapter = new FontListAdapter(this);
      this.adapter = fontAdapter;
      fontView.setAdapter(fontAdapter);
      this.titleView = (TextView)view.findViewById(R.id.title_view);
      this.backButton = (ImageView)view.findViewById(R.id.back_btn);
      // Back clicks go to a shared listener built with code 22 and this fragment.
      this.backButton.setOnClickListener(new androidx.navigation.ScreenButtonClickListener(22, this));
   }

   @Override
   public final void setupListeners() {
      // Clearing before addAll stops repeated calls from duplicating entries.
      this.fonts.clear();
      this.fonts.addAll(ReadingSettings.getInstance().fontNames);
      this.adapter.notifyDataSetChanged();
   }

   @Override
   public final void updateViews() {
      TextView title = this.titleView;
      // The null checks let updateViews run before initViews has created the views; those views
      // are then skipped.
      if (title != null) {
         title.setTextColor(ThemeManager.getInstance().defaultTheme.shadowColor());
      }

      ImageView back = this.backButton;
      if (back != null) {
         androidx.savedstate.UiHelpers.tintBarIcon(ThemeManager.getInstance().defaultTheme, back);
      }

      RecyclerView.Adapter fontAdapter = this.adapter;
      if (fontAdapter != null) {
         fontAdapter.notifyDataSetChanged();
      }

   }
}
