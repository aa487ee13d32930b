/*
 * Holds one timed position sample of a train, with its speed, state and delay.
 */
package de.talnolor.android.livemap;

class TrainSample {
	final TrainInfo owner;
	int x;
	int y;
	int speed;
	long time;
	int delay;
	int state;
	
	TrainSample(TrainInfo owner) {
		this.owner = owner;
	}
}
