import game.BonkGame;

/**
 * Drives Bonk's Return the way a player does: picked from the launcher's menu, keys through the
 * canvas's own keyPressed and keyReleased, waiting for the game loop to take each one in.
 */
final class Bonk {

    static Menu menu;
    static BonkGame game;

    /** Starts the suite and picks the game, up to its main menu with the sound left off. */
    static BonkGame start() throws Exception {
        menu = MenuTest.startMenu();
        return pick();
    }

    /** Starts the game as start does, then switches the hints off in the options, so that none stops the play. */
    static BonkGame startWithoutHints() throws Exception {
        start();
        choose(4);
        awaitScreen(5);
        key(53);
        key(-7);
        awaitScreen(4);
        return game;
    }

    /**
     * Picks the game (entry 0) on the launcher's menu: two logos, the intro, the title, then the sound
     * question, answered with no.
     */
    static BonkGame pick() throws Exception {
        while (!Emulator.field(menu, "selected").equals(new Integer(0))) {
            menu.keyPressed(54);
        }
        menu.keyPressed(53);
        Emulator.await("the game's canvas", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof BonkGame;
            }
        });
        game = (BonkGame) Emulator.current();
        awaitScreen(1);
        awaitScreen(2);
        awaitScreen(25);
        awaitScreen(3);
        awaitScreen(101);
        key(-7);
        awaitScreen(4);
        return game;
    }

    static void awaitScreen(final int screen) throws Exception {
        Emulator.await("screen " + screen, new Emulator.Condition() {
            public boolean holds() {
                return BonkGame.currentScreen == screen && BonkGame.nextScreen == screen && BonkGame.screenReady;
            }
        });
    }

    /**
     * A key pressed and released once the game has taken it in, as on the menus. A soft key is not
     * released: keyReleased puts its code in lastKeyCode for a moment, which the loop can take for
     * a second press, and a soft key's release changes nothing else.
     */
    static void key(final int code) throws Exception {
        game.keyPressed(code);
        Emulator.await("key " + code, new Emulator.Condition() {
            public boolean holds() throws Exception {
                return code < 0 ? Emulator.field(BonkGame.class, "lastKeyCode").equals(new Integer(0))
                        : Emulator.field(BonkGame.class, "pressedKeys").equals(new Integer(0));
            }
        });
        if (code > 0) {
            game.keyReleased(code);
        }
    }

    /** Moves the cursor of a menu screen to the row and picks it. */
    static void choose(int row) throws Exception {
        while (((Integer) Emulator.field(BonkGame.class, "menuIndex")).intValue() != row) {
            key(56);
        }
        key(53);
    }

    /** Main menu, Play, and then new game (row 0, or 1 after a save) or continue (row 0). */
    static void play(int row) throws Exception {
        choose(0);
        awaitScreen(14);
        choose(row);
    }

    /**
     * From the main menu: a new game (asked to confirm when a save goes past stage 1-1), through
     * the story's three pages into level 1-1.
     */
    static void newGame() throws Exception {
        play(BonkGame.canContinue ? 1 : 0);
        if (BonkGame.canContinue) {
            awaitScreen(9);
            key(-6);
        }
        awaitScreen(27);
        for (int page = 0; page < 3; page++) {
            key(53);
        }
        awaitScreen(7);
    }

    /** Pauses the level and leaves it for the main menu. */
    static void leave() throws Exception {
        awaitScreen(BonkGame.nextScreen);
        key(-7);
        awaitScreen(18);
        key(-7);
        key(-6);
        awaitScreen(4);
    }

    /** Waits for the game loop to run the given number of frames (fewer than 200). */
    static void frames(final int count) throws Exception {
        final int start = ((Integer) Emulator.field(BonkGame.class, "frameCount")).intValue();
        Emulator.await(count + " frames", new Emulator.Condition() {
            public boolean holds() throws Exception {
                return (((Integer) Emulator.field(BonkGame.class, "frameCount")).intValue() - start & 255) >= count;
            }
        });
    }

    /** Reads a record of the game's store "a_bk24" the way the game does. */
    static byte[] record(int index) {
        return new game.ResourceLoader().loadRecord(index);
    }
}
