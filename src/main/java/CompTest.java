/*
 * Compresses one file with a Huffman code and writes it as assembler data text: a commented
 * statistics block, then one .db directive holding a byte header that describes the tree, followed
 * by the coded bytes in hex. main sets the 4-bit flag from the first argument and calls huffman.
 * huffman counts bytes or nibbles in a first pass, merges the two rarest nodes until one remains,
 * then rereads the file and encodes each symbol by searching the tree. Knoten holds the tree;
 * merged nodes take header addresses from a static counter, and both huffman and recordString read
 * the static vierbit flag.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * stellt eine klasse dar, welche dateien mit huffmancodes
 * compromieren kann und diese als ASM-Daten (.db) abspeichert
 *
 * Codec Features:
 *  - Dateityp unabhängig
 *  - 4BIT Modus
 *  - Lesbarer Datenheader
 */
public class CompTest{

    /**
     * Set by main before huffman runs; in 4-bit mode each byte counts and encodes as two symbols 0
     * to 15, low nibble first, and every flag byte gets 0x40.
     */
    static boolean vierbit = false;

    /**
     * Filled by huffman after the output is written and shown by main in the final dialog.
     */
    static String info = "";

    public static void main(final String[] args){
        try {
            // Only an exact first argument "4" selects 4-bit mode; any other argument keeps 8-bit
            // mode.
            if (args.length > 0)
                if (args[0].equals("4"))
                    vierbit=true;
            huffman(null, null);
            JOptionPane.showMessageDialog(null, info, "Fertig", JOptionPane.INFORMATION_MESSAGE);
            System.exit(0);
        }
        catch (Exception e){
            JOptionPane.showMessageDialog(null, "Es trat folgender Fehler auf:\n"+e, "Error "+e.getMessage(), JOptionPane.ERROR_MESSAGE);
        }
    }


