/*
 * Drives XModemPort through whole XMODEM, YMODEM, YMODEM-G, MODEM7 and text-mode transfers and
 * checks the files that land on disk, the listener events and the reported exceptions. Each test
 * joins two ports over a loopback socket pair, or joins one port to a raw socket that the test
 * writes and reads by hand. Fault can be slipped under either port's output to corrupt or drop
 * chosen bytes. The tests rely on send and receive returning while the transfer runs, since
 * transfer() calls both in turn and only then waits for transferDone. Every socket opened goes
 * into one list, which is closed after each test.
 */
package Serialio.xmodem;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;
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
	/**
	 * Holds the sent files and receive folders, so every test starts from an empty root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects both ends of every line() pair so closeSockets can close them even when an
	 * assertion fails mid-test.
	 */
	private final List<Socket> sockets = new ArrayList<Socket>();

	/**
	 *  Records the events of one listener
	 */
	static class Events implements XModemListener
	{
		final List<String> begins = new ArrayList<String>();
		final List<Long> data = new ArrayList<Long>();
		/**
		 * Released once per transferDone, so a listener reused over several transfers can be
		 * awaited once for each.
		 */
		final Semaphore done = new Semaphore(0);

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
			done.release();
		}

		/**
		 * Fails the test instead of hanging when a transfer never ends; the 60 s limit covers the
		 * slow start-retry tests.
		 */
		void await() throws InterruptedException
		{
			assertTrue("transferDone not called", done.tryAcquire(60, TimeUnit.SECONDS));
		}
	}

	/**
	 *  Puts errors on the line: the count bytes written from position at
	 *  are replaced, or dropped when the replacement is -1
	 */
	static class Fault extends FilterOutputStream
	{
		/**
		 * Counts every byte written, because FilterOutputStream sends array writes through
		 * write(int) one byte at a time.
		 */
		private long pos;
		private final long at, count;
		private final int replacement;

		Fault(OutputStream out, long at, long count, int replacement)
		{
			super(out);
			this.at = at;
			this.count = count;
			this.replacement = replacement;
		}

		public void write(int b) throws IOException
		{
			// Bytes in [at, at + count) are touched. For example, at = 3, count = 1, replacement =
			// -1 drops only the fourth byte, while at = -1, count = 1 covers no written byte.
			if (pos < at || pos >= at + count)
				out.write(b);
			else if (replacement >= 0)
				out.write(replacement);
			pos++;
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
		// Port 0 takes a free ephemeral port, and the backlog of 1 is enough for the single
		// connect that follows.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket a = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
		Socket b = server.accept();
		// The listening socket is only needed for this one accept and is not tracked for cleanup.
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
		// A count of 0 installs a Fault that changes nothing, so every port pair is wired the same
		// way.
		return ports(0, 0, 0, -1);
	}

	/** Two ports on a line where the output of one of them, side, has a fault */
	XModemPort[] ports(int side, long at, long count, int replacement) throws IOException
	{
		Socket[] line = line();
		XModemPort[] p = new XModemPort[]{port(line[0]), port(line[1])};
		p[side].setOutputStream(new Fault(line[side].getOutputStream(), at, count, replacement));
		return p;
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
		// Seeding with the length makes the content repeatable: the same length always gives the
		// same bytes.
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
		// Padding is less than one 128-byte block, and each padding byte must be 26, the SUB
		// character.
		assertTrue(got.length >= expected.length && got.length < expected.length + 128);
		assertArrayEquals(expected, Arrays.copyOf(got, expected.length));
		for (int i = expected.length; i < got.length; i++)
			assertEquals(26, got[i]);
	}

	/**
	 *  Starts send() of the files on p[0], then receive(dir) on p[1], and
	 *  waits for the receiver to end
	 *
	 *@return    the events of the sender and of the receiver
	 */
	Events[] transfer(XModemPort[] p, File dir, File... files) throws Exception
	{
		Events tx = listen(p[0]), rx = listen(p[1]);
		if (files.length == 1)
			p[0].send(files[0]);
		else
			p[0].send(files);
		p[1].receive(dir);
		rx.await();
		return new Events[]{tx, rx};
	}

	/** Reads what arrives on a raw socket until it is quiet for the given time */
	static byte[] drain(Socket s, int quietMs) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.setSoTimeout(quietMs);
		InputStream in = s.getInputStream();
		try
		{
			// Reading stops at end of stream or at the first gap longer than quietMs, whose
			// timeout is swallowed as the normal end.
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
		Events tx = transfer(p, dir, file("a.bin", content))[0];
		tx.await();
		assertNull(p[0].getTransferException());
		assertNull(p[1].getTransferException());
		// The first data event is expected after one whole 1K packet: 3 header bytes, 1024 data
		// bytes and 2 CRC bytes.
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
		// In checksum mode with 128-byte packets the first event is expected at 3 + 128 + 1 = 132
		// bytes.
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
		// With no sender, the receiver's invitations go out unanswered until it gives up, and the
		// test expects exactly these five bytes on the line.
		assertArrayEquals(new byte[]{'C', 'K', 'C', 'K', 21}, drain(line[0], 300));
	}

	@Test
	public void ymodemBatchArrivesAtExactLengthsWithReceiverStartedFirst() throws Exception
	{
		XModemPort[] p = ports();
		byte[] a = random(3000), b = random(20000);
		File dir = tmp.newFolder("in");
		p[0].setYmodemBat(true);
		p[1].setMCRCMode(true);
		Events rx = listen(p[1]);
		Events tx = listen(p[0]);
		p[1].receive(dir);
		// The pause lets the receiver start inviting before the sender exists, which tests the
		// receiver-first order.
		Thread.sleep(350);
		p[0].send(new String[]{file("a.bin", a).getPath(), file("b.bin", b).getPath()});
		tx.await();
		rx.await();
		assertNull(p[0].getTransferException());
		assertNull(p[1].getTransferException());
		// YMODEM headers carry exact lengths, so the receiver learns both sizes and the files
		// arrive unpadded.
		assertEquals(Arrays.asList("a.bin 3000", "b.bin 20000"), rx.begins.subList(0, 2));
		assertArrayEquals(a, read(new File(dir, "a.bin")));
		assertArrayEquals(b, read(new File(dir, "b.bin")));
	}

	@Test
	public void ymodemHeaderHoldsLengthTimeModeAndWhatIsLeft() throws Exception
	{
		Socket[] line = line();
		XModemPort tx = port(line[0]);
		tx.setYmodemBat(true);
		File a = file("a.bin", random(300));
		a.setLastModified(1700000000000L);
		tx.send(new File[]{a, file("b.bin", random(200))});
		line[1].getOutputStream().write('C');
		byte[] packet = new byte[133];
		InputStream in = line[1].getInputStream();
		// Keeps reading until all 133 bytes arrive: SOH, block 0, its complement, 128 header bytes
		// and the 2 CRC bytes asked for by 'C'.
		for (int n = 0; n < packet.length; n += in.read(packet, n, packet.length - n));
		assertEquals(1, packet[0]);
		assertEquals(0, packet[1]);
		String header = new String(packet, 3, 128, "US-ASCII");
		// The fields are the name, decimal length, modification time in octal seconds, octal mode,
		// a 0, the 2 files still to send, their 500 bytes in total, and a final 0.
		String fields = "a.bin\0" + "300 " + Long.toOctalString(1700000000L) + " 100600 0 2 500 0";
		assertEquals(fields, header.substring(0, fields.length()));
		// The fields must be followed directly by a NUL, with nothing between them.
		assertEquals(fields.length(), header.indexOf(0, fields.length()));
	}

	@Test
	public void ymodemGStreamsAndEndsOnAnyError() throws Exception
	{
		byte[] content = random(5000);
		for (long at : new long[]{-1, 1029 + 100})	// no error, then a byte of data packet 1
		{
			XModemPort[] p = ports(0, at, 1, 0x55);
			File dir = tmp.newFolder("in" + at);
			p[0].setYmodemBat(true);
			p[1].setYmodemG(true);
			transfer(p, dir, file("a.bin", content));
			if (at < 0)
			{
				assertNull(p[1].getTransferException());
				assertArrayEquals(content, read(new File(dir, "a.bin")));
			} else
			{
				// YMODEM-G has no retransmission, so one changed byte must end the transfer and
				// leave no partial file.
				assertTrue(p[1].getTransferException() instanceof XMException);
				assertFalse(new File(dir, "a.bin").exists());
			}
		}
	}

	@Test
	public void modem7BatchMovesEachFileUnderItsName() throws Exception
	{
		XModemPort[] p = ports();
		byte[] a = random(200), b = random(1000);
		File dir = tmp.newFolder("in");
		p[0].setModem7Bat(true);
		p[1].setModem7Bat(true);
		transfer(p, dir, file("a.bin", a), file("b.bin", b))[0].await();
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
			transfer(p, dir, file("a.txt", content));
			assertNull(p[1].getTransferException());
			assertArrayEquals("mode " + mode, content, read(new File(dir, "got.txt")));
		}
	}

	@Test
	public void rejectedPacketIsSentAgainAndCountedOnce() throws Exception
	{
		// With 128-byte CRC packets the header and packet 1 take 133 bytes each, so offset 276
		// falls 10 bytes into packet 2.
		XModemPort[] p = ports(0, 133 + 133 + 10, 1, 0x55);	// a byte of data packet 2
		byte[] content = random(3000);
		File dir = tmp.newFolder("in");
		p[0].setYmodemBat(true);
		p[0].setLongPack(false);
		p[1].setMCRCMode(true);
		p[1].setLongPack(false);
		Events rx = transfer(p, dir, file("a.bin", content))[1];
		assertNull(p[1].getTransferException());
		assertArrayEquals(content, read(new File(dir, "a.bin")));
		// The final count equal to the file length shows that the resent packet was not added
		// twice.
		assertEquals(Long.valueOf(3000), rx.data.get(rx.data.size() - 1));
	}

	@Test
	public void repeatedPacketIsDiscarded() throws Exception
	{
		// the receiver writes NAK, header ACK, NAK, then the ACK of packet 1, which is lost
		XModemPort[] p = ports(1, 3, 1, -1);
		byte[] content = random(256);
		content[0] = 4;	// packet 1 is 4 and 127 NULs: its checksum is 4, an EOT
		Arrays.fill(content, 1, 128, (byte) 0);
		File dir = tmp.newFolder("in");
		p[0].setYmodemBat(true);
		transfer(p, dir, file("a.bin", content));
		assertNull(p[1].getTransferException());
		assertArrayEquals(content, read(new File(dir, "a.bin")));
	}

	@Test
	public void tenErrorsInARowAbortAndDeleteThePartialFile() throws Exception
	{
		// Packet 1 in checksum mode is 132 bytes and passes intact; every later byte becomes 1.
		// Halving Long.MAX_VALUE keeps at + count from overflowing.
		XModemPort[] p = ports(0, 132, Long.MAX_VALUE / 2, 1);	// after packet 1, only SOH
		File dir = tmp.newFolder("in");
		p[0].setLongPack(false);
		p[1].setXModemFileName("got.bin");
		Events rx = transfer(p, dir, file("a.bin", random(1000)))[1];
		assertTrue(p[1].getTransferException() instanceof XMException);
		// A single begin event shows the file was opened before the errors, so its absence
		// afterwards means it was deleted.
		assertEquals(1, rx.begins.size());
		assertFalse(new File(dir, "got.bin").exists());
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
		// The streams close on cancel, so drain ends at end of stream and the last three bytes
		// must be CAN (24).
		byte[] sent = drain(line[0], 5000);	// ends at EOF, as the streams are closed
		assertArrayEquals(new byte[]{24, 24, 24}, Arrays.copyOfRange(sent, sent.length - 3, sent.length));

		XModemPort[] p = ports();
		Events tx = listen(p[0]);
		p[0].send(file("a.bin", random(100)));
		Thread.sleep(300);
		// The second half cancels the receiving port of a real pair, and the waiting sender must
		// then fail with XMException.
		p[1].cancel();
		tx.await();
		assertTrue(p[0].getTransferException() instanceof XMException);
	}

	@Test
	public void receiveThatNeverStartsGivesUp() throws Exception
	{
		XModemPort[] p = ports();
		p[1].setStartRxRetryCount(3);
		p[1].setStartRxRetryTimeout(1);
		Events ev = listen(p[1]);
		long start = System.currentTimeMillis();
		p[1].receive(tmp.getRoot());
		ev.await();
		// With three retries the waits add up to 100 + 1000 + 1000 ms, which is above the 2000 ms
		// asserted.
		assertTrue(p[1].getTransferException() instanceof ExTransferStart);
		// the first wait is 100 ms, each later one the second asked for
		assertTrue(System.currentTimeMillis() - start >= 2000);
	}

	@Test
	public void listenersGetEventsUntilRemoved() throws Exception
	{
		XModemPort[] p = ports();
		Events removed = listen(p[0]);
		p[0].removeXModemListener(removed);
		p[1].setXModemFileName("got.bin");
		Events tx = transfer(p, tmp.newFolder("in"), file("a.bin", random(300)))[0];
		tx.await();
		assertEquals(Arrays.asList("a.bin 300"), tx.begins);
		// 300 bytes in 128-byte checksum packets make three packets, so three events with growing
		// totals, the last at least 300.
		assertEquals(3, tx.data.size());
		for (int i = 1; i < tx.data.size(); i++)
			assertTrue(tx.data.get(i) > tx.data.get(i - 1));
		assertTrue(tx.data.get(2) >= 300);
		assertTrue(removed.begins.isEmpty() && removed.data.isEmpty());
		// No permit means transferDone never reached the removed listener either.
		assertEquals(0, removed.done.availablePermits());
	}

	@Test
	public void outcomeAndCountersFollowEachTransfer() throws Exception
	{
		XModemPort[] p = ports();
		File dir = tmp.newFolder("in");
		p[1].setXModemFileName("got.bin");
		Events rx = listen(p[1]);
		Events tx = listen(p[0]);
		// Both ports and listeners are reused, so the file counters must grow by one per transfer
		// rather than reset.
		for (int n = 1; n <= 2; n++)
		{
			// The same a.bin path is rewritten each round with a different length.
			p[0].send(file("a.bin", random(100 * n)));
			p[1].receive(dir);
			tx.await();
			rx.await();
			assertNull(p[0].getTransferException());
			assertNull(p[1].getTransferException());
			assertEquals(n, p[0].getFileSent());
			assertEquals(n, p[1].getFileReceived());
		}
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
		// The octal escape \000 ends after three digits, so the header reads "../evil", a NUL,
		// then "5 0 100644 0 1 5 0".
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
		// The refused name must end with three CAN bytes, and nothing may be written next to the
		// receive folder.
		assertArrayEquals(new byte[]{24, 24, 24}, Arrays.copyOfRange(answer, answer.length - 3, answer.length));
		assertFalse(new File(tmp.getRoot(), "evil").exists());
	}

	@Test
	public void protocolLogHasALineForEachStep() throws Exception
	{
		XModemPort[] p = ports();
		File log = new File(tmp.getRoot(), "send.log");
		// The log must be opened before the transfer starts and closed after it ends, so that the
		// whole run is in the file before it is read.
		p[0].openLogFile(log.getPath());
		p[1].setXModemFileName("got.bin");
		transfer(p, tmp.newFolder("in"), file("a.bin", random(300)))[0].await();
		p[0].closeLogFile();
		String text = new String(read(log), "US-ASCII");
		// Log lines end with CR LF, so the checks match that exact ending.
		assertTrue(text.startsWith("XMODEM Send Function\r\n"));
		assertTrue(text.contains("File Name:a.bin"));
		assertTrue(text.contains("EOT sent\r\n"));
		assertTrue(text.contains("Send Complete"));
	}
}
