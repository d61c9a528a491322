/*
 * Manages the standard password-based security handler of an encryption dictionary: it checks user
 * and owner passwords against the stored U and O entries, derives the document key, and builds the
 * crypt filters used for strings and streams. The reading constructor validates the Filter, then
 * calls authenticate, which tries the empty password first, then each password from the handler.
 * Authenticate then picks RC4 filters or the CF sub-dictionaries based on V. The writing
 * constructor instead fills a fresh dictionary and computes O, U and the key. Every password check
 * funnels through padPassword, hashRounds and rc4Iterated, with documentId mixed into each key.
 */
package com.solvalio.android.pdf.encryption;

import com.solvalio.android.util.StringLookup;
import com.solvalio.android.pdf.IPassword;
import com.solvalio.android.pdf.PDFPermissionException;
import com.solvalio.android.pdf.ccitt.MD5Digest;
import com.solvalio.android.pdf.ccitt.RC4Cipher;
import com.solvalio.android.pdf.objects.PdfBoolean;
import com.solvalio.android.pdf.objects.PdfDictionary;
import com.solvalio.android.pdf.objects.PdfInteger2;
import com.solvalio.android.pdf.objects.PdfName;
import com.solvalio.android.pdf.objects.PdfObject;
import com.solvalio.android.pdf.objects.PdfString;
import com.solvalio.android.pdf.support.GeometryUtils;

import java.util.Arrays;
import java.util.Random;

public class StandardSecurityHandler {
	
	private static final String ENCRYPT_METADATA_KEY = "EncryptMetadata"; //$NON-NLS-1$
    private static final String PERMISSIONS_KEY = "P"; //$NON-NLS-1$
    private static final String USER_KEY = "U"; //$NON-NLS-1$
    private static final String OWNER_KEY = "O"; //$NON-NLS-1$
    private static final String REVISION_KEY = "R"; //$NON-NLS-1$
    private static final String VERSION_KEY = "V"; //$NON-NLS-1$
    private static final String LENGTH_KEY = "Length"; //$NON-NLS-1$
    private static final String FILTER_KEY = "Filter"; //$NON-NLS-1$
    private static final String STM_F_KEY = "StmF"; //$NON-NLS-1$
    private static final String STR_F_KEY = "StrF"; //$NON-NLS-1$
    private static final String CF_KEY = "CF"; //$NON-NLS-1$
    private static final String CFM_KEY = "CFM"; //$NON-NLS-1$
    private static final PdfName STANDARD_FILTER_NAME = new PdfName("Standard");//$NON-NLS-1$
    private static final PdfInteger2 VERSION_2 = new PdfInteger2(2);
    private static final PdfInteger2 VERSION_4 = new PdfInteger2(4);
    private static final PdfInteger2 REVISION_3 = new PdfInteger2(3);
    private static final PdfInteger2 REVISION_4 = new PdfInteger2(4);
    private static final PdfInteger2 KEY_LENGTH_128 = new PdfInteger2(128);

	/**
	 * Opens an existing encrypted document; throws if the Filter is not Standard or no password
	 * yields a key, so a constructed instance always has both filters set.
	 */
	public StandardSecurityHandler(PdfDictionary encryptDict, IPassword passwordHandler, byte[] fileID) throws com.solvalio.android.pdf.PDFException {
		documentId = fileID;
		authenticated = false;
		dictionary = encryptDict;
        PdfObject filter = dictionary.getResolved(FILTER_KEY);
        if(!filter.isKey(STANDARD_FILTER_NAME.getValue())) {
			throw new com.solvalio.android.pdf.PDFException("Unsupported encryption filter: " + filter.toString());
		}
		// Must run after dictionary and documentId are assigned, because every key computation
		// reads both.
		authenticate(passwordHandler);
	}
	
