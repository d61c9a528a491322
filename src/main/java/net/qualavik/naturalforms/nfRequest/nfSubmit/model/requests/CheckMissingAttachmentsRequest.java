/*
 * For each listed document, collects the hashes of its image attachments that have a non-empty
 * reference URL, and these form the request's hashes list. A missing stored hash is computed from
 * the file, set on the attachment and saved through updateHash, so later requests reuse it. The
 * constructor also builds a map from hex hash to attachment id and stores it on the NFSubmit
 * owner.
 */
package net.qualavik.naturalforms.nfRequest.nfSubmit.model.requests;

import com.j256.ormlite.dao.ForeignCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.nfRequest.nfSubmit.NFSubmit;

public class CheckMissingAttachmentsRequest {
    /**
     * Entries follow document order, then attachment order, and include only image attachments
     * whose hashing succeeded.
     */
    private List<HashesMetaData> hashes;

    public CheckMissingAttachmentsRequest( NFSubmit nfSubmit, List<Integer> documentList) {

        // hex hash -> attachment id, handed to the submit request
        HashMap<String,Integer> map = new HashMap<>();

        hashes = new ArrayList<HashesMetaData>();
        for (Integer id : documentList){
            NFXDocument nfxDocument = NFXDocument.queryForId(id);
            // Each id must match a stored document, since the query result is dereferenced
            // directly.
            nfSubmit.logFlow("CheckMissingAttachmentsRequest documentName=" + nfxDocument.getName(),null);
            ForeignCollection<NFXDocumentAttachment> attachments = nfxDocument.getDocumentAttachments();
            if(attachments!=null){
                for(NFXDocumentAttachment attachment : attachments){
                    if (attachment == null){
                        continue;
                    }
                    String url = attachment.getReferenceURL();
                    if(url==null || url.length()<=0)
                    {continue;}
                    String mimeType = attachment.getMimeType();
                    // Only "image/" types are hashed, and other attachments are left out of both
                    // the list and the map.
                    if(mimeType.startsWith("image/")){

                        nfSubmit.logFlow("CheckMissingAttachmentsRequest attachmentName=" + attachment.getName(),null);
                        nfSubmit.logFlow("CheckMissingAttachmentsRequest mimeType=" + mimeType,null);
                        nfSubmit.logFlow("CheckMissingAttachmentsRequest url=" + url,null);

                        try {
                            String hash = attachment.getFileHash();
                            if  (hash == null) {
                                hash = NFSubmit.createChecksumBase64(url, attachment.getInstanceData());
                                attachment.setFileHash(hash);
                                NFXDocumentAttachment.updateHash(attachment);
                            }
                            // The stored hash is Base64, and the list and map keys use its hex
                            // form. Two attachments with identical content share one key, so the
                            // later id wins in the map while both entries stay in the list.
                            String hexHash = NFSubmit.HexEncode(hash);

                            HashesMetaData hmd = new HashesMetaData();
                            hmd.setContentType(mimeType);
                            hmd.setHash(hexHash);
                            hashes.add(hmd);
                            map.put(hexHash,attachment.getAttachmentId());
                        }catch(Exception e){
                            nfSubmit.logFlow("CheckMissingAttachmentsRequest Error",e);
                        }
                    }
                }
            }
        }
        nfSubmit.setAttachmentHashMap(map);
    }

    public List<HashesMetaData> getHashes() {
        return hashes;
    }

    public void setHashes(List<HashesMetaData> hashes) {
        this.hashes = hashes;
    }

}
