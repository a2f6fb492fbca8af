/*
 * Checked exception whose message holds the reason a client operation failed.
 */
package org.selletor.vnet.client;

public class VNCException extends Exception {
	public VNCException(String why)
	{
		super(why);
	}
}
