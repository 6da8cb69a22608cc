/*
 * Lists last.fm events for a location, an artist or a venue by scraping the site's HTML, ten rows
 * per screen page. A MesMenysAsync task runs obteLlistaHtml off the UI thread. That method builds
 * the search URL from the intent extras and fetches a 30-event web page. It splits the page into
 * event chunks, and insereixlTotsItem fetches each event's own page and appends it to the static
 * lTotsItems. The current screen page is then sliced into lItems with Less, blank and More rows,
 * which omplaLlista binds to the list. A failed load is rolled back by the task. Taps on More or
 * Less change GestionaScroll's page and start a new load.
 */
package net.allalor.gig;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import net.allalor.xml.HTMLParser;
import net.allalor.xml.Utils;

public class LlistaEventsActivity extends Activity {

	/**
	 * Intent extra names for the calendar app's new-event screen; preInserirEventCalendari fills
	 * them.
	 */
	private static final String EV_ALL_DAY = "allDay";
	private static final String EV_DESCRIPTION = "description";
	private static final String EV_DTEND = "endTime";
	private static final String EV_DTSTART = "beginTime";
	private static final String EV_HAS_ALARM = "hasAlarm";
	private static final String EV_LOCATION = "eventLocation";
	private static final String EV_TITLE = "title";

	/**
	 * Start and end markers given to HTMLParser to cut fields out of the scraped pages; their
	 * whitespace has to match the site's markup exactly.
	 */
	private static final String sTokEventDescFi = "</div>";
	/**
	 * Rows per screen page; also the progress bar's maximum.
	 */
	static final int iEventsPerPag = 10;
	/**
	 * Events on one web result page, so each web page feeds three screen pages.
	 */
	static final int iEventsPerPaginaReal = 30;
	/**
	 * Each pagination item starts with this text, so pages are split on it: the part before the
	 * first match holds the event list, and the last part holds the last page number.
	 */
	private static final String sPaginationIni = "<li\n                        class=\"\n                            pagination-page";
	private static final String sPaginationFi = ">";
	private static final String sTokEventIni = "<td class=\"events-list-item-event\">";
	private static final String sTokIdFi = "\\+";
	private static final String sTokIdIni = "<a href=\"/event/";
	private static final String sTokImgIni = "<img\n            src=\"";
	private static final String sTokImgFi = "\" alt=\"Avatar";
	private static final String sTokArtistIni = "alt=\"Image for '";
	private static final String sTokArtistFi = "'\"";
	private static final String sTokMesArtistIni = "event--lineup\">";
	private static final String sTokMesArtistFi = "</";
	private static final String sTokDataIni = " itemprop=\"startDate\" content=\"";
	private static final String sTokDataFi = "\"";
	private static final String sTokTitolIni = "<title aria-live=\"assertive\">";
	/**
	 * The same " at " text ends the title and starts the venue field.
	 */
	private static final String sTokTitolFi =" at ";
	private static final String sTokVenueInici =" at ";
	private static final String sTokVenueFi = " on ";
	private static final String sTokAdreInici = "<span itemprop=\"streetAddress\">";
	private static final String sTokAdreFi = "</span>";
	private static final String sTokEventDescInici = "<div itemprop=\"description\" class=\"qa-event-description\">";
	private static final String sTokLocalityInici = "<span itemprop=\"addressLocality\">";
	private static final String sTokAdrCountryInici = "<span itemprop=\"addressCountry\">";
	private static final String sTokPostalCodeInici = "<span itemprop=\"postalCode\">";
	/**
	 * Class whose presence in an event's own page marks it cancelled.
	 */
	private static final String sEventCancelat = "event-status--cancelled";
	
