/*
 * Stand-in for the Adobe Pass demo app's requestor signer. It signs nothing: the TV-provider gate
 * stays closed.
 */
package com.adobe.adobepass.apps.demo.crypto;

public class SignatureGenerator {

    /**
     * Ignores the credential.
     */
    public SignatureGenerator(SigningCredential credential) {
    }
}
