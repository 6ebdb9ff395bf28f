/*
 * Shows the chooser's languages as one list: languages already downloaded come first, then a
 * separator row, then languages that can still be downloaded. The two lists are built once in the
 * constructor, and every position-based method maps an adapter position onto them by the same
 * rule. Positions below the local count are local rows, the position equal to it is the separator,
 * and anything above it is a remote row shifted by the local count plus one. Clicks from row view
 * holders come back as positions and are turned into delete, change or download calls on the
 * listener.
 */
package com.galtatra.ui.languagechooser;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.GaltaTraActivity;
import com.galtatra.GaltaTraApplication;
import com.galtatra.R;
import com.galtatra.utils.LocaleManager;

import java.util.ArrayList;
import java.util.List;

public class LanguageItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Receives the change, delete and download requests that row clicks produce.
     */
    private final AdapterClickListener listener;
    /**
     * Row kinds returned by getItemViewType and used to pick a layout in onCreateViewHolder.
     */
    private int VIEW_TYPE_LOCAL = 0;
    private int VIEW_TYPE_REMOTE = 1;
    private int VIEW_TYPE_SEPARATOR = 2;
    /**
     * Used for the downloaded-language check, strings, drawables, and to decide whether delete may
     * be shown.
     */
    private Activity activity;
    /**
     * Filled once by createLists; nothing in this class refills them, so a language downloaded or
     * deleted later keeps its old place until a new adapter is built.
     */
    private List<Language> availableLocal = new ArrayList<>();
    private List<Language> availableRemote = new ArrayList<>();

    LanguageItemAdapter(Activity activity, AdapterClickListener listener) {
        super();
        this.activity = activity;
        this.listener = listener;
        createLists();
    }

    /**
     * Splits the languages from Language.getAvailableLanguages by whether LocaleManager reports
     * them downloaded, keeping their order within each list.
     */
    private void createLists() {
        List<Language> assetLanguage = Language.getAvailableLanguages();
        for (Language lang : assetLanguage) {
            if (LocaleManager.isLanguageDownloaded(activity, lang.getAssetCode())) {
                availableLocal.add(lang);
            } else {
                availableRemote.add(lang);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // The same position rule as getItemViewType. With 3 local and 2 remote languages,
        // positions 0 to 2 are local, 3 is the separator and is ignored here, and position 5
        // downloads availableRemote.get(5 - 3 - 1), which is index 1.
        LanguageItemAdapter.PositionClickedListener clickListener = (position, delete) -> {
            if (position < availableLocal.size()) {
                if (delete) {
                    listener.deleteLanguageClicked(availableLocal.get(position));
                } else {
                    listener.changeLanguageClicked(availableLocal.get(position));
                }
            } else if (position > availableLocal.size()) {
                listener.downloadLanguageClicked(availableRemote.get(position - availableLocal.size() - 1));
            }
        };

        if (viewType == VIEW_TYPE_LOCAL) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_language_local, parent, false);
            return new LanguageViewHolder(v, clickListener);
        } else if (viewType == VIEW_TYPE_REMOTE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_language_remote, parent, false);
            return new LanguageViewHolder(v, clickListener);
        } else {
            // The separator layout must have a TextView as its root view, or this cast fails.
            TextView v = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_language_separator, parent, false);
            return new LanguageSeparatorViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) != VIEW_TYPE_SEPARATOR) {
            Language lang;
            if (position < availableLocal.size()) {
                lang = availableLocal.get(position);
            } else {
                // Only reached for remote rows, because the separator position is filtered out
                // above, so the index is never negative.
                lang = availableRemote.get(position - availableLocal.size() - 1);
            }

            LanguageViewHolder viewHolder = (LanguageViewHolder) holder;
            int langStringResource = lang.getStringResource();
            viewHolder.button.setText(activity.getString(langStringResource));

            Drawable drawable = lang.getSmallFlagDrawable(activity);
            viewHolder.flagImageView.setImageDrawable(drawable);

            if (getItemViewType(position) == VIEW_TYPE_LOCAL) {
                // Decides both the highlighted background and whether delete may be offered.
                boolean currentLanguageIsActive = GaltaTraApplication.localeManager.getLearningLanguage().equals(lang);
                if (currentLanguageIsActive) {
                    viewHolder.button.setBackground(activity.getResources().getDrawable(R.drawable.settings_button_active));
                } else {
                    viewHolder.button.setBackground(activity.getResources().getDrawable(R.drawable.settings_button));
                }

                // Delete is offered only for a downloaded language that is not the active one and
                // not English.
                if (!currentLanguageIsActive && langStringResource != Language.LANGUAGE_ENGLISH.getStringResource()) {
                    viewHolder.deleteButton.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deleteButton.setVisibility(View.GONE);
                }

                // Inside GaltaTraActivity, delete is hidden no matter what the checks above
                // decided.
                if (activity instanceof GaltaTraActivity) {
                    viewHolder.deleteButton.setVisibility(View.GONE);
                }
            }
        } else {
            // Hide the separator when there are no remote languages.
            if (availableRemote.size() == 0 && position == availableLocal.size()) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Must equal the local count plus the remote count plus one, or the remote index math in
        // onBindViewHolder runs past the end of availableRemote.
        return LocaleManager.getAvailableLanguages().size() + 1; // Plus one for separator
    }

    private String getStringResourceByName(String aString) {
        String packageName = activity.getPackageName();
        int resId = activity.getResources().getIdentifier(aString, "string", packageName);
        return activity.getString(resId);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < availableLocal.size()) {
            return VIEW_TYPE_LOCAL;
        } else if (position > availableLocal.size()) {
            return VIEW_TYPE_REMOTE;
        } else {
            return VIEW_TYPE_SEPARATOR;
        }
    }

    /**
     * The separator sits right after the last local row, so its position equals the number of
     * local languages.
     */
    int getSeparatorPosition() {
        return availableLocal.size();
    }

    /**
     * Carries the adapter position of the tapped row; delete is true only when the delete button
     * was tapped.
     */
    interface PositionClickedListener {
        void positionClicked(int position, boolean delete);
    }
}
