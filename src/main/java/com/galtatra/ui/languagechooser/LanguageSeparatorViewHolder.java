/*
 * Holds the separator row of the language list, which takes no click handling and no bound data.
 */
package com.galtatra.ui.languagechooser;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

class LanguageSeparatorViewHolder extends RecyclerView.ViewHolder {
    LanguageSeparatorViewHolder(TextView v) {
        super(v);
    }
}
