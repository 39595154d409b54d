package Serialio.xmodem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 *  Implements the XModem / YModem / MODEM7 transfer protocols over a pair
 *  of streams.
 */
public class XModemPort implements XModem,XMConstants
{
			private OutputStream		m_streamOut;
			private InputStream			m_streamIn;
			private RcvTask					reader;
			private SndTask					writer;

			private RandomAccessFile		m_fileInput;
			private RandomAccessFile 		m_fileOutput;
			private File					m_fileOutputDescr;	 // output file descriptor
			private int						m_byteCnt;				// byte count of the last buffer read
			private int						m_checksum;				// checksum of the last buffer read
			private String					m_xModemFileName;	 // file name used for XModem receives

			private byte[]					m_txBuffer;				// buffer for transmits
			private byte[]					m_rxBuffer;				// buffer for received data

			private int						m_fileSent;				// number of files sent
			private int						m_fileReceived;		// number of files received

			private int						m_rxBytesLeft;		// YMODEM receive file length count

			private Vector				m_listeners;			// transfer listeners

			private FileOutputStream	m_logFile;				// log file

//	Ymodem send counters
			private int			m_filesLeft;				// Ymodem files to send
			private long		m_txBytesLeft;		// Ymodem bytes to send

//	transfer mode flags
			private char		m_xmitType='b';				// 't' = text lf->crlf, 'a' = lf->cr, 'b' = binary
			private boolean		m_recvFlag;
			private boolean		m_sendFlag;
			private boolean		m_batchFlag;		// true if this is a batch transfer
			private boolean		m_crcMode;			// true if CRC mode
			private boolean		m_delFlag;
			private boolean		m_longPack=true;	// true if sending or receiving packets of 1024 bytes
			private boolean		m_mdm7Bat;			// true == modem7 batch transfer
			private boolean		m_YmodemBat=false;	// true == YMODEM batch transfer
			private boolean		m_tooBusy;
			private boolean		m_delayFlag;
			/**
			 * When false, an EOT must be confirmed by a second EOT after a NAK.
			 */
			private boolean		m_noEot=true;		// true == accept a single EOT without NAK verification
			private boolean		m_canCan;			// true == CAN-CAN cancels the transfer
			private boolean		m_YmodemG;			// true == transfer in YMODEM-G mode
			private boolean		m_checkLength;		// true == use and update m_rxBytesLeft

//	general variables
			private int 	m_nbChr;
			private long	m_currentBytes;
			private int		startRxRetryTime;
			private int		startRxRetryCount=60;
			private int		startRxSwapCount=30;
			private boolean	closeOnCancel = false;
			private String	xmpVer = "1.6";
			private String	logFormat =	"yyyy.MM.dd HH:mm:ss:SSS";
			private SimpleDateFormat logFmt = new SimpleDateFormat(logFormat);
			private Date	now;
			private Exception transferException;

	/**
	 *  Default Constructor
	 */
	public XModemPort()
	{
		initVars();
	}


	/**
	 *  Constructor with two streams
	 *
	 *@param  streamOut  The stream to send data on
	 *@param  streamIn   The stream to receive data from
	 */
	public XModemPort(OutputStream streamOut, InputStream streamIn)
	{
		initVars();
		m_streamOut = streamOut;
		m_streamIn = streamIn;
	}


	/**
	 *  Set the Output Stream for data
	 *
	 *@param  streamOut  The stream to send data on
	 */
	public void setOutputStream(OutputStream streamOut)
	{
		this.m_streamOut = streamOut;
	}


	/**
	 *  Get the Output Stream for data
	 *
	 *@return    The outputStream value
	 */
	public OutputStream getOutputStream()
	{
		return m_streamOut;
	}


	/**
	 *  Set the Input Stream
	 *
	 *@param  streamIn  The stream to receive data from
	 */
	public void setInputStream(InputStream streamIn)
	{
		this.m_streamIn = streamIn;
	}


	/**
	 *  Get the Input Stream
	 *
	 *@return    The inputStream value
	 */
	public InputStream getInputStream()
	{
		return m_streamIn;
	}


	/**
	 *  Set the Transmit buffer
	 *  May be set by the caller to reuse a previously allocated buffer
	 *
	 *@param  txBuffer  The transmit buffer.
	 */
	public void setTxBuffer(byte[] txBuffer)
	{
		this.m_txBuffer = txBuffer;
	}


	/**
	 *  Get the Transmit buffer
	 *
	 *@return    The transmit buffer.
	 */
	public byte[] getTxBuffer()
	{
		return m_txBuffer;
	}

	/**
	 *  Set the Receive buffer
	 *  May be set by the caller to reuse a previously allocated buffer
	 *  If no buffer is assigned, a 1024 byte buffer is allocated
	 *  before a transfer
	 *
	 *@param  rxBuffer  The receive buffer.
	 */
	public void setRxBuffer(byte[] rxBuffer)
	{
		this.m_rxBuffer = rxBuffer;
	}


	/**
	 *  Get the Receive buffer
	 *
	 *@return    The receive buffer.
	 */
	public byte[] getRxBuffer()
	{
		return m_rxBuffer;
	}


	/**
	 *  returns the number of files sent on this port
	 *
	 *@return    the number of files sent
	 */
	public int getFileSent()
	{
		return m_fileSent;
	}


	/**
	 *  returns the number of files received on this port
	 *
	 *@return    the number of files received
	 */
	public int getFileReceived()
	{
		return m_fileReceived;
	}


	/**
	 *  Set the transfer mode ('b'ytes, 't'ext or 'a')
	 *
	 *@param  xmitType  'b'ytes, 't'ext or 'a'
	 */
	public void setTransferMode(char xmitType)
	{
		this.m_xmitType = xmitType;
	}


	/**
	 *  Get the transfer mode ('b'ytes, 't'ext or 'a')
	 *
	 *@return    'b'ytes, 't'ext or 'a'
	 */
	public char getTransferMode()
	{
		return m_xmitType;
	}


	/**
	 *  Set to true if the transfer will use 1K packets
	 *
	 *@param  longPack  true if the transfer will use 1K packets
	 */
	public void setLongPack(boolean longPack)
	{
		this.m_longPack = longPack;
	}


	/**
	 *  True if the transfer will use 1K packets
	 *
	 *@return    True if the transfer will use 1K packets
	 */
	public boolean getLongPack()
	{
		return m_longPack;
	}


	/**
	 *  Set to true if transfer will be a YMODEM batch
	 *
	 *@param  YmodemBat  true if transfer will be a YMODEM batch
	 */
	public void setYmodemBat(boolean YmodemBat)
	{
		this.m_YmodemBat = YmodemBat;
	}


	/**
	 *  True if the transfer will be a YMODEM batch
	 *
	 *@return    True if the transfer will be a YMODEM batch
	 */
	public boolean getYmodemBat()
	{
		return m_YmodemBat;
	}


	/**
	 *  Set to true if transfer will be a modem7 batch
	 *
	 *@param  mdm7Bat  true if transfer will be a modem7 batch
	 */
	public void setModem7Bat(boolean mdm7Bat)
	{
		this.m_mdm7Bat = mdm7Bat;
	}


	/**
	 *  True if the transfer will be a modem7 batch
	 *
	 *@return    True if the transfer will be a modem7 batch
	 */
	public boolean getModem7Bat()
	{
		return m_mdm7Bat;
	}


	/**
	 *  Set to true if receives operating in CRC mode
	 *
	 *@param  crcMode  true if receives operating in CRC mode
	 */
	public void setMCRCMode(boolean crcMode)
	{
		this.m_crcMode = crcMode;
	}


	/**
	 *  True if receives operating in CRC mode
	 *
	 *@return    True if operating in CRC mode
	 */
	public boolean getMCRCMode()
	{
		return m_crcMode;
	}


