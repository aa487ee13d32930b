/*
 * Starts single-train position fetches on a new thread and supplies the integer reader they use
 * for JSON coordinates.
 */
package de.talnolor.framework;

import de.talnolor.main.Refreshable;

import org.json.JSONException;
import org.json.JSONObject;

public class TrainPosHelper {
    public static void loadSingleTrainPos(AppContext ctrl, String trainlink, Refreshable view) {
        SingleTrainPosFetcher fetcher = new SingleTrainPosFetcher(ctrl, trainlink, view);
        new Thread(fetcher).start();
    }

    /**
     * Integer.MAX_VALUE is the sentinel for a failed optInt: the value is then read as a string
     * and parsed, and a missing key or unparsable text ends in a JSONException. A genuine value of
     * Integer.MAX_VALUE also takes this path and parses back to itself.
     */
    static int getIntOrThrow(JSONObject json, String key) throws JSONException {
        int i = json.optInt(key, Integer.MAX_VALUE);
        if (i == Integer.MAX_VALUE) {
            String s = json.getString(key);

            try {
                i = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                throw new JSONException("error does not exist");
            }
        }

        return i;
    }
}
