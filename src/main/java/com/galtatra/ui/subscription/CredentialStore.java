package com.galtatra.ui.subscription;

import android.content.Context;

import com.galtatra.utils.keychain.EncryptedKeyChain;
import com.galtatra.utils.keychain.KeyChain;
import com.galtatra.utils.keychain.KeyChainException;
import com.galtatra.utils.keychain.SharedPreferencesKeyChain;

/**
 * Keeps the backend credentials and the teacher flag in the encrypted key chain. The key chain is
 * opened on first use, so a missing keystore shows as a KeyChainException from the calls.
 */
public class CredentialStore {

    private static final String ID_KEY = "id";
    private static final String SUB_KEY = "sub";
    private static final String TEACHER_VALID_KEY = "teacherValid";

    private final Context context;
    /**
     * Set once, only inside the synchronized getKeyChain.
     */
    private KeyChain keyChain;

    public CredentialStore(Context context) {
        this.context = context;
    }

    /**
     * If the constructor throws, keyChain stays null, so the next call tries to open it again.
     */
    private synchronized KeyChain getKeyChain() throws KeyChainException {
        if (keyChain == null) {
            keyChain = new EncryptedKeyChain(context, new SharedPreferencesKeyChain(context));
        }
        return keyChain;
    }

    /**
     * Returns null when no credentials are stored or the key chain fails.
     */
    public Credentials getCredentials() {
        try {
            KeyChain keyChain = getKeyChain();
            // Both keys must be present; a pair with only one value counts as no credentials.
            if (!keyChain.contains(ID_KEY) || !keyChain.contains(SUB_KEY)) {
                return null;
            }
            // The constructor takes sub first and id second, which is the reverse of the setter's
            // key order.
            return new Credentials(keyChain.get(SUB_KEY), keyChain.get(ID_KEY));
        } catch (KeyChainException e) {
            return null;
        }
    }

    public void setCredentials(String sub, String id) throws KeyChainException {
        // sub is written before id. If the id write throws, only sub is stored and getCredentials
        // returns null.
        getKeyChain().set(SUB_KEY, sub);
        getKeyChain().set(ID_KEY, id);
    }

    public void setTeacherValid(boolean teacherValid) throws KeyChainException {
        getKeyChain().set(TEACHER_VALID_KEY, String.valueOf(teacherValid));
    }

    /**
     * False when no flag is stored yet.
     */
    public boolean isTeacherValid() throws KeyChainException {
        KeyChain keyChain = getKeyChain();
        // parseBoolean gives true only for "true", in any case; every other stored value reads as
        // false.
        return keyChain.contains(TEACHER_VALID_KEY) && Boolean.parseBoolean(keyChain.get(TEACHER_VALID_KEY));
    }

    public static class Credentials {

        private final String sub;
        private final String id;

        Credentials(String sub, String id) {
            this.sub = sub;
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getSub() {
            return sub;
        }
    }
}
