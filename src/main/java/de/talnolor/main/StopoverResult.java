package de.talnolor.main;

/**
 * Result information of a Stopover search
 */
public class StopoverResult 
{
	public int cycle;
	public int puicCode;
	public int trainNumber;
	
	final StopoverRequest owner;

	/**
	 * -1 marks each field as not yet parsed.
	 */
	public StopoverResult(StopoverRequest o) {
		owner = o;
		trainNumber = -1;
		cycle = -1;
		puicCode = -1;
	}
}