	/**
	 *  Set to true if receives operating in YMODEM-g
	 *
	 *@param  YmodemG  true if receives operating in YMODEM-g
	 */
	public void setYmodemG(boolean YmodemG)
	{
		this.m_YmodemG = YmodemG;
	}


	/**
	 *  True if receives operating in YMODEM-g
	 *
	 *@return    True if receives operating in YMODEM-g
	 */
	public boolean getYmodemG()
	{
		return m_YmodemG;
	}


	/**
	 *  Set the file name used for XModem receives
	 *
	 *@param  xModemFileName  the file name
	 */
	public void setXModemFileName(String xModemFileName)
	{
		this.m_xModemFileName = xModemFileName;
	}


	/**
	 *  Get the file name used for XModem receives
	 *
	 *@return    the file name
	 */
	public String getXModemFileName()
	{
		return m_xModemFileName;
	}


	/**
	 *  Set the exception that ended the transfer operation
	 *
	 *@param  transferException  Exception or null
	 */
	void setTransferException(Exception transferException)
	{
		this.transferException = transferException;
	}


	/**
	 * The value is in seconds, kept as timeoutUnits, i.e. in units of 100 ms waits in rfile.
	 */
	public void setStartRxRetryTimeout(int timeoutSeconds)
	{
		startRxRetryTime = timeoutSeconds * 10;
	}


	/**
	 * This is the number of failed start attempts before ExTransferStart is thrown.
	 */
	public void setStartRxRetryCount(int count)
	{
		startRxRetryCount = count;
	}


	/**
	 * This is the failed start attempt at which the receiver switches between CRC and checksum
	 * invitations.
	 */
	public void setStartRxSwapCount(int count)
	{
		startRxSwapCount = count;
	}



	/**
	 *  Get transfer exception if one occurred during transfer operation
	 *
	 *@return    Exception or null
	 */
	public Exception getTransferException()
	{
		return transferException;
	}


	/**
	 *  Set to close the input and output streams on transfer cancelation
	 *
	 *@param  close  Set to true if closing on cancel
	 */
	public void setCloseOnCancel(boolean close)
	{
		this.closeOnCancel = close;
	}


	/**
	 *  True if closing on cancel
	 *
	 *@return    True if closing on cancel
	 */
	public boolean getCloseOnCancel()
	{
		return closeOnCancel;
	}


	/**
	 *  Close the input and output streams
	 *
	 *@exception  IOException  error closing a stream
	 */
	public void close() throws IOException
	{
		if (m_streamOut != null)
		{
			m_streamOut.close();
		}
		if (m_streamIn != null)
		{
			m_streamIn.close();
		}
	}




	/**
	 *  send a file
	 *
	 *@param  file             file to send
	 *@exception  IOException  error during transfer
	 *
	 */
	public void send(File file) throws IOException
	{
		sendImpl(new File[]{file});
	}


	/**
	 *  Sends a file
	 *
	 *@param  filename         filename to send
	 *@exception  IOException  error during transfer
	 *
	 */
	public void send(String filename) throws IOException
	{
		send(new File(filename));
	}


	/**
	 *  sends an array of files
	 *
	 *@param  inFiles          The array of files to send
	 *@exception  IOException  error during transfer
	 */
	public void send(File[] inFiles) throws IOException
	{
		sendImpl(inFiles);
	}


	/**
	 *  Sends an array of files
	 *
	 *@param  inFiles          The array of filenames to send
	 *@exception  IOException  error during transfer
	 */
	public void send(String[] inFiles) throws IOException
	{
		File fileArray[] = new File[inFiles.length];
		for (int i = 0; i < inFiles.length; i++)
		{
			fileArray[i] = new File(inFiles[i]);
		}
		sendImpl(fileArray);

	}


	/**
	 *  send an array of files
	 *
	 *@param  inFiles          The array of files to send
	 *@exception  IOException  error during transfer
	 */
	protected void sendImpl(File[] inFiles) throws IOException
	{
		if (m_streamOut == null)
		{
			throw new XMException("Output stream is null");
		}
		if (m_streamIn == null)
		{
			throw new XMException("Responce stream is null");
		}
		// 1K packets need at least 1024 bytes in each buffer.
		if (m_txBuffer == null || m_txBuffer.length < 1024 )
		{
			m_txBuffer = new byte[1024];
		}
		if (m_rxBuffer == null || m_rxBuffer.length < 1024 )
		{
			m_rxBuffer = new byte[1024];
		}
		// These totals feed the files-left and bytes-left fields of each YMODEM header.
		m_filesLeft = inFiles.length;
  	m_txBytesLeft=0;
  	for (int i = 0; i < inFiles.length; i++)
			m_txBytesLeft+=inFiles[i].length();
		// Sending runs on the SndTask thread and returns at once. Errors are only reported through
		// getTransferException.
		writer = new SndTask(this,this,inFiles);
		writer.start();
	}


