package Serialio.xmodem;

/**
 *  Constants of the XModem transfer protocols.
 */
public interface XMConstants
{
}
