package de.talnolor.main;

/**
 * Base for types built around a single connection request.
 */
public abstract class RequestBase
{
	/**
	 * The request this object is based on.
	 */
	protected ConnectionRequest request;
	
	/**
	 * @param con The ConnectionRequest object.
	 */
	public RequestBase(ConnectionRequest con)
	{
		request = con;
	}
}
