/*
 * Compares the ids in the aapt-generated R.java under target/generated-r with the committed R
 * classes and fails on the first field that differs. Names the committed R lacks are skipped, and
 * the test also fails if 100 or fewer fields were compared.
 */
package com.zalnodor.scamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** The ids aapt assigns to the packaged resources equal the committed R.java ids. */
public class ResourceIdsTest {

	@Test
	public void aaptIdsEqualCommittedIds() throws Exception {
		String generated = new String(Files.readAllBytes(Paths.get("target/generated-r/com/zalnodor/scamp/R.java")), "UTF-8");
		// A class body ends at a newline, four spaces and "}", so the match depends on the
		// generated file's indentation.
		Matcher type = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(generated);
		int compared = 0;
		while (type.find()) {
			Matcher field = Pattern.compile("public static final int (\\w+)=0x([0-9a-f]+);").matcher(type.group(2));
			while (field.find()) {
				Integer committed = committedId(type.group(1), field.group(1));
				if (committed != null) {
					// The hex value is parsed as a long and then cast, so ids with the top bit set
					// still compare as the same int bits.
					assertEquals(type.group(1) + "." + field.group(1), committed.intValue(), (int) Long.parseLong(field.group(2), 16));
					compared++;
				}
			}
		}
		assertTrue(compared > 100);
	}

	private static Integer committedId(String type, String name) throws Exception {
		try {
			return Class.forName("com.zalnodor.scamp.R$" + type).getField(name).getInt(null);
		} catch (ClassNotFoundException | NoSuchFieldException e) {
			return null;
		}
	}
}