	/**
	 *  Sends individual file
	 *
	 *@param  file             file to send or null for end batch
	 *@exception  IOException  error during transfer
	 */
	protected void sfile(File file) throws IOException
	{
		// 3 header bytes + 1024 data bytes + 2 CRC bytes = 1029, which fits.
		byte[] buffer = new byte[1030];	// header, data and checksum of one packet
		RandomAccessFile inStream = null;
		int				hadInput;				// 0 when closing down a batch
		boolean			eofSent, flagFirst = true, textMode, flagDropLF, sendLongPack, headerPacket;
		int				amodeFlag;
		int				c, i, blksize, sectno, numBytes, nbConsecErrors, retransCount;
		long			expsect = 0;

		textMode = m_xmitType == 't';
		amodeFlag = m_xmitType == 'a' ? 1 : 0;

		m_nbChr = 0;
		// CRC and YMODEM-G are chosen afresh for each file by what the receiver sends as its
		// invitation.
		m_crcMode = false;
		m_YmodemG = false;
		sendLongPack = m_longPack;

		headerPacket = false;
		hadInput = 1;
		if (file == null)
		{
			if (!m_batchFlag)
			{
				sendbyte((byte) 24); sendbyte((byte) 24); sendbyte((byte) 24);	// CAN
				throw new XMException("NULL file name in send");
			}
			else
			{
				hadInput = 0;
			}
		}

		if (hadInput != 0)
		{
			log("XMODEM Send Function");
			try
			{
				inStream = m_fileInput = new RandomAccessFile(file,"r");
			} catch (Exception ex)
			{
				sendbyte((byte) 24); sendbyte((byte) 24); sendbyte((byte) 24);
				throw new XMException("Can't open file "+file.getName());
			}
			// This is the sector estimate in 128-byte units, e.g. a 1000 byte file gives
			// 1000/128+1 = 8. It drives the tail-end switch to 128-byte packets and is sent in the
			// YMODEM header.
			expsect = (file.length()/128)+1;
			System.out.println("File Name:"+file.getName());
			log("File Name:"+file.getName()+"  expsect="+expsect);
			notifyTransferBegin(file.getName(),file.length());
		} else
		{
			log("XMODEM Send Function");
			log("Closing down Batch Transmission");
		}
		blksize = sendLongPack ? 1024 : 128;
		if (sendLongPack && hadInput != 0)
			log("1K packet mode chosen on command line");

		flagDropLF = false;
		eofSent = false;

		// wait for the receiver to invite the transfer (NAK, 'C' or 'G')
		int tryCount = 0;
		while (true)
		{
			c = zread(10);
			// Bytes other than NAK, 'C', 'G' or CAN are ignored, and each timeout or stray byte
			// counts. 120 tries of about 100 ms give the receiver roughly 12 s to start.
			if (c != 21 && c != 'C' && c != 'G' && c != 24)
			{
				if (++tryCount > 120)
				{
					if (m_mdm7Bat && flagFirst)
					{
						sendbyte((byte) 6); sendbyte((byte) 4);	// ACK, EOT
					}
					throw new XMException("Remote System Not Responding");
				}
				continue;
			}
			// A CAN cancels only when a second CAN follows within about 300 ms. A single CAN is
			// skipped by the continue below.
			if ((c & 0x7f) == 24 && zread(30) == 24)
				throw new XMException("Send Canceled by CAN-CAN");
			if (c == 'G')
			{
				m_crcMode = true; m_YmodemG = true; m_canCan = true;
				if (hadInput != 0)
					log("Receiver invoked YMODEM-G and CRC modes");
			}
			if (c == 'C')
			{
				m_crcMode = true;
				if (hadInput != 0)
					log("Receiver invoked CRC mode");
				// A 'K' right after 'C' switches this file to 1K packets even when m_longPack is
				// false.
				if (zread(10) == 'K')
				{
					sendLongPack = true;
					log("Receiver invoked 1K packet mode");
				}
			}
			if (c != 21 && c != 'C' && c != 'G')
				continue;
			// Closing a MODEM7 batch means answering the invitation with ACK and EOT instead of a
			// file name.
			if (m_mdm7Bat && hadInput == 0)
			{
				log("m_mdm7Bat && closeout");
				sendbyte((byte) 6);
				sendbyte((byte) 4);
				m_streamOut.flush();
				zread(20);
				return;
			}
			// In a MODEM7 batch the first invitation gets the file name. The loop then waits for a
			// fresh invitation before the first data packet.
			if (!m_mdm7Bat || !flagFirst)
				break;
			if (send_name(file.getName()) == -1)
			{
				tryCount = 0;
				continue;
			}
			flagFirst = false;
			tryCount = 0;
		}

		sectno = 1;
		// A YMODEM file starts with header sector 0, always at 128 bytes unless the header is
		// long. After it is acknowledged, the receiver must invite again (see the wait at sector
		// 1).
		if (m_YmodemBat)
		{
			sectno = 0;
			blksize = 128;
			headerPacket = true;
		}
		nbConsecErrors = 0;
		long sentSectors = 0;
		long startTime = System.currentTimeMillis();

	do
	{
		// Ending a YMODEM batch sends only the empty header and returns without EOT.
		if (hadInput == 0 && m_YmodemBat && sectno == 1)
			return;
		if (m_YmodemBat && sectno == 1)
		{
			blksize = sendLongPack ? 1024 : 128;
			while (true)
			{
				c = zread(20);
				if (c != 'C' && c != 'G' && c != 21 && c != 24)
				{
					if (++nbConsecErrors > 10)
						throw new XMException("YMODEM protocol botch, C or G expected");
					continue;
				}
				if ((c & 0x7f) == 24 && zread(30) == 24)
					throw new XMException("Send Canceled by CAN-CAN");
				if (c == 'C' || c == 'G' || c == 21)
				{
					nbConsecErrors = 0;
					break;
				}
			}
		}
		if (blksize == 1024 && nbConsecErrors > 5)
		{
			log("Reducing packet size to 128 due to excessive errors");
			blksize = 128;
		}
		// One 1K packet is 8 sectors. Once fewer than 8 estimated sectors remain, smaller packets
		// avoid padding a whole 1024 bytes. With expsect 8 and nothing sent, 8 < 8 is false, so
		// the first packet still goes out at 1024.
		if (blksize == 1024 && expsect-sentSectors < 8)
		{
			log("Reducing packet size to 128 for tail end of file");
			blksize = 128;
		}
		if (sectno > 0)
		{
			numBytes = 0;
			while (numBytes < blksize)
			{
				// In text mode a CR that filled the last slot leaves its LF pending, and the LF
				// opens the next packet.
				if (flagDropLF)
				{
					m_txBuffer[numBytes++] = 10;
					flagDropLF = false;
				}
				int currentCh = inStream.read();
				if (currentCh != -1)
				{
					if (textMode && currentCh == 10)
					{
						m_txBuffer[numBytes++] = 13;
						if (numBytes < blksize)
						{
							m_txBuffer[numBytes++] = 10;
							continue;
						}
						// LF goes at the start of the next packet
						flagDropLF = true;
						continue;
					}
					// Mode 'a' sends LF as CR alone.
					if (amodeFlag != 0 && currentCh == 10)
					{
						m_txBuffer[numBytes++] = 13;
						continue;
					}
					m_txBuffer[numBytes++] = (byte) currentCh;
					continue;
				}
				eofSent = true;
				if (numBytes == 0)
					break;
				// pad the last packet with SUB characters
				m_txBuffer[numBytes++] = 26;
			}
			// EOF exactly on a packet boundary sends no empty packet. The loop ends and EOT
			// follows.
			if (numBytes == 0)
				break;
		}
		else
		{
			// The whole 1024 bytes are cleared so every byte after the header text is NUL
			// whichever packet size is used. With no file, the header stays empty, which the
			// receiver takes as the end of the batch.
			for (i = 0; i < 1024; i++)
				m_txBuffer[i] = 0;
			if (hadInput != 0)
			{
				int filemode = 32768;
				if (!file.canRead())
					throw new XMException("Can't read from "+file.getName());
				filemode |= 0x100;
				if (file.canWrite())
					filemode |= 0x80;
				// Header fields after the name are separated by spaces: length, octal modification
				// time, octal mode, "0", files left and bytes left, both counting this file, and
				// "0". The name ends in a NUL, as the receiver expects.
				String str = file.getName() +'\0'+ file.length()+' '+Long.toOctalString(file.lastModified()/1000)+
				' '+Integer.toOctalString(filemode)+
				" 0 "+m_filesLeft+' '+m_txBytesLeft+" 0";
				log("YMODEM header information: "+str);
				// A header of 125 or more bytes no longer leaves the last two bytes of a
				// 128-byte packet free for the sector estimate, so it goes in a 1K packet.
				if (str.getBytes().length >= 125)
				{
					blksize = 1024;
					log("YMODEM header sent in 1024 byte packet");
				}
				System.arraycopy(str.getBytes(),0,m_txBuffer,0,str.getBytes().length);
				// The sector estimate goes little-endian into the last two bytes of the header
				// packet. The receiver reads it back from the same two positions.
				m_txBuffer[blksize - 2] = (byte) (expsect & 0x000000FFL);
				m_txBuffer[blksize - 1] = (byte) ((expsect>>8) & 0x000000FFL);
				m_txBytesLeft-=file.length();
				// The counters are decremented after the header is built, so each header includes
				// its own file. The count never goes below 0.
				if(--m_filesLeft<=0) m_filesLeft=0;
			}
		}
		log("sector "+sectno);
		// Invitations still waiting in the line would be read as answers to this packet.
		if (sectno <= 1)
			while (zread(1) != -1);
		int count = 0;
		// SOH (1) marks a 128-byte packet and STX (2) a 1024-byte one. The sector number is cast
		// to a byte, so it wraps: sector 257 is sent as 1 with complement 0xFE.
		buffer[count++] = blksize == 1024 ? (byte) 2 : (byte) 1;	// STX : SOH
		buffer[count++] = (byte) sectno;
		buffer[count++] = (byte)(~sectno);
		int checksum = 0;
		for (i = 0; i < blksize; i++)
		{
			buffer[count++] = m_txBuffer[i];
			if (m_crcMode)
				checksum = CRCCalc.updateCRC(m_txBuffer[i], checksum);
			else
				checksum = checksum + m_txBuffer[i] & 0xff;
		}
		if (m_crcMode)
		{
			// The CRC goes high byte first, matching how the receiver rebuilds it.
			int crc = checksum & 0xffff;
			buffer[count++] = (byte) ((crc >> 8) & 0xff);
			buffer[count++] = (byte) (crc & 0xff);
		}
		else
		{
			buffer[count++] = (byte) checksum;
		}
		nbConsecErrors = 0;
		byte syncStatus;
		do
		{
			m_streamOut.write(buffer,0,count);
			m_currentBytes+=count;
			notifyTransferData(m_currentBytes);
			if (!m_YmodemG) {
				m_streamOut.flush();
			}

			log(""+count+" byte Packet "+buffer[1]+" ("+buffer[2]+") sent, checksum "
				+buffer[blksize+3]+" "+buffer[blksize+4]);
			nbConsecErrors++;
			// YMODEM-G never waits for an ACK and does not flush each packet. Any error in that
			// mode ends the transfer on the receiver side.
			syncStatus = m_YmodemG ? (byte) 6 : (byte) zread(100);
			if (syncStatus != 6)
			{
				if (syncStatus == -1)
					log("Timeout on sector "+sectdisp(sentSectors,blksize,1));
				if (syncStatus == 24)
				{
					if(m_canCan)
					{
						if (zread(30) == 24)
							throw new XMException("Send Canceled by CAN-CAN");
					} else
						log("ignored CAN on sector"+sectdisp(sentSectors,blksize,1));
				}
				else if(syncStatus==21)
					log("NAK on sector "+sectdisp(sentSectors,blksize,1));
				else
					log("Non-ACK on sector "+sectdisp(sentSectors,blksize,1));
			}
		} while (syncStatus != 6 && nbConsecErrors < 10);
		sectno++;
		// the YMODEM header packet is not counted as data
		if (!headerPacket)
			sentSectors += blksize == 128 ? 1 : 8;
		headerPacket = false;
		// One log line every 32 sectors, i.e. every 4 KB.
		if (sentSectors % 32 == 0)
			log("Sector "+sectdisp(sentSectors,blksize,0)+" sent");
	}
	while (!eofSent && nbConsecErrors < 10);
		if (nbConsecErrors >= 10)
		{
			for (i = 0; i < 5; i++)
				sendbyte((byte) 24);
			throw new XMException("Too many errors in transmission");
		}
		sendbyte((byte) 4); log("EOT sent");
		retransCount = 0;
		// EOT is repeated until ACKed, up to 10 times, waiting about 1.5 s each.
		while (zread(150) != 6 && retransCount++ < 10)
		{
			if(retransCount>1)
				log("EOT not ACKed, try "+retransCount);
			sendbyte((byte) 4);
		}
		if (retransCount > 10)
			throw new XMException("Remote System Not Responding on Completion");

		inStream.close();
		long totalTime = System.currentTimeMillis() - startTime;
		log("Send Complete"+" Time="+totalTime+" ms");
		return;
	}


