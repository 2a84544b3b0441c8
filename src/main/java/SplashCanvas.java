/*
 * Shows a full-screen black splash with a centred logo until 2000 ms of counted frame time have
 * passed, then hands control to TeamUpMidlet. The constructor seeds checksums, loads the logo and
 * makes the canvas current, and start runs the frame loop on a new thread. The logo resource is
 * read whole and passed to decryptPayload, which derives an RC4 key from a SHA-1 digest of a
 * header plus a 16-byte key built by decodeString, then verifies a SHA-1 tag over the decrypted
 * body. Each shown frame also rewrites one checksums entry, and the guarded TeamUpMidlet methods
 * compare against these entries. The cipher and digest fields are shared state, so resetDigest
 * must run before each new digest.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable
{
                                        /**
                                         * Milliseconds per frame, set to 50 by the owning
                                         * constructor; also the sleep used while the canvas is
                                         * hidden.
                                         */
                                        private  int frameInterval;
                                        /**
                                         * The loop runs while elapsedMillis is at most this value,
                                         * so with steps of at most 50 ms it needs at least 41
                                         * shown frames to pass 2000.
                                         */
                                        private  long runDuration;
                                        /**
                                         * Grows only on shown frames, by the slept remainder of
                                         * the frame or by a full frameInterval when decoding and
                                         * painting took that long or longer.
                                         */
                                        private  long elapsedMillis;

    /**
     * Stays null if loading fails, in which case paint draws only the black background.
     */
    private  Image logoImage;
    /**
     * First byte an encrypted resource must carry for decryptPayload to accept it.
     */
    private byte magicByte = (byte) 2;

    /**
     * RC4 permutation of 0..255 held as signed bytes; every index sum is masked with 0xff, so sign
     * extension does not change the result modulo 256.
     */
    private final byte[] cipherState = new byte[256];
    /**
     * RC4 indices carried between cryptBytes calls, so successive calls continue one keystream.
     */
    private int cipherI;
    private int cipherJ;

    /**
     * SHA-1 chaining values A to E, updated by processBlock after each 64-byte block.
     */
    private int digestA;
    private int digestB;
    private int digestC;
    private int digestD;
    private int digestE;

    /**
     * Bits already hashed in whole blocks; finishDigest adds the pending bytes to get the full
     * message length.
     */
    private long totalBits;
    /**
     * Bytes waiting in blockBuffer, always below 64 after updateDigest returns.
     */
    private int pendingBytes;

    /* SHA-1 buffers */
    private byte[] blockBuffer;
    /**
     * Eighty-word SHA-1 schedule reused by processBlock for each block.
     */
    private int[] messageSchedule;

    /* guard values; one entry is decoded per splash frame */
    public static int[] checksums = new int[20];

    /**
     * Next checksums entry to decode; it keeps counting past 20, after which decodeChecksum
     * changes nothing.
     */
    private int charIndex = 0;

    /**
     * RC4 key scheduling: fills the state with 0..255, then swaps each entry i with entry j, where
     * j grows by S[i] plus key[i mod keylen]. An empty key throws ArithmeticException on the
     * modulo.
     */
    private final void initCipher(byte[] key) {
        int i;
        for (i = 0; i < 256; i++) {
            cipherState[i] = (byte) i;
        }
        int j = 0;
        for (i = 0; i < 256; i++) {
            j = ((j + cipherState[i] + key[i % key.length]) & 0xff);
            byte temp = cipherState[i];
            cipherState[i] = cipherState[j];
            cipherState[j] = temp;
        }
        cipherI = 0;
        cipherJ = 0;
    }

    private final void cryptInPlace(byte[] buffer, int offset, int length) {
        cryptBytes(buffer, offset, buffer, offset, length);
    }

    /**
     * RC4 keystream: each byte advances i, adds S[i] to j, swaps the two entries and XORs the
     * source byte with S[S[i]+S[j]]. XOR is its own inverse, so the same call encrypts or
     * decrypts, and source and target may share an array because each byte is read before it is
     * written.
     */
    private final void cryptBytes(byte[] source, int srcOff, byte[] target, int tgtOff, int length) {
        int i = cipherI;
        int j = cipherJ;
        for (int k = 0; k < length; k++) {
            i = (i + 1) & 0xff;
            j = (j + cipherState[i]) & 0xff;
            byte temp = cipherState[i];
            cipherState[i] = cipherState[j];
            cipherState[j] = temp;
            byte state = cipherState[(cipherState[i] + cipherState[j]) & 0xff];
            target[tgtOff + k] = (byte) (source[srcOff + k] ^ state);
        }
        cipherI = i;
        cipherJ = j;
    }

    /**
     * Starts a SHA-1 computation with the standard initial values and fresh buffers; finishDigest
     * drops the buffers, so this must precede every updateDigest sequence.
     */
    private final void resetDigest() {
        digestA = 0x67452301;
        digestB = 0xefcdab89;
        digestC = 0x98badcfe;
        digestD = 0x10325476;
        digestE = 0;
        totalBits = 0;
        pendingBytes = 0;
        digestE = 0xc3d2e1f0;
        blockBuffer = new byte[64];
        messageSchedule = new int[80];
    }

    /**
     * Tops up a partly filled block first, then hashes whole 64-byte blocks straight from data and
     * buffers the tail; e.g. with 10 bytes pending and 150 new ones, 54 complete the block, 64 are
     * hashed in place and 32 are kept.
     */
    private final void updateDigest(byte[] data, int offset, int length) {
        int remainder;
        if (pendingBytes > 0) {
            remainder = 64 - pendingBytes;
            // If the new data cannot complete the block, nothing is hashed here and the final copy
            // appends it after the pending bytes.
            if (length >= remainder) {
                System.arraycopy(data, offset, blockBuffer, pendingBytes, remainder);
                processBlock(blockBuffer, 0);
                pendingBytes = 0;
                offset += remainder;
                length -= remainder;
            }
        }
        while (length >= 64) {
            processBlock(data, offset);
            offset += 64;
            length -= 64;
        }
        System.arraycopy(data, offset, blockBuffer, pendingBytes, length);
        pendingBytes += length;
    }

    /**
     * Returns the 20-byte hash; no more data can be added until resetDigest runs again.
     */
    private final byte[] digestBytes() {
        byte[] digest = new byte[20];
        finishDigest(digest, 0);
        return digest;
    }

    private final void finishDigest(byte[] output, int outOffset) {
        byte[] message = blockBuffer;
        // SHA-1 padding appends 0x80, zeros up to byte 56 and the 64-bit big-endian bit length.
        // With 60 bytes pending the 0x80 lands past byte 56, so that block is zero-filled and
        // hashed and the length goes into an extra block. A null buffer means padding was already
        // done, so only the stored state is written.
        if (message != null) {
            int index = pendingBytes;
            // Taken before the padding blocks are hashed, since processBlock adds 512 to totalBits
            // for each block.
            long totalLength = totalBits + (index << 3);
            message[index++] = (byte) -128;
            if (index > 56) {
                while (index < 64) {
                    message[index++] = 0;
                }
                processBlock(message, 0);
                index = 0;
            }
            while (index < 56) {
                message[index++] = 0;
            }
            writeInt(message, 56, (int) (totalLength >> 32));
            writeInt(message, 60, (int) totalLength);
            processBlock(message, 0);
            blockBuffer = null;
            messageSchedule = null;
        }
        writeInt(output, outOffset, digestA);
        writeInt(output, outOffset + 4, digestB);
        writeInt(output, outOffset + 8, digestC);
        writeInt(output, outOffset + 12, digestD);
        writeInt(output, outOffset + 16, digestE);
    }

    /**
     * Loads 16 big-endian words and derives the other 64 by rotating an XOR of four earlier words
     * left by one. It then runs four groups of 20 rounds using the choose, parity, majority and
     * parity functions with their SHA-1 constants.
     */
    private final void processBlock(byte[] block, int offset) {
        int[] schedule = messageSchedule;
        int index = 0;
        while (index < 16) {
            schedule[index] = (block[offset] << 24)
                    | ((block[offset + 1] & 0xff) << 16)
                    | ((block[offset + 2] & 0xff) << 8)
                    | (block[offset + 3] & 0xff);
            index++;
            offset += 4;
        }
        while (index < 80) {
            int mixed = schedule[index - 3] ^ schedule[index - 8] ^ schedule[index - 14] ^ schedule[index - 16];
            schedule[index] = (mixed << 1) | (mixed >>> 31);
            index++;
        }

        int a = digestA;
        int b = digestB;
        int c = digestC;
        int d = digestD;
        int e = digestE;
        int round;
        for (round = 0; round < 20; round++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + schedule[round] + 1518500249;
            e = d;
            d = c;
            c = ((b << 30) | (b >>> 2));
            b = a;
            a = temp;
        }
        for (; round < 40; round++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + schedule[round] + 1859775393;
            e = d;
            d = c;
            c = ((b << 30) | (b >>> 2));
            b = a;
            a = temp;
        }
        for (; round < 60; round++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + schedule[round] + -1894007588;
            e = d;
            d = c;
            c = ((b << 30) | (b >>> 2));
            b = a;
            a = temp;
        }
        for (; round < 80; round++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + schedule[round] + -899497514;
            e = d;
            d = c;
            c = ((b << 30) | (b >>> 2));
            b = a;
            a = temp;
        }

        // Adds the round results into the chaining values and counts the block as 512 bits.
        digestA += a;
        digestB += b;
        digestC += c;
        digestD += d;
        digestE += e;
        totalBits += 512;
    }

    /**
     * Big-endian store used for the length field and the digest output.
     */
    private static void writeInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    static public MIDlet midlet;

    public SplashCanvas() {
    }

    /**
     * Seeds the guard table, sets 50 ms frames and a 2000 ms run, and loads the logo, which may
     * already end the MIDlet before the canvas is made current.
     */
    public SplashCanvas(MIDlet owner) {
        checksums[0] = 1025493451;
        checksums[1] = -909404732;
        checksums[2] = 1051032321;
        checksums[3] = -393200353;
        checksums[4] = 1617877062;
        checksums[5] = -1521673311;
        checksums[6] = -1874807918;
        checksums[7] = 1617877062;
        checksums[8] = 2048518266;
        checksums[9] = -1282248799;
        checksums[10] = -1838177986;
        checksums[11] = 2060354396;
        checksums[12] = 2038045160;
        checksums[13] = -368302770;
        checksums[14] = 1331719896;
        checksums[15] = -1384730801;
        checksums[16] = -2091115542;
        checksums[17] = 434666190;
        checksums[18] = -1282248799;
        checksums[19] = -393200353;
        this.frameInterval = 50;
        this.runDuration = 2000;
        this.elapsedMillis = 0;
        midlet = owner;
        loadLogo();
        this.setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }


    /**
     * Returns what the MIDlet's display shows, or null when nothing is shown or the splash itself
     * is current.
     */
    public static Displayable currentForeignDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null :
                Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas ? null :
                        Display.getDisplay(midlet).getCurrent();
    }

    public final void start() {
        new Thread(this).start();
    }


    public final void run() {
        while (elapsedMillis <= runDuration) {
            // Time advances only while the canvas is shown; a hidden splash waits a frame here
            // without counting (a bare spin can be compiled into a loop that never sees it shown).
            if (this.isShown() == false) {
                try {
                    Thread.sleep(frameInterval);
                } catch (Exception e) {
                }
                continue;
            }
            // Each shown frame decodes one checksums entry and paints synchronously; since the
            // loop needs at least 41 shown frames, all 20 entries are decoded before launchGame
            // runs.
            long startTime = System.currentTimeMillis();
            decodeChecksum();
            this.repaint();
            this.serviceRepaints();
            // Time spent decoding and painting; at 50 ms or more the frame counts a full interval
            // without sleeping.
            int delay = (int) (System.currentTimeMillis() - startTime);
            if (delay < frameInterval) {
                try {
                    Thread.sleep(frameInterval - delay);
                } catch (Exception e) {
                }
                elapsedMillis += (frameInterval - delay);
            } else {
                elapsedMillis += frameInterval;
            }
        }
        releaseResources();
        // Any exception from launchGame, such as a missing FreeMemory property or an owner that is
        // not a TeamUpMidlet, is swallowed and the thread ends.
        try {
            launchGame();
        } catch (Exception e) {
        }
    }

    private final void releaseResources() {
    }


    /**
     * Finds the resource through String's class, using a name produced by decodeString, decrypts
     * it and builds the image. Any failure prints the trace and ends the MIDlet, including a null
     * stream or a null from decryptStream, which make close or bytes.length throw.
     */
    private final void loadLogo() {
        try {
            InputStream is = decodeString("").getClass().getResourceAsStream(decodeString("0mlnnwj\u007fh({kh"));
            byte[] bytes = decryptStream(is);
            is.close();
            logoImage = Image.createImage(bytes, 0, bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Reads the whole stream into memory and builds a 16-byte key from the first 8 bytes of each
     * of two decoded strings; a string encoding to fewer than 8 bytes makes the copy throw, and
     * the method returns null.
     */
    public final byte[] decryptStream(InputStream is) {
        int read = 0;
        byte[] buffer = new byte[1024];
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // A null stream or a read error lands in the catch and yields null, so the caller
            // throws and ends the MIDlet.
            while ((read = is.read(buffer)) > 0) {
                bos.write(buffer, 0, read);
            }
            byte[] encrypted = bos.toByteArray();
            byte[] key = new byte[16];
            System.arraycopy(decodeString("nimkxk\u0080i").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("iaqh7bpc").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, encrypted);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A one-character string is decoded with key 0, so the entry becomes its low 16 bits minus
     * one; e.g. 0x0100 becomes 0x00FF, and 0 wraps to 0xFFFF.
     */
    private final void decodeChecksum() {
        if (charIndex < 20) {
            checksums[charIndex] = decodeString("" + (char) checksums[charIndex]).charAt(0);
        }
        charIndex++;
    }

    /**
     * Runs the memory check and launch on this splash thread, then asks for a resume.
     */
    public final void launchGame() throws Exception {
        TeamUpMidlet teamup = (TeamUpMidlet) midlet;
        teamup.bootstrap();
        // bootstrap sets launching through launchApplication, so this resume does not reach the
        // game screen yet.
        teamup.resumeGameDeferred();
    }


    /**
     * Clears to black and centres the logo; repaint and serviceRepaints in run drive it once per
     * frame.
     */
    protected final void paint(Graphics graphics) {
        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics.setColor(0xffffff);
        if (logoImage != null) {
            graphics.drawImage(logoImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /* checks the SHA-1 tag of an encrypted resource and returns its RC4-decrypted content */
    private final byte[] decryptPayload(byte[] key, byte[] message) {
        // Byte 0 must be the magic value, bytes 1 to 7 are mixed into the key, and the rest is
        // RC4-encrypted. 36 is the smallest size holding that 8-byte header, the 8-byte payload
        // header and the 20-byte tag.
        int length = message.length;
        if (length < 36 || message[0] != magicByte) {
            throw new IllegalArgumentException();
        }
        // The RC4 key is the SHA-1 of message bytes 1 to 7 followed by key.
        resetDigest();
        updateDigest(message, 1, 7);
        updateDigest(key, 0, key.length);
        initCipher(digestBytes());
        byte[] payload = new byte[length - 8];
        cryptBytes(message, 8, payload, 0, length - 8);
        // The SHA-1 of the clear 8-byte header plus the decrypted payload, less its last 20 bytes,
        // must equal those 20 bytes; any mismatch throws before the content is used.
        resetDigest();
        updateDigest(message, 0, 8);
        updateDigest(payload, 0, length - 28);
        byte[] digest = digestBytes();
        for (int k = 0; k < 20; k++) {
            if (digest[k] != payload[length - 28 + k]) {
                throw new IllegalArgumentException();
            }
        }
        // The payload opens with a big-endian declared length and a marker that must be -1. The
        // body is length-36 bytes, e.g. a 100-byte message yields payload[8..72). A declared
        // length shorter than the body makes the copy throw, a negative one makes the allocation
        // throw, and a longer one leaves trailing zeros.
        int expectedLength = readInt(payload, 0);
        int marker = readInt(payload, 4);
        byte[] plain = new byte[expectedLength];
        if (marker == -1) {
            System.arraycopy(payload, 8, plain, 0, length - 36);
            return plain;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Big-endian read matching writeInt.
     */
    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 0xff) << 24)
                | ((data[offset + 1] & 0xff) << 16)
                | ((data[offset + 2] & 0xff) << 8)
                | (data[offset + 3] & 0xff);
    }


    /* each char is decremented by one and xored with its index */
    public static String decodeString(String src) {
        // Each char c at index i becomes (c - 1) XOR i, because subtraction binds tighter than
        // XOR; e.g. "bc" gives 'a' (97 XOR 0) and 'c' (98 XOR 1 = 99). An empty input is returned
        // unchanged.
        char[] chars = new char[src.length()];
        src.getChars(0, src.length(), chars, 0);
        char key = (char) 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
            src = new String(chars);
        }
        return src;
    }
}
