/*
 * Checks on each search screen that a result can be added to favourites from its context menu,
 * that adding it twice still leaves one favourite, that a new screen lists the favourites it reads
 * back, and that removing the last one empties the list. The city screen gets no Tipus, while the
 * artist and venue screens get theirs.
 */
package net.allalor.gig;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    @BeforeClass
    public static void standIn() throws Exception {
        StandIn.start();
    }

    /** Long press on a row, then the one entry its context menu offers. */
    static void longPressAndChoose(ListView list, int position, int entry) throws InterruptedException {
        // setSelection scrolls the row into view; getChildAt counts only the laid-out rows, hence
        // the offset by the first visible position.
        list.setSelection(position);
        TestSupport.waitFor(() -> list.getChildCount() > 0 && list.getFirstVisiblePosition() <= position
                && position <= list.getLastVisiblePosition());
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        // The context menu is the latest dialog, and entry is the index of the item clicked in it.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
    }

    private static void favouritesAreKept(Class<? extends Activity> screen, String tipus, String text, String name) throws Exception {
        Intent intent = new Intent().putExtra("Tipus", tipus);
        Activity search = Robolectric.buildActivity(screen, intent).setup().get();
        ListView list = search.findViewById(R.id.listView1);
        SearchTest.search(search, text);
        TestSupport.waitFor(() -> SearchTest.rows(list).contains(name));
        int row = SearchTest.rows(list).indexOf(name);
        longPressAndChoose(list, row, 0);
        assertEquals("Added " + name + " to favourites", ShadowToast.getTextOfLatestToast());
        // The second add of the same row must not make a second favourite, as the single-row list
        // below shows.
        longPressAndChoose(list, row, 0);

        // a new screen reads them back from disk
        Activity again = Robolectric.buildActivity(screen, intent).setup().get();
        ListView favourites = again.findViewById(R.id.listView1);
        // imageButton0 switches the screen to its favourites list.
        again.findViewById(R.id.imageButton0).performClick();
        TestSupport.waitFor(() -> favourites.getAdapter() != null && favourites.getAdapter().getCount() > 0);
        assertEquals("Favourites", ((TextView) again.findViewById(R.id.TextView1)).getText().toString());
        assertEquals(List.of(name), SearchTest.rows(favourites));

        // On a favourite, entry 0 removes it.
        longPressAndChoose(favourites, 0, 0);
        TestSupport.waitFor(() -> favourites.getAdapter().getCount() == 0);
    }

    @Test
    public void eachSearchScreenKeepsFavourites() throws Exception {
        // The city screen gets no Tipus, like the city button, which carries no tag.
        favouritesAreKept(BuscaCityActivity.class, null, "Berga", "Berga, Catalonia (Spanish State), Spain");
        favouritesAreKept(BuscaArtistActivity.class, "artists", "ca$h", "Ca$h Flow");
        favouritesAreKept(BuscaArtistActivity.class, "venue", "teatre", "Teatre Nou");
    }
}
