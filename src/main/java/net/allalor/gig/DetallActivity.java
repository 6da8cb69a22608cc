/*
 * Shows one event chosen by its list position, with a spinner that switches between the event
 * picture, an HTML page of artist bios with YouTube links, and a map of the venue. onCreate reads
 * the position from the intent extras, and omplaControlsHTML builds the three spinner labels and
 * then starts OmplaControlsHTMLAsync. In the background, obteLlistaHTML fetches last.fm wiki pages
 * and geocodes the street through Nominatim, writing sHtml, sUrlBase and mapCenter. onPostExecute
 * then reads those fields on the UI thread to fill the views, or shows an error toast and closes
 * the screen.
 */
package net.allalor.gig;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.allalor.xml.HTMLParser;
import net.allalor.xml.ImageLoader;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.CustomZoomButtonsController;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay;

public class DetallActivity extends Activity {

	/**
	 * CAP_HTML opens a paragraph that PEU_HTML closes, so sHtml begins inside that paragraph and
	 * closes it itself after the headliner's YouTube row.
	 */
	protected static final String CAP_HTML = "<html><head><style type=\"text/css\">body {background-color:black; color:lightgrey;} p {text-align: justify;} a,a:hover,a:visited {text-decoration: none;} a {color:tan;} .taula {width:100%; border-spacing:0;} .titol {font-size:16pt; background-color:grey; color:black} .titolDreta {text-align:right; background-color:grey;}</style></head><body><p>";
	protected static final String PEU_HTML = "</p></body></html>";
	/**
	 * These markers surround the bio block of a last.fm wiki page and are handed to obteValorHTML.
	 */
	protected static final String sTokBioIni = "<div class=\"wiki-content\" itemprop=\"description\">";
	protected static final String sTokBioFi = "</div>";
	/**
	 * These markers find the lat and lon attributes in the Nominatim XML reply, with the closing
	 * single quote as the end marker.
	 */
	private static final String sTokLatIni = " lat='";
	private static final String sTokLngIni = " lon='";
	private static final String sTokLatFi = "'";
	private static final String sTokLngFi = "'";
	protected static final String TAULA_YOUTUBE = "<a href=\"@UrlYoutube\"><table class=\"taula\"><tr><td  class=\"titol\">@Artista</td><td class=\"titolDreta\"><img style=\"height:26px\" src=\"https://www.youtube.com/favicon.ico\" /></td></tr></table></a>";
	static final String KEY_PAIS = "country";

    static final String sUrlGeo = " https://nominatim.openstreetmap.org/search?";
    static final String sUrlYoutube = "http://www.youtube.com/results?search_query=@Artista";
    static final String sUrlParam = "street=@Street&city=@City&country=@Country&format=xml";
	/**
	 * The dialog is created in onPreExecute and dismissed in onPostExecute; because it is static,
	 * all instances share it.
	 */
	public static ProgressDialog dialog;
	private String sUrlBase;
	Bundle b = null;
	private ImageView imageview1 = null;
	private WebView webView1 = null;
	private MapView mapView = null;
	private TextView textView3 = null;
	private MapController mapController = null;
	/**
	 * mapCenter stays null unless both coordinates were found, and onPostExecute builds the map
	 * only when it is set, so mapView and mapController can be null.
	 */
	private GeoPoint mapCenter = null;
	/**
	 * bError is written by the background task, or set when starting the task throws, and read in
	 * onPostExecute; true closes the screen with a toast.
	 */
	private boolean bError = false;
	/**
	 * The spinner labels are held in order as picture, artist(s) and venue, and
	 * GestionaSelectedItem relies on these positions.
	 */
	private List<String> list = new ArrayList<String>();
	private String sHtml = "";
	private HashMap<String, String> oEvent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This closes the list screen's progress dialog if one was created.
		if (LlistaEventsActivity.dialog != null) {
			LlistaEventsActivity.dialog.dismiss();
		}
		setContentView(R.layout.activity_detall);

		//Si no teim calendari amagarem el botó d'afegir event al calendari.
		ImageButton imageButton1 = (ImageButton) findViewById(R.id.imageButton1);
		if (!LlistaEventsActivity.teCalendari(this)) {
        	imageButton1.setVisibility(View.GONE);
		}
		// The extras must carry iPosicio, an index into LlistaEventsActivity.lTotsItems; with no
		// extras nothing is loaded.
		b = getIntent().getExtras();
		imageview1 = (ImageView) findViewById(R.id.imageView1);
		textView3 = (TextView) findViewById(R.id.TextView3);
		webView1 = (WebView) findViewById(R.id.webView1);
		
