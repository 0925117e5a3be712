/*
 * Reads named entries out of one packed file whose text header lists each entry's path and byte
 * length, followed by the entries' data back to back. The constructor opens the file and parses
 * the header into a map of offsets measured from the start of the data. getInputStream then seeks
 * to an entry and copies it into a reusable buffer. isValid checks that the header's lengths add
 * up to the file size. A failed open leaves exists and isValid reporting false.
 */
package com.telbelor;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NotObbReader {	
    private RandomAccessFile obbFile			= null;
    private Map<String, EntryInfo> entries  	= new HashMap<String, EntryInfo>();
    /**
     * Byte position just past the header's terminating empty line; every entry offset is added to
     * it.
     */
    private long globalOffset   				= 0;
    private byte[] dataBuffer					= new byte[2000000];	// Initial buffer size, grows for larger entries

    private class EntryInfo {
        public long length;
        public long offset;
    }
    
    public NotObbReader(String obbFilePath){
        try{
            Log.d("NE", "NotObbReader - obbFilePath: "+obbFilePath);
            
            obbFile = new RandomAccessFile(obbFilePath, "r");
            readEntries();
        }catch(Exception e) {
            // A null file marks a failed open or header parse; exists() and isValid() report false
            // from then on. A file opened before the parse failed is closed first.
            try {
                if (obbFile != null) obbFile.close();
            } catch(IOException closeError) {
            }
            obbFile = null;
            Log.e("NE", e.getMessage());
        }
    }
    
    public boolean exists() {
        return obbFile != null;
    }
    
    public boolean isValid() {
        boolean result = false;
        try{
            if(obbFile != null) {
                // Expected size is header size plus every entry length: a 20-byte header with
                // entries of 10 and 5 bytes needs a 35-byte file.
                long realFileLength = globalOffset;
                Iterator<Map.Entry<String, EntryInfo>> dictIter = entries.entrySet().iterator();
                while (dictIter.hasNext()) {
                    Map.Entry<String, EntryInfo> keyVal = dictIter.next();
                    EntryInfo entry = keyVal.getValue();
                    realFileLength += entry.length;
                }
                result = obbFile.length() == realFileLength;
            }
        } catch(Exception e) {
        }
        return result;
    }

    public InputStream getInputStream(String tagName) {
    	InputStream result 	= null;
    	try {
	    	EntryInfo entry = entries.get(tagName);
	        if( entry != null ) {
	            // Grows the buffer to exactly the entry's length when the entry is larger, and
	            // never shrinks it.
	            if( dataBuffer.length < entry.length )
	            	dataBuffer = new byte[(int)entry.length];
	            obbFile.seek(this.globalOffset + entry.offset);
	            obbFile.read(dataBuffer, 0, (int)entry.length);
	            // The returned stream wraps the shared buffer, so a later call overwrites bytes
	            // that an earlier stream has not read yet.
	            result = new ByteArrayInputStream(dataBuffer, 0, (int)entry.length);
	        }
    	} catch(Exception e) {
            Log.e("NE", e.getMessage());
    	}
        return result;
    }

    // Header: pairs of lines (path, length) terminated by an empty line; data follows.
    private void readEntries() throws IOException {
        obbFile.seek(0);
        long offset = 0;
        for(;;) {
            String currentEntry = obbFile.readLine();
            if( currentEntry.isEmpty() ) break;

            EntryInfo entry = new EntryInfo();
            entry.length = Long.parseLong(obbFile.readLine(), 10);
            // Offsets accumulate in header order: for a header listing a with length 10 and then b
            // with length 5, a sits at 0 and b at 10, both counted from globalOffset.
            entry.offset = offset;

            offset += entry.length;
            entries.put(currentEntry, entry);
        }
        this.globalOffset = obbFile.getFilePointer();
    }
}
