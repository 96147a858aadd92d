/*
 * Stand-in for the terminal's MCU and its kernel driver: a device, not rebuilt. socat makes a pty
 * at /dev/ncap-misc; every request frame that the library writes there, but the production-test
 * stop, gets one reply frame, computed from the request and from this simulated card and device
 * state, followed by the driver's broadcast com.ncap.aux.KEY145DOWN. Runs inside a Robolectric
 * test (root, socat needed).
 */
package com.ncap.misc;

import android.content.Intent;

import com.drarara.czpos.auxlib.AuxFrameMaker;
import com.drarara.czpos.auxlib.utils.Crc;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class McuStandIn {
    public static final String DEVICE = "/dev/ncap-misc";
    public static final String VERSION = "NCAP-MCU V2.1.0";
    public static final String ALARM = "07:30:00";
    public static final int PSAM_SLOT = 2;
    public static final byte[] PSAM_NUMBER = {0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC};
    public static final byte[] DEFAULT_KEY = {-1, -1, -1, -1, -1, -1};
    /** Increment, decrement and restore of a value block, as MIFARE numbers them. */
    public static final int VALUE_INC = 0xC1, VALUE_DEC = 0xC0, VALUE_RESTORE = 0xC2;
    /** Pause between two frames, so that each broadcast's read finds one frame. */
    private static final long FRAME_GAP_MS = 100;

    /** A request as the device got it; for bytes that are no frame, command and function are -1. */
    public static final class Request {
        public final int command, function;
        public final byte[] payload, raw;

        Request(int command, int function, byte[] payload, byte[] raw) {
            this.command = command;
            this.function = function;
            this.payload = payload;
            this.raw = raw;
        }
    }

    private static McuStandIn instance;
    private final Process socat;
    private final List<Request> received = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private long lastFrame;
    // Simulated state: the card in the field (uid null when empty) and the device's settings.
    private byte[] uid;
    private int sak;
    private byte[][] blocks;
    private int authSector;
    private int alwaysFunction;
    private byte[] params;
    private String time;

    /** Starts the device once per JVM; call before anything opens AuxProxy. */
    public static synchronized McuStandIn start() throws IOException, InterruptedException {
        if (instance == null) {
            instance = new McuStandIn();
        }
        instance.reset();
        return instance;
    }

    private McuStandIn() throws IOException, InterruptedException {
        File device = new File(DEVICE);
        device.delete();
        socat = new ProcessBuilder("socat", "PTY,link=" + DEVICE + ",rawer", "STDIO")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        for (int i = 0; i < 100 && !device.exists(); i++) {
            Thread.sleep(50);
        }
        if (!device.exists()) {
            throw new IOException("socat made no " + DEVICE);
        }
        Thread reader = new Thread(this::readRequests, "mcu-stand-in");
        reader.setDaemon(true);
        reader.start();
    }

    /** Back to the state at power-on: no card, fresh blocks, always-card off, nothing received. */
    public synchronized void reset() {
        uid = null;
        blocks = new byte[64][16];
        for (int sector = 0; sector < 16; sector++) {
            byte[] trailer = blocks[sector * 4 + 3];
            System.arraycopy(DEFAULT_KEY, 0, trailer, 0, 6);
            System.arraycopy(new byte[]{(byte) 0xFF, 0x07, (byte) 0x80, 0x69}, 0, trailer, 6, 4);
            System.arraycopy(DEFAULT_KEY, 0, trailer, 10, 6);
        }
        authSector = -1;
        alwaysFunction = -1;
        params = new byte[58];
        time = "2026-01-01 00:00:00";
        received.clear();
    }

    /** A card (UID of up to 10 bytes) enters the field: sak 0x08 M1, 0x20 CPU, 0x28 both. */
    public synchronized void present(byte[] cardUid, int cardSak) throws IOException {
        uid = cardUid.clone();
        sak = cardSak;
        if (alwaysFunction >= 0) {
            sendFrame(0x8141, alwaysFunction & 0xFFFF, alwaysEvent());
        }
    }

    /** The card leaves the field. */
    public synchronized void remove() throws IOException {
        if (uid != null && alwaysFunction >= 0) {
            sendFrame(0x8141, 0x010000 | (alwaysFunction & 0xFFFF), alwaysEvent());
        }
        uid = null;
        authSector = -1;
    }

    /** Waits up to 3 s for at least count requests since the last reset; returns all of them. */
    public synchronized List<Request> received(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        while (received.size() < count && System.currentTimeMillis() < end) {
            wait(50);
        }
        return new ArrayList<>(received);
    }

    private void readRequests() {
        ByteArrayOutputStream pending = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        try (InputStream in = socat.getInputStream()) {
            for (int n; (n = in.read(chunk)) > 0; ) {
                pending.write(chunk, 0, n);
                byte[] buf = pending.toByteArray();
                int used = 0;
                while (used < buf.length) {
                    int end = used + 1;
                    if (buf[used] != (byte) 0xAA) {
                        while (end < buf.length && buf[end] != (byte) 0xAA) end++;
                        record(new Request(-1, -1, null, Arrays.copyOfRange(buf, used, end)));
                    } else {
                        if (buf.length - used < 3) break;
                        end = used + 1 + (((buf[used + 1] & 0xFF) << 8) | (buf[used + 2] & 0xFF));
                        if (end > buf.length) break;
                        answer(Arrays.copyOfRange(buf, used, end));
                    }
                    used = end;
                }
                pending.reset();
                pending.write(buf, used, buf.length - used);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void record(Request request) {
        received.add(request);
        notifyAll();
    }

    private synchronized void answer(byte[] frame) throws IOException {
        if (frame.length < 12) {
            record(new Request(-1, -1, null, frame));
            return;
        }
        int command = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
        int function = ((frame[7] & 0xFF) << 16) | ((frame[8] & 0xFF) << 8) | (frame[9] & 0xFF);
        byte[] p = Arrays.copyOfRange(frame, 10, frame.length - 2);
        record(new Request(command, function, p, frame));
        if (Crc.do_crc(frame, frame.length) != 0) {
            return;
        }
        byte[] reply = reply(command, function, p);
        if (reply != null) {
            sendFrame(command | 0x8000, function, reply);
        }
    }

    private byte[] reply(int command, int function, byte[] p) {
        boolean card = uid != null;
        switch (command) {
            case 0x01:
                switch (function) {
                    case 0xF0: return concat(new byte[]{0}, params);
                    case 0xF1: params = Arrays.copyOf(p, 58); return new byte[]{0};
                    case 0xFA: return text(VERSION);
                    case 0xFB: return text(time);
                    case 0xFC: return setTime(new String(p, StandardCharsets.UTF_8));
                    case 0xFD: return text(ALARM);
                    default: return new byte[]{0};
                }
            case 0x02:
                return p[0] == PSAM_SLOT ? concat(new byte[]{1}, PSAM_NUMBER) : new byte[]{0};
            case 0x11:
            case 0x12:
            case 0x18:
                return cardReply(card ? 0 : 1);
            case 0x13:
                return card && (sak & 0x20) != 0 ? apdu(p) : new byte[]{1};
            case 0x14:
                return new byte[]{auth(p)};
            case 0x15:
                return readable(p[0]) ? concat(new byte[]{0}, blocks[p[0]]) : new byte[]{1};
            case 0x16:
                if (!readable(p[0])) return new byte[]{1};
                blocks[p[0]] = Arrays.copyOfRange(p, 1, 17);
                return new byte[]{0};
            case 0x17:
                return new byte[]{value(p)};
            case 0x141:
                alwaysFunction = function;
                return new byte[]{0};
            case 0xF4:
                // The stop (function 0) gets no reply; DevTest would count any as a failure.
                return function == 0 ? null : function == 2 ? p : new byte[]{0};
            default:
                return new byte[]{0};
        }
    }

    /** Connect, halt and leaving: [0] status, [1..10] UID padded, [11] UID length, [12] SAK. */
    private byte[] cardReply(int status) {
        byte[] r = new byte[13];
        r[0] = (byte) status;
        if (uid != null) {
            System.arraycopy(uid, 0, r, 1, uid.length);
            r[11] = (byte) uid.length;
            r[12] = (byte) sak;
        }
        return r;
    }

    /** An always-card event: [2] SAK, [3] UID length, [4..13] UID padded. */
    private byte[] alwaysEvent() {
        byte[] e = new byte[14];
        e[2] = (byte) sak;
        e[3] = (byte) uid.length;
        System.arraycopy(uid, 0, e, 4, uid.length);
        return e;
    }

    private byte[] setTime(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setLenient(false);
        try {
            format.parse(text);
        } catch (ParseException e) {
            return new byte[]{1, 2};
        }
        time = text;
        return new byte[]{0};
    }

    /** GET CHALLENGE (INS 0x84) gives Le random bytes and 9000; other instructions 6D00. */
    private byte[] apdu(byte[] command) {
        if (command.length >= 5 && command[1] == (byte) 0x84) {
            byte[] challenge = new byte[command[4] == 0 ? 8 : command[4] & 0xFF];
            random.nextBytes(challenge);
            return concat(new byte[]{0}, challenge, new byte[]{(byte) 0x90, 0x00});
        }
        return new byte[]{0, 0x6D, 0x00};
    }

    /** [authType, sector, key 6, UID 10, UID length]: an even authType checks key A, odd key B. */
    private byte auth(byte[] p) {
        authSector = -1;
        int sector = p[1] & 0xFF;
        if (uid == null || (sak & 0x08) == 0 || sector > 15
                || !Arrays.equals(Arrays.copyOfRange(p, 8, 8 + p[18]), uid)) {
            return 1;
        }
        byte[] trailer = blocks[sector * 4 + 3];
        int at = (p[0] & 1) == 0 ? 0 : 10;
        if (!Arrays.equals(Arrays.copyOfRange(p, 2, 8), Arrays.copyOfRange(trailer, at, at + 6))) {
            return 1;
        }
        authSector = sector;
        return 0;
    }

    private boolean readable(int block) {
        return uid != null && block >= 0 && block < 64 && block / 4 == authSector;
    }

    /** [block, value 4 (little-endian), tranBlock, cmd]: the result goes to tranBlock as a value block. */
    private byte value(byte[] p) {
        int block = p[0], tran = p[5], cmd = p[6] & 0xFF;
        if (!readable(block) || !readable(tran) || block % 4 == 3 || tran % 4 == 3) {
            return 1;
        }
        byte[] b = blocks[block];
        int current = leInt(b, 0);
        if (current != ~leInt(b, 4) || current != leInt(b, 8)) {
            return 1;
        }
        int operand = leInt(p, 1);
        int result;
        if (cmd == VALUE_INC) result = current + operand;
        else if (cmd == VALUE_DEC) result = current - operand;
        else if (cmd == VALUE_RESTORE) result = current;
        else return 1;
        blocks[tran] = valueBlock(result, tran);
        return 0;
    }

    /** A MIFARE value block: value, its inverse, value, then the address four times. */
    public static byte[] valueBlock(int value, int address) {
        byte[] b = new byte[16];
        for (int i = 0; i < 4; i++) {
            b[i] = b[8 + i] = (byte) (value >> (8 * i));
            b[4 + i] = (byte) ~(value >> (8 * i));
        }
        b[12] = b[14] = (byte) address;
        b[13] = b[15] = (byte) ~address;
        return b;
    }

    private static int leInt(byte[] b, int at) {
        return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
    }

    private static byte[] text(String s) {
        return concat(new byte[]{0}, s.getBytes(StandardCharsets.UTF_8), new byte[]{0});
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** Writes one reply frame (header 0x55) in one write, then sends the driver's broadcast. */
    private synchronized void sendFrame(int command, int function, byte[] payload) throws IOException {
        AuxFrameMaker maker = new AuxFrameMaker();
        maker.setCommand(command, function);
        maker.mHeaderPrefix = 0x55;
        maker.setPayload(payload);
        long wait = lastFrame + FRAME_GAP_MS - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(wait);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        OutputStream out = socat.getOutputStream();
        out.write(maker.toByte(0));
        out.flush();
        lastFrame = System.currentTimeMillis();
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("com.ncap.aux.KEY145DOWN"), null);
    }
}
