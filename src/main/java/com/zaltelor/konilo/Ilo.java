package com.zaltelor.konilo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The ilo virtual machine: 65,536 cells of memory, a 32-cell data stack and a 256-cell address
 * stack. Each cell holds four one-byte instructions, run lowest byte first.
 */
public final class Ilo {
    public interface Terminal {
        void write(char character);
        int read() throws InterruptedException;
        void error(String message);
        void blockIo(boolean active, int block, boolean writing);
    }

    public interface Storage {
        InputStream openRomForRead() throws IOException;
        OutputStream openRomForWrite() throws IOException;
        int readBlock(int block, byte[] buffer) throws IOException;
        void writeBlock(int block, byte[] buffer) throws IOException;
    }

    private static final int MEMORY = 65536, BLOCK_CELLS = 1024;

    private static final class Fault extends Exception {
        Fault(String message) { super(message); }
    }

    private final Storage storage;
    private final Terminal terminal;
    private final int[] memory = new int[MEMORY], data = new int[32], address = new int[256];
    private int sp, rp, ip;
    private volatile boolean stopped;

    public Ilo(Storage storage, Terminal terminal) { this.storage = storage; this.terminal = terminal; }

    /** Runs until the image ends (device 6), ip leaves memory, a fault, or stop(). */
    public void run() {
        try {
            load();
            while (!stopped && ip >= 0 && ip < MEMORY) {
                int cell = memory[ip];
                for (int slot = 0; slot < 4; slot++) if (!execute((cell >>> (8 * slot)) & 0xFF)) return;
                ip++;
            }
        } catch (IOException exception) {
            terminal.error("Storage error: " + exception.getMessage());
        } catch (Fault fault) {
            terminal.error(fault.getMessage() + " at cell " + ip);
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    public void stop() { stopped = true; }

    private void load() throws IOException {
        byte[] bytes = new byte[MEMORY * 4];
        try (InputStream in = storage.openRomForRead()) {
            int total = 0, count;
            while (total < bytes.length && (count = in.read(bytes, total, bytes.length - total)) != -1) total += count;
        }
        toCells(bytes, 0);
        sp = 0; rp = 0; ip = 0;
    }

    // Returns false when the run ends (device 6).
    private boolean execute(int opcode) throws Fault, IOException, InterruptedException {
        int a, b;
        switch (opcode) {
            case 0: break;
            case 1: ip++; push(fetch(ip)); break;
            case 2: a = pop(); push(a); push(a); break;
            case 3: pop(); break;
            case 4: b = pop(); a = pop(); push(b); push(a); break;
            case 5: pushAddress(pop()); break;
            case 6: push(popAddress()); break;
            case 7: ip = pop() - 1; break;
            case 8: pushAddress(ip); ip = pop() - 1; break;
            case 9: b = pop(); a = pop(); if (a != 0) { pushAddress(ip); ip = b - 1; } break;
            case 10: b = pop(); a = pop(); if (a != 0) ip = b - 1; break;
            case 11: ip = popAddress(); break;
            case 12: b = pop(); push(pop() == b ? -1 : 0); break;
            case 13: b = pop(); push(pop() != b ? -1 : 0); break;
            case 14: b = pop(); push(pop() < b ? -1 : 0); break;
            case 15: b = pop(); push(pop() > b ? -1 : 0); break;
            case 16: push(fetch(pop())); break;
            case 17: a = pop(); b = pop(); check(a, 1); memory[a] = b; break;
            case 18: b = pop(); push(pop() + b); break;
            case 19: b = pop(); push(pop() - b); break;
            case 20: b = pop(); push(pop() * b); break;
            case 21:
                b = pop(); a = pop(); if (b == 0) throw new Fault("Division by zero");
                push(a % b); push(a / b); break;
            case 22: b = pop(); push(pop() & b); break;
            case 23: b = pop(); push(pop() | b); break;
            case 24: b = pop(); push(pop() ^ b); break;
            case 25: b = pop(); push(pop() << b); break;
            case 26: b = pop(); push(pop() >> b); break;
            case 27: {
                int n = pop(), d = pop(), s = pop(); check(s, n); check(d, n); int equal = -1;
                for (int i = 0; i < n; i++) if (memory[s + i] != memory[d + i]) equal = 0;
                push(equal); break;
            }
            case 28: {
                int n = pop(), d = pop(), s = pop(); check(s, n); check(d, n);
                System.arraycopy(memory, s, memory, d, Math.max(n, 0)); break;
            }
            case 29: return device(pop());
            default: throw new Fault("Unknown instruction " + opcode);
        }
        return true;
    }

    private boolean device(int device) throws Fault, IOException, InterruptedException {
        switch (device) {
            case 0: terminal.write((char) pop()); break;
            case 1: { // A stop that comes while read() waits ends the run without using the key that woke it.
                int key = terminal.read(); if (stopped) return false; push(key); break;
            }
            case 2: case 3: {
                int at = pop(), block = pop(); boolean writing = device == 3; check(at, BLOCK_CELLS);
                byte[] buffer = new byte[BLOCK_CELLS * 4];
                terminal.blockIo(true, block, writing);
                try {
                    if (writing) {
                        for (int i = 0; i < BLOCK_CELLS; i++) putCell(buffer, i, memory[at + i]);
                        storage.writeBlock(block, buffer);
                    } else {
                        storage.readBlock(block, buffer); toCells(buffer, at);
                    }
                } finally { terminal.blockIo(false, block, writing); }
                break;
            }
            case 4: {
                byte[] bytes = new byte[MEMORY * 4];
                for (int i = 0; i < MEMORY; i++) putCell(bytes, i, memory[i]);
                try (OutputStream out = storage.openRomForWrite()) { out.write(bytes); }
                break;
            }
            case 5: load(); ip = -1; break;
            case 6: return false;
            case 7: push(sp); push(rp); break;
            default: throw new Fault("Unknown device " + device);
        }
        return true;
    }

    private void toCells(byte[] bytes, int at) {
        for (int i = 0; i < bytes.length / 4; i++) memory[at + i] = (bytes[4 * i] & 0xFF) | (bytes[4 * i + 1] & 0xFF) << 8
                | (bytes[4 * i + 2] & 0xFF) << 16 | (bytes[4 * i + 3] & 0xFF) << 24;
    }

    private static void putCell(byte[] bytes, int index, int value) {
        for (int i = 0; i < 4; i++) bytes[4 * index + i] = (byte) (value >>> (8 * i));
    }

    private void check(int at, int cells) throws Fault {
        if (at < 0 || cells < 0 || at + (long) cells > MEMORY) throw new Fault("Address " + at + " outside memory");
    }

    private int fetch(int at) throws Fault { check(at, 1); return memory[at]; }

    private void push(int value) throws Fault {
        if (sp == data.length) throw new Fault("Data stack overflow");
        data[sp++] = value;
    }

    private int pop() throws Fault {
        if (sp == 0) throw new Fault("Data stack underflow");
        return data[--sp];
    }

    private void pushAddress(int value) throws Fault {
        if (rp == address.length) throw new Fault("Address stack overflow");
        address[rp++] = value;
    }

    private int popAddress() throws Fault {
        if (rp == 0) throw new Fault("Address stack underflow");
        return address[--rp];
    }
}
