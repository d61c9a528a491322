/*
 * Chains the network steps of a submit with RxJava: device sign-in, a check for attachments the
 * server lacks, one upload per missing attachment, the document submission, and finally a
 * sign-out. init only builds the chain, and subscribe attaches the end subscriber. execute
 * connects the published sign-in, which starts everything, so the three must be called in that
 * order. Success and failure both end in requestComplete on the request; the failure path first
 * sets an error message and unsubscribes.
 */
package net.qualavik.naturalforms.nfRequest.nfSubmit;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;

import java.util.ArrayList;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.nfRequest.NFResponseException;
import net.qualavik.naturalforms.nfRequest.commands.NFDeviceSigninCommandV1;
import net.qualavik.naturalforms.nfRequest.commands.NFSignOutCommandV1;
import net.qualavik.naturalforms.nfRequest.nfSubmit.commands.NFCheckMissingAttachmentsCommandV1;
import net.qualavik.naturalforms.nfRequest.nfSubmit.commands.NFSubmitAttachmentCommandV1;
import net.qualavik.naturalforms.nfRequest.nfSubmit.commands.NFSubmitDocumentCommandV1;
import net.qualavik.naturalforms.nfRequest.nfSubmit.model.responses.AttachmentEntry;

import okhttp3.Response;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;

public class SubmitProcess {
	
	private NFRequest nfRequest;
	private final String baseUrl;
	/**
	 * submitAttachmentObs is cached, so the document step and any caller of the getters share one
	 * run of the uploads rather than repeating them.
	 */
	private Observable<JsonNode>  submitAttachmentObs, submitDocumentObs;
	private ConnectableObservable<JsonNode> deviceSignInConObs = null;
	private Subscription submitDocumentSub;

	public SubmitProcess(NFRequest nfRequest) {
		this.nfRequest = nfRequest;
		baseUrl = NaturalFormsApplication.getServerServices();	
		nfRequest.logFlow("SubmitProcess baseUrl="+baseUrl, null);
	}
	
	public Observable<JsonNode> getDeviceSignInObservable() {
		return deviceSignInConObs;
	}
	
	public Observable<JsonNode> getSubmitAttachmentObsObservable() {
		return submitAttachmentObs;
	}
	
	public Observable<JsonNode> getSubmitAttachmentObservable() {
		return submitAttachmentObs;
	}
	
	public Observable<JsonNode> getSubmitDocumentObservable() {
		return submitDocumentObs;
	}
	
	public void init() {
		nfRequest.logFlow("SubmitProcess.init", null);
		NFDeviceSigninCommandV1 deviceSignInCmd = new NFDeviceSigninCommandV1(nfRequest, baseUrl, null);
		// publish makes the sign-in connectable: nothing is sent until execute calls connect.
		deviceSignInConObs = deviceSignInCmd.GetObservable().publish();			
		
		// sign in, ask the server which attachments it lacks, then upload each of them
		submitAttachmentObs = deviceSignInConObs.flatMap(new Func1<JsonNode, Observable<JsonNode>>() {
	    	@Override
			public Observable<JsonNode>  call(JsonNode responseJO) {
				nfRequest.logFlow("checkMissingAttachmentsObs deviceSignInConObs.flatMap responseJO="+responseJO.textValue(), null);
				// Assumes the request passed to the constructor is an NFSubmit; the same cast
				// recurs in each later step.
				NFCheckMissingAttachmentsCommandV1 checkMissingAttachmentsCmd = new NFCheckMissingAttachmentsCommandV1(nfRequest, baseUrl, ((NFSubmit)nfRequest).getDocumentList());
				return checkMissingAttachmentsCmd.GetObservable();
			}
		})
		.flatMap(new Func1<JsonNode, Observable<AttachmentEntry>>() {
			@Override
			public Observable<AttachmentEntry>  call(JsonNode responseJO) {
				nfRequest.logFlow("missingAttachmentsObs checkMissingAttachmentsObs.flatMap responseJO="+responseJO.toString(), null);
			
				// Entries that fail to convert to AttachmentEntry are skipped after their stack
				// trace is printed; an empty list emits nothing and just completes.
				ArrayNode missingList = (ArrayNode) responseJO.get("missingAttachments");
        		List<AttachmentEntry> missingAttachments = new ArrayList<AttachmentEntry>();
        		for (int i = 0; i < missingList.size(); i++){
    				JsonNode JO = missingList.get(i);
    				try {
						AttachmentEntry attach = NaturalFormsApplication.objectMapper.treeToValue(JO, AttachmentEntry.class);
						missingAttachments.add(attach);
					} catch (JsonProcessingException e) {
						e.printStackTrace();
					}
    			}
				return Observable.from(missingAttachments);
			}
	    	})
	    	.flatMap(attachmentEntry -> {
	    			String fileNameHash = attachmentEntry.getHash();
	    			// A hash absent from the map gives a null attachment id to the upload command.
	    			Integer attachmentId = ((NFSubmit)nfRequest).getAttachmentHashMap().get(fileNameHash);
	    			nfRequest.logFlow("submitAttachmentObs missingAttachmentsObs.flatMap attachmentId="+attachmentId+" fileHash="+fileNameHash, null);
	    			NFSubmitAttachmentCommandV1 nfSubmitAttachmentCommand = new NFSubmitAttachmentCommandV1(nfRequest, baseUrl, attachmentId);
	    			
	    			return nfSubmitAttachmentCommand.GetObservable().map(new Func1<JsonNode, JsonNode>() {
	    					@Override
	    					public JsonNode  call(JsonNode responseJO) {
	    						return responseJO;
	    					}
	    				});
	    		})
	    	.cache();
	    			
	    	
		// documents are submitted once all attachment uploads have finished
		submitDocumentObs = submitAttachmentObs.lastOrDefault(NullNode.instance).flatMap(new Func1<JsonNode, Observable<JsonNode>>() {
	    		@Override
				public Observable<JsonNode>  call(JsonNode responseJO) {
					nfRequest.logFlow("submitDocumentObs submitAttachmentObs.lastOrDefault", null);
					NFSubmitDocumentCommandV1 nfCommand = new NFSubmitDocumentCommandV1(nfRequest, baseUrl, ((NFSubmit)nfRequest).getDocumentList());
					return nfCommand.GetObservable().map(new Func1<JsonNode, JsonNode>() {
						@Override
						public JsonNode  call(JsonNode responseJO) {
							return responseJO;
						}
					});	
				}
	    		});
	}
	
