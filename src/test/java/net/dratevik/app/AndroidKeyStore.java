/*
 * Serves a KeyStore and an AES KeyGenerator under the provider name AndroidKeyStore, both backed
 * by one static map from alias to key. The generator takes its alias from the KeyGenParameterSpec
 * given to init and stores each new key under it. The keystore reads, lists and deletes entries in
 * that same map. Keys exist only in memory for the life of the JVM.
 */
package net.dratevik.app;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * The platform's Android keystore, which Robolectric lacks: AES keys by alias, for this JVM. Without
 * it SessionVault can't store its cookies, so each NativeApi keeps them in memory only and a sign-in
 * through another instance (WXEntryActivity's) never reaches MainActivity. App.start installs it.
 */
public final class AndroidKeyStore extends Provider {
    /**
     * Static and shared by every Generator, every Keys instance and every registration of the
     * provider; the concurrent map tolerates several threads.
     */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    public AndroidKeyStore() {
        super("AndroidKeyStore", "1", "keys by alias");
        // The JCA instantiates these classes by name, so they must be public with no-argument
        // constructors.
        put("KeyStore.AndroidKeyStore", Keys.class.getName());
        put("KeyGenerator.AES", Generator.class.getName());
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        @Override protected void engineInit(SecureRandom random) {}
        /**
         * Callers must init with a KeyGenParameterSpec, because only that init sets the alias
         * engineGenerateKey stores under.
         */
        @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) { alias = ((KeyGenParameterSpec) spec).getKeystoreAlias(); }
        @Override protected void engineInit(int size, SecureRandom random) {}
        @Override protected SecretKey engineGenerateKey() {
            // 32 random bytes give a 256-bit AES key; the spec's requested size is not read.
            SecretKey key = new SecretKeySpec(new SecureRandom().generateSeed(32), "AES");
            KEYS.put(alias, key);
            return key;
        }
    }

    public static final class Keys extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        /**
         * Loading and storing do nothing, since the contents live only in KEYS.
         */
        @Override public void engineLoad(InputStream stream, char[] password) {}
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        /**
         * No certificates are kept, so certificate and date lookups return null.
         */
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        @Override public Date engineGetCreationDate(String alias) { return null; }
        /**
         * Only the Key form of setKeyEntry is supported; password and chain are ignored.
         */
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) {}
    }
}
