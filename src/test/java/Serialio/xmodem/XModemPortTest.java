package Serialio.xmodem;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 *  Runs the jobs of XModemPort between two ports joined by a loopback
 *  socket pair, or between a port and a raw socket playing the peer.
 */
public class XModemPortTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final List<Socket> sockets = new ArrayList<Socket>();

	/**
	 *  Records the events of one listener
	 */
	static class Events implements XModemListener
	{
		final List<String> begins = new ArrayList<String>();
		final List<Long> data = new ArrayList<Long>();
		final CountDownLatch done = new CountDownLatch(1);

		public void transferBegin(String name, long length)
		{
			begins.add(name + " " + length);
		}

		public void transferData(long totalBytes)
		{
			data.add(totalBytes);
		}

		public void transferDone()
		{
			done.countDown();
		}

		void await() throws InterruptedException
		{
			assertTrue("transferDone not called", done.await(60, TimeUnit.SECONDS));
		}
	}

	@After
	public void closeSockets() throws IOException
	{
		for (Socket s : sockets)
			s.close();
	}

	/** A connected loopback socket pair */
	Socket[] line() throws IOException
	{
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket a = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		Socket b = server.accept();
		server.close();
		sockets.add(a);
		sockets.add(b);
		return new Socket[]{a, b};
	}

	static XModemPort port(Socket s) throws IOException
	{
		return new XModemPort(s.getOutputStream(), s.getInputStream());
	}

	/** Two ports on the two ends of a line */
	XModemPort[] ports() throws IOException
	{
		Socket[] line = line();
		return new XModemPort[]{port(line[0]), port(line[1])};
	}

	static Events listen(XModemPort xmp)
	{
		Events ev = new Events();
		xmp.addXModemListener(ev);
		return ev;
	}

	File file(String name, byte[] content) throws IOException
	{
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), content);
		return f;
	}

	static byte[] random(int length)
	{
		byte[] b = new byte[length];
		new Random(length).nextBytes(b);
		return b;
	}

	static byte[] read(File f) throws IOException
	{
		return Files.readAllBytes(f.toPath());
	}

	/** XMODEM and MODEM7 pad the last packet with SUB to a multiple of 128 */
	static void assertPadded(byte[] expected, File f) throws IOException
	{
		byte[] got = read(f);
		assertEquals(0, got.length % 128);
		assertTrue(got.length >= expected.length && got.length < expected.length + 128);
		assertArrayEquals(expected, Arrays.copyOf(got, expected.length));
		for (int i = expected.length; i < got.length; i++)
			assertEquals(26, got[i]);
	}

	/** Reads what arrives on a raw socket until it is quiet for the given time */
	static byte[] drain(Socket s, int quietMs) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.setSoTimeout(quietMs);
		InputStream in = s.getInputStream();
		try
		{
			for (int c; (c = in.read()) != -1; )
				out.write(c);
		} catch (java.net.SocketTimeoutException ex)
		{
		}
		return out.toByteArray();
	}

	@Test
	public void xmodemSendWithCrcAnd1KPackets() throws Exception
	{
		XModemPort[] p = ports();
		byte[] content = random(2000);
		File dir = tmp.newFolder("in");
		p[1].setXModemFileName("got.bin");
		p[1].setMCRCMode(true);
		Events rx = listen(p[1]);
		Events tx = listen(p[0]);
		p[0].send(file("a.bin", content));
		p[1].receive(dir);
		tx.await();
		rx.await();
		assertNull(p[0].getTransferException());
		assertNull(p[1].getTransferException());
		assertEquals(Long.valueOf(3 + 1024 + 2), tx.data.get(0));
		assertPadded(content, new File(dir, "got.bin"));
	}

	@Test
	public void xmodemReceiveWithChecksum() throws Exception
	{
		XModemPort[] p = ports();
		byte[] content = random(300);
		File dir = tmp.newFolder("in");
		p[1].setXModemFileName("got.bin");
		Events rx = listen(p[1]);
		Events tx = listen(p[0]);
		p[0].send(file("a.bin", content).getPath());
		p[1].receive(dir);
		tx.await();
		rx.await();
		assertNull(p[1].getTransferException());
		assertEquals(Long.valueOf(3 + 128 + 1), tx.data.get(0));
		assertPadded(content, new File(dir, "got.bin"));
	}

	@Test
	public void receiverSwapsInvitationAfterSwapCount() throws Exception
	{
		Socket[] line = line();
		XModemPort rx = port(line[1]);
		rx.setMCRCMode(true);
		rx.setStartRxSwapCount(2);
		rx.setStartRxRetryCount(3);
		Events ev = listen(rx);
		rx.receive(tmp.getRoot());
		ev.await();
		assertArrayEquals(new byte[]{'C', 'K', 'C', 'K', 21}, drain(line[0], 300));
	}

	@Test
	public void modem7BatchMovesEachFileUnderItsName() throws Exception
	{
		XModemPort[] p = ports();
		byte[] a = random(200), b = random(1000);
		File dir = tmp.newFolder("in");
		p[0].setModem7Bat(true);
		p[1].setModem7Bat(true);
		Events rx = listen(p[1]);
		Events tx = listen(p[0]);
		p[1].receive(dir);
		p[0].send(new File[]{file("a.bin", a), file("b.bin", b)});
		tx.await();
		rx.await();
		assertNull(p[0].getTransferException());
		assertNull(p[1].getTransferException());
		assertPadded(a, new File(dir, "a.bin"));
		assertPadded(b, new File(dir, "b.bin"));
	}

	@Test
	public void textModesArriveExactly() throws Exception
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 40; i++)
			text.append("line ").append(i).append('\n');
		byte[] content = text.toString().getBytes("US-ASCII");
		for (char mode : new char[]{'t', 'a'})
		{
			XModemPort[] p = ports();
			File dir = tmp.newFolder("in" + mode);
			p[0].setTransferMode(mode);
			p[1].setTransferMode(mode);
			p[1].setMCRCMode(true);
			p[1].setLongPack(false);
			p[1].setXModemFileName("got.txt");
			Events rx = listen(p[1]);
			p[0].send(file("a.txt", content));
			p[1].receive(dir);
			rx.await();
			assertNull(p[1].getTransferException());
			assertArrayEquals("mode " + mode, content, read(new File(dir, "got.txt")));
		}
	}

	@Test
	public void cancelEndsLocalTransferAndStopsWaitingSender() throws Exception
	{
		Socket[] line = line();
		XModemPort rx = port(line[1]);
		rx.setCloseOnCancel(true);
		Events ev = listen(rx);
		rx.receive(tmp.getRoot());
		Thread.sleep(300);
		rx.cancel();
		ev.await();
		assertNotNull(rx.getTransferException());
		byte[] sent = drain(line[0], 5000);	// ends at EOF, as the streams are closed
		assertArrayEquals(new byte[]{24, 24, 24}, Arrays.copyOfRange(sent, sent.length - 3, sent.length));

		XModemPort[] p = ports();
		Events tx = listen(p[0]);
		p[0].send(file("a.bin", random(100)));
		Thread.sleep(300);
		p[1].cancel();
		tx.await();
		assertTrue(p[0].getTransferException() instanceof XMException);
	}

	@Test
	public void receiveThatNeverStartsGivesUp() throws Exception
	{
		XModemPort[] p = ports();
		p[1].setStartRxRetryCount(3);
		Events ev = listen(p[1]);
		p[1].receive(tmp.getRoot());
		ev.await();
		assertTrue(p[1].getTransferException() instanceof ExTransferStart);
	}

	@Test
	public void listenersGetEventsUntilRemoved() throws Exception
	{
		XModemPort[] p = ports();
		Events rx = listen(p[1]);
		Events tx = listen(p[0]);
		Events removed = listen(p[0]);
		p[0].removeXModemListener(removed);
		p[0].send(file("a.bin", random(300)));
		p[1].setXModemFileName("got.bin");
		p[1].receive(tmp.newFolder("in"));
		tx.await();
		rx.await();
		assertEquals(Arrays.asList("a.bin 300"), tx.begins);
		assertEquals(3, tx.data.size());
		for (int i = 1; i < tx.data.size(); i++)
			assertTrue(tx.data.get(i) > tx.data.get(i - 1));
		assertTrue(tx.data.get(2) >= 300);
		assertTrue(removed.begins.isEmpty() && removed.data.isEmpty());
		assertEquals(1, removed.done.getCount());
	}

	@Test
	public void nameLeadingOutOfDirectoryIsRefused() throws Exception
	{
		Socket[] line = line();
		XModemPort rx = port(line[1]);
		File dir = tmp.newFolder("in");
		Events ev = listen(rx);
		rx.receive(dir);
		assertEquals(21, line[0].getInputStream().read());	// NAK: checksum mode
		byte[] packet = new byte[132];
		packet[0] = 1;
		packet[2] = (byte) 0xff;
		byte[] header = "../evil\0005 0 100644 0 1 5 0".getBytes("US-ASCII");
		System.arraycopy(header, 0, packet, 3, header.length);
		int sum = 0;
		for (int i = 3; i < 131; i++)
			sum += packet[i];
		packet[131] = (byte) sum;
		line[0].getOutputStream().write(packet);
		ev.await();
		assertTrue(rx.getTransferException() instanceof XMException);
		byte[] answer = drain(line[0], 300);
		assertArrayEquals(new byte[]{24, 24, 24}, Arrays.copyOfRange(answer, answer.length - 3, answer.length));
		assertFalse(new File(tmp.getRoot(), "evil").exists());
	}

	@Test
	public void protocolLogHasALineForEachStep() throws Exception
	{
		XModemPort[] p = ports();
		File log = new File(tmp.getRoot(), "send.log");
		p[0].openLogFile(log.getPath());
		Events tx = listen(p[0]);
		p[0].send(file("a.bin", random(300)));
		p[1].setXModemFileName("got.bin");
		p[1].receive(tmp.newFolder("in"));
		tx.await();
		p[0].closeLogFile();
		String text = new String(read(log), "US-ASCII");
		assertTrue(text.startsWith("XMODEM Send Function\r\n"));
		assertTrue(text.contains("File Name:a.bin"));
		assertTrue(text.contains("EOT sent\r\n"));
		assertTrue(text.endsWith("\r\n"));
		assertTrue(text.contains("Send Complete"));
	}
}
