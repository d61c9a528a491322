/*
 * Defines the loader that NFWebViewBase calls once its page first finishes loading.
 */
package net.qualavik.naturalforms.nfWebView;

import com.fasterxml.jackson.databind.JsonNode;

interface NFWebView {
    void init(JsonNode initSettings);
}
