/*
 * Lets the user find a city either by searching GeoNames for populated places with an exact name
 * or by listing the cities saved as favourites in the local Preferit store. Both paths fill two
 * parallel lists: listItems holds display names and listLocalitzacio holds "lat#lon" strings at
 * the same index. The ListView shows these names through adapter. The bPreferits flag records
 * which source filled the list, and it decides whether the long-press menu offers adding or
 * removing a favourite. Tapping a row starts LlistaEventsActivity with that row's name and
 * location, while a ProgressDialog covers the screen.
 */
package net.allalor.gig;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import net.allalor.db.SQLHelper;
import net.allalor.model.Preferit;

import org.geonames.FeatureClass;
import org.geonames.InsufficientStyleException;
import org.geonames.Style;
import org.geonames.Toponym;
import org.geonames.ToponymSearchCriteria;
import org.geonames.ToponymSearchResult;
import org.geonames.WebService;

public class BuscaCityActivity extends Activity
{
    /**
     * Shared blue tint, used here for the title bar, icons and header, and also passed to
     * MainActivity.mostraAbout.
     */
    public static int colorBlau = Color.rgb(77, 77, 255);

    // per dialog que tapa la pantalla i evita errades per fer click de forma repetida
    public static ProgressDialog dialog = null;

    /**
     * Display names of the rows; the adapter reads this list directly, so every change to it must
     * be followed by notifyDataSetChanged.
     */
    ArrayList<String> listItems = new ArrayList<String>();
    /**
     * Location strings in "lat#lon" form, kept index-aligned with listItems; both lists are always
     * cleared and appended together.
     */
    ArrayList<String> listLocalitzacio = new ArrayList<String>();

    ArrayAdapter<String> adapter;

    private AutoCompleteTextView oATV1 = null;

