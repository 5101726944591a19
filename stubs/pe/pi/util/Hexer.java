package pe.pi.util;

/**
 * Stand-in for the maker's utility library, which is not to be used: the one member the project
 * calls.
 */
public class Hexer {

    /** Upper-case hex, two characters a byte. */
    public static String getHex(byte[] in) {
        StringBuilder ret = new StringBuilder();
        for (byte b : in) {
            ret.append(String.format("%02X", b & 0xff));
        }
        return ret.toString();
    }
}
