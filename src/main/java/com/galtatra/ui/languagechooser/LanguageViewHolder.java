/*
 * Holds one local or remote language row, finds its flag, its main button and its optional delete
 * button, and sends taps back to the adapter as the row's current adapter position.
 */
package com.galtatra.ui.languagechooser;

import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.R;
import com.galtatra.utils.LSFontUtil;

class LanguageViewHolder extends RecyclerView.ViewHolder {
    ImageButton deleteButton;
    Button button;
    ImageView flagImageView;

    LanguageViewHolder(View v, final LanguageItemAdapter.PositionClickedListener listener) {
        super(v);
        // The same bold font is applied to the language button of every row.
        Typeface tf = LSFontUtil.getFontFromRes(R.raw.comfortaa_bold);

        flagImageView = v.findViewById(R.id.flag_imageview);

        button = v.findViewById(R.id.language_chooser_button);
        // The position is read at tap time, not when the holder is built, so a recycled holder
        // reports the row it currently shows.
        button.setOnClickListener(v1 -> listener.positionClicked(getAdapterPosition(), false));
        button.setTypeface(tf);

        deleteButton = v.findViewById(R.id.delete_button);
        // Only the local row layout is expected to have a delete button, so a remote row leaves
        // this field null and sets no listener.
        if (deleteButton != null) {
            deleteButton.setOnClickListener(v12 -> listener.positionClicked(getAdapterPosition(), true));
        }
    }
}
