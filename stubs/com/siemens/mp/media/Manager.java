/*
 * Stand-in for the Siemens phone's media API (com.siemens.mp.media), which no registry serves:
 * only the call the game makes, handed on to javax.microedition.media of the MIDP host.
 */
package com.siemens.mp.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.MediaException;

public final class Manager {

  private Manager() {
  }


  /**
   * Builds a player for the stream's content, such as "audio/midi", through the host's Manager.
   */
  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
    javax.microedition.media.Player player = javax.microedition.media.Manager.createPlayer(stream, type);
    if (player == null) {
      throw new MediaException("unsupported content type: " + type);
    }
    return new Player(player);
  }
}
