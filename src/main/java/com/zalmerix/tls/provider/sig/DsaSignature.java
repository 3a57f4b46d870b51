package com.zalmerix.tls.provider.sig;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.SignatureAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

/**
 * <p>DSA with SHA1 hashing of a message.</p>
 */
public final class DsaSignature extends SignatureAdapter implements Cloneable
{
   /** DSA hash that will be used by this Signature */
   private DigestAdapter sha1;

   /** DSA parameters */
   private BigInteger privateKey;
   private BigInteger publicKey;
   private BigInteger subprime;
   private BigInteger prime;
   private BigInteger generator;

   /** Buffer to store raw input */
   private ByteArrayOutputStream buffer;

   /** PRNG used to generate nonce */
   private SecureRandom random;
   /**
    * When true, update keeps the raw bytes in buffer, and sign and verify use them as the hash
    * value in place of SHA-1.
    */
   private boolean raw = false;

   /** Fixed nonce used for generation */
   BigInteger nonce = null;

   /**
    * Constructor.
    */
   public DsaSignature()
   {
      buffer = new ByteArrayOutputStream();
      try
      {
         sha1 = DigestAdapter.getInstance("SHA-1");
      }
      catch (NoSuchAlgorithmException e)
      {}
   }

   /**
    * Returns a copy of this DsaSignature object.  Overrides the clone method of Object.
    */
   public Object clone() throws CloneNotSupportedException
   {
      DsaSignature keys = new DsaSignature();
      // 20 is only the starting capacity. The buffer grows to hold the copied bytes.
      keys.buffer = new ByteArrayOutputStream(20);
      try
      {
         keys.buffer.write(buffer.toByteArray());
      }
      catch (IOException ioe)
      {}

      // clone the sha engine
      keys.sha1 = (DigestAdapter) sha1.clone();
      keys.random = random;

      // make copies of the key components
      // note:  need to make new ones to clear out contexts; the two keys, only one of
      // which is set, are immutable and shared as they are
      keys.privateKey = privateKey;
      keys.publicKey = publicKey;
      keys.subprime = subprime.abs();
      keys.prime = prime.abs();
      keys.generator = generator.abs();
      keys.raw = raw;

      return keys;
   }

   public Object getParameter (String s){
      // Only "raw" can be read back. "k" and every other name return null.
      if (s.equalsIgnoreCase("raw"))
         return new Boolean(raw);
      else 
         return null;
   }
   /**
    * Replaces p, q and g from any earlier init, so the most recent key decides the group.
    */
   private void loadParams (DSAParams params)
   {
      prime = params.getP();
      subprime = params.getQ();
      generator = params.getG();
   }

   /**
    * Initializes signing with privatekey.
    *
    * @param privateKey key for signing data
    * @param randomGen the random number generator used for the nonce
    *
    * @exception InvalidKeyException if privateKey not instance of DSAPrivateKey
    */
   public void initSign (PrivateKey privateKey, SecureRandom randomGen) throws InvalidKeyException
   {
      if (!(privateKey instanceof DSAPrivateKey))
         throw new InvalidKeyException(Resources.getMessage("94"));
      DSAPrivateKey key = (DSAPrivateKey) privateKey;
      this.privateKey = key.getX();
      random = randomGen;
      loadParams(key.getParams());
   }

   /**
    * Initializes verification with publickey.
    *
    * @exception InvalidKeyException if publickey not instance of DSAPublicKey
    */
   public void initVerify (PublicKey publicKey) throws InvalidKeyException
   {
      if (!(publicKey instanceof DSAPublicKey))
         throw new InvalidKeyException(Resources.getMessage("94") + publicKey);
      DSAPublicKey key = (DSAPublicKey) publicKey;
      this.publicKey = key.getY();
      loadParams(key.getParams());
   }

   /**
    * "raw" needs a Boolean and "k" needs a BigInteger, or the cast throws ClassCastException.
    * Other names are ignored. Setting "k" to null goes back to random nonces.
    */
   public void setParameter (String p, Object value){
      if (p.equalsIgnoreCase ("raw"))
         raw = ((Boolean)value).booleanValue();
      else if (p.equalsIgnoreCase("k")) 
       nonce = (BigInteger)value;
   }
   /**
    * Signs the loaded data.
    *
    * @exception SignatureException if there is an error signing the data
    */
   public byte[] sign() throws SignatureException
   {
      // use the fixed nonce or generate one below q
      BigInteger k = null;
      if (nonce != null)
         k = nonce;
      else{
         // Draws bitLength(q) random bits and retries while k >= q, giving k in 0..q-1. Because q
         // >= 2^(bits-1), each try succeeds with probability above one half.
         do
         {
            k = new BigInteger(subprime.bitLength(), random);
            if (k.compareTo(subprime) >= 0)
               k = null;
         }
         while (k == null);
      }

      // r = (g^k mod p) mod q
      BigInteger r = generator.modPow(k, prime).mod(subprime);

      // get the digest (dependent on choice of raw vs. normal)
      BigInteger x = null;
      if (raw)
      {
         // The buffer is read as an unsigned big-endian number and then emptied, so the next
         // message starts with nothing.
         x = new BigInteger(1, buffer.toByteArray());
         buffer.reset();
      }
      else
      {
         x = new BigInteger(1, sha1.computeDigest());
         // Reset so the next sign or verify digests only its own data.
         sha1.reset();
      }

      // s = k^-1 (hash + x * r) mod q
      x = x.add(privateKey.multiply(r));
      // Worked example with q = 11, k = 3, hash + x*r = 20: 3^-1 mod 11 = 4, so s = 4 * 20 mod 11
      // = 3.
      BigInteger s = k.modInverse(subprime).multiply(x).mod(subprime);

      // convert to ASN.1 format
      ByteArrayOutputStream baos = new ByteArrayOutputStream(48);
      try
      {
         // toByteArray gives the shortest two's-complement form. It adds a leading 0x00 when the
         // top bit is set, which keeps the DER INTEGER positive; a 160-bit q gives at most 21
         // bytes.
         byte[] rArray = r.toByteArray();
         byte[] sArray = s.toByteArray();
         baos.write(0x30);
         // The length is a single short-form byte, so the content must stay under 128 bytes. With
         // a 160-bit q it is at most 4 + 21 + 21 = 46.
         baos.write(4 + rArray.length + sArray.length);
         baos.write(0x02);
         baos.write(rArray.length);
         baos.write(rArray);
         baos.write(0x02);
         baos.write(sArray.length);
         baos.write(sArray);
      }
      catch (IOException ioe)
      {
         throw new SignatureException();
      }
      return baos.toByteArray();
   }

