/*
 * Checks under Robolectric how HTMLParser cuts values out of page text and how Utils shows event
 * dates and reads them back.
 */
package net.allalor.xml;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {

    private final HTMLParser parser = new HTMLParser();

    @Test
    public void valuesAreCutBetweenAStartTextAndAnEndPattern() {
        // the end is a regular expression: "\\+" ends an event id at its slug
        assertEquals("4711", parser.obteValor("<a href=\"/event/4711+Rock+Night\">", "<a href=\"/event/", "\\+"));
        // an empty start cuts from the beginning; plain text drops the markup
        assertEquals("\">3", parser.obteValor("\"><a href=\"?page=3\">3</a>\n</li>", "", "</a>\n"));
        // Between the same markers obteValorHTML keeps tags and entities, while obteValor strips
        // the tags and decodes &amp;.
        assertEquals("<p>Bio &amp; more</p>", parser.obteValorHTML("<div>x<p>Bio &amp; more</p></div>", "<div>x", "</div>"));
        assertEquals("Bio & more", parser.obteValor("<div>x<p>Bio &amp; more</p></div>", "<div>x", "</div>"));
        assertEquals("", parser.obteValor("no start here", "<b>", "</b>"));
        assertEquals("", parser.obteValor("<b>no end here", "<b>", "</b>"));
    }

    @Test
    public void theNthValueIsNumberedLikeThePiecesOfASplit() {
        String page = "head<img src=\"one\"><img src=\"two\">";
        // Split on the start text, the page yields "head" and then one piece per image, so 1 and 2
        // pick the images and 3 gives an empty string.
        assertEquals("one", parser.obteValorN(page, "<img src=\"", "\"", 1));
        assertEquals("two", parser.obteValorN(page, "<img src=\"", "\"", 2));
        assertEquals("", parser.obteValorN(page, "<img src=\"", "\"", 3));
    }

    @Test
    public void eventDatesRoundTripToTheStartOfTheirDay() {
        String shown = Utils.DataAngles2Local("2027-03-09T21:30:00");
        assertEquals(shown, Utils.DataAngles2Local("2027-03-09"));
        // Month 2 is March in GregorianCalendar, so the shown date reads back as midnight of 9
        // March.
        assertEquals(new GregorianCalendar(2027, 2, 9).getTime(), Utils.DataLocal2Date(shown));
    }
}
