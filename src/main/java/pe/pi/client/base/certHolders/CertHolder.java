package pe.pi.client.base.certHolders;

/**
 * Holds this device's certificate.
 */
public interface CertHolder {

    /**
     * @param colons true for the friend print form "AB:CD:..", false for the device's address
     * @return the SHA-256 print of this device's certificate in upper-case hex
     */
    String getPrint(boolean colons);
}
