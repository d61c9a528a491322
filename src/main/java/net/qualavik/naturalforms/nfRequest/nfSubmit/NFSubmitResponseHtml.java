/*
 * Renders the server's per-document submit results as an HTML page, writes it to response.html in
 * the request cache directory and returns the same markup. While rendering it also updates local
 * data. It can record each result in the log, marks successful documents as submitted with their
 * runtime id, and deletes them when their template flag asks for it. The static nfSubmit is set on
 * each call, and logFlow and the write-error path report to it.
 */
package net.qualavik.naturalforms.nfRequest.nfSubmit;

import android.text.TextUtils;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.database.NFXDocument;
import net.qualavik.naturalforms.database.NFXLog;
import net.qualavik.naturalforms.database.NFXTemplate;
import net.qualavik.naturalforms.util.FileUtil;

public class NFSubmitResponseHtml {
	
	/**
	 * Null until the first call; while it is null, logFlow does nothing.
	 */
	private static NFSubmit nfSubmit = null;
	
	public static String createHtmlResponse(NFSubmit parentNfSubmit, JsonNode response,  List<Integer> submittedDocumentList, boolean updateLog) throws Exception{
		logFlow("NFSubmitResponseHtml.createHtmlResponse Start", null);
		nfSubmit = parentNfSubmit;
		StringBuilder sb = new StringBuilder();
    	sb.append("<?xml version=\"1.0\"?>\n");
    	sb.append("<!DOCTYPE HTML>\n");
    	sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n");
    	
    		sb.append("\t<head>\n");
    		sb.append("\t\t<title>Submit Results</title>\n");
    		sb.append("\t\t<style>\n");
    		
			//Styles
    			sb.append("\t\t\t@media only screen and (max-device-width: 480px) { .navigation {display: none;}}\n");
    			sb.append("\t\t\t.clear { clear:both;}\n");
    			sb.append("\t\t\t.container {");
				sb.append("margin: 0px;");
				sb.append("\tpadding: 0px;}\n");
				sb.append("\t\t\t.frame{");
					sb.append("width:480px;");
					sb.append("margin: 0px;");
					sb.append("padding: 0px;}\n");
				sb.append("\t\t\t.entryContainer {");
				sb.append("margin: 15px 0px;");
				sb.append("padding: 0px;");
				sb.append("border-top: 1px solid #808080;}\n");
			sb.append("\t\t\t.firstNode {");
    				sb.append("\tborder-top: 0px solid #808080;}\n");
				sb.append("\t\t\t.headerContainer{");
					sb.append("margin: 0px;");
					sb.append("padding: 5px 10px 5px 40px;}\n");
				sb.append("\t\t\t.entryContainerInfo{");
					sb.append("background-image: url('images/info.png');");
					sb.append("background-repeat: no-repeat;");
					sb.append("background-position: left center;}\n");
				sb.append("\t\t\t.entryContainerSuccess{");
					sb.append("background-image: url('images/good.png');");
					sb.append("background-repeat: no-repeat;");
					sb.append("background-position: left center;}\n");
				sb.append("\t\t\t.entryContainerFail{");
					sb.append("background-image: url('images/error.png');");
					sb.append("background-repeat: no-repeat;");
					sb.append("background-position: left center;}\n");
				sb.append("\t\t\t.detailContainer{");
					sb.append("margin: 0px;");
					sb.append("padding: 0px;");
					sb.append("padding: 5px 10px 5px 56px;}\n");
				sb.append("\t\t\t.formName {");
    					sb.append("font-family: Helvetica;");
    					sb.append("font-size: 20px;");
					sb.append("font-weight: bold;");
    					sb.append("width: 45%; ");
    					sb.append("float: left; ");
    					sb.append("margin: 0px;");
    					sb.append("padding: 0px;}\n");
    				sb.append("\t\t\t.runtimeId{");
    				sb.append("font-family: Helvetica;");
    					sb.append("color: #2470D8;");
    					sb.append("font-size: 25px;");
    					sb.append("width: 45%;");
    					sb.append("float: right;");
    					sb.append("text-align: right;");
    					sb.append("margin: 0px;");
    					sb.append("padding: 0px;}\n");
    				sb.append("\t\t\t.resultCode{");
    					sb.append("font-family: Helvetica;");
    					sb.append("font-size: 10px;}\n");
    				sb.append("\t\t\tul.detail{");
    					sb.append("margin: 0px;");
    					sb.append("padding: 0px;");
    					sb.append("font-family: Helvetica;");
    					sb.append("font-size: 10px;");
    					sb.append("list-style-type: square;");
    					sb.append("color: #808080;}\n");
    				sb.append("\t\t\t.detaildetail{");
    					sb.append("margin: 0px;");
    					sb.append("padding: 0px;}\n");
    				
    		sb.append("\t\t</style>\n");
    		sb.append("\t</head>\n");

    		sb.append("\t<body>\n");
    		sb.append("\t\t<div class=\"frame\">\n");
    		sb.append("\t\t\t<div class=\"frameHeader\">\n");
    		sb.append("\t\t\t</div>\n");//frameHeader
			
    		
    		
    		logFlow("NFSubmitResponseHtml.createHtmlResponse 1", null);
    		// Server results are keyed "1" to n and matched by position to submittedDocumentList,
    		// key "1" to index 0. Each key must hold a JSON object, since the cast and the
    		// hasNonNull calls below depend on it.
    		for (Integer i = 1; i <= submittedDocumentList.size(); i++){
    			logFlow("NFSubmitResponseHtml.createHtmlResponse 2", null);
    			ObjectNode documentResponseJO = (ObjectNode) response.get(i.toString());
        		String resultStatus = "";
        		boolean isSuccessful = false;
        		// There are three outcomes: a missing or null isSuccessful gives "NotSubmitted",
        		// true gives "Success" and false gives "Error".
        		if (!documentResponseJO.hasNonNull("isSuccessful"))
        			resultStatus = "NotSubmitted";
        		else {
        			isSuccessful =  documentResponseJO.get("isSuccessful").booleanValue();
        			if (isSuccessful)
        				resultStatus = "Success";
        			else
        				resultStatus = "Error";
        		}
        			
        		sb.append("\t\t\t<div class=\"container\">\n");
        		//Entry Container
        			
	        		sb.append("\t\t\t\t<div class=\"entryContainer entryContainer").append(resultStatus);
	        		
	        		// Only the first entry gets firstNode, whose zero-width top border drops the
	        		// separator line above it.
	        		if (i == 1)
	        			sb.append(" firstNode");
				sb.append("\">\n");
	        		

	        		sb.append("\t\t\t\t\t<div class=\"headerContainer headerContainer").append(resultStatus).append("\">\n");
	        			sb.append("\t\t\t\t\t\t<div class=\"formName formName").append(resultStatus).append("\">");

	        				// When the document is no longer stored locally, the name falls back
	        				// to the server's documentName, or the cell stays empty.
	        				NFXDocument document = NFXDocument.queryForId(submittedDocumentList.get(i-1));

	        				if (document != null) {
								sb.append(htmlText(document.getName()));
	        					if (updateLog) {
									// Writes the local name into the response node itself, then
									// stores that whole result JSON in the log under
									// "submitDocument".
									documentResponseJO.put("documentName", document.getName());
									NFXLog.update("submitDocument", submittedDocumentList.get(i-1), documentResponseJO.toString());
								}
	        				} else if (documentResponseJO.hasNonNull("documentName"))
	        					sb.append(htmlText(documentResponseJO.get("documentName").textValue()));
		    			sb.append("</div>\n");
		    			logFlow("NFSubmitResponseHtml.createHtmlResponse 3", null);
		    			
		    			String runtimeId = "";
		    			// asText accepts a number or a string; with no documentNumber, the runtime
		    			// id shown and stored is "".
		    			if (documentResponseJO.hasNonNull("documentNumber"))
		    				runtimeId = documentResponseJO.get("documentNumber").asText();
		    			
		    			sb.append("\t\t\t\t\t\t<div class=\"runtimeId runtimeId").append(resultStatus).append("\">");
		    				sb.append(htmlText(runtimeId));
						sb.append("</div>\n");
						
						// Only documents that are still stored locally and reported successful are
						// updated. Deletion also needs a submitted date after updateSubmitted and
						// the template's DELETE_UPON_SUBMITTAL flag.
						if ((document != null) && (isSuccessful)) {
							logFlow("NFSubmitResponseHtml.createHtmlResponse 4 documentName=" + document.getName(), null);
							document.setRuntimeId(runtimeId);
							NFXDocument.updateSubmitted(document);
	        				NFXTemplate template = NFXTemplate.queryForId(document.getTemplateId(), false);
							if ((document.getSubmittedDate() != null) && template.getFlag("DELETE_UPON_SUBMITTAL"))
								NFXDocument.deleteDocument(document.getDocumentId());
						}
	    				logFlow("NFSubmitResponseHtml.createHtmlResponse 5", null);
	    				sb.append("\t\t\t\t\t\t<div class=\"clear\"></div>\n");
	    				
	    				String resultCode = "";
        				// The message resource follows the same three-way test as resultStatus.
        				if (!documentResponseJO.hasNonNull("isSuccessful"))
        					resultCode = NaturalFormsApplication.GetInstance().getResources().getString(R.string.server_submitdocnodatasubmit_msg);
        				else if (isSuccessful)
        					resultCode = NaturalFormsApplication.GetInstance().getResources().getString(R.string.server_submitdocsuccess_msg);
        				else
        					resultCode = NaturalFormsApplication.GetInstance().getResources().getString(R.string.server_submitdocerror_msg);
        				sb.append("\t\t\t\t\t\t<div class=\"resultCode resultCode").append(resultStatus).append("\">");
        					sb.append(resultCode);
        					sb.append("</div>\n");
					sb.append("\t\t\t\t\t</div>\n");
					
					sb.append("\t\t\t\t\t<div class=\"detailContainer detailContainer").append(resultStatus).append("\">\n");
						sb.append("\t\t\t\t\t\t<ul class=\"detail detail").append(resultStatus).append("\">\n");
						logFlow("NFSubmitResponseHtml.createHtmlResponse 6", null);
	    				if (documentResponseJO.hasNonNull("messages")){
	    					ArrayNode messages = (ArrayNode)documentResponseJO.get("messages");
	    					logFlow("NFSubmitResponseHtml.createHtmlResponse messages="+messages.toString(), null);
	    					for (int ii = 0; ii < messages.size(); ii++)
	        				{
		    					JsonNode m = messages.get(ii);
								sb.append("\t\t\t\t\t\t\t<li class=\"detaildetail detailDetail").append(resultStatus).append("\">");
								// path gives a missing node when an entry has no "message", and
								// its asText is "", so such an entry renders as an empty list
								// item.
								sb.append(htmlText(m.path("message").asText()));
								sb.append("</li>\n");
	        				}
	    				}
	    				logFlow("NFSubmitResponseHtml.createHtmlResponse 7", null);
						sb.append("\t\t\t\t\t\t</ul>\n");
	        			//Detail Container
					sb.append("\t\t\t\t\t</div>\n");
	    			//Entry Container
				sb.append("\t\t\t\t</div>\n");
	        		
				sb.append("\t\t\t</div>\n");
	    			
    		}
    		
    		logFlow("NFSubmitResponseHtml.createHtmlResponse 8", null);		
    		sb.append("\t\t\t<div class=\"framefooter\">\n");
    		sb.append("\t\t\t</div>\n");//frameFooter
    		sb.append("\t\t</div>\n");//frame
    		sb.append("\t</body>\n");
    	sb.append("</html>\n");
		
		OutputStream fos = null;
		try {
			// Each call overwrites the previous response.html.
			fos = new FileOutputStream(new File(FileUtil.getRequestCachePath()+"response.html"));
			fos.write(sb.toString().getBytes());
			fos.close();
		} catch (IOException e) {
			logFlow("NFSubmitResponseHtml.createHtmlResponse Error", e);		
			if (nfSubmit != null)
				nfSubmit.setError(NaturalFormsApplication.GetInstance().getResources().getString(R.string.server_nonetwork_msg));
			e.printStackTrace();
		} finally {
			// Closes the stream when the write failed before reaching the close above.
			if (fos != null)
				try { fos.close(); } catch (IOException ignored) { }
		}
		logFlow("NFSubmitResponseHtml.createHtmlResponse End", null);		
		return sb.toString();
	}
    
	
	/**
	 * Forwards to the request set by the latest createHtmlResponse call.
	 */
	private static void logFlow(String message, Exception e) {
		if (nfSubmit != null)
			nfSubmit.logFlow(message, e);
		
	}

	/**
	 * Escapes characters such as <, > and & for HTML. A null name stays null, which
	 * StringBuilder.append writes as "null".
	 */
	private static String htmlText(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}
}