	/**
	 * Zero until the first load; after it, the number of screen pages (not web pages), shown in
	 * the header and used to cap forward paging.
	 */
	private int totPag;
	public int getTotPag(){
		return this.totPag;
	}
	/**
	 * Keys of each event map; the listeners' get("title") reads the same key as KEY_TITOL.
	 */
	static final String KEY_ID = "id"; 
	static final String KEY_IMG = "image";
	static final String KEY_TITOL = "title";
	static final String KEY_ARTIST = "headliner";
	static final String KEY_MES_ARTIST = "Mesheadliner";
	static final String KEY_DATAI = "startDate"; 
	static final String KEY_EVENT_DESC = "eventDesc";
	static final String KEY_VENUE = "name";
	static final String KEY_STREET = "street";
	static final String KEY_CITY = "city";
	static final String KEY_PAIS = "pais";
	static final String KEY_CODI_POSTAL = "codiPostal";
	static final String KEY_CANCELLAT = "cancelat";
	
	/**
	 * Rows on screen: this page's loaded events plus Less, padding and More rows.
	 */
	private ArrayList<HashMap<String, String>> lItems = new ArrayList<HashMap<String, String>>();
	/**
	 * Every event loaded so far, in site order; being static, it outlives this instance, and its
	 * index is what the detail screen receives.
	 */
	public static  ArrayList<HashMap<String, String>> lTotsItems = new ArrayList<HashMap<String, String>>();
	/**
	 * Static loading dialog set by either task; MesMenysAsync dismisses and clears it.
	 */
	public static ProgressDialog dialog = null;

	private ListView oLV1;
	
	private GestionaScroll gestionaScroll = null;
	/**
	 * URL of the last search request; null until the first load, which forces the first fetch.
	 */
	private String sXmlPet = null;
	private String xml = null;
	/**
	 * Event chunks of the last fetched web page; element 0 is the text before the first event, so
	 * indexes 1 to length-1 are events.
	 */
	private String[] lEvent = null;
	private Bundle b = null;
	/**
	 * Set by a failed fetch or parse; the task reads it to choose between showing the page and
	 * rolling back.
	 */
	private boolean bError = false;
	private boolean bTeCal = false;
	/**
	 * Artist picture read from an artist page and used on every row in place of per-event images.
	 */
	private String sUrlFotoArtista = null;
	/**
	 * Direction of the current load: "+" forward, "-" back, which never fetches.
	 */
	private String dir = "+";
	/**
	 * Highest web page requested so far; together with lTotsItems' size it decides whether the
	 * next screen page needs a fetch.
	 */
	private int iPagRealCarregades = 0;
	/**
	 * Events across all web pages, computed on the first load.
	 */
	private int iTotalEvents = 0;
	// The page on screen, which a failed load goes back to.
	private int iPagMostrada = 1;
	private ProgressBar oPB1 = null;
	
	
	static final String sXmlPet1 = "https://www.last.fm/event";
	
