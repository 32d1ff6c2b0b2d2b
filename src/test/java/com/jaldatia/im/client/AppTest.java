/*
 * Swaps System.out for a buffer while App.main runs, restores it in finally even when main throws,
 * then expects exactly the greeting and one line end.
 */
package com.jaldatia.im.client;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class AppTest {
	@Test
	public void mainPrintsTheGreeting() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			App.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Hello World!" + System.lineSeparator(), printed.toString());
	}
}
