package com.galridex.reader.utility;

import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.json.webtoken.JsonWebSignature;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;

/** Offline verification of a signed attestation statement. */
public class OfflineVerify {
    /**
     * One shared instance, used only to match the attestation host name against the signing
     * certificate.
     */
    private static final DefaultHostnameVerifier HOSTNAME_VERIFIER =
            new DefaultHostnameVerifier();

    /**
     * Verifies the given JWS and returns its decoded payload, {@code null} if
     * the verification fails.
     */
    public static AttestationStatement parseAndVerify(String signedAttestation) {
        // Parse the JWS and verify its signature.
        JsonWebSignature jws;
        // Malformed input returns null instead of throwing. Every later failure also returns null.
        try {
            jws = JsonWebSignature.parser(JacksonFactory.getDefaultInstance())
                    .setPayloadClass(AttestationStatement.class)
                    .parse(signedAttestation);
        } catch (IOException e) {
            System.err.println("Failure: " + signedAttestation + " is not valid JWS format.");
            return null;
        }
        try {
            // Verify the signature of the JWS and retrieve the signature certificate.
            X509Certificate certificate = jws.verifySignature();
            // A null certificate means the signature did not verify. A valid signature alone is
            // not enough: the certificate must also be issued for the attestation host.
            if (certificate == null) {
                System.err.println("Failure: Signature verification failed.");
                return null;
            }
            // Check that the certificate belongs to the expected domain.
            if (!verifyHostname("attest.android.com", certificate)) {
                System.err.println("Failure: Certificate isn't issued for "
                        + "the hostname attest.android.com.");
                return null;
            }
        } catch (GeneralSecurityException e) {
            System.err.println("Failure: Error during cryptographic verification of the JWS signature.");
            return null;
        }
        // Only the signature and certificate host are checked here. Checking the payload contents
        // is left to the caller.
        return (AttestationStatement) jws.getPayload();
    }
    private static boolean verifyHostname(String hostname, X509Certificate certificate) {
        try {
            // verify signals a mismatch by throwing SSLException, which becomes false.
            HOSTNAME_VERIFIER.verify(hostname, certificate);
            return true;
        } catch (SSLException e) {
            e.printStackTrace();
            return false;
        }
    }
}
