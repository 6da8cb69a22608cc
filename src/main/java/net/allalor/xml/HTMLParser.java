package net.allalor.xml;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches pages and cuts values out of them between a start text and an end pattern.
 */
public class HTMLParser {

    /**
     * The page's text, or null when it can't be fetched.
     */
    public String obteHtmlDeUrl(String url) {
        try {
            return llegeixUrl(url, "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    // Through openConnection, so the JVM's proxy settings apply.
    static String llegeixUrl(String url, String encoding) throws IOException {
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString(encoding);
        }
    }

    /**
     * The markup after the first ini up to the next match of the regular expression fi, or ""
     * when either is not there. An empty ini starts at the beginning of the text.
     */
    public String obteValorHTML(String text, String ini, String fi) {
        int iInici = text.indexOf(ini);
        if (iInici < 0) {
            return "";
        }
        iInici += ini.length();
        Matcher m = Pattern.compile(fi).matcher(text);
        return m.find(iInici) ? text.substring(iInici, m.start()) : "";
    }

    /**
     * As obteValorHTML, as plain text without the spaces around it.
     */
    public String obteValor(String text, String ini, String fi) {
        return Html.fromHtml(obteValorHTML(text, ini, fi), Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }

    /**
     * As obteValor, after the n-th ini: piece n of text.split(ini), so piece 0 is the text before
     * the first ini.
     */
    public String obteValorN(String text, String ini, String fi, int n) {
        String[] aTrossos = text.split(Pattern.quote(ini));
        return n > 0 && n < aTrossos.length ? obteValor(aTrossos[n], "", fi) : "";
    }
}
