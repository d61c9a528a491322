/*
 * Builds the inventory of templates, APIs and data sources stored on the device for a client delta
 * request, and pairs each item with its identifying hashes. All the work happens in the
 * DeviceInventory constructor, which reads every stored template, API and data source and fills
 * three lists. It also fills a map from template id to hash list and hands that same map to the
 * NFSync instance, so sync code can use the stored hashes later. When a full resync is forced, the
 * lists and the map stay empty.
 */
package net.qualavik.naturalforms.nfRequest.nfSync.model.requests;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXApi;
import net.qualavik.naturalforms.database.NFXDataSource;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.nfRequest.nfSync.NFSync;
import net.qualavik.naturalforms.service.SharedPreferenceManager;

public class ClientDeltaRequest {
    private DeviceInventory deviceInventory;

    public ClientDeltaRequest(NFSync nfSync) {
        this.deviceInventory = new DeviceInventory(nfSync);
    }

    public DeviceInventory getDeviceInventory() {
        return deviceInventory;
    }

    public void setDeviceInventory(DeviceInventory deviceInventory) {
        this.deviceInventory = deviceInventory;
    }

    /**
     * Inner, non-static class, so each instance is tied to the ClientDeltaRequest whose
     * constructor creates it.
     */
    public class DeviceInventory {
        private List<TemplateMetaData> templates;
        private List<ApiMetaData> apis;
        private List<DataSourceMetaData> dataSources;

        public DeviceInventory(NFSync nfSync ) {
            templates = new ArrayList<>();
            apis = new ArrayList<>();
            dataSources = new ArrayList<>();

            // The map is handed to nfSync before the resync check, so even a forced full resync
            // leaves NFSync holding this map, empty.
            HashMap<Long, List<String>> templateHashes = new HashMap();
            nfSync.setTemplateHashes(templateHashes);

            // If the user has requested a full resync, don't add any metadata.
            if (SharedPreferenceManager.getBooleanPreference(R.string.preference_force_full_resync)) {
                return;
            }

            List<NFXTemplate> templateList = NFXTemplate.queryForAll();
            for (NFXTemplate nfxTemplate : templateList) {
                try {
                    TemplateMetaData templateMetaData = new TemplateMetaData();

                    // Each template is read again by its id, and only that record's values are
                    // used below.
                    NFXTemplate nfxTemplateFull = NFXTemplate.queryForId(nfxTemplate.getTemplateId());

                    // Hash list layout: index 0 holds the template hash or null, and index 1 holds
                    // the PDF hash. For example, only pdfHash "p" gives [null, "p"], only
                    // templateHash "t" gives ["t"], and neither gives an empty list, which is
                    // still stored. The configuration hash goes only into the metadata, not into
                    // this list.
                    List<String> hashes = new ArrayList<>();
                    if (nfxTemplateFull.getSyncParameters() != null) {  // Templates without sync parameters are skipped.
                        templateMetaData.setTemplateId(nfxTemplateFull.getTemplateId());
                        if (nfxTemplateFull.getSyncParameters().hasNonNull("templateHash")) {
                            templateMetaData.setTemplateHash(nfxTemplateFull.getSyncParameters().get("templateHash").textValue());
                            hashes.add(0, nfxTemplateFull.getSyncParameters().get("templateHash").textValue());
                        }
                        if (nfxTemplateFull.getSyncParameters().hasNonNull("configurationHash")) {
                            templateMetaData.setConfigurationHash(nfxTemplateFull.getSyncParameters().get("configurationHash").textValue());
                        }
                        if (nfxTemplateFull.getSyncParameters().hasNonNull("pdfHash")) {
                            // The null placeholder keeps the PDF hash at index 1 when there is no
                            // template hash; add(1, ...) on an empty list would throw
                            // IndexOutOfBoundsException.
                            if (hashes.isEmpty()) {
                                hashes.add(0, null);
                            }
                            hashes.add(1, nfxTemplateFull.getSyncParameters().get("pdfHash").textValue());
                        }

                        templateHashes.put(nfxTemplateFull.getTemplateId(), hashes);

                        setTemplates(templateMetaData);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            // Passes the same map object again, now filled; it was already set on nfSync above.
            nfSync.setTemplateHashes(templateHashes);

            List<NFXApi> apiList = NFXApi.queryForAll();
            for (NFXApi nfxApi : apiList) {
                ApiMetaData apiMetaData = new ApiMetaData();

                NFXApi nfxApiFull = NFXApi.queryForId(nfxApi.getName());

                apiMetaData.setName(nfxApiFull.getName());

                if (nfxApiFull.getInterfaceHash() != null) {
                    apiMetaData.setInterfaceHash(nfxApiFull.getInterfaceHash());
                }

                apiMetaData.setScriptHash(nfxApiFull.getScriptHash());

                setApis(apiMetaData);
            }

            List<NFXDataSource> dataSourceList = NFXDataSource.queryForAll();
            for (NFXDataSource nfxDataSource : dataSourceList) {
                DataSourceMetaData dataSourceMetaData = new DataSourceMetaData();

                NFXDataSource nfxDataSourceFull = NFXDataSource.queryForId(nfxDataSource.getName());

                dataSourceMetaData.setName(nfxDataSourceFull.getName());
                // A data source is identified by its stored version, which is sent in the hash
                // field.
                dataSourceMetaData.setHash(nfxDataSourceFull.getVersion());

                setDataSources(dataSourceMetaData);
            }
        }

        public List<TemplateMetaData> getTemplates() {
            return templates;
        }

        /**
         * Each set method appends one item to its list rather than replacing the list.
         */
        public void setTemplates(TemplateMetaData template) {
            this.templates.add(template);
        }

        public List<ApiMetaData> getApis() {
            return apis;
        }

        public void setApis(ApiMetaData api) {
            this.apis.add(api);
        }

        public List<DataSourceMetaData> getDataSources() {
            return dataSources;
        }

        public void setDataSources(DataSourceMetaData dataSource) {
            this.dataSources.add(dataSource);
        }
    }
}
