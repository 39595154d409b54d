package Serialio.xmodem;

/**
 *  Thrown when a receive never starts, so callers can tell it from a
 *  receive that broke off.
 */
public class ExTransferStart extends XMException
{
	/**
	 *  Constructor with a message
	 *
	 *@param  message  the reason the receive did not start
	 */
	public ExTransferStart(String message)
	{
		super(message);
	}
}
