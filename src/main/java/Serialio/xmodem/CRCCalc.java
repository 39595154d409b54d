package Serialio.xmodem;

/**
 *  Calculates the CRC-16 used by XModem and YModem
 *  (polynomial 0x1021, start value 0).
 */
public class CRCCalc
{
	/**
	 *  Feeds one byte into the CRC
	 *
	 *@param  value  the byte; only its low 8 bits are used
	 *@param  crc    the CRC so far
	 *@return        the new CRC, in the low 16 bits
	 */
	public static int updateCRC(int value, int crc)
	{
		crc ^= (value & 0xff) << 8;
		for (int i = 0; i < 8; i++)
		{
			if ((crc & 0x8000) != 0)
				crc = (crc << 1) ^ 0x1021;
			else
				crc <<= 1;
		}
		return crc & 0xffff;
	}
}
