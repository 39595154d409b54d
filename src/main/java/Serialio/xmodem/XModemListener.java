package Serialio.xmodem;

/**
 *  Receives the progress events of an XModemPort transfer.
 */
public interface XModemListener
{
	/**
	 *  Called when a file starts
	 *
	 *@param  name    name of the file
	 *@param  length  length of the file, or 0 if not known
	 */
	public void transferBegin(String name, long length);


	/**
	 *  Called as data goes over the line
	 *
	 *@param  totalBytes  total bytes transferred
	 */
	public void transferData(long totalBytes);


	/**
	 *  Called when the transfer ends, also after a failure
	 */
	public void transferDone();
}
