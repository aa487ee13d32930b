/*
 * Holds one layer entry parsed from configuration; LocationLayerConfig reads and changes its
 * package-visible fields directly.
 */
package de.talnolor.android.detail;

class LocationLayerItem
{
	final LocationLayerConfig owner;
	/**
	 * Starts false, so every item stays hidden until setItemEnabled turns it on.
	 */
	boolean visible;
	String name;
	private int type;
	String title;
	int[] categories;
	int group;
	boolean poiOnly;
	String url;

	public LocationLayerItem(LocationLayerConfig o, String name, int type, String title, int[] categories, int group, boolean poiOnly, String url)
	{
		// Objekt merken
		owner = o;

		// Eigenschaften merken
		this.name       = name;
		this.type       = type;
		this.title		= title;
		this.categories = categories;
		this.group      = group;
		this.poiOnly    = poiOnly;
		this.url        = url;
	}
}
