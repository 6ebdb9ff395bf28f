/*
 * Holds the views of one card tile in a list and fills them with title and optional description
 * text, an image from a drawable resource or a URL, and an overlay that shows while the item is
 * not purchased. updateTypefaces applies a bundled bold font to the text. On phones only, it also
 * resizes the text and the description's bottom margin from per-language dimensions.
 */
package com.galtatra.ui.cardlist;

import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.GaltaTraApplication;
import com.galtatra.GaltatraFrameActivity;
import com.galtatra.R;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.utils.BitmapCache;
import com.galtatra.utils.DeviceUtil;
import com.galtatra.utils.LSFontUtil;
import com.galtatra.utils.LocaleManager;

import java.net.URL;

public class CardViewHolder extends RecyclerView.ViewHolder {

    final private TextView descriptionTextView;
    final private TextView titleTextView;
    final private ImageView imageView;
    final private AppCompatImageView overlayImageView;
    /**
     * Read once from the application's display metrics and used to turn pixel dimensions back into
     * sp for setTextSize.
     */
    final private float scaledDensity;

    final static private String TAG = "CardViewHolder";

    /**
     * Each holder owns its own cache instance, and setImageURL loads bitmaps through it.
     */
    private final BitmapCache bitmapCache = new BitmapCache();

    CardViewHolder(View itemView) {
        super(itemView);
        descriptionTextView = itemView.findViewById(R.id.description_text);
        titleTextView = itemView.findViewById(R.id.item_text);
        imageView = itemView.findViewById(R.id.tile_content);
        overlayImageView = itemView.findViewById(R.id.tile_overlay);

        scaledDensity = GaltaTraApplication.getContext().getResources().getDisplayMetrics().scaledDensity;
    }

    public void setText(String text) {
        // The layout may have no description view, so the lookup in the constructor can yield null
        // and the text is then dropped.
        if(descriptionTextView!=null) {
            descriptionTextView.setText(text);
        }
    }

    public void setTitle(String text) {
        titleTextView.setText(text);
    }

    void setImageResource(int resourceId) {
        imageView.setImageDrawable(ResourcesCompat.getDrawable(GaltaTraApplication.getContext().getResources(), resourceId, null));
    }

    void setImageURL(URL url) {
        bitmapCache.loadBitmap(url.toString(), imageView);
    }

    void setPurchased(boolean purchased) {
        // The overlay is shown only while the item is not purchased, and GONE keeps a hidden
        // overlay from taking layout space.
        overlayImageView.setVisibility(purchased ? View.GONE  : View.VISIBLE);
    }

    void updateTypefaces() {
        Typeface tf = LSFontUtil.getFontFromRes(R.raw.comfortaa_bold);
        titleTextView.setTypeface(tf);
        if(descriptionTextView!=null) {
            descriptionTextView.setTypeface(tf);
        }
        //We only need following calculations on Android Phones
        if(!DeviceUtil.isChromeBook(GaltaTraApplication.getContext()) && !DeviceUtil.isTabletDevice(GaltaTraApplication.getContext())) {
            final Language lang = GaltaTraApplication.localeManager.getLearningLanguage();

            float dim = LocaleManager.getDimens(GaltatraFrameActivity.getActivity(), lang, R.dimen.tile_title_size);
            // setTextSize(float) reads its argument as sp, so the pixel dimension is divided by
            // scaledDensity; for example 48 px at a scaled density of 3 gives 16 sp.
            float sp = dim / scaledDensity;
            titleTextView.setTextSize(sp);
            if (descriptionTextView != null) {
                dim = LocaleManager.getDimens(GaltatraFrameActivity.getActivity(), lang, R.dimen.tile_description_size);
                sp = dim / scaledDensity;
                descriptionTextView.setTextSize(sp);
                dim = LocaleManager.getDimens(GaltatraFrameActivity.getActivity(), lang, R.dimen.tile_description_marginbottom);
                // The cast assumes the description view sits directly inside a ConstraintLayout.
                // Only the bottom margin gets a value, truncated to whole pixels, and the other
                // three margins become zero.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) descriptionTextView.getLayoutParams();
                params.setMargins(0, 0, 0, (int) dim);
                // Setting the params back makes the view request a new layout with the changed
                // margin.
                descriptionTextView.setLayoutParams(params);

                dim = LocaleManager.getDimens(GaltatraFrameActivity.getActivity(), lang, R.dimen.tile_title_size);
                sp = dim / scaledDensity;
                titleTextView.setTextSize(sp);
                // Turns on uniform auto-sizing with the library's default bounds, which then fits
                // the title's size to the space it has.
                TextViewCompat.setAutoSizeTextTypeWithDefaults(titleTextView, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            }
        }
    }
}
