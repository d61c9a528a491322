/*
 * Holds one submit request's state: the document ids, a map from attachment hash to attachment id,
 * and a background flag. connect opens a "submit" log and drives a SubmitProcess. The static
 * helpers give a file's MD5 as Base64 and turn such a Base64 hash into hex.
 */
package net.qualavik.naturalforms.nfRequest.nfSubmit;

import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;

import net.qualavik.naturalforms.database.NFXDocumentAttachment;
import net.qualavik.naturalforms.nfRequest.NFRequest;

public class NFSubmit extends NFRequest {

	private List<Integer> documentList;
	private HashMap<String, Integer> attachmentHashMap = new HashMap<String, Integer>();
	private boolean backgroundMode = false;

	public NFSubmit(List<Integer> docList) {
		documentList = docList;
	}

	public List<Integer> getDocumentList() {
		return documentList;
	}

	public HashMap<String, Integer> getAttachmentHashMap() {
		return attachmentHashMap;
	}

	public void setAttachmentHashMap(HashMap<String, Integer> attachmentHashMap) {
		this.attachmentHashMap = attachmentHashMap;
	}

	public void connect() {
        super.openLog("submit");
		SubmitProcess submitProcess = new SubmitProcess(this);
		// Order matters: init builds the chain, subscribe attaches the final subscriber, and only
		// execute connects the published sign-in that starts it.
		submitProcess.init();
		submitProcess.subscribe();
		submitProcess.execute();
	}

	public static String HexEncode(String base64HashStr) {
		if (base64HashStr != null) {
			byte[] base64HashByte = Base64.decode(base64HashStr, Base64.DEFAULT);
			// BigInteger(1, …) reads the bytes as unsigned and toString(16) drops leading zeros,
			// so "%32s" pads with spaces that become zeros: a 31-digit result gains one leading
			// "0". A null input gives "".
			base64HashStr = String.format("%32s", new BigInteger(1, base64HashByte).toString(16)).replace(' ', '0');
		} else {
			base64HashStr = "";
		}
		return base64HashStr;
	}

	public static String createChecksumBase64(String filePath, JsonNode filePropertiesJO) throws Exception {
		String checkFilePath = filePath;
		String newFileName = NFXDocumentAttachment.getSubmitFileName(filePath, filePropertiesJO);
        Boolean submitFileExists = false;
		if (newFileName != null) {
			checkFilePath = newFileName;
            if (new File(newFileName).exists()) submitFileExists = true;
        }
        // The submit file is used only when a name is returned and that file exists; otherwise the
        // original path is hashed.
        if (!submitFileExists) checkFilePath = filePath;
		byte[] hashByteArray = createChecksum(checkFilePath);
		// DEFAULT encoding ends with a newline, which trim removes.
		return Base64.encodeToString(hashByteArray, 0, hashByteArray.length, Base64.DEFAULT).trim();
	}

	private static byte[] createChecksum(String filePath) throws Exception {
		InputStream fis = new FileInputStream(filePath);
		try {
		byte[] buffer = new byte[1024];
		int numRead;
		MessageDigest md = MessageDigest.getInstance("MD5");
		do {
			numRead = fis.read(buffer);
			if (numRead > 0) {
				md.update(buffer, 0, numRead);
			}
		} while (numRead != -1);
		return md.digest();
		} finally {
			fis.close();
		}
	}

	public void setBackgroundMode() {
        backgroundMode = true;
    }
    public boolean getBackgroundMode() {
        return backgroundMode;
    }
	
}
