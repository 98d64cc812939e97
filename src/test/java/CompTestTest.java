import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests fuer CompTest.huffman(inPath, outPath), ohne Dialoge.
 */
public class CompTestTest {

    @TempDir
    Path dir;

    /** Startpunkt fuer den Kind-Prozess in emptyInputEndsWithFailed. */
    public static void main(final String[] args) throws Exception {
        CompTest.huffman(args[0], args[1]);
    }

    private String compress(final byte[] input) throws Exception {
        final Path in = dir.resolve("in.bin");
        final Path out = dir.resolve("out.asm");
        Files.write(in, input);
        CompTest.huffman(in.toString(), out.toString());
        return new String(Files.readAllBytes(out), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
    }

    /*
     * "ABBCCCCDDDDDDDD": A(65)=1, B(66)=2, C(67)=4, D(68)=8.
     * Record 0 = A+B (0, 65, 66), record 3 = [0]+C (2, 0, 67), Wurzel = [3]+D.
     * Wurzel: flags 2, links Record 3 inline, rechts Zeichen 68; RestHeader nur Record 0.
     * Header 4+1+3+1+3 = 12 Bytes. Codes: D=1, C=01, B=001, A=000.
     * Bits 000 001 001 01 01 01 01 11111111 + 7 Nullen = 0x04 0xAA 0xFF 0x80.
     * 4 + 12 Bytes sind gerade: kein Padding. Rate rint(100*(1-16/15)) = -7%.
     */
    @Test
    public void eightBitFileAsWorkedOut() throws Exception {
        assertEquals("/*----------[ASM Data]-------------\n"
                + "header bytes:\t\t12\n"
                + "Original size bytes:\t15\n"
                + "Compressed size bytes:\t4\n"
                + "Compressions Rate:\t\t-7%*/\n\n"
                + ".db /*Header Bytes*/ HIGH(12), LOW(12), /*SourceData Length*/ HIGH(15), LOW(15), "
                + "/*Root Record*/ 2, /*Erster Eintrag*/ 2, 0, 67, /*Zweiter Eintrag*/ 68, "
                + "/*RestHeader*/ 0, 65, 66, \\\n"
                + "/*Ab hier folgen die Daten */0x4, 0xAA, 0xFF, 0x80 /*End of Data*/\n",
                compress("ABBCCCCDDDDDDDD".getBytes(StandardCharsets.US_ASCII)));
    }

    /* Ein einziges Zeichen: Wurzel-Record mit dem Blatt auf beiden Seiten, Code 0. */
    @Test
    public void oneSymbolGivesRootWithLeafOnBothSides() throws Exception {
        assertTrue(compress(new byte[] {'A'}).contains(
                "/*Root Record*/ 0, /*Erster Eintrag*/ 65, /*Zweiter Eintrag*/ 65, /*RestHeader*/ \\\n"
                + "/*Ab hier folgen die Daten */0x0 /*End of Data*/\n"));
    }

    /*
     * 0x10, 0x11, '!', 0, 0, A x4, B x4: Records 0 = (0, 16, 17), 3 = (0, 33, 0),
     * 6 = (3, 0, 3) und 9 = (0, 65, 66); 6 und 9 sind die Wurzelkinder. Der Text von Record 6,
     * "3, 0, 3, ", steht auch in "33, 0, 3, "; Record 3 muss trotzdem ganz bleiben.
     */
    @Test
    public void rootChildRecordsLeaveOtherRecordsWhole() throws Exception {
        assertTrue(compress(new byte[] {0x10, 0x11, '!', 0, 0, 'A', 'A', 'A', 'A', 'B', 'B', 'B', 'B'})
                .contains("/*RestHeader*/ 0, 16, 17, 0, 33, 0, \\\n"));
    }

    /*
     * Bytes 0x12 0x22 0x33 0x44 0x44 0x44, unteres Nibble zuerst:
     * Symbole 2,1, 2,2, 3,3, 4,4,4,4,4,4 -> 1=1, 2=3, 3=2, 4=6.
     * Record 0 = 1+3 (64, 1, 3), Zaehler 3 im Platz 3. Gleichstand 3: Platz 2 (Symbol 2) zuerst,
     * Record 3 = 2+[0] (0x40|1 = 65, 2, 0), Zaehler 6 im Platz 3. Gleichstand 6: Platz 3 vor Platz 4,
     * Wurzel = [3]+4: flags 0x40|2 = 66, links Record 3 inline, rechts Zeichen 4.
     * Header 12 Bytes. Codes: 4=1, 2=00, 1=010, 3=011.
     * Bits 00 010 00 00 011 011 111111 + 3 Nullen = 0x10 0x37 0xF8.
     * 3 + 12 Bytes sind ungerade: ein Padding-Byte. Rate rint(100*(1-15/6)) = -150%.
     */
    @Test
    public void fourBitFileAsWorkedOut() throws Exception {
        CompTest.vierbit = true;
        try {
            assertEquals("/*----------[ASM Data]-------------\n"
                    + "header bytes:\t\t12\n"
                    + "Original size bytes:\t6\n"
                    + "4BitModus:\tja\n"
                    + "Compressed size bytes:\t3\n"
                    + "Compressions Rate:\t\t-150%*/\n\n"
                    + ".db /*Header Bytes*/ HIGH(12), LOW(12), /*SourceData Length*/ HIGH(6), LOW(6), "
                    + "/*Root Record*/ 66, /*Erster Eintrag*/ 65, 2, 0, /*Zweiter Eintrag*/ 4, "
                    + "/*RestHeader*/ 64, 1, 3, \\\n"
                    + "/*Ab hier folgen die Daten */0x10, 0x37, 0xF8, /*Padding*/ 0 /*End of Data*/\n",
                    compress(new byte[] {0x12, 0x22, 0x33, 0x44, 0x44, 0x44}));
        } finally {
            CompTest.vierbit = false;
        }
    }

    @Test
    public void sameInputTwiceGivesEqualFiles() throws Exception {
        final byte[] input = "Huffman kodiert jede Datei, auch zweimal hintereinander.".getBytes(StandardCharsets.US_ASCII);
        assertEquals(compress(input), compress(input));
    }

    @Test
    public void allByteValuesGiveOnlyBytesOnDbLine() throws Exception {
        final byte[] input = new byte[256 * 257 / 2];
        int pos = 0;
        for (int value = 0; value < 256; value++)
            for (int n = 0; n <= value; n++)
                input[pos++] = (byte) value;
        final String text = compress(input);
        final String db = text.substring(text.indexOf(".db"))
                .replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("\\\\\\R", "").substring(3);
        int count = 0;
        for (String token : db.split(",")) {
            token = token.trim();
            final int value;
            if (token.startsWith("HIGH("))
                value = Integer.parseInt(token.substring(5, token.length() - 1)) >> 8;
            else if (token.startsWith("LOW("))
                value = Integer.parseInt(token.substring(4, token.length() - 1)) & 0xFF;
            else
                value = Integer.decode(token);
            assertTrue(value >= 0 && value <= 255, token);
            count++;
        }
        assertTrue(count > 3 * 255, "zu wenige Werte: " + count);
    }

    @Test
    public void emptyInputEndsWithFailed() throws Exception {
        final File in = dir.resolve("leer.bin").toFile();
        assertTrue(in.createNewFile());
        final Process p = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
                "CompTestTest", in.getPath(), dir.resolve("leer.asm").toString())
                .redirectErrorStream(true).start();
        final String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(3, p.waitFor(), output);
        assertTrue(output.contains("Failed!"), output);
    }
}
