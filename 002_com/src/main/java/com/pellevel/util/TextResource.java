/*
 * Reads a classpath resource into memory and serves it as newline-separated UTF-8 lines. open
 * loads the bytes and gathers the leading lines that begin with '*', without that character, into
 * entries. It then calls seekPage, which fills lines with one page of perPage lines taken after
 * those header lines. The lines array is shared: it first holds the header lines while they are
 * counted and is then overwritten by the page.
 */
package com.pellevel.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public final class TextResource {
    public String[] lines;
    public int perPage;
    public int currentPage = -1;
    public String[] entries;
    byte[] data;
    private int dataLength;

    /**
     * Reads the stream twice: the first pass only counts bytes through a 1 KB buffer, and the
     * second reopens the resource and fills an array of exactly that size with readFully. Returns
     * null if either pass throws IOException.
     */
    private static byte[] loadBytes(String name) {
        InputStream is;
        byte[] resource;
        byte[] buffer = new byte[1024];
        int total = 0;
        try {
            int length;
            // first pass only measures the resource size
            is = buffer.getClass().getResourceAsStream(name);
            do {
                if ((length = is.read(buffer)) <= 0) break;
                total += length;
            } while (true);
            is.close();
            is = buffer.getClass().getResourceAsStream(name);
            resource = new byte[total];
            new DataInputStream(is).readFully(resource);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(e.getMessage());
            return null;
        }
        return resource;
    }

    public final String[] open(String resName, int nLines, int page) {
        int i;
        this.data = TextResource.loadBytes(resName);
        this.perPage = nLines;
        this.lines = new String[this.perPage];
        this.dataLength = this.data.length;
        this.currentPage = -1;
        int pos = 0;
        int entryCount = 0;
        // leading lines starting with '*' are header entries
        do {
            // The test also consumes the first byte of the first non-header line, which does no
            // harm because seekPage rescans from offset zero.
            if (pos >= this.dataLength || (i = this.data[pos++]) != 42) {
                break;
            }
            // start skips the '*', and a carriage return is left out of length, so a CRLF line
            // yields its text without the trailing CR.
            int start = pos;
            int length = 0;
            do {
                if (pos >= this.dataLength) break;
                int c = this.data[pos++];
                if (c == 10) break;
                if (c == 13) continue;
                ++length;
            } while (true);
            try {
                // Header lines are stored in lines, which has nLines slots, so a resource may have
                // at most nLines of them before entries is copied out.
                this.lines[entryCount++] = new String(this.data, start, length, "UTF-8");
                continue;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                System.out.println(e);
                continue;
            }
        } while (true);
        this.entries = new String[entryCount];
        for (i = 0; i < entryCount; ++i) {
            this.entries[i] = this.lines[i];
        }
        this.seekPage(page);
        return this.lines;
    }

    private void seekPage(int page) {
        int i;
        // A negative page, or the page already loaded, leaves lines unchanged; open resets
        // currentPage to -1, so its own call always loads.
        if (page < 0 || page == this.currentPage) {
            return;
        }
        this.currentPage = page;
        int pos = 0;
        for (i = 0; i < this.entries.length; ++i) {
            while (pos < this.dataLength && this.data[pos++] != 10) {
            }
        }
        int skip = page * this.perPage;
        for (i = 0; i < skip; ++i) {
            while (pos < this.dataLength && this.data[pos++] != 10) {
            }
        }
        i = 0;
        do {
            // If the data runs out early, the remaining slots get empty strings because length
            // stays zero.
            if (i >= this.perPage) break;
            int start = pos;
            int length = 0;
            do {
                int nextChar;
                if (pos >= this.dataLength || (nextChar = this.data[pos++]) == 10) break;
                if (nextChar == 13) continue;
                // an escaped "\n" becomes a real line break
                if (nextChar == 92 && pos < this.dataLength && this.data[pos] == 110) {
                    int j;
                    // The edit is made in data itself: the backslash becomes byte 10, the
                    // following bytes shift left one place over the 'n', and dataLength shrinks by
                    // one, so the change persists for later seeks. The inserted 10 counts in
                    // length, since the line-end test already ran for that byte.
                    this.data[pos - 1] = 10;
                    --this.dataLength;
                    for (j = pos; j < this.dataLength; ++j) {
                        this.data[j] = this.data[j + 1];
                    }
                }
                ++length;
            } while (true);
            try {
                this.lines[i] = new String(this.data, start, length, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            ++i;
        } while (true);
    }
}
