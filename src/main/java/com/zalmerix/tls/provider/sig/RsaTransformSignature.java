package com.zalmerix.tls.provider.sig;

import com.zalmerix.ecc.scheme.CryptoTransform;
import com.zalmerix.ecc.system.CryptoManager;
import com.zalmerix.locale.Resources;
import com.zalmerix.tls.provider.SignatureAdapter;
import com.zalmerix.tls.provider.keyfactory.CertRsaKeyFactory;
import com.zalmerix.tls.provider.key.ZalmerixRSAPublicKey;
import com.zalmerix.tls.provider.key.ZalmerixRsaPrivateKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

/**
 * <p>ECCpresso RSA signature with MD5/MD2/SHA1 hashing of a message.</p> <p>This class required that the ECCpresso
 * Signature provider is installed to work properly.</p>
 */
public final class RsaTransformSignature extends SignatureAdapter
{
   /** ECCpresso RSA transform that will be used by this signature. */
   CryptoTransform transform;
   /**
    * Fixed by the constructor and matched by substring, except that raw mode needs exactly "RSA".
    */
   String algorithm;
   /**
    * Modulus length in bytes, set only in raw mode.
    */
   int keySize;
   byte[] buffer = null;
   /**
    * Set only when algorithm is exactly "RSA". Because algorithm never changes, this is the same
    * after every init.
    */
   boolean raw = false;

   static {
      // install the ECCpresso RSA digest engines so they can be used here
      CryptoManager.addScheme("MD5", "com.zalmerix.ecc.scheme.CryptoTransform",
                              "com.zalmerix.tls.provider.sig.ECCpresso_RSASignature_MD5Transform", null);
      // Runs once when the class loads, before any instance asks the RSA transform for these
      // scheme names.
      CryptoManager.addScheme("MD2", "com.zalmerix.ecc.scheme.CryptoTransform",
                              "com.zalmerix.tls.provider.sig.ECCpresso_RSASignature_MD2Transform", null);
      CryptoManager.addScheme("NoHash", "com.zalmerix.ecc.scheme.CryptoTransform",
                              "com.zalmerix.ecc.rsa.NoHash", null);
   }

   /**
    * Constructor takes an algorithm that determines what type of hashing to do.
    */
   public RsaTransformSignature(String algo) throws ClassNotFoundException
   {
      // One transform per object; each init reinitializes it.
      transform = (CryptoTransform)CryptoManager.getInstance(CryptoTransform.TYPE, "RSA");

      algorithm = algo;
   }

   /**
    * Initializes signing with privatekey.
    *
    */
   public void initSign (PrivateKey privateKey, SecureRandom random) throws InvalidKeyException
   {
      // data of an earlier raw signature is not kept
      buffer = null;
      // make sure the passed in key is the correct type
      if (privateKey instanceof ZalmerixRsaPrivateKey) {
         ZalmerixRsaPrivateKey key = (ZalmerixRsaPrivateKey)privateKey;

         // default encoding
         String type = "EMSA-PKCS1-v1_5-Encode";
         Object[] encoding = null;

         // pick the hashing algorithm and the mask function
         if (algorithm.indexOf("SHA") >= 0) {
            encoding = new Object[] {"SHA-1", "MGF1",};
         } else if (algorithm.indexOf("MD5") >= 0 || algorithm.indexOf("MD-5") >= 0) {
            encoding = new Object[] {"MD5", "MGF1",};
         } else if (algorithm.indexOf("MD2") >= 0 || algorithm.indexOf("MD-2") >= 0) {
            encoding = new Object[] {"MD2", "MGF1",};
         } else if (algorithm.equals("RSA")) {
            // calculate the keysize required and then build the encoding object
            keySize = (key.getKey().p().bitLength() * 2 + 7) / 8;
            // For a 1024-bit p, keySize = (2048 + 7) / 8 = 256, and the encoding is given 255.
            encoding = new Object[] {"NoHash", new Object[] {"NoHash", new Integer(keySize - 1)}};
            type = "RawRSA";
            raw = true;
         }

         com.zalmerix.ecc.rsa.RSAPrivateKey rsaKey = key.getKey();
         transform.init(1, new Object[] {rsaKey, type, encoding}, null);
      } else if (privateKey instanceof RSAPrivateKey) {
         // convert the generic key found into a ZalmerixRsaPrivateKey
         privateKey = (ZalmerixRsaPrivateKey)(new CertRsaKeyFactory()).decodePrivateKey(privateKey.getEncoded(), null);

         // call ourself to get the initialization done
         initSign(privateKey, random);
      } else {
         throw new InvalidKeyException(Resources.getMessage("97"));
      }
   }

