/*
 * Computes a message digest and stores it as an upper-case hex string in a new InputElement under
 * targetKey. The input is the value of the context element under srcKey, or the srcKey text itself
 * when there is no such element. MD5 is used when no algorithm is set, and targetKey falls back to
 * srcKey, so the source element is then replaced.
 */
package ru.torteza.input.model.advanced.actions.simple;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ExecuteException;

public class Hash implements ActionElement {

    public static final long serialVersionUID = 0;

    private String srcKey;
    private String targetKey;
    private Algorithm method;

    /**
     * Maps each constant to the algorithm name passed to MessageDigest.getInstance.
     */
    public enum Algorithm {
        MD5("MD5"),
        SHA256("SHA-256"),
        SHA1("SHA-1");

        private final String name;

        Algorithm(String name) {
            this.name = name;
        }

        public final String getName() {
            return name;
        }

        public static Algorithm getByNameIgnoreCase(String name) {
            for (Algorithm alg : values()) {
                // Accepts either the digest name or the constant name in any case, so "sha-256"
                // and "SHA256" both give SHA256; any other text yields null.
                if (alg.name.equalsIgnoreCase(name) || alg.toString().equalsIgnoreCase(name)) {
                    return alg;
                }
            }
            return null;
        }
    }

    public Hash() {
    }

    public Hash(String srcKey, String targetKey, Algorithm method) {
        this.srcKey = srcKey;
        this.targetKey = targetKey;
        this.method = method;
    }

    public String getSrcKey() {
        return srcKey;
    }

    public void setSrcKey(String srcKey) {
        this.srcKey = srcKey;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    public Algorithm getMethod() {
        return method;
    }

    public void setMethod(Algorithm method) {
        this.method = method;
    }

    @Override
    public void execute(ActionContext context) throws ExecuteException {
        if(srcKey == null) {
            throw new ExecuteException("Attribute 'srcKey' not set");
        }
        if(method == null) {
            // The defaults are written into the fields, so they stay set for later runs of the
            // same instance.
            method = Algorithm.MD5;
        }
        if(targetKey == null) {
            targetKey = srcKey;
        }
        Object object;
        String hashedString;
        if ((object = context.getData().get(srcKey)) instanceof InputElement) {
            InputElement inputElement = (InputElement) object;
            hashedString = inputElement.getValue();
        } else {
            // Without an InputElement under srcKey, the key string itself is hashed as a literal.
            hashedString = srcKey;
        }
        byte[] result;
        // A null result means the algorithm is not available in the running JVM.
        if ((result = getHash(method.getName(), hashedString)) == null) {
            throw new ExecuteException("Method not supported.");
        }
        context.put(targetKey, new InputElement(targetKey, targetKey, toHexString(result)));
        context.execute();
    }

    public byte[] getHash(String algorithm, String string) {
        byte[] res = null;
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            // The text is turned into bytes with the platform default charset before hashing.
            res = md.digest(string.getBytes());
        } catch (NoSuchAlgorithmException ignored) {
        }
        return res;
    }

    public static String toHexString(byte[] data) {
        StringBuilder result = new StringBuilder();
        for (byte b : data) {
            // Each byte becomes two upper-case hex digits, with negative bytes shown unsigned, so
            // -1 gives "FF" and a 16-byte MD5 digest gives 32 characters.
            result.append(String.format("%02X", b));
        }
        return result.toString();
    }
}