	/**
	 * The placeholders are replaced by the URL-encoded artist name and the web page number.
	 */
	static final String sUrlEvPerArtista = "https://www.last.fm/music/@NomArtista/+events?page=@PaginaReal";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_llista_events);		

		// Closes the loading dialogs held in the search screens' static fields.
		if (BuscaCityActivity.dialog != null)
			BuscaCityActivity.dialog.dismiss();
		if (BuscaArtistActivity.dialog != null)
			BuscaArtistActivity.dialog.dismiss();

		b = getIntent().getExtras();
		// Without extras the screen stays empty: no listeners and no load.
		if (b == null)
			return;

		bTeCal = teCalendari(LlistaEventsActivity.this);
		gestionaScroll = new GestionaScroll(LlistaEventsActivity.this);
		
		oPB1 = (ProgressBar) findViewById(R.id.progressBar1);
		oPB1.setMax(iEventsPerPag);
	     
		oLV1 = (ListView) findViewById(R.id.listView1);
		oLV1.setOnScrollListener(gestionaScroll);
		oLV1.setOnItemClickListener(new GestionaClickItem());
		
		registerForContextMenu(oLV1);

		// Loads the first screen page.
		mesMenys("+");
		
	}

	/**
	 * Stores the direction and starts a MesMenysAsync. The task's fields capture the shown list
	 * and the load counters here, before the load changes them.
	 */
	public void mesMenys(String direccio) {
		
		try {
			dir = direccio;
			new MesMenysAsync().execute(direccio);
			
		} catch (Exception e) {
			bError = true;			
		}
	}
	
	/**
	 * Runs on the worker thread: fetches and parses the web page holding the current screen page
	 * when needed, appends its events to lTotsItems and builds a new lItems; returns true on
	 * failure. Going back never fetches and only slices events already loaded.
	 */
	private boolean obteLlistaHtml(Bundle b) {
		
	
		HTMLParser oParser = null;
		boolean bCarregar = true;
		// A new list, so the one the screen shows is not changed off the UI thread.
		lItems = new ArrayList<HashMap<String, String>>();
		
		if (dir.equals("-"))
			bCarregar = false;
		
		// real web page (30 events) that holds the requested page of 10 events
		int iPagRealDemanada = (((gestionaScroll.getPag() * iEventsPerPag) - 1) / iEventsPerPaginaReal) + 1;
		// Example: screen page 4 gives (40-1)/30+1 = 2. No fetch happens while fewer events are
		// stored than the web pages requested so far hold, because the last fetched page still has
		// unread chunks: after page 1 fetches web page 1, pages 2 and 3 reuse it.
		if (sXmlPet != null)
			if (lTotsItems.size() < iPagRealCarregades * iEventsPerPaginaReal)
				bCarregar = false;			
		
		// Raised only after the check above, so that check compares against the pages held before
		// this request.
		if (iPagRealCarregades < iPagRealDemanada)
			iPagRealCarregades = iPagRealDemanada;

		// Location search: the extra holds two coordinates split by "#", and the encoded city
		// fills the %s left in the URL.
		if (b.getString("localitzacio") != null) {
			
			String sLocalitzacio = b.getString("localitzacio");
			String[] saGeo = null;
			if (sLocalitzacio != null) {
				saGeo = sLocalitzacio.split("#");
				}
			
			if (saGeo != null)
				if (saGeo.length > 1)
					sXmlPet = "https://www.last.fm/events?radius=60000&location_0=%s&location_1=" + saGeo[0] + "&location_2=" + saGeo[1] + "&page=" + String.valueOf(iPagRealDemanada);
			
			String sCiutat = b.getString("ciutat");
			try {
				// Encoded so that spaces and accented letters are valid in the query.
				sCiutat = URLEncoder.encode(sCiutat,"utf-8");
			} catch (UnsupportedEncodingException e) {
				
			}			
			sXmlPet = String.format(sXmlPet, sCiutat);
			
		}  else if (b.getString("artista") != null) {
			String sNomArtista = b.getString("nomArtista");
			try {
				sNomArtista = URLEncoder.encode(sNomArtista,"UTF-8");
			} catch (UnsupportedEncodingException e) {				
				// If encoding fails, the raw name is used.
				sNomArtista = b.getString("nomArtista");
			} 			
			sXmlPet = sUrlEvPerArtista.replace("@NomArtista", sNomArtista).replace("@PaginaReal",String.valueOf(iPagRealDemanada));
			
		} else if (b.getString("local") != null) {
			// Venue search appends the venue id and the page number to MainActivity's base URL.
			sXmlPet = MainActivity.sURL + "&method=venue.getevents&venue=" + b.getString("local") + "&page=" + String.valueOf(iPagRealDemanada);
		}
		
        oParser = new HTMLParser();
        if (bCarregar) {
        	
	        xml = oParser.obteHtmlDeUrl(sXmlPet);
	        
	        // A missing or empty response counts as an error.
	        if (xml == null || xml.equals(""))
	        	return true;
	        else {
	        	if (b.getString("artista") != null)
	        		sUrlFotoArtista = oParser.obteValor(xml, "itemprop=\"image\"\n                    content=\"", "\"" );
	        	
	        	// Only the text before the pagination holds events; splitting it on the event cell
	        	// gives lEvent.
	        	String[] sDocPagAct = xml.split(sPaginationIni);	            	
            	lEvent = sDocPagAct[0].split(sTokEventIni);
            	
            	// First load only: count the web pages, then the events and screen pages.
            	if (totPag== 0) {
            		
            		sDocPagAct = xml.split(sPaginationIni);
            		if (sDocPagAct.length > 1) {
	            		int iTot = sDocPagAct.length;
	            		// The second '>'-separated piece of the last pagination item's link text
	            		// is read as the number of web pages.
	            		String s = oParser.obteValor(sDocPagAct[iTot-1], "", "</a>\n");
	            		String[] saTemp = s.split(">");
	            		totPag = Integer.valueOf(saTemp[1].trim());
            		}
            		// No pagination means a single web page.
            		if (totPag == 0)
            			totPag = 1;
            		
            		// count the events on the last real page
            		String s = oParser.obteHtmlDeUrl( sXmlPet.replace("page="+ String.valueOf(gestionaScroll.getPag()), "&page=" + String.valueOf(totPag)));            		
            		// A failed fetch of the last page is an error.
            		if (s == null)
            			return true;
            		sDocPagAct = s.split(sPaginationIni);	            		
                	int iTot = sDocPagAct[0].split(sTokEventIni).length - 1;
                	// Example: 3 web pages with 12 events on the last give 12 + 2*30 = 72 events.
                	iTotalEvents = (iTot + (totPag-1) * iEventsPerPaginaReal);
            		
                	// Converts to screen pages: with 30 events on the first page, (3-1)*(30/10) +
                	// 12/10 = 7, plus 1 for the 2 left over, giving 8.
                	totPag = (totPag-1) * ((lEvent.length - 1) / iEventsPerPag) + iTot / iEventsPerPag;                	
                	if ((iTot % iEventsPerPag) > 0)
                		totPag = totPag + 1;
                	
            	}
	        }
	        
        }
                    	 
        // When no events were found, lItems stays empty and the previous list is not rebuilt.
        if (bError || lEvent.length <= 1)
        {
        	return bError;
        }

        // This page's range inside lEvent: page 5 gives (40 % 30) + 1 = 11 up to 21, offset by one
        // because lEvent[0] is not an event.
        int mInici = (gestionaScroll.getPag() - 1) * iEventsPerPag % iEventsPerPaginaReal;

        mInici = mInici + 1;
        int mFinal = mInici + iEventsPerPag;

        // Event pages are fetched only for a page not yet stored and while events remain; the loop
        // stops at the end of the chunks or at the first error.
        if (lTotsItems.size() < (gestionaScroll.getPag() * iEventsPerPag))
        	if (lTotsItems.size() < iTotalEvents)
        		for(int i = mInici; i < mFinal; i++)
        		{
        			if (i <= (lEvent.length - 1)){
        				insereixlTotsItem(oParser, i);
        				// Progress shows the row reached within the page.
        				oPB1.setProgress(i % iEventsPerPag);
        	        	if (bError)
        	        		break;
        				}
        			else
        				break;
        		}
        
        if(!bError) {      
	        
        	// This page's start in lTotsItems: page 5 gives (2-1)*30 + 10 = 40, ending at 50 or
        	// earlier when fewer events are stored.
        	int iIniPag = ((iPagRealDemanada - 1) * iEventsPerPaginaReal) + (mInici - 1);
			int iFiPag = iIniPag + iEventsPerPag;
			if (iFiPag > lTotsItems.size())
				iFiPag = lTotsItems.size();
			// Skipped events can leave fewer loaded than the page's start, which is then clamped too.
			if (iIniPag > iFiPag)
				iIniPag = iFiPag;
			// Copied so that lItems is not a view of lTotsItems, whose tail a failed later load
			// clears.
			lItems = new ArrayList<HashMap<String, String>>(lTotsItems.subList(iIniPag, iFiPag));
			// A page that does not start at the first event gets a Less row on top.
			if (iIniPag != 0) { 
				HashMap<String, String> map = new HashMap<String,String>();
				map.put(KEY_TITOL, getApplicationContext().getString(R.string.Less));
				lItems.add(0, map);
			}			
			// Rows holding events; the padding rows below have a null title, which the click and
			// menu handlers ignore.
			int iFilesPag = iFiPag-iIniPag;

			// fill the page with empty rows
			while (iFilesPag < iEventsPerPag) {
				HashMap<String, String> map = new HashMap<String,String>();
				map.put(KEY_TITOL, null);
				lItems.add(map);
				iFilesPag = iFilesPag + 1;
				oPB1.setProgress(iFilesPag % iEventsPerPag);
			}
			// A More row appears only while events remain after this page: with 72 events, page 8
			// ends at 72 and gets none.
			if (iFiPag <= (iTotalEvents -1)) { 
				HashMap<String, String> map = new HashMap<String,String>();
				map.put(KEY_TITOL, getApplicationContext().getString(R.string.More));
				lItems.add(map);
			}
		}			
		return bError;
		
	}
	
	/**
	 * Builds the map for lEvent[mPosicio]. The id and lineup come from the list chunk; everything
	 * else comes from a second fetch of the event's own page. The map is appended to lTotsItems
	 * unless its title is 500 characters or longer. Any exception, such as a null page from the
	 * fetch, sets bError.
	 */
	private void insereixlTotsItem(HTMLParser oParser, int mPosicio) {
		
		HashMap<String, String> map = new HashMap<String,String>();

		String sEvent = lEvent[mPosicio];
		
		map.put(KEY_ID, oParser.obteValor(sEvent,sTokIdIni, sTokIdFi));
		// Festival links use /festival/ in place of /event/.
		if (map.get(KEY_ID).equals(""))
			map.put(KEY_ID, oParser.obteValor(sEvent,sTokIdIni.replace("event", "festival"), sTokIdFi));
		
		// Without an artist picture, each row takes the image found at its position in the list
		// page.
		if (sUrlFotoArtista == null)
			map.put(KEY_IMG, oParser.obteValorN(xml, sTokImgIni, "\"", mPosicio));
		else
			map.put(KEY_IMG, sUrlFotoArtista);
		String sArtistes = oParser.obteValor(sEvent, sTokMesArtistIni, sTokMesArtistFi);
		try {
	         // This local xml shadows the field: it holds the event's own page, not the list page.
	         String xml = oParser.obteHtmlDeUrl( "https://www.last.fm/event/" + map.get(KEY_ID));
	         map.put(KEY_CANCELLAT, "0");
	         if (xml.contains(sEventCancelat))
	        	 map.put(KEY_CANCELLAT, "1");
	         
	         map.put(KEY_TITOL, oParser.obteValor(xml, sTokTitolIni, sTokTitolFi));
             // An overlong title skips the event, which leaves lTotsItems shorter than the chunks
             // it came from.
             if (map.get(KEY_TITOL).length() < 500) {

            	 map.put(KEY_ARTIST, oParser.obteValor(xml, sTokArtistIni, sTokArtistFi));
	             // The headliner is put in front of a non-empty lineup that does not already name
	             // it; e.g. headliner A with lineup "B, C" gives "A, B, C".
	             map.put(KEY_MES_ARTIST, !sArtistes.equals("") && !sArtistes.contains(map.get(KEY_ARTIST)) ? map.get(KEY_ARTIST) + ", " + sArtistes : sArtistes);
	             // Stored through Utils.DataAngles2Local; preInserirEventCalendari reads the
	             // stored value back with Utils.DataLocal2Date.
	             map.put(KEY_DATAI,Utils.DataAngles2Local(oParser.obteValor(xml, sTokDataIni, sTokDataFi)));
	             map.put(KEY_VENUE, oParser.obteValor(xml, sTokVenueInici,sTokVenueFi));
	             map.put(KEY_STREET, oParser.obteValor(xml, sTokAdreInici, sTokAdreFi));
	             map.put(KEY_EVENT_DESC, oParser.obteValor(xml, sTokEventDescInici, sTokEventDescFi));
	             // City, country and postal code all end at the same closing span.
	             map.put(KEY_CITY, oParser.obteValor(xml, sTokLocalityInici, sTokAdreFi));
	             map.put(KEY_PAIS, oParser.obteValor(xml, sTokAdrCountryInici, sTokAdreFi));
	             map.put(KEY_CODI_POSTAL, oParser.obteValor(xml, sTokPostalCodeInici, sTokAdreFi));
	         
	             lTotsItems.add(map);
             }       
	         
         } catch (Exception e) {
        	 e.printStackTrace();
        	 bError = true;
         }	                	
		
	}
		
	/**
	 * Runs on the UI thread after a successful load. It binds lItems, sets the header to the
	 * search name plus a page counter, and scrolls.
	 */
	public void omplaLlista(String dir) {
		
		FilaAdapter4linies o4linies = new FilaAdapter4linies (this, lItems);
		oLV1.setAdapter(o4linies);

		final TextView oTV1 = (TextView) findViewById(R.id.TextView1);
		
		if (b.getString("ciutat") != null) {
			oTV1.setText(b.getString("ciutat"));
			oTV1.setBackgroundColor(BuscaCityActivity.colorBlau);
		}
		else if (b.getString("nomArtista") != null) {
			oTV1.setText(b.getString("nomArtista"));
			oTV1.setBackgroundColor(BuscaArtistActivity.colorVerd);
		}
		else if (b.getString("nomLocal") != null) {
			oTV1.setText(b.getString("nomLocal"));
			oTV1.setBackgroundColor(Color.RED);
		}

		// Remembered so that a failed later load can return to this page.
		iPagMostrada = gestionaScroll.getPag();
		int iP = 0;
		// Shows page 0 while the page count is unknown; otherwise the header reads e.g. "Madrid
		// 2/8".
		if (totPag != 0)
			iP = gestionaScroll.getPag();
		oTV1.setText(String.format("%s %s/%s", 
				oTV1.getText(), 
				String.valueOf(iP),
				String.valueOf(totPag)));
		
		// Going back lands on the last row; going forward past page 1 skips the Less row.
		if (dir.equals("-"))
			oLV1.setSelectionFromTop(lItems.size() - 1,0);
		else if (gestionaScroll.getPag() > 1)
			oLV1.setSelectionFromTop(1,0);
		
	}

	/**
	 * Holds the current screen page. Its scroll callbacks are empty, so pages change only through
	 * unaPaginaMes and unaPaginaMenys, called from the More and Less rows.
	 */
	private class GestionaScroll implements AbsListView.OnScrollListener {
		private int pag = 1;
		private LlistaEventsActivity pare = null;
		
		GestionaScroll(LlistaEventsActivity p){
			this.pare = p;
		}
		
		int getPag(){
			return pag;
		}
		
		/**
		 * Moves forward, capped at totPag, then loads; the page changes before the load, and the
		 * task restores it on failure.
		 */
		void unaPaginaMes(){
			this.pag++;
			if (this.pag > pare.getTotPag())
				this.pag = pare.getTotPag();
			pare.mesMenys("+");
		}
		
		/**
		 * Moves back, never below 1, and loads without fetching.
		 */
		void unaPaginaMenys(){
			this.pag--;
			if (this.pag <= 0)
				this.pag = 1;		
			pare.mesMenys("-");
		}
		
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}	
	}
	
	/**
	 * Opens another screen of this package by class name; the optional second parameter is an
	 * index into lTotsItems, sent with that event's id.
	 */
	private class canviActivityAsync extends AsyncTask<String,Void,Void> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				
				dialog = new ProgressDialog(LlistaEventsActivity.this);
				dialog.setMessage(LlistaEventsActivity.this.getString(R.string.carregant));
				dialog.setCancelable(true);
		    	dialog.show();			
			}

			@Override
			protected Void doInBackground(String... params) {
				String sClassName = params[0];
				String sPosicio = params[1];

				canviActivity(sClassName, sPosicio);
				
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);    
				
			}

			protected void canviActivity(String sClassName, String sPosicio) {
				
				Intent i = new Intent();
		        // The class name is resolved inside this app's package.
		        i.setClassName(getPackageName(), getPackageName() + "." + sClassName);
				if (sPosicio != null) {
					int iPos = Integer.parseInt(sPosicio);
					// An index past the loaded events, or an entry without an id, starts the
					// screen with no extras.
					if (iPos < lTotsItems.size()) {
						if (lTotsItems.get(iPos).containsKey(KEY_ID)) {
							i.putExtra("iPosicio", iPos);
							i.putExtra("idEvent", lTotsItems.get(iPos).get(KEY_ID).trim());
							
						}
					}
				}
				startActivity(i);	
				
			}	
			
	}
	
	
	/**
	 * Padding rows (null title) do nothing, More and Less change page, and any other row opens
	 * DetallActivity with its lTotsItems index.
	 */
	private class GestionaClickItem implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View vista, int mPosicio, long mId) {

			
			String idArxiu = getPosicioReal(mPosicio);
		
			if (lItems.get(mPosicio).get("title") != null) {
				if (lItems.get(mPosicio).get("title").equals(getString(R.string.More)))
					gestionaScroll.unaPaginaMes();
				else if (lItems.get(mPosicio).get("title").equals(getString(R.string.Less)))
					gestionaScroll.unaPaginaMenys();
				else 
				
				try {
					new canviActivityAsync().execute("DetallActivity", idArxiu);										
						} catch (Exception e) {
							e.printStackTrace();
							}								
			}			
		}
	}

	/**
	 * Turns a row position into an index in lTotsItems: it drops the Less header, then adds the
	 * rows of earlier pages. Example: on page 2 with Less on top, row 3 gives 2 + 10 = 12.
	 */
	private String getPosicioReal(int mPosicio) {
		if (mPosicio > 0 && getString(R.string.Less).equals(this.lItems.get(0).get("title")))
			if (!getString(R.string.More).equals(this.lItems.get(mPosicio).get("title")))
				mPosicio =  mPosicio - 1;
	
		String idArxiu =  Integer.toString(mPosicio + ((gestionaScroll.getPag() - 1) * iEventsPerPag));
		return idArxiu;
	}
	
    /**
     * Offers the menu only on event rows, never on More, Less, empty or padding rows; the calendar
     * entry is removed when teCalendari reports no calendar.
     */
    @Override
	public void onCreateContextMenu(ContextMenu oMenu, View v, ContextMenu.ContextMenuInfo oMenuInfo) {
		super.onCreateContextMenu(oMenu, v, oMenuInfo);
				
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) oMenuInfo;
		if (this.lItems.get(info.position).get("title") != null)
			if (!this.lItems.get(info.position).get("title").equals(getString(R.string.More))
			   && !this.lItems.get(info.position).get("title").equals(getString(R.string.Less))
			   && !this.lItems.get(info.position).get("title").equals("")
			   && this.lItems.get(info.position).get("title") != null) {
			
				oMenu.setHeaderTitle(this.lItems.get(info.position).get("title"));
				MenuInflater inflater = getMenuInflater();        	
				inflater.inflate(R.menu.ctx_esdeveniments, oMenu); 
						
				if (!bTeCal) {
					
					oMenu.removeItem(R.id.ctxEvent1);
				
				}
				
			}
	}
		    
    /**
     * ctxEvent1 adds the row's event to the calendar and reports the item handled. ctxEvent2 opens
     * the detail screen but leaves bExecuted false, so super's result is returned for it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem oItem) {
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) oItem.getMenuInfo();
    	boolean bExecuted = false;
    	switch (oItem.getItemId()) {
    	
    	  case R.id.ctxEvent1:
    		if (bTeCal)
    			LlistaEventsActivity.preInserirEventCalendari(lItems.get(info.position),LlistaEventsActivity.this);
    		bExecuted = true;
            break;
            
    	  case R.id.ctxEvent2: 
    		  
    		String idArxiu = getPosicioReal(info.position);
    			
			try {
				new canviActivityAsync().execute("DetallActivity", idArxiu);										
					 } catch (Exception e) {
						}					
    		
    		break;
    	  
          default:
        	  break;
            
        }
    	
        if (bExecuted == true) {
			return bExecuted;
		} else {
			return super.onContextItemSelected(oItem);
		}
        
    }	
	
    /**
     * Opens the calendar app's edit screen for a new event filled from one event map. The map has
     * to hold date, venue, street, city and country values, since each is read without a null
     * check.
     */
    protected static void preInserirEventCalendari(HashMap<String,String> hMapEvent, Activity oA) {
			
		Intent oI = new Intent(Intent.ACTION_EDIT);		
		oI.setType("vnd.android.cursor.item/event");

        long longTimeI = Utils.DataLocal2Date(hMapEvent.get(KEY_DATAI)).getTime();
        // begins 10 hours and ends 11 hours after the start date
        oI.putExtra(EV_DTSTART, longTimeI + 36000000L);
        oI.putExtra(EV_DTEND, longTimeI + 39600000L);
		
		oI.putExtra(EV_TITLE, hMapEvent.get(KEY_TITOL));
        oI.putExtra(EV_DESCRIPTION, hMapEvent.get(KEY_ARTIST));

        // Joins the non-empty parts as "Venue. Street, City, Country"; the location extra is left
        // out when all of them are empty.
        String sLloc = "";
        if (!hMapEvent.get(KEY_VENUE).equals(""))
        	sLloc = hMapEvent.get(KEY_VENUE);
        if (!hMapEvent.get(KEY_STREET).equals(""))
        	sLloc = sLloc + ". " + hMapEvent.get(KEY_STREET);
        if (!hMapEvent.get(KEY_CITY).equals(""))
        	sLloc = sLloc + ", " + hMapEvent.get(KEY_CITY);
        if (!hMapEvent.get(KEY_PAIS).equals(""))
        	sLloc = sLloc + ", " + hMapEvent.get(KEY_PAIS);
        if (!sLloc.equals(""))
        	oI.putExtra(EV_LOCATION, sLloc);
        
        oI.putExtra(EV_ALL_DAY, false);
        oI.putExtra(EV_HAS_ALARM, true);
        oA.startActivity(oI);
		
	}
		
	/**
	 * Always reports a calendar, so the calendar menu entry is never removed.
	 */
	protected static boolean teCalendari(Activity oA) {

		
		return true;
	}
		
	
	/**
	 * Loads one screen page: it blocks touches and shows a dialog, runs obteLlistaHtml in the
	 * background, then shows the page or undoes the load.
	 */
	private class MesMenysAsync extends AsyncTask<String,Void,Void> {

		// What was shown and loaded before this load, put back when it fails.
		private final ArrayList<HashMap<String, String>> lItemsMostrats = lItems;
		private final int iItemsCarregats = lTotsItems.size();
		private final int iPagRealsAbans = iPagRealCarregades;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Reset so that an error from an earlier load does not carry over.
			bError = false;
			
			dialog = new ProgressDialog(LlistaEventsActivity.this);
			dialog.setMessage(LlistaEventsActivity.this.getString(R.string.carregant));
			dialog.setCancelable(true);
	    	dialog.show();
			
	    	// Touches stay blocked while the worker uses the shared state, so no other page change
	    	// can start.
	    	LlistaEventsActivity.this.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			
		}

		@Override
		protected Void doInBackground(String... params) {
			String sDir = params[0];
			
			dir = sDir;
			bError = obteLlistaHtml(b);			
				
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

	    	LlistaEventsActivity.this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

			if (!bError)				
				omplaLlista(dir);			
			
			 if(dialog!=null)
				 {
					 dialog.dismiss();
					 dialog=null;
				 }
			 if(bError) {
				 lItems = lItemsMostrats;
				 // Removes only the events added by this load, so a partly loaded page is fetched
				 // again next time.
				 lTotsItems.subList(iItemsCarregats, lTotsItems.size()).clear();
				 iPagRealCarregades = iPagRealsAbans;
				 gestionaScroll.pag = iPagMostrada;
				 Toast.makeText(getApplicationContext(), R.string.error_connexio, Toast.LENGTH_LONG ).show();
			 }
		}
		
		
	}

	/**
	 * The options menu offers only the about screen.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater oMI = getMenuInflater();
		oMI.inflate(R.menu.activity_llista_per_city, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId())	{					
			case R.id.menu_settings:
				MainActivity.mostraAbout(getApplicationContext(),0);
				return true;
				
			default:
				return super.onOptionsItemSelected(item);
		}		

	}	

}