		if (b != null) {
			omplaControlsHTML();
		}

	}

	// Quan l'usuari prem el botó d'afegir l'event al calendari
	public void imageButton1OnClick(View v) {
		LlistaEventsActivity.preInserirEventCalendari(oEvent, this);
	}

	private void omplaControlsHTML() {
        int i = b.getInt("iPosicio");

		// oEvent is the shared map itself, so the calendar button and the background task read the
		// same entries.
		oEvent = LlistaEventsActivity.lTotsItems.get(i);

        sHtml = oEvent.get("eventDesc");

        list.add(oEvent.get("title") + " (" + getString(R.string.Foto) + ")");
		// Mesheadliner must be present, since a null value would throw here; when it is empty,
		// only the headliner becomes the second label.
		if (oEvent.get("Mesheadliner").equals("")) {
			list.add(oEvent.get("headliner"));
		} else {
			list.add(oEvent.get("Mesheadliner"));
		}
        list.add(oEvent.get("name"));

		// executam en background
		try {
			// The views are filled only in onPostExecute, so nothing here may read sHtml or
			// mapCenter yet.
			OmplaControlsHTMLAsync updateTask = new OmplaControlsHTMLAsync();
			updateTask.execute();
		} catch (Exception e) {
			e.printStackTrace();
			bError = true;
		}

	}

    /**
     * Returns true on failure. A failed fetch, any exception, or a bad coordinate parse leaves the
     * result true. When Mesheadliner is not empty, the finally block replaces the result with the
     * one from obteArtistes.
     */
    private boolean obteLlistaHTML() {
        HTMLParser oParser = new HTMLParser();
        String sResultat = "";
        boolean bErrorLectura = true;

        try {
			String sUrlArtista = "https://www.last.fm/music/" + URLEncoder.encode(oEvent.get("headliner"), "UTF-8") + "/+wiki/";
			sUrlBase = "https://www.last.fm";

			String sArtistaDesc = oParser.obteHtmlDeUrl(sUrlArtista);
			// A null page means the fetch failed, so nothing is appended and the result stays
			// true.
			if (sArtistaDesc != null) {
				sResultat = oParser.obteValorHTML(sArtistaDesc, sTokBioIni, sTokBioFi);

				if (sResultat.equals("")) {
					sResultat = getString(R.string.noInformacioArtista).replace("@Artist", TextUtils.htmlEncode(oEvent.get("headliner")));
				}

				//Afegim al tot les dades que carregarem de youtube (videos) quan l'usuari faci click. Primer afegim al html el link de youtube.
				String sUrlYoutubeArtista = sUrlYoutube.replace("@Artista", URLEncoder.encode(oEvent.get("headliner")));
				String sHtmlYoutube = TAULA_YOUTUBE.replace("@Artista", TextUtils.htmlEncode(oEvent.get("headliner"))).replace("@UrlYoutube", sUrlYoutubeArtista);
				sHtml += sHtmlYoutube + "</p>" + sResultat;

				//Si no sabem el carrer no cercam la ubicació.
				if (!oEvent.get("street").equals("")) {
					// Commas are removed from the street before it is encoded.
					String sFitxerGeoXML = oParser.obteHtmlDeUrl(sUrlGeo + sUrlParam
							.replace("@Street", URLEncoder.encode(oEvent.get("street").replace(",", ""), "UTF-8"))
							.replace("@Postalcode", oEvent.get("codiPostal"))
							.replace("@City", URLEncoder.encode(oEvent.get("city"), "UTF-8"))
							.replace("@Country", URLEncoder.encode(oEvent.get("pais"), "UTF-8")));
					String sLat = oParser.obteValor(sFitxerGeoXML, sTokLatIni, sTokLatFi);
					String sLng = oParser.obteValor(sFitxerGeoXML, sTokLngIni, sTokLngFi);

					// If either coordinate is missing, mapCenter stays null and choosing the venue
					// entry shows textView3 instead of a map.
					if (!sLat.equals("") && !sLng.equals("")) {
						// Posició de l'event al mapa
						mapCenter = new GeoPoint(Float.parseFloat(sLat), Float.parseFloat(sLng));
					}
				}
				// This point is reached only if every step above ran without an exception.
				bErrorLectura = false;
			}
        } catch (Exception e) {
			// l'error queda indicat pel valor de retorn
		} finally {
			// This runs even after an exception, so the other artists are still fetched and
			// appended.
			if (!oEvent.get("Mesheadliner").equals("")) {
				bErrorLectura = obteArtistes(oParser, oEvent.get("Mesheadliner"));
			}
		}

		return bErrorLectura;
    }

	/**
	 * Returns true if any artist page could not be fetched, and keeps going with the rest. The
	 * list is split on ", " exactly. Indexes 0 to 10 are shown, skipping the headliner. At index
	 * 11 a single row counts the ones not shown, so 15 artists gives "4".
	 */
	private boolean obteArtistes(HTMLParser oParser, String sArtistes) {
		String[] aArtistes = sArtistes.split(", ");

		try {
			boolean bReturn = false;
			for (int i = 0; i < aArtistes.length; i++) {
				//Limitam el nombre d'artistes mostrats; la resta només es compten
				if (i > 10) {
					sHtml += "</p><p><table class=\"taula\"><tr><td class=\"titol\">" + getString(R.string.iAltres).replace("@c", String.valueOf(aArtistes.length - i)) + "</td></tr></table>";
					break;
				}
				//El cap de cartell ja s'ha mostrat
				if (oEvent.get("headliner").equals(aArtistes[i]))
					continue;

				String sUrlArtistaBase = "https://www.last.fm/music/" + URLEncoder.encode(aArtistes[i], "UTF-8") +
						"/+wiki/";

				String sArtistaDesc = oParser.obteHtmlDeUrl(sUrlArtistaBase);
				if (sArtistaDesc == null) {
					bReturn = true;
					continue;
				}
				// modificam el html per mostrar-lo mitjançant el webbrowser
				String sCapcalera = oParser.obteValorHTML(sArtistaDesc, sTokBioIni, sTokBioFi);

				if (sCapcalera.equals("")) {
					sCapcalera = getString(R.string.noInformacioArtista).replace("@Artist", TextUtils.htmlEncode(aArtistes[i]));
				}

				//Afegim al tot les dades que carregarem de youtube (videos) quan l'usuari faci click. Primer afegim al html el link de youtube.
				String sUrlYoutubeArtista = sUrlYoutube.replace("@Artista", URLEncoder.encode(aArtistes[i]));
				String sHtmlYoutube = TAULA_YOUTUBE.replace("@Artista", TextUtils.htmlEncode(aArtistes[i])).replace("@UrlYoutube", sUrlYoutubeArtista);
				// Unlike the headliner block, no closing paragraph tag separates this YouTube row
				// from the bio.
				sHtml += sHtmlYoutube + sCapcalera;
			}

			return bReturn;
		} catch	(UnsupportedEncodingException ex) {
			// An encoding failure discards all the HTML built so far, including the event
			// description and the headliner's part.
			sHtml = "";
			return true;
		}
	}

    /**
     * Runs on the UI thread after a successful fetch: it binds the spinner labels, shows the date
     * and street, loads the page and starts the picture download.
     */
    private void omplaLlistaHTML() {

		Spinner spinner1 = (Spinner) findViewById(R.id.spinner1);

		spinner1.setOnItemSelectedListener(new GestionaSelectedItem());

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);

		dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner1.setAdapter(dataAdapter);
		TextView textViewData = ((TextView) findViewById(R.id.TextView1));
        textViewData.setText(oEvent.get("startDate"));
		TextView textViewStreet = ((TextView) findViewById(R.id.TextView2));
        textViewStreet.setText(oEvent.get("street"));
		WebSettings websettings = webView1.getSettings();
		websettings.setDefaultTextEncodingName("utf-8");
		websettings.setSupportZoom(true);
		websettings.setBuiltInZoomControls(true);

		// An empty page falls back to the no-information message for list.get(1), which is the
		// headliner label or the full line-up label.
		if (sHtml.equals(""))
			sHtml = getString(R.string.noInformacioArtista).replace("@Artist", TextUtils.htmlEncode(list.get(1)));

		// The base URL lets relative links and images in the fetched last.fm bios resolve against
		// that site.
		webView1.loadDataWithBaseURL(sUrlBase,
				CAP_HTML + sHtml + PEU_HTML, "text/html", "utf-8", null);

        // The image entry must be non-null; the replace swaps the /avatar70s/ path segment for
        // /avatar300s/ and leaves other URLs unchanged.
        if (!oEvent.get("image").equals("")) {
            ImageLoader oImage = new ImageLoader(getApplicationContext());
            oImage.DisplayImage(oEvent.get("image").replace("/avatar70s/", "/avatar300s/"), imageview1);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_detall, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            MainActivity.mostraAbout(getApplicationContext(), 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
	}

	/**
	 * Spinner positions map to views as 0 for the picture, 1 for the web page and 2 for the map.
	 * textView3 is hidden on every selection and shown only for position 2 when no map was built.
	 */
	private class GestionaSelectedItem implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			textView3.setVisibility(View.GONE);
			//Segons el text seleccionat, mostrarem una informació o una altra
			if (position == 0) {
				if (imageview1 != null)
					imageview1.setVisibility(View.VISIBLE);
				if (webView1 != null)
					webView1.setVisibility(View.GONE);
				if (mapView != null)
					mapView.setVisibility(View.GONE);
			} else if (position == 1) {
				if (imageview1 != null)
					imageview1.setVisibility(View.GONE);
				if (webView1 != null)
					webView1.setVisibility(View.VISIBLE);
				if (mapView != null)
					mapView.setVisibility(View.GONE);
			} else if (position == 2) {
				if (imageview1 != null)
					imageview1.setVisibility(View.GONE);
				if (webView1 != null)
					webView1.setVisibility(View.GONE);
				if (mapView != null) {
					mapView.setVisibility(View.VISIBLE);
					// The map is recentered on every selection, so a panned map returns to the
					// venue.
					mapController.setCenter(mapCenter);
					mapView.invalidate();
				} else
					textView3.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}

	/**
	 * Shows a cancelable progress dialog, runs obteLlistaHTML off the UI thread, then either fills
	 * the views and builds the map, or closes the screen.
	 */
	public class OmplaControlsHTMLAsync extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// Creo un progressdialog de manera que a partir d'aqui salta un
			// diàleg que bloqueja la pantalla:
			dialog = new ProgressDialog(DetallActivity.this);
			dialog.setMessage(getString(R.string.carregant));
			dialog.setCancelable(true);
			dialog.show();
		}

		@Override
		protected Void doInBackground(Void... none) {
				bError = obteLlistaHTML();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void params) {
			if (!bError) {
				omplaLlistaHTML();

				if (mapCenter != null) {
					mapView = (MapView) findViewById(R.id.mapView1);
					mapController = (MapController) mapView.getController();

					// The osmdroid user agent is set before any tile source is chosen.
					Configuration.getInstance().setUserAgentValue("net.allalor.gig");

					// marcador a la posició de l'event
					SimpleLocationOverlay myLocationOverlay = new SimpleLocationOverlay(
							((BitmapDrawable) getResources().getDrawable(R.drawable.marker_default)).getBitmap());
					myLocationOverlay.setLocation(mapCenter);
					mapView.getOverlays().add(myLocationOverlay);

					mapView.setVisibility(View.VISIBLE);
					mapView.getZoomController().setVisibility(CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT);
					mapView.setMultiTouchControls(true);

					mapView.setTileSource(TileSourceFactory.MAPNIK);
					mapController.setZoom(16);
				}
			} else {
				if (bError) {
					// mostram error i finalitzam la pantalla
					Toast.makeText(getApplicationContext(),
							R.string.error_connexio, Toast.LENGTH_LONG).show();
					finish();
				}
			}
			// Dismissal runs on both branches, after finish() in the error case, and any exception
			// it throws is ignored.
			try {
				dialog.dismiss();
			} catch (Exception ex) {

			}
		}
	}

	// alliberam les imatges i les vistes del mapa
	@Override
	protected void onDestroy() {
		if (imageview1 != null)
			imageview1.setImageBitmap(null);
		if (mapView != null) {
            // The drawing cache bitmap is recycled only when one was built.
            if (mapView.getDrawingCache() != null)
                mapView.getDrawingCache().recycle();
			mapView.destroyDrawingCache();

			mapView.removeAllViews();
		}

		super.onDestroy();
	}

	@Override
	public void finish() {
	    // Every view is detached from the window before the activity finishes.
	    ViewGroup view = (ViewGroup) getWindow().getDecorView();
	    view.removeAllViews();
	    super.finish();
	}
}
