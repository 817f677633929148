package com.melvizo.comm.event;

import java.util.EventListener;

/**
 * Listener that is registered on a {@link com.melvizo.comm.Communicator}.
 */
public interface CommListener extends EventListener {
}