	public void subscribe() {
		// count turns the document responses into a single value at completion, so submitComplete
		// runs once.
		submitDocumentSub = getSubmitDocumentObservable().count().subscribe(submitComplete(), onError("submitDocument"));
	}
	
	private Action1<Integer> submitComplete() {
		return new Action1<Integer>() {
            @Override
            public void call(Integer submittedDocuments) {
            	nfRequest.logFlow("submitComplete", null);
            	NFSignOutCommandV1 signOut = new NFSignOutCommandV1(nfRequest, baseUrl, null);
                // The sign-out runs in the background: its result is ignored, its errors are only
                // logged, and requestComplete below is called without waiting for it.
                ConnectableObservable<JsonNode> remoteCallObs = signOut.GetObservable().publish();            		
    			remoteCallObs.connect();
    			remoteCallObs.subscribe(responseJO -> {}, e -> nfRequest.logFlow("signOut onError " + e, null));
    			
	            nfRequest.requestComplete();
            }
        };
	}
	
	private Action1<Throwable> onError(final String caller) {
		return new Action1<Throwable>() {
            @Override
            public void call(Throwable e) {
            	String errorMessage = null;
            	// For a server error response, the body is read and parsed, and a "message" under
            	// its "response" node becomes the error text. Any failure in doing so is logged
            	// and leaves the message null.
            	if(e instanceof NFResponseException) {
            		NFResponseException responseException = (NFResponseException)e;
					Response response = responseException.response();
					try {
						String responseString = response.body().string();
						JsonNode responseJO = NaturalFormsApplication.objectMapper.readTree(responseString).get("response");
						nfRequest.logFlow("onError status="+ response.code()+ " responseString="+responseString, null);
						if (responseJO.has("message"))
							errorMessage = responseJO.get("message").textValue();
					} catch (Exception ex) {
						nfRequest.logFlow(caller+" onError2", ex);
						ex.printStackTrace();
					}
					nfRequest.logFlow(caller+" onError1", responseException);
            	}else {
            		Exception error = (Exception)e;
                    nfRequest.logFlow(caller+" onError3", error);
            	}
                // Falls back to the generic no-network message.
                if (errorMessage == null)
				   errorMessage = NaturalFormsApplication.GetInstance().getResources().getString(R.string.server_nonetwork_msg);
			   nfRequest.setError(errorMessage);
            	// Cancels the document chain before completion is reported.
            	submitDocumentSub.unsubscribe();
			   nfRequest.requestComplete();	
            }
          
        };
	}

	public void execute() {
    	nfRequest.logFlow("SubmitProcess.execute", null);
    	// Connecting here fires the sign-in request; each later step runs from the response of the
    	// one before it.
    	deviceSignInConObs.connect();
	}
}
