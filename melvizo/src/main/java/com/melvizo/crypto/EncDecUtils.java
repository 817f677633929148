/*
 * Loads an RSA private key (PKCS#8) and public key (X.509), both as MIME Base64 text, and builds
 * an encrypting cipher from the private key and a decrypting cipher from the public key. Data then
 * streams through those ciphers in fixed-size chunks, each handled as one whole cipher operation.
 * createCiphers must run before any encrypt or decrypt call. Failures are printed rather than
 * thrown, so a failed setup leaves the ciphers as they were.
 */
package com.melvizo.crypto;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

import java.util.Base64;

public class EncDecUtils {
	private static final String ALGORITHM = "RSA";
	/**
	 * Initialized with the private key, and only when createCiphers received one, so encrypt and
	 * encryptFile depend on a private key stream having been supplied.
	 */
	private Cipher ecipher;
	/**
	 * Initialized with the public key on every createCiphers call whose keys parse.
	 */
	private Cipher dcipher;

	public void createCiphers(InputStream privateKeyIS, InputStream publicKeyIS) {
		try {
			// get the private key
			KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM);
			PrivateKey privateKey = null;
			if (privateKeyIS != null) {
				String privateKeyContent = loadString(privateKeyIS);
				// The MIME decoder skips line breaks and other non-alphabet characters, so key
				// text wrapped across lines decodes as one block.
				byte[] privateKeyBytes = Base64.getMimeDecoder()
						.decode(privateKeyContent);
				PKCS8EncodedKeySpec privKeySpec = new PKCS8EncodedKeySpec(
						privateKeyBytes);
				privateKey = keyFactory.generatePrivate(privKeySpec);
			}

			// get the public key
			String publicKeyContent = loadString(publicKeyIS);
			byte[] publicKeyBytes = Base64.getMimeDecoder()
					.decode(publicKeyContent);
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(
					publicKeyBytes);
			PublicKey publicKey = keyFactory.generatePublic(pubKeySpec);
			// Reached only when every supplied key parsed; a Base64, algorithm or key-spec failure
			// is printed and skips cipher creation entirely.
			initCiphers(privateKey, publicKey);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}
	}

	private void initCiphers(Key privKey, Key pubKey) {
		try {
			ecipher = Cipher.getInstance(ALGORITHM);
			dcipher = Cipher.getInstance(ALGORITHM);
			// With no private key, ecipher is created but left uninitialized, so only decryption
			// is usable.
			if (privKey != null)
				ecipher.init(Cipher.ENCRYPT_MODE, privKey); // encrypt with the
															// private key
			dcipher.init(Cipher.DECRYPT_MODE, pubKey); // decrypt with the
														// public key
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole stream as text in the platform default charset and closes it; returns null
	 * if reading fails.
	 */
	private String loadString(InputStream is) {
		String str = null;
		BufferedReader in = null;
		try {
			StringBuffer fileData = new StringBuffer(2048);
			char[] buf = new char[1024];
			int numRead = 0;
			in = new BufferedReader(new InputStreamReader(is));
			while ((numRead = in.read(buf)) != -1) {
				fileData.append(buf, 0, numRead);
			}
			str = fileData.toString();
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException ioe2) {
				}
		}
		return str;
	}

	public void encryptFile(File in, File out) {
		try {
			// Plaintext goes in 128-byte chunks, each producing one RSA block; doCipher closes
			// both file streams.
			doCipher(128, ecipher, new FileInputStream(in),
					new FileOutputStream(out));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void decryptFile(File in, File out) {
		try {
			// Ciphertext is read 256 bytes at a time, which matches one block per read only when
			// the key's blocks are 256 bytes long, as with a 2048-bit key.
			doCipher(256, dcipher, new FileInputStream(in),
					new FileOutputStream(out));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void encrypt(InputStream in, OutputStream out) {
		doCipher(128, ecipher, in, out);
	}

	public void decrypt(InputStream in, OutputStream out) {
		doCipher(256, dcipher, in, out);
	}

	/**
	 * Every chunk read is passed to its own doFinal, so chunks are independent RSA operations: a
	 * 300-byte input encrypts as chunks of 128, 128 and 44 bytes, each yielding one full block.
	 */
	private void doCipher(int bufferSize, Cipher cipher, InputStream in,
			OutputStream out) {
		byte[] buff = new byte[bufferSize];
		BufferedInputStream bin = null;
		BufferedOutputStream bout = null;
		try {
			bin = new BufferedInputStream(in);
			bout = new BufferedOutputStream(out);
			byte[] output = new byte[1024];
			int bytesRead = 0;
			while ((bytesRead = bin.read(buff)) != -1) {
				// A result larger than the 1024-byte output array raises ShortBufferException and
				// stops processing after the blocks already written.
				int ctLength = cipher.doFinal(buff, 0, bytesRead, output);
				bout.write(output, 0, ctLength);
			}
			bout.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ShortBufferException e) {
			e.printStackTrace();
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} finally {
			// Closing the buffered wrappers also closes the caller's streams, including those
			// passed to encrypt and decrypt.
			try {
				if (bin != null)
					bin.close();
				if (bout != null)
					bout.close();
			} catch (IOException e) {
			}
		}
	}

}