	/**
	 * Builds a new encryption dictionary for writing; encryptMode 0 gives V2/R3 with one shared
	 * RC4 filter, and any other value gives V4/R4, though only mode 1 installs AES filters and a
	 * CF entry.
	 */
	public StandardSecurityHandler(String ownerPw, String userPw, com.solvalio.android.pdf.PDFPermissions permissions, byte[] fileID, int encryptMode) {
		dictionary = new NewEncryptionDictionary();
		authenticated = true;
		documentId = fileID;
		if( permissions == null )
			permissions = new com.solvalio.android.pdf.PDFPermissions();
		int permFlag = permissions.getPermFlag();
		// Example: 0x00000F3F becomes 0x00000F3C, then ORed gives 0xFFFFFFFC.
		permFlag = (permFlag & 0xfffffffc) | 0xfffff0c0; // Clear low two bits, set standard high bits.

        dictionary.put(PERMISSIONS_KEY, new PdfInteger2(permFlag));
        if(encryptMode == 0) {
            dictionary.put(VERSION_KEY, VERSION_2);
            dictionary.put(REVISION_KEY, REVISION_3);
        } else {
            dictionary.put(VERSION_KEY, VERSION_4);
            dictionary.put(REVISION_KEY, REVISION_4);
        }

        dictionary.put(FILTER_KEY, STANDARD_FILTER_NAME);
        dictionary.put(LENGTH_KEY, KEY_LENGTH_128);
		// Also stores O and U into the dictionary, so the P value must already be final here.
		byte[] ownerUserKey = computeOwnerAndUserKeys(ownerPw, userPw, permFlag, fileID);
		if(encryptMode == 1) {
			streamFilter = new AESCryptFilter(128, ownerUserKey);
			stringFilter = new AESCryptFilter(128, ownerUserKey);
			PdfName methodName = new PdfName("StdCF");

			dictionary.put(STM_F_KEY, methodName);
            dictionary.put(STR_F_KEY, methodName);
			PdfDictionary methodDict = new PdfDictionary();
            methodDict.put(LENGTH_KEY, new PdfInteger2(128));
            methodDict.put("AuthEvent", new PdfName("DocOpen")); //$NON-NLS-1$ //$NON-NLS-2$
            methodDict.put(CFM_KEY, new PdfName("AESV2")); //$NON-NLS-1$
            PdfDictionary cf = new PdfDictionary();
            cf.put("StdCF", methodDict); //$NON-NLS-1$
            dictionary.put(CF_KEY, cf);

		} else {
			streamFilter = new RC4CryptFilter(128, ownerUserKey);
			// Strings and streams share one RC4 instance here, unlike the two separate AES
			// instances above.
			stringFilter = streamFilter;
		}
	}

	/**
	 * Resolves the filter name stored under StmF or StrF and maps its CF entry to a filter; a
	 * missing name or Identity gives an identity filter, and an unknown CFM throws.
	 */
	private CryptFilter createCryptFilter(String filterKey, PdfDictionary cryptFilterDict, byte[] key) throws com.solvalio.android.pdf.PDFException {
		CryptFilter filter = null;
		PdfName filterName = (PdfName)dictionary.getResolved(filterKey);
		if(filterName != null && !filterName.getValue().equalsIgnoreCase("Identity")) { //$NON-NLS-1$
			PdfDictionary filterDict = (PdfDictionary)cryptFilterDict.getResolved(filterName.getValue());
			if(filterDict == null) {
				throw new com.solvalio.android.pdf.PDFException("Missing filter dictionary: " + filterName.getValue()); //$NON-NLS-1$
			}
            int length = GeometryUtils.toInt(filterDict.getResolved(LENGTH_KEY));
			// A Length of 0 or 16 is treated as 128, so a missing Length still yields 128.
			if(length == 0 || length == 16) {
				length = 128;
			}
			PdfName cfm = (PdfName)filterDict.getResolved(CFM_KEY);
			if(cfm == null || cfm.isKey("None")) { //$NON-NLS-1$
				filter = new IdentityCryptFilter();
			} else if(cfm.isKey("V2")) { //$NON-NLS-1$
				filter = new RC4CryptFilter(length, key);
			} else if(cfm.isKey("AESV2")) { //$NON-NLS-1$
				filter = new AESCryptFilter(length, key);
			} else {
				throw new com.solvalio.android.pdf.PDFException("Unrecognized encryption method: " + cfm.getValue()); //$NON-NLS-1$
			}
		} else {
			filter = new IdentityCryptFilter();
		}
		return filter;
	}

