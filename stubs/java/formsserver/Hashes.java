/*
 * Stand-in replacement for the forms server that can't be had here (see FormsServer).
 * The hashes and the password cipher of the protocol, worked out from the client
 * (StringUtil.SHA1, NFSubmit.createChecksumBase64, NFChangePasswordCommandV2).
 */
package formsserver;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Hashes {
    private Hashes() { }

    static byte[] digest(String algorithm, byte[] bytes) {
        try {
            return MessageDigest.getInstance(algorithm).digest(bytes);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex MD5: the hash of files, attachments and objects. */
    static String md5Hex(byte[] bytes) {
        return HexFormat.of().formatHex(digest("MD5", bytes));
    }

    static String md5Hex(String text) {
        return md5Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The sign-in passwordHash: Base64(SHA-1(ASCII(password + lower(userName)))). */
    static String passwordHash(String userName, String password) {
        String salted = password + userName.toLowerCase(Locale.ROOT);
        return Base64.getEncoder().encodeToString(digest("SHA-1", salted.getBytes(StandardCharsets.US_ASCII)));
    }

    /**
     * Decrypts changePassword's newPassword: Base64(IV(16) + AES/CBC/PKCS7(password)) under the key
     * SHA-256(ASCII(requestDate + reverse(requestDate) + lower-case hex of the old password's SHA-1)).
     */
    static String decryptNewPassword(String oldPasswordHash, String requestDate, String newPassword)
            throws GeneralSecurityException {
        byte[] key = digest("SHA-256", (requestDate + new StringBuilder(requestDate).reverse()
                + HexFormat.of().formatHex(Base64.getDecoder().decode(oldPasswordHash)))
                .getBytes(StandardCharsets.US_ASCII));
        byte[] sent = Base64.getDecoder().decode(newPassword);
        if (sent.length < 32) throw new GeneralSecurityException("too short");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(sent, 16)));
        return new String(cipher.doFinal(sent, 16, sent.length - 16), StandardCharsets.UTF_8);
    }
}
