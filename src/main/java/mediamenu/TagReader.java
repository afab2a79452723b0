/*
 * Splits a byte stream into raw tags. The constructor skips to the first '<' and keeps one byte of
 * lookahead in current. readTag returns the bytes from there through the next '>', after leading
 * whitespace. tagName and findAttribute work on those bytes, and findAttribute decodes keys and
 * values as modified UTF-8 via DataInputStream.readUTF.
 */
package mediamenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TagReader {
	
    private InputStream input;
    /**
     * Lookahead byte; -1 once the stream is exhausted.
     */
    private int current;
	
    public TagReader(InputStream in) throws IOException {
        input = in;
        while((current = in.read()) != '<' && current != -1) ;
    }

    /**
     * At end of input this returns an empty array.
     */
    public final byte[] readTag() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        skipWhitespace();
        for(; current != -1 && current != '>'; current = input.read())
            baos.write(current);

        if(current != -1) {
            baos.write(current);
            current = input.read();
        }
        return baos.toByteArray();
    }

    private void skipWhitespace() throws IOException {
        for(; current != -1 && (current == '\r' || current == '\n' || current == ' ' || current == '\t'); current = input.read());
    }

    // decodes length bytes at offset as modified UTF-8 by prefixing a length header
    private static String decodeUtf(byte bytes[], int offset, int length) {
        // The two header bytes hold the length big-endian: a length of 300 is written as 1 and 44.
        // Bytes that are not valid modified UTF-8 give null.
        byte data[] = new byte[length + 2];
        data[0] = (byte)(length >> 8);
        data[1] = (byte)length;
        for(int k = 0; k < length; k++)
            data[k + 2] = bytes[offset + k];

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        try {
            String s = in.readUTF();
            in.close();
            return s;
        }
        catch(Throwable throwable) {
            return null;
        }
    }

    /**
     * Expects key="value" pairs with no spaces around '='. Trace for <item name="A" code="7"> and
     * "code": the key "name" spans 6 to 10, then start jumps past its closing quote to 15, and
     * "code" ends at '=' 19. The value runs from 21 to the quote at 22, giving "7". A missing key
     * or malformed tag gives null.
     */
    public static String findAttribute(byte tag[], String name) {
        int start;
        for(start = 0; start < tag.length && tag[start] != ' '; start++) ;
        start++;
        int equals = start + 1;
        try {
            while(tag[start] != '>') {
                for(; tag[equals] != '=' && equals < tag.length; equals++) ;
                String key = decodeUtf(tag, start, equals - start).trim();
                if(key.equals(name)) {
                    int valueStart = equals + 2;
                    int valueEnd;
                    for(valueEnd = valueStart; tag[valueEnd] != '"'; valueEnd++) ;
                    return decodeUtf(tag, valueStart, valueEnd - valueStart);
                }
                for(start = equals + 2; tag[start] != '"'; start++) ;
                start += 2;
                equals = start + 1;
            }
            return null;
        }
        catch(Throwable throwable) {
            return null;
        }
    }

    /**
     * Strips the '<', then cuts at the first space, or else before the final '>': "<list>" gives
     * "list". An empty tag throws StringIndexOutOfBoundsException.
     */
    public static String tagName(byte tag[]) {
        String s = (new String(tag)).trim();
        int space = s.indexOf(' ');
        return s.substring(1, space < 0 ? s.length() - 1 : space).trim();
    }
}
