/*
 * Extends the V1 loader for clientDelta version 2. bootstrap adds only the stored "bootstrap" API
 * script, then the native callbacks, then a nfapi.native.require function for document and submit
 * contexts, then a call to nfapi.initContext with the context name and data. V1's document-context
 * entries follow, and a submit context then adds submitContext.js. init then loads the list itself
 * and marks the view loaded.
 */
package net.qualavik.naturalforms.nfWebView;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import net.qualavik.naturalforms.database.NFXApi;

public class NFWebViewV2 extends NFWebViewV1 implements NFWebView {

    public NFWebViewV2(NFWebViewBase nfWebViewBase) {
        super(nfWebViewBase);
    }

    @Override
    public void init(JsonNode initSettings) {
        super.init(initSettings);

            // For a submit context, adds submitContext.js and writes each list entry to the shared
            // flow log.
            if(contextName.equals(NFWebViewBase.CONTEXT_SUBMIT) ){
                NFWebViewBase.logFlow("NFSWebViewV2.init submitContext Start", null);
                try {
                    urlList.add("javascript:" + nfWebViewBase.loadAssetScript("submitContext.js"));
                    for(int i=0; i < urlList.size(); i++){
                        NFWebViewBase.logFlow("NFSWebViewV2.init url " + i + "=" + urlList.get(i), null);
                    }
                    NFWebViewBase.logFlow("NFSWebViewV2.init submitContext End", null);
                }catch(Exception e){
                    Log.e("NFWebViewV2", "init submitContext script load failed", e);
                }
            }

            nfWebViewBase.loadUrl(urlList, null);
               // Marks the view loaded here as well; NFWebViewBase also sets the flag after this
               // returns.
               nfWebViewBase.webViewLoaded = true;
    }

    @Override
    protected void bootstrap(String contextName, ArrayNode contextDataJA){

        NFXApi api = NFXApi.queryForId("bootstrap");
        if(api != null && api.getScript() != null){
            urlList.add("javascript:" + api.getScript());
        }

        loadNativeCallbacks();

        initContext(contextName, contextDataJA);
    }

    @Override
    protected void loadNativeCallbacks(){
        // Reads the field contextName, which init set before bootstrap ran.
        super.loadNativeCallbacks();

        String _nfapiNativeLoadApiJavaScriptName = null;
        if(contextName.equals(NFWebViewBase.CONTEXT_DOCUMENT)){
            _nfapiNativeLoadApiJavaScriptName = "documentContextInterface";
        }else if(contextName.equals(NFWebViewBase.CONTEXT_SUBMIT)){
            _nfapiNativeLoadApiJavaScriptName = "submitContextInterface";
        }
        if(_nfapiNativeLoadApiJavaScriptName != null) {
            // The injected require asks the page's documentContextInterface or
            // submitContextInterface object for an API's source through loadApiJavaScript, then
            // appends that source to HEAD as a script element. Other contexts get no require.
            String require = "javascript:nfapi.native.require = function(apiName) {" +
                    "var source = " +_nfapiNativeLoadApiJavaScriptName + ".loadApiJavaScript(apiName);" +
                    "var oHead = document.getElementsByTagName('HEAD').item(0); " +
                    "var oScript = document.createElement('script');" +
                    "oScript.language = 'javascript'; " +
                    "oScript.type = 'text/javascript';" +
                    "oScript.defer = true;" +
                    "oScript.text = source;" +
                    "oHead.appendChild(oScript); }";
            urlList.add(require);
        }
    }
    private void initContext(String contextName, ArrayNode contextDataJA){
        String contextData = "";
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; data [{"a":"it's"}] becomes [{"a":"it\'s"}].
        if(contextDataJA != null){
            // Escape for embedding inside a single-quoted JavaScript string literal.
            contextData = contextDataJA.toString().replace("\\", "\\\\").replace("'", "\\'");
        }
        urlList.add("javascript:nfapi.initContext('" + contextName + "','" + contextData+  "');");
        // The document context then loads the nfapi API through the require defined above.
        if(contextName.equals(NFWebViewBase.CONTEXT_DOCUMENT)){
            urlList.add("javascript:nfapi.native.require('nfapi');");
        }
    }
}
