package net.allalor.gig;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Main screen: opens the city, artist or venue search. The dialog it shows while the next screen
 * starts is dismissed by that screen.
 */
public class MainActivity extends Activity {

    public static ProgressDialog dialog = null;
    // base de l'API de last.fm; el mètode i els seus paràmetres s'afegeixen al darrere
    public static String sURL = "https://ws.audioscrobbler.com/2.0/?api_key=YOUR_LASTFM_API_KEY";
    // SQLHelper desa la base de dades a la memòria externa compartida si n'hi ha
    public static boolean bTeMemExt = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        bTeMemExt = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Els botons d'artistes i de llocs duen el Tipus a l'etiqueta; el de ciutats no en du.
    public void obreCerca(View v) {
        dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.carregant));
        dialog.show();
        String tipus = (String) v.getTag();
        Intent intent = new Intent(this, tipus == null ? BuscaCityActivity.class : BuscaArtistActivity.class);
        if (tipus != null) {
            intent.putExtra("Tipus", tipus);
        }
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_settings) {
            mostraAbout(getApplicationContext(), 0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the app's name and version. A Toast, because callers pass the application context; a
     * colour other than 0 tints it.
     */
    public static void mostraAbout(Context context, int color) {
        String sAbout = context.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME;
        Toast toast = Toast.makeText(context, sAbout, Toast.LENGTH_LONG);
        if (color != 0) {
            TextView tv = new TextView(context);
            tv.setText(sAbout);
            tv.setTextColor(Color.WHITE);
            tv.setBackgroundColor(color);
            toast.setView(tv);
        }
        toast.show();
    }
}