    private ImageButton oIB0 = null;
    private ImageButton oIB1 = null;
    /**
     * Set to true before each search and set to false if starting or running the search throws;
     * onPostExecute reads it to choose between an error toast and filling the list.
     */
    private boolean searchResult = true;
    /**
     * True while the list shows favourites and false after a search; it selects which context-menu
     * entry is removed.
     */
    private boolean bPreferits = false;
    /**
     * Header above the list; it is visible only while favourites are shown.
     */
    private TextView oTV1 = null;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState ); // cridem al mètode de la classe pare
        setContentView( R.layout.activity_busca_city );

        // tanquem el diàleg de MainActivity si encara és obert
        if ( MainActivity.dialog != null ) MainActivity.dialog.dismiss();

        // Colours the view that holds the window title, reached as the parent of the platform
        // title view.
        View v = ( View ) getWindow().findViewById( android.R.id.title ).getParent();
        v.setBackgroundColor(colorBlau);

        // pintem les 2 icones de color blau
        oIB0 = ( ImageButton ) findViewById( R.id.imageButton0 );
        oIB0.setColorFilter( colorBlau );
        oIB1 = ( ImageButton ) findViewById( R.id.imageButton1 );
        oIB1.setColorFilter( colorBlau );

        // Sets the account name that WebService sends with every GeoNames request, before any
        // search can run.
        WebService.setUserName( "YOUR_GEONAMES_USERNAME" );

        // adaptador de la llista de ciutats
        adapter = new ArrayAdapter<String>( this, android.R.layout.simple_list_item_1, listItems );
        ListView oLV1 = ( ListView ) findViewById( R.id.listView1 );
        oLV1.setAdapter( adapter );
        oLV1.setOnItemClickListener( new GestionaClickItem() );
        // Registering the list makes a long press on a row call onCreateContextMenu.
        registerForContextMenu( oLV1 );

        oTV1 = (TextView)findViewById(R.id.TextView1);
        oTV1.setVisibility(View.GONE);
        oTV1.setBackgroundColor(colorBlau);

        oATV1 = ( AutoCompleteTextView ) findViewById( R.id.autoCompleteTextView1 );

        oATV1.setOnKeyListener( new gestionaTeclaATV1() );
        oATV1.setOnClickListener( new gestionaClickATV1() );
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        super.onCreateContextMenu( menu, v, menuInfo );

        AdapterView.AdapterContextMenuInfo info = ( AdapterView.AdapterContextMenuInfo ) menuInfo;
        // menuInfo.position is the pressed row, so the menu header shows that city's display name.
        menu.setHeaderTitle( listItems.get( info.position ) );

        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.ctx_city, menu );
        // The inflated menu has both entries; favourites mode drops the add entry (ctxEvent1) and
        // search mode drops the remove entry (ctxEvent2), so only one action is left.
        if ( bPreferits ) menu.removeItem( R.id.ctxEvent1 );
        else menu.removeItem( R.id.ctxEvent2 );
    }

    // Menu contextual que cridem sobre cada item de la llista de ciutats
    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // A fresh Preferit over a new SQLHelper is built for each selection and then filled
        // according to the chosen entry.
        Preferit oP = new Preferit( new SQLHelper( this ) );
        String city;
        String localitzacio;

        AdapterView.AdapterContextMenuInfo info;
        info = ( AdapterView.AdapterContextMenuInfo ) item.getMenuInfo();
        switch ( item.getItemId() )
        {
            // Saves the row as a favourite with domain "City", key set to its "lat#lon" string and
            // value set to its display name, so the coordinates identify the favourite.
            case R.id.ctxEvent1:
                city = listItems.get( info.position );
                localitzacio = listLocalitzacio.get( info.position );
                oP.setDomini( "City" );
                oP.setClau( localitzacio );
                oP.setValor( city );
                oP.desa();
                // Every "@Nom" in the message is replaced by the saved name, taken literally.
                Toast.makeText( this, getString( R.string.preferit_afegit ).replace( "@Nom", oP.getValor() ), Toast.LENGTH_LONG ).show();
                return true;
            // Deletes by looking up the stored favourite with domain "City" and the row's
            // "lat#lon" key, then simulates a press of the favourites button so the list is
            // reloaded without the removed city.
            case R.id.ctxEvent2:
                oP.setDomini( "City" );
                localitzacio = listLocalitzacio.get( info.position );
                oP.setClau( localitzacio );
                oP.obtePerDominiClau();
                oP.esborra();
                oIB0.performClick();
                return true;
        }
        return super.onContextItemSelected( item );
    }

    // canvia d'activity des d'una AsyncTask mostrant un diàleg de càrrega
    public class canviActivityAsync extends AsyncTask<String, Void, Void>
    {
        // mostre mega diàleg i tapo TOTA la pantalla de forma que l'usuari no pugui fer cap click (o no se l'hi fa cas)
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // The dialog is kept in the static field and is not dismissed in onPostExecute here.
            dialog = new ProgressDialog( BuscaCityActivity.this );
            dialog.setMessage( getString( R.string.carregant ) );
            dialog.show();
        }

        @Override
        protected Void doInBackground( String... nomActivity )
        {
            // nom de l'activity i posició de la ciutat a la llista
            canviActivity( nomActivity[ 0 ], nomActivity[ 1 ] );
            return null;
        }

        @Override
        protected void onPostExecute( Void unused )
        {
            super.onPostExecute( unused );
        }
    }

    private void canviActivity( String activity, String posicio )
    {
        // The position arrives as text because the AsyncTask parameters are Strings; "3" becomes
        // 3.
        int position = Integer.parseInt( posicio );

        Intent intent = new Intent();
        // Builds the full class name from the application package; with package net.allalor.gig
        // and "LlistaEventsActivity" it targets net.allalor.gig.LlistaEventsActivity.
        intent.setClassName( getPackageName(), getPackageName() + "." + activity );
        // Both extras come from the same index, which is why the two lists must stay aligned.
        intent.putExtra( "ciutat", listItems.get( position ) );
        intent.putExtra( "localitzacio", listLocalitzacio.get( position ) );
        startActivity( intent );
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.activity_busca_city, menu );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item )
    {
        switch ( item.getItemId() )
        {
            case R.id.menu_settings:
                // The settings entry opens the About display, tinted with the same blue.
                MainActivity.mostraAbout( getApplicationContext(), colorBlau );
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    // mostrem les ciutats preferides de l'usuari
    public void imageButton0OnClick( View view )
    {
        // Clears any typed search text, since the list is about to show favourites and not search
        // results.
        if ( oATV1 != null ) oATV1.setText( "" );

        hideSoftKeyboard( oATV1 );
        listItems.clear();
        listLocalitzacio.clear();

        Preferit oP = new Preferit( new SQLHelper( this ) );
        oP.setDomini( "City" );
        // Loads every stored favourite in domain "City"; the oP variable is reused as the loop
        // element.
        Iterator < Preferit > iter = oP.obteTots().iterator();
        while ( iter.hasNext() )
        {
            oP = iter.next();
            listItems.add( oP.getValor() );
            listLocalitzacio.add( oP.getClau() );
        }
        // Switches the context menu into remove mode and shows the favourites header.
        bPreferits = true;
        oTV1.setText( getString( R.string.preferits ) );
        oTV1.setVisibility( View.VISIBLE );
        adapter.notifyDataSetChanged();
    }

    private class gestionaClickATV1 implements View.OnClickListener
    {
        @Override
        public void onClick( View view )
        {
            showSoftKeyboard( view );
        }
    }

    // si teclejem ENTER performa OnClick de ok :)
    private class gestionaTeclaATV1 implements View.OnKeyListener
    {
        @Override
        public boolean onKey( View v, int keyCode, KeyEvent event )
        {
            // Si el botón presionado fue ENTER...
            if ( ( event.getAction() == KeyEvent.ACTION_DOWN ) && ( keyCode == KeyEvent.KEYCODE_ENTER ) )
            {
                // fem clic al botó de cerca
                oIB1.performClick();
                return ( true );
            }
            return ( false );
        }
    }

    protected static void showSoftKeyboard( View view )
    {
        ( ( InputMethodManager ) ( ( Activity ) view.getContext() ).getSystemService( Context.INPUT_METHOD_SERVICE ) ).showSoftInput( view, InputMethodManager.SHOW_IMPLICIT );
    }

    protected static void hideSoftKeyboard( View view )
    {
        InputMethodManager imm = ( InputMethodManager ) ( ( Activity ) view.getContext() ).getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( view.getWindowToken(), 0 );
    }

    // cerca a GeoNames les poblacions amb el nom escrit
    public void imageButton1OnClick( View view )
    {
        // evitem null pointers
        String ciutat ="";
        if(oATV1 != null) ciutat = oATV1.getText().toString();
        // Empty input does nothing: the current list, header and mode stay as they were.
        if ( !ciutat.equals( "" ) )
        {
            bPreferits = false;
            hideSoftKeyboard( oATV1 );
            listItems.clear();
            listLocalitzacio.clear();

            ToponymSearchCriteria vCriteri = new ToponymSearchCriteria();
            // Matches the exact typed name, asks for names in the device language, restricts
            // results to feature class P, and uses the FULL style so admin names are returned.
            vCriteri.setNameEquals( ciutat );
            vCriteri.setLanguage( Locale.getDefault().getLanguage() );
            vCriteri.setFeatureClass( FeatureClass.P );
            vCriteri.setStyle( Style.FULL );

            // Hides the favourites header.
            oTV1.setText( "" );
            oTV1.setVisibility( View.GONE );

            // Reset before every search, so an earlier failure does not block the next attempt.
            searchResult = true;
            try
            {
                // carreguem la llista de ciutats d'internet:
                new obteCiutatsAsync().execute( vCriteri );
            }
            catch ( Exception e )
            {
                e.printStackTrace();
                // Covers failures while starting the task; errors during the network call are
                // caught inside doInBackground.
                searchResult = false;
            }
        }
    }

    // Mira si existeix la ciutat dins de listItems
    protected String getCity( String ciutat )
    {
        // Returns the stored string equal to ciutat, or null if none matches, by a linear scan of
        // listItems.
        String city = null;

        Iterator < String> iter = listItems.iterator();
        while ( iter.hasNext() )
        {
            city = iter.next();
            if ( city.equals( ciutat ) ) break;
            // Cleared after each mismatch so that a loop ending without a match returns null and
            // not the last item.
            city = null;
        }
        return city;
    }

    public class obteCiutatsAsync extends AsyncTask < ToponymSearchCriteria, Void, Void >
    {
        /**
         * Starts empty, so onPostExecute has a non-null result to read even if the search never
         * assigns one.
         */
        ToponymSearchResult result = new ToponymSearchResult();
        boolean found = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            dialog = new ProgressDialog( BuscaCityActivity.this );
            dialog.setMessage( getString( R.string.carregant ) );
            dialog.show();
        }

        @Override
        protected Void doInBackground( ToponymSearchCriteria... searchCriteria )
        {
            try
            {
                // Runs on the background thread because the GeoNames query is a network call.
                result = WebService.search( searchCriteria[ 0 ] );
            }
            catch ( Exception e )
            {
                // Any failure, including network errors, only marks the search as failed; the
                // toast is shown later on the UI thread.
                searchResult = false;
            }
            return null;
        }

        @Override
        protected void onPostExecute( Void unused )
        {
            super.onPostExecute( unused );
            if ( !searchResult )
                Toast.makeText( getApplicationContext(), R.string.error_connexio, Toast.LENGTH_LONG ).show();
            else
            {
                List < Toponym > lT = result.getToponyms();
                Iterator < Toponym > iter = lT.iterator();
                while ( iter.hasNext() )
                {
                    Toponym toponym = iter.next();
                    // intentem digerir els valors redundants que ofereix la llista de ciuats:
                    // p. ex: Berga, XY, Catalunya, Catalunya
                    // i com que l'adminname de Catalunya és Catalunya, fem l'adaptació canviant Catalunya per Catalunya, estat espanyol
                    String nomCiutat ;
                    try
                    {
                        // Builds "name, admin1, country" when admin data is present; if
                        // getAdminName1 throws InsufficientStyleException, the format falls back
                        // to "name, country".
                        nomCiutat = toponym.getName() + ", " + toponym.getAdminName1() + ", " + toponym.getCountryName();
                    }
                    catch ( InsufficientStyleException e )
                    {
                        nomCiutat = toponym.getName() + ", " + toponym.getCountryName();
                    }

                    // substituïm el nom de Catalunya pel text de R.string.CatalunyaEstat
                    String nomCiutatTraduit = nomCiutat.replace( getString( R.string.Catalunya ), getString( R.string.CatalunyaEstat ) );

                    // i ara comprobem si l'hem afegit prèviament:
                    String ciutat = getCity( nomCiutatTraduit );
                    // Skips duplicate display names, so if two places format to the same text only
                    // the first one and its coordinates are kept.
                    if ( ciutat == null )
                    {
                        listItems.add( nomCiutatTraduit );
                        // la localització queda a la mateixa posició que la ciutat
                        listLocalitzacio.add( toponym.getLatitude() + "#" + toponym.getLongitude() );
                    }
                }
            }
            // tanquem el diàleg ignorant qualsevol error
            try
            {
                // Closes the loading dialog; any exception from dismiss is ignored.
                dialog.dismiss();
            }
            catch ( Exception e )
            {
            }
            // Runs on both success and failure, so a failed search shows the already-cleared,
            // empty list.
            adapter.notifyDataSetChanged();
        }
    }

    private class GestionaClickItem implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick( AdapterView< ? > parent, View childView, int position, long id )
        {
            // netejem l'array d'events, perque el tornarem a carregar
            LlistaEventsActivity.lTotsItems.clear();

            String activity = "LlistaEventsActivity";
            String posicio = Integer.toString( position );
            hideSoftKeyboard( oATV1 );

            try
            {
                // get() makes the UI thread wait until doInBackground has started the activity;
                // interruption and execution errors are ignored.
                new canviActivityAsync().execute( activity, posicio ).get();
            }
            catch ( InterruptedException e )
            {
            }
            catch ( ExecutionException e )
            {
            }
        }
    }
}
