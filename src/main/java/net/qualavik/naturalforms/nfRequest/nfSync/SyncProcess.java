/*
 * Runs one data sync as an RxJava 1 pipeline. init builds the chain: device sign-in and server
 * details (their order set by the first-time flag and a command-hash check), then the client
 * delta. It parses the delta's "script" array into ScriptEntry objects and splits them by object
 * type into template, template-script, data-source and API streams, each fetching the data for its
 * entries. subscribe attaches add/update and delete handlers that write the local database and
 * files, plus count loggers and a merged count whose completion runs syncComplete. execute
 * connects the one published observable that starts everything, so the calls must go init, then
 * subscribe, then execute.
 */
package net.qualavik.naturalforms.nfRequest.nfSync;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXApi;
import net.qualavik.naturalforms.database.NFXDataSource;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.database.NFXTemplateBehavior;
import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.nfRequest.NFResponseException;
import net.qualavik.naturalforms.nfRequest.commands.NFDeviceSigninCommandV1;
import net.qualavik.naturalforms.nfRequest.commands.NFSignOutCommandV1;
import net.qualavik.naturalforms.nfRequest.nfSync.commands.NFClientDeltaCommandV1;
import net.qualavik.naturalforms.nfRequest.nfSync.commands.NFGetApiCommandV1;
import net.qualavik.naturalforms.nfRequest.nfSync.commands.NFGetDataSourceCommandV1;
import net.qualavik.naturalforms.nfRequest.nfSync.commands.NFGetPdfCommandV1;
import net.qualavik.naturalforms.nfRequest.nfSync.commands.NFGetServerDetailsCommandV1;
import net.qualavik.naturalforms.nfRequest.nfSync.commands.NFGetTemplateCommandV1;
import net.qualavik.naturalforms.nfRequest.nfSync.commands.NFGetTemplateScriptCommandV1;
import net.qualavik.naturalforms.nfRequest.nfSync.model.Tuple2;
import net.qualavik.naturalforms.nfRequest.nfSync.model.responses.ScriptEntry;
import net.qualavik.naturalforms.oldDatabase.dao.EDWDatabaseHelper;
import net.qualavik.naturalforms.service.PdfReader;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.FileUtil;

import okhttp3.Response;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.observables.ConnectableObservable;

public class SyncProcess {

    /**
     * Object-type names, compared case-insensitively with ScriptEntry.getObjectType() to route
     * each delta entry to one stream.
     */
    private final static String API = "Api";
    private final static String DATA_SOURCE = "DataSource";
    private final static String FORM_TEMPLATE = "FormTemplate";
    private final static String FORM_TEMPLATE_SCRIPT = "FormTemplateScript";
    /**
     * Keys of the combined node that the template stream emits: TEMPLATE_JO holds the template
     * response and PDF_TEMPLATE_ID_JO holds the id returned by the PDF fetch.
     */
    private static final String PDF_TEMPLATE_ID_JO = "pdfTemplateIdJO";
    private static final String TEMPLATE_JO = "templateJO";
    /**
     * Action types read from ScriptEntry.getActionType(). INTERFACE_UPDATE is treated like
     * add/update by the handlers but not by syncComplete.
     */
    private static final String ADD = "add";
    private static final String UPDATE = "update";
    private static final String DELETE = "delete";
    private static final String INTERFACE_UPDATE = "interfaceupdate";

    /**
     * init and execute cast this to NFSync for the first-time flag, command hash and template
     * hashes, so the request passed in must be an NFSync.
     */
    private NFRequest nfRequest;
    private final String baseUrl;

    /**
     * Only one of these two is set by init, chosen by isFirstTime(). execute connects that same
     * one, and nothing upstream is requested until it does.
     */
    private ConnectableObservable<JsonNode> serverDetailsConObs = null;
    private ConnectableObservable<JsonNode> deviceSignInConObs = null;
    private Observable<Tuple2<ScriptEntry, JsonNode>> getTemplateObs;
    private Observable<Tuple2<ScriptEntry, JsonNode>> getTemplateScriptObs;
    private Observable<Tuple2<ScriptEntry, JsonNode>> getDataSourceObs;
    private Observable<Tuple2<ScriptEntry, JsonNode>> getApiObs;
    private Observable<Tuple2<ScriptEntry, JsonNode>> getMergedObs;
    private Observable<Tuple2<ScriptEntry, JsonNode>> getImageObs;
    /**
     * Null until the client delta response has been parsed. syncComplete reads it after the merged
     * stream completes.
     */
    private List<ScriptEntry> scriptEntryList = null;
    /**
     * Filled by subscribe with the handler subscriptions only. onError unsubscribes every entry
     * here.
     */
    private List<Subscription> subscriptionList;

    /**
     * The server URL is read once here, and every command built by this instance uses it.
     */
    public SyncProcess(NFRequest nfRequest)
    {
        this.nfRequest = nfRequest;
        baseUrl = NaturalFormsApplication.getServerServices();
        nfRequest.logFlow("SyncProcess baseUrl=" + baseUrl, null);
    }

    public ConnectableObservable<JsonNode> getServerDetailsConObservable() {
        return serverDetailsConObs;
    }

    public ConnectableObservable<JsonNode> getDeviceSignInConObservable() {
        return deviceSignInConObs;
    }

    public Observable<Tuple2<ScriptEntry, JsonNode>> getTemplateObservable() {
        return getTemplateObs;
    }

