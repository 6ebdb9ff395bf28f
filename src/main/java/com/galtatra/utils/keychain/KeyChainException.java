/*
 * Checked wrapper that carries the underlying exception as its cause.
 */
package com.galtatra.utils.keychain;

public class KeyChainException extends Exception {

    public KeyChainException(Exception ex) {
        super(ex);
    }
}
