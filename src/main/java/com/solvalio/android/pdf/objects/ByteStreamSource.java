/*
 * Serves an in-memory byte array as stream content. It decrypts that content with the cipher given
 * to setCipher, using the object number and generation stored with it, whenever a cipher has been
 * set.
 */
package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.StreamCipher;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteStreamSource implements StreamSource {
    private byte[] data;
    private StreamCipher cipher;
    private int objectNumber;
    private int generation;

    public ByteStreamSource(byte[] data) {
        this.data = data;
    }

    @Override
    public InputStream openStream(int length) throws PDFException {
        ByteArrayInputStream stream = new ByteArrayInputStream(data);
        if (cipher != null)
            return cipher.decryptStream(objectNumber, generation, stream);
        else
            return stream;
    }

    @Override
    public void setCipher(StreamCipher cipher, int objectNumber, int generation) {
        // Until this is called the cipher stays null, so openStream and getBytes return the stored
        // bytes unchanged.
        this.cipher = cipher;
        this.objectNumber = objectNumber;
        this.generation = generation;
    }

    @Override
    public byte[] getBytes(int length) throws PDFException {
        if (cipher != null)
            return cipher.decrypt(objectNumber, generation, data);
        else
            return data;
    }

    @Override
    public int getLength(int length) throws PDFException {
        // Reports the size of the stored array, not the size of the decrypted output.
        return data.length;
    }
}
