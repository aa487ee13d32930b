package de.talnolor.hci;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.talnolor.framework.AppContext;
import de.talnolor.framework.AppHelper;
import de.talnolor.framework.Texts;
import de.talnolor.hci.model.HCIAuth;
import de.talnolor.hci.model.HCIAuthType;
import de.talnolor.hci.model.HCIClient;
import de.talnolor.hci.model.HCIClientId;
import de.talnolor.hci.model.HCIClientType;
import de.talnolor.hci.model.HCILocationType;
import de.talnolor.hci.model.HCIPolylineEncoding;
import de.talnolor.hci.model.HCIRequest;
import de.talnolor.hci.model.HCIRequestConfig;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIVersion;
import de.talnolor.main.TalnolorUtils;

/**
 * Basisklasse für alle HCI-Services. Hier werden Aufgaben übernommen, die von jedem Service benötigt werden.
 */

public class HciServiceBase {
	/**
	 * Session-ID für alle HCI-Calls
	 */
	protected static String sessionId = null;

	/**
	 * Kontext, z. B. um Preferences auszulesen
	 */
	protected AppContext context;
	/**
	 * konfigurierter Gson-Instanz für das Parsen der HCI-Daten
	 */
	protected Gson gson;

	/**
	 * Konstruktor. Bindet den Kontext und konfiguriert den Parser.
	 */

	public HciServiceBase(AppContext context) {
		this.context = context;

		GsonBuilder builder = new GsonBuilder();
		// The adapter picks the concrete result class per frame from its "meth" field.
		builder.registerTypeAdapter(HCIServiceResultFrame.class, new ServiceResultFrameAdapter());
		builder.excludeFieldsWithoutExposeAnnotation();

		/* optional: HCI-Version setzen */
		if (this.context.getController().hasKey("HCI_VERSION")) {
			// The optional HCI_VERSION property must parse as a double, or construction throws
			// NumberFormatException.
			builder.setVersion(Double.parseDouble(this.context.getController().getConfig("HCI_VERSION")));
		}

		gson = builder.create();
	}

	/**
	 * Stellt ein Anfrage-Objekt mit den Daten aus der Konfigurationsdatei zusammen. Dies ist die Basis für alle
	 * Anfragen.
	 * 
	 * @return Anfrage-Objekt mit ausgefülltem Basis-Teil
	 */

	protected HCIRequest buildRequest() {
		// The request language comes from the text resources, and auth and client are rebuilt from
		// configuration on every request.
		HCIRequest request = new HCIRequest(HCIVersion.fromValue(context.getController().getConfig("HCI_VERSION")),
				Texts.getText("CNF_LANG_KEY3"), buildAuth(), buildClient());

		// The session id is static, so every service instance reuses the id that the last parsed
		// response returned.
		if (sessionId != null) {
			request.setId(sessionId);
		}

		return request;
	}

	/**
	 * Stellt ein Konfigurations-Objekt mit den Daten aus der Konfigurationsdatei zusammen.
	 * 
	 * @return Konfigurations-Objekt für HCI-Anfragen
	 */

	protected HCIRequestConfig buildRequestConfig() {
		HCIRequestConfig cfg = new HCIRequestConfig();

		cfg.setEco(true);
		cfg.setPlst(true);
		cfg.setPoly(true);
		cfg.setPolyEnc(HCIPolylineEncoding.GPA);
		cfg.setTarif(true);

		return cfg;
	}

	/**
	 * Erstellt die Authentifizierungs-Informationen aus der Konfiguration.
	 * 
	 * @return Authentifizierungs-Objekt
	 */

	protected HCIAuth buildAuth() {
		/* Authentifizierung */
		HCIAuth auth = new HCIAuth();
		auth.setAid(context.getController().getConfig("HCI_AUTH_AID"));
		auth.setType(HCIAuthType.fromValue(context.getController().getConfig("HCI_AUTH_TYPE")));
		auth.setUser(context.getController().getConfig("HCI_AUTH_USER"));
		auth.setPw(context.getController().getConfig("HCI_AUTH_PW"));

		return auth;
	}

	/**
	 * Erstellt die Client-Informationen.
	 * 
	 * @return Client-Objekt
	 */

	protected HCIClient buildClient() {
		/* Client */
		HCIClient clientL = new HCIClient();
		clientL.setId(HCIClientId.VAO);
		clientL.setName(AppHelper.getManifestValue(context, "MIDlet-Name"));
		clientL.setUa(AppHelper.buildUserAgent(context));
		clientL.setType(HCIClientType.AND);
		clientL.setOs("Android " + Build.VERSION.RELEASE);
		clientL.setV(AppHelper.getAppVersion(context));

		return clientL;
	}

	/**
	 * Parst eine HCI-Antwort und übernimmt deren Session-ID.
	 */
	public HCIResult parseResult(byte[] src) {
		HCIResult res = gson.fromJson(TalnolorUtils.bytesToString(src), HCIResult.class);
		// Only a non-null id from the response replaces the stored session id.
		if (res.getId() != null && res.getId() != sessionId) {
			sessionId = res.getId();
		}
		return res;
	}

	/**
	 * Wandelt einen Index in einer Vorwahlliste, wie z. B. in der Ortssuche (Alle - Bhf - Adresse - POI) in einen von der HCI-Schnittstelle repräsentierten Wert um.
	 * 
	 * @param type
	 *            numerischer Wert der Vorwahl
	 * @return entsprechender HCI-Feldwert
	 */

	protected HCILocationType locationTypeFromIndex(int type) {
		// Unknown indices fall back to ALL, just like 0.
		HCILocationType locType = HCILocationType.ALL;
		switch (type) {
		case 1:
			locType = HCILocationType.S;
			break;
		case 2:
			locType = HCILocationType.A;
			break;
		case 3:
			locType = HCILocationType.P;
			break;
		case 0:
			locType = HCILocationType.ALL;
			break;
		}
		return locType;
	}

	/**
	 * Wandelt einen von der HCI-Schnittstelle repräsentierten Wert in einen Index in der Vorwahlliste um.
	 * 
	 * @param type
	 *            HCI-Feldwert
	 * @return entsprechender numerischer Wert der Vorwahl
	 */

	protected int locationTypeToIndex(HCILocationType type) {
		// Types other than S, A and P map to 0 (all).
		int locType = 0;
		switch (type) {
		case S:
			locType = 1;
			break;
		case A:
			locType = 2;
			break;
		case P:
			locType = 3;
			break;
		}
		return locType;
	}

}
