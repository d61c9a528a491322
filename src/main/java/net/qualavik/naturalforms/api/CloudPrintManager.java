/*
 * Talks to a cloud print service over HTTP with OkHttp: one call lists the printers visible to an
 * auth token, the other uploads a fixed, already generated PDF to a chosen printer. Both build a
 * request against serviceUrl(), send the token in a GoogleLogin Authorization header, read the
 * whole reply into one string and parse it with the application's shared ObjectMapper.
 * getPrintersList reports failure by throwing, with 403 mapped to InvalidAuthTokenException, while
 * printFromFile catches every exception, logs it and returns false.
 */
package net.qualavik.naturalforms.api;

import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import net.qualavik.naturalforms.InvalidAuthTokenException;
import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.util.FileUtil;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class CloudPrintManager {
	// The service's address; system property naturalforms.cloudprint.url points it at another (e.g. the stand-in)
	private static String serviceUrl() { return System.getProperty("naturalforms.cloudprint.url", "https://www.google.com/cloudprint"); }

	/**
	 * Returns one map per printer with keys "name" and "id", in the order of the reply's
	 * "printers" array; an empty array gives an empty list.
	 */
	public static ArrayList<HashMap<String,String>> getPrintersList(String token) throws Exception {
		ArrayList<HashMap<String,String>> retVal = new ArrayList<HashMap<String,String>>();
		InputStream inStream;

		OkHttpClient client = new OkHttpClient();
		Request.Builder requestBuilder = new Request.Builder()
			.url(serviceUrl()+"/search?output=json")
			.get();

		requestBuilder.addHeader("User-Agent", "Android");
		requestBuilder.addHeader("Authorization", "GoogleLogin auth="+token);
		requestBuilder.addHeader("X-CloudPrint-Proxy", "naturalForms");

		Response response = client.newCall(requestBuilder.build()).execute();
		try {

		int responseCode = response.code();

		if (responseCode == HttpURLConnection.HTTP_OK) {
            inStream = response.body().byteStream();
			// The "\\A" delimiter makes Scanner return the entire stream as a single token; an
			// empty body makes next() throw NoSuchElementException.
			JsonNode root = NaturalFormsApplication.objectMapper.readTree(new java.util.Scanner(inStream).useDelimiter("\\A").next());
			ArrayNode jsonPrinters = (ArrayNode)root.get("printers");
			
			for (int x = 0; x < jsonPrinters.size(); x++) {
				JsonNode printer = jsonPrinters.get(x);
				HashMap<String,String> tmpPrinter = new HashMap<String,String>();
				tmpPrinter.put("name", printer.get("name").textValue());
				tmpPrinter.put("id", printer.get("id").textValue());
				retVal.add(tmpPrinter);
			}
			
		} else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN) {
			// A 403 becomes InvalidAuthTokenException so callers can catch a rejected token apart
			// from other failures; the message is the localized text plus code and status, e.g. ':
			// (403)"Forbidden"'.
			throw new InvalidAuthTokenException(NaturalFormsApplication.GetInstance().getResources().getString(R.string.output_unabletoprint_msg)+": ("+responseCode+")\""+response.message()+"\"");
		} else {
			throw new Exception(NaturalFormsApplication.GetInstance().getResources().getString(R.string.output_unabletoprint_msg)+": ("+responseCode+")\""+response.message()+"\"");
		}
		} finally {
			// Runs on every path, including the throws above, so the response is always closed.
			response.close();
		}
		return retVal;
	}
	
	/**
	 * Always sends FileUtil.getEmailPdfPath() + "/generated.pdf", so that file must be written
	 * before the call; the result is the reply's "success" flag.
	 */
	public static boolean printFromFile(String printerId, String printName, String token) {
		boolean retVal = false;
		try {
            OkHttpClient client = new OkHttpClient();
            // printerId and title are URL-encoded, and spaces in the title become underscores
            // first, e.g. "Site Report" is sent as "Site_Report"; capabilities is a pre-encoded
            // JSON object holding an empty capabilities array.
            Request.Builder requestBuilder = new Request.Builder()
                    .url(serviceUrl()+"/submit?output=json"+
                            "&printerid="+URLEncoder.encode(printerId, "UTF-8")+"&capabilities=%7B%22capabilities%22%3A%5B%5D%7D&"+
                            "contentType=application%2Fpdf&"+
                            "title="+URLEncoder.encode(printName.replaceAll(" ", "_"), "UTF-8"));

			requestBuilder.addHeader("User-Agent", "Android");
			requestBuilder.addHeader("Authorization", "GoogleLogin auth="+token);

			String fileName = FileUtil.getEmailPdfPath() + "/generated.pdf";
			File theFile = new File(fileName);

			RequestBody requestBody = new MultipartBody.Builder()
					.setType(MultipartBody.FORM)
					.addFormDataPart("image", fileName, RequestBody.create(MediaType.parse("application/pdf"), theFile))
					.build();
			requestBuilder.post(requestBody);
			Response response = client.newCall(requestBuilder.build()).execute();
			try {

            InputStream inStream = response.body().byteStream();
            JsonNode root = NaturalFormsApplication.objectMapper.readTree(new java.util.Scanner(inStream).useDelimiter("\\A").next());
            // The status code is not checked here; a reply without "success" makes get return
            // null, the NullPointerException is caught below and false is returned.
            retVal = root.get("success").booleanValue();
			} finally {
				response.close();
			}
		}
		catch (Exception ex) {
			// String.valueOf turns a null exception message into the text "null".
			Log.i("SENDING_TO_PRINTER", String.valueOf(ex.getMessage()));
		}
		return retVal;
	}
	
}