	/**
	 *  Sends the filename using the modem7 protocol
	 *
	 *@param  filename         name of the file to send
	 *@return                  0 on success, -1 on failure
	 *@exception  IOException  error during transmit
	 */
	protected int send_name(String filename) throws IOException
	{
		int nLength = filename.length();
		byte[] outFileName = new byte[nLength];
		short checksum = 0;
		for (int ii = 0; ii < nLength; ii++)
		{
			  // Characters are cast to a byte, so only the low 8 bits of each char are sent.
			  outFileName[ii] = (byte)filename.charAt(ii);
			 checksum += outFileName[ii];
		}

		// The sum is over signed bytes, but only its low 8 bits are kept. That equals the
		// receiver's masked sum, e.g. "AB" gives 65+66 = 131.
		checksum = (short) (checksum & 0xFF);
		log("send_name: cksum="+checksum);
		// The name exchange is: ACK, then each character with its ACK, then NUL and SUB. The
		// receiver answers with the checksum, and 'u' tells it to restart.
		sendbyte((byte) 6);
		for (int ii = 0; ii < outFileName.length; ii++)
		{
			sendbyte(outFileName[ii]);
			switch (zread(150))
		 	{
		 		case (-1):
		 			log("Timeout while sending MODEM7 filename");
		 			sendbyte((byte)'u');
		 			return(-1);
		 		case (6):

		 		break;
		 		default:
		 			log("Error while sending MODEM7 filename");
		 			sendbyte((byte)'u');
		 			return(-1);
		 	}
		}
		// NUL ends the name on the receiver side and SUB asks for the checksum.
		sendbyte((byte) 0);
		sendbyte((byte) 26);
		int iReturn = zread(160);
		if (iReturn != checksum)
		{
			log ("Bad checksum while sending MODEM7 filename: "+iReturn+
			" expected "+checksum);
			sendbyte((byte)'u');
			return(-1);
		}
			sendbyte((byte) 6);
		return(0);
	}


	/**
	 *  Formats a sector number, or a sector range for 1K packets, for logging
	 *
	 *@param  sectno  sector count
	 *@param  blksiz  packet size
	 *@param  upflag  if positive, the next packet is shown
	 *@return         the sector text
	 */
	String sectdisp(long sectno, int blksiz, int upflag)
	{
		// For 1K packets a range is shown, e.g. 16 sectors with upflag 1 gives 24 and prints
		// "17-24". A count of 0 prints just "0".
		if(upflag>0) sectno+=(blksiz==128)?1:8;
		return (blksiz==128)?
			Long.toString(sectno):
			((sectno==0)? Long.toString(sectno):sectno-7+"-"+sectno);
	}


	/**
	 *  public receive function
	 *  launches the receive function on a separate thread
	 *  into the current directory
	 *@exception  java.io.IOException error during transfer
	 */
	public void receive() throws IOException
	{
		receive(new File("."));
	}


	/**
	 *  public receive function
	 *  launches the receive function on a separate thread
	 *@param  dir                     Destination directory for received file
	 *@exception  java.io.IOException error during transfer
	 */
	public void receive(File dir) throws IOException
	{
		if (m_streamIn == null)
		{
			throw new XMException("Input stream is null");
		}
		if (m_streamOut == null)
		{
			throw new XMException("Output stream is null");
		}
		if (m_txBuffer == null)
		{
			m_txBuffer = new byte[1024];
		}
		if (m_rxBuffer == null || m_rxBuffer.length < 1024 )
		{
			m_rxBuffer = new byte[1024];
		}
		reader = new RcvTask(this,this,dir);
		reader.start();
		return;
	}


	/**
	 *  cancels current send or receive operation
	 *  it is safe to cancel a transfer that is not running
	 *
	 *@exception  IOException  error during cancel sequence
	 */
	public void cancel() throws IOException
	{
		// Three CAN end the transfer for the remote side. The interrupt makes zread or readbuf
		// throw, which ends the local thread.
		if (m_streamOut != null)
		{
			sendbyte((byte) 24); sendbyte((byte) 24);
    			sendbyte((byte) 24);
			if(reader!=null)
			{
				System.out.println("reader.interrupt()");
				reader.interrupt();
			}
			if( writer!=null)
				writer.interrupt();
			if (closeOnCancel)
			{
				close();
			}
		}
	}


