/*
 * Decrypts stored book pages and builds Page objects from JSON. Decryption has two stages: the
 * page key is first decrypted with the epub id, and the result is used as the key that decrypts
 * the file's Base64 text. The getPageFromJSON overloads either append a fully populated Page to a
 * Book or return a partial Page.
 */
package com.cisco.dkit.controller;

import android.util.Base64;

import com.cisco.dkit.domain.Book;
import com.cisco.dkit.domain.Page;
import com.cisco.dkit.plugins.DKitConstants;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Scanner;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class PageController {

	/**
	 * The SHA-384 hash of the key is 48 bytes long. Bytes 0 to 31 become the AES-256 key and bytes
	 * 32 to 47 become the CBC IV. The input text is Base64-decoded before it is deciphered.
	 */
	private String decrypt(String key, String encryptedData, File file)
			throws Exception {

		byte[] encryptedTextBytes = encryptedData.getBytes("UTF-8");

		MessageDigest digester = MessageDigest.getInstance("SHA-384");
		digester.update(key.getBytes("UTF-8"));
		byte[] hashkey = digester.digest();

		byte[] keyBytes = Arrays.copyOf(hashkey, 32);
		byte[] IV = Arrays.copyOfRange(hashkey, 32, 48);

		IvParameterSpec ivSpec = new IvParameterSpec(IV);
		SecretKeySpec skcSpec = new SecretKeySpec(keyBytes, "AES");

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, skcSpec, ivSpec);

		byte[] decodedData = Base64.decode(encryptedTextBytes, Base64.NO_PADDING);

		return new String(cipher.doFinal(decodedData), "UTF-8");
	}

	public String getDecryptedFileContents(String key, File bookLocation,
			String path, String epubId) throws Exception {

		File originalFile = new File(bookLocation, path);

		// The file length in bytes is used only as a capacity hint. Each line is rejoined with
		// DKitConstants.LINE_SEPERATOR, so the last line also ends with that separator.
		StringBuilder contentStringBuilder = new StringBuilder(
				(int) originalFile.length());
		Scanner scanner = new Scanner(originalFile, "UTF-8");

		while (scanner.hasNextLine()) {
			contentStringBuilder
					.append(scanner.nextLine() + DKitConstants.LINE_SEPERATOR);
		}

		scanner.close();

		// The stored page key is itself encrypted under the epub id, and decrypting it gives the
		// key for the file contents.
		String parentKey = decrypt(epubId, key, bookLocation);
		String encryptedFileContents = contentStringBuilder.toString();

		// decrypt contents
		return decrypt(parentKey, encryptedFileContents, bookLocation);
	}

	public void getPageFromJSON(JSONObject pageJson, Book book)
			throws JSONException {
		Page page = new Page();

		page.setBookId(book.getBookId()); // set book related info here
		page.setKey(book.getKey());

		page.setPageId(pageJson.getString("id"));
		page.setPageNumber(pageJson.getString("pageNumber"));
		// The book path and pageSrc are joined without a separator, for example "books/1/" and
		// "p3.html". getDecryptedFileContents then resolves the result against bookLocation.
		page.setPath(book.getBookPath() + pageJson.getString("pageSrc"));
		page.setTitle(pageJson.getString("title"));

		book.getPages().add(page);
	}

	/**
	 * Missing fields become empty strings. No key or path is set, so this Page cannot be used for
	 * decryption.
	 */
	public Page getPageFromJSON(JSONObject pageJson) throws JSONException {
		Page page = new Page();

		page.setBookId(pageJson.optString("bookId")); 

		page.setPageId(pageJson.optString("id"));
		page.setPageNumber(pageJson.optString("pageNumber"));
		page.setTitle(pageJson.optString("title"));

		return page;
	}

	/**
	 * This builds the Page exactly as the single-argument getPageFromJSON does.
	 */
	public Page getPageFromJSONForNotes(JSONObject pageJson)
			throws JSONException {
		Page page = new Page();

		page.setBookId(pageJson.optString("bookId")); 

		page.setPageId(pageJson.optString("id"));
		page.setPageNumber(pageJson.optString("pageNumber"));
		page.setTitle(pageJson.optString("title"));

		return page;
	}
}
