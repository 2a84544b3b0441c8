import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the real MIDlet in MicroEmulator's Headless host, as the README's run command does. */
public class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    public final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet on empty record stores, with the shipped JAD and each extra "Key: value" line. */
    public static Emulator start(String... jadLines) throws Exception {
        File stores = new File(System.getProperty("user.home"), ".microemulator");
        File[] suites = stores.listFiles();
        for (File suite : suites == null ? new File[0] : suites) {
            for (File store : suite.listFiles()) store.delete();
        }
        return startAgain(jadLines);
    }

    /** Starts the MIDlet once more, keeping the record stores of the run before. */
    public static Emulator startAgain(String... jadLines) throws Exception {
        File jad = File.createTempFile("teamup", ".jad");
        jad.deleteOnExit();
        try (FileWriter out = new FileWriter(jad)) {
            out.write(new String(Files.readAllBytes(Paths.get("src/main/jad/TeamUp.jad")), "UTF-8"));
            for (String line : jadLines) out.write(line + "\n");
        }
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes",
                "--propertiesjad", jad.getPath(), "TeamUpMidlet"});
        long end = System.currentTimeMillis() + 20000;
        while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before) {
            if (System.currentTimeMillis() > end) throw new AssertionError("MIDlet did not start");
            Thread.sleep(50);
        }
        return new Emulator(MIDletBridge.getCurrentMIDlet());
    }

    public Object canvas() throws Exception {
        return get(midlet, "gameScreen");
    }

    /** Reads a public field of the game screen (loaded by the emulator's class loader). */
    public int num(String name) throws Exception {
        return ((Number) get(canvas(), name)).intValue();
    }

    public int[][] board(String name) throws Exception {
        return (int[][]) get(canvas(), name);
    }

    public short[] flags() throws Exception {
        return (short[]) get(canvas(), "flags");
    }

    public boolean flag(String name) throws Exception {
        return (Boolean) get(canvas(), name);
    }

    public static Object get(Object target, String name) throws Exception {
        Field f = target.getClass().getField(name);
        return f.get(target);
    }

    /** Presses and releases a key on the game screen. */
    public void key(int... codes) throws Exception {
        for (int code : codes) {
            Object c = canvas();
            c.getClass().getMethod("keyPressed", int.class).invoke(c, code);
            c.getClass().getMethod("keyReleased", int.class).invoke(c, code);
            Thread.sleep(150);
        }
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** Polls until the check holds, failing after a generous time limit. */
    public static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try {
                if (check.holds()) return;
            } catch (NullPointerException notYet) {
                // the screen is not built yet
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    /** Writes the highest level reached into the game's "gamedata" store, as the game itself does. */
    public static void progress(int level) throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamedata", true);
        byte[] data = {(byte) (level >> 8), (byte) level};
        if (store.getNumRecords() > 0) store.setRecord(1, data, 0, 2);
        else store.addRecord(data, 0, 2);
        store.closeRecordStore();
    }

    public static int storedLevel() throws Exception {
        RecordStore store = RecordStore.openRecordStore("gamedata", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return (short) (((data[0] & 0xff) << 8) | (data[1] & 0xff));
    }

    /** Picks the level from Continue, as a player does, and waits until it can be played. */
    public void play(int level) throws Exception {
        progress(level);
        toMainMenu();
        key(FIRE, DOWN, FIRE);
        waitFor("level picker", () -> num("menuState") == 22);
        key(FIRE);
        waitFor("level " + level, () -> num("gameState") == 5 && num("levelNum") == level);
        if (flag("tutorialOpen")) key(SOFT_RIGHT); // closes the tutorial panel of levels 1 to 3
        waitFor("play", () -> !flag("tutorialOpen") && num("animState") == 0);
    }

    /** Presses a key in play and waits until no girl is moving and the next move is taken. */
    public void press(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
            waitFor("girls at rest", () -> {
                int[][] pieces = board("pieces");
                for (int i = 0; i < num("pieceCount"); i++) if (pieces[i][4] != 0) return false;
                return flag("cleared") || num("gameState") != 5;
            });
        }
    }

    /** Row, column and stack height of girl i. */
    public int[] girl(int i) throws Exception {
        int[] p = board("pieces")[i];
        return new int[] {p[0], p[1], board("cellCodes")[p[0]][p[1]] % 10};
    }

    /** Waits for the game screen, then for the title, and opens the main menu with 5. */
    public void toMainMenu() throws Exception {
        waitFor("title", () -> num("gameState") == 1 && num("introStage") == 2);
        key('5');
        waitFor("main menu", () -> num("gameState") == 2 && num("menuState") == 0);
    }
}
