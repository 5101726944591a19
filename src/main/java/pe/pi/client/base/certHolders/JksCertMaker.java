/*
 * Keeps this device's identity and the far certificates it knows in one JKS keystore file. The
 * constructor loads the file, or, when there is none, makes an EC key pair and a self-signed
 * certificate under the alias ME and writes the file at once. setMaster is the only other method
 * that adds an entry, and every write rewrites the whole file through save. Prints are SHA-256
 * digests of DER encodings in upper-case hex: with colons for sdp fingerprints and friend checks,
 * without colons for the device's address. Friend lookups scan every trusted-certificate entry, so
 * the master also counts as a friend.
 */
package pe.pi.client.base.certHolders;

import com.phono.srtplight.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import pe.pi.util.Hexer;

/**
 * This device's key pair and self-signed certificate in a Java keystore file, made on the first
 * start and loaded on later ones. The master and the friends are trusted-certificate entries of
 * the same keystore.
 */
public class JksCertMaker implements CertHolder {

    /**
     * ME holds the private key and this device's own certificate chain; MASTER is the
     * trusted-certificate alias that hasMaster tests for.
     */
    private static final String ME = "me", MASTER = "master";
    /**
     * One password guards both the keystore file and the key entry under ME, so an existing file
     * only opens with this same value.
     */
    private static final char[] PASS = "small-client".toCharArray();
    private static final long DAY = 24L * 3600 * 1000;
    private final File file;
    private final KeyStore ks = KeyStore.getInstance("JKS");
    /**
     * Filled anew on every construction, so the nonce changes with each run even when the keystore
     * file is reused.
     */
    private final byte[] nonce = new byte[16];

    public static class CertProps {

        /**
         * Whole days to the certificate's notAfter, truncated toward zero: a certificate made just
         * now ends 365 days less a few milliseconds away, which gives 364; one expired by half a
         * day gives 0.
         */
        public Long daysRemaining;

        CertProps(Certificate c) {
            daysRemaining = (((X509Certificate) c).getNotAfter().getTime() - System.currentTimeMillis()) / DAY;
        }
    }

    public JksCertMaker(String path) throws Exception {
        file = new File(path);
        new SecureRandom().nextBytes(nonce);
        // An existing file must open with PASS; a damaged file or a wrong password makes the
        // constructor throw instead of making a new identity.
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                ks.load(in, PASS);
            }
        } else {
            // Loading null starts an empty keystore, which must happen before any entry is set.
            ks.load(null, PASS);
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(256);
            KeyPair kp = kpg.generateKeyPair();
            X500Name name = new X500Name("CN=small-client");
            long now = System.currentTimeMillis();
            // Self-signed: issuer and subject are the same name, and the serial is the creation
            // time in milliseconds. Validity runs from one day back to 365 days ahead, so a
            // checker whose clock is up to a day behind still sees it as valid.
            X509Certificate c = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                    name, BigInteger.valueOf(now), new Date(now - DAY), new Date(now + 365 * DAY), name, kp.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(kp.getPrivate())));
            ks.setKeyEntry(ME, kp.getPrivate(), PASS, new Certificate[]{c});
            // Written at once so the next start loads the same key and keeps the same address.
            save();
        }
    }

    /** The public-mode setting: strangers with the right nonsense are accepted even once owned. */
    public static boolean allowsPublic() {
        // Boolean.getBoolean is true only when the rdv.public system property equals true,
        // ignoring case; an unset property means false.
        return Boolean.getBoolean("rdv.public");
    }

    /** The SHA-256 print of a DER encoded certificate, in upper-case hex, with colons or without. */
    public static String print(byte[] der, boolean colons) {
        try {
            String hex = Hexer.getHex(MessageDigest.getInstance("SHA-256").digest(der));
            // The regex puts a colon after every pair of digits except the last, so ABCDEF becomes
            // AB:CD:EF; a 64-digit SHA-256 print gives 32 pairs and 31 colons.
            return colons ? hex.replaceAll("(..)(?!$)", "$1:") : hex;
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
    }

    private static String print(Certificate c, boolean colons) throws Exception {
        return print(c.getEncoded(), colons);
    }

    @Override
    public synchronized String getPrint(boolean colons) {
        try {
            return print(ks.getCertificate(ME), colons);
        } catch (Exception x) {
            throw new IllegalStateException(x);
        }
    }

    public byte[] getCertificate() throws Exception {
        return ks.getCertificate(ME).getEncoded();
    }

    /** Random bytes made once a run, shown in the pairing QR code. */
    public byte[] getNonce() {
        return nonce;
    }

    public synchronized boolean hasMaster() throws Exception {
        // True only for a trusted-certificate entry under MASTER; the key entry under ME never
        // counts.
        return ks.isCertificateEntry(MASTER);
    }

    public synchronized String getMasterPrint() throws Exception {
        // Needs a master to be kept: with none, getCertificate yields null and print throws, so
        // check hasMaster first.
        return print(ks.getCertificate(MASTER), true);
    }

    /** Keeps a far side's DER encoded certificate as this device's master. */
    public synchronized void setMaster(byte[] der) throws Exception {
        // Replaces any earlier master under the same alias; DER that does not parse throws before
        // save, which leaves the file as it was.
        ks.setCertificateEntry(MASTER, CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der)));
        save();
    }

    public synchronized void listFriends() throws Exception {
        for (String alias : Collections.list(ks.aliases())) {
            if (ks.isCertificateEntry(alias)) {
                Certificate c = ks.getCertificate(alias);
                // Logs every trusted-certificate entry, the master included, with its colon print
                // and the days it has left.
                Log.info("friend " + alias + " " + print(c, true) + " days left " + new CertProps(c).daysRemaining);
            }
        }
    }

    public boolean isAFriendPrint(String colonPrint) throws Exception {
        return friend(colonPrint, true) != null;
    }

    /** @param address a friend's print without colons */
    public CertProps getFriendInfo(String address) throws Exception {
        Certificate c = friend(address, false);
        // Null when no trusted entry has this print; otherwise the friend's remaining days.
        return (c == null) ? null : new CertProps(c);
    }

    public synchronized CertProps getMyInfo() throws Exception {
        return new CertProps(ks.getCertificate(ME));
    }

    private synchronized Certificate friend(String print, boolean colons) throws Exception {
        for (String alias : Collections.list(ks.aliases())) {
            // Compares ignoring case and returns the first alias that matches. The key entry ME is
            // not a certificate entry, so the device's own print never matches here.
            if (ks.isCertificateEntry(alias) && print(ks.getCertificate(alias), colons).equalsIgnoreCase(print)) {
                return ks.getCertificate(alias);
            }
        }
        return null;
    }

    private void save() throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            ks.store(out, PASS);
        }
    }
}