	/**
	 *  Receives one file into the destination directory
	 *
	 *@param  destination             directory for the received file
	 *@return                         true if a batch transfer may have more files
	 *@exception  java.io.IOException error during transfer
	 */
	protected boolean rfile(File destination) throws java.io.IOException
	{
		RandomAccessFile outFile=null;
		File	outFileName=null;
		boolean			 tmodeFlag;
		boolean			 amodeFlag;
		int				 firstchar;
		int				 syncSequence = 0;	// number of the last good sector
		long			 sectorPos = 0;		// count of 128 byte sectors received
		int				 sectorErrors = 0;
		int				 timeoutUnits;
		int				 packSize;
		long			 startTime = 0;
		int				 startErrors;
		boolean			 ignoreCan;
		boolean			 fileOpen = false;
		boolean			 batchFlag = false;
		boolean			 abort = false;
		boolean			 retransflag;
		long			 totalleft = 0;
		String			 xModemFileName = m_xModemFileName;

	log("XMODEM File Receive Function");
	if (m_crcMode)
		log("CRC mode requested on command line");
	m_byteCnt = 0;
	if (m_YmodemG)
		log("YMODEM-G mode requested on command line");
	// Before data each wait is timeoutUnits * 100 ms. It rises to 500 ms once the first packet
	// starts.
	timeoutUnits = 1;
	packSize = 128;
	m_checkLength = false;
	ignoreCan = false;
	tmodeFlag = m_xmitType == 't';
	amodeFlag = m_xmitType == 'a';
	log("tmode="+tmodeFlag+"  amode="+amodeFlag);
	startErrors = 0;
	m_streamOut.flush();
	if (m_YmodemG)
	{
			m_crcMode = true;
		  	sendbyte((byte)'G');
	} else if (m_crcMode && !m_mdm7Bat)
	{
				sendbyte((byte)'C');
			if (m_longPack && !m_mdm7Bat)
			{
					  sendbyte((byte)'K');
		  }
	} else
				sendbyte((byte) 21);	// NAK

	do
	{
		retransflag = false;
		do
		{
			// Everything is skipped except packet starts, EOT, timeout and CAN (unless CAN is
			// ignored). ACK is accepted only before any data, where it opens a MODEM7 file name.
			firstchar = zread(timeoutUnits * 10);
		} while (firstchar != 1 && firstchar != 2 && firstchar != 4
			&& (firstchar != 6 || sectorPos > 0) && firstchar != -1
			&& (firstchar != 24 || ignoreCan));
		log("firstchar="+firstchar);
		// With m_noEot false, an EOT is NAKed and counts only when a second EOT arrives within
		// about 500 ms.
		if (firstchar == 4 && !m_noEot)
		{
			m_streamOut.flush();
			sendbyte((byte) 21);
			if ((firstchar = zread(50)) != 4)
			{
				log("Spurious EOT detected; ignored");
				if (firstchar != 1 && firstchar != 2
					&& (firstchar != 6 || sectorPos != 0) && (firstchar != 24 || ignoreCan)
					&& firstchar != -1)
				{
					firstchar = 0;
					retransflag = true;
				}
			}
		}
		if (firstchar == -1)
		{
			if(sectorPos > 0)log("Timeout on Sector "+sectdisp(sectorPos,packSize,1));
			retransflag = true;
		}
		if (firstchar == 24)
		{
			// A second CAN within about 300 ms cancels, with the high bit ignored. An open partial
			// file is closed and deleted.
			if ((zread(30) & 0x7f) == 24)
			{
				if (fileOpen)
				{
					if (outFile != null)
					{
						outFile.close();
						outFileName.delete();
					}
					throw new XMException("Reception Canceled by CAN-CAN; partial file deleted");
				}
				throw new XMException("Reception Canceled by CAN-CAN");
			}
			retransflag = true;
			log("Received single CAN character");
		}
		if (firstchar == 6)
		{
			int eotCount = 0;
			log("MODEM7 Batch Protocol");
			int nameLen = 0;
			while (true)
			{
				int c = zread(30);
				log("received c="+c);
				if (c == 24)
				{
					if (zread(30) == 24)
						throw new XMException("Program Canceled by CAN-CAN");
					log("Received single CAN character in MODEM7 filename");
					retransflag = true;
					break;
				}
				// Only the first EOT in the name phase ends the MODEM7 batch.
				if (c == 4 && (eotCount++) == 0)
				{
					sendbyte((byte) 6);
					log("MODEM7 Batch Receive Complete");
					return false;
				}
				if (c == -1)
				{
					log("Timeout waiting for MODEM7 filename character");
					retransflag = true;
					break;
				}
				if (c == 'u')
				{
					log("Error during MODEM7 filename transfer");
					retransflag = true;
					break;
				}
				if (c == 0)
				{
					break;
				}
				// Each name byte is ACKed as it arrives. NUL ends the name, and SUB must follow
				// for the checksum exchange.
				m_rxBuffer[nameLen++] = (byte)(c & 0xFF);
				sendbyte((byte) 6);
			}
			int filename_check = 0;
			for (int ii = 0; ii < nameLen; ii++)
			{
				filename_check += m_rxBuffer[ii];
			}
			filename_check = filename_check & 0x000000ff;

			xModemFileName = new String(m_rxBuffer, 0, nameLen);
			log("Received file name: "+xModemFileName+"  checksum="+filename_check);
			if (!retransflag)
			{
				if (zread(30) == 26)
				{
					sendbyte((byte)filename_check);
					if (zread(150) == 6)
					{
						batchFlag = true;
						log("MODEM7 file name: "+xModemFileName);
						sectorErrors = 0;
						// There is a 2 s pause after the name is accepted, before the first data
						// packet is awaited.
						try {Thread.sleep(2000);} catch (InterruptedException ex) {throw new java.io.IOException("Interrupted");}
					}
					else
					{
						log("Checksum error in MODEM7 filename");
						retransflag = true;
					}
				}
				else
				{
					log("Length error in MODEM7 filename");
					retransflag = true;
				}
			}
		}
		if (firstchar == 1 || firstchar == 2)
		{
			packSize = firstchar == 1 ? 128 : 1024;
			if (sectorPos == 0)
			{
				if (packSize == 1024)
					log("1K packet mode chosen");
				startTime = System.currentTimeMillis();
				sectorErrors = 0;
				timeoutUnits = 5;
			}
			int headerSectno = zread(30);
			// The sector byte and its complement must add up to 255, e.g. 3 and 252.
			if (headerSectno + zread(30) == 255)
			{
				// The expected sector is the last good one plus one, modulo 256, so 255 is
				// followed by 0.
				if (headerSectno == (syncSequence + 1 & 0xff))
				{
					log("packet with sector number "+syncSequence+" started");
					// The byte count and the YMODEM length left are restored if this packet fails,
					// so the rejected data is neither counted nor reported.
					int savedCount=m_byteCnt, savedLeft=m_rxBytesLeft;
					if (readbuf(packSize, 1, tmodeFlag,amodeFlag,sectorPos) != -1)
					{
						int checksum = m_checksum;
						int count = m_byteCnt;
						log("checksum="+checksum+"  bufctr="+count);
						int inChecksum;
						if (m_crcMode)
						{
							checksum &= 0xFFFF;
							int hibyte = zread(30);
							int lobyte = zread(30);
							inChecksum = (hibyte << 8| lobyte);
							log("hibyte="+hibyte+"  lobyte="+lobyte+"  inchecksum="+inChecksum);
						} else
						{
							inChecksum = zread(30) & 0x000000ff;
						}
						if (inChecksum == checksum)
						{
							log("checksum ok");
							sectorErrors = 0;
							sectorPos=sectorPos+(packSize==128 ? 1:8);
							// After the first good packet, a lone CAN is ignored unless m_canCan
							// is set.
							ignoreCan = !m_canCan;
							syncSequence = headerSectno;
							if(!fileOpen)
							{
								fileOpen = true;
								try
								{
									if (outFile != null)
									{
										outFile.close();
										outFileName = null;
										outFile = null;
									}
									log("Xmodem: Opening file "+xModemFileName+"  dir="+destination);
									// The received name goes through fileInDirectory, so a name
									// that climbs out of the destination throws, and the catch
									// below cancels the transfer with three CAN.
									outFileName = fileInDirectory(destination,xModemFileName);
									// An existing file of the same name is deleted and replaced.
									if (outFileName.exists()) outFileName.delete();
									outFile = m_fileOutput = new RandomAccessFile(outFileName,"rw");
									notifyTransferBegin(xModemFileName,0);
								} catch (IOException ex)
								{
									sendbyte((byte) 24);
									sendbyte((byte) 24);
									sendbyte((byte) 24);
									throw new XMException("Can't create file for receive");
								}
								if (!batchFlag)
									log("File Name: " + xModemFileName);
							}
							try
							{
								outFile.write(m_rxBuffer,0,count);
							} catch (IOException ex)
							{
								if (outFile != null)
								{
									outFile.close();
									outFileName.delete();
								}
								throw new XMException("File Write Error");
							}
							m_currentBytes+=m_byteCnt;
							notifyTransferData(m_currentBytes);
							if (sectorPos % 32 == 0)
								log("Sector "+sectdisp(sectorPos,packSize,0)+" received");
							if (!m_YmodemG)
							{
								m_streamOut.flush();
								sendbyte((byte) 6);
							}
						}
						else
						{
							log("Checksum Error on Sector "+sectdisp(sectorPos,packSize,1));
							log("Received checksum  : "+inChecksum);
							log("Calculated checksum: "+checksum);
							m_byteCnt=savedCount; m_rxBytesLeft=savedLeft;
							retransflag = true;
							if(m_YmodemG) abort=true;
						}
					}
					else
					{
						log("Timeout while reading sector "+sectdisp(sectorPos,packSize,1));
						m_byteCnt=savedCount; m_rxBytesLeft=savedLeft;
						retransflag = true;
						if(m_YmodemG) abort=true;
					}
				}
				else if (headerSectno == 0 && sectorPos == 0)
				{
					log("YMODEM Batch Protocol");
					if (readbuf(packSize, 1, false,false,sectorPos) != -1)
					{
						int checksum = m_checksum;
						int count = m_byteCnt;
						int inChecksum;
						if (m_crcMode)
						{
							checksum &= 0xFFFF;
							inChecksum = (zread(30) & 0x000000ff) << 8 | (zread(30) & 0x000000ff);
						} else
							inChecksum = zread(30) & 0x000000ff;
						if (inChecksum == checksum)
						{
							log("checksum ok");
							// The name runs up to the first NUL, or the whole packet if there is
							// none. The remaining fields are parsed in the order the sender writes
							// them.
							int zeroPos=count;
							for(int ii=0;ii<count;ii++)
							{
								if(m_rxBuffer[ii]==0)
								{
									zeroPos=ii;
									break;
								}
							}
							xModemFileName = new String(m_rxBuffer,0,zeroPos);
							log("file name="+xModemFileName);
							zeroPos++;
							int zeroPos1=count;
							String str = new String(m_rxBuffer,zeroPos,zeroPos1-zeroPos);
							log("zeroPos="+zeroPos+"  zeroPos1="+zeroPos1);
							log("Parsing string: "+str);
							int n1 = str.indexOf(" ");
							try
							{
								// A length field with no following space gives 0, which turns off
								// length trimming.
								if(n1>=0)
									m_rxBytesLeft = Integer.parseInt(str.substring(0,n1));
								else
									m_rxBytesLeft=0;
							}
							catch (NumberFormatException ex){ m_rxBytesLeft = 0;str="";}
							str=str.substring(Math.min(n1+1,str.length()));
							log("m_rxBytesLeft="+m_rxBytesLeft);
							notifyTransferBegin(xModemFileName,m_rxBytesLeft);

							n1=str.indexOf(" ");
							log("str="+str+"  n1="+n1);
							long modtime;
							try
							{
								if (n1 == -1)
								{
									modtime = 0;
									if(str.length()>0) modtime=Long.parseLong(str,8);
									str="";
								} else
								{
									modtime = Long.parseLong(str.substring(0,n1),8);
									str=str.substring(n1+1);
								}
							}
							catch (NumberFormatException ex) {modtime=0; str="";}
							log("modtime="+modtime);
							n1=str.indexOf(" ");
							int filemode;
							try
							{
								if(n1>0){
									filemode = Integer.parseInt(str.substring(0,n1),8);
									str=str.substring(n1+1);
								}
								else filemode=0;
							}
							catch (NumberFormatException ex) {filemode=0; str="";}
							log("filemode="+filemode);
							n1=str.indexOf(" ");
							if(n1>0) str=str.substring(n1+1);
							n1=str.indexOf(" ");
							int filesleft;
							try
							{
								if(n1>0) {filesleft=Integer.parseInt(str.substring(0,n1));
									str=str.substring(n1+1);
								}
								else filesleft=0;
							}
							catch(NumberFormatException ex) { filesleft=0; str=""; }
							log("filesleft="+filesleft);
							try
							{
								if(str.length()>0)
								{
									totalleft=Long.parseLong(str);
								} else totalleft=0;
							}
							catch (NumberFormatException ex) { log(ex.toString()); }
							log("totalleft="+totalleft);
							// The sector estimate is little-endian in the last two bytes of the
							// header packet.
							int expsect = ((m_rxBuffer[packSize-1] & 0xff) << 8) + (m_rxBuffer[packSize-2] & 0xff);
							batchFlag = true;
							m_YmodemBat = true;
							// an empty file name ends the batch
							if (xModemFileName.length()==0)
							{
								m_streamOut.flush();
								sendbyte((byte) 6);
								log("YMODEM Batch Receive Complete");
								return false;
							}
							m_byteCnt = 0;
							// A positive length turns on trimming in readbuf, so the padding of
							// the last packet is dropped.
							if(m_rxBytesLeft>0)
							{
								m_checkLength = true;
								log("YMODEM file size:"+m_rxBytesLeft);
							} else if(expsect!=0)
								log("YMODEM estimated file length "+expsect+" sectors");
							fileOpen = true;
							try
							{
								if (outFile != null)
								{
									outFile.close();
									outFileName = null;
									outFile = null;
								}
								System.out.println("Ymodem: Opening file "+xModemFileName);
								log("Ymodem: Opening file "+xModemFileName+"  dir="+destination);
								outFileName = fileInDirectory(destination,xModemFileName);
								if (outFileName.exists()) outFileName.delete();
								outFile = m_fileOutput = new RandomAccessFile(
									outFileName,"rw");
							} catch (IOException ex)
							{
								sendbyte((byte) 24);
								sendbyte((byte) 24);
								sendbyte((byte) 24);
								throw new XMException("Can't create file for receive");
							}
							if (!m_YmodemG)
							{
								m_streamOut.flush();
								sendbyte((byte) 6);
							}
							// After ACKing the header, the receiver sends a new invitation. The
							// sender waits for it before data packet 1.
							if (m_YmodemG) sendbyte((byte)'G');
							else if (m_crcMode)
							{
								sendbyte((byte)'C');
								if (m_longPack)
									sendbyte((byte)'K');
							} else
								sendbyte((byte) 21);
							// sectorPos is still 0, so the start-phase timeouts and error counting
							// begin again for the data.
							timeoutUnits = 1;
							startErrors = 0;
						} else
						{
							log("checksum error on filename sector");
							retransflag = true;
							if(m_YmodemG) abort=true;
						}
					}
					else
					{
						log("Timeout while reading filename packet");
						retransflag = true;
						if(m_YmodemG) abort=true;
					}
				}
				else if (headerSectno == syncSequence)
				{
					// A repeat of the last good sector means the sender missed the ACK. Its data
					// and check bytes are read, discarded, and ACKed again.
					log("Duplicate sector "+sectdisp(sectorPos,packSize,0)+" flushed");
					if(m_YmodemG)
					{
						retransflag = true;
						abort=true;
					}
					else
					{
						int savedLeft=m_rxBytesLeft;
						readbuf(packSize, 1,tmodeFlag,amodeFlag,sectorPos);
						m_rxBytesLeft=savedLeft;
						zread(30); if (m_crcMode) zread(30);
						sendbyte((byte) 6);
					}
				}
				else
				{
					// A sector that is neither the next one nor a repeat cannot be recovered, so
					// the transfer is aborted.
					log("Phase Error - Expected packet is "+sectdisp(sectorPos,packSize,1));
					retransflag = true;
					abort=true;
				}
			}
			else
			{
				log("Header Sector Number Error on Sector "+sectdisp(sectorPos,packSize,1));
				retransflag = true;
				if(m_YmodemG) abort=true; else reallyflush();
			}
		}

	   // Once data has started, 10 consecutive errors abort the transfer. Otherwise the error is
	   // NAKed.
	   if (retransflag && !abort && sectorPos != 0)
	   {
    	    if (++sectorErrors >= 10)
	    	        abort = true;
		    	else
	    	    {
    	        reallyflush();
        	    sendbyte((byte) 21);
        	}
		 	}
	   if (sectorPos == 0 && retransflag && !abort && firstchar!=4)
	   {
	    	startErrors++;
     		// With no retry time set, the wait grows by 100 ms per failed start: 200 ms, 300 ms
     		// and so on.
     		if(startRxRetryTime==0)
				timeoutUnits = 1 + startErrors;
			else
				timeoutUnits = startRxRetryTime;
			// Giving up raises ExTransferStart so callers can tell a receive that never began from
			// one that broke off.
			if(startErrors>=startRxRetryCount)
			{
				throw new ExTransferStart("Failed to start file receive");
			}
	    	if (m_crcMode && m_mdm7Bat && !batchFlag)
		  {
				sendbyte((byte) 21);
	    	} else if (m_crcMode && startErrors == startRxSwapCount && !m_YmodemBat)
			{
				m_crcMode = false;
		    	log("Sender not accepting CRC request, changing to checksum");
		    	sendbyte((byte) 21);
	  		} else if (!m_crcMode && startErrors == startRxSwapCount && !m_YmodemBat)
	    	{
				m_crcMode = true;
				log("Sender not accepting checksum request, changing to CRC");
				sendbyte((byte)'C');
	    			if (m_longPack && !m_mdm7Bat)
	    			{
					  sendbyte((byte)'K');
		    	 }
			} else if(m_YmodemG) sendbyte((byte)'G'); else if(m_crcMode)
			{
		    sendbyte((byte)'C');
		    if (m_longPack && !m_mdm7Bat)
		    {
					  sendbyte((byte)'K');
		    		}
	    	} else
	    	 sendbyte((byte) 21);
		}
	} while (firstchar != 4 && !abort);
	// A batch returns true so RcvTask calls rfile again for the next file.
	if (firstchar == 4 && !abort)
	{
		if (fileOpen)
	    {
						outFile.close(); outFile = null;
    	}
	       	sendbyte((byte) 6);
		log("Receive Complete");
	       	log("Time: "+(System.currentTimeMillis()-startTime));
		if (batchFlag)
			return true;
		return false;
  	}
	else
	{
		// An aborted receive sends five CAN, and an open partial file is deleted.
		if (fileOpen)
	    {

       			sendbyte((byte) 24); sendbyte((byte) 24); sendbyte((byte) 24);
				sendbyte((byte) 24); sendbyte((byte) 24);
				if (outFile != null)
				{
		    			outFile.close();
	       			outFileName.delete();
				}
       			reallyflush();
	       		throw new XMException("ABORTED -- Too Many Errors -- Deleting File");
   		}
			 else
		 	{
	  			if (sectorPos != 0)
	 				{
					    	sendbyte((byte) 24); sendbyte((byte) 24); sendbyte((byte) 24);
						sendbyte((byte) 24); sendbyte((byte) 24);
					    	reallyflush();
					    	throw new XMException("ABORTED -- Too Many Errors");
				}
  				else
				{
			    reallyflush();
			    throw new XMException("ABORTED -- Remote system is not responding");
		 	  }
			}
		}
	}


