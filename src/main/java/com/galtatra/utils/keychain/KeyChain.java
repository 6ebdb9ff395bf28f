/*
 * String key-value store contract; get, set and clear may fail with KeyChainException.
 */
package com.galtatra.utils.keychain;

public interface KeyChain {

    boolean contains(String key);

    String get(String key) throws KeyChainException;

    void set(String key, String value) throws KeyChainException;

    void clear() throws KeyChainException;
}
