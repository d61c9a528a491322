package com.solvalio.android.pdf.objects;

import com.solvalio.android.pdf.PDFException;
import com.solvalio.android.pdf.security.StreamCipher;

import java.io.InputStream;

/**
 * Abstract interface to support different stream source implementations.
 */
public interface StreamSource {
    /**
     * Open the stream for reading.
     *
     * @return A stream with the stream content.
     * @throws PDFException
     */
    public InputStream openStream(int contentFlags) throws PDFException;

    /**
     * Set the cipher that this stream should use for its data.
     *
     * @param newCipher
     *            The cipher for the stream data
     * @param n
     *            The object number for this stream to be used as the key of the
     *            cipher.
     * @param g
     *            The object generation for this stream to be used as the key of
     *            the cipher.
     */
    public void setCipher(StreamCipher newCipher, int n, int g);

    /**
     * Get the bytes of the stream.
     *
     * @return A byte array with the stream content.
     * @throws PDFException
     */
    public byte[] getBytes(int contentFlags) throws PDFException;


    /**
     * Get the length of the stream content.
     *
     * @return Number of bytes of the stream content.
     * @throws PDFException
     */
    public int getLength(int contentFlags) throws PDFException;
}