	/**
	 *  Resolves a file name against a directory, requiring the result
	 *  to lie within that directory
	 *
	 *@param  dir                     the directory
	 *@param  name                    the file name
	 *@return                         the file inside the directory
	 *@exception  java.io.IOException if the name leads outside the directory
	 */
	private static File fileInDirectory(File dir, String name) throws java.io.IOException
	{
		// The file name comes from the remote sender, so it is resolved here. The canonical parent
		// chain of the target must reach the canonical destination directory. For example, dir
		// "/d" with name "../x" has canonical parent "/", which never equals "/d", so it is
		// rejected. The File returned is the non-canonical dir/name pair.
		File base = dir.getCanonicalFile();
		File target = new File(dir, name);
		for (File p = target.getCanonicalFile().getParentFile(); p != null; p = p.getParentFile())
		{
			if (p.equals(base))
				return target;
		}
		throw new java.io.IOException("File name outside destination directory: " + name);
	}


	/**
	 *  Reads one byte from the input stream
	 *
	 *@param  wait                    number of 10 ms intervals to wait
	 *@return                         the byte read, or -1 on timeout
	 *@exception  java.io.IOException if the wait is interrupted
	 */
	protected int zread(int wait) throws java.io.IOException
	{
		// The wait is counted in 10 ms sleeps: zread(10) waits about 100 ms and zread(150) about
		// 1.5 s. It returns -1 only on timeout. An interrupt becomes an IOException, which is how
		// cancel() ends a SndTask or RcvTask blocked here.
		while (true)
		{
			if (m_streamIn.available() != 0)
			{
				int iReturn = m_streamIn.read();
				log("zread: "+iReturn);
				return(iReturn & 0xff);
				}
			try {Thread.sleep(10);} catch (InterruptedException ie)
			{
				throw new java.io.IOException("zread Interrupted");
			}
			if (--wait == 0)
				return(-1);
		}
	}

