/*
 * Stand-in for the fast MD5 library that no registry serves: a stream that hashes every byte read
 * through it, handed on to java.security's MD5.
 */
package com.twmacinta.util;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5InputStream extends DigestInputStream {
	/**
	 * Unlike the library's constructor, this one declares NoSuchAlgorithmException.
	 */
	public MD5InputStream(InputStream in) throws NoSuchAlgorithmException {
		super(in, MessageDigest.getInstance("MD5"));
	}

	/** The MD5 of all bytes read so far. */
	public byte[] hash() {
		return getMessageDigest().digest();
	}
}