    public Observable<Tuple2<ScriptEntry, JsonNode>> getTemplateScriptObservable() {
        return getTemplateScriptObs;
    }

    public Observable<Tuple2<ScriptEntry, JsonNode>> getImageObservable() {
        return getImageObs;
    }

    public Observable<Tuple2<ScriptEntry, JsonNode>> getDataSourceObservable() {
        return getDataSourceObs;
    }

    public Observable<Tuple2<ScriptEntry, JsonNode>> getApiObservable() {
        return getApiObs;
    }

    public Observable<Tuple2<ScriptEntry, JsonNode>> getMergedObservable() {
        return getMergedObs;
    }

    /**
     * Returns null if the client delta has not been parsed yet.
     */
    public List<ScriptEntry> getScriptEntryList() {
        return this.scriptEntryList;
    }

    /**
     * Only assembles observables. No request goes out until execute connects the published source
     * at the head of the chain, because every later stage is derived from it.
     */
    public void init()
    {
        nfRequest.logFlow("SyncProcess.init", null);
        Observable<JsonNode> preClientDeltaObs = null;
        // First run: server details, then device sign-in, then client delta, each request started
        // from the previous response. That response itself is only logged and then discarded.
        if (((NFSync)this.nfRequest).isFirstTime())
        {
            nfRequest.logFlow("SyncProcess.init firstTime", null);

            // publish() holds back the server-details request until execute calls connect(), so
            // subscribe can attach every handler first.
            serverDetailsConObs = new NFGetServerDetailsCommandV1(nfRequest, baseUrl, null).GetObservable().publish();

            Observable<JsonNode> deviceSignInObs = serverDetailsConObs.flatMap(new Func1<JsonNode, Observable<JsonNode>>() {
                                @Override
                                public Observable<JsonNode> call(JsonNode responseJO) {

                                    nfRequest.logFlow("deviceSignInObs serverDetailsConObs.flatMap responseJO=" + responseJO.textValue(), null);
                                    return new NFDeviceSigninCommandV1(nfRequest, baseUrl, null).GetObservable();
                                }
                            });

            preClientDeltaObs = deviceSignInObs.flatMap(new Func1<JsonNode, Observable<JsonNode>>() {
                                @Override
                                public Observable<JsonNode> call(JsonNode responseJO) {

                                    nfRequest.logFlow("preClientDeltaObs deviceSignInObs.flatMap responseJO=" + responseJO.textValue(), null);
                                    return new NFClientDeltaCommandV1(nfRequest, baseUrl, null).GetObservable();
                                }
                            });
        }
        else {
            nfRequest.logFlow("SyncProcess.init not firstTime", null);

            // Later runs start from device sign-in instead, and server details are fetched only
            // when the command hash has changed.
            deviceSignInConObs = new NFDeviceSigninCommandV1(nfRequest, baseUrl, null).GetObservable().publish();

            Observable<JsonNode> preServerDetailsObs = deviceSignInConObs.flatMap(new Func1<JsonNode, Observable<JsonNode>>() {
                                @Override
                                public Observable<JsonNode> call(JsonNode responseJO) {

                                    nfRequest.logFlow("serverDetailsObs deviceSignInConObs.flatMap responseJO=" + responseJO.textValue(), null);
                                    // The stored command-hash preference is compared with NFSync's
                                    // hash. A null hash on the request always counts as changed
                                    // and forces the server-details fetch.
                                    if (((NFSync) nfRequest).getCommandHash() != null &&
                                            ((NFSync) nfRequest).getCommandHash().equals(
                                                    SharedPreferenceManager.getPreference(R.string.preference_command_hash))) {
                                        // Re-emits the sign-in response as a one-item stream so
                                        // the client-delta step below still fires exactly once.
                                        List<JsonNode> list = new ArrayList<JsonNode>();
                                        list.add(responseJO);
                                        return Observable.from(list);
                                    } else {
                                        nfRequest.logFlow("deviceSignInConObs.flatMap commandHash changed", null);
                                        return new NFGetServerDetailsCommandV1(nfRequest, baseUrl, null).GetObservable();
                                    }

                                }
                            });

            preClientDeltaObs = preServerDetailsObs.flatMap(new Func1<JsonNode, Observable<JsonNode>>() {
                                @Override
                                public Observable<JsonNode> call(JsonNode responseJO) {

                                    nfRequest.logFlow("preClientDeltaObs serverDetailsObs.flatMap responseJO=" + responseJO.textValue(), null);
                                    return new NFClientDeltaCommandV1(nfRequest, baseUrl, null).GetObservable();
                                }
                            });
        }

        // Turns the delta response into one emission per element of its "script" array, in array
        // order. An empty array gives an empty stream, so every downstream stream completes with
        // no items.
        Observable<ScriptEntry> parseClientDeltaObs = preClientDeltaObs.flatMap(new Func1<JsonNode, Observable<ScriptEntry>>() {
                            @Override
                            public Observable<ScriptEntry> call(JsonNode responseJO) {

                                nfRequest.logFlow("parseClientDeltaObs preClientDeltaObs.flatMap responseJO=" + responseJO.textValue(), null);
                                List<ScriptEntry> scriptEntryList = new ArrayList<ScriptEntry>();
                                ArrayNode scriptJA = (ArrayNode)responseJO.get("script");
                                for (int i = 0; i < scriptJA.size(); i++)
                                {
                                    JsonNode entryJO = scriptJA.get(i);
                                    try {
                                        scriptEntryList.add(NaturalFormsApplication.objectMapper.treeToValue(entryJO, ScriptEntry.class));
                                    } catch (JsonProcessingException e) {
                                        // The first element that fails to convert ends the whole
                                        // stream with that error, and no entries from this
                                        // response are emitted.
                                        return Observable.error(e);
                                    }
                                }

                                // The full parsed list is kept on the instance, including entries
                                // that later filters drop, because syncComplete walks all of them.
                                SyncProcess.this.scriptEntryList = scriptEntryList;

                                return Observable.from(scriptEntryList);
                            }
                        });

        // cache() makes the delta request and parse run once, although the four type filters and
        // their many subscribers all subscribe to this chain. The map after it runs again for each
        // subscriber and edits the same cached entries.
        Observable<ScriptEntry> clientDeltaObs = parseClientDeltaObs
                .cache()
                .map(new Func1<ScriptEntry, ScriptEntry>() {
                    @Override
                    public ScriptEntry call(ScriptEntry entry) {
                        if (entry.getObjectType().equalsIgnoreCase(FORM_TEMPLATE) ||
                                entry.getObjectType().equalsIgnoreCase(FORM_TEMPLATE_SCRIPT)) {
                            // Jackson can bind a numeric id in an Object field as Integer or as
                            // Long depending on its size. Later code casts ids to Long, so they
                            // are normalised here. Running this again on an entry that already
                            // holds a Long gives the same value.
                            entry.setObjectId(((Number) entry.getObjectId()).longValue());
                        }
                        nfRequest.logFlow("clientDeltaObs parseClientDeltaObs.map entry=" + entry.toString(), null);
                        return entry;
                    }
                });

        // Template entries only. Deletes always pass. An add or update is dropped when NFSync's
        // stored hash list for that id (index 0 the template hash, index 1 the PDF hash) matches
        // both hashes in the entry's parameters. A missing parameter compares as "". For example,
        // stored ["a","p"] with entry hashes "a","q" passes.
        Observable<Tuple2<ScriptEntry, JsonNode>> privGetTemplateObs = clientDeltaObs
                .filter(new Func1<ScriptEntry, Boolean>() {
                    @Override
                    public Boolean call(ScriptEntry entry) {
                        boolean isTemplate = entry.getObjectType().equalsIgnoreCase(FORM_TEMPLATE);
                        if (isTemplate && !entry.getActionType().toLowerCase().equals(DELETE)) {
                            Long templateId = (Long) entry.getObjectId();
                            String templateHash = entry.getParameters().containsKey("templateHash") ? (String) entry.getParameters().get("templateHash") : "";
                            String pdfHash = entry.getParameters().containsKey("pdfHash") ? (String) entry.getParameters().get("pdfHash") : "";
                            List<String> hashList = ((NFSync) nfRequest).getTemplateHashes().get(templateId);
                            if (hashList != null &&
                                    templateHash.equals(hashList.get(0)) &&
                                    pdfHash.equals(hashList.get(1)))
                                return false;
                            else
                                return true;
                        } else
                            return isTemplate;
                    }
                })
                .flatMap(new Func1<ScriptEntry, Observable<Tuple2<ScriptEntry, JsonNode>>>() {
                    @Override
                    public Observable<Tuple2<ScriptEntry, JsonNode>> call(final ScriptEntry scriptEntry) {
                        nfRequest.logFlow("privGetTemplateObs clientDeltaObs.flatMap entry=" + scriptEntry.toString(), null);
                        // Deletes need no fetch, so they are paired with a null node. The delete
                        // handler reads only the ScriptEntry.
                        if (scriptEntry.getActionType().toLowerCase().equals(DELETE)) {
                            return Observable.just(new Tuple2<ScriptEntry, JsonNode>(scriptEntry, null));
                        }

                        Long templateId = (Long) scriptEntry.getObjectId();
                        String templateHash = "";
                        if (scriptEntry.getParameters().containsKey("templateHash"))
                            templateHash = (String) scriptEntry.getParameters().get("templateHash");
                        String pdfHash = scriptEntry.getParameters().containsKey("pdfHash") ? (String) scriptEntry.getParameters().get("pdfHash") : "";
                        List<String> hashList = ((NFSync) nfRequest).getTemplateHashes().get(templateId);
                        // Java reads this as hashList == null || (both hashes differ). With stored
                        // ["a","p"], entry "b","q" fetches both, "b","p" takes the template-only
                        // branch, and "a","q" falls through to PDF only. The final cache() shares
                        // each fetch with all subscribers.
                        if (hashList == null || (!templateHash.equals(hashList.get(0))) &&
                                !pdfHash.equals(hashList.get(1))) {
                            nfRequest.logFlow("Update template and PDF", null);
                            // zip emits only once both the template fetch and the PDF fetch have
                            // emitted. It pairs their first values into one node.
                            return Observable.zip(
                                    new NFGetTemplateCommandV1(nfRequest, baseUrl, templateId).GetObservable(),
                                    new NFGetPdfCommandV1(nfRequest, baseUrl, templateId).GetObservable(),
                                    new Func2<JsonNode, Long, Tuple2<ScriptEntry, JsonNode>>() {
                                        @Override
                                        public Tuple2<ScriptEntry, JsonNode> call(JsonNode jsonNode, Long pdfTemplateId) {
                                            ObjectNode templateAndPdfJO = NaturalFormsApplication.objectMapper.createObjectNode();
                                            templateAndPdfJO.set(TEMPLATE_JO, jsonNode);
                                            templateAndPdfJO.set(PDF_TEMPLATE_ID_JO, templateAndPdfJO.numberNode(pdfTemplateId));
                                            return new Tuple2<ScriptEntry, JsonNode>(scriptEntry, templateAndPdfJO);
                                        }
                                    });
                        }
                        else
                            if (!templateHash.equals(hashList.get(0))) {
                                nfRequest.logFlow("Update template", null);
                                return new NFGetTemplateCommandV1(nfRequest, baseUrl, templateId).GetObservable().map(new Func1<JsonNode, Tuple2<ScriptEntry, JsonNode>>() {
                                    @Override
                                    public Tuple2<ScriptEntry, JsonNode> call(JsonNode jsonNode) {
                                        ObjectNode templateAndPdfJO = NaturalFormsApplication.objectMapper.createObjectNode();
                                        templateAndPdfJO.set(TEMPLATE_JO, jsonNode);
                                        templateAndPdfJO.set(PDF_TEMPLATE_ID_JO, null);
                                        return new Tuple2<ScriptEntry, JsonNode>(scriptEntry, templateAndPdfJO);
                                    }
                                });
                            }
                            else {
                                // PDF-only update: TEMPLATE_JO is an empty object, so
                                // addOrUpdateTemplate finds no key for the id and writes nothing
                                // to the template record.
                                nfRequest.logFlow("Update PDF", null);
                                return new NFGetPdfCommandV1(nfRequest, baseUrl, templateId).GetObservable().map(new Func1<Long, Tuple2<ScriptEntry, JsonNode>>() {
                                    @Override
                                    public Tuple2<ScriptEntry, JsonNode> call(Long pdfTemplateId) {
                                        ObjectNode templateAndPdfJO = NaturalFormsApplication.objectMapper.createObjectNode();
                                        templateAndPdfJO.set(TEMPLATE_JO, NaturalFormsApplication.objectMapper.createObjectNode());
                                        templateAndPdfJO.set(PDF_TEMPLATE_ID_JO, templateAndPdfJO.numberNode(pdfTemplateId));
                                        return new Tuple2<ScriptEntry, JsonNode>(scriptEntry, templateAndPdfJO);
                                    }
                                });
                            }
                    }
                })
                .cache();

        // Script entries are fetched whenever they are not deletes. No hash check is made here,
        // unlike templates, and the results are cached for the same sharing reason.
        Observable<Tuple2<ScriptEntry, JsonNode>> privGetTemplateScriptObs = clientDeltaObs
                .filter(new Func1<ScriptEntry, Boolean>() {
                    @Override
                    public Boolean call(ScriptEntry entry) {

                        // currently we always grab form template script
                        return entry.getObjectType().equalsIgnoreCase(FORM_TEMPLATE_SCRIPT);
                    }
                })
                .flatMap(new Func1<ScriptEntry, Observable<Tuple2<ScriptEntry, JsonNode>>>() {
                    @Override
                    public Observable<Tuple2<ScriptEntry, JsonNode>> call(final ScriptEntry scriptEntry) {
                        nfRequest.logFlow("privGetTemplateScriptObs clientDeltaObs.flatMap entry=" + scriptEntry.toString(), null);
                        if (scriptEntry.getActionType().toLowerCase().equals(DELETE))
                            return Observable.just(new Tuple2<ScriptEntry, JsonNode>(scriptEntry, null));

                        Long templateScriptId = (Long)scriptEntry.getObjectId();

                        // The script command takes an array of ids but gets one id per entry. Its
                        // response is passed through unchanged, keyed later by the id string.
                        return new NFGetTemplateScriptCommandV1(nfRequest, baseUrl, new Long[] {templateScriptId}).GetObservable().map(
                                new Func1<JsonNode, Tuple2<ScriptEntry,JsonNode>>() {
                                    @Override
                                    public Tuple2<ScriptEntry, JsonNode> call(JsonNode jsonNode) {
                                        return new Tuple2<ScriptEntry, JsonNode>(scriptEntry, jsonNode);
                                    }
                                }
                        );
                    }
                })
                .cache();

        // Both streams are built from the same concat, so no script tuple is emitted until the
        // template stream has completed. Each filter then keeps one object type. This concat
        // subscribes to the cached sources, so it triggers no new fetches.
        getTemplateObs = Observable.concat(privGetTemplateObs, privGetTemplateScriptObs)
                .filter(new Func1<Tuple2<ScriptEntry, JsonNode>, Boolean>() {
                    @Override
                    public Boolean call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                        return tpl2.getV1().getObjectType().equalsIgnoreCase(FORM_TEMPLATE);
                    }
                });

