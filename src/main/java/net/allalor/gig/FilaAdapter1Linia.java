/*
 * Fills a one-line list in which each row map gives the text from name and an optional picture
 * from image, loaded by ImageLoader. Rows whose text equals the More or Less strings have no
 * picture, a dark gray background and extra padding. When the hosting activity's TextView1 shows
 * the preferits string, pictures are hidden on every row instead.
 */
package net.allalor.gig;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.allalor.xml.ImageLoader;

public class FilaAdapter1Linia extends BaseAdapter {
    private Activity activity;
    private ArrayList<HashMap<String, String>> data;
    /**
     * The inflater is static and reassigned by each new adapter, so all instances use the latest
     * one.
     */
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    private int bgColor = 0;
	//The constructor
    public FilaAdapter1Linia(Activity a, ArrayList<HashMap<String, String>> d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position rather than the row map, so callers must look the row up in their own
     * list.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View vi, ViewGroup parent) {
        if (vi==null)
            vi = inflater.inflate(R.layout.fila_subitems1linia, null);

        TextView text = (TextView) vi.findViewById(R.id.TextView2);
        // bgColor is always 0, which as an ARGB int is transparent; setting it first clears the
        // gray that a recycled More or Less row left behind.
        text.setBackgroundColor(bgColor);
        ImageView image = (ImageView) vi.findViewById(R.id.imageView1);

        HashMap<String, String> fila = data.get(position);

        // Ficam el text
        text.setText(fila.get("name"));
        // Views are recycled, so the image is made visible again and the padding of a "More" or
        // "Less" row is taken off before the checks below may set them.
        image.setVisibility(View.VISIBLE);
        text.setPadding(0, 0, 0, 0);

        //Si no tenim imatge, l'amagam.
        if (fila.get("image") == null) {
        	image.setVisibility(View.GONE);
        } else { 
        	imageLoader.DisplayImage(fila.get("image"), image);
        }
        
        //Si la fila és la de "More" o "Less", caldra amagar la imatge i canviar el fons
        String sContingut = text.getText().toString();

        // TextView1 is looked up in the activity, not in the row, and when it is absent no special
        // styling applies.
        TextView textContingut = (TextView) activity.findViewById(R.id.TextView1);
        if (textContingut != null) {
            if (textContingut.getText().toString().equals(activity.getString(R.string.preferits))) {
                image.setVisibility(View.GONE);
            } else {
                if (sContingut.equals(activity.getApplicationContext().getString(R.string.More))) {
                    image.setVisibility(View.GONE);
                    text.setBackgroundColor(Color.DKGRAY);
                    text.setPadding(0, 10, 0, 40);
                }
                if (sContingut.equals(activity.getApplicationContext().getString(R.string.Less))) {
                    image.setVisibility(View.GONE);
                    text.setBackgroundColor(Color.DKGRAY);
                    text.setPadding(0, 40, 0, 10);
                }
            }
        }

        return vi;
    }
}
