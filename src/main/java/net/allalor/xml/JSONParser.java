package net.allalor.xml;

import org.json.JSONObject;

/**
 * Fetches a URL and reads its answer as a JSON object.
 */
public class JSONParser {

    public JSONObject getJSONFromUrl(String url) {
        return getJSONFromUrl(url, "UTF-8");
    }

    /**
     * The answer's JSON object, or null when the fetch or the parse fails.
     */
    public JSONObject getJSONFromUrl(String url, String encoding) {
        try {
            return new JSONObject(HTMLParser.llegeixUrl(url, encoding));
        } catch (Exception e) {
            return null;
        }
    }
}
