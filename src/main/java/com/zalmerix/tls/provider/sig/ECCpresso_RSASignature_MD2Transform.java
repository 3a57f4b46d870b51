package com.zalmerix.tls.provider.sig;

/**
 * ECCpresso rsa signature with MD2 hashing of a message.
 */
public final class ECCpresso_RSASignature_MD2Transform extends DigestTransform
{
   public ECCpresso_RSASignature_MD2Transform()
   {
      // Scheme name passed to the digest lookup in DigestTransform.
      super ("MD2");
   }
}
