/*
 * Opens each search from the main screen's buttons and checks the intent each one sends. It also
 * checks that the city screen dismisses the loading dialog, and the about toast as shown from two
 * screens.
 */
package net.allalor.gig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void mainScreenOpensEachSearchAndShowsAbout() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.button1).performClick();
        Intent cities = shadowOf(main).getNextStartedActivity();
        assertEquals(BuscaCityActivity.class.getName(), cities.getComponent().getClassName());
        BuscaCityActivity city = Robolectric.buildActivity(BuscaCityActivity.class, cities).setup().get();
        // obreCerca keeps the dialog in a static field so that the screen it starts can dismiss
        // it; once the city screen is set up, the dialog must no longer be showing.
        assertEquals(false, MainActivity.dialog.isShowing());

        main.findViewById(R.id.button2).performClick();
        Intent artists = shadowOf(main).getNextStartedActivity();
        assertEquals(BuscaArtistActivity.class.getName(), artists.getComponent().getClassName());
        // The artists and venue buttons carry their Tipus in the view tag, while the city button
        // carries none.
        assertEquals("artists", artists.getStringExtra("Tipus"));

        main.findViewById(R.id.button3).performClick();
        Intent venues = shadowOf(main).getNextStartedActivity();
        assertEquals("venue", venues.getStringExtra("Tipus"));
        BuscaArtistActivity venue = Robolectric.buildActivity(BuscaArtistActivity.class, venues).setup().get();
        assertEquals(main.getString(R.string.title_activity_busca_venue), venue.getTitle().toString());

        MenuItem about = new RoboMenuItem(R.id.menu_settings);
        main.onOptionsItemSelected(about);
        // The main screen passes colour 0, so its toast keeps the plain text; the city screen
        // passes its blue, so its toast shows a TextView with that background, which the last
        // assertion reads.
        assertEquals("GigNoise " + BuildConfig.VERSION_NAME, ShadowToast.getTextOfLatestToast());
        city.onOptionsItemSelected(about);
        assertEquals("GigNoise 1.0.61", ShadowToast.getTextOfLatestToast());
        assertEquals(BuscaCityActivity.colorBlau, ((ColorDrawable) ShadowToast.getLatestToast().getView().getBackground()).getColor());
    }
}
