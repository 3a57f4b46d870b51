/*
 * Runs the server side of the handshake once a ClientHello arrives. It turns an SSLv2-format hello
 * into a regular one and negotiates the protocol version. It then either resumes a cached session
 * or picks a cipher suite and starts a new session. For a new session it sends ServerHello, the
 * certificate and key-exchange messages for the suite's exchange kind, an optional
 * CertificateRequest and HelloDone. All progress is shared through the owner context: the randoms,
 * version and session are stored there before the later steps read them back, and each path ends
 * by installing the owner's next state.
 */
package com.zalmerix.tls.handshake;

import static com.zalmerix.tls.session.VersionConstants.VERSION_SSL2;
import static com.zalmerix.tls.session.VersionConstants.VERSION_SSL3;
import static com.zalmerix.tls.session.VersionConstants.VERSION_TLS1;

import com.zalmerix.tls.CertificateStore;
import com.zalmerix.tls.TlsContext;
import com.zalmerix.tls.ciphersuite.CipherSuiteAlgorithms;
import com.zalmerix.tls.ciphersuite.CipherSuite;
import com.zalmerix.tls.ciphersuite.KeyExchange;
import com.zalmerix.tls.record.Encoding;
import com.zalmerix.tls.session.ProtocolVersion;
import com.zalmerix.tls.session.SessionId;
import com.zalmerix.tls.session.Session;
import com.zalmerix.tls.provider.CipherAdapter;
import com.zalmerix.tls.provider.DigestAdapter;
import com.zalmerix.tls.provider.KeyPairGenerator;
import com.zalmerix.tls.provider.SignatureAdapter;
import com.zalmerix.tls.provider.keyfactory.CertRsaKeyFactory;
import com.zalmerix.tls.provider.cipher.CryptoManagerRsaCipher;
import com.zalmerix.tls.provider.key.ZalmerixRsaPrivateKey;
import com.zalmerix.tls.provider.key.DHParams;
import com.zalmerix.security.cert.der.DistinguishedName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Vector;

import javax.security.cert.X509Certificate;

final class ServerKeyExchangeState extends HandshakeState implements CipherSuiteAlgorithms {

  ServerKeyExchangeState(HandshakeContext context) { super(context); }

  /**
   * Returns the client's version when the server's default can accept it, or downgrades a
   * fallback-capable TLS1 client to SSL3. For example, an SSL3 client against a TLS1 default with
   * fallback allowed gets SSL3, and a TLS1 client against a TLS-capable SSL3 default gets TLS1.
   * Every other pairing sends the protocol-version alert.
   */
  private ProtocolVersion negotiateAlgorithm(ClientHelloMessage message) throws IOException {
    ProtocolVersion pv = owner.getDefaultVersion();
    ProtocolVersion cpv = message.getVersion();

    if (cpv.equals(VERSION_SSL3) && (
        (pv.equals(VERSION_SSL3)) ||
        (pv.equals(VERSION_TLS1) && pv.isFallbackAllowed()) ||
        (pv.equals(VERSION_SSL2) && pv.isTlsCapable()))) {
      return cpv;
    }

    if (cpv.equals(VERSION_TLS1) && (
        (pv.equals(VERSION_TLS1)) ||
        (pv.equals(VERSION_SSL2) && pv.isTlsCapable()) ||
        (pv.equals(VERSION_SSL3) && pv.isTlsCapable()))) {
      return cpv;
    }

    // Reached only when the server default cannot serve TLS1 directly, so the server's SSL3 wins
    // over the client's TLS1.
    if (cpv.equals(VERSION_TLS1) && cpv.isFallbackAllowed() && pv.equals(VERSION_SSL3)) {
      return pv;
    }

    // fatal alert: protocol version
    owner.fatalAlert(2, 70);

    return null;
  }

  /**
   * Native ClientHello messages are cast and returned unchanged; SSLv2-format hellos are converted
   * first.
   */
  private ClientHelloMessage unwrapMessage(HandshakeMessage message) throws IOException {
    ClientHelloMessage ch = null;
    if (message instanceof Ssl2ClientHello) {
      ch = ((Ssl2ClientHello)message).toClientHello();
      // A converted hello that still reports SSL2 yields null rather than a usable message.
      if (ch.getVersion().equals(VERSION_SSL2)) {
        return null;
      }
    } else {
      ch = (ClientHelloMessage)message;
    }
    return ch;
  }

