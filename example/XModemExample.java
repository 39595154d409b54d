import Serialio.xmodem.XModemListener;
import Serialio.xmodem.XModemPort;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/**
 *  Moves files as a YMODEM batch over a loopback TCP socket, which stands
 *  in for a serial line.
 *
 *  java -cp target/classes example/XModemExample.java receive PORT DIR
 *  java -cp target/classes example/XModemExample.java send PORT FILE...
 */
public class XModemExample
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 3 || !(args[0].equals("receive") || args[0].equals("send")))
		{
			System.err.println("usage: receive PORT DIR | send PORT FILE...");
			System.exit(2);
		}
		int port = Integer.parseInt(args[1]);
		Socket line;
		if (args[0].equals("receive"))
		{
			ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
			line = server.accept();
			server.close();
		}
		else
			line = new Socket(InetAddress.getLoopbackAddress(), port);

		XModemPort xmp = new XModemPort(line.getOutputStream(), line.getInputStream());
		final CountDownLatch done = new CountDownLatch(1);
		xmp.addXModemListener(new XModemListener()
		{
			public void transferBegin(String name, long length)
			{
				System.out.println("transferBegin: " + name + " " + length);
			}

			public void transferData(long totalBytes)
			{
			}

			public void transferDone()
			{
				done.countDown();
			}
		});
		xmp.setYmodemBat(true);
		if (args[0].equals("receive"))
		{
			xmp.setMCRCMode(true);
			xmp.setLongPack(false);	// invite with 'C' alone: the sender still picks its packet size
			xmp.receive(new File(args[2]));
		}
		else
		{
			String[] files = new String[args.length - 2];
			System.arraycopy(args, 2, files, 0, files.length);
			xmp.send(files);
		}
		done.await();
		line.close();
		System.out.println("getTransferException: " + xmp.getTransferException());
		System.exit(xmp.getTransferException() == null ? 0 : 1);
	}
}