	/**
	 *  Reads one packet of data into the receive buffer, setting
	 *  m_checksum and m_byteCnt
	 *
	 *@return    0 on success, -1 on timeout
	 *@exception  java.io.IOException if the wait is interrupted
	 */
	protected int readbuf(int blksiz, int type,boolean tmode,boolean amode,long sectno) throws java.io.IOException
	{
 		int		receivedbyte;
 		boolean eofFlag = false;
		int i1,count,retries;
		int checksum = 0;
  		count = 0;
  		for (i1 = 0; i1 < blksiz; )
  		{
   			// With type 1 each byte may be up to 10 sleeps of 100 ms apart, about 1 s, before the
   			// packet is treated as timed out.
   			retries = 10 * type;
		   	while (true)
		   	{
		   		if (m_streamIn.available() != 0)
		   		{
		   			// Each byte is stored at the current count. When count is not advanced (CR or
		   			// NUL in text mode, SUB, bytes past the YMODEM length), the next byte
		   			// overwrites that slot.
		   			m_rxBuffer[count] = (byte)(receivedbyte = m_streamIn.read() & 0xff);
		     			if(sectno<=3)
		     			{
		     				log(" "+(receivedbyte & 0xff)+",");
		     			}
		     			if (m_crcMode)
		     				checksum = CRCCalc.updateCRC(receivedbyte, checksum);
		     			else
		     			{
		     				checksum += receivedbyte;
		    		 			checksum &= 0x000000ff;
						}
		     				// When a YMODEM length is known, bytes past it still enter the
		     				// checksum but are not counted. The SUB padding after the real file
		     				// end therefore never reaches the output file.
		     				if(!m_checkLength || m_rxBytesLeft>0)
						{
			     			if (tmode)
				    			{
				      			m_rxBuffer[count]  &= 0x7f;
				    			if (receivedbyte == 13||receivedbyte == 0)
						;
				     			else if (receivedbyte == 26)
				       				eofFlag = true;
			     			else if (!eofFlag)
				       			{
				       				count++;
				 				m_rxBytesLeft--;
					}
			     		}
						else if(amode)
					{
						m_rxBuffer[count]  &= 0x7f;
						if(receivedbyte!=0)
						{
			    				if(receivedbyte==13) m_rxBuffer[count]=10;
			    				else if(receivedbyte==26) {eofFlag = true; break;}
			    				if(!eofFlag)
			    				{
								count++; m_rxBytesLeft--;
							}
					}

				      	}
				      	else
			     			{
			     				count++; m_rxBytesLeft--;
				    		}

					}
					break;
				}
				try{Thread.sleep(100);} catch(InterruptedException ie) { throw new java.io.IOException("readbuf Interrupted");}
				if (--retries <= 0) return(-1);
}
i1++;
}
log("m_checkLength="+m_checkLength+"  m_rxBytesLeft="+m_rxBytesLeft);
if(m_checkLength && m_rxBytesLeft<=0)
		{
			log("File end from YMODEM length found in sector " +	sectdisp(sectno,blksiz,1));
		}
log("chksm="+checksum+"  counter="+count);
m_checksum = checksum;
m_byteCnt = count;
return 0;
  		}


