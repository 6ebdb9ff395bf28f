/*
 * Describes each kind of card in the card list with an integer code and a label string resource,
 * and holds the per-language tables that go with them. typesForLanguage gives the ordered fixed
 * cards for a learning language, which CardListAdapter indexes by row position. getSetToOpen maps
 * a card to a game-set number and getLanguageImageResource maps it to its artwork, each through a
 * switch on the language and then one on the card. hasTryCard tells the adapter whether to count
 * an extra try-card row. The per-language lookups return a default value when a language and card
 * pair has no case.
 */
package com.galtatra.ui.cardlist;

import com.galtatra.R;
import com.galtatra.ui.languagechooser.Language;

import java.util.Arrays;
import java.util.List;

/**
 * The integer codes must stay distinct, because typeForValue returns the first constant with a
 * matching code and the adapter compares view types against them.
 */
public enum CardType {
    // the values are also used as view types by CardListAdapter
    SHAPES_ITEM_TYPE(10, R.string.gamesetselector_shapes),
    CAPITAL_BLOCK_LETTERS_ITEM_TYPE(11, R.string.gamesetselector_capitalblockletters),
    NUMBERS_ITEM_TYPE(12, R.string.gamesetselector_numbers),
    SMALL_BLOCK_LETTERS_ITEM_TYPE(13, R.string.gamesetselector_smallblockletters),
    CAPITAL_CURSIVE_LETTERS_ITEM_TYPE(14, R.string.gamesetselector_capitalcursiveletters),
    SMALL_CURSIVE_LETTERS_ITEM_TYPE(15, R.string.gamesetselector_smallcursiveletters),
    TRY_OUT_ITEM_TYPE(16, R.string.gamesetselector_try_english),
    /**
     * CardListAdapter.getCardType returns this constant for positions past the fixed list; its
     * code, 100, lies outside the 10 to 16 range of the fixed cards.
     */
    THIRD_PARTY_GAME(100, R.string.app_name);

    /**
     * Both fields are assigned only in the constructor.
     */
    private int value;
    private int stringResource;

    CardType(final int newValue, int stringResource) {
        this.value = newValue;
        this.stringResource = stringResource;
    }

    public int getValue() {
        return value;
    }
    public int getStringResource() {
        return this.stringResource;
    }

    /**
     * Scans every constant in declaration order and returns null when none carries the given code,
     * so callers must check the result.
     */
    CardType typeForValue(int value) {
        for (CardType type : values()) {
            if (type.value == value)
                return type;
        }
        return null;
    }

