/*
 * Told by the SPP link when it comes up and when it is lost.
 */
package com.garverio;

public interface ISPPConnect {
    void connected();

    void disConnected();
}