  /**
   * The exchange type picks which DH steps run: type 1 skips both the DSA certificate and the
   * signature, type 3 uses 512-bit parameters, and the other types use the default parameters.
   */
  private void sendDhKeyExchange(int type) throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    CertificateStore cs = owner.getCertificateStore();

    // exchange type 1 sends neither a certificate nor a signature
    PrivateKey signKey = null;
    if (type != 1) {
      X509Certificate[] certs = cs.getChain("DSA", 0);
      // The signing key is the private key matching the first (leaf) certificate of the DSA chain.
      signKey = cs.getPrivateKey(certs[0]);
      CertificateMessage msg = new CertificateMessage(certs);
      owner.sendMessage(msg);
    }

    DHParams keyParams = new DHParams();

    if (type == 3) {
      keyParams = new DHParams(512);
    }

    KeyPairGenerator kpg = KeyPairGenerator.getInstance("DiffieHellman");
    kpg.initialize(keyParams, TlsContext.getSecureRandom());
    KeyPair keyPair = kpg.generateKeyPair();

    PrivateKey dhKey = keyPair.getPrivate();
    byte[] publicKey = keyPair.getPublic().getEncoded();

    byte[] signature = new byte[0];
    if (type != 1) {
      // The signed data is the server random, then the client random, then the encoded DH public
      // key, so the peer must hash in the same order to verify.
      SignatureAdapter sa = SignatureAdapter.getInstance(signKey.getAlgorithm());
      sa.initSign(signKey, TlsContext.getSecureRandom());
      sa.update(owner.getServerRandom());
      sa.update(owner.getClientRandom());
      sa.update(publicKey);

      // The signature is wrapped by writeBytes16 before being placed in the message; for type 1
      // the empty array is sent as is.
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      Encoding.writeBytes16(sa.sign(), baos);
      signature = baos.toByteArray();
    }

