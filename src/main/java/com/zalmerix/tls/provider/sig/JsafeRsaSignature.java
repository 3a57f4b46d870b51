package com.zalmerix.tls.provider.sig;

import COM.rsa.jsafe.JSAFE_InvalidParameterException;
import COM.rsa.jsafe.JSAFE_Object;
import COM.rsa.jsafe.JSAFE_Signature;
import COM.rsa.jsafe.JSAFE_UnimplementedException;

import com.zalmerix.tls.provider.SignatureAdapter;
import com.zalmerix.tls.provider.keyfactory.RsaKeyFactory;
import com.zalmerix.tls.provider.key.JsafeRSAPublicKey;
import com.zalmerix.tls.provider.key.JsafeRsaPrivateKey;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;

/**
 * <p>Jsafe RSA signature with MD5/MD2/SHA1 hashing of a message.</p> <p>This class required that the Jsafe
 * Signature provider is installed to work properly.</p>
 */
public final class JsafeRsaSignature extends SignatureAdapter implements Cloneable
{
   /** Jsafe RSA signature that will be used by this signature. */
   private JSAFE_Signature signature2;

   /** Digest used when verifying: 0 none, 1 MD5, 2 SHA1, 3 MD2. */
   private int digestType = 0;

   /** True if signing and false if verifying */
   private boolean signing;

   /**
    * Default constructor.
    */
   public JsafeRsaSignature()
   {
      // make sure that the "Java" Jsafe provider is installed before we try
      // to create any Signatures with it
      try
      {
         // The result is discarded. The call only makes the "Java" provider look itself up, and
         // failures are ignored, so construction never fails here.
         JSAFE_Signature.getInstance("NoDigest/RSA/PKCS1Block01Pad", "Java");
      }
      catch (JSAFE_UnimplementedException ex){}
      catch (JSAFE_InvalidParameterException ex){}
   }

   /**
    * Constructor takes an algorithm name that selects the digest used when verifying.
    */
   public JsafeRsaSignature(String algorithm)
   {
      // make sure that the "Java" Jsafe provider is installed before we try
      // to create any Signatures with it
      try
      {
         JSAFE_Signature.getInstance("NoDigest/RSA/PKCS1Block01Pad", "Java");
      }
      catch (JSAFE_UnimplementedException ex){}
      catch (JSAFE_InvalidParameterException ex){}

      // Checked in this order, so a name containing both MD5 and SHA selects MD5. Unmatched names
      // keep 0, which is NoDigest.
      if (algorithm.indexOf("MD5") >= 0)
         digestType = 1;
      else if (algorithm.indexOf("SHA") >= 0)
         digestType = 2;
      else if (algorithm.indexOf("MD2") >= 0)
         digestType = 3;

      // default to signing mode
      signing = true;
    }

   /**
    * Private constructor used for cloning only.
    */
   private JsafeRsaSignature(JSAFE_Signature sig, boolean signing)
   {
      // Skips the provider lookup. clone sets digestType right after this.
      this.signature2 = sig;
      this.signing = signing;
   }

   /**
    * Returns a copy of this JsafeRsaSignature object.  Overrides the clone method of Object.
    */
   public Object clone() throws CloneNotSupportedException
   {
      // Clones the JSAFE object so the copy and the original do not share a digest state.
      JsafeRsaSignature copy = new JsafeRsaSignature((JSAFE_Signature) ((JSAFE_Object) signature2).clone(), signing);
      copy.digestType = digestType;
      return copy;
   }