   /**
    * Initializes verification with publickey.
    *
    */
   public void initVerify (PublicKey publicKey) throws InvalidKeyException
   {
      buffer = null;
      // make sure the passed in key is the correct type
      if (publicKey instanceof ZalmerixRSAPublicKey) {
         ZalmerixRSAPublicKey key = (ZalmerixRSAPublicKey)publicKey;

         // default encoding
         String type = "EMSA-PKCS1-v1_5-Encode";
         Object[] encoding = null;

         if (algorithm.indexOf("SHA") >= 0) {
            encoding = new Object[] {"SHA-1", "MGF1",};
         } else if (algorithm.indexOf("MD5") >= 0 || algorithm.indexOf("MD-5") >= 0) {
            encoding = new Object[] {"MD5", "MGF1",};
         } else if (algorithm.indexOf("MD2") >= 0 || algorithm.indexOf("MD-2") >= 0) {
            encoding = new Object[] {"MD2", "MGF1",};
         } else if (algorithm.equals("RSA")) {
            // calculate the keysize required and then build the encoding object
            keySize = (key.getKey().n().bitLength() + 7) / 8;
            // For a 2048-bit n, keySize = 256 and the encoding is given 255.
            encoding = new Object[] {"NoHash", new Object[] {"NoHash", new Integer(keySize - 1)}};
            type = "RawRSA";
            raw = true;
         }

         com.zalmerix.ecc.rsa.RSAPublicKey rsaKey = key.getKey();
         transform.init(2, new Object[] {rsaKey, type, encoding}, null);
      } else if (publicKey instanceof RSAPublicKey) {
         // call ourself to get the initialization done
         RSAPublicKey rsaPublicKey = (RSAPublicKey)publicKey;
         // Any RSAPublicKey is rebuilt from its modulus and exponent, then handled by the branch
         // above.
         ZalmerixRSAPublicKey zalmerixKey = new ZalmerixRSAPublicKey(rsaPublicKey.getModulus(), rsaPublicKey.getPublicExponent());
         initVerify(zalmerixKey);
      } else {
         throw new InvalidKeyException(Resources.getMessage("97"));
      }
   }

   /**
    * Signs the data loaded into eccpresso.
    *
    * @exception SignatureException if there is an error signing the data
    */
   public byte[] sign() throws SignatureException
   {
      if (raw) {
         // Builds a block of keySize - 1 bytes: 01, FF padding, 00, data. With keySize 256 and 35
         // data bytes, the zero sits at 219 and the data at 220..254. The data must be at most
         // keySize - 3 bytes long, or the 01 gets overwritten.
         byte[] input = new byte[keySize - 1];

         input[0] = (byte)1;
         for (int i = 1; i < keySize - 1; ++i) input[i] = (byte)0xFF;
         input[keySize - buffer.length - 2] = 0;

         System.arraycopy(buffer, 0, input, keySize - buffer.length - 1, buffer.length);
         // Cleared so the next message starts with an empty buffer.
         buffer = null;

         return transform.transform(input, 0, input.length, true);
      } else {
         // The data went into the transform during update; this call only finishes it.
         return transform.transform(null, 0, 0, true);
      }
   }

   /**
    * Gets the ECCpresso RSA signature as a string.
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
      if (raw) {
         if (buffer == null) {
            // In raw mode the data is collected, and the padded block is built only at sign or
            // verify.
            buffer = new byte[len];
            System.arraycopy(data, off, buffer, 0, len);
         } else {
            byte[] temp = new byte[buffer.length + len];
            System.arraycopy(buffer, 0, temp, 0, buffer.length);
            System.arraycopy(data, off, temp, buffer.length, len);
            buffer = temp;
         }
      } else {
         // no output buffer is needed while updating
         transform.transform(data, off, len, null, 0, false);
      }
   }

   /**
    * Verifies the data loaded into eccpresso.
    *
    * @exception SignatureException if the verifying is not initialized or there is an error verifying
    */
   public boolean verify (byte[] encrypted) throws SignatureException
   {
      if (raw) {
         byte[] input = new byte[keySize - 1];

         input[0] = (byte)1;
         for (int i = 1; i < keySize - 1; ++i) input[i] = (byte)0xFF;
         input[keySize - buffer.length - 2] = 0;

         System.arraycopy(buffer, 0, input, keySize - buffer.length - 1, buffer.length);
         buffer = null;

         // Builds the same padded block as sign, feeds it to the transform, and then checks the
         // signature against it.
         transform.transform(input, 0, input.length, null, 0, true);
         return transform.verify(encrypted, 0, encrypted.length);
      } else {
         transform.transform(null, 0, 0, true);
         return transform.verify(encrypted, 0, encrypted.length);
      }
   }
}