    KeyExchangeMessage kem = new KeyExchangeMessage(publicKey, signature);
    owner.sendMessage(kem);
    // The DH private key is handed to the next state, which is installed only after the key
    // exchange has been sent.
    owner.setState(new ChangeCipherMessage(owner, dhKey));
  }

  /**
   * Sends only the ECDSA chain, with no key-exchange message, and passes the leaf's private key on
   * to the next state.
   */
  private void sendEcdsaCertificate() throws IOException {
    CertificateStore cs = owner.getCertificateStore();
    X509Certificate[] certs = cs.getChain("ECDSA", 0);
    PrivateKey privateKey = cs.getPrivateKey(certs[0]);
    CertificateMessage msg = new CertificateMessage(certs);
    owner.sendMessage(msg);
    owner.setState(new ChangeCipherMessage(owner, privateKey));
  }

  /**
   * The certificate chain is always sent; a key-exchange message follows only for types 7 and 8,
   * and only when the certificate's modulus exceeds that type's limit.
   */
  private void sendRsaKeyExchange(int type) throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    CertificateStore cs = owner.getCertificateStore();
    X509Certificate[] certs = cs.getChain("RSA", 0);
    PrivateKey privateKey = cs.getPrivateKey(certs[0]);
    CertificateMessage msg = new CertificateMessage(certs);
    owner.sendMessage(msg);

    // types 7 and 8 limit the RSA key to 512 and 1024 bits and send a temporary key if the certificate's is larger
    if (type == 7 || type == 8) {
      // Keeps the certificate's own key, because privateKey may be replaced below by a temporary
      // key while this one still signs the parameters.
      PrivateKey key = privateKey;
      RSAPublicKey publicKey = (RSAPublicKey) certs[0].getPublicKey();
      BigInteger ermKey = publicKey.getModulus();
      int keySize = ermKey.bitLength();

      KeyPair keyPair = null;

      // For example, a 2048-bit certificate with type 8 gets a 1024-bit temporary pair, and a
      // 1024-bit one with type 7 gets a 512-bit pair, but a 1024-bit certificate with type 8 gets
      // none and no key-exchange message.
      if (keySize > 1024 && type == 8) {
        keyPair = cs.getKeyPair(1024);
      } else if (keySize > 512 && type == 7) {
        keyPair = cs.getKeyPair(512);
      }

      if (keyPair != null) {
        privateKey = keyPair.getPrivate();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        publicKey = (RSAPublicKey) keyPair.getPublic();
        // The temporary public key is encoded as the unsigned modulus followed by the unsigned
        // public exponent, each written with writeBytes16.
        Encoding.writeBytes16(Encoding.toUnsignedBytes(publicKey.getModulus()), baos);
        Encoding.writeBytes16(Encoding.toUnsignedBytes(publicKey.getPublicExponent()), baos);
        byte[] eerKey = baos.toByteArray();

        byte[] clientRandom = owner.getServerRandom();
        byte[] serverRandom = owner.getClientRandom();

        byte[] encMasterSecret = null;

        CipherAdapter ca = CipherAdapter.getInstance("RSA/ECB/NoPadding");

        // This branch signs the MD5 and SHA-1 digests through SignatureAdapter and needs a
        // ZalmerixRsaPrivateKey, so any other key is re-decoded from its encoding through
        // CertRsaKeyFactory. Otherwise the digests are padded and encrypted with the raw RSA
        // cipher.
        if (ca instanceof CryptoManagerRsaCipher || key instanceof ZalmerixRsaPrivateKey) {
          ZalmerixRsaPrivateKey rsaKey = null;

          if (key instanceof ZalmerixRsaPrivateKey) {
            rsaKey = (ZalmerixRsaPrivateKey) key;
          } else {
            CertRsaKeyFactory ckf = new CertRsaKeyFactory();
            rsaKey = ((ZalmerixRsaPrivateKey)ckf.decodePrivateKey(key.getEncoded(), null));
          }

          DigestAdapter da = DigestAdapter.getInstance("MD5");
          da.updateBytes(clientRandom);
          da.updateBytes(serverRandom);
          da.updateBytes(eerKey);
          DigestAdapter da2 = DigestAdapter.getInstance("SHA-1");
          da2.updateBytes(clientRandom);
          da2.updateBytes(serverRandom);
          da2.updateBytes(eerKey);
          SignatureAdapter sa = SignatureAdapter.getInstance("RSA");
          sa.initSign(rsaKey, TlsContext.getSecureRandom());
          sa.update(da.computeDigest());
          sa.update(da2.computeDigest());
          encMasterSecret = sa.sign();
        } else {
          encMasterSecret = encryptPreMasterSecret(key, clientRandom, serverRandom, eerKey, ca);
        }

        // The result is wrapped by writeBytes16 before it goes into the ServerKeyExchange.
        ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
        Encoding.writeBytes16(encMasterSecret, baos2);
        encMasterSecret = baos2.toByteArray();
        ServerKeyExchange ckm = new ServerKeyExchange(eerKey, encMasterSecret);
        owner.sendMessage(ckm);
      }
    }

    // privateKey is the temporary key when one was generated, and otherwise the certificate's key.
    owner.setState(new ChangeCipherMessage(owner, privateKey));
  }

  /**
   * Only handshake type 1 does work. Type 0 is ignored, and any other type sends the
   * unexpected-message alert.
   */
  void process(HandshakeMessage message) throws IOException, NoSuchAlgorithmException, InvalidKeyException, SignatureException {
    switch(message.getType()) {
    case 0:
      break;

    // client hello
    case 1:
      ClientHelloMessage ch = unwrapMessage(message);

      byte[] clientRandom = ch.getRandom().getBytes();
      HandshakeRandom ran = new HandshakeRandom();
      byte[] serverRandom = ran.getBytes();

      owner.setServerRandom(clientRandom);
      owner.setClientRandom(serverRandom);

      // The version is stored on the owner before resumption is tried, because sendServerHello
      // reads it from there.
      ProtocolVersion negotiatedVersion = negotiateAlgorithm(ch);
      owner.setVersion(negotiatedVersion);
      // A true result means the handshake was fully handled here, either resumed or ended by an
      // alert.
      if (tryResumeSession(ch, negotiatedVersion, ran)) {
        return;
      }

      Session originalSession = owner.getSession();
      // A new session gets a random SessionId and copies only the session key and resumability
      // from the current session.
      Session newSession = new Session(originalSession.getSessionKey(),
                                       owner.getSessionCache(),
                                       new SessionId(com.zalmerix.tls.TlsContext.getSecureRandom()));
      // Selection must precede the ServerHello, since the suite id goes into that message.
      CipherSuite cs = selectCipherSuite(ch.getCipherSuites());

      newSession.setResumable(originalSession.isResumable());

      sendServerHello(newSession, cs, ran);

      int exchangeType = cs.getKind();
      owner.setCipherSuite(cs);

      // The new session is installed before the certificate and key-exchange messages are sent.
      owner.setSession(newSession);
      // types 1 to 4 are Diffie-Hellman, 5 is ECDSA, 6 to 8 are RSA
      if (exchangeType == 2 ||
          exchangeType == 3 ||
          exchangeType == 4 ||
          exchangeType == 1) {
        sendDhKeyExchange(exchangeType);
      } else if (exchangeType == 5) {
        sendEcdsaCertificate();
      } else if (exchangeType == 6 || exchangeType == 7 || exchangeType == 8) {
        sendRsaKeyExchange(exchangeType);
      }

      // The certificate types offered to the client come from the algorithms of the server's own
      // certificates.
      if (owner.isCertificateRequested()) {
        final Byte S_BYTE_RSAS = new Byte((byte)1);
        final Byte S_BYTE_DSA = new Byte((byte)2);
        final Byte S_BYTE_ECDSA = new Byte((byte)5);

        X509Certificate[] certs = owner.getCertificateStore().getCertificates();
        Vector types = new Vector();
        Vector dns = new Vector();
        // Each type byte is added once, in the order first seen. Any algorithm name containing
        // "EC" counts as ECDSA, and a certificate matching no branch adds no type. Every
        // certificate's subject name is added, even repeats.
        for(int i = 0; i < certs.length; i++) {
          String alg = certs[i].getPublicKey().getAlgorithm();
          if (alg.equals("RSA") && !types.contains(S_BYTE_RSAS)) {
            types.addElement(S_BYTE_RSAS);
          } else if (alg.equals("DSA") && !types.contains(S_BYTE_DSA)) {
            types.addElement(S_BYTE_DSA);
          } else if (alg.indexOf("EC") >= 0 && !types.contains(S_BYTE_ECDSA)) {
            types.addElement(S_BYTE_ECDSA);
          }
          dns.addElement(certs[i].getSubjectDN());
        }

        DistinguishedName [] dnArray = new DistinguishedName[dns.size()];
        dns.copyInto(dnArray);
        byte [] typeArray = new byte[types.size()];
        for(int i = 0; i < types.size(); i++) {
          typeArray[i] = ((Byte) types.elementAt(i)).byteValue();
        }
        CertificateRequestMessage crm = new CertificateRequestMessage(dnArray, typeArray);
        owner.sendMessage(crm);
      }
      // HelloDone is sent on every new-session path, after the optional CertificateRequest.
      owner.sendMessage(new HelloDoneMessage());
      return;

    default:
      // fatal alert: unexpected message
      owner.fatalAlert(2, 10);
    }
  }

  /**
   * Hashes the client random, the server random and the encoded parameters, in that order, with
   * the named digest.
   */
  private byte[] computeVerifyHash(String algorithm,
                                   byte[] clientRandom,
                                   byte[] serverRandom,
                                   byte[] encodedParams) throws NoSuchAlgorithmException {
    DigestAdapter da = DigestAdapter.getInstance(algorithm);
    da.updateBytes(clientRandom);
    da.updateBytes(serverRandom);
    da.updateBytes(encodedParams);
    return da.computeDigest();
  }

  /**
   * The server's preference order wins. For example, server suites [A, B] against client suites
   * [B, A] pick A. A server suite qualifies only if the store has a chain for its key-exchange
   * name or the exchange is Anonymous. No match throws NoSuchAlgorithmException.
   */
  private CipherSuite selectCipherSuite(CipherSuite[] cipherSuites) throws NoSuchAlgorithmException {
    CipherSuite[] suites = owner.getOfferedCipherSuites();
    CertificateStore cs = owner.getCertificateStore();
    for(int j = 0; j < suites.length; j++) {
      if (cs.getChain(suites[j].getKeyExchange(), 0) != null || suites[j].getKeyExchange().equals("Anonymous")) {
        for(int i = 0; i < cipherSuites.length; i++) {
          if (suites[j].equals(cipherSuites[i])) {
            return suites[j];
          }
        }
      }
    }
    throw new NoSuchAlgorithmException();
  }

  /**
   * Returns false so the caller runs a full handshake when the session id is not cached, when the
   * cached suite is no longer offered or when the cached version differs from the negotiated one.
   */
  private boolean tryResumeSession(ClientHelloMessage ch, ProtocolVersion pv, HandshakeRandom ran) throws IOException {
    CipherSuite suite = null;
    Session session = (Session) owner.getSessionCache().getSession(ch.getSessionId());

    if (session != null) {
      suite = session.getSecurityParams().getCipherSuite();
      CipherSuite[] suites = owner.getOfferedCipherSuites();
      boolean found = false;
      for(int j = 0; j < suites.length; j++) {
        if (suites[j].equals(suite)) {
          found = true;
        }
      }

      boolean rightVersion = false;
      if (session.getSecurityParams().getProtocolVersion().equals(pv)) {
        rightVersion = true;
      }

      if (!found || !rightVersion) {
        return false;
      }

      // When client certificates are requested, the stored peer chain is verified again against
      // the suite name. A failure sends the bad-certificate alert and still returns true, so no
      // full handshake follows.
      if (owner.isCertificateRequested()) {
        CertificateStore cs = owner.getCertificateStore();
        if (!cs.verifyChain(session.getPeerCertificates(),
                            suite.getName())) {
          // fatal alert: bad certificate
          owner.fatalAlert(2, 42);
          return true;
        }
      }

      KeyExchange p = session.getSecurityParams();
      owner.setSession(session);
      owner.setVersion(p.getProtocolVersion());

      sendServerHello(session, suite, ran);
      // resetState runs between sending ServerHello and computing the Finished message, which is
      // computed with false.
      owner.resetState();

      FinishedMessage fm = new FinishedMessage(owner.computeFinished(false));
      owner.sendMessage(fm);
      owner.setState(new HandshakeFinishState(owner));
      return true;
    }
    return false;
  }

  /**
   * Sends the session's own id, so a resumed session echoes the cached id and a new one carries
   * its fresh id.
   */
  private void sendServerHello(Session session, CipherSuite suite, HandshakeRandom ran) throws IOException {
    ServerHelloMessage sm = new ServerHelloMessage(session.getSessionId(),
                                           suite.getId(),
                                           ran,
                                           owner.getVersion());
    owner.sendMessage(sm);
  }

  private byte[] encryptPreMasterSecret(PrivateKey key, byte[] clientRandom, byte[] serverRandom, byte[] eerKey, CipherAdapter ca) throws NoSuchAlgorithmException, InvalidKeyException {
    byte[] hash1 = computeVerifyHash("MD5", clientRandom, serverRandom, eerKey);
    byte[] hash2 = computeVerifyHash("SHA", clientRandom, serverRandom, eerKey);

    // The MD5 digest comes first, then the "SHA" digest; with 16-byte and 20-byte outputs the
    // buffer holds 36 bytes.
    byte[] hash = new byte[hash1.length + hash2.length];
    System.arraycopy(hash1, 0, hash, 0, hash1.length);
    System.arraycopy(hash2, 0, hash, hash1.length, hash2.length);

    RSAPrivateKey rsaKey = (RSAPrivateKey) key;

    // Rounds the modulus length up to whole bytes. For example, a 1023-bit modulus gives (1023 +
    // 7) / 8 = 128.
    int size = (rsaKey.getModulus().bitLength() + 7) / 8;

    // owner.padBlock extends the hash to the modulus length, because the cipher is
    // "RSA/ECB/NoPadding" and adds no padding itself.
    byte[] padBytes = owner.padBlock(size, hash);
    // mode 1: encrypt
    ca.init(1, key, TlsContext.getSecureRandom());

    return ca.doFinal(padBytes, 0, padBytes.length);
  }
  
}