    // the game set to open for this card type in the given language
    public int getSetToOpen(Language language) {
        // Switching on a null language throws NullPointerException. Each inner switch returns only
        // for the cards it lists; a break sends any other card to the final return of 1.
        switch (language)
        {
            // Japanese lists four cards; any other card, the try card included, breaks out and
            // gets 1.
            case LANGUAGE_JAPANISH:
                switch (this) {
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return 1;
                    case NUMBERS_ITEM_TYPE:
                        return 2;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return 3;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return 4;
                }
                break;
            // Example: Finnish SHAPES_ITEM_TYPE matches nothing here, falls into the French cases
            // and gets 6, while Finnish NUMBERS_ITEM_TYPE returns 2 before reaching them.
            case LANGUAGE_FINNISH:
                switch (this) {
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:   // capital blocks
                        return 1;
                    case NUMBERS_ITEM_TYPE:                 // numbers
                        return 2;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:     // small blocks
                        return 3;
                }
                // the other types fall through to the French sets
            case LANGUAGE_FRENCH:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return 6;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return 5;
                    case NUMBERS_ITEM_TYPE:
                        return 3;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return 4;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return 1;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return 2;
                }
                break;
            // These four languages share one set of cases; for example, a Danish
            // CAPITAL_CURSIVE_LETTERS_ITEM_TYPE passes this switch unmatched and gets 2 from the
            // Portuguese cases below.
            case LANGUAGE_NORVEGIAN:
            case LANGUAGE_DUTCH:
            case LANGUAGE_SWEDISH:
            case LANGUAGE_DANISH:
                switch (this) {
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:   // capital blocks
                        return 1;
                    case NUMBERS_ITEM_TYPE:                 // numbers
                        return 2;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:     // small blocks
                        return 3;
                }
                // the other types fall through to the Portuguese sets
            case LANGUAGE_PORTUGAL:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return 6;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return 5;
                    case NUMBERS_ITEM_TYPE:
                        return 3;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return 4;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return 2;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return 1;
                }
                break;
            // German gives every card the same set number as French.
            case LANGUAGE_GERMAN:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return 6;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return 5;
                    case NUMBERS_ITEM_TYPE:
                        return 3;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return 4;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE: // cursive capital letters
                        return 1;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE: // cursive lower case
                        return 2;
                }
                break;
            // Spanish swaps the block letters compared with German: capital blocks open set 4 and
            // small blocks open set 5.
            case LANGUAGE_SPANISH:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return 6;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return 4;
                    case NUMBERS_ITEM_TYPE:
                        return 3;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return 5;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return 1;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return 2;
                }
                break;
            // Arabic maps only numbers; its small cursive card and its try card both end at the
            // default of 1.
            case LANGUAGE_ARABIC:
                switch (this) {
                    case NUMBERS_ITEM_TYPE:
                        return 2;
                }
                break;
            // English numbers its letter and number cards 1 to 5 in list order after shapes, and
            // gives shapes 6.
            case LANGUAGE_ENGLISH:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return 6;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return 1;
                    case NUMBERS_ITEM_TYPE:
                        return 2;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return 3;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return 4;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return 5;
                }
                break;
        }
        // This is reached by TRY_OUT_ITEM_TYPE and THIRD_PARTY_GAME in every language, by any card
        // its language's cases leave out, and by any language with no case above.
        return 1;
    }

    /**
     * The list order is the display order: the adapter binds row position p, after the top padding
     * row, to element p - 1. Arrays.asList returns a fixed-size list, so callers cannot add or
     * remove cards. The English and default lists have six cards and no try card; every other
     * listed language ends with TRY_OUT_ITEM_TYPE, which the adapter recognises by its view type.
     */
    public static List<CardType> typesForLanguage(Language learningLanguage) {
        switch (learningLanguage) {
            case LANGUAGE_ENGLISH:
                return Arrays.asList(SHAPES_ITEM_TYPE, CAPITAL_BLOCK_LETTERS_ITEM_TYPE, NUMBERS_ITEM_TYPE, SMALL_BLOCK_LETTERS_ITEM_TYPE, CAPITAL_CURSIVE_LETTERS_ITEM_TYPE, SMALL_CURSIVE_LETTERS_ITEM_TYPE);
            case LANGUAGE_GERMAN:
            case LANGUAGE_SPANISH:
            case LANGUAGE_FRENCH:
            case LANGUAGE_PORTUGAL:
                return Arrays.asList(SHAPES_ITEM_TYPE, CAPITAL_BLOCK_LETTERS_ITEM_TYPE, NUMBERS_ITEM_TYPE, SMALL_BLOCK_LETTERS_ITEM_TYPE,
                                     CAPITAL_CURSIVE_LETTERS_ITEM_TYPE, SMALL_CURSIVE_LETTERS_ITEM_TYPE, TRY_OUT_ITEM_TYPE);
            // Japanese leaves out shapes and small cursive, giving five cards including the try
            // card.
            case LANGUAGE_JAPANISH:
                return Arrays.asList(CAPITAL_BLOCK_LETTERS_ITEM_TYPE, NUMBERS_ITEM_TYPE, SMALL_BLOCK_LETTERS_ITEM_TYPE, CAPITAL_CURSIVE_LETTERS_ITEM_TYPE, TRY_OUT_ITEM_TYPE);
            // These five languages share four cards: capital blocks, numbers, small blocks and the
            // try card.
            case LANGUAGE_FINNISH:
            case LANGUAGE_NORVEGIAN:
            case LANGUAGE_DUTCH:
            case LANGUAGE_SWEDISH:
            case LANGUAGE_DANISH:
                return Arrays.asList(CAPITAL_BLOCK_LETTERS_ITEM_TYPE, NUMBERS_ITEM_TYPE, SMALL_BLOCK_LETTERS_ITEM_TYPE, TRY_OUT_ITEM_TYPE);
            // Arabic has only numbers and small cursive before the try card.
            case LANGUAGE_ARABIC:
                return Arrays.asList(NUMBERS_ITEM_TYPE, SMALL_CURSIVE_LETTERS_ITEM_TYPE, TRY_OUT_ITEM_TYPE);
            // Any language without a case above gets the same six cards as English.
            default:
                return Arrays.asList(SHAPES_ITEM_TYPE, CAPITAL_BLOCK_LETTERS_ITEM_TYPE, NUMBERS_ITEM_TYPE, SMALL_BLOCK_LETTERS_ITEM_TYPE, CAPITAL_CURSIVE_LETTERS_ITEM_TYPE, SMALL_CURSIVE_LETTERS_ITEM_TYPE);
        }
    }

    /**
     * Returns a drawable for this card in the given language. Shapes always share one drawable,
     * and several languages reuse the _us block and number drawables while their cursive art
     * differs. The method is package-private, so only code in this package can call it.
     */
    int getLanguageImageResource(Language language) {
        switch (language) {
            case LANGUAGE_ENGLISH:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return R.drawable.art_shapes;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_capital_us;
                    case NUMBERS_ITEM_TYPE:
                        return R.drawable.art_numbers_us;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_small_us;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_capital_us;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_small_us;
                }
                break;
            case LANGUAGE_GERMAN:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return R.drawable.art_shapes;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_capital_us;
                    case NUMBERS_ITEM_TYPE:
                        return R.drawable.art_numbers_us;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_small_us;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_capital_de;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_small_de;
                }
                break;
            case LANGUAGE_SPANISH:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return R.drawable.art_shapes;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_capital_us;
                    case NUMBERS_ITEM_TYPE:
                        return R.drawable.art_numbers_us;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_small_us;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_capital_es;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_small_es;
                }
                break;
            case LANGUAGE_PORTUGAL:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return R.drawable.art_shapes;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_capital_us;
                    case NUMBERS_ITEM_TYPE:
                        return R.drawable.art_numbers_us;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_small_us;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_capital_pt;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_small_pt;
                }
                break;
            case LANGUAGE_FRENCH:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return R.drawable.art_shapes;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_capital_us;
                    case NUMBERS_ITEM_TYPE:
                        return R.drawable.art_numbers_us;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_small_us;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_capital_fr;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_small_fr;
                }
                break;
            // Japanese has no shapes case, so a Japanese shapes card gets the default drawable
            // below.
            case LANGUAGE_JAPANISH:
                switch (this) {
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_capital_jp;
                    case NUMBERS_ITEM_TYPE:
                        return R.drawable.art_numbers_jp;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_small_jp;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_capital_jp;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_small_sa;
                }
                break;
            // Finnish uses its own block and number drawables but reuses the French cursive ones.
            case LANGUAGE_FINNISH:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return R.drawable.art_shapes;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_capital_fi;
                    case NUMBERS_ITEM_TYPE:
                        return R.drawable.art_numbers_fi;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_small_fi;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_capital_fr;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_small_fr;
                }
                break;
            // Norwegian, Dutch and Swedish differ only in their block-letter drawables and share
            // the _us number and cursive art.
            case LANGUAGE_NORVEGIAN:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return R.drawable.art_shapes;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_capital_nv;
                    case NUMBERS_ITEM_TYPE:
                        return R.drawable.art_numbers_us;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_small_nv;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_capital_us;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_small_us;
                }
                break;
            case LANGUAGE_DUTCH:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return R.drawable.art_shapes;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_capital_nl;
                    case NUMBERS_ITEM_TYPE:
                        return R.drawable.art_numbers_us;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_small_nl;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_capital_us;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_small_us;
                }
                break;
            case LANGUAGE_SWEDISH:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return R.drawable.art_shapes;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_capital_se;
                    case NUMBERS_ITEM_TYPE:
                        return R.drawable.art_numbers_us;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_small_se;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_capital_us;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_small_us;
                }
                break;
            // Danish reuses the Portuguese cursive drawables.
            case LANGUAGE_DANISH:
                switch (this) {
                    case SHAPES_ITEM_TYPE:
                        return R.drawable.art_shapes;
                    case CAPITAL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_capital_da;
                    case NUMBERS_ITEM_TYPE:
                        return R.drawable.art_numbers_us;
                    case SMALL_BLOCK_LETTERS_ITEM_TYPE:
                        return R.drawable.art_block_small_da;
                    case CAPITAL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_capital_pt;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_small_pt;
                }
                break;
            // Arabic covers only its two letter and number cards; its try card falls to the
            // default below.
            case LANGUAGE_ARABIC:
                switch (this) {
                    case NUMBERS_ITEM_TYPE:
                        return R.drawable.art_numbers_sa;
                    case SMALL_CURSIVE_LETTERS_ITEM_TYPE:
                        return R.drawable.art_cursive_small_sa;
                }
                break;
        }
        // This default is returned for TRY_OUT_ITEM_TYPE and THIRD_PARTY_GAME in every language,
        // for cards a language's cases leave out, and for languages with no case above.
        return R.drawable.art_try_english;
    }

    /**
     * Returns true for every language except English, for example true for German, and the adapter
     * then counts one more fixed row. Passing null throws NullPointerException from the equals
     * call.
     */
    public static boolean hasTryCard(Language language) {
        return !language.equals(Language.LANGUAGE_ENGLISH);
    }
}
