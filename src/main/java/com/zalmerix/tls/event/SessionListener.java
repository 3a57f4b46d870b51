/*
 * Callback contract for objects notified with a SessionEvent.
 */
package com.zalmerix.tls.event;

import java.util.EventListener;

public interface SessionListener extends EventListener
{

  public void onSessionEvent(SessionEvent e);

}
