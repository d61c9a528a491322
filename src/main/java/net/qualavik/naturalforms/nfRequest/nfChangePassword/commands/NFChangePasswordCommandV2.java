/*
 * Builds the body of a POST change-password command: the new password is AES-256-CBC encrypted
 * under a key derived from the current GMT date and the old password's hash, and sent with that
 * hash, the stored username and the date. The constructor reads both passwords from the parameter
 * map, and GettingObservable assembles the body and passes it to setBodyObject. On any exception
 * it sets a no-network error on the parent request instead. Map returns the server's JSON
 * unchanged.
 */
package net.qualavik.naturalforms.nfRequest.nfChangePassword.commands;

import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.qualavik.naturalforms.NaturalFormsApplication;
import net.qualavik.naturalforms.R;
import net.qualavik.naturalforms.nfRequest.NFJsonResponseCommandJO;
import net.qualavik.naturalforms.nfRequest.NFRequest;
import net.qualavik.naturalforms.nfRequest.nfChangePassword.model.requests.ChangePasswordRequest;
import net.qualavik.naturalforms.service.SharedPreferenceManager;
import net.qualavik.naturalforms.util.DateUtil;
import net.qualavik.naturalforms.util.StringUtil;

public class NFChangePasswordCommandV2 extends NFJsonResponseCommandJO<JsonNode> {
	private String newPassword;
	private String oldPassword;

	public NFChangePasswordCommandV2(NFRequest nfRequestParent, String baseUrl, HashMap<String, String> parameters) {
		super(nfRequestParent, baseUrl, "POST");
		setCommandName(NFRequest.CommandType.changePassword.toString());
		setSessionToken(nfRequestParent.getToken());
		setVersion(NFRequest.getCommandVersion(NFRequest.CommandType.changePassword));
		// A missing key yields null here; a null new password later fails in getBytes and takes
		// the catch path.
		newPassword = parameters.get("newPassword");
		oldPassword = parameters.get("oldPassword");
	}

	@Override
	protected JsonNode Map(JsonNode jsonResponse) throws Exception {
		return jsonResponse;
	}

	@Override
	protected void GettingObservable() {
		try {

			String username = SharedPreferenceManager.getPreference(R.string.preference_username);
			String oldPasswordSHA = StringUtil.SHA1(username, oldPassword);
			// The SHA1 helper's result is Base64, so decoding gives the raw digest, which is
			// hex-encoded below while the Base64 form itself goes into the body.
			byte[] theSHA1ofOldPassword = Base64.decode(oldPasswordSHA, Base64.NO_WRAP);
			String requestDate = DateUtil.getStringFromDateGMT(new Date());

			String reversedRequestDate = "";
			// Reverses by walking from the last character down, so "ab1" becomes "1ba".
			for (int i = requestDate.length(); i > 0; i--) reversedRequestDate += requestDate.charAt(i - 1);

			// key material: request date, reversed request date and lowercase hex of the old password hash
			String aes256Key = requestDate + reversedRequestDate;

			StringBuilder hexString = new StringBuilder();
			for (byte b : theSHA1ofOldPassword) {
				// Gives two lowercase hex digits per byte, negative bytes included: -1 gives "ff"
				// and 10 gives "0a".
				hexString.append(String.format("%02X", b).toLowerCase());
			}

			aes256Key += hexString.toString();

			MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
			sha256.update(aes256Key.getBytes("ASCII"));
			byte[] key = sha256.digest();

			byte[] inputBytes = newPassword.getBytes();

			// A fresh random 16-byte IV, one AES block, is drawn for each request.
			byte[] iv = new byte[16];
			(new SecureRandom()).nextBytes(iv);

			SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv));
			// PKCS7 pads to whole 16-byte blocks: an 8-byte password gives 16 bytes of ciphertext,
			// and a 16-byte one gives 32.
			byte[] encryptedBytes = cipher.doFinal(inputBytes);

			// the IV is sent in front of the cipher text
			byte[] encryptedBytesWithIv = new byte[iv.length + encryptedBytes.length];

			System.arraycopy(iv, 0, encryptedBytesWithIv, 0, iv.length);
			System.arraycopy(encryptedBytes, 0, encryptedBytesWithIv, iv.length, encryptedBytes.length);

			String encryptedNewPassword = Base64.encodeToString(encryptedBytesWithIv, 0, encryptedBytesWithIv.length, Base64.NO_WRAP);

			ChangePasswordRequest body = new ChangePasswordRequest();
			body.setPasswordHash(oldPasswordSHA);
			body.setNewPassword(encryptedNewPassword);
			body.setEmail(SharedPreferenceManager.getPreference(R.string.preference_username));
			body.setRequestDate(requestDate);

			setBodyObject(body);
		} catch (Exception e) {
			nfRequest.setError(NaturalFormsApplication.GetInstance().getResources().getString(R.string.server_nonetwork_msg));
			e.printStackTrace();
		}
	}
}
