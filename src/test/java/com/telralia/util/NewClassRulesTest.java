/*
 * Checks single helpers without any frame: the version and licence text of the API entry point,
 * URL encoding, a hex file digest, and a validator that refuses and strips characters in a
 * file-name field.
 */
package com.telralia.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telralia.BDRC_API;
import com.telralia.StandInTestBase;
import com.telralia.gui.auth.BDRC_AuthUtility;
import com.telralia.gui.browser.BDRC_TextValidator;

import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NewClassRulesTest {

	@Test
	void versionAndLicenceArePrinted() {
		String out = StandInTestBase.captureOut(() -> BDRC_API.main(new String[] { "--license" }));
		assertTrue(out.startsWith("1.0.0\n"), out);
		assertTrue(out.contains("No licence terms are stated"), out);
	}

	@Test
	void urlsAreEncodedOnlyWhereNeeded() {
		// An already encoded URL comes back unchanged, %20 included. In the second URL the space
		// becomes %20, the ü becomes its UTF-8 bytes %C3%BC and the bare % becomes %25, while /, ?
		// and & are kept.
		String valid = "https://h:8/api/files/1/download?page=1&path=a%20b";
		assertEquals(valid, BDRC_UriUtil.checkEncodeUrl(valid));
		assertEquals("https://h/x?path=Plates/Day%202/%C3%BC&n=100%25",
				BDRC_UriUtil.checkEncodeUrl("https://h/x?path=Plates/Day 2/\u00fc&n=100%"));
	}

	@Test
	void digestIsTheHexOfTheFileBytes(@TempDir Path dir) throws Exception {
		// The three bytes abc give the MD5 digest of that string as 32 lowercase hex characters.
		Path file = Files.writeString(dir.resolve("abc.txt"), "abc");
		assertEquals("900150983cd24fb0d6963f7d28e17f72",
				BDRC_AuthUtility.calculateMessageDigest(file.toString(), "MD5"));
	}

	@Test
	void fileNameFieldRefusesAndRemovesInvalidCharacters() {
		JTextField field = new JTextField();
		BDRC_TextValidator validator = new BDRC_TextValidator();
		// KEY_TYPED events must carry VK_UNDEFINED as their key code, with the typed character;
		// keyTyped consumes the slash and lets the letter through.
		KeyEvent slash = new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, '/');
		KeyEvent letter = new KeyEvent(field, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, 'a');
		validator.keyTyped(slash);
		validator.keyTyped(letter);
		assertTrue(slash.isConsumed());
		assertTrue(!letter.isConsumed());

		field.setText("re:port?<1>.wsp");
		// On focus loss the characters :, ?, < and > are removed, so re:port?<1>.wsp becomes
		// report1.wsp.
		validator.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
		assertEquals("report1.wsp", field.getText());
	}
}
