/*
 * Hashing and parsing helpers: MD5 digests of strings and files as lowercase hex, a salted SHA-1
 * digest as Base64, and a numeric-string test.
 */
package net.qualavik.naturalforms.util;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtil
{
    public static String MD5(String text)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(text.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte anArray : array)
                sb.append(Integer.toHexString((anArray & 0xFF) | 0x100).substring(1, 3));
            return sb.toString();
        }
        catch (NoSuchAlgorithmException e) { }
        return null;
    }
    public static String SHA1(String value, String salt)  throws NoSuchAlgorithmException, IOException
    {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // The salt goes before the lowercased value, so inputs that differ only in case hash the
        // same.
        sha1.update( (salt + value.toLowerCase()).getBytes("ASCII") );
        byte[] bytes = sha1.digest();
        return Base64.encodeToString(bytes, 0, bytes.length, Base64.NO_WRAP);
    }
    public static String hashFile(File file) throws NoSuchAlgorithmException, IOException
    {
        MessageDigest md = MessageDigest.getInstance("md5");
        try (FileInputStream fis = new FileInputStream(file) ; FileChannel fileChannel = fis.getChannel())
        {
            // Maps the whole file read-only and digests it, producing the same hex format as MD5
            // above.
            MappedByteBuffer byteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0,  file.length());
            md.update(byteBuffer);
            byte[] bytes = md.digest();
            StringBuilder sb = new StringBuilder();
            for(byte aByte : bytes)
                sb.append(Integer.toHexString((aByte & 0xFF) | 0x100).substring(1, 3));
            return sb.toString();
        }
    }
    public static boolean isNumeric(String number)
    {
        try
        {
            // Accepts anything Double.parseDouble does, including surrounding whitespace, 1e3, NaN
            // and Infinity. A null argument throws NullPointerException instead of returning
            // false.
            Double.parseDouble(number);
        }
        catch (NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }
}
