package de.talnolor.framework;

import android.net.Uri;
import android.util.Log;

import de.talnolor.main.ConfigResolver;
import de.talnolor.main.TalnolorUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for downloading the network map index and storing it in the cache
 */

public class NetworkMapLoader implements Runnable {

	private AppContext context;

	/**
	 * Starts a new thread of this Runnable to download the transport network map index.
	 */
	public static void startLoad(AppContext context) {
		NetworkMapLoader loader = new NetworkMapLoader(context);
		// Runs on its own thread; the result is only in the cache, read later by parseNetworkMaps.
		new Thread(loader).start();
	}

	/**
	 * Reads the network maps stored in the cache.
	 *
	 * @return a list with entries for each found network map
	 */
	public static List<NetworkMapEntry> parseNetworkMaps(AppContext context) {

		List<NetworkMapEntry> entryList = new LinkedList<>();
		RecordStoreCache cache = RecordStoreCache.getInstance(context, "NETWORKMAPLIST");

		int docIndex = 1;
		CachedImage icon;
		String name, baseUrl, fileName;
		String doc;
		// Reading stops at the first missing index, so a gap ends the list.
		while ((doc = cache.getString("MEDIA_LINE_NETWORK_DOC" + docIndex)) != null) {
			try {
				JSONObject networkMap = new JSONObject(doc);

				String networkMapKey = networkMap.getString("key");

				// A "None" entry is skipped but still advances the index.
				if (networkMapKey.equalsIgnoreCase("None")) {
					// discard invalid "None" map
					docIndex++;
					continue;
				}

				// load graphics
				icon = new CachedImage(context, "haf_menu_networkmaps_inactive");

				// get name
				JSONObject nameObject = networkMap.getJSONObject("name");
				// The name is picked by the current language key; a missing language throws and
				// falls back to the colon format.
				name = nameObject.getString(Texts.getText("CNF_LANG_KEY"));

				// get file uri
				Uri fileUri = Uri.parse(networkMap.getString("uri"));
				fileName = fileUri.getLastPathSegment();

				// get base url by removing file name from uri
				baseUrl = fileUri.toString().replace("/" + fileName, "");

			} catch (JSONException e) {
				// JSONObject could not be created,
				// fall back to the colon separated format
				String[] values = TalnolorUtils.split(doc, ":");
				if (values.length != 3) {
					docIndex++;
					continue;
				}

				icon = new CachedImage(context, values[0]);
				name = Texts.getText(values[1]);
				baseUrl = null;
				fileName = values[2];

			}

			// no icon was found or loading was broken
			if (icon.isBroken()) {
				icon = null;
			}

			entryList.add(new NetworkMapEntry(
				icon,
				name,
				baseUrl,
				fileName
			));

			docIndex++;

		}

		return entryList;
	}

	private NetworkMapLoader(AppContext context) {
		this.context = context;
	}

	@Override
	public void run() {

		// load helper variables
		int docIndex = 1;
		int index = 1;

		RecordStoreCache cache = RecordStoreCache.getInstance(context, "NETWORKMAPLIST");

		if (context.getController().hasKey("NETWORKMAP_SERVER_URL")) {
			// download index from server
			byte[] doc = downloadIndex();

			// The old list is cleared only after a download; on failure a stored list is kept
			// whole, as it already ends with the configuration's maps.
			if (doc != null) {
				// Did get valid info from the server
				// so remove old map list
				cache.clear();
			} else if (cache.getString("MEDIA_LINE_NETWORK_DOC1") != null) {
				return;
			}

			String docString;
			try {
				docString = TalnolorUtils.bytesToString(doc);
			} catch (Exception e) {
				// A null doc or decoding failure falls back to Latin-1; parse errors then leave
				// the cache as it is.
				docString = TalnolorUtils.bytesToLatin1(doc);
			}

			JSONArray docArray;
			try {
				docArray = new JSONArray(docString);

				// loop map docs
				for (int i = 0; i < docArray.length(); i++) {
					cache.putString("MEDIA_LINE_NETWORK_DOC" + (index++),
						docArray.getJSONObject(i).toString());
				}

			} catch (Exception e) {
				// could not parse json
			}
		}

		// copy the map docs from the configuration
		String doc;
		// Config entries are appended after the server entries, so their cache index follows the
		// downloaded ones.
		while ((doc = context.getController().getConfig("MEDIA_LINE_NETWORK_DOC" + docIndex)) != null) {
			cache.putString("MEDIA_LINE_NETWORK_DOC" + (index++), doc);
			docIndex++;
	}
	}

	/**
	 * This method downloads the network map index from the network map servers.
	 *
	 * @return The downloaded document as byte array, null on error.
	 */
	private byte[] downloadIndex() {
		String serverURL = context.getController().getConfig(
				"NETWORKMAP_SERVER_URL");

		String url = ConfigResolver.applyLanguage(context, serverURL);

		// An empty URL is only logged; the URL constructor then throws and null is returned.
		if ("".equals(url)) {
			// No URL found to load station map index from
			Log.i("NetworkMapManager", "Error loading network map index: No config file configured");
		}

		// open and connect connection
		InputStream input = null;
		ByteArrayOutputStream output = null;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each time out after 10 seconds.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.connect();
			input = connection.getInputStream();
			output = new ByteArrayOutputStream();

			// read input into byte array output stream
			byte[] buffer = new byte[1024];
			int byteCount;
			while ((byteCount = input.read(buffer)) != -1) {
				output.write(buffer, 0, byteCount);
			}

			byte[] indexDoc = output.toByteArray();
			output.close();

			return indexDoc;

		} catch (Exception e) {
			Log.i("NetworkMapManager", "Error loading station map index:" + e.toString());
			e.printStackTrace();
		} finally {
			// close input and output stream
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException ignore) {
			}
		}

		return null;

	}

}
