import app.game.GameCanvas;

/**
 * Nom driven as a player drives it: picked in the launcher's menu, then keys through the canvas's
 * own keyPressed, each waited for until the game loop has taken it.
 */
final class NomGame {

    static GameCanvas canvas;

    /** Picks Nom (index 1) in the launcher and waits for a new canvas. */
    static GameCanvas pick(Menu menu) throws Exception {
        while (!Emulator.field(menu, "selected").equals(new Integer(1))) {
            menu.keyPressed(54);
        }
        final Object before = canvas;
        menu.keyPressed(53);
        Emulator.await("Nom's canvas", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof GameCanvas && Emulator.current() != before;
            }
        });
        canvas = (GameCanvas) Emulator.current();
        return canvas;
    }

    /**
     * Starts the suite and Nom, takes the first language if several are offered, says no to sound
     * and passes the title: the main menu shows.
     */
    static GameCanvas toMenu() throws Exception {
        pick(MenuTest.startMenu());
        Emulator.await("the language list or the sound question", new Emulator.Condition() {
            public boolean holds() {
                return (GameCanvas.state == 101 || GameCanvas.state == 5) && GameCanvas.stateTicks > 2;
            }
        });
        if (GameCanvas.state == 101) {
            key(53);
        }
        awaitState(5);
        key(-7);
        awaitState(1);
        key(53);
        awaitState(2);
        return canvas;
    }

    /**
     * Opens the exit popup and answers yes: the game loop ends, so the last key is not waited for,
     * and the launcher shows.
     */
    static Menu exitToLauncher() throws Exception {
        key(-7);
        key(52);
        canvas.keyPressed(53);
        Emulator.await("the launcher", new Emulator.Condition() {
            public boolean holds() {
                return Emulator.current() instanceof Menu;
            }
        });
        return (Menu) Emulator.current();
    }

    /** Presses a key and waits until the loop has taken it and run one more frame. */
    static void key(int code) throws Exception {
        canvas.keyPressed(code);
        Emulator.await("key " + code + " to be taken", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.pendingKey == 0;
            }
        });
        final int frame = GameCanvas.frameTicks;
        Emulator.await("the next frame", new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.frameTicks > frame + 1;
            }
        });
    }

    /** Waits for the screen state, and until it takes keys (a key in its first tick is dropped). */
    static void awaitState(final int state) throws Exception {
        Emulator.await("screen state " + state, new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.state == state && GameCanvas.stateTicks > 2;
            }
        });
    }

    /** Waits for the state of play (drawState) and two frames of it. */
    static void awaitPlay(final int drawState) throws Exception {
        Emulator.await("play state " + drawState, new Emulator.Condition() {
            public boolean holds() {
                return GameCanvas.state == 3 && GameCanvas.drawState == drawState && canvas.animTick > 2;
            }
        });
    }
}
