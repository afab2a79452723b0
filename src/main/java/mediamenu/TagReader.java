package mediamenu;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TagReader {
	
    private InputStream input;
    private int current;
	
    public TagReader(InputStream in) throws IOException {
        super();
        input = in;
        while((current = in.read()) != 60 && current != -1) ;
    }

    public final byte[] readTag() throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        skipWhitespace();
        for(; current != -1 && current != 62; current = input.read())
            baos.write(current);

        if(current != -1) {
            baos.write(current);
            current = input.read();
        }
        return baos.toByteArray();
    }

    private void skipWhitespace() throws IOException {
        for(; current != -1 && (current == 13 || current == 10 || current == 32 || current == 9); current = input.read());
    }

    // decodes j bytes at i as modified UTF-8 by prefixing a length header
    private static String decodeUtf(byte abyte0[], int i, int j) {
        byte abyte1[] = new byte[j + 2];
        abyte1[0] = (byte)(j >> 8);
        abyte1[1] = (byte)j;
        for(int k = 0; k < j; k++)
            abyte1[k + 2] = abyte0[i + k];

        DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte1));
        try {
            String s1 = datainputstream.readUTF();
            datainputstream.close();
            return s1;
        }
        catch(Throwable throwable) {
            return null;
        }
    }

    public static String findAttribute(byte abyte0[], String s) {
        int i;
        for(i = 0; i < abyte0.length && abyte0[i] != 32; i++) ;
        i++;
        int j = i + 1;
        try {
            while(abyte0[i] != 62) {
                for(; abyte0[j] != 61 && j < abyte0.length; j++) ;
                String s1 = decodeUtf(abyte0, i, j - i).trim();
                if(s1.equals(s)) {
                    int l1 = j + 2;
                    int k1;
                    for(k1 = l1; abyte0[k1] != 34; k1++) ;
                    return decodeUtf(abyte0, l1, k1 - l1);
                }
                for(i = j + 2; abyte0[i] != 34; i++) ;
                i += 2;
                j = i + 1;
            }
            return null;
        }
        catch(Throwable throwable) {
            return null;
        }
    }

    public static String tagName(byte abyte0[]) {
        String s = (new String(abyte0)).trim();
        int i = s.indexOf(' ');
        return s.substring(1, i < 0 ? s.length() - 1 : i).trim();
    }
}
