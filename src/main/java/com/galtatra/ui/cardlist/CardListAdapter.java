/*
 * Feeds a RecyclerView with a list of cards: a padding row at each end, then the fixed game-set
 * cards of the current learning language, then one card per DynamicCard. getItemCount recomputes
 * the fixed-card count from the learning language on every call and stores it in nNumItems, which
 * getItemViewType reads to tell fixed rows from dynamic ones. onCreateViewHolder picks a layout
 * per view type, and onBindViewHolder fills titles, texts, images and purchase state, reading the
 * full-version flag from the application's in-app helper.
 */
package com.galtatra.ui.cardlist;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.GaltaTraApplication;
import com.galtatra.R;
import com.galtatra.model.DynamicCard;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.utils.LocaleManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class CardListAdapter extends RecyclerView.Adapter<CardViewHolder> {

    private final static int VIEW_TYPE_PADDING = 1;
    private final static int VIEW_TYPE_ITEM = 2;
    private final static int VIEW_TYPE_THIRD_PARTY = 3;

    private final Activity activity;
    private final List<DynamicCard> dynamicCardList;
    private int nNumItems; // fixed game set cards of the learning language, including the try card

    public CardListAdapter(Activity activity, List<DynamicCard> dynamicCardList) {
        this.activity = activity;
        this.dynamicCardList = dynamicCardList;
    }

    @Override
    public int getItemCount() {
        // The count is recomputed on every call, so a change of learning language shows at once;
        // nNumItems is written here as a side effect that getItemViewType relies on.
        Language learningLanguage = GaltaTraApplication.localeManager.getLearningLanguage();
        nNumItems = learningLanguage.getNumberOfSets();
        if (CardType.hasTryCard(learningLanguage))
            nNumItems++;
        // Example: 6 sets plus a try card and 3 dynamic cards give 7 + 3 + 2 = 12 rows, with
        // padding at positions 0 and 11.
        return nNumItems + dynamicCardList.size() + 2; // 1 item per card + extra padding view at the top/bottom
    }

    @Override
    public int getItemViewType(int position) {
        // For any position other than 0, this call to getItemCount also refreshes nNumItems before
        // the check below reads it.
        if (position == 0 || position == getItemCount()-1)
            return VIEW_TYPE_PADDING;
        if (position > nNumItems)
            return VIEW_TYPE_THIRD_PARTY;
        // Subtracts the top padding row; the CardType value, 10 or more, becomes the view type.
        return getCardType(position-1).getValue();
    }

    @NonNull
    @Override
    public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View inflatedView;
        if (viewType == VIEW_TYPE_PADDING) {
            inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_padding, parent, false);
            return new CardViewHolder(inflatedView);
        }
        if (viewType == CardType.TRY_OUT_ITEM_TYPE.getValue()) {
            inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_try_out, parent, false);
            return new CardViewHolder(inflatedView);
        }
        inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item, parent, false);
        return new CardViewHolder(inflatedView);
    }

    @Override
    public void onBindViewHolder(@NonNull CardViewHolder cardViewHolder, int i) {
        boolean isOpen = true;
        Language learningLanguage = GaltaTraApplication.localeManager.getLearningLanguage();
        boolean isFullVersion = GaltaTraApplication.getInappHelper().isFullversion();

        if (getItemViewType(i) == CardType.TRY_OUT_ITEM_TYPE.getValue()) {
            cardViewHolder.setTitle(LocaleManager.getString(activity, learningLanguage, R.string.gamesetselector_try_english));
            cardViewHolder.updateTypefaces();
        }
        else if (getItemViewType(i) >= VIEW_TYPE_ITEM && getItemViewType(i) != VIEW_TYPE_THIRD_PARTY) {

            int itemPos = i-1; // account for padding item
            // from the middle of the list on, fixed game sets past the first two show the purchase state
            if (i >= (getItemCount() / 2) && itemPos >= 2)
                cardViewHolder.setPurchased(isFullVersion);

            // itemPos indexes the same language list that getItemViewType used, so the card type
            // here matches the view type.
            CardType cardType = CardType.typesForLanguage(learningLanguage).get(itemPos);

            cardViewHolder.setText(LocaleManager.getString(activity, learningLanguage, cardType.getStringResource()));
            cardViewHolder.setTitle(LocaleManager.getString(activity, learningLanguage, R.string.gamesetselector_learntowrite));
            cardViewHolder.setImageResource(cardType.getLanguageImageResource(learningLanguage));
        }
        else if (getItemViewType(i) >= VIEW_TYPE_THIRD_PARTY) {
            // Dynamic cards are filled from the end of the list: with the 12 rows above, positions
            // 8, 9 and 10 map to indexes 2, 1 and 0, so they appear in reverse order.
            int listPos = (getItemCount() - 2) - i;
            DynamicCard dynamicCard = dynamicCardList.get(listPos);

            cardViewHolder.setTitle(dynamicCard.getTitle());
            cardViewHolder.setText(dynamicCard.getSubtitle());
            // display as purchased if card is free or we have a full version.
            isOpen = isFullVersion || dynamicCard.getCardFree();
            cardViewHolder.setPurchased(isOpen);

            String cardImageUrl = dynamicCard.getImg();
            // Image failures are only logged, so the card keeps its title, text and purchase
            // state.
            try {
                cardViewHolder.setImageURL(new URL(cardImageUrl));
            } catch (MalformedURLException e) {
                Log.e("CardAdapter", "Invalid image URL: " + cardImageUrl, e);
            } catch (Throwable e) {
                Log.e("CardAdapter", "image loader exception.", e);
            }
        }
    }

    /**
     * Takes a position without the padding row. Any position past the fixed cards, try card
     * included, gives THIRD_PARTY_GAME.
     */
    public CardType getCardType(int position) {
        // The language list is rebuilt on each call, so it reflects the current learning language.
        List<CardType> types = CardType.typesForLanguage(GaltaTraApplication.localeManager.getLearningLanguage());
        if (position < types.size())
            return types.get(position);
        return CardType.THIRD_PARTY_GAME;
    }
}
