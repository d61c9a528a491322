package com.solvalio.android.pdf.support;

/** The byte buffer under the name the xref writer and the content patcher use. */
public class ByteWriter extends ByteAccumulator {
}