   /**
    * Signs the data and copies the signature to the output.
    *
    * @param out output byte array to copy to
    * @param offset offset to start from in outbuffer
    * @param len number of bytes in outbuffer reserved for signature
    *
    * @return number of bytes of the signature placed into output
    *
    * @exception SignatureException if there is an error signing the data
    */
   public int sign (byte[] out, int offset, int len) throws SignatureException
   {
      byte[] signature = sign();
	  // The signature is cut to len bytes when the caller reserves less room. The return value is
	  // the number of bytes actually copied.
	  int signLen = Math.min (len, signature.length);
      System.arraycopy (signature, 0, out, offset, signLen);
      return signLen;
   }

   /**
    * Gets the signature as a string.
    *
    * @return an empty string
    */
   public String toString()
   {
      return "";
   }

   /**
    * Updates the signing of the loaded data.
    *
    * @exception SignatureException if the signing is not initialized or there is an error signing
    */
   public void update (byte input) throws SignatureException
   {
      if (raw)
         buffer.write((int) input);
      else
         sha1.updateByte(input);
   }

   /**
    * Updates the signing of the loaded data.
    *
    * @exception SignatureException if the signing is not initialized or there is an error signing
    */
   public void update (byte[] data) throws SignatureException
   {
      update(data, 0, data.length);
   }

   /**
    * Updates the signing of the loaded data.
    *
    * @exception SignatureException if the signing is not initialized or there is an error signing
    */
   public void update (byte[] data, int off, int len) throws SignatureException
   {
      if (raw)
         buffer.write(data, off, len);
      else
         sha1.updateRange(data, off, len);
   }

   /**
    * Verifies the loaded data.
    *
    * @exception SignatureException if the verifying is not initialized or there is an error verifying
    */
   public boolean verify (byte[] encrypted) throws SignatureException
   {
      // parse the ASN.1 signature
      byte[] rArray;
      byte[] sArray;
      try
      {
         ByteArrayInputStream bais = new ByteArrayInputStream(encrypted);

         // The length byte must equal exactly the bytes left. This rejects long-form lengths and
         // any trailing data.
         if (bais.read() != 0x30)
         {
            throw new IOException(Resources.getMessage("5"));
         }
         if (bais.read() != bais.available())
         {
            throw new IOException(Resources.getMessage("5"));
         }

         // skip the r tag; r takes as many bytes as its length says
         bais.read();
         // The tag byte read just before this is not checked. Only the stated lengths decide where
         // r and s lie.
         rArray = new byte[bais.read()];
         bais.read(rArray); // r

         // skip the s tag; s takes as many bytes as its length says
         bais.read();
         sArray = new byte[bais.read()];
         bais.read(sArray); // s
      }
      catch (IOException ioe)
      {
         throw new SignatureException(ioe.getMessage());
      }
      // Signum 1 reads the bytes as a magnitude, so a DER leading zero has no effect.
      BigInteger r = new BigInteger(1, rArray);
      BigInteger s = new BigInteger(1, sArray);

      BigInteger x = null;
      // The hash is taken and reset before the range check, so the next message starts fresh even
      // when this returns false.
      if (raw)
      {
         x = new BigInteger(1, buffer.toByteArray());
         buffer.reset();
      }
      else
      {
         x = new BigInteger(1, sha1.computeDigest());
         sha1.reset();
      }
      // r and s must both lie in the range 0 < value < q
      if (r.signum() <= 0 || s.signum() <= 0 || r.compareTo(subprime) >= 0 || s.compareTo(subprime) >= 0)
         return false;
      // compute w = s^-1 mod q
      BigInteger w = s.modInverse(subprime);
      // compute u1 = ((s^-1) * hash) mod q and u2 = ((s^-1) * r) mod q.
      BigInteger u1 = x.multiply(w).mod(subprime);
      BigInteger u2 = r.multiply(w).mod(subprime);
      // v = ((g^u1 * y^u2) mod p) mod q. The signature is valid only when v equals r.
      return generator.modPow(u1, prime).multiply(publicKey.modPow(u2, prime)).mod(prime).mod(subprime).equals(r);
   }
}
