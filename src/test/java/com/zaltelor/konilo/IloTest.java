package com.zaltelor.konilo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

public class IloTest {
    private static final List<String> NAMES = Arrays.asList(("no li du dr sw pu po ju ca cc cj re eq ne lt gt fe st"
            + " ad su mu di an or xo sl sr cp cy io").split(" "));

    /** An image in memory: a String is a cell of instruction names, an Integer a plain cell. */
    private static final class Machine implements Ilo.Storage, Ilo.Terminal {
        ByteBuffer rom = ByteBuffer.allocate(4 * 256).order(ByteOrder.LITTLE_ENDIAN);
        byte[] blocks = new byte[0];
        boolean failing;
        final StringBuilder out = new StringBuilder();
        final List<String> events = new ArrayList<>();
        final LinkedBlockingQueue<Integer> keys = new LinkedBlockingQueue<>();

        Machine(Object... image) {
            for (Object cell : image) {
                int value = 0, shift = 0;
                if (cell instanceof Integer) value = (Integer) cell;
                else if (cell instanceof Character) value = (Character) cell;
                else for (String name : ((String) cell).split(" ")) { value |= NAMES.indexOf(name) << shift; shift += 8; }
                rom.putInt(value);
            }
        }

        String run() { new Ilo(this, this).run(); return out.toString(); }

        int cell(int index) { return rom.getInt(4 * index); }

        @Override public InputStream openRomForRead() { return new ByteArrayInputStream(rom.array()); }

        @Override public OutputStream openRomForWrite() throws IOException {
            if (failing) throw new IOException("disk full");
            return new ByteArrayOutputStream() {
                @Override public void close() { rom = ByteBuffer.wrap(toByteArray()).order(ByteOrder.LITTLE_ENDIAN); }
            };
        }

        @Override public int readBlock(int block, byte[] buffer) {
            int count = Math.max(0, Math.min(buffer.length, blocks.length - block * 4096));
            System.arraycopy(blocks, block * 4096, buffer, 0, count);
            return count;
        }

        @Override public void writeBlock(int block, byte[] buffer) {
            blocks = Arrays.copyOf(blocks, Math.max(blocks.length, (block + 1) * 4096));
            System.arraycopy(buffer, 0, blocks, block * 4096, buffer.length);
        }

        @Override public void write(char character) { out.append(character); }
        @Override public int read() throws InterruptedException { return keys.take(); }
        @Override public void error(String message) { events.add("error " + message); }
        @Override public void blockIo(boolean active, int block, boolean writing) {
            events.add(active + " " + block + " " + writing);
        }
    }

    private static String chars(int... values) {
        StringBuilder text = new StringBuilder();
        for (int value : values) text.append((char) value);
        return text.toString();
    }

    @Test public void arithmeticAndLogic() {
        Machine machine = new Machine("li li di li", 7, -2, 0, "io li io no", 0, "li li sl li", 3, 4, 0,
                "io li li sr", -16, 2, "li io li li", 0, 12, 10, "an li li or", 6, 1, "xo li io li", 0, 5,
                "li su li li", 7, 3, 3, "mu ad li io", 0, "li li ad li", Integer.MAX_VALUE, 1, 0, "io no no no");
        assertEquals(chars(-3, 1, 48, -4, 15, 7, Integer.MIN_VALUE), machine.run());
        assertEquals(List.of(), machine.events);
    }

    @Test public void stackAndFlow() {
        // The cells at 11 and 34 would fault if run; cell 36 holds 'F', no instruction.
        Machine machine = new Machine("li li li dr", 'A', 'B', 'Z', "sw li io no", 0, "pu po li io", 0,
                "li li ju du", 'C', 12, "dr dr dr dr", "li io li io", 0, 0, "li ca no no", 40,
                "li li cc no", 0, 40, "li li eq li", 3, 3, 40, "cc no no no", "li li lt li", 5, 2, 36,
                "cj li li gt", 5, 2, "li cj no no", 35, "dr dr dr dr", "li li io no", 'F', 0,
                "li ju no no", 65536, "li li io re", 'D', 0);
        assertEquals("ABCCDDF", machine.run());
        assertEquals(List.of(), machine.events);
    }

    @Test public void memoryFetchStoreCompareAndCopy() {
        Machine machine = new Machine("li li st li", 7, 100, 100, "fe li io no", 0, "li li li cy", 100, 101, 1,
                "li li li cp", 100, 101, 1, "li io li li", 0, 100, 102, "li cp li io", 2, 0);
        assertEquals(chars(7, -1, 0), machine.run());
    }

    @Test public void devices() {
        // First pass: echo, read block 1 into 200, write it out as block 2, set cell 250, save and
        // reload. Second pass: echo, then the depths (0 data, 1 address) and the end of the run.
        Machine machine = new Machine("li io li io", 1, 0, "li fe li cj", 250, 30, "li li li io", 1, 200, 2,
                "li li li io", 2, 200, 3, "li li st li", -1, 250, 4, "io li io no", 5);
        machine.rom.putInt(4 * 30, 0x1D010501).putInt(4 * 31, 5).putInt(4 * 32, 7)
                .putInt(4 * 33, 0x1D011D01).putInt(4 * 36, 0x1D01).putInt(4 * 37, 6).putInt(4 * 38, 0x1D01)
                .putInt(4 * 202, 0x55);
        machine.blocks = new byte[4096 + 8];
        machine.blocks[4096] = 1; machine.blocks[4096 + 7] = 2;
        machine.keys.addAll(List.of((int) 'x', (int) 'y'));

        assertEquals("xy" + chars(1, 0), machine.run());
        assertEquals(List.of("true 1 false", "false 1 false", "true 2 true", "false 2 true"), machine.events);
        assertEquals(3 * 4096, machine.blocks.length);
        assertArrayEquals(Arrays.copyOfRange(machine.blocks, 4096, 8192), Arrays.copyOfRange(machine.blocks, 8192, 12288));
        assertEquals(1, machine.cell(200)); assertEquals(2 << 24, machine.cell(201)); assertEquals(0, machine.cell(202));
        assertEquals(-1, machine.cell(250));
    }

    @Test public void eachFaultIsReportedOnceAndEndsTheRun() {
        Object[][] programs = {{"dr"}, {"li li di no", 1, 0}, {"li fe no no", -1}, {0xFF}, {"li io no no", 99},
                {"li io no no", 4}, {"li no no no", 1, "du li ju no", 2}};
        String[] messages = {"Data stack underflow", "Division by zero", "Address -1 outside memory",
                "Unknown instruction 255", "Unknown device 99", "Storage error: disk full", "Data stack overflow"};
        for (int i = 0; i < programs.length; i++) {
            List<Object> image = new ArrayList<>(Arrays.asList(programs[i]));
            image.addAll(List.of("li li io no", 'Z', 0));
            Machine machine = new Machine(image.toArray());
            machine.failing = true;
            assertEquals("", machine.run());
            assertEquals(1, machine.events.size());
            assertTrue(machine.events.get(0), machine.events.get(0).startsWith("error " + messages[i]));
        }
    }

    @Test public void stopEndsARunThatWaitsInRead() throws Exception {
        Machine machine = new Machine("li io li io", 1, 0, "li ju no no", 0);
        Ilo ilo = new Ilo(machine, machine);
        Thread thread = new Thread(ilo::run);
        thread.start();
        while (thread.getState() != Thread.State.WAITING) Thread.sleep(5);
        ilo.stop();
        machine.keys.offer(-1);
        thread.join(5000);
        assertFalse(thread.isAlive());
        assertEquals("", machine.out.toString());
    }
}
