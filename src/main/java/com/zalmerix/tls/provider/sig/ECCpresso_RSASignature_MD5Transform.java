package com.zalmerix.tls.provider.sig;

/**
 * ECCpresso rsa signature with MD5 hashing of a message.
 */
public final class ECCpresso_RSASignature_MD5Transform extends DigestTransform
{
   public ECCpresso_RSASignature_MD5Transform()
   {
      // Scheme name passed to the digest lookup in DigestTransform.
      super ("MD5");
   }
}
