package de.talnolor.framework;

/**
 * Value object describing one network map.
 */
public class NetworkMapEntry
{

	/**
	 * Icon is null when it could not be loaded; baseUrl is null for entries in the colon format.
	 */
	private CachedImage icon;
	private String name;
	private String baseUrl;
	private String fileName;

	/**
	 * Just pass all the parameters.
	 *
	 * @param icon as CachedImage
	 * @param name of network map
	 * @param baseUrl of network map files on server
	 * @param fileName of the network map
	 */
	public NetworkMapEntry(CachedImage icon, String name, String baseUrl, String fileName)
	{
		this.icon = icon;
		this.name = name;
		this.baseUrl = baseUrl;
		this.fileName = fileName;
	}

	/**
	 * Returns the icon.
	 *
	 * @return the icon
	 */
	public CachedImage getIcon() 
	{
		return icon;
	}

	/**
	 * Returns the name.
	 *
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns the base url.
	 *
	 * @return the base url
	 */
	public String getBaseUrl()
	{
		return baseUrl;
	}

	/**
	 * Returns the file name.
	 *
	 * @return the file name
	 */
	public String getFileName()
	{
		return fileName;
	}

}
