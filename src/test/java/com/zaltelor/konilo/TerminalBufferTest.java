package com.zaltelor.konilo;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TerminalBufferTest {
    @Test public void wrapsAtTheColumnCountAndStartsLinesOnLineFeed() {
        TerminalBuffer terminal = new TerminalBuffer(4);
        terminal.write("abcdef\nwxyz\nq");
        assertEquals("abcd\nef\nwxyz\nq", terminal.render());
    }

    @Test public void carriageReturnOverwritesAndControlCharactersDoNotShow() {
        TerminalBuffer terminal = new TerminalBuffer(80);
        terminal.write("hello\rJ\u0007\u001bE");
        assertEquals("JEllo", terminal.render());
        terminal.clear();
        assertEquals("", terminal.render());
    }
}
