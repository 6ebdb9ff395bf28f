/*
 * A Robolectric test of app launch: the launcher activity starts the menu and finishes itself. The
 * menu, built from that intent, shows cards for the learning language.
 */
package com.galtatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherOpensMenuWithLearningLanguageCards() {
        GaltaTraVideoActivity launcher = Robolectric.setupActivity(GaltaTraVideoActivity.class);
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(GaltatraFrameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        GaltatraFrameActivity menu = Robolectric.buildActivity(GaltatraFrameActivity.class, next).setup().get();
        // Idles the main looper so the card list lays out its adapter items.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = menu.findViewById(R.id.item_list);
        // More than two items means at least one card beyond the two padding items.
        assertTrue(list.getAdapter().getItemCount() > 2);
    }
}
