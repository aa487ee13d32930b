/*
 * Feeds a hand-written trip search reply through TripSearchRequestBuilder.parseResult and checks
 * where its values land in the model. Sections refer to products and locations only by index into
 * the reply's shared common lists. The test therefore also resolves those indexes, as callers of
 * the model must.
 */
package de.talnolor.hci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import de.talnolor.hci.model.HCIConSection;
import de.talnolor.hci.model.HCIConnection;
import de.talnolor.hci.model.HCIResult;
import de.talnolor.hci.model.HCIServiceMethod;
import de.talnolor.hci.model.HCIServiceResultFrame;
import de.talnolor.hci.model.HCIServiceResult_TripSearch;
import de.talnolor.main.TalnolorApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HciResultParsingTest {
	/** A trip search reply with one connection of one train section from location 0 to location 1. */
	private static final String REPLY = "{\"id\":\"sess1\",\"ver\":\"1.10\",\"lang\":\"deu\",\"err\":\"OK\",\"svcResL\":[{\"meth\":\"TripSearch\",\"err\":\"OK\",\"res\":{"
			+ "\"common\":{\"locL\":[{\"lid\":\"A=1@L=8000001@\",\"type\":\"S\",\"name\":\"Alpha Hbf\",\"extId\":\"8000001\",\"crd\":{\"x\":13404954,\"y\":52520008}},"
			+ "{\"lid\":\"A=1@L=8000002@\",\"type\":\"S\",\"name\":\"Beta\",\"extId\":\"8000002\",\"crd\":{\"x\":13500000,\"y\":52600000}}],"
			+ "\"prodL\":[{\"name\":\"RE 1\",\"cls\":8,\"icoX\":0}],\"remL\":[],\"icoL\":[{\"res\":\"prod_reg\"}],\"himL\":[]},"
			+ "\"outConL\":[{\"cid\":\"C-0\",\"date\":\"2024-05-01\",\"dur\":\"0d00:40\",\"chg\":0,\"sDays\":{\"sDaysR\":\"daily\",\"sDaysB\":\"F\"},"
			+ "\"secL\":[{\"type\":\"JNY\",\"icoX\":0,\"dep\":{\"locX\":0,\"dTimeS\":\"0d14:05\",\"dPlatfS\":\"3\"},\"arr\":{\"locX\":1,\"aTimeS\":\"0d14:45\",\"aPlatfS\":\"1\"},"
			+ "\"jny\":{\"jid\":\"J1\",\"prodX\":0,\"dirTxt\":\"Beta\",\"poly\":{\"crdEncYX\":\"_p~iF~ps|U\"}}}]}],"
			+ "\"outCtxScrB\":\"B1\",\"outCtxScrF\":\"F1\",\"fpB\":\"2024-05-01\",\"fpE\":\"2024-05-01\"}}]}";

	@Test
	public void tripSearchReplyIsReadIntoTheModel() {
		// the app's own activity as the context (configuration), not started
		TalnolorApp context = Robolectric.buildActivity(TalnolorApp.class).get();
		// parseResult takes raw bytes, so the reply is encoded as UTF-8, which covers any
		// non-ASCII names.
		HCIResult result = new TripSearchRequestBuilder(context).parseResult(REPLY.getBytes(StandardCharsets.UTF_8));

		assertEquals("sess1", result.getId());
		// A reply whose err fields are "OK" is expected to give direct request error code 30.
		assertEquals(30, result.getDirectRequestErrorCode());
		HCIServiceResultFrame frame = result.getSvcResL().get(0);
		// The frame's meth string "TripSearch" is read as the enum constant TRIP_SEARCH.
		assertEquals(HCIServiceMethod.TRIP_SEARCH, frame.getMeth());
		// The type of res follows meth, so a trip search frame must hold the trip search result
		// class for the cast below.
		assertTrue(frame.getRes() instanceof HCIServiceResult_TripSearch);

		HCIServiceResult_TripSearch trips = (HCIServiceResult_TripSearch) frame.getRes();
		// The outCtxScrF string is kept exactly as sent.
		assertEquals("F1", trips.getOutCtxScrF());
		HCIConnection con = trips.getOutConL().get(0);
		assertEquals("2024-05-01", con.getDate());
		HCIConSection section = con.getSecL().get(0);
		assertEquals("0d14:05", section.getDep().getDTimeS());
		// The journey's prodX of 0 picks the first entry of common.prodL, which is "RE 1".
		assertEquals("RE 1", trips.getCommon().getProdL().get(section.getJny().getProdX()).getName());
		// The arrival's locX of 1 picks the second location, Beta. Its crd y of 52600000 is kept
		// as the same integer.
		assertEquals(52600000, trips.getCommon().getLocL().get(section.getArr().getLocX()).getCrd().getY());
	}
}
