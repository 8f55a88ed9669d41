/*
 * Writes a sample book the way the app stores one. Each page's HTML is AES-encrypted with the page
 * key and written base64-encoded to its own file. The page key is itself encrypted with the epub
 * id and placed in the book JSON's "key". Tests hand the returned JSON to the indexing, search and
 * FileReader paths.
 */
package com.cisco.dkit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Writes a sample book with the scheme of PROJECT.md: pages under the page key, that key under the epubID. */
public class SampleBook {

	/**
	 * Derives both the key and the IV from the SHA-384 of the key text: of its 48 bytes, bytes
	 * 0-31 are the AES-256 key and bytes 32-47 the 16-byte IV, so the same key text and plain text
	 * always give the same ciphertext.
	 */
	static String encrypt(String key, String text) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-384").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 32), "AES"),
				new IvParameterSpec(Arrays.copyOfRange(hash, 32, 48)));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	/** Writes page i+1 ("Chapter i+1", file books/<bookId>/p<i+1>.html) of each body; returns the book JSON. */
	static JSONObject write(File filesDir, String bookId, String... bodies) throws Exception {
		String epubId = "epub-" + bookId;
		String pageKey = "page-key-" + bookId;
		JSONArray pages = new JSONArray();
		new File(filesDir, "books/" + bookId).mkdirs();
		// Pages count from 1: the body at index i-1 becomes page i, with id "p"+i.
		for (int i = 1; i <= bodies.length; i++) {
			String html = "<html><head><title>Chapter " + i + "</title></head>" + bodies[i - 1] + "</html>";
			Files.write(new File(filesDir, "books/" + bookId + "/p" + i + ".html").toPath(),
					encrypt(pageKey, html).getBytes(StandardCharsets.UTF_8));
			pages.put(new JSONObject().put("id", "p" + i).put("pageNumber", String.valueOf(i))
					.put("pageSrc", "p" + i + ".html").put("title", "Chapter " + i));
		}
		return new JSONObject().put("path", "books/" + bookId + "/").put("key", encrypt(epubId, pageKey))
				.put("bookId", bookId).put("epubID", epubId).put("pages", pages);
	}
}
