/*
 * Robolectric tests of the event list, detail and calendar screens, reached through the city,
 * artist and venue searches. The helpers chain together: opened searches and taps a result, events
 * builds LlistaEventsActivity from the captured intent and waits for its adapter, page taps a More
 * or Less row and waits for a new adapter, and detail builds the DetallActivity the list started.
 * Rows are read as four text lines joined by " | ", so split(" \\| ")[0] gives an event's title.
 * Each screen shows ten events, and the header shows the page and the page count.
 */
package net.allalor.gig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {

    @BeforeClass
    public static void standIn() throws Exception {
        // Runs once before any test in the class, so every screen here loads against what
        // StandIn.start set up.
        StandIn.start();
    }

    /** Each row's four lines, joined by " | ". */
    static List<String> rows(ListView list) {
        return TestSupport.rows(list, R.id.TextView2, R.id.TextView3, R.id.TextView4, R.id.TextView5);
    }

    static void tap(ListView list, int row) {
        // The row view comes from the adapter rather than from the laid-out list, so a row that is
        // off screen can still be tapped; the position and the id are both the row index.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    /** Taps a More or Less row and waits for the page it loads. */
    static void page(ListView list, int row) throws InterruptedException {
        // Each loaded page installs a new adapter, so a changed adapter object marks the end of
        // the load; a failed load leaves the old one, which the failure test checks.
        ListAdapter before = list.getAdapter();
        tap(list, row);
        TestSupport.waitFor(() -> list.getAdapter() != before);
    }

    static void assertHeader(Activity events, String text, int colour) {
        TextView header = events.findViewById(R.id.TextView1);
        assertEquals(text, header.getText().toString());
        // The header colour is read from a ColorDrawable background; a header with any other kind
        // of background fails the cast rather than the comparison.
        assertEquals(colour, ((ColorDrawable) header.getBackground()).getColor());
    }

    /** Searches on a screen, taps the result with that name and gives the events screen it starts. */
    static Intent opened(Activity search, String text, String name) throws Exception {
        ListView list = search.findViewById(R.id.listView1);
        SearchTest.search(search, text);
        TestSupport.waitFor(() -> SearchTest.rows(list).contains(name));
        tap(list, SearchTest.rows(list).indexOf(name));
        // Takes the intent off the shadow's queue, so a later call sees only activities started
        // after this one.
        return shadowOf(search).getNextStartedActivity();
    }

    /** Opens the events that a search result lists. */
    static ListView events(Activity search, String text, String name) throws Exception {
        Intent intent = opened(search, text, name);
        // setup takes the screen through create to resume and lays it out; the adapter arrives
        // only once the first page has loaded, hence the wait.
        ListView events = Robolectric.buildActivity(LlistaEventsActivity.class, intent).setup().get().findViewById(R.id.listView1);
        TestSupport.waitFor(() -> events.getAdapter() != null);
        return events;
    }

    static ListView barcelona() throws Exception {
        return events(Robolectric.buildActivity(BuscaCityActivity.class).setup().get(), "Barcelona",
                "Barcelona, Catalonia (Spanish State), Spain");
    }

    /** The detail screen that the events screen has started. */
    static DetallActivity detail(ListView events) throws Exception {
        Activity from = (Activity) events.getContext();
        // peek leaves the intent queued until getNextStartedActivity takes it below; the wait
        // covers a start that comes after a background load.
        TestSupport.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        DetallActivity detail = Robolectric.buildActivity(DetallActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        Spinner spinner = detail.findViewById(R.id.spinner1);
        // The spinner's adapter is set once the detail has loaded, so its presence means the
        // screen is ready to check.
        TestSupport.waitFor(() -> spinner.getAdapter() != null);
        return detail;
    }

    static ImageView image(View view) throws InterruptedException {
        ImageView image = view.findViewById(R.id.imageView1);
        // ImageLoader clears the view before fetching and sets the bitmap on the UI thread later,
        // so a non-null drawable means the fetched image has arrived.
        TestSupport.waitFor(() -> image.getDrawable() != null);
        return image;
    }

    @Test
    public void cityEventsPageForwardIntoTheSecondRealPageAndBack() throws Exception {
        ListView list = barcelona();
        Activity events = (Activity) list.getContext();
        assertHeader(events, "Barcelona, Catalonia (Spanish State), Spain 1/4", BuscaCityActivity.colorBlau);
        // Page 1 holds ten events at rows 0 to 9 and the More row at 10, which makes 11 rows.
        assertEquals("Winter Tour 1 | Mar de Fons | Jan 1, 2027 / Sala Lluna | Carrer Nou 113", rows(list).get(0));
        assertEquals(11, rows(list).size());
        TestSupport.waitFor(() -> list.getChildCount() > 0);
        image(list.getChildAt(0));

        page(list, 10);
        assertHeader(events, "Barcelona, Catalonia (Spanish State), Spain 2/4", BuscaCityActivity.colorBlau);
        // Every page after the first starts with a Less row whose other three lines are empty, so
        // the events move to rows 1 to 10 and More, where there is one, to row 11.
        assertEquals("Less |  |  | ", rows(list).get(0));
        assertEquals("Winter Tour 11", rows(list).get(1).split(" \\| ")[0]);
        // Row 11 is More on the second and third pages, so these two taps reach 4/4.
        page(list, 11);
        page(list, 11);
        // the fourth page is the first ten of the stand-in's second page of 30
        assertHeader(events, "Barcelona, Catalonia (Spanish State), Spain 4/4", BuscaCityActivity.colorBlau);
        assertEquals("Winter Tour 30", rows(list).get(1).split(" \\| ")[0]);
        assertEquals("Winter Tour 34", rows(list).get(5).split(" \\| ")[0]);
        // The last page has no More row; it still has eleven rows, and the last of them is blank.
        assertEquals(" |  |  | ", rows(list).get(10));
        assertEquals(11, rows(list).size());

        // Less goes back one page, and page 3 again ends with More at row 11.
        page(list, 0);
        assertHeader(events, "Barcelona, Catalonia (Spanish State), Spain 3/4", BuscaCityActivity.colorBlau);
        assertEquals("Band Marathon", rows(list).get(1).split(" \\| ")[0]);
        assertEquals("More", rows(list).get(11).split(" \\| ")[0]);
    }

    @Test
    public void artistAndVenueListTheirEventsAndCancelledOnesAreMarked() throws Exception {
        ListView artist = events(SearchTest.artistScreen("artists"), "fons", "Mar de Fons");
        // The artist header is green, while the venue header below is red, each in its search
        // screen's colour.
        assertHeader((Activity) artist.getContext(), "Mar de Fons 1/4", BuscaArtistActivity.colorVerd);
        // An empty fourth line means the event has no street.
        assertEquals("Folk Night | Lluna Plena | Jan 3, 2027 / Sala Pedraforca | ", rows(artist).get(3));
        // every row shows the artist's photo, whoever heads the event
        assertEquals("https://www.last.fm/i/avatar70s/a1.png", LlistaEventsActivity.lTotsItems.get(3).get("image"));

        ListView venue = events(SearchTest.artistScreen("venue"), "teatre", "Teatre Nou");
        assertHeader((Activity) venue.getContext(), "Teatre Nou 1/2", Color.RED);
        assertEquals("Winter Tour 2 | Mar de Fons | Jan 2, 2027 / Teatre Nou | Carrer Gran 122", rows(venue).get(0));

        ListView springfield = events(Robolectric.buildActivity(BuscaCityActivity.class).setup().get(), "Springfield",
                "Springfield, Illinois, United States");
        // A cancelled event puts CANCELLED before its date in the third line.
        assertEquals("Garage Sunday | The Ravens | CANCELLED / Feb 7, 2027 / Blue Barn | 10 Main St", rows(springfield).get(0));

        // two of the first ten have titles too long to keep, so fewer are loaded than the second page starts at
        ListView skipped = events(SearchTest.artistScreen("artists"), "lluna", "Lluna Plena");
        assertEquals("Folk Night", rows(skipped).get(0).split(" \\| ")[0]);
        assertEquals(" |  |  | ", rows(skipped).get(8));
        // More is still at row 10, and it leads to page 2 of 2.
        page(skipped, 10);
        assertHeader((Activity) skipped.getContext(), "Lluna Plena 2/2", BuscaArtistActivity.colorVerd);
    }

    @Test
    public void eventDetailShowsPhotoBiographiesAndTheVenueMap() throws Exception {
        ListView list = events(SearchTest.artistScreen("artists"), "fons", "Mar de Fons");
        tap(list, 0);
        DetallActivity detail = detail(list);
        assertEquals("Jan 1, 2027", ((TextView) detail.findViewById(R.id.TextView1)).getText().toString());
        assertEquals("Carrer Nou 113", ((TextView) detail.findViewById(R.id.TextView2)).getText().toString());
        Spinner spinner = detail.findViewById(R.id.spinner1);
        // Item 0 is the event with its photo, item 1 the artist and item 2 the venue.
        assertEquals("Winter Tour 1 (Photo)", spinner.getAdapter().getItem(0));
        assertEquals("Mar de Fons", spinner.getAdapter().getItem(1));
        assertEquals("Sala Lluna", spinner.getAdapter().getItem(2));
        image(detail.getWindow().getDecorView());
        // The web view's content is read from the last loadDataWithBaseURL call; it holds the
        // artist's biography and a search link whose query has its spaces as +.
        String html = shadowOf((android.webkit.WebView) detail.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("a four-piece rock band"));
        assertTrue(html.contains("search_query=Mar+de+Fons"));
        // Choosing the venue shows the map centred on it, checked to four decimals, with a single
        // overlay.
        spinner.setSelection(2);
        TestSupport.waitFor(() -> detail.findViewById(R.id.mapView1).getVisibility() == View.VISIBLE);
        MapView map = detail.findViewById(R.id.mapView1);
        assertEquals(41.3744, map.getMapCenter().getLatitude(), 0.0001);
        assertEquals(2.1696, map.getMapCenter().getLongitude(), 0.0001);
        assertEquals(1, map.getOverlays().size());

        // from the context menu: an event with no street has no map
        FavouritesTest.longPressAndChoose(list, 3, 1);
        // Context menu entry 1 opens the detail just as a tap does, while entry 0 adds the event
        // to the calendar, as the calendar test shows.
        DetallActivity folk = detail(list);
        ((Spinner) folk.findViewById(R.id.spinner1)).setSelection(2);
        // For an event without a street, choosing the venue shows TextView3 instead of the map.
        TestSupport.waitFor(() -> folk.findViewById(R.id.TextView3).getVisibility() == View.VISIBLE);

        // a long lineup: ten more artists, then the ones left are counted
        ListView venue = events(SearchTest.artistScreen("venue"), "teatre", "Teatre Nou");
        page(venue, 10);
        // Row 1 of the venue's second page is the event with the long lineup.
        tap(venue, 1);
        String lineup = shadowOf((android.webkit.WebView) detail(venue).findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data;
        // The angle brackets around the name make it match a whole link text, so a longer name
        // that starts with Band 10 cannot satisfy the check.
        assertTrue(lineup.contains(">Band 10<"));
        assertFalse(lineup.contains(">Band 11<"));
        assertTrue(lineup.contains("and 3 others"));
    }

    /**
     * Both ways of adding an event must build the same calendar insert intent. GregorianCalendar
     * counts months from 0 and uses the default time zone, and the end time is one hour after the
     * start.
     */
    static void assertCalendarEntry(Intent intent) {
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("vnd.android.cursor.item/event", intent.getType());
        assertEquals("Winter Tour 1", intent.getStringExtra("title"));
        assertEquals("Mar de Fons", intent.getStringExtra("description"));
        assertEquals("Sala Lluna. Carrer Nou 113, Barcelona, Spain", intent.getStringExtra("eventLocation"));
        assertEquals(new GregorianCalendar(2027, 0, 1, 10, 0).getTimeInMillis(), intent.getLongExtra("beginTime", 0));
        assertEquals(new GregorianCalendar(2027, 0, 1, 11, 0).getTimeInMillis(), intent.getLongExtra("endTime", 0));
        assertTrue(intent.getBooleanExtra("hasAlarm", false));
    }

    @Test
    public void addToCalendarFromTheListAndTheDetail() throws Exception {
        ListView list = barcelona();
        Activity events = (Activity) list.getContext();
        // Context menu entry 0 adds the event to the calendar straight from the list.
        FavouritesTest.longPressAndChoose(list, 0, 0);
        assertCalendarEntry(shadowOf(events).getNextStartedActivity());

        tap(list, 0);
        DetallActivity detail = detail(list);
        // On the detail screen, imageButton1 builds the same calendar intent.
        detail.findViewById(R.id.imageButton1).performClick();
        assertCalendarEntry(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void aLoadThatFailsShowsTheErrorAndKeepsThePageShown() throws Exception {
        Intent intent = opened(Robolectric.buildActivity(BuscaCityActivity.class).setup().get(), "Barcelona",
                "Barcelona, Catalonia (Spanish State), Spain");
        // the list comes, the count of the last real page's events does not; the screen is not
        // laid out, so that no image takes one of the connections
        TestSupport.offline(1, () -> TestSupport.failsWithTheError(() -> Robolectric.buildActivity(LlistaEventsActivity.class, intent).create()));
        // With the connections back, a fresh build loads the list, and that list is used for the
        // rest of the test.
        Activity events = Robolectric.buildActivity(LlistaEventsActivity.class, intent).create().get();
        ListView list = events.findViewById(R.id.listView1);
        TestSupport.waitFor(() -> list.getAdapter() != null);

        // two events of the next page come, the third does not
        ListAdapter before = list.getAdapter();
        // This uses tap rather than page, because page would wait for an adapter that never
        // changes.
        TestSupport.offline(2, () -> TestSupport.failsWithTheError(() -> tap(list, 10)));
        assertEquals(before, list.getAdapter());
        assertEquals("Winter Tour 1", rows(list).get(0).split(" \\| ")[0]);
        // The same More tap now loads page 2, and its first three events are checked below.
        page(list, 10);
        assertHeader(events, "Barcelona, Catalonia (Spanish State), Spain 2/4", BuscaCityActivity.colorBlau);
        assertEquals("Winter Tour 11", rows(list).get(1).split(" \\| ")[0]);
        assertEquals("Winter Tour 13", rows(list).get(3).split(" \\| ")[0]);

        // the second real page does not come
        page(list, 11);
        // Page 4 needs the second real page, so this failure leaves the list on page 3.
        TestSupport.offline(() -> TestSupport.failsWithTheError(() -> tap(list, 11)));
        // The retry reaches 4/4 with Winter Tour 30 first, as in the paging test.
        page(list, 11);
        assertHeader(events, "Barcelona, Catalonia (Spanish State), Spain 4/4", BuscaCityActivity.colorBlau);
        assertEquals("Winter Tour 30", rows(list).get(1).split(" \\| ")[0]);
    }
}
