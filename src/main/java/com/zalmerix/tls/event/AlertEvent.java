/*
 * Carries one alert between a TLS connection and its listeners: the connection is the event
 * source, the code is an alert description number, and the outgoing flag sets the starting handled
 * state. Listeners may change that state through setHandled, and toString turns direction, handled
 * state and code into text built from localized messages.
 */
package com.zalmerix.tls.event;

import com.zalmerix.locale.Resources;
import com.zalmerix.tls.TlsConnection;

import java.util.EventObject;

/**
 * Event for notification when an alert message is sent or received.
 *
 */

public final class AlertEvent extends EventObject {

  /**
   * Values compared against code in toString; they follow the TLS alert description numbering, so
   * a code read from the wire can be matched directly.
   */
  public final static int CLOSE_NOTIFY = 0,
                          UNEXPECTED_MESSAGE = 10,
                          BAD_RECORD_MAC = 20,
                          DECRYPTION_FAILED = 21,
                          RECORD_OVERFLOW = 22,
                          DECOMPRESSION_FAILURE = 30,
                          HANDSHAKE_FAILURE = 40,
                          NO_CERTIFICATE = 41,
                          BAD_CERTIFICATE = 42,
                          UNSUPPORTED_CERTIFICATE = 43,
                          CERTIFICATE_REVOKED = 44,
                          CERTIFICATE_EXPIRED = 45,
                          CERTIFICATE_UNKNOWN = 46,
                          ILLEGAL_PARAMETER = 47,
                          UNKNOWN_CA = 48,
                          ACCESS_DENIED = 49,
                          DECODE_ERROR = 50,
                          DECRYPT_ERROR = 51,
                          EXPORT_RESTRICTION = 60,
                          PROTOCOL_VERSION = 70,
                          INSUFFICIENT_SECURITY = 71,
                          INTERNAL_ERROR = 80,
                          USER_CANCELED = 90,
                          NO_RENEGOTIATION = 100;

  private boolean outgoing;
  private int code;
  /**
   * This initializer is always overwritten by the constructor, so the starting value depends only
   * on outgoing.
   */
  private boolean handled = false;

  // incoming alerts start out as handled, outgoing ones do not
  public AlertEvent(TlsConnection source, boolean outgoing, int code) {
    super(source);
    this.outgoing = outgoing;
    this.code = code;
    // For example, new AlertEvent(conn, true, 40) starts with handled false and stays so until a
    // listener calls setHandled(true); with outgoing false it starts true.
    handled = !outgoing;
  }

  public TlsConnection getSession() {
    // The cast cannot fail because the only constructor takes a TlsConnection as the source that
    // EventObject stores.
    return (TlsConnection)source;
  }

  public int getCode(){
    return code;
  }

  public boolean isOutgoing(){
    return outgoing;
  }

  public boolean isHandled(){
    return handled;
  }

  /**
   * Overwrites the state chosen by the constructor without checking direction, so an incoming
   * alert can also be marked unhandled.
   */
  public void setHandled(boolean handled){
    this.handled = handled;
  }

  public String toString()
  {
      StringBuffer alertDescriptionBuffer = new StringBuffer();

    // Direction text comes first and is picked only by outgoing.
    if (outgoing)
        alertDescriptionBuffer.append(Resources.getMessage("48"));
    else
        alertDescriptionBuffer.append(Resources.getMessage("144"));

    // Handled events get an extra localized text here; unhandled ones get only a colon before the
    // description.
    if (handled)
        alertDescriptionBuffer.append(Resources.getMessage("50"));
    else {
        alertDescriptionBuffer.append(":");
    }

    // Each listed constant maps to its own message key; codes without a case, such as
    // CERTIFICATE_UNKNOWN (46) or any value outside the list, take the default message.
    switch (code)
    {
      case CLOSE_NOTIFY:
          alertDescriptionBuffer.append(Resources.getMessage("25"));
          break;
      case UNEXPECTED_MESSAGE:
          alertDescriptionBuffer.append(Resources.getMessage("137"));
          break;
      case BAD_RECORD_MAC:
          alertDescriptionBuffer.append(Resources.getMessage("9"));
          break;
      case DECRYPTION_FAILED:
          alertDescriptionBuffer.append(Resources.getMessage("36"));
          break;
      case RECORD_OVERFLOW:
          alertDescriptionBuffer.append(Resources.getMessage("106"));
          break;
      case DECOMPRESSION_FAILURE:
          alertDescriptionBuffer.append(Resources.getMessage("35"));
          break;
      case HANDSHAKE_FAILURE:
          alertDescriptionBuffer.append(Resources.getMessage("49"));
          break;
      case NO_CERTIFICATE:
          alertDescriptionBuffer.append(Resources.getMessage("73"));
          break;
      case BAD_CERTIFICATE:
          alertDescriptionBuffer.append(Resources.getMessage("3"));
          break;
      case UNSUPPORTED_CERTIFICATE:
          alertDescriptionBuffer.append(Resources.getMessage("135"));
          break;
      case CERTIFICATE_REVOKED:
          alertDescriptionBuffer.append(Resources.getMessage("31"));
          break;
      case CERTIFICATE_EXPIRED:
          alertDescriptionBuffer.append(Resources.getMessage("28"));
          break;
      case ILLEGAL_PARAMETER:
          alertDescriptionBuffer.append(Resources.getMessage("52"));
          break;
      case UNKNOWN_CA:
          alertDescriptionBuffer.append(Resources.getMessage("127"));
          break;
      case ACCESS_DENIED:
          alertDescriptionBuffer.append(Resources.getMessage("0"));
          break;
      case DECODE_ERROR:
          alertDescriptionBuffer.append(Resources.getMessage("34"));
          break;
      case DECRYPT_ERROR:
          alertDescriptionBuffer.append(Resources.getMessage("37"));
          break;
      case EXPORT_RESTRICTION:
          alertDescriptionBuffer.append(Resources.getMessage("46"));
          break;
      case PROTOCOL_VERSION:
          alertDescriptionBuffer.append(Resources.getMessage("102"));
          break;
      case INSUFFICIENT_SECURITY:
          alertDescriptionBuffer.append(Resources.getMessage("57"));
          break;
      case INTERNAL_ERROR:
          alertDescriptionBuffer.append(Resources.getMessage("59"));
          break;
      case USER_CANCELED:
          alertDescriptionBuffer.append(Resources.getMessage("138"));
          break;
      case NO_RENEGOTIATION:
          alertDescriptionBuffer.append(Resources.getMessage("77"));
          break;
      default:
          alertDescriptionBuffer.append(Resources.getMessage("128"));
          break;
     }
     // The exact wording depends on the messages that Resources loads.
     return alertDescriptionBuffer.toString();
  }



};
