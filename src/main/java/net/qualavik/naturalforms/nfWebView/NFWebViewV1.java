/*
 * Builds and runs the scripts that prepare a loaded form page. init reads the context name and
 * data from the init settings, then lets willBootstrap and bootstrap add entries: every stored API
 * script, followed by the native callbacks. For a document context it also adds the template's
 * behavior script, documentContext.js, mustache.js and a call to nfapiNative_initBehavioralEngine
 * with the behavior definition. It passes the list to NFWebViewBase.loadUrl only when the
 * clientDelta command version is 1. Subclasses override the protected hooks and share urlList and
 * contextName, which init sets before any hook runs.
 */
package net.qualavik.naturalforms.nfWebView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.j256.ormlite.dao.ForeignCollection;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.database.NFXApi;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXTemplateBehavior;
import net.qualavik.naturalforms.nfRequest.NFRequest;

public class NFWebViewV1 implements NFWebView {
    protected NFWebViewBase nfWebViewBase;
    protected ArrayNode contextDataJA;
    protected String contextName;
    protected ArrayList<String> urlList;

    public NFWebViewV1(NFWebViewBase nfWebViewBase) {
        this.nfWebViewBase = nfWebViewBase;

    }

    @Override
    public void init(JsonNode initSettings) {

        urlList = new ArrayList<String>();
        contextName = "";
        // A missing context leaves contextName empty; an exception, such as one from a null
        // initSettings, is swallowed and contextName stays empty, so no context branch below runs.
        try{
            if(initSettings.hasNonNull(NFWebViewBase.CONTEXT_NAME))
                contextName = initSettings.get(NFWebViewBase.CONTEXT_NAME).textValue();
        }catch(Exception e){}
        contextDataJA = null;

        try {
            if(initSettings.hasNonNull(NFWebViewBase.CONTEXT_DATA)){
                // A contextData value that is not an array makes the cast throw, so contextDataJA
                // stays null.
                contextDataJA = (ArrayNode)initSettings.get(NFWebViewBase.CONTEXT_DATA);
            }
        }catch(Exception e){ }

        willBootstrap();
        bootstrap(contextName, contextDataJA);

        String script = null;

        if(contextName.equals(NFWebViewBase.CONTEXT_DOCUMENT)){
            // The definition stays an empty object, passed as {}, unless a behavior is found.
            ObjectNode definition = NaturalFormsApplication.objectMapper.createObjectNode();
            if (initSettings.hasNonNull(NFWebViewBase.TEMPLATE_ID)){
                try {
                    // Only the first behavior of the template is used; any failure while loading
                    // it is logged and the empty definition is kept.
                    ForeignCollection<NFXTemplateBehavior> behaviors = NFXTemplate
                            .queryForId(Long.valueOf(initSettings.get(NFWebViewBase.TEMPLATE_ID).longValue()))
                            .getTemplateBehaviors();
                    if(behaviors != null && behaviors.size() >0){
                        ArrayList<NFXTemplateBehavior> templateBehaviorArrayList = new ArrayList<NFXTemplateBehavior>(behaviors);
                        NFXTemplateBehavior behavior = templateBehaviorArrayList.get(0);
                        definition = behavior.getDefinition();
                        script= behavior.getScript();
                    }
                }catch(Exception e){
                    Log.e("NFWebViewV1", "Unable to load behaviors for template " + initSettings.get(NFWebViewBase.TEMPLATE_ID), e);
                }
            }

            if(script != null) {
                urlList.add("javascript:" + script);
            }

            urlList.add("javascript:" + nfWebViewBase.loadAssetScript("documentContext.js"));
            urlList.add("javascript:" + nfWebViewBase.loadAssetScript("mustache.js"));

            urlList.add("javascript:nfapiNative_initBehavioralEngine(" + definition.toString() + ")");
        }

        // With version 2, NFWebViewV2 runs this init through super and then loads the list itself
        // after adding its own entries, so the list is loaded only once.
        if (NFRequest.getCommandVersion(NFRequest.CommandType.clientDelta) == 1){
            nfWebViewBase.loadUrl(urlList, null);
        }
    }

    /**
     * Hook that runs before bootstrap; it does nothing here.
     */
    protected void willBootstrap(){
        return;
    }

    protected void bootstrap(String contextName, ArrayNode contextDataJA){
        List<NFXApi> nfApis = NFXApi.queryForAll();
        if(nfApis != null){
            for (NFXApi nfxApi : nfApis) {
                // Each API is read again by name and its script is added; all API scripts come
                // before the native callbacks.
                NFXApi nfApi = NFXApi.queryForId(nfxApi.getName());
                urlList.add("javascript:"+nfApi.getScript());
            }
        }

        loadNativeCallbacks();
    }

    protected void loadNativeCallbacks(){
        // Api Management
        urlList.add("javascript:var nfapiNative = {};");
        urlList.add("javascript:nfapiNative.logInfo = function (msg) {console.log('nfapiNative.logInfo ' + msg);};");
        urlList.add("javascript:nfapiNative.logVerbose = function (msg) {console.log('nfapiNative.logVerbose ' + msg);};");
        urlList.add("javascript:nfapiNative.processResponse = function (result) {nfapiNative_os = result.os;nfapiNative_ds = result.ds;}\n");
    }
}
