/*
 * Searches artists or venues by the text typed in the search box, lists the results, and lets the
 * user open, save, browse and delete favourites. The "Tipus" extra ("artists" or "venue") picks
 * the colour, search URL, JSON keys and favourite domain used at every step. A search runs
 * MesMenysAsync: its background step calls obteLlista, which fetches and parses JSON into
 * lItems, and its UI step calls omplaLlista to rebind the list and the page counter. The
 * favourites button fills lItems from Preferit rows instead. Tapping a row starts
 * LlistaEventsActivity with that row's name and id, and a long press adds or deletes a favourite.
 * lItems, KEY_ID, bPreferits and the static dialog are shared by all these paths.
 */
package net.allalor.gig;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import net.allalor.db.SQLHelper;
import net.allalor.model.Preferit;
import net.allalor.xml.JSONParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuscaArtistActivity extends Activity {

    /**
     * GestionaScroll reads this to decide whether any paging is possible.
     */
    public int getTotPag() {
        return totPag;
    }
    static String sURLArtist = "http://musicbrainz.org/ws/2/artist/?query=%22@Name%22&limit=50&offset=0&fmt=json";
    /**
     * Appends the method and the searched venue to MainActivity.sURL. Being static, it is read
     * once, when this class is initialised.
     */
    static String sURLVenue = (MainActivity.sURL + "&method=venue.search&venue=@Name");
    static final Integer ITEMS_PER_PAG = 15;
    static final String KEY_RESULTS = "results";
    static final String KEY_ITEM_ARTIST = "artists";
    static final String KEY_ITEM_VENUE = "venue";
    /**
     * KEY_MBID and KEY_ID_VENUE are both "id". KEY_ID is set to one of them before rows are built
     * or read.
     */
    static final String KEY_MBID = "id";
    static final String KEY_ID_VENUE = "id";
    static final String KEY_NAME = "name";
    static final String KEY_IMG = "image";
    public static int colorVerd = Color.rgb(0x22, 0x8B, 0x22);
    private FilaAdapter1Linia adapter = null;
    private int colorActual = colorVerd;
    private int totPag;

    public boolean isPreferits() {
        return bPreferits;
    }

    private String sURL = "";
    /**
     * Each map holds a display name under KEY_NAME and an id under KEY_ID. This is the adapter's
     * backing list, and the click and context menu handlers index it by list position, so it must
     * match the rows on screen.
     */
    private ArrayList<HashMap<String, String>> lItems = new ArrayList<HashMap<String, String>>();
    private GestionaScroll gestionaScroll = null;
    /**
     * Static, and shared by MesMenysAsync, the item click handler and GestionaScroll. It stays
     * null until a search or a row tap creates it.
     */
    public static ProgressDialog dialog = null;
    private AutoCompleteTextView oATV1 = null;
    private ImageButton oIB0 = null;
    private ImageButton oIB1 = null;
    /**
     * Last encoded query. obteLlista compares it with sATV1En to tell whether the user typed a new
     * query.
     */
    private String sATV1 = "";
    private String sATV1En = "";
    private String tipus = "";
    private String KEY_ITEM = "";
    private String KEY_ID = "";
    /**
     * Written from obteLlista's result on the background thread, and read in onPostExecute on the
     * UI thread.
     */
    private boolean bError = false;
    /**
     * True while favourites are shown. It chooses which context menu entry is kept and what the
     * page counter reads.
     */
    private boolean bPreferits = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_busca_artist);
        // Destrueix el dialeg de l'activitat anterior
        if (MainActivity.dialog != null) {
            MainActivity.dialog.dismiss();
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without extras, tipus stays empty: the screen keeps the green artist colour, and
            // searches match neither branch in obteLlista, so the list comes back empty.
            tipus = extras.getString("Tipus");
        }

        Window window = this.getWindow();
        View titleBar = window.findViewById(android.R.id.title);
        // The title bar is coloured by setting the background of the platform title view's parent.
        View parent = (View) titleBar.getParent();
        if (tipus.equals("venue")) {
            setTitle(R.string.title_activity_busca_venue);
            colorActual = Color.RED;
        }
        parent.setBackgroundColor(colorActual);
        oIB0 = (ImageButton) findViewById(R.id.imageButton0);
        oIB0.setColorFilter(colorActual);
        oIB1 = (ImageButton) findViewById(R.id.imageButton1);
        oIB1.setColorFilter(colorActual);
        // Holds the current page that omplaLlista and obteLlista read, so it must exist before any
        // search runs.
        gestionaScroll = new GestionaScroll(this);
        ListView listView1 = (ListView) findViewById(R.id.listView1);
        listView1.setOnScrollListener(gestionaScroll);
        listView1.setOnItemClickListener(new GestionaClickItem());
        registerForContextMenu(listView1);
        oATV1 = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
        oATV1.setOnKeyListener(new gestionaTeclaATV1());
        oATV1.setOnClickListener(new gestionaClickATV1());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        menu.setHeaderTitle(lItems.get(info.position).get(KEY_NAME));
        MenuInflater inflater = getMenuInflater();
        // Only one of the two entries survives. The favourites view offers delete (ctxEvent2), and
        // search results offer add (ctxEvent1).
        inflater.inflate(R.menu.ctx_city, menu);
        if (bPreferits) {
            menu.removeItem(R.id.ctxEvent1);
        } else {
            menu.removeItem(R.id.ctxEvent2);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Preferit oPreferit = new Preferit(new SQLHelper(this));
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        if (tipus.equals("artists")) {
            KEY_ID = KEY_MBID;
        } else if (tipus.equals("venue")) {
            KEY_ID = KEY_ID_VENUE;
        }
        String sDom = "";
        String sClau = "";
        String sValor = "";
        // Any tipus other than "artists" falls back to the venue domain.
        if (tipus.equals("artists")) {
            sDom = SQLHelper.DOM_ARTIST;
        } else {
            sDom = SQLHelper.DOM_VENUE;
        }
        switch (item.getItemId()) {
            case R.id.ctxEvent1:
                // The row's name is stored as Valor and its id as Clau, under the domain chosen
                // above.
                sValor = lItems.get(info.position).get(KEY_NAME);
                sClau = lItems.get(info.position).get(KEY_ID);
                oPreferit.setDomini(sDom);
                oPreferit.setClau(sClau);
                oPreferit.setValor(sValor);
                oPreferit.desa();
                // The @Nom placeholder in the message is replaced with the saved name.
                Toast toast = Toast.makeText(this, getString(R.string.preferit_afegit).replace("@Nom", oPreferit.getValor()), Toast.LENGTH_LONG);
                toast.show();
                break;
            case R.id.ctxEvent2:
                oPreferit.setDomini(sDom);
                oPreferit.setClau(lItems.get(info.position).get(KEY_ID));
                // The stored record is loaded by domain and key before esborra runs. Clicking the
                // favourites button afterwards reloads the list without the deleted row.
                oPreferit.obtePerDominiClau();
                oPreferit.esborra();
                oIB0.performClick();
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    // A partir d'aquí gestionem els events que relacionen el layout amb la
    // classe.
    public void imageButton0OnClick(View v) {
        if (this.oATV1 != null) {
            oATV1.setText("");
        }
        BuscaCityActivity.hideSoftKeyboard(oATV1);
        // The previous results are dropped, so the list shows only favourites.
        lItems.clear();
        Preferit oPreferit = new Preferit(new SQLHelper(this));
        if (tipus.equals("artists")) {
            oPreferit.setDomini(SQLHelper.DOM_ARTIST);
        } else {
            oPreferit.setDomini(SQLHelper.DOM_VENUE);
        }
        List<Preferit> lPreferits = oPreferit.obteTots();
        if (tipus.equals("artists")) {
            KEY_ID = KEY_MBID;
        } else if (tipus.equals("venue")) {
            KEY_ID = KEY_ID_VENUE;
        }
        // Each favourite becomes a row with its Valor as the name, its Clau as the id, and an
        // empty image.
        for (Preferit oPref : lPreferits) {
            HashMap<String, String> dadesPreferit = new HashMap<String, String>();
            dadesPreferit.put(KEY_NAME, oPref.getValor());
            dadesPreferit.put(KEY_ID, oPref.getClau());
            dadesPreferit.put("image", "");
            lItems.add(dadesPreferit);
        }
        // Set before omplaLlista, so the counter shows the favourites label instead of a page
        // number.
        bPreferits = true;
        omplaLlista("+");
    }

    public void imageButton1OnClick(View v) {
        // An empty search box starts no request.
        if (!oATV1.getText().toString().equals("")) {
            BuscaCityActivity.hideSoftKeyboard(oATV1);
            mesMenys("+");
            // Setting this after execute is enough, because omplaLlista runs from onPostExecute on
            // the UI thread after this handler returns.
            bPreferits = false;
        }
    }

    public void mesMenys(String sDir) {
        try {
            // If starting the task throws, bError is set and nothing is fetched.
            new MesMenysAsync().execute(sDir);
        } catch (Exception e) {
            e.printStackTrace();
            bError = true;
        }
    }

    /**
     * Omple la lista d'artistes/llocs.
     *
     * @param sDir "+" si es una paginació endavant o "-" si es endarrere.
     */
    private void omplaLlista(String sDir) {
        TextView tv = (TextView) findViewById(R.id.TextView1);
        tv.setBackgroundColor(colorActual);
        // With totPag at 0 the page stays 0 and the counter reads "0/0", which is turned into
        // "1/1" below. With totPag 4 on page 2 it reads "2/4".
        int iTPag = 0;
        if (totPag != 0) {
            iTPag = gestionaScroll.getPag();
        }
        tv.setText(
                bPreferits ?
                        getString(R.string.preferits) :
                        String.valueOf(iTPag) + "/" + String.valueOf(totPag)
        );
        if (tv.getText().toString().equals("0/0")) {
            tv.setText("1/1");
        }
        // A new adapter is built each time over the same lItems list.
        adapter = new FilaAdapter1Linia(this, lItems);
        ListView lv1 = (ListView) findViewById(R.id.listView1);
        lv1.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        lv1.setVisibility(View.VISIBLE);
        // Moving back jumps to the last row. Moving forward past page 1 starts at row 1.
        if (sDir == "-") {
            lv1.setSelectionFromTop(lItems.size() - 1, 0);
        } else {
            if (gestionaScroll.getPag() > 1) {
                lv1.setSelectionFromTop(1, 0);
            }
        }
    }

    private boolean obteLlista() {
        // Runs on the background thread from doInBackground, so it fills a new list and leaves the
        // one on screen alone.
        lItems = new ArrayList<HashMap<String, String>>();
        try {
            // UTF-8 form encoding; for example, "Daft Punk" becomes "Daft+Punk".
            sATV1En = URLEncoder.encode(oATV1.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            sATV1En = "";
        }
        // New text resets paging to page 1. Repeating the same text keeps the current page.
        if (!sATV1.equals(sATV1En)) {
            sATV1 = sATV1En;
            gestionaScroll.setPag(1);
        }
        // Becomes true only when the fetch returned nothing. An unknown tipus leaves it false and
        // the list empty.
        boolean bFi = false;
        if (tipus.equals("artists")) {
            sURL = sURLArtist;
            KEY_ITEM = KEY_ITEM_ARTIST;
            KEY_ID = KEY_MBID;
            bFi = obteArtistesJson();
        } else if (tipus.equals("venue")) {
            KEY_ITEM = KEY_ITEM_VENUE;
            KEY_ID = KEY_ID_VENUE;
            sURL = sURLVenue;
            bFi = obteArtistesJson();
        }
        return bFi;
    }

    private boolean obteArtistesJson() {
        JSONParser oJP = new JSONParser();
        String url = sURL.replace("@Name", sATV1);
        JSONObject json = oJP.getJSONFromUrl(url);
        JSONArray oAr_JArr;
        // A null response returns true, which MesMenysAsync treats as an error and reports with
        // the connection error toast.
        if (json == null) {
            return true;
        } else {
            try {
                oAr_JArr = json.getJSONArray(KEY_ITEM);
            } catch (JSONException e) {
                // A response without the expected array adds no rows but still returns false, so
                // an empty list is shown with no error.
                oAr_JArr = null;
            }
            if (oAr_JArr != null) {
                List<HashMap<String, String>> aux = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < oAr_JArr.length(); i++) {
                    HashMap<String, String> mapAux = new HashMap<String, String>();
                    HashMap<String, String> map = new HashMap<String, String>();
                    try {
                        JSONObject e = oAr_JArr.getJSONObject(i);
                        // Duplicate names are skipped whatever their case. aux holds one-entry
                        // maps of the lowercased name, and contains compares maps by value. If
                        // "Muse" comes first, a later "MUSE" gives {id=muse} again and is dropped.
                        mapAux.put(KEY_ID, e.getString(KEY_NAME).toLowerCase());
                        if (!aux.contains(mapAux)) {
                            aux.add(mapAux);
                            // Only the id and name are kept, with no image entry. An item missing
                            // either field throws and is skipped by the empty catch.
                            map.put(KEY_ID, e.getString(KEY_ID));
                            map.put(KEY_NAME, e.getString(KEY_NAME));
                            lItems.add(map);
                        }
                    } catch (JSONException e) {
                    }
                }
            }
        }
        return false;
    }

    private boolean obteArtistesJsonVell() {
        boolean bFi = false;
        JSONParser oJP = new JSONParser();
        JSONObject json;
        String url = sURL.replace("@Name", sATV1);
        json = oJP.getJSONFromUrl(url, "UTF-8");
        JSONObject oArPob;
        JSONArray oAr_JArr;
        if (json == null) {
            bFi = true;
        } else {
            try {
                oArPob = json.getJSONObject(KEY_RESULTS);
                oAr_JArr = oArPob.getJSONObject(KEY_ITEM + "matches").getJSONArray(KEY_ITEM);
            } catch (JSONException e) {
                oArPob = null;
                oAr_JArr = null;
            }
            if (oAr_JArr != null) {
                try {
                    totPag = oArPob.getInt("opensearch:totalResults") / ITEMS_PER_PAG;
                } catch (JSONException e) {
                }
                if ((totPag % ITEMS_PER_PAG != 0)) {
                    totPag++;
                }
                if (totPag == 0 && oAr_JArr.length() > 0) {
                    totPag++;
                }
                if ((oAr_JArr.length() > 0) && (gestionaScroll.getPag() > 1)) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(KEY_NAME, getApplicationContext().getString(R.string.Less));
                    lItems.add(map);
                }
                int l = 0;
                for (int i = 0; i < oAr_JArr.length(); i++) {
                    l++;
                    HashMap<String, String> map = new HashMap<String, String>();
                    try {
                        JSONObject e = oAr_JArr.getJSONObject(i);
                        map.put(KEY_NAME, e.getString(KEY_NAME));
                        map.put(KEY_ID, e.getString(KEY_ID));
                        JSONArray j = e.getJSONArray(KEY_IMG);
                        JSONObject p = j.getJSONObject(1);
                        map.put("image", p.getString("#text"));
                        lItems.add(map);
                    } catch (JSONException e) {
                    }
                }
                for (int i = l; i < 5; i++) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put(KEY_NAME, "");
                    lItems.add(map);
                }
                HashMap<String, String> map = new HashMap<String, String>();
                if (gestionaScroll.getPag() < totPag) {
                    map.put(KEY_NAME, getApplicationContext().getString(R.string.More));
                }
                lItems.add(map);
            }
        }
        return bFi;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_busca_artist, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings entry opens the about dialog in the current screen colour.
        if (id == R.id.menu_settings) {
            MainActivity.mostraAbout(this.getApplicationContext(), colorActual);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public class MesMenysAsync extends AsyncTask<String, Void, Void> {

        /**
         * Kept from the background step so that onPostExecute knows which direction to pass to
         * omplaLlista.
         */
        private String dir = null;
        /**
         * The rows on screen, put back when the fetch fails.
         */
        private final ArrayList<HashMap<String, String>> lItemsMostrats = lItems;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Each run makes a new dialog and replaces the static one that GestionaScroll and the
            // click handler also show.
            dialog = new ProgressDialog(BuscaArtistActivity.this);
            dialog.setMessage(getString(R.string.carregant));
            dialog.show();
        }

        @Override
        protected Void doInBackground(String... sDir) {
            dir = sDir[0];
            bError = obteLlista();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The list is only rebuilt when the fetch succeeded. On error the old rows stay and a
            // toast is shown.
            if (!bError) {
                omplaLlista(dir);
            }
            try {
                // Dismissal is guarded so that a failure there cannot stop the error toast below.
                dialog.dismiss();
            } catch (Exception e) {
            }
            if (bError) {
                lItems = lItemsMostrats;
                Toast toast = Toast.makeText(getApplicationContext(), R.string.error_connexio, Toast.LENGTH_LONG);
                toast.show();
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

    }

    public class canviActivityAsync extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... sNomActivity) {
            // The arguments are the activity name and the row position as a string.
            canviActivity(sNomActivity[0], sNomActivity[1]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                // Closes the dialog that the item click handler showed before starting this task.
                dialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    private void canviActivity(String sNomActivity, String sPosition) {
        Intent oIntent = new Intent();
        // The position comes back as a string and is parsed to index lItems.
        int i = Integer.parseInt(sPosition);
        oIntent.setClassName(this.getPackageName(), this.getPackageName() + "." + sNomActivity);
        if (lItems != null) {
            if (tipus.equals("artists")) {
                // The extra names differ by tipus: nomArtista/artista for artists and
                // nomLocal/local for venues.
                oIntent.putExtra("nomArtista", lItems.get(i).get(KEY_NAME));
                oIntent.putExtra("artista", lItems.get(i).get(KEY_ID));
            } else if (tipus.equals("venue")) {
                oIntent.putExtra("nomLocal", lItems.get(i).get(KEY_NAME));
                oIntent.putExtra("local", lItems.get(i).get(KEY_ID));
            }
            // The class name is set again here, so the activity started is always
            // LlistaEventsActivity, whatever sNomActivity was.
            oIntent.setClassName(this.getPackageName(), this.getPackageName() + ".LlistaEventsActivity");
            startActivity(oIntent);
        }
    }

    private class GestionaClickItem implements AdapterView.OnItemClickListener {

        public GestionaClickItem() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Empties LlistaEventsActivity's static list before a new item is opened.
            LlistaEventsActivity.lTotsItems.clear();
            // Els preferits es poden obrir sense cap cerca prèvia
            if (dialog == null) {
                dialog = new ProgressDialog(BuscaArtistActivity.this);
                dialog.setMessage(getString(R.string.carregant));
            }
            dialog.show();
            canviActivityAsync oCanviActivityAsync = new canviActivityAsync();
            String sPosition = Integer.toString(position);
            // "More" and "Less" rows page through results instead of opening an item.
            if (lItems.get(position).get(KEY_NAME) == getString(R.string.More)) {
                v.setVisibility(View.GONE);
                gestionaScroll.unaPaginaMes();
            } else if (lItems.get(position).get(KEY_NAME) == getString(R.string.Less)) {
                v.setVisibility(View.GONE);
                gestionaScroll.unaPaginaMenys();
            } else {
                try {
                    // get() waits for the task to finish before the handler returns.
                    oCanviActivityAsync.execute("LlistaEventsActivity", sPosition).get();
                } catch (InterruptedException e) {
                } catch (ExecutionException e) {
                }
            }
        }

    }

    private class GestionaScroll implements AbsListView.OnScrollListener {

        /**
         * Pages count from 1, and setPag resets this when the query text changes.
         */
        private int pag = 1;
        private BuscaArtistActivity pare;
        private int currentFirstVisibleItem;
        private int currentVisibleItemCount;
        private int currentToTalItemCount;
        private int currentScrollState;

        public GestionaScroll(BuscaArtistActivity oBA) {
            pare = oBA;
        }

        public int getPag() {
            return pag;
        }

        public void setPag(int iPag) {
            this.pag = iPag;
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Only records positions. The decision to page is made when the scroll state changes.
            this.currentFirstVisibleItem = firstVisibleItem;
            this.currentVisibleItemCount = visibleItemCount;
            this.currentToTalItemCount = totalItemCount;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.currentScrollState = scrollState;
            this.isScrollCompleted((ListView) view);
        }

        private void isScrollCompleted(final View v) {
            // With totPag at 0 no paging happens at all.
            if (pare.getTotPag() <= 0) {
                return; // No hi ha pagines per moure
            }
            // Paging happens only on a fling. At the bottom and not on the last page it moves
            // forward; at the top and not on page 1 it moves back. For example, first 10, visible
            // 5 and total 15 means the end has been reached.
            if (this.currentVisibleItemCount > 0 && this.currentScrollState == SCROLL_STATE_FLING) {
                if ((this.currentFirstVisibleItem + this.currentVisibleItemCount == this.currentToTalItemCount) && pag != pare.getTotPag()) {
                    v.setVisibility(View.GONE);
                    unaPaginaMes();
                } else {
                    if ((this.currentFirstVisibleItem == 0) && pag != 1) {
                        v.setVisibility(View.GONE);
                        unaPaginaMenys();
                    }
                }
            }
        }

        protected void unaPaginaMes() {
            dialog.show();
            pag++;
            // Capped at totPag: with totPag 3, page 3 becomes 4 and then goes back to 3 before the
            // reload.
            if (pag > pare.getTotPag())
                pag = pare.getTotPag();
            mesMenys("+");
        }

        protected void unaPaginaMenys() {
            dialog.show();
            pag--;
            // Never drops below page 1.
            if (pag <= 0)
                pag = 1;
            mesMenys("-");
        }

    }

    private class gestionaTeclaATV1 implements View.OnKeyListener {

        public gestionaTeclaATV1() {
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // Only the key-down Enter is consumed and starts the search. Every other key is left
            // to the text field.
            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                oIB1.performClick();
                return true;
            }
            return false;
        }

    }

    private class gestionaClickATV1 implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // A tap on the search box opens the soft keyboard.
            BuscaCityActivity.showSoftKeyboard(oATV1);
        }

    }
}
