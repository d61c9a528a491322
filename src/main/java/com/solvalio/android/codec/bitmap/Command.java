package com.solvalio.android.codec.bitmap;

/** A step of decoding JBIG2 data, in the order of its segments. */
public class Command {
}