    /**
     * A null path opens a file chooser; an empty input, a cancelled open dialog or a missing input
     * file end the process with codes 3, 1 and 2.
     */
    public static void huffman(String inPath, String outPath)
                        throws Exception
    {
        File encodeFile=(inPath == null) ? null : new File(inPath);

        JFileChooser fc = new JFileChooser();
        Knoten.nextAddress = 0; // Adressen jedes Laufs beginnen bei 0

        //eingabedatei suchen
        if(inPath == null)
            if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
                encodeFile = fc.getSelectedFile();
        if (encodeFile==null){
            System.out.println("Abbruch!");
            System.exit(1);
        }

        //start komprimierungsprozess

        if (!encodeFile.exists()){
            System.out.println("Eingabedatei existiert nicht!");
            System.exit(2);
        }
        InputStream IS = new FileInputStream(encodeFile);

        // Indexed by symbol value, so 256 slots cover every byte and the first 16 every nibble;
        // slots of symbols that never occur stay null.
        Knoten[] knListe = new Knoten[256];
        long numBytes = encodeFile.length();

        //Statisik erstellen
        System.out.println("Erstelle Statistik...");
        // Reads as many bytes as length() reported, and each read result is used directly as an
        // index.
        for (long i = 0; i < numBytes; i++){
            int value = IS.read();
            if (vierbit){ // 4-Bit-Modus
                // Example: byte 0xA3 counts symbols 3 and 10, while 0x55 counts symbol 5 twice.
                final int l = value & 0x0F;
                final int h = (value & 0xF0) >> 4;
                if (knListe[l]==null){
                    knListe[l] = new Knoten();
                    knListe[l].c = l;
                }
                if (knListe[h]==null){
                    knListe[h] = new Knoten();
                    knListe[h].c = h;
                }
                knListe[l].counter++;
                knListe[h].counter++;
            }
            else{ // 8-Bit-Modus
                if (knListe[value]==null){
                    knListe[value] = new Knoten();
                    knListe[value].c = value;
                }
                knListe[value].counter++;
            }
        }
        IS.close();

        //huffman liste erstellen (header)
        String HuffmanList = "";
        // Holds the previous merged node's record and is appended one pass late, so the record of
        // the last node created, the root, never enters the list.
        String add = "";
        int headerLength = 0;

        Knoten root = null;
        System.out.println("Erstelle Huffman Baum...");
        int entriesPerLine = 0;
        int vorletzte = 0, letzte = 0; // Listenlängen vor den letzten beiden Records
        // Each pass replaces the two live nodes with the smallest counts by one merged node, so k
        // symbols give k-1 merges.
        while (true){
            long min1 = Long.MAX_VALUE; // init value for min search algorithm
            long min2 = Long.MAX_VALUE; // init value for min search algorithm
            int index1 = 0, index2 = 0;

            // Strict < keeps the lowest index among equal counts, so a given input always yields
            // the same tree.
            for (int k=0; k<knListe.length; k++)
                if ((knListe[k] != null) && knListe[k].counter < min1){
                    min1 = knListe[k].counter;
                    index1 = k;
                }
            // Only reached when the table was empty from the start, i.e. an empty file; root stays
            // null and the run fails below.
            if (min1 == Long.MAX_VALUE){
                headerLength -= 3;
                break;
            }
            // The smaller node becomes the left child; if no second node exists it is the finished
            // tree.
            root = knListe[index1];
            knListe[index1] = null;

            for (int k=0; k<knListe.length; k++)
                if ((knListe[k] != null) && knListe[k].counter < min2){
                    min2 = knListe[k].counter;
                    index2 = k;
                }
            if (min2 == Long.MAX_VALUE) break;

            // Each merged node reserves 3 header bytes (flags, left, right). Its address comes
            // from the static counter, in creation order; huffman resets the counter at its start.
            Knoten kn = new Knoten(3);
            kn.left = root;
            kn.right = knListe[index2];
            kn.counter = min1+min2;
            // The merged node takes the second child's slot so it joins the next minimum search.
            knListe[index2] = kn; // alten knoten durch neu ersetzen

            headerLength += 3;
            vorletzte = letzte;
            letzte = HuffmanList.length();
            HuffmanList += add;
            // After every 21 appended entries a backslash-newline is inserted so the assembler
            // line continues.
            if (++entriesPerLine > 20){
                entriesPerLine = 0;
                HuffmanList += " \\\n ";
            }
            add = kn.recordString()+", ";
        } //Huffmanliste abgeschlossen

        System.out.println("Erzeuge Header...");
        String strAusgabe = "";
        if (root != null){
            // Nur ein Zeichen: die Wurzel wird ein Record mit dem Blatt als beiden Einträgen (Code 0)
            if (root.isBlatt()){
                Knoten blatt = root;
                root = new Knoten(3);
                root.left = root.right = blatt;
                headerLength += 3;
            }
            int v = 0; // Recordflags
            if (vierbit)
                v |= 0x40; // 4-Bit-Modus
            root.address = -root.address;
            // Setzte flags:
            if (!root.left.isBlatt()){
                v |= 2; // linker Eintrag ist ein Record
                headerLength -= 3;
                // Die Records der Wurzelkinder sind die letzten der Liste und werden abgeschnitten
                HuffmanList = HuffmanList.substring(0, root.right.isBlatt() ? letzte : vorletzte);
            }else
                headerLength++;
            if (!root.right.isBlatt()){
                v |= 1; // rechter Eintrag ist ein Record
                if (root.left.isBlatt())
                    headerLength -= 3;
                HuffmanList = HuffmanList.substring(0, root.left.isBlatt() ? letzte : vorletzte);
            }else{
                if (root.left.isBlatt())
                    headerLength -= 3;
                headerLength++;
            }

            // Adds two bytes each for header and source length plus the root flag byte. Example
            // with two symbols: 3 from one merge, +1 for the left leaf, -3 and +1 for the right
            // leaf, +5 gives 7, matching the 2+2+1+1+1 bytes written before the rest header.
            headerLength += 5;

            //in 0 und 1 kodieren
            StringBuffer content = new StringBuffer();
            {
                InputStream IS2 = new FileInputStream(encodeFile);

                System.out.println("Kodiere Daten...");
                // The second pass rereads the file; encode searches the tree from the root for
                // each symbol.
                for (int i = 0; i < numBytes; i++){
                    int value = IS2.read();
                    if (vierbit){ // 4-Bit Modus
                        int l = value & 0x0F;
                        int h = (value & 0xF0) >> 4;

                        content.append(root.encode(l));
                        content.append(root.encode(h));
                    }else{ // 8-Bit Modus
                        content.append(root.encode(value));
                    }
                }
                IS2.close();
            }
            strAusgabe = content.toString();
            // Zero bits fill the last byte; 13 code bits get 3 zeros and make 2 output bytes.
            while (strAusgabe.length()%8 != 0)
                strAusgabe += "0"; //um 8er teilbar zu machen

            System.out.println("Fertig.");
            //datei speichern
            File outFile=(outPath == null) ? null : new File(outPath);
            // Repeats the save dialog while the chosen file exists and overwriting is not
            // confirmed; cancelling the first dialog exits with code 1.
            if (outPath == null)
                do {
                    if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
                        outFile = fc.getSelectedFile();
                    if (outFile == null){
                        System.out.println("Abbruch!");
                        System.exit(1);
                    }
                }
                while (outFile.exists() &&
                        JOptionPane.showConfirmDialog(null, "Die Datei existiert bereits, soll sie überschrieben werden?", "Überschreiben?", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION);

            System.out.println("Schreibe Daten...");
            // Opened without append, so an existing file is truncated.
            final PrintWriter PW = new PrintWriter(new FileOutputStream(outFile, false), true);
            PW.println("/*----------[ASM Data]-------------");
            PW.println("header bytes:\t\t"+headerLength);
            PW.println("Original size bytes:\t"+numBytes);
            if (vierbit) PW.println("4BitModus:\tja");
            {
                int compSize = strAusgabe.length()/8;
                // The header counts against the saving: 1000 source bytes, 600 data bytes and 40
                // header bytes give rint(100*(1-640/1000)) = 36; the rate turns negative when
                // output exceeds input.
                int compRate = (int) Math.rint(100.0*(1.0-(float) (compSize+headerLength)/numBytes));
                PW.println("Compressed size bytes:\t"+compSize);
                PW.println("Compressions Rate:\t\t"+compRate+"%*/\n");
                info =   "Datei erfolgreich koprimiert!\n"+
                            "\nheader bytes: "+headerLength+"\n"+
                            "Original size bytes: "+numBytes+"\n"+
                            "4BitModus: "+vierbit+"\n"+
                            "Compressed size bytes: "+compSize+"\n"+
                            "Compressions Rate: "+compRate+"%";
            }
            //datenheader
            PW.print(".db /*Header Bytes*/ HIGH("+headerLength+"), LOW("+headerLength+"), ");
            PW.print("/*SourceData Length*/ HIGH("+numBytes+"), LOW("+numBytes+"), ");

            //root:
            PW.print("/*Root Record*/ "+v+", ");
            // A leaf entry is its symbol value, a record entry its full three-value record, which
            // is why a record child kept 3 counted bytes.
            if (root.left.isBlatt()){
                PW.print("/*Erster Eintrag*/ "+root.left.c);
            }else{
                PW.print("/*Erster Eintrag*/ "+root.left.recordString());
            }
            if (root.right.isBlatt()){
                PW.print(", /*Zweiter Eintrag*/ "+root.right.c);
            }else{
                PW.print(", /*Zweiter Eintrag*/ "+root.right.recordString());
            }

            PW.print(", /*RestHeader*/ "+HuffmanList);
            PW.print("\\\n/*Ab hier folgen die Daten */");

            //ausgabe codieren:
            String codeStr;
            int anz = strAusgabe.length();

            // j runs one ahead of the written byte count, so a continuation is emitted before the
            // 20th, 40th and later bytes.
            int j = 1;
            for (int i = 0; i<anz;){
                if (j%20==0)
                    PW.println("\\");
                // After padding anz is a multiple of 8, so each substring is a full byte.
                codeStr = strAusgabe.substring(i,i+8);
                // No leading zero is printed, so bits 00001010 become 0xA.
                PW.print("0x"+Integer.toHexString(Integer.valueOf(codeStr, 2).intValue()).toUpperCase()); // komprimierten code ausgeben
                i += 8;
                j++;
                if (i < anz)
                    PW.print(", ");
            }

            // j-1 is the data byte count; when header plus data is odd a zero byte makes the total
            // even.
            if ((j-1+headerLength)%2 != 0)
                PW.println(", /*Padding*/ 0 /*End of Data*/");
            else
                PW.println(" /*End of Data*/");
            PW.close();
        }
        else{
            System.out.println("Failed!");
            System.exit(3);
        }
        System.out.println("Fertig.");
    }

    /**
     *  Knoten des Huffman-Baums.
     */
    private static class Knoten{

        /**
         * Leaf constructor: address keeps -10, and huffman sets c.
         */
        Knoten(){}

        /**
         * @param  bytes  Anzahl Bytes, die der Record im Header belegt
         */
        Knoten(int bytes){
            // Addresses advance by 3 per record in creation order: 0, 3, 6 and so on; at most 256
            // leaves give at most 255 records, so addresses stay at or below 762.
            this.address = nextAddress;
            nextAddress += bytes;
        }

        /**
         *  Liefert den Bitcode eines Zeichens als String aus 0 und 1,
         *  oder null, wenn das Zeichen nicht im Teilbaum vorkommt.
         */
        String encode(int character){

            // Merged nodes keep c = -1, which no byte or nibble equals, so only leaves match; each
            // level prefixes 0 or 1, e.g. a leaf right of the left child yields "01".
            if (character == c)
                return "";

            if (left != null){
                String s = left.encode(character);
                if (s != null)
                    return "0"+s;
            }
            if (right != null){
                String s = right.encode(character);
                if (s != null)
                    return "1"+s;
            }
            return null;
        }

        /**
         * Sums over the whole subtree, counting 3 for a matching record and 1 for a matching leaf;
         * every leaf keeps address -10, so searching -10 counts all leaves.
         */
        int countRecords(int adresse){
            if (this.address == adresse)
                if (isBlatt())
                    return 1;
                else
                    return 3;
            if (isBlatt())
                return 0;
            return (right.countRecords(adresse) + left.countRecords(adresse));
        }

        /**
         * The non-short-circuit | visits both subtrees even after a match.
         */
        boolean printRecord(int adresse){
            if (this.address == adresse)
                return true;
            if (isBlatt())
                return false;
            return (right.printRecord(adresse) | left.printRecord(adresse));
        }

        /**
         * Pre-order search, left before right; a matching leaf yields null from recordString, so
         * the search goes on in the right subtree.
         */
        String getRecordString(int adresse){
            if (this.address == adresse)
                return recordString();
            if (isBlatt())
                return null;
            String recordStr = left.getRecordString(adresse);
            if (recordStr != null) // Achtung! "" wird als positiv gewertet
                return recordStr;
            return right.getRecordString(adresse);
        }

        /**
         *  Verringert alle zielbaum addressen b denen
         *      originaladresse grösser oder gleich minAdresse ist.
         *
         * @param  minAdresse  minimal notwendige addresse um dekrementiert zu werden
         * @param  betrag      Betrag, um den die adresse verringert wird
         */
        void dec(int minAdresse, int betrag){
            // Visits every node of the subtree, leaves included.
            if (address >= minAdresse)
                address -= betrag;
            if (left != null)
                left.dec(minAdresse, betrag);
            if (right != null)
                right.dec(minAdresse, betrag);
        }

        /**
         *  Liefert den Record als "flags, links, rechts"; für Blätter null.
         */
        String recordString(){
            if (isBlatt())
                return null;
            String str = "";
            int v = 0; // Recordflags
            if (vierbit)
                v |= 0x40; // 4-Bit-Modus
            // Flag bits: 2 and 1 mark record entries, 4 and 8 mark addresses above 255, 0x10 and
            // 0x20 mark addresses above 511, for left and right.
            if (!left.isBlatt()){
                v |= 2; // linker Eintrag ist ein Record
                if (left.address > 0xFF){
                    v |= 4; // linke adresse > 255
                    int l = left.address - 256;
                    if (l > 0xFF){
                        v |= 0x10; // linke adresse > 511
                        l -= 256;
                    }
                    str += "/*"+left.address+"*/"+l; // address
                }else
                    str += left.address; // address
            }else
                str += left.c; // Character
            str += ", ";
            if (!right.isBlatt()){
                v |= 1; // rechter Eintrag ist ein Record
                if (right.address > 0xFF){
                    v |= 8; // rechte adresse > 255
                    int r = right.address - 256;
                    if (r > 0xFF){
                        v |= 0x20; // rechte adresse > 511
                        r -= 256;
                    }
                    str += "/*"+right.address+"*/"+r; // address
                }else
                    str += right.address; // address
            }else
                str += right.c; // Character
            // The flag byte comes first, as in the root line written by huffman.
            return v+", "+str;
        }

        /**
         * Debug print: a leaf prints its symbol as a char and returns it, a record prints flags
         * and child addresses and returns 0; these flags lack the address-range bits of
         * recordString.
         */
        int record(){
            if (isBlatt()){
                System.out.println((char) c);
                return c; //Kein Record
            }
            int v = 0; //flags
            if (vierbit)
                v |= 0x40; // 4-Bit-Modus
            if (!left.isBlatt()){
                v |= 2;
            }
            if (!right.isBlatt()){
                v |= 1;
            }
            System.out.println("["+address+"] RR: "+v+" AL: "+left.address+" AR: "+right.address);
            return 0;
        }

        boolean isBlatt(){
            // Merged nodes always get both children, so leaves are exactly the nodes from the
            // counting pass.
            return (left==null | right==null);
        }

        /**
         * Occurrence count for leaves, sum of both children for merged nodes; long matches the
         * file length type.
         */
        long counter = 0;

        Knoten left = null;

        Knoten right = null;

        /**
         * Symbol value for leaves, -1 for merged nodes.
         */
        int c = -1;

        /**
         * -10 stays on leaves, which never receive an address.
         */
        int address = -10;

        /**
         * Shared by all nodes as the next free header offset.
         */
        static int nextAddress = 0;
    }
}