	/**
	 *  Sends one byte
	 *
	 *@param  b                       the byte to send
	 *@exception  java.io.IOException error writing the byte
	 */
	protected void sendbyte(byte b) throws java.io.IOException
	{
		log("sendbyte "+b);
		m_streamOut.write(b);
	}
	/**
	 *  Flushes the output stream
	 *
	 *@exception  java.io.IOException error flushing the stream
	 */
	protected void reallyflush() throws java.io.IOException
	{
		m_streamOut.flush();
	}

	/**
	 *  Add an XModem event listener to the list
	 *
	 *@param  listener  XModem event listener to add
	 */
	public void addXModemListener(XModemListener listener)
	{
		m_listeners.addElement(listener);
	}


	/**
	 *  Remove an XModem event listener
	 *
	 *@param  listener  XModem event listener to remove
	 */
	public void removeXModemListener(XModemListener listener)
	{
		m_listeners.removeElement(listener);
	}


	/**
	 *  Call all of the listeners transferBegin function
	 *
	 *@param  xModemFileName  Name of file to tansfer
	 *@param  fileLen         Length of the file to transfer
	 */
	public void notifyTransferBegin(String xModemFileName,long fileLen)
	{
		for (int ii = 0; ii < m_listeners.size(); ii++)
		{
			((XModemListener)(m_listeners.elementAt(ii))).transferBegin(xModemFileName,fileLen);
		}
	}


	/**
	 *  Call all of the listeners transferData function
	 *
	 *@param  totalBytes  Total bytes transferred
	 */
	public void notifyTransferData(long totalBytes)
	{
		for (int ii = 0; ii < m_listeners.size(); ii++)
		{
			((XModemListener)(m_listeners.elementAt(ii))).transferData(totalBytes);
		}
	}


	/**
	 *  Call all of the listeners transferDone function
	 */
	public void notifyTransferDone()
	{
		for (int ii = 0; ii < m_listeners.size(); ii++)
		{
			((XModemListener)(m_listeners.elementAt(ii))).transferDone();
		}
	}

	public synchronized void	sleep ( int ms )
	{
		try
		{
			Thread.sleep(ms);
		}
		catch ( InterruptedException thEx )
		{
			//  Failed.  OK.
		}
	}

	/**
	 *  Initialize all private variables
	 */
	protected void initVars()
	{
		String versionstr = "Acme Serial XModemPort Version " + xmpVer;
		versionstr = versionstr + "\nCopyright (C) Acme Serial 1998-2002. All rights reserved.";
		System.out.println(versionstr);

		m_fileSent = 0;
		m_fileReceived = 0;
		m_listeners = new Vector();
	}


	/**
	 *  Closes the output file, if open
	 */
	protected void closeOutputFile()
	{
		log("closeOutputFile");
		if (m_fileOutput != null)
		{
			try
			{
				m_fileOutput.close();
			} catch (IOException ex)
	 	{
	 	}
	 }
	 m_fileOutput = null;
 	 m_fileOutputDescr=null;
 }


	/**
	 *  Opens the logfile
	 *
	 *@param  logfileName  filename of the new logfile
	 */
	public void openLogFile(String logfileName)
	{
		try
		{
			closeLogFile();
			m_logFile = new FileOutputStream(logfileName);
		} catch (IOException ex)
 	{
		System.out.println("openLogFile: "+ex);
 			m_logFile = null;
 	}
 }


	/**
	 *  Closes the logfile
	 */
	 public void closeLogFile()
	{
 		try
		   {
			if (m_logFile != null)
 	   		   {
				   m_logFile.close();
	  		 }
	 	} catch (IOException ex)
		 	{
			   System.out.println("closeLogFile: "+ex);
	 	   }
	 	m_logFile = null;
  	}


	/**
	 *  Writes a line to the logfile, if one is open
	 *
	 *@param  str  the text to log
	 */
	 synchronized public void log(String str)
	{
		/*
		 * Replace Nulls with spaces
		 */
		if (m_logFile != null)
		{
			// NULs inside YMODEM headers would break the text log, so they become spaces. Errors
			// writing the log are ignored.
			str = str.replace('\0', ' ');
			str = str + "\r\n";
			try {
				m_logFile.write(str.getBytes());
			}
			catch(Exception ex)
			{}
		}

	}

	static class SndTask extends Thread
	{
			private XModemPort modem;
			private XModemPort xmp;
			private File[] m_sources;

			long begTime,endTime,totTime;

			SndTask(XModemPort modem,XModemPort xmp,File[]sources)
			{
				this.modem = modem;
				m_sources = sources;
				this.xmp = xmp;
				this.xmp.setTransferException(null);
			}

			public void run()
			{
				System.out.println("XModemPort SndTask is running");
				modem.m_currentBytes = 0;
				try
  				{
					 	// A batch send ends with sfile(null), which sends the closing empty header
					 	// or the MODEM7 EOT.
					 	modem.m_batchFlag = modem.m_YmodemBat||modem.m_mdm7Bat;
						for(int i=0;i<m_sources.length;i++) {
						     modem.sfile(m_sources[i]);
						     modem.m_fileSent++;
						     Thread.sleep(100);
						}
						if(modem.m_batchFlag) modem.sfile(null);
					} catch ( Exception ex )
				{
			 		modem.log("SndTask: " + ex);
			 		System.out.println("SndTask: " + ex);
			 		ex.printStackTrace();
			 		xmp.setTransferException(ex);
			 	}
			 	try
			 	{
				  	if (modem.m_fileInput != null)
	  			{
   					modem.m_fileInput.close();
			  	}
			  	modem.m_fileInput = null;
			  	}			catch (Exception ex ) {}

	  	// Listeners get transferDone whether the send succeeded or failed.
	  	modem.notifyTransferDone();
	}
}

static class RcvTask extends Thread
{
	   private XModemPort modem;
		private XModemPort xmp;

		private File m_dir;

		RcvTask(XModemPort modem,XModemPort xmp,File dir)
	  {
			 this.modem = modem;
			this.m_dir = dir;
			this.xmp = xmp;
			this.xmp.setTransferException(null);
	}

	  public void run()
	{
 		System.out.println("XModemPort RcvTask is running");
 		modem.m_currentBytes = 0;
	 		try
  		{
			 modem.m_fileReceived++;
			 	// rfile returns true while a batch may hold more files.
			 	while(modem.rfile(m_dir)){
			 			Thread.sleep(100);
			}
		} catch (Exception ex)
   		{
			 modem.closeOutputFile();
	    	 modem.log("RcvTask: " + ex);
		    	 System.out.println("RcvTask: " + ex);
		    	 ex.printStackTrace();
		    	 xmp.setTransferException(ex);
	 }
   	modem.notifyTransferDone();
 }
	}
}
