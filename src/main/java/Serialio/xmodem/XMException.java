package Serialio.xmodem;

import java.io.IOException;

/**
 *  Thrown when an XModem / YModem / MODEM7 transfer fails.
 */
public class XMException extends IOException
{
	/**
	 *  Constructor with a message
	 *
	 *@param  message  the reason the transfer failed
	 */
	public XMException(String message)
	{
		super(message);
	}
}
