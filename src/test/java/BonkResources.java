import java.io.PrintStream;
import java.util.Vector;

import game.BonkGame;

/**
 * Drives game.BonkGame the way a user does, for the tests of the game's resources: start it from
 * the launcher, wait for its screens, press keys through its own keyPressed.
 */
final class BonkResources {

    /**
     * What was thrown since start() and not caught, or caught only by the emulator, which prints
     * what a paint throws.
     */
    static final Vector thrown = new Vector();

    static BonkGame game;

    /** Starts the suite and picks the game. */
    static BonkGame start() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                thrown.addElement(e);
            }
        });
        System.setErr(new PrintStream(System.err, true) {
            public void println(Object x) {
                if (x instanceof Throwable) {
                    thrown.addElement(x);
                }
                super.println(x);
            }
        });
        return pick(MenuTest.startMenu());
    }

    /** Picks the game (row 0) on the launcher's menu. */
    static BonkGame pick(Menu menu) throws Exception {
        menu.keyPressed(53);
        Emulator.await("the game's canvas", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof BonkGame;
            }
        });
        game = (BonkGame) Emulator.current();
        return game;
    }

    /** Waits (up to 30 s) until screen n is live: switched to and taking keys. */
    static void screen(final int n) throws Exception {
        waitFor("screen " + n, new Emulator.Condition() {
            public boolean holds() {
                return BonkGame.currentScreen == n && BonkGame.nextScreen == n && BonkGame.screenReady;
            }
        });
    }

    static void waitFor(String what, Emulator.Condition condition) throws Exception {
        for (int i = 0; i < 600 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        if (!condition.holds()) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }

    /** Presses a key and leaves it to the game to take. */
    static void key(int code) {
        game.keyPressed(code);
    }

    /** Moves the cursor of a menu screen to row i (one press at a time) and confirms it. */
    static void choose(int i) throws Exception {
        while (menuIndex() != i) {
            final int was = menuIndex();
            key(56);
            waitFor("the cursor to move", new Emulator.Condition() {
                public boolean holds() throws Exception {
                    return menuIndex() != was;
                }
            });
        }
        key(53);
    }

    /** Confirms the main menu row whose text id is id. */
    static void chooseMenu(int id) throws Exception {
        int[] ids = (int[]) Emulator.field(BonkGame.class, "menuIds");
        for (int i = 0; i < ids.length; i++) {
            if (ids[i] == id) {
                choose(i);
                return;
            }
        }
        throw new AssertionError("no menu row " + id);
    }

    static int menuIndex() throws Exception {
        return ((Integer) Emulator.field(BonkGame.class, "menuIndex")).intValue();
    }

    /** From the start to the main menu (no sound), with the hints turned off in options. */
    static void toMenuWithoutHints() throws Exception {
        screen(101);
        key(-7);
        screen(4);
        chooseMenu(3);
        screen(5);
        choose(0);
        waitFor("hints off", new Emulator.Condition() {
            public boolean holds() {
                return !BonkGame.hintsEnabled;
            }
        });
        key(-7);
        screen(4);
    }

    /** Holds a direction key until the condition holds, then lets it go. */
    static void walk(int code, Emulator.Condition until) throws Exception {
        game.keyPressed(code);
        try {
            waitFor("the walk to end", until);
        } finally {
            game.keyReleased(code);
        }
    }

    static Emulator.Condition level(final int world, final int stage) {
        return new Emulator.Condition() {
            public boolean holds() {
                return BonkGame.worldId == world && BonkGame.stageId == stage && BonkGame.currentScreen == 7
                        && BonkGame.nextScreen == 7 && BonkGame.screenReady;
            }
        };
    }

    /** Turns the pages of a story with fire until its last one is read. */
    static void readStory(final BonkGame game) throws Exception {
        while (game.pendingPages > 0) {
            final int page = game.storyStep;
            key(53);
            waitFor("the next page", new Emulator.Condition() {
                public boolean holds() {
                    return game.storyStep != page;
                }
            });
        }
        key(53);
    }

    /** Starts the game with the hints off and begins a new game, up to its first stage. */
    static BonkGame newGame() throws Exception {
        start();
        toMenuWithoutHints();
        chooseMenu(18);
        screen(14);
        choose(0);
        screen(27);
        readStory(game);
        return game;
    }
}
