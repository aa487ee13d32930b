/*
 * Fetches the live position of one train in the background and reports it to a Refreshable. run
 * assembles the request URL from configuration, downloads and parses the JSON reply, and calls
 * onResize with the x and y of the first entry in look.singletrain. A failure in download or
 * parsing calls onRefresh instead. Both callbacks run on the fetching thread.
 */
package de.talnolor.framework;

import de.talnolor.main.ConfigResolver;
import de.talnolor.main.TalnolorException;
import de.talnolor.main.TalnolorUtils;
import de.talnolor.main.Refreshable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class SingleTrainPosFetcher implements Runnable {
    final AppContext context;
    final String trainLink;
    final Refreshable callback;

    SingleTrainPosFetcher(AppContext context, String trainLink, Refreshable callback) {
        this.context = context;
        this.trainLink = trainLink;
        this.callback = callback;
    }

    @Override
    public void run() {
        ConfigResolver resolver = new ConfigResolver(this.context.getController().getConfig("URL_SINGLETRAINPOS_LIVEMAP_SERVER").toString(), this.context.getController().getConfig("URL_SINGLETRAINPOS_LIVEMAP_DOCUMENT").toString());

        // Extra parameters come from numbered KEY_i/VAL_i settings starting at 0. The first
        // missing KEY index ends the list, so a gap hides any later pairs.
        for(int i = 0; this.context.getController().hasKey("URL_SINGLETRAINPOS_LIVEMAP_KEY_" + i); ++i) {
            resolver.addParam(this.context.getController().getConfig("URL_SINGLETRAINPOS_LIVEMAP_KEY_" + i).toString(), this.context.getController().getConfig("URL_SINGLETRAINPOS_LIVEMAP_VAL_" + i).toString());
        }

        // The train link is added last, under the parameter name given by the TRAINLINK setting.
        resolver.addParam(this.context.getController().getConfig("URL_SINGLETRAINPOS_LIVEMAP_TRAINLINK").toString(), this.trainLink);
        HttpRequestTask requestTask = new HttpRequestTask(this.context);

        try {
            byte[] data = requestTask.fetch(ConfigResolver.applyLanguage(this.context, resolver.build()));
            String json = TalnolorUtils.bytesToString(data);
            JSONObject jsonObj = (JSONObject)(new JSONTokener(json)).nextValue();
            JSONObject mapObj = jsonObj.getJSONObject("look");
            JSONArray trainPosArray = mapObj.getJSONArray("singletrain");
            JSONObject trainObj = trainPosArray.getJSONObject(0);
            // Only the first singletrain entry is used; an empty array throws and leads to
            // onRefresh.
            this.callback.onResize(TrainPosHelper.getIntOrThrow(trainObj, "x"), TrainPosHelper.getIntOrThrow(trainObj, "y"));
        } catch (TalnolorException e) {
            this.callback.onRefresh();
        } catch (Exception e) {
            this.callback.onRefresh();
        }

    }
}
