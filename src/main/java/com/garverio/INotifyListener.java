/*
 * Receives each notification frame that the hearing aid sends without being asked.
 */
package com.garverio;

public interface INotifyListener {
    void onNotify(byte[] data);
}
