/*
 * Entry point of the MIDlet: the first startApp shows SplashCanvas, whose thread later calls
 * bootstrap. bootstrap checks free heap against the FreeMemory application property and either
 * shows a low-memory form or creates and shows the GameCanvas. The launching flag, set by
 * launchApplication and cleared by pauseApp, keeps resumeGame from resuming the game screen until
 * a pause has happened. Every method except startApp first compares a static guard with a
 * SplashCanvas.checksums entry and returns early, or returns null, when they differ.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public class TeamUpMidlet extends MIDlet implements CommandListener {
    /**
     * Set from the CHEAT_ENABLED property; true only when it equals "true".
     */
    public boolean cheatEnabled;
    /**
     * Parsed from the FreeMemory property at each check and shown on the error form.
     */
    public int requiredHeap;
    public boolean launching;
    public GameCanvas gameScreen;

    public long freeHeap;

    /* compared against SplashCanvas.checksums; a mismatch turns the method into a no-op */
    public static int guard8 = 59513;
    public static int guard9 = 28576;
    public static int guard10 = 41277;
    public static int guard11 = 33627;
    public static int guard12 = 6631;
    public static int guard13 = 9549;
    /**
     * Static, so once the splash has been created, later startApp calls resume instead of showing
     * it again.
     */
    public static int startCount = 0;

    public void commandAction(Command c, Displayable d) {
        if (guard13 != SplashCanvas.checksums[13]) return;
        if (c.getCommandType() == Command.EXIT)
            exitMIDlet();
    }

    public Display getDisplay() {
        // Returns null when the guard fails; exitMIDlet checks the same guard first, so its own
        // call only happens after that check has passed.
        if (guard12 != SplashCanvas.checksums[12]) return null;
        return Display.getDisplay(this);
    }

    public void exitMIDlet() {
        if (guard12 != SplashCanvas.checksums[12]) return;
        Display display = getDisplay();
        display.setCurrent(null);
        destroyApp(true);
        notifyDestroyed();
    }

    public void startApp() {
        if (startCount == 0) {
            SplashCanvas splashCanvas = new SplashCanvas(this);
            splashCanvas.start();
            startCount++;
        } else {
            // Later starts, such as after a pause, go to resumeGame.
            resumeGame();
        }
    }

    public void pauseApp() {
        if (guard9 != SplashCanvas.checksums[9]) return;
        if (launching)
            launching = false;
        if (gameScreen != null)
            gameScreen.pause();
    }

    public void destroyApp(boolean unconditional) {
        if (guard10 != SplashCanvas.checksums[10]) return;
        if (gameScreen != null) {
            // Called from exitMIDlet before notifyDestroyed, so game audio is released on exit.
            gameScreen.releaseAudio();
        }
    }

    public void showError() {
        if (guard10 != SplashCanvas.checksums[10]) return;
        Form errorScreen;

        errorScreen = new Form("Low Memory!");
        errorScreen.append("The Device is low on memory. Please free up space and try again.");
        errorScreen.append("currentHeap = " + freeHeap + " requiredHeap = " + requiredHeap);

        Command exit = new Command("Exit", Command.EXIT, 10);
        // The Exit command reaches commandAction, which calls exitMIDlet.
        errorScreen.addCommand(exit);
        errorScreen.setCommandListener(this);

        Display.getDisplay(this).setCurrent(errorScreen);
    }

    public void launchApplication() {
        if (guard13 != SplashCanvas.checksums[13]) return;
        gameScreen = new GameCanvas(this);
        // launching stays true until pauseApp clears it; while it is true resumeGame does not resume
        // the game screen.
        launching = true;

        getDisplay().setCurrent(gameScreen);
    }

    public void checkMemoryAndLaunch() {
        if (guard13 != SplashCanvas.checksums[13]) return;
        if (getAppProperty("CHEAT_ENABLED") != null) {
            cheatEnabled = getAppProperty("CHEAT_ENABLED").equals("true");
        } else {
            cheatEnabled = false;
        }
        freeHeap = Runtime.getRuntime().freeMemory();
        // A missing FreeMemory property makes parseInt throw NumberFormatException out of this
        // method.
        requiredHeap = Integer.parseInt(getAppProperty("FreeMemory"));
        // One retry after 500 ms, re-reading both values, before giving up with the error form.
        if (freeHeap < requiredHeap) {
            try {
                Thread.sleep(500);
            } catch (Exception ex) {
// ignore exception
            }
            freeHeap = Runtime.getRuntime().freeMemory();
            requiredHeap = Integer.parseInt(getAppProperty("FreeMemory"));
            if (freeHeap < requiredHeap) {
                showError();
            } else {
                launchApplication();
            }
        } else {
            launchApplication();
        }

    }

    /**
     * Called from Splash Screen Code
     */
    public void bootstrap() {
        if (guard8 != SplashCanvas.checksums[8]) return;
        checkMemoryAndLaunch();
    }

    public void resumeGame() {
        if (guard13 != SplashCanvas.checksums[13]) return;
        System.out.println();
        // Resumes the game screen only after a pause has cleared launching and a game screen exists.
        if (!launching && gameScreen != null) {
            gameScreen.resume();
        }
    }

    public void resumeGameDeferred() {
        if (guard10 != SplashCanvas.checksums[10]) return;
        resumeGame();
    }
}
