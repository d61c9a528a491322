package com.solvalio.android.pdf.annotations;

/** A callout annotation (FreeText, intent FreeTextCallout). */
public interface Callout extends FreeText {
}
