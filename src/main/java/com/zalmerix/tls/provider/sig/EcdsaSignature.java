package com.zalmerix.tls.provider.sig;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.spec.ECPrivateKeySpec;
import com.zalmerix.ecc.spec.ECPublicKeySpec;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.ecc.system.SystemConfig;
import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.SignatureAdapter;
import com.zalmerix.tls.provider.key.ECPrivateKeyAdapter;
import com.zalmerix.tls.provider.key.ECPublicKeyAdapter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;

// eccpresso ECDSA
/**
 * <p>ECDSA with SHA1 hashing of a message.</p> <p>This class required that the ECCpresso provider is installed to
 * work properly.</p>
 */
public final class EcdsaSignature extends SignatureAdapter
{
   /** ECCpresso ECDSA transform that will be used by this EcdsaSignature. */
   CryptoTransform transform;

   /** Temporary hash value that will be signed by this signature. */
   byte[] hash;

   /**
    * Constructor.
    *
    * @exception ClassNotFoundException if there is an error creating the eccpresso transform
    */
   public EcdsaSignature() throws ClassNotFoundException
   {
      // Each initSign and initVerify replaces this with a new instance.
      transform = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "ECDSA");
   }

   /**
    * Initializes signing with privatekey.
    *
    * @exception InvalidKeyException if privateKey not instance of com.zalmerix.tls.provider.key.ECPrivateKeyAdapter
    */
   public void initSign (PrivateKey privateKey, SecureRandom random) throws InvalidKeyException
   {
      // make sure the passed in key is an ECPrivateKeyAdapter
      if (privateKey instanceof ECPrivateKeyAdapter) {
         // set the hash type used by ECDSA
         SystemConfig.getConfig().setHashType(18);

         // get the key specification from the adapter
         ECPrivateKeyAdapter ecKey = (ECPrivateKeyAdapter)privateKey;
         ECPrivateKeySpec keySpec = ecKey.getSpec();

         transform = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "ECDSA");
         // Mode 1 signs with the caller's random; initVerify uses mode 2 with no random.
         transform.init(1, new Object[] {keySpec}, random);
      } else {
         throw new InvalidKeyException(Resources.getMessage("96"));
      }
   }

   /**
    * Initializes verification with publickey.
    *
    * @exception InvalidKeyException if publickey not instance of com.zalmerix.tls.provider.key.ECPublicKeyAdapter
    */
   public void initVerify (PublicKey publicKey) throws InvalidKeyException
   {
      // make sure the passed in key is the correct type
      if (publicKey instanceof ECPublicKeyAdapter) {
         ECPublicKeyAdapter ecKey = (ECPublicKeyAdapter)publicKey;
         ECPublicKeySpec keySpec = ecKey.getSpec();

         SystemConfig.getConfig().setHashType(18);

         transform = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "ECDSA");
         transform.init(2, new Object[] {keySpec}, null);
      } else {
         throw new InvalidKeyException(Resources.getMessage("80"));
      }
   }

   /**
    * Signs the data loaded into eccpresso.
    *
    * @exception SignatureException if there is an error signing the data
    */
   public byte[] sign() throws SignatureException
   {
      // sign, then translate the raw eccpresso bytes (r followed by s) into an ASN.1 sequence
      byte[] encrypted = transform.transform(hash, 0, 20, true);
      // The raw output holds r and s in two halves of equal width, so len is even and half is
      // where s starts.
      byte rawSign[] = encrypted;

      int len = encrypted.length;
      int half = len / 2;

      // r: skip over leading zeros, keeping one if the next byte has its high bit set
      int cpyOffset = 0;
      while (rawSign[cpyOffset] == 0) cpyOffset++;
      if (cpyOffset > 0)
         if (((int)rawSign[cpyOffset] & 0x080) != 0) cpyOffset--;
      // For example, half = 21 with bytes 00 00 9A gives cpyOffset 2, stepped back to 1, so rawLen
      // = 20.
      int rawLen = half - cpyOffset;

      // s: the same for the second half
      cpyOffset = half;
      while (rawSign[cpyOffset] == 0) cpyOffset++;
      if (cpyOffset > half)
         if (((int)rawSign[cpyOffset] & 0x080) != 0) cpyOffset--;
      // s runs to the end of the raw output, so its length counts from cpyOffset up to len.
      int sLen = len - cpyOffset;

      // Total size is 2 header bytes + 2 + rawLen + 2 + sLen. The content length takes one byte,
      // so it must stay under 128.
      byte[] sigbuf = new byte[4 + rawLen + 1 + 1 + sLen];
      int index = 0;
      sigbuf[index++] = 0x30;                 // this is the header
      sigbuf[index++] = (byte)(2 + rawLen + 1 + 1 + sLen);

      sigbuf[index++] = 0x02;                 // r
      sigbuf[index++] = (byte)rawLen;
      // r ends at half, so its kept bytes start at half - rawLen.
      System.arraycopy(rawSign, half - rawLen, sigbuf, index, rawLen);
      index += rawLen;

      sigbuf[index++] = 0x02;                 // s
      sigbuf[index++] = (byte)sLen;
      System.arraycopy(rawSign, len - sLen, sigbuf, index, sLen);

      return sigbuf;
   }

   /**
    * Gets the eccpresso signature as a string.
    *
    * @return a string representation of the EccpressoSignatureSpi
    */
   public String toString()
   {
      return "";
   }

   /**
    * Updates the signing of the data loaded into eccpresso.
    *
    * @exception SignatureException if the signing is not initialized or there is an error signing
    */
   public void update (byte input) throws SignatureException
   {
      // Goes through the 20-byte check in update, so a single byte is always rejected.
      update(new byte[] {input});
   }

   /**
    * Updates the signing of the data loaded into eccpresso.
    *
    * @exception SignatureException if the signing is not initialized or there is an error signing
    */
   public void update (byte[] data) throws SignatureException
   {
      update(data, 0, data.length);
   }

   /**
    * Updates the signing of the data loaded into eccpresso.
    *
    * @exception SignatureException if the signing is not initialized or there is an error signing
    */
   public void update (byte[] data, int off, int len) throws SignatureException
   {
      // throw an error if our hash is not the correct length
      if (len != 20) throw new SignatureException(Resources.getMessage("74"));

      // copy the hashed bytes into the temporary hash for later encrypting
      // during a sign
      hash = new byte[20];
      // Each call replaces the stored hash. sign and verify use only the last 20 bytes passed in.
      System.arraycopy(data, off, hash, 0, 20);
   }

   /**
    * Verifies the data loaded into eccpresso.
    *
    * @exception SignatureException if the verifying is not initialized or there is an error verifying
    */
   public boolean verify (byte[] encrypted) throws SignatureException
   {
      // The stored hash goes to the transform first. verify then checks only the signature bytes.
      transform.transform(hash, 0, hash.length, false);

      // check to see if its raw bytes (and just the sig)
      ByteArrayInputStream bais = null;
      int x, r, m1, m2;

      byte[] buf, sig = null;

      try {
         bais = new ByteArrayInputStream(encrypted);

         // Input that does not start with a SEQUENCE tag is taken as raw r and s and passed on
         // whole.
         if ((x = bais.read()) != 0x030) {
            sig = new byte[bais.available() + 1];
            sig[0] = (byte)x;
            bais.read(sig, 1, sig.length - 1);
         } else {
            r = bais.read(); // length

            // When the length disagrees with the bytes left, the header is rebuilt and the input
            // passed on unparsed.
            if (r == bais.available()) {
               if (r < 128) {
                  x = bais.read(); // tag of r

                  if (x != 0x02) {
                     sig = new byte[bais.available() + 3];
                     sig[0] = 0x030;
                     sig[1] = (byte)r;
                     sig[2] = (byte)x;
                     bais.read(sig, 3, sig.length - 3);
                  } else {
                     m1 = bais.read(); // length of r

                     // The content is 2 + m1 + 2 + x bytes. For r = 44 and m1 = 20 this gives x =
                     // 20.
                     x = r - 4 - m1;   // length of s

                     if (x > m1)
                        m2 = x;
                     else
                        m2 = m1;

                     // Both halves are padded to a common width of at least 21. For example, m1 =
                     // 21 and x = 20 give m2 = 21 and a 42-byte sig, with s given one leading
                     // zero.
                     if (m2 < 21) m2 = 21;

                     sig = new byte[m2 * 2];

                     // r, right-aligned in the first half
                     if (m1 < m2) {
                        int pad = m2 - m1;
                        for (int i = 0; i < pad; ++i) {
                           sig[i] = 0;
                        }

                        bais.read(sig, pad, m1);
                     } else {
                        bais.read(sig, 0, m1);
                     }

                     // The s tag and its length must match the value derived from the total
                     // length.
                     if (bais.read() != 2) {
                        // error
                        throw new IOException(Resources.getMessage("5"));
                     }

                     if (bais.read() != x) {
                        // error
                        throw new IOException(Resources.getMessage("5"));
                     }

                     // s, right-aligned in the second half
                     if (x < m2) {
                        int pad = m2 - x;

                        for (int i = 0; i < pad; ++i) {
                           sig[m2 + i] = 0;
                        }

                        bais.read(sig, m2 + pad, x);
                     } else {
                        bais.read(sig, m2, x);
                     }
                  }
               } else {
                  // long form length, pass the signature on as is
                  buf = new byte[bais.available() + 2];
                  // The two header bytes already read are written back ahead of the rest.
                  buf[0] = 0x030;
                  buf[1] = (byte)r;
                  bais.read(buf, 2, buf.length - 2);

                  sig = buf;
               }
            } else {
               buf = new byte[bais.available() + 2];
               buf[0] = 0x030;
               buf[1] = (byte)r;
               bais.read(buf, 2, buf.length - 2);

               sig = buf;
            }
         }
      } catch (IOException ex) {
         throw new SignatureException(ex.getMessage());
      }

      return transform.verify(sig, 0, sig.length);
   }
}