	/**
	 * Requires a CF dictionary whenever V is 4; both filters get the same key.
	 */
	private void loadCryptFilters(int len, byte[] key) throws com.solvalio.android.pdf.PDFException {
		PdfDictionary cryptFilterDict = (PdfDictionary)dictionary.getResolved(CF_KEY);
		if(cryptFilterDict == null) {
			throw new com.solvalio.android.pdf.PDFException("Missing CF dictionary."); //$NON-NLS-1$
		}
		streamFilter = createCryptFilter(STM_F_KEY, cryptFilterDict, key);
		stringFilter = createCryptFilter(STR_F_KEY, cryptFilterDict, key);
	}
	
	/**
	 * Tries the empty password first so unprotected documents open without asking; only then are
	 * the handler's passwords used.
	 */
	private void authenticate(IPassword pwHandler) throws com.solvalio.android.pdf.PDFException {
		byte[] encKey = checkUserPassword(PADDING_BYTES);
		if(encKey == null) {
			if(pwHandler == null) {
				throw new PDFPermissionException("Document Protected"); //$NON-NLS-1$
			} else {
                String[] passwords = pwHandler.getPasswords();
				if(passwords != null) {
					for(int i = 0; i < passwords.length && encKey == null; ++i) {
						if(passwords[i] != null && passwords[i].length() > 0) {
							// Each password is tried as owner first; only an owner match sets
							// authenticated, so a user-only match still opens the file without
							// full rights.
							encKey = decryptOwnerKey(passwords[i].getBytes());
							authenticated = encKey != null;
							if( encKey == null ) {
								encKey = checkUserPassword(passwords[i].getBytes());
							}
						}
					}
				}
			}
			// Reached when every candidate failed, including when the handler returns null or only
			// empty strings.
			if(encKey == null) {
				throw new com.solvalio.android.pdf.PDFException(StringLookup.getString("invalidpassword")); //$NON-NLS-1$
			}
		}
        // Length is in bits here, defaulting to 40, while the password checks convert it to bytes.
        int len = GeometryUtils.toInt(dictionary.getResolvedExact(LENGTH_KEY));
		if(len == 0) {
			len = 40;
		}
        // V 1 and 2 use RC4 for everything; 4 reads per-purpose filters; anything else, including
        // 3, is rejected.
        int version = GeometryUtils.toInt(dictionary.getResolved(VERSION_KEY));
		switch(version) {
			case 1:
			case 2: {
				setRC4Filters(len, encKey);
				break;
			}
			case 4: {
				loadCryptFilters(len, encKey);
				break;
			}
			default: {
				throw new com.solvalio.android.pdf.PDFException("Unknown encryption algorithm: " + version); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Fixed 32-byte table used both to pad passwords and as the empty-password probe.
	 */
	private final byte PADDING_BYTES[] = {
		(byte)0x28, /* ( */
		(byte)0xbf, /* ¿ */
		(byte)0x4e, /* N */
		(byte)0x5e, /* ^ */
		(byte)0x4e, /* N */
		(byte)0x75, /* u */
		(byte)0x8a, /* . */
		(byte)0x41, /* A */
		(byte)0x64, /* d */
		(byte)0x00, /*   */
		(byte)0x4e, /* N */
		(byte)0x56, /* V */
		(byte)0xff, /* . */
		(byte)0xfa, /* . */
		(byte)0x01, /* . */
		(byte)0x08, /* . */
		(byte)0x2e, /* . */
		(byte)0x2e, /* . */
		(byte)0x00, /*   */
		(byte)0xb6, /* . */
		(byte)0xd0, /* . */
		(byte)0x68, /* h */
		(byte)0x3e, /* > */
		(byte)0x80, /* . */
		(byte)0x2f, /* / */
		(byte)0x0c, /* . */
		(byte)0xa9, /* . */
		(byte)0xfe, /* . */
		(byte)0x64, /* d */
		(byte)0x53, /* S */
		(byte)0x69, /* i */
		(byte)0x7a /* z */
	};

	/**
	 * Produces O and U for a new document and returns the 16-byte key. A missing or empty owner
	 * password falls back to the user password, and a null password pads to the table itself.
	 */
	private byte[] computeOwnerAndUserKeys(String ownerPw, String userPw, int permFlag, byte[] documentId) {
		byte[] ownerPadded = PADDING_BYTES;
		byte[] userPadded = PADDING_BYTES;
		if(ownerPw == null || ownerPw.length() == 0)
			ownerPw = userPw;
		if(ownerPw != null)
			ownerPadded = padPassword(ownerPw.getBytes(), PADDING_BYTES);
		if(userPw != null)
			userPadded = padPassword(userPw.getBytes(), PADDING_BYTES);

		MD5Digest m = new MD5Digest();
		m.updateBytes(ownerPadded);
		byte[] owner = m.getDigest();

		//R >= 3, 50 additional iterations
		owner = hashRounds(owner, 16, 50);

		// RC4 keeps the length, so the 32-byte padded user password yields a 32-byte O.
		byte ownerEncrypted1[] = new byte[32];
		RC4Cipher rc4 = new RC4Cipher(owner, 0, 16);
		rc4.crypt(userPadded, ownerEncrypted1);

		//R >=3, Encrypt 20 times
		owner = rc4Iterated(ownerEncrypted1, owner, 16, 19);
        // O must be stored before the key hash below, which reads it through the local owner
        // array.
        dictionary.put(OWNER_KEY, new PdfString(owner, 0));

		m = new MD5Digest();
		m.updateBytes(userPadded);
		m.updateBytes(owner);
		// P enters the hash low byte first; e.g. 0xFFFFFFFC feeds FC, FF, FF, FF.
		m.update((byte)(permFlag & 0xFF));
		m.update((byte)((permFlag >> 8) & 0xFF));
		m.update((byte)((permFlag >> 16) & 0xFF));
		m.update((byte)((permFlag >> 24) & 0xFF));
		m.updateBytes(documentId);
		byte[] digest = m.getDigest();

		// R >= 3, 50 additional iterations
		digest = hashRounds(digest, 16, 50);

		// U's first half is the digest of the padding table and document ID, encrypted with the
		// key.
		m = new MD5Digest();
		m.updateBytes(PADDING_BYTES);
		m.updateBytes(documentId);
		
		byte[] userEncrypted1 = new byte[16];
		
		rc4 = new RC4Cipher(digest, 0, 16);
		rc4.crypt(m.getDigest(), userEncrypted1);
		
		// R>= 3, 20 additional iterations
		userEncrypted1 = rc4Iterated(userEncrypted1, digest, 16, 19);
		
		// R>=3 arbitary bytes for last 16 bytes of U
		byte[] userEncoded = new byte[32];
		// Only the last 16 bytes keep these random values, since the arraycopy below overwrites
		// the first 16; readers compare only those first 16.
		Random rand = new Random(System.currentTimeMillis());
		rand.nextBytes(userEncoded);
		System.arraycopy(userEncrypted1, 0, userEncoded, 0, 16);
        dictionary.put(USER_KEY, new PdfString(userEncoded, 0));

		return digest;
	}

	/**
	 * Checks a password under revision 2: hashes padded password, O, P and ID, and succeeds only
	 * if U decrypts with the first 5 key bytes to exactly the 32-byte table.
	 */
	private byte[] checkUserPasswordR2(byte[] pwBytes) throws com.solvalio.android.pdf.PDFException {
		byte[] pwPadded = padPassword(pwBytes, PADDING_BYTES);
		MD5Digest md = new MD5Digest();
		md.updateSlice(pwPadded, 0, 32);
		md.updateBytes(padPassword(((PdfString)dictionary.getResolved(OWNER_KEY)).getBytes(), PADDING_BYTES));

        int permFlag = GeometryUtils.toInt(dictionary.getResolved(PERMISSIONS_KEY));
		for(int i = 0; i < 4; ++i) {
			md.update((byte)permFlag);
			permFlag >>>= 8;
		}
		if(documentId != null) {
			md.updateBytes(documentId);
		}
		byte[] key = md.getDigest();
		byte[] u = ((PdfString)dictionary.getResolved(USER_KEY)).getBytes();
		byte[] userKey = new byte[u.length];
		// Uses 5 key bytes regardless of Length, yet returns the whole digest.
		RC4Cipher rc4 = new RC4Cipher(key, 0, 5);
		rc4.crypt(u, userKey);
		if(Arrays.equals(userKey, PADDING_BYTES)) {
			return key;
		}
		return null;
	}

	/**
	 * Always returns 32 bytes: longer input is cut to 32, shorter input is filled from the table;
	 * e.g. 6 password bytes plus 26 table bytes.
	 */
	private byte[] padPassword(byte[] password, byte[] paddingBytes) {
		byte[] result = new byte[32];
		if(password.length >= 32) {
			System.arraycopy(password, 0, result, 0, 32);
		} else {
			System.arraycopy(password, 0, result, 0, password.length);
			System.arraycopy(paddingBytes, 0, result, password.length, 32 - password.length);
		}
		return result;
	}

	/**
	 * Runs rounds extra RC4 passes over a copy of the input, each with every key byte XORed with
	 * the round number; e.g. key byte 0x10 becomes 0x13 in round 3.
	 */
	private byte[] rc4Iterated(byte[] bytes, byte[] key, int keyLen, int rounds) {
		byte[] data = new byte[bytes.length];
		System.arraycopy(bytes, 0, data, 0, bytes.length);
		for(int i = 1; i <= rounds; ++i) {
			byte[] iterationKey = new byte[key.length];

			for(int j = 0; j < key.length; j++) {
				iterationKey[j] = (byte)((key[j] & 0xFF) ^ i);
			}
			RC4Cipher rc4 = new RC4Cipher(iterationKey, 0, keyLen);
			rc4.crypt(data, data);
		}
		return data;
	}

	/**
	 * Each round hashes only the first len bytes of the previous digest, so with len 5 the later
	 * rounds see just 5 bytes.
	 */
	private byte[] hashRounds(byte[] key, int len, int rounds) {
		byte[] digest;
		digest = key;
		// R >= 3, iterate
		for(int i = 0; i < rounds; ++i) {
			MD5Digest h = new MD5Digest();
			h.updateSlice(digest, 0, len);
			digest = h.getDigest();
		}
		return digest;
	}


	private void setRC4Filters(int len, byte[] key) {
		streamFilter = new RC4CryptFilter(len, key);
		stringFilter = streamFilter;
	}

	/**
	 * Recovers the user password from O with an owner password and then verifies it as a user
	 * password, so it returns the document key or null.
	 */
	private byte[] decryptOwnerKey(byte[] pwBytes) throws com.solvalio.android.pdf.PDFException {
		// Length converted to bytes; e.g. 128 gives 16, missing gives 5.
		int len = GeometryUtils.toInt(dictionary.getResolvedExact(LENGTH_KEY)) / 8;
		if(len == 0) {
			len = 5;
		}

		byte[] pwPadded = padPassword(pwBytes, PADDING_BYTES);
		MD5Digest md5 = new MD5Digest();
		md5.updateSlice(pwPadded, 0, 32);
		byte[] key = md5.getDigest();
        int revision = GeometryUtils.toInt(dictionary.getResolved(REVISION_KEY));
		if(revision >= 3) {
			key = hashRounds(key, len, 50);
		}
		byte[] ownerKey = ((PdfString)dictionary.getResolved(OWNER_KEY)).getBytes();
		// Revision 2 uses a single RC4 pass over O.
		if(revision == 2) {
			RC4Cipher cipher = new RC4Cipher(key, 0, len);
			byte[] decryptKey = new byte[ownerKey.length];
			cipher.crypt(ownerKey, decryptKey);
			return checkUserPasswordR2(decryptKey);

		} else {
			byte[] iterationKey;
			// Cloned because the loop decrypts in place and must not alter the dictionary's
			// string.
			ownerKey = ownerKey.clone();
			// Undoes the writer's passes in reverse order, using XOR values 19 down to 0, where 0
			// leaves the key unchanged.
			for(int i = 19; i >= 0; --i) {
				iterationKey = new byte[key.length];
				for(int j = 0; j < key.length; ++j) {
					iterationKey[j] = (byte)((key[j] & 0xff) ^ i);
				}
				RC4Cipher rc4 = new RC4Cipher(iterationKey, 0, len);
				rc4.crypt(ownerKey, ownerKey);
			}
			return checkUserPasswordR3(ownerKey);
		}
	}
	
	/**
	 * Routes by R: 3 or higher uses the iterated scheme, all lower values, including a missing R,
	 * use the revision 2 check.
	 */
	private byte[] checkUserPassword(byte[] pwBytes) throws com.solvalio.android.pdf.PDFException {
        int revision = GeometryUtils.toInt(dictionary.getResolved(REVISION_KEY));
		if(revision >= 3) {
			return checkUserPasswordR3(pwBytes);
		} else {
			return checkUserPasswordR2(pwBytes);
		}
	}

	/**
	 * Derives the key from the padded password, O, P, ID and optionally four 0xff bytes, then
	 * accepts it only if the first 16 bytes of U match the recomputed value.
	 */
	private byte[] checkUserPasswordR3(byte[] pwBytes) throws com.solvalio.android.pdf.PDFException {
		byte[] pwPadded = padPassword(pwBytes, PADDING_BYTES);
		MD5Digest m = new MD5Digest();
		m.updateSlice(pwPadded, 0, 32);
		m.updateBytes(padPassword(((PdfString)dictionary.getResolved(OWNER_KEY)).getBytes(), PADDING_BYTES));

        int permFlag = GeometryUtils.toInt(dictionary.getResolved(PERMISSIONS_KEY));
        m.update((byte)(permFlag & 0xFF));
		m.update((byte)((permFlag >> 8) & 0xFF));
		m.update((byte)((permFlag >> 16) & 0xFF));
		m.update((byte)((permFlag >> 24) & 0xFF));
		if(documentId != null) {
			m.updateBytes(documentId);
		}
        PdfBoolean encryptMeta = (PdfBoolean)dictionary.getResolved(ENCRYPT_METADATA_KEY);
        boolean shouldEncryptMetadata = true;
		if(encryptMeta != null) {
			shouldEncryptMetadata = encryptMeta.getValue();
		}
		// A missing EncryptMetadata counts as true, so the extra bytes are hashed only when it is
		// explicitly false.
		if ( !shouldEncryptMetadata) {
			m.update((byte)0xff);
			m.update((byte)0xff);
			m.update((byte)0xff);
			m.update((byte)0xff);
		}

		byte[] keyHash = m.getDigest();
        int len = GeometryUtils.toInt(dictionary.getResolvedExact(LENGTH_KEY)) / 8;
		if(len == 0 ) {
			len = 5;
		}
		// Only len bytes of the final hash become the key; e.g. 16 for Length 128, 5 when Length
		// is missing.
		keyHash = hashRounds(keyHash, len, 50);
		byte[] key = new byte[len];
		System.arraycopy(keyHash, 0, key, 0, len);

		m = new MD5Digest();
		m.updateBytes(PADDING_BYTES);
		if(documentId != null) {
			m.updateBytes(documentId);
		}

		RC4Cipher rc4 = new RC4Cipher(key, 0, len);
		byte[] computedUser = new byte[16];
		rc4.crypt(m.getDigest(), computedUser);
		computedUser = rc4Iterated(computedUser, key, len, 19);
		byte[] udata = ((PdfString)dictionary.getResolved(USER_KEY)).getBytes();

		byte[] udata2 = new byte[16];
		// U shorter than 16 bytes makes this copy throw instead of returning null.
		System.arraycopy(udata, 0, udata2, 0, 16);
		if(Arrays.equals(computedUser, udata2)) {
			return key;
		}
		return null;
	}

	public CryptFilter getStringFilter() {
		return stringFilter;
	}

	public void handleUpdate( StandardSecurityHandler oldHandler, int mdpPermissions, int permissions ) {
		// Intentionally blank.
	}
	
	/**
	 * Returns true without checking when the empty password already opens O; otherwise a null
	 * password throws and a wrong one returns false.
	 */
	public boolean authenticateOwner(String passwordString) throws com.solvalio.android.pdf.PDFException {
		if(requiresOwnerPassword()) {
			if(passwordString == null) {
				throw new PDFPermissionException("Invalid permissions password."); //$NON-NLS-1$
			}
			// Overwrites authenticated, so a failed attempt revokes owner rights gained earlier.
			authenticated = decryptOwnerKey(passwordString.getBytes()) != null;
			return authenticated;
		}
		return true;
	}
	
	public int getPermissions() throws com.solvalio.android.pdf.PDFException {
        return GeometryUtils.toInt(dictionary.getResolved(PERMISSIONS_KEY));
	}
	
	/**
	 * Same check as authenticateOwner but reports failure by throwing and leaves authenticated
	 * unchanged.
	 */
	public void checkPermissionsPassword(String passwordString) throws com.solvalio.android.pdf.PDFException {
		if(requiresOwnerPassword()) {
			if(passwordString == null) {
				throw new PDFPermissionException("Invalid permissions password."); //$NON-NLS-1$
			}
			if( decryptOwnerKey(passwordString.getBytes()) == null )
				throw new PDFPermissionException("Invalid permissions password."); //$NON-NLS-1$
		}
	}
	
	/**
	 * R 3 or higher gets the standard permission object; lower revisions get LegacyPermissions;
	 * both receive the owner-authentication state.
	 */
	public com.solvalio.android.pdf.PDFPermissions createPermissions() throws com.solvalio.android.pdf.PDFException {
		if( getRevision() >= 3 )
			return new com.solvalio.android.pdf.PDFPermissions( getPermissions(), authenticated );
		else
			return new LegacyPermissions( getPermissions(), authenticated );
	}


	/**
	 * True when the empty password does not unlock O, meaning a real owner password is set.
	 */
	public boolean requiresOwnerPassword() throws com.solvalio.android.pdf.PDFException {
		return decryptOwnerKey(PADDING_BYTES) == null;
	}

	public final boolean isAuthenticated() {
		return authenticated;
	}

	public PdfDictionary getEncryptDictionary() {
		return dictionary;
	}


	public int getRevision() throws com.solvalio.android.pdf.PDFException {
		return GeometryUtils.toInt(dictionary.getResolved(REVISION_KEY));
	}


	/**
	 * Reports bits, defaulting to 40 when Length is absent or zero.
	 */
	public int getKeyLength() throws com.solvalio.android.pdf.PDFException {
        int len = GeometryUtils.toInt(dictionary.getResolvedExact(LENGTH_KEY));
		if(len == 0) {
			len = 40;
		}
		return len;
	}


	/**
	 * True when the empty password fails the user check, so a password must be supplied to open
	 * the document.
	 */
	public boolean requiresUserPassword() throws com.solvalio.android.pdf.PDFException {
		return checkUserPassword(PADDING_BYTES) == null;
	}


	public CryptFilter getStreamFilter() {
		return streamFilter;
	}




	/**
	 * Encryption dictionary that the reading constructor receives and the writing one creates;
	 * computeOwnerAndUserKeys writes O and U into it.
	 */
	private PdfDictionary dictionary;
	
	/**
	 *	If this security handler has been authenticated.
	 */
	private boolean authenticated;
	
	/**
	 *	The document ID used in key computation.
	 */
	private byte[] documentId;
	
	/**
	 * Filters used on strings and streams; set by the constructors or authenticate and shared for
	 * RC4 modes.
	 */
	private CryptFilter stringFilter;
	private CryptFilter streamFilter;

}
