/*
 * Tracks the Bluetooth SCO link as requested, connecting, connected or disconnected.
 */
package com.selbenex;

enum ScoState {
  DISCONNECTED, CONNECTING, CONNECTED, START;
}
