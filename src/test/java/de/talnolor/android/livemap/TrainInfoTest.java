package de.talnolor.android.livemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talnolor.android.livemap2.ItemSnapshot;
import de.talnolor.main.TalnolorApp;
import de.talnolor.main.TalnolorDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrainInfoTest {

	/** A train is drawn between the two positions around now, heading where it goes; standing with no speed; nowhere without two positions. */
	@Test
	public void positionIsInterpolatedBetweenTheSamplesAroundNow() {
		TrainInfo train = new TrainInfo(Robolectric.buildActivity(TalnolorApp.class).get(), "T1");
		long now = new TalnolorDateTime().getMillis();
		// latitude first, as every snapshot of the map keeps it
		train.addSample(1, 52500000, 13400000, 60, now - 10000, 0, 2);
		// A single sample is not enough to place the train.
		assertNull(train.updatePosition(true));
		train.addSample(1, 52500000, 13500000, 60, now + 1000000, 0, 2);
		ItemSnapshot at = train.updatePosition(true);
		assertEquals(52500000, at.getWidth());
		// Worked: now lies 10 s into a 1010 s span, so 13400000 + 100000 × 10/1010 ≈ 13400990; the
		// 200 covers the milliseconds between now and updatePosition.
		assertEquals(13401000, at.getHeight(), 200);
		// Same latitude and growing longitude: heading 90, due east.
		assertEquals(90, train.getHeading(), 0.01);
		assertFalse(train.isStanding());
		assertEquals("2", train.getDelay());

		// a newer batch replaces the positions: the train now stands still
		train.addSample(2, 52510000, 13450000, 0, now - 10000, 0, 0);
		train.addSample(2, 52510000, 13450000, 0, now + 10000, 0, 0);
		at = train.updatePosition(true);
		assertEquals(52510000, at.getWidth());
		// Both samples are at the same point, so the position is exactly that point.
		assertEquals(13450000, at.getHeight());
		assertTrue(train.isStanding());
	}
}
