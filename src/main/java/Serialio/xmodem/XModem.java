package Serialio.xmodem;

/**
 *  An XModem / YModem / MODEM7 file transfer port.
 */
public interface XModem
{
}
