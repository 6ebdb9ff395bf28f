/*
 * Robolectric tests of the menu's horizontal card list: how it snaps after a slow drag or a long
 * scroll, and what a tap on a locked card or on the try card leads to. Each test first calls
 * startMenu, which sets the shared menu and list fields. The helpers centred, drag, tap and touch
 * all read list, so they only work after that call. Touches are MotionEvents built by hand and
 * dispatched straight to the list, with the main looper idled between them so scrolls and snap
 * animations come to rest.
 */
package com.galtatra;

import static com.galtatra.ParentalGateTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.galtatra.ui.languagechooser.Language;
import com.galtatra.ui.subscription.SubscriptionDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest {

    private GaltatraFrameActivity menu;
    private RecyclerView list;

    @Test
    public void aDragSnapsToTheNearestCard() {
        startMenu();
        int start = centred();
        // centred returns -1 when no child sits in the middle, and the list opens with a padding
        // item at position 0, so a positive start means a real card is centred.
        assertTrue(start > 0);
        View card = list.getLayoutManager().findViewByPosition(start);
        // A bit more than half a card to the left: the next card is the nearest.
        drag(-card.getWidth() * 0.6f);
        // Moving the finger left scrolls the content left, which brings the card at the next
        // higher adapter position into the middle.
        assertEquals(start + 1, centred());
    }

    @Test
    public void aScrollPastEitherEndSnapsToTheFirstOrLastCard() {
        startMenu();
        // 100000 px is far more than the whole row of cards, so the scroll runs into the start;
        // the snap must then centre position 1, the first real card after the padding.
        list.smoothScrollBy(-100000, 0);
        // Gives the smooth scroll and the snap that follows it enough looper time to finish before
        // centred is read.
        idle(5000);
        assertEquals(1, centred());
        list.smoothScrollBy(100000, 0);
        idle(5000);
        // The last real card sits just before the trailing padding item, at itemCount - 2.
        assertEquals(list.getAdapter().getItemCount() - 2, centred());
    }

    @Test
    public void aLockedCardWhileUnpaidOpensTheGateThenTheSubscription() {
        startMenu();
        // For English there is no try card, so this is the last set card, which is expected to be
        // locked while nothing is paid.
        int locked = lastSetCard(Language.LANGUAGE_ENGLISH);
        View card = tap(locked);
        // The visible overlay is the lock drawn over the card.
        assertEquals(View.VISIBLE, card.findViewById(R.id.tile_overlay).getVisibility());
        assertTrue(ParentalGateTest.passGate() instanceof SubscriptionDialog);
        // No activity is started, so no game opens behind the subscription dialog.
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void theTryCardMakesEnglishTheLearningLanguageAndRestartsTheMenu() {
        // Set before startMenu so that the menu builds the French cards, which include the try
        // card.
        GaltaTraApplication.localeManager.setLearningLanguage(Language.LANGUAGE_FRENCH);
        startMenu();
        // For French, lastSetCard adds one, which lands on the try card that follows the French
        // sets.
        View card = tap(lastSetCard(Language.LANGUAGE_FRENCH));
        // drawn in its own layout, with the try-out art and no lock
        assertNull(card.findViewById(R.id.tile_overlay));
        // getCreatedFromResId shows that the tile's image was loaded from the English try-out art
        // resource.
        assertEquals(R.drawable.art_try_english, shadowOf(((ImageView) card.findViewById(R.id.tile_content)).getDrawable()).getCreatedFromResId());
        assertEquals(Language.LANGUAGE_ENGLISH, GaltaTraApplication.localeManager.getLearningLanguage());
        // The menu finishes and starts a new copy of itself, so the cards are rebuilt for the new
        // learning language.
        assertTrue(menu.isFinishing());
        assertEquals(GaltatraFrameActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    private void startMenu() {
        menu = ParentalGateTest.startMenu();
        list = menu.findViewById(R.id.item_list);
    }

    /** The adapter position of the last game set card (the try card when there is one). */
    private static int lastSetCard(Language language) {
        // Set cards follow the padding at position 0. With 6 sets they fill positions 1 to 6, and
        // for any language but English the try card comes next at 7.
        return language.getNumberOfSets() + (language == Language.LANGUAGE_ENGLISH ? 0 : 1);
    }

    /** The adapter position of the card centred in the list, or -1. */
    private int centred() {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // A child is centred when (left + right) / 2 equals width / 2, which is the same as
            // left + right == width. For example, in a 1080 px list a child at 340..740 sums to
            // 1080. The tolerance of 2 absorbs rounding in the snap.
            if (Math.abs(child.getLeft() + child.getRight() - list.getWidth()) <= 2) {
                return list.getChildAdapterPosition(child);
            }
        }
        return -1;
    }

    /** A slow finger drag by dx that comes to rest before it lifts (no fling). */
    private void drag(float dx) {
        // The drag starts from the middle of the list, so it lands on the centred card.
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // Ten steps of dx / 10, each 50 ms apart, keep the finger speed low.
        for (int i = 1; i <= 10; i++) {
            idle(50);
            touch(down, MotionEvent.ACTION_MOVE, x + dx * i / 10, y);
        }
        // After 300 ms the finger moves to the same point again, so the velocity the list measures
        // on lift is about zero: no fling, and only the snap decides where the list stops.
        idle(300);
        touch(down, MotionEvent.ACTION_MOVE, x + dx, y);
        touch(down, MotionEvent.ACTION_UP, x + dx, y);
        // Two seconds of looper time let the snap animation settle.
        idle(2000);
    }

    private View tap(int position) {
        // Brings the card on screen first, because findViewByPosition only returns views that are
        // laid out.
        list.scrollToPosition(position);
        idle(100);
        View card = list.getLayoutManager().findViewByPosition(position);
        // The tap lands at the centre of the card.
        float x = (card.getLeft() + card.getRight()) / 2f;
        float y = (card.getTop() + card.getBottom()) / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // The finger is down for only 50 ms, so the list sees a short tap.
        idle(50);
        touch(down, MotionEvent.ACTION_UP, x, y);
        idle(100);
        return card;
    }

    private void touch(long down, int action, float x, float y) {
        // Every event of one gesture shares the down time; the event time is the current uptime,
        // and meta state is 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        // recycle returns the event to the MotionEvent pool, so it must not be used after this
        // line.
        event.recycle();
    }
}
