/*
 * Names the two output routes, speaker or earpiece, that the plugin can select.
 */
package com.selbenex;

enum AudioRoute {
  SPEAKER, EARPIECE
}
