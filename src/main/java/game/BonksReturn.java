package game;

import wrapper.Wrapped;
import wrapper.WrapperMIDlet;

/**
 * The first startApp of each pick from the launcher builds the game and starts its loop. Later
 * calls, such as a resume after pauseApp, keep the existing game.
 */
public class BonksReturn implements Wrapped {
  private static BonksReturn instance = null;
  private static BonkGame game = null;

  public final void startApp () {
    if (instance != this) {
      instance = this;
      game = new BonkGame(this);
      game.startGameLoop();
    }
  }

  public final void pauseApp () {
  }

  public final void destroyApp (boolean unconditional) {
  }

  public static final void exitApp () {
    WrapperMIDlet.getInstance().handleNotifyDestroyed();
  }

  public final static boolean platformRequest (String url) {
    try {
      // Any exception from the platform request is swallowed and reported as false.
      WrapperMIDlet.getInstance().handlePlatformRequest(url);
      return true;
    } catch (Exception e) {
    }
    return false;
  }
}
