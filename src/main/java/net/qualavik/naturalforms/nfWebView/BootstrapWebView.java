/*
 * Prepares the scripts a form web view runs at start. It reads the context name and data from the
 * init settings, then builds a list of javascript: entries: native callback stubs, the stored
 * "bootstrap" API script if there is one, documentContext.js and mustache.js. It passes that list
 * to NFWebViewBase.loadUrl, which joins the entries and evaluates them as one script in that
 * order.
 */
package net.qualavik.naturalforms.nfWebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.ArrayList;

import net.qualavik.naturalforms.database.NFXApi;

public class BootstrapWebView implements NFWebView {
    protected NFWebViewBase nfWebViewBase;
    protected ArrayNode contextDataJA;
    protected String contextName;
    protected ArrayList<String> urlList;

    public BootstrapWebView(NFWebViewBase nfWebViewBase) {
        this.nfWebViewBase = nfWebViewBase;

    }

    @Override
    public void init(JsonNode initSettings) {

        urlList = new ArrayList<String>();
        contextName = "";
        // A missing context leaves contextName empty; any exception while reading it, including
        // one from a null initSettings, is swallowed.
        try{
            if(initSettings.hasNonNull(NFWebViewBase.CONTEXT_NAME))
                contextName = initSettings.get(NFWebViewBase.CONTEXT_NAME).textValue();
        }catch(Exception e){}
        contextDataJA = null;

        try {
            // A contextData value that is not an array makes the cast throw, so contextDataJA
            // stays null.
            if(initSettings.hasNonNull(NFWebViewBase.CONTEXT_DATA)){
                contextDataJA = (ArrayNode)initSettings.get(NFWebViewBase.CONTEXT_DATA);
            }
        }catch(Exception e){ }

        bootstrap(contextName, contextDataJA);

        nfWebViewBase.loadUrl(urlList, null);
    }

    private void bootstrap(String contextName, ArrayNode contextDataJA){

        loadNativeCallbacks();

        NFXApi api = NFXApi.queryForId("bootstrap");
        if(api != null && api.getScript() != null){
            // The script is trimmed before it is appended; a missing API record or script adds
            // nothing.
            urlList.add("javascript: " + api.getScript().trim());
        }

        urlList.add("javascript:" + nfWebViewBase.loadAssetScript("documentContext.js"));
        urlList.add("javascript:" + nfWebViewBase.loadAssetScript("mustache.js"));
    }

    private void loadNativeCallbacks(){

        // Api Management
        urlList.add("javascript:var nfapiNative = {};");
        // The logging callbacks only prefix the message and write it to the console, which
        // NFWebViewBase's chrome client sends to the shared flow log.
        urlList.add("javascript:nfapiNative.logInfo = function (msg) {console.log('nfapiNative.logInfo ' + msg);};");
        urlList.add("javascript:nfapiNative.logVerbose = function (msg) {console.log('nfapiNative.logVerbose ' + msg);};");
        // processResponse copies a result's os and ds fields into the page globals nfapiNative_os
        // and nfapiNative_ds.
        urlList.add("javascript:nfapiNative.processResponse = function (result) {nfapiNative_os = result.os;nfapiNative_ds = result.ds;}\n");
    }
}
