/*
 * One search suggestion: title, departure-arrival line and position link.
 */
package de.talnolor.framework;

class TrainSearchResult
{
	String title;
	String subline;
	String trainLink;

	final TrainSearchResultAdapter adapter;

	TrainSearchResult(TrainSearchResultAdapter adapter)
	{
		this.adapter = adapter;
	}
}
