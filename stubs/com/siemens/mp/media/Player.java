/*
 * Stand-in for the Siemens phone's media API (com.siemens.mp.media), which no registry serves:
 * the members the game calls, each handed on to a javax.microedition.media.Player of the MIDP host.
 */
package com.siemens.mp.media;

import javax.microedition.media.MediaException;

public class Player {
  private final javax.microedition.media.Player player;


  Player(javax.microedition.media.Player player) {
    this.player = player;
  }


  public void start() throws MediaException {
    player.start();
  }


  public void stop() throws MediaException {
    player.stop();
  }


  public void deallocate() {
    player.deallocate();
  }


  public void close() {
    player.close();
  }


  /**
   * -1 loops forever.
   */
  public void setLoopCount(int count) {
    player.setLoopCount(count);
  }
}
