/*
 * Fills event rows with a title, headliner, date block, street and picture. A row whose title is
 * null becomes a blank, selectable line, with the other views invisible but still taking space.
 * Rows titled with the More or Less strings are centered and gray, and Less also hides the three
 * lower lines. Because row views are recycled, each branch sets every visibility, background and
 * padding that another branch may have changed.
 */
package net.allalor.gig;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.allalor.xml.ImageLoader;

public class FilaAdapter4linies extends BaseAdapter {
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * The inflater is static and replaced by each new adapter.
     */
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    private int bgColor = 0;
	//The constructor
    public FilaAdapter4linies(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position rather than the row map.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View vi, ViewGroup parent) {
        if (vi==null)
            vi = inflater.inflate(R.layout.fila_subitems4linies, null);

        TextView text1 = (TextView)vi.findViewById(R.id.TextView2); // title
        // Gravity and background are reset on every call because More and Less rows change them.
        text1.setGravity(Gravity.LEFT);
        text1.setBackgroundColor(bgColor);
        TextView text2 = (TextView)vi.findViewById(R.id.TextView3); // headliner
        TextView text3 = (TextView)vi.findViewById(R.id.TextView4); // date
        TextView text4 = (TextView)vi.findViewById(R.id.TextView5); // street

        ImageView image=(ImageView)vi.findViewById(R.id.imageView1);
        HashMap<String, String> fila = data.get(position);
        
        // Posam el valor pels TextViews
        if(fila.get("title")!=null) {
            text1.setVisibility(View.VISIBLE);
            text1.setTextIsSelectable(false);
            text2.setVisibility(View.VISIBLE);
            text3.setVisibility(View.VISIBLE);
            text4.setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);

            text1.setText(fila.get("title"));
            text2.setText(fila.get("headliner"));
            String sDateEvento = fila.get("startDate");
            if (sDateEvento == null)
                sDateEvento = "";
            // With startDate D and name N the block reads D\nN, and with no startDate it reads
            // \nN.
            if (fila.get("name") != null)
                sDateEvento += "\n" + fila.get("name");
            // Black is set before the check so that a recycled cancelled row does not stay red.
            text3.setBackgroundColor(Color.BLACK);
            // containsKey guards rows without the flag, and only "1" counts as cancelled; the
            // cancellat text is added as a new first line, giving C\nD\nN.
            if (fila.containsKey("cancelat") && fila.get("cancelat").equals("1")) {
                sDateEvento = String.format("%s\n%s", activity.getString(R.string.cancellat), sDateEvento);
                text3.setBackgroundColor(Color.RED);
            }
            text3.setText(sDateEvento);
            text4.setText(fila.get("street"));
           imageLoader.DisplayImage(fila.get("image"), image);

            //Si la fila seleccionada és la de "More", caldra amagar la imatge i fer el text centrat
            String sContingut = text1.getText().toString();

            if (sContingut.equals(activity.getApplicationContext().getString(R.string.Less)) || sContingut.equals(activity.getApplicationContext().getString(R.string.More))) {
                text1.setGravity(Gravity.CENTER);
                text1.setBackgroundColor(Color.DKGRAY);
                image.setVisibility(View.GONE);
                if (sContingut.equals(activity.getApplicationContext().getString(R.string.Less))) {
                    // A Less row keeps only the title, with 120 of top padding.
                    text1.setPadding(0, 120, 0, 10);
                    text2.setVisibility(View.GONE);
                    text3.setVisibility(View.GONE);
                    text4.setVisibility(View.GONE);
                } else {
                    // A More row keeps all four lines, but they are grayed.
                    text1.setPadding(0, 0, 0, 0);
                    text2.setBackgroundColor(Color.DKGRAY);
                    text3.setBackgroundColor(Color.DKGRAY);
                    text4.setBackgroundColor(Color.DKGRAY);
                }
            } else {
                // This restores what a More or Less row may have changed on a recycled view;
                // text3's background was already reset above.
                text2.setBackgroundColor(Color.BLACK);
                text4.setBackgroundColor(Color.BLACK);
                image.setVisibility(View.VISIBLE);
                text2.setVisibility(View.VISIBLE);
                text3.setVisibility(View.VISIBLE);
                text4.setVisibility(View.VISIBLE);
                text1.setPadding(0, 0, 0, 0);
            }
        } else {// posam null i no se veien
            text1.setVisibility(View.VISIBLE);
            text1.setText(null);
            // Only the blank row has selectable text; titled rows turn selection off again at the
            // start of their branch.
            text1.setTextIsSelectable(true);
            // INVISIBLE rather than GONE keeps the blank row the same height as a full one.
            text2.setVisibility(View.INVISIBLE);
            text3.setVisibility(View.INVISIBLE);
            text4.setVisibility(View.INVISIBLE);
            image.setVisibility(View.INVISIBLE);
        }

        return vi;
    }
}
