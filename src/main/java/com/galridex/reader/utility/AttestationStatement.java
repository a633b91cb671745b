package com.galridex.reader.utility;

import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.util.Key;

/**
 * The payload of a SafetyNet attestation, as OfflineVerify.parseAndVerify decodes it from the
 * signed statement: the request's nonce, when it was made, the app that asked (package, APK and
 * signing-certificate digests) and the device's verdicts.
 */
public class AttestationStatement extends JsonWebSignature.Payload {

    @Key
    private String nonce;

    @Key
    private long timestampMs;

    @Key
    private String apkPackageName;

    @Key
    private String apkDigestSha256;

    @Key
    private String[] apkCertificateDigestSha256;

    @Key
    private boolean ctsProfileMatch;

    @Key
    private boolean basicIntegrity;

    public String getNonce() {
        return nonce;
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    public String getApkPackageName() {
        return apkPackageName;
    }

    public String getApkDigestSha256() {
        return apkDigestSha256;
    }

    public String[] getApkCertificateDigestSha256() {
        return apkCertificateDigestSha256;
    }

    public boolean isCtsProfileMatch() {
        return ctsProfileMatch;
    }

    public boolean hasBasicIntegrity() {
        return basicIntegrity;
    }
}