        getTemplateScriptObs = Observable.concat(privGetTemplateObs, privGetTemplateScriptObs)
                .filter(new Func1<Tuple2<ScriptEntry, JsonNode>, Boolean>() {
                    @Override
                    public Boolean call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                        return tpl2.getV1().getObjectType().equalsIgnoreCase(FORM_TEMPLATE_SCRIPT);
                    }
                });

        // Template tuples, deletes included, whose id parses as a long and for which
        // FileUtil.checkIfFileExists(id) is false. The id is parsed from its string form rather
        // than cast, so an id that is not numeric is dropped instead of throwing.
        getImageObs = getTemplateObs
                .filter(new Func1<Tuple2<ScriptEntry, JsonNode>, Boolean>() {
                            @Override
                            public Boolean call(Tuple2<ScriptEntry, JsonNode> tpl2) {

                                ScriptEntry scriptEntry = tpl2.getV1();
                                Long templateId = null;
                                try {
                                    templateId = Long.parseLong(scriptEntry.getObjectId().toString());
                                } catch (NumberFormatException e) {}
                                if (templateId != null)
                                    return !FileUtil.checkIfFileExists(templateId);
                                else
                                    return false;
                            }
                        }
                )
                .cache();

        // Data-source ids are cast to String, unlike template ids. A delete is paired with null,
        // and anything else triggers one fetch per entry.
        Observable<Tuple2<ScriptEntry, JsonNode>> privGetDataSourceObs = clientDeltaObs
                .filter(new Func1<ScriptEntry, Boolean>() {
                    @Override
                    public Boolean call(ScriptEntry entry) {

                        return entry.getObjectType().equalsIgnoreCase(DATA_SOURCE);
                    }
                })
                .flatMap(new Func1<ScriptEntry, Observable<Tuple2<ScriptEntry, JsonNode>>>() {
                    @Override
                    public Observable<Tuple2<ScriptEntry, JsonNode>> call(final ScriptEntry scriptEntry) {
                        nfRequest.logFlow("getDataSourceObs clientDeltaObs.flatMap entry=" + scriptEntry.toString(), null);

                        if (scriptEntry.getActionType().toLowerCase().equals(DELETE))
                            return Observable.just(new Tuple2<ScriptEntry, JsonNode>(scriptEntry, null));

                        String objectId = (String)scriptEntry.getObjectId();

                        return new NFGetDataSourceCommandV1(nfRequest, baseUrl, new String[] {objectId}).GetObservable().map(
                                new Func1<JsonNode, Tuple2<ScriptEntry,JsonNode>>() {
                                    @Override
                                    public Tuple2<ScriptEntry, JsonNode> call(JsonNode jsonNode) {
                                        return new Tuple2<ScriptEntry, JsonNode>(scriptEntry, jsonNode);
                                    }
                                }
                        );
                    }
                })
                .cache();
        getDataSourceObs = privGetDataSourceObs;

        // API entries go through the same steps as data sources: string ids, null for deletes and
        // one fetch per entry, cached.
        Observable<Tuple2<ScriptEntry, JsonNode>> privGetApiObs = clientDeltaObs
            .filter(new Func1<ScriptEntry, Boolean>() {
                @Override
                public Boolean call(ScriptEntry entry) {

                    return entry.getObjectType().equalsIgnoreCase(API);
                }
            })
            .flatMap(new Func1<ScriptEntry, Observable<Tuple2<ScriptEntry, JsonNode>>>() {
                @Override
                public Observable<Tuple2<ScriptEntry, JsonNode>> call(final ScriptEntry scriptEntry) {
                    nfRequest.logFlow("getApiObs clientDeltaObs.flatMap entry=" + scriptEntry.toString(), null);

                    if (scriptEntry.getActionType().toLowerCase().equals(DELETE))
                        return Observable.just(new Tuple2<ScriptEntry, JsonNode>(scriptEntry, null));

                    String objectId = (String)scriptEntry.getObjectId();

                    return new NFGetApiCommandV1(nfRequest, baseUrl, new String[] {objectId}).GetObservable().map(
                            new Func1<JsonNode, Tuple2<ScriptEntry,JsonNode>>() {
                                @Override
                                public Tuple2<ScriptEntry, JsonNode> call(JsonNode jsonNode) {
                                    return new Tuple2<ScriptEntry, JsonNode>(scriptEntry, jsonNode);
                                }
                            }
                    );
                }
            })
            .cache();
        getApiObs = privGetApiObs;

        // The merged stream completes only after all four type streams complete. The image stream
        // is not part of it, so syncComplete does not wait on image work.
        List<Observable<Tuple2<ScriptEntry, JsonNode>>> observablesList = new ArrayList<Observable<Tuple2<ScriptEntry, JsonNode>>>();
        observablesList.add(getTemplateObs);
        observablesList.add(getTemplateScriptObs);
        observablesList.add(getDataSourceObs);
        observablesList.add(getApiObs);
        getMergedObs = Observable.merge(observablesList);
    }

    /**
     * Must run after init, since every getter here returns null before it. Each type gets one
     * add/update subscription and one delete subscription. An entry whose action type is neither
     * add, update, interfaceupdate nor delete reaches no handler.
     */
    public void subscribe()
    {
        subscriptionList = new ArrayList<Subscription>();
        subscriptionList.add(
                getTemplateObservable()
                .filter(isAddOrUpdate())
                .subscribe(
                        addOrUpdateTemplate(),
                        onError("getTemplateObservable addOrUpdate")
                ));

        subscriptionList.add(
                getTemplateObservable()
                .filter(isDelete())
                .subscribe(
                        deleteTemplate(),
                        onError("getTemplateObservable delete")
                ));

        subscriptionList.add(
                getTemplateScriptObservable()
                .filter(isAddOrUpdate())
                .subscribe(
                        addOrUpdateTemplateScript(),
                        onError("getTemplateScriptObservable addOrUpdate")
                ));

        subscriptionList.add(
                getTemplateScriptObservable()
                .filter(isDelete())
                .subscribe(
                        deleteTemplateScript(),
                        onError("getTemplateScriptObservable delete")
                ));

        subscriptionList.add(
                getDataSourceObservable()
                .filter(isAddOrUpdate())
                .subscribe(
                        addOrUpdateDataSource(),
                        onError("getDataSourceObservable addOrUpdate")
                ));

        subscriptionList.add(
                getDataSourceObservable()
                        .filter(isDelete())
                        .subscribe(
                                deleteDataSource(),
                                onError("getDataSourceObservable delete")
                        ));

        subscriptionList.add(
                getApiObservable()
                        .filter(isAddOrUpdate())
                        .subscribe(
                                addOrUpdateApi(),
                                onError("getApiObservable addOrUpdate")
                        ));

        subscriptionList.add(
                getApiObservable()
                        .filter(isDelete())
                        .subscribe(
                                deleteApi(),
                                onError("getApiObservable delete")
                        ));

        subscriptionList.add(
                getMergedObservable()
                .subscribe(
                        mergedObsOnNext(),
                        onError("getMergedObservable")
                ));

        // These count subscriptions only log how many items each stream produced once it
        // completes. They are not added to subscriptionList, so onError does not cancel them.
        getApiObservable()
                .count()
                .subscribe(onComplete("getApiObservable"));

        getDataSourceObservable()
                .count()
                .subscribe(onComplete("getDataSourceObservable"));

        getTemplateObservable()
                .count()
                .subscribe(onComplete("getTemplateObservable"));

        getTemplateScriptObservable()
                .count()
                .subscribe(onComplete("getTemplateScriptObservable"));

        // count emits a single value when the merged stream completes, so syncComplete runs once,
        // after every template, script, data-source and API item has been emitted.
        getMergedObservable()
                .count()
                .subscribe(syncComplete());
    }

    /**
     * Accepts add, update and interfaceupdate, ignoring case.
     */
    private Func1<Tuple2<ScriptEntry, JsonNode>, Boolean> isAddOrUpdate() {
        return new Func1<Tuple2<ScriptEntry, JsonNode>, Boolean>() {
            @Override
            public Boolean call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                String actionType = tpl2.getV1().getActionType();
                return (actionType.equalsIgnoreCase(ADD) || actionType.equalsIgnoreCase(UPDATE) ||
                        actionType.equalsIgnoreCase(INTERFACE_UPDATE));
            }
        };
    }

    private Func1<Tuple2<ScriptEntry, JsonNode>, Boolean> isDelete() {
        return new Func1<Tuple2<ScriptEntry, JsonNode>, Boolean>() {
            @Override
            public Boolean call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                return tpl2.getV1().getActionType().equalsIgnoreCase(DELETE);
            }
        };
    }

    /**
     * Writes a template only when the template node has a field named by the object id. The
     * PDF-only branch supplies an empty node and so skips this.
     */
    private Action1<Tuple2<ScriptEntry, JsonNode>> addOrUpdateTemplate() {
        return new Action1<Tuple2<ScriptEntry, JsonNode>>() {
            @Override
            public void call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                nfRequest.logFlow("addOrUpdateTemplate " + tpl2.getV1().getActionType() + " " + tpl2.getV1().getObjectId(), null);
                if (tpl2.getV2().get(TEMPLATE_JO).has(tpl2.getV1().getObjectId().toString())) {
                    try {
                        // Re-parses the field's text to get an ObjectNode for fromJson. The (Long)
                        // cast relies on the id normalisation in init.
                        ObjectNode templateJO = (ObjectNode) NaturalFormsApplication.objectMapper.readTree(tpl2.getV2().get(TEMPLATE_JO).get(tpl2.getV1().getObjectId().toString()).toString());
                        NFXTemplate template = NFXTemplate.queryForId((Long) tpl2.getV1().getObjectId());
                        // Creates the record if no template with this id exists, otherwise
                        // overwrites the existing one from the same JSON.
                        if (template == null) {
                            template = new NFXTemplate();
                            template.fromJson(templateJO);
                            NFXTemplate.create(template);
                        } else {
                            template.fromJson(templateJO);
                            NFXTemplate.update(template);
                        }
                    } catch (Exception e) {
                        // Rethrowing makes RxJava route the failure to this subscription's onError
                        // handler, which ends the whole request.
                        throw new RuntimeException(e);
                    }
                }
            }
        };
    }

    /**
     * Removes the database row if present, then the template's PDF (named id + ".pdf") and the
     * contents of its image folder.
     */
    private Action1<Tuple2<ScriptEntry, JsonNode>> deleteTemplate() {
        return new Action1<Tuple2<ScriptEntry, JsonNode>>() {
            @Override
            public void call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                nfRequest.logFlow("deleteTemplate " + tpl2.getV1().getActionType() + " " + tpl2.getV1().getObjectId(), null);
                NFXTemplate template = NFXTemplate.queryForId((Long) tpl2.getV1().getObjectId());
                if (template != null) {
                    template.delete();
                }
                // File-removal failures are only printed and do not end the sync, unlike database
                // failures in the add/update handlers.
                try {
                    // remove template pdf file
                    String filePath = FileUtil.getFormPdfPath() + tpl2.getV1().getObjectId() + ".pdf";
                    FileUtil.deleteAllFiles(new File(filePath));

                    // remove template image folder
                    filePath = FileUtil.getFormImageFolderPath() + tpl2.getV1().getObjectId();
                    FileUtil.deleteDirectoryContent(filePath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * The script response is keyed by the script's id string. The behaviour is applied to the
     * template with that same id, and only if that template already exists locally.
     */
    private Action1<Tuple2<ScriptEntry, JsonNode>> addOrUpdateTemplateScript() {
        return new Action1<Tuple2<ScriptEntry, JsonNode>>() {
            @Override
            public void call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                nfRequest.logFlow("addOrUpdateTemplateScript " + tpl2.getV1().getActionType() + " " + tpl2.getV1().getObjectId(), null);
                try {
                    String jsonString = tpl2.getV2().get(tpl2.getV1().getObjectId().toString()).toString();
                    ObjectNode templateBehaviorJO = (ObjectNode)NaturalFormsApplication.objectMapper.readTree(jsonString);
                    NFXTemplate template = NFXTemplate.queryForId((Long)tpl2.getV1().getObjectId());
                    if (template != null) {
                        template.fromJsonBehavior(templateBehaviorJO);
                    }
                } catch (Exception e) {
                    // Failures here are printed and swallowed, so a bad script leaves the rest of
                    // the sync running.
                    e.printStackTrace();
                }

            }
        };
    }

    private Action1<Tuple2<ScriptEntry, JsonNode>> deleteTemplateScript() {
        return new Action1<Tuple2<ScriptEntry, JsonNode>>() {
            @Override
            public void call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                nfRequest.logFlow("deleteTemplateScript " + tpl2.getV1().getActionType() + " " + tpl2.getV1().getObjectId(), null);

                // Deletes by the script's id, cast to Long after the normalisation in init.
                NFXTemplateBehavior.deleteById((Long)tpl2.getV1().getObjectId());
            }
        };
    }

    /**
     * Reads the PDF template id from the tuple and runs a PdfReader for it. On a template-only
     * tuple that value is JSON null, which asLong turns into 0.
     */
    private Action1<Tuple2<ScriptEntry, JsonNode>> addOrUpdateImage() {
        return new Action1<Tuple2<ScriptEntry, JsonNode>>() {
            @Override
            public void call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                nfRequest.logFlow("addOrUpdateImage " + tpl2.getV1().getActionType() + " " + tpl2.getV1().getObjectId(), null);
                Long pdfTemplateId = tpl2.getV2().get(PDF_TEMPLATE_ID_JO).asLong();
                PdfReader pdfReader = new PdfReader();
                pdfReader.setTemplateId(pdfTemplateId);
                pdfReader.run();
            }
        };
    }

    /**
     * The data-source response is keyed by the entry's string id. That subtree is converted to a
     * tree and loaded. Failures are rethrown so onError ends the request.
     */
    private Action1<Tuple2<ScriptEntry, JsonNode>> addOrUpdateDataSource() {
        return new Action1<Tuple2<ScriptEntry, JsonNode>>() {
            @Override
            public void call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                nfRequest.logFlow("addOrUpdateDataSource " + tpl2.getV1().getActionType() + " " + tpl2.getV1().getObjectId(), null);
                try {

                    NFXDataSource.loadDataSource(
                            NaturalFormsApplication.objectMapper.valueToTree(
                                    tpl2.getV2().get((String) tpl2.getV1().getObjectId())));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Deletes the data source by its string object id.
     */
    private Action1<Tuple2<ScriptEntry, JsonNode>> deleteDataSource() {
        return new Action1<Tuple2<ScriptEntry, JsonNode>>() {
            @Override
            public void call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                nfRequest.logFlow("deleteDataSource " + tpl2.getV1().getActionType() + " " + tpl2.getV1().getObjectId(), null);

                NFXDataSource.deleteById((String) tpl2.getV1().getObjectId());
            }
        };
    }

    /**
     * Same as the data-source handler, but loads through NFXApi. Failures are rethrown so onError
     * ends the request.
     */
    private Action1<Tuple2<ScriptEntry, JsonNode>> addOrUpdateApi() {
        return new Action1<Tuple2<ScriptEntry, JsonNode>>() {
            @Override
            public void call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                nfRequest.logFlow("addOrUpdateApi " + tpl2.getV1().getActionType() + " " + tpl2.getV1().getObjectId(), null);
                try {
                    NFXApi.loadApi(
                            NaturalFormsApplication.objectMapper.valueToTree(
                                    tpl2.getV2().get((String) tpl2.getV1().getObjectId())));

                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        };
    }

    /**
     * Deletes the API definition by its string object id.
     */
    private Action1<Tuple2<ScriptEntry, JsonNode>> deleteApi() {
        return new Action1<Tuple2<ScriptEntry, JsonNode>>() {
            @Override
            public void call(Tuple2<ScriptEntry, JsonNode> tpl2) {
                nfRequest.logFlow("deleteApi " + tpl2.getV1().getActionType() + " " + tpl2.getV1().getObjectId(), null);

                NFXApi.deleteById((String) tpl2.getV1().getObjectId());
            }
        };
    }

    /**
     * Empty on purpose: this subscription exists to subscribe to the merged stream. Completion
     * work happens in syncComplete through the count subscription.
     */
    private Action1<Tuple2<ScriptEntry, JsonNode>> mergedObsOnNext() {
        return new Action1<Tuple2<ScriptEntry, JsonNode>>() {
            @Override
            public void call(Tuple2<ScriptEntry, JsonNode> tpl2) {
            }
        };
    }

    /**
     * Runs when the merged count completes.
     */
    private Action1<Integer> syncComplete() {
        return new Action1<Integer>() {
            @Override
            public void call(Integer result) {

                nfRequest.logFlow("syncComplete", null);

                // For each FormTemplate entry with add or update (not interfaceupdate), the
                // entry's parameters are saved as the template's sync parameters. Templates that
                // are absent locally, for example ones filtered out as unchanged before being
                // stored, are skipped.
                for (ScriptEntry entry : getScriptEntryList()) {
                    if (entry.getObjectType().equalsIgnoreCase(FORM_TEMPLATE) &&
                            (entry.getActionType().equalsIgnoreCase(ADD) || entry.getActionType().equalsIgnoreCase(UPDATE))) {
                        NFXTemplate form = NFXTemplate.queryForId((Long)entry.getObjectId());
                        if (form != null) {
                            form.setSyncParameters(NaturalFormsApplication.objectMapper.valueToTree(entry.getParameters()));
                            NFXTemplate.update(form);
                        }
                    }
                }

                // The upgrade flag is set only while convertDataBase runs and is cleared right
                // after.
                SharedPreferenceManager.setPreference(R.string.preference_on_upgrade, true);
                EDWDatabaseHelper.convertDataBase();
                SharedPreferenceManager.setPreference(R.string.preference_on_upgrade, false);
                SharedPreferenceManager.setPreference(R.string.preference_been_synced, true);

                // A pending forced full resync is marked done, and the current version code is
                // recorded with it.
                if (SharedPreferenceManager.getBooleanPreference(R.string.preference_force_full_resync)) {
                    SharedPreferenceManager.setPreference(R.string.preference_force_full_resync, false);
                    SharedPreferenceManager.setPreference(R.string.preference_app_version, NaturalFormsApplication.versionCode);
                }

                // Sign-out is published and connected, then subscribed with no handlers, so its
                // outcome is not checked before the request is marked complete.
                ConnectableObservable<JsonNode> signOutObservable =
                        new NFSignOutCommandV1(nfRequest, baseUrl, null).GetObservable().publish();
                signOutObservable.connect();
                signOutObservable.subscribe();
                nfRequest.requestComplete();
            }
        };
    }

    /**
     * Builds a logger for the item count a stream reports on completion, tagged with the given
     * stream name.
     */
    private Action1<Integer> onComplete(final String observableName) {

        return new Action1<Integer>() {
            @Override
            public void call(Integer count) {

                nfRequest.logFlow(observableName + " onComplete=" + count.toString(), null);
            }
        };
    }

    /**
     * One instance per handler subscription. All of them set the request error, cancel every
     * handler subscription and complete the request.
     */
    private Action1<Throwable> onError(final String observableName) {
        return new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // Starts from any error already on the request. An NFResponseException can replace
                // it with the server's response.message text.
                String responseMsg = nfRequest.getError();
                if (throwable instanceof NFResponseException) {
                    NFResponseException error = (NFResponseException)throwable;
                    Response response = error.response();
                    InputStream errorStream = null;
                    try {
                        // Reads the HTTP error body once as a string, then logs it with the status
                        // code. A body that is not JSON leaves the message unchanged.
                        String jsonString = response.body().string();
                        nfRequest.logFlow("onError status=" + response.code() + " responseString=" + jsonString, null);
                        try {
                            JsonNode responseJN = NaturalFormsApplication.objectMapper.readTree(jsonString);
                            JsonNode errorJN = responseJN.get("response");
                            if (errorJN != null && errorJN.has("message"))
                                responseMsg = errorJN.get("message").textValue();
                        }
                        catch (JsonParseException e) {
                        }
                    } catch (IOException e) {
                    } finally {
                        try {
                            errorStream.close();
                        } catch (Exception e) {
                        }
                    }
                    nfRequest.logFlow(observableName + " onError2", error);
                }
                else {
                    // Any other failure is only logged. The user message stays as it was, or
                    // becomes the no-network text below.
                    Exception error = (Exception)throwable;
                    nfRequest.logFlow(observableName + " onError3", error);
                }

                // With no message from the request or the server, the no-network resource string
                // is shown.
                if (responseMsg == null)
                    responseMsg = NaturalFormsApplication.GetInstance().getResources().getString(R.string.server_nonetwork_msg);

                nfRequest.setError(responseMsg);
                // Cancels the remaining handlers so they stop acting on items after the first
                // error.
                for (Subscription subscription : subscriptionList)
                    subscription.unsubscribe();
                nfRequest.requestComplete();
            }
        };
    }

    /**
     * Starts the sync by connecting the source that init chose. It must run after subscribe, or
     * the emissions happen before any handler is attached.
     */
    public void execute()
    {
        // Uses the same first-time flag as init, so it connects the only connectable observable
        // that init set.
        if (((NFSync)nfRequest).isFirstTime()) {
            nfRequest.logFlow("SyncProcess.execute serverDetailsConObs != null", null);
            try {
                getServerDetailsConObservable().connect();
            } catch (Exception e) {
                nfRequest.setError(e.getLocalizedMessage());
                if (nfRequest.isRunning()) nfRequest.requestComplete(); // an error no subscriber handled: end the request
            }
        }
        else {
            nfRequest.logFlow("SyncProcess.execute deviceSignInConObs != null", null);
            try { getDeviceSignInConObservable().connect(); } catch (Exception e) { // as above
                nfRequest.setError(e.getLocalizedMessage());
                if (nfRequest.isRunning()) nfRequest.requestComplete();
            }
        }
    }
}
