// Substituto do Android Keystore (um serviço do dispositivo) para correr a app sob Robolectric,
// que não o tem. Guarda as chaves só em memória; regista-o quem lança a app aqui (testes e
// arranque do README), nunca o código da app.
package ao.bofil.rotaescolar.stubs;

import android.security.keystore.KeyGenParameterSpec;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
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

public final class ChaveiroAndroid extends Provider {

    static final Map<String, Key> CHAVES = new ConcurrentHashMap<>();

    public ChaveiroAndroid() {
        super("AndroidKeyStore", "1.0", "Substituto em memória do Android Keystore");
        put("KeyStore.AndroidKeyStore", Armazem.class.getName());
        put("KeyGenerator.AES", GeradorAes.class.getName());
    }

    /** Regista o fornecedor "AndroidKeyStore" uma vez por JVM. */
    public static synchronized void registar() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new ChaveiroAndroid());
    }

    public static final class Armazem extends KeyStoreSpi {
        @Override public Key engineGetKey(String alias, char[] password) { return CHAVES.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * In this stub this gives the time of the call, not when the key was stored, unlike the
         * Android Keystore, which keeps each entry's creation date.
         */
        @Override public Date engineGetCreationDate(String alias) { return CHAVES.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { CHAVES.put(alias, key); }
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { CHAVES.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(CHAVES.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return CHAVES.containsKey(alias); }
        @Override public int engineSize() { return CHAVES.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return CHAVES.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
    }

    public static final class GeradorAes extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom aleatorio = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { aleatorio = random; }
        @Override protected void engineInit(int keysize, SecureRandom random) { bits = keysize; aleatorio = random; }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            if (spec.getKeySize() > 0) bits = spec.getKeySize();
            if (random != null) aleatorio = random;
        }
        @Override protected SecretKey engineGenerateKey() {
            byte[] bytes = new byte[bits / 8];
            aleatorio.nextBytes(bytes);
            // The key is a plain SecretKeySpec whose getEncoded gives its bytes. The Android
            // Keystore differs: its keys keep their material inside the keystore, and their
            // getEncoded gives null.
            SecretKey chave = new SecretKeySpec(bytes, "AES");
            if (alias != null) CHAVES.put(alias, chave);
            return chave;
        }
    }
}
