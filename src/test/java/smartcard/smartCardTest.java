/*
 * Tests smartCard's hex formatting, its main program and its terminal and APDU helpers, choosing
 * the reader's state through the system property standin before each call. The main helper swaps
 * System.out for an in-memory buffer, runs smartCard.main, puts the old stream back even if main
 * throws, and returns the printed lines. putCardBack clears the property after every test, so each
 * test starts with the default reader holding a card.
 */
package smartcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import javax.smartcardio.Card;

import org.junit.After;
import org.junit.Test;

public class smartCardTest {

	@After
	public void putCardBack() {
		System.clearProperty("standin");
	}

	/**
	 * A null argument leaves the property unset, which gives the default reader with a card.
	 */
	private static List<String> main(String standin) throws Exception {
		if (standin != null) {
			System.setProperty("standin", standin);
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			smartCard.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// \R matches any line break, so the split works with both \n and \r\n endings.
		return Arrays.asList(printed.toString().split("\\R"));
	}

	@Test
	public void toStringPadsAndKeepsTwoHexDigits() {
		// (byte) 0xAA is -86, and the expected "aa" shows it printed as exactly two hex digits,
		// each byte led by a space.
		assertEquals(" 05 aa 10", smartCard.toString(new byte[] { 0x05, (byte) 0xAA, 0x10 }));
		assertEquals("", smartCard.toString(new byte[0]));
	}

	@Test
	public void mainVerifiesWritesAndReadsBack() throws Exception {
		List<String> lines = main(null);
		assertEquals("StandIn reader", lines.get(0));
		assertEquals(" 3b 00", lines.get(1));
		assertEquals(Arrays.asList(" 90 00", " 90 00"), lines.subList(2, 4));
		// Only the first four data bytes and the trailing status of the read line are fixed here;
		// the bytes between them go unchecked.
		assertTrue(lines.get(4), lines.get(4).startsWith(" 11 12 13 14 ") && lines.get(4).endsWith(" 90 00"));
		assertEquals(" 11 12 13 14", lines.get(5));
	}

	@Test
	public void mainTellsWhenNoCardOrNoReader() throws Exception {
		assertEquals("Aucune carte dans le lecteur", main("empty").get(1));
		// With no reader, main prints only this one line.
		assertEquals(Arrays.asList("pas de terminal disponible"), main("none"));
	}

	@Test
	public void getTerminalsListsTheReader() throws Exception {
		assertEquals(1, smartCard.getTerminals().size());
		System.setProperty("standin", "none");
		assertTrue(smartCard.getTerminals().isEmpty());
	}

	@Test
	public void apduConnectsToTheFirstReader() throws Exception {
		// Writes 21 22 at offset 0x0020 (P1 00, P2 20) with Lc 2; the read below asks for Le 2
		// bytes from that same offset.
		byte[] write = { (byte) 0x80, (byte) 0xDE, 0x00, 0x20, 0x02, 0x21, 0x22 };
		assertEquals(" 90 00", smartCard.toString(smartCard.apdu(write)));
		byte[] read = { (byte) 0x80, (byte) 0xBE, 0x00, 0x20, 0x02 };
		// The read returns the bytes written by the earlier call, so the data outlasts that call's
		// own connection.
		assertEquals(" 21 22 90 00", smartCard.toString(smartCard.apdu(read)));
		Card card = smartCard.getTerminals().get(0).connect("T=0");
		card.beginExclusive(); // fails while apdu holds its connection
		card.disconnect(false);
		System.setProperty("standin", "empty");
		// With no card present, apdu gives null rather than throwing.
		assertNull(smartCard.apdu(read));
	}

	@Test
	public void apduSendsOnTheGivenChannel() throws Exception {
		Card card = smartCard.getTerminals().get(0).connect("T=0");
		byte[] verify = { 0x00, 0x20, 0x00, 0x07, 0x04, 0x01, 0x02, 0x03, 0x04 };
		assertEquals(" 63 00", smartCard.toString(smartCard.apdu(verify, card.getBasicChannel())));
		card.disconnect(false);
	}
}
