/*
 * Stand-in for the Adobe Pass demo app's signing credential (a PKCS#12 keystore loader). It reads
 * and closes the stream it is given and keeps no key or password: the TV-provider gate stays
 * closed. An unreadable stream fails as the real loader does, with an unchecked exception.
 */
package com.adobe.adobepass.apps.demo.crypto;

import java.io.IOException;
import java.io.InputStream;

public class SigningCredential {

    public SigningCredential(InputStream credentialStore, String password) {
        try {
            try {
                byte[] buffer = new byte[1024];
                // Drains the stream without parsing it, so any bytes pass, where a PKCS#12 load
                // rejects malformed data.
                while (credentialStore.read(buffer) != -1) {
                }
            } finally {
                credentialStore.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException("Unreadable credential store", e);
        }
    }
}
