/*
 * Supplies the text for one display-settings row, computed fresh on every get() call from the
 * index fixed at construction. Most indices return a fixed string resource. Indices 1, 7, 10 and
 * 16 read current values from ReadingSettings or AccountManager, so refreshing the row shows the
 * new value after a setting changes. Strings come from the activity held by the given
 * SettingsAdapter2.
 */
package app.settings;

import android.content.Context;

import java.util.Locale;

import pro.renbevio.android.R;

import app.sync.ReadingSettings;
import app.sync.AccountManager;

public final  class ShowOptionLabel implements TextSupplier2 {
    public final SettingsAdapter2 context;
    public final int index;

    public ShowOptionLabel(SettingsAdapter2 context, int index) {
        this.index = index;
        this.context = context;

    }



    @Override

    public String get() {

        switch (index){

            case 0:
                return context.activity.getResources().getString(R.string.show);

            case 1:
                // Formats the reading speed with the default locale. For example, a speed of 250
                // gives "250 (<unit text>)".
                return String.format(Locale.getDefault(),"%d (%s)",ReadingSettings.getInstance().readingSpeed,
                        context.activity.getResources().getString(R.string.words_per_min));
            case 2:
                return context.activity.getResources().getString(R.string.fav);
            case 3:
                return context.activity.getResources().getString(R.string.settings_pay_hint);
            case 4:
                return context.activity.getResources().getString(R.string.introduction);
            case 5:
                return context.activity.getString(R.string.menu_insertimg);
            case 6:
                return context.activity.getString(R.string.setting_image_as);

            case 7: {

                    Context context =  this.context.activity;
                    String value = ReadingSettings.getInstance().getImageSize();
                    // Putting the constant first means a null size does not throw and falls
                    // through to the small text, as does any unrecognised string. Matching is
                    // exact, so "medium+" must be spelled exactly.
                    if ("large".equals(value)) {
                        return context.getString(R.string.setting_image_as_large);
                    } else if ("medium+".equals(value)) {
                        return context.getString(R.string.setting_image_as_medium_plus);
                    } else if ("medium".equals(value)) {
                        return context.getString(R.string.setting_image_as_medium);
                    } else {
                        return context.getString(R.string.setting_image_as_small);
                    }
            }

            case 8:
                return context.activity.getResources().getString(R.string.auto);
            case 9:
                return context.activity.getString(R.string.setting_image_addtype);
            case 10:
                Context context0 =  this.context.activity;
                // 0 gives ask, any negative value gives original, and any positive value gives
                // compress. For example, -1, as written by ShowChoiceClickListener, gives
                // original.
                int value0 = ReadingSettings.getInstance().addImageType;
                if (value0==0) {
                    return context0.getString(R.string.setting_image_ask);
                } else if (value0<0) {
                    return context0.getString(R.string.setting_image_original);
                } else {
                    return context0.getString(R.string.setting_image_compress);
                }

            case 11:
                return context.activity.getResources().getString(R.string.autopair);
            case 12:
                return context.activity.getResources().getString(R.string.setting_export_to_img);
            case 13:
                return context.activity.getResources().getString(R.string.show_avatar_export2);
            case 14:
                return context.activity.getResources().getString(R.string.export_ignore_empty);
            case 15:
                return context.activity.getResources().getString(R.string.export_footer);
            case 16:

                // Non-subscribers see the trial footer text whatever customFooter holds.
                // Subscribers see customFooter as it is, which may be empty.
                if (!AccountManager.getInstance().isSubscribed()){
                    return  context.activity.getResources().getString(R.string.renbevio_footer_trial);


                }else{
                    return ReadingSettings.getInstance().customFooter;
                }


            default:

                // Any index outside 0 to 16 shows the reading-speed title.
                return context.activity.getResources().getString(R.string.reading_speed);
        }


    }
}
