package game;

public final class Trigger {
  public byte world;
  public byte kind;
  public byte stage;
  public int x; // world x position (16.16 fixed)
  public int y; // world y position (16.16 fixed)
  private Player2 player = null; // player reference

  public Trigger (Player2 player) {
    this.player = player;
  }

  // box test against the player; the extent depends on which side the trigger lies
  public final boolean overlapsPlayer () {
    int dx = x - player.xPos, distX = dx < 0 ? -dx : dx;
    int dy = y - player.yPos, distY = dy < 0 ? -dy : dy;
    // The extent is 16 px when the trigger lies left of or above the player, otherwise the
    // player's size, scaled to 16.16. Call only before detach.
    int reachX = (dx < 0 ? 16 : player.width) << 16;
    int reachY = (dy < 0 ? 16 : player.height) << 16;
    return distX < reachX && distY < reachY;
  }

  public final void detach () {
    player = null;
  }
}