   /**
    * Initializes signing with privatekey.
    *
    * @exception InvalidKeyException if the key cannot be used for signing
    */
   public void initSign (PrivateKey privateKey, SecureRandom random) throws InvalidKeyException
   {
      try
      {
         // make sure the passed in key is the correct type
         JsafeRsaPrivateKey key;
         if (privateKey instanceof JsafeRsaPrivateKey)
            key = (JsafeRsaPrivateKey) privateKey;
         else
         {
            // Any other key must be an RSAPrivateKey. It is re-decoded from its encoding, and a
            // wrong type surfaces as InvalidKeyException through the catch.
            key = (JsafeRsaPrivateKey) (new RsaKeyFactory()).decodePrivateKey(
               ((RSAPrivateKey) privateKey).getEncoded(),
               null);
         }

         // A new JSAFE_Signature on each init drops any data from earlier use.
         signature2 = JSAFE_Signature.getInstance(getTransformation(), "Java");
         signature2.signInit(key.getJsafeKey(), random);
         signing = true;
      }
      catch (Exception ex)
      {
         throw new InvalidKeyException(ex.getMessage());
      }
   }

   /**
    * Initializes verification with publickey.
    *
    * @exception InvalidKeyException if the key cannot be used for verifying
    */
   public void initVerify (PublicKey publicKey) throws InvalidKeyException
   {
      try
      {
         // Only JsafeRSAPublicKey is accepted. Unlike initSign there is no conversion, so other
         // types fail the cast and surface as InvalidKeyException.
         JsafeRSAPublicKey key = (JsafeRSAPublicKey) publicKey;
         signature2 = JSAFE_Signature.getInstance(getTransformation(), "Java");
         signature2.verifyInit(key.getJsafeKey(), null);
         signing = false;
      }
      catch (Exception ex)
      {
         throw new InvalidKeyException(ex.getMessage());
      }
   }

   /**
    * Maps digestType to a JSAFE transformation; 0 or any unknown value gives NoDigest.
    */
   private String getTransformation()
   {
      switch (digestType)
      {
      case 1 :
         return "MD5/RSA/PKCS1Block01Pad";
      case 2 :
         return "SHA1/RSA/PKCS1Block01Pad";
      case 3 :
         return "MD2/RSA/PKCS1Block01Pad";
      default :
         return "NoDigest/RSA/PKCS1Block01Pad";
      }
   }

   /**
    * Signs the data loaded into jsafe.
    *
    * @exception SignatureException if there is an error signing the data
    */
   public byte[] sign() throws SignatureException
   {
      try
      {
         return signature2.signFinal();
      }
      catch (Exception ex)
      {
         throw new SignatureException(ex.getMessage());
      }
   }

   /**
    * Gets the jsafe RSA signature as a string.
    *
    * @return a string representation of the JsafeSignatureSpi
    */
   public String toString()
   {
      return "";
   }

   /**
    * Updates the signing of the data loaded into jsafe.
    *
    * @exception SignatureException if the signing is not initialized or there is an error signing
    */
   public void update (byte input) throws SignatureException
   {
      update(new byte[] {input});
   }

   /**
    * Updates the signing of the data loaded into jsafe.
    *
    * @exception SignatureException if the signing is not initialized or there is an error signing
    */
   public void update (byte[] data) throws SignatureException
   {
      update(data, 0, data.length);
   }

   /**
    * Updates the signing of the data loaded into jsafe.
    *
    * @exception SignatureException if the signing is not initialized or there is an error signing
    */
   public void update (byte[] data, int off, int len) throws SignatureException
   {
      try
      {
         // The most recent initSign or initVerify decides where data goes.
         if (signing)
            signature2.signUpdate(data, off, len);
         else
            signature2.verifyUpdate(data, off, len);
      }
      catch (Exception ex)
      {
         throw new SignatureException(ex.getMessage());
      }
   }

   /**
    * Verifies the data loaded into jsafe.
    *
    * @exception SignatureException if the verifying is not initialized or there is an error verifying
    */
   public boolean verify (byte[] encrypted) throws SignatureException
   {
      try
      {
         return signature2.verifyFinal(encrypted, 0, encrypted.length);
      }
      catch (Exception ex)
      {
         throw new SignatureException(ex.getMessage());
      }
   }
}
