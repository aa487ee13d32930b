/*
 * Turns a suggestions response into a Vector of MenuItemData entries. Text before the first '{' is
 * dropped before the JSON is read. An "error" of ResultTooComplex throws, and NoResultsFound
 * returns an empty Vector. Any other error falls through to reading the "suggestions" array, and
 * org.json's getJSONArray throws JSONException when that array is missing.
 */
package de.talnolor.main;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import de.talnolor.framework.AppContext;

public class SuggestionParser {

    public Vector<JourneySections> parseSuggestions(AppContext ac, String inj, ConnectionRequest req) throws ResultTooComplexException, JSONException {

        Vector<JourneySections> stops = new Vector<JourneySections>();

        // A response without any '{' makes substring(-1) throw.
        int idx = inj.indexOf("{");
        String json = inj.substring(idx);
        JSONObject root = (JSONObject) new JSONTokener(json).nextValue();
        if (root.has("error")) {
            String error = root.getString("error");
            if ("ResultTooComplex".equals(error)) {
                throw new ResultTooComplexException(this);
            } else if ("NoResultsFound".equals(error)) {
                return stops;
            }
        }

        JSONArray arr = root.getJSONArray("suggestions");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject jObj = arr.getJSONObject(i);

            String[] depTime = TalnolorUtils.split(jObj.getString("depTime"), ":");
            // "HH:MM" becomes a number by joining its parts, so "08:15" gives 815.
            int iDepTime = Integer.parseInt(depTime[0] + depTime[1]);

            String administration = jObj.optString("administration");
            // When the request has a non-empty UIC string and the suggestion names an
            // administration, the suggestion is kept only if that administration occurs inside the
            // UIC string. Example: UIC "80,81" keeps "81" and skips "85".
            if (req.getUic() != null && req.getUic().length() > 0 &&
                    administration.length() > 0 && req.getUic().indexOf(administration) == -1) {
                continue;
            }

            MenuItemData rep = new MenuItemData(jObj.getString("dep"), jObj.getString("arr"), jObj.getString("value"),
                    "---", TalnolorDateTime.parseDate(ac, jObj.getString("depDate")).getDaysSince1980(), iDepTime, -1, "---",
                    0, "---", jObj.getString("vt"), null, null, null, null, 0, 0, administration, null, null, false);

            rep.setTitle(jObj.getString("trainLink"), 0);

            // id, cycle and pool are optional. If any one is missing, getInt throws before
            // setIndices runs, so none of the three is set.
            try {
                int indexID = jObj.getInt("id"), indexCycle = jObj.getInt("cycle"), indexPool = jObj.getInt("pool");
                rep.setIndices(indexID, indexCycle, indexPool);
            } catch (JSONException e) {
                // ignore
            }

            stops.addElement(rep);
        }

        return stops;
    }
}
