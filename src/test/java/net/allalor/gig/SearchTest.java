/*
 * Tests the city, artist and venue searches: text is typed into the field, sent with imageButton1,
 * and results are read from each row's TextView2. The tests cover repeated places and names, the
 * counter header, and what each screen does with its rows while a search runs or after one fails.
 */
package net.allalor.gig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.start();
    }

    static List<String> rows(ListView list) {
        // Only the name line is read, one string per row.
        return TestSupport.rows(list, R.id.TextView2);
    }

    static void search(android.app.Activity screen, String text) throws InterruptedException {
        ((AutoCompleteTextView) screen.findViewById(R.id.autoCompleteTextView1)).setText(text);
        screen.findViewById(R.id.imageButton1).performClick();
    }

    @Test
    public void citySearchListsEachPlaceOnceWithItsRegion() throws Exception {
        BuscaCityActivity city = Robolectric.buildActivity(BuscaCityActivity.class).setup().get();
        ListView list = city.findViewById(R.id.listView1);
        search(city, "Springfield");
        TestSupport.waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(List.of("Springfield, Illinois, United States", "Springfield, Oregon, United States"), rows(list));
        search(city, "Berga");
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(List.of("Berga, Catalonia (Spanish State), Spain"), rows(list));

        // An empty search changes nothing, so the rows are read with no wait.
        search(city, "");
        assertEquals(List.of("Berga, Catalonia (Spanish State), Spain"), rows(list));
        // On a failed search the city screen clears its rows, unlike the venue screen below.
        TestSupport.offline(() -> TestSupport.failsWithTheError(() -> search(city, "Springfield")));
        assertEquals(List.of(), rows(list));
    }

    static BuscaArtistActivity artistScreen(String tipus) {
        Intent intent = new Intent().putExtra("Tipus", tipus);
        // Tipus chooses between artists and venue on the same screen class.
        return Robolectric.buildActivity(BuscaArtistActivity.class, intent).setup().get();
    }

    @Test
    public void artistSearchDropsRepeatsOfAnyCase() throws Exception {
        BuscaArtistActivity artists = artistScreen("artists");
        ListView list = artists.findViewById(R.id.listView1);
        search(artists, "raven");
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("The Ravens"), rows(list));
        // The counter shows the page and the page count, here a single page.
        assertEquals("1/1", ((TextView) artists.findViewById(R.id.TextView1)).getText().toString());
    }

    @Test
    public void venueSearchSendsTheTypedText() throws Exception {
        BuscaArtistActivity venues = artistScreen("venue");
        TextView counter = venues.findViewById(R.id.TextView1);
        ListView list = venues.findViewById(R.id.listView1);
        search(venues, "sala");
        TestSupport.waitFor(() -> list.getAdapter() != null);
        assertEquals(List.of("Sala Lluna", "Sala Pedraforca"), rows(list));
        // The venue counter is red, the same colour as the venue events header.
        assertEquals(Color.RED, ((ColorDrawable) counter.getBackground()).getColor());
        // the rows on screen stay as they are while the next search runs
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTask work now waits on this paused executor until runAll.
        ShadowPausedAsyncTask.overrideExecutor(background);
        ListAdapter before = list.getAdapter();
        search(venues, "teatre");
        // The background work has run by now, but the new rows have not reached the list when the
        // old ones are asserted.
        background.runAll();
        assertEquals(List.of("Sala Lluna", "Sala Pedraforca"), rows(list));
        // Restores the default executor, so later searches, in this test and in others, run
        // without a runAll.
        ShadowPausedAsyncTask.overrideExecutor(null);
        TestSupport.waitFor(() -> list.getAdapter() != before);
        assertEquals(List.of("Teatre Nou"), rows(list));

        // a search that fails keeps them, and they still open
        TestSupport.offline(() -> TestSupport.failsWithTheError(() -> search(venues, "sala")));
        assertEquals(List.of("Teatre Nou"), rows(list));
        EventsTest.tap(list, 0);
        // The tapped venue's name goes to the next screen as the nomLocal extra.
        assertEquals("Teatre Nou", shadowOf(venues).getNextStartedActivity().getStringExtra("nomLocal"));
    }
}
