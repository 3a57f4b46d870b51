package com.zalmerix.tls.event;

import com.zalmerix.tls.TlsConnection;

import java.util.EventObject;

public final class SessionEvent extends EventObject
{

  /** The session that sent the event. */
  private TlsConnection session;


  /**
   * The session is stored both as the event source and in its own typed field.
   */
  public SessionEvent(TlsConnection s)
  {
    super(s);
    session = s;
  }

  /**
   * Get the session that sent the event.
   *
   * @return session
   */
  public TlsConnection getSession() {
    return session;
  }

}
