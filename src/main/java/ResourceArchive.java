/*
 * Loads a packed resource file that holds a name table and one data block, then serves entries by
 * name as raw bytes, streams, images or decoded strings. The constructor reads three big-endian
 * header ints, splits the table into names and sizes, and places entries back to back by summing
 * sizes into offsets. readBytes copies an entry out and, when its first four bytes equal
 * LZ_HEADER, replaces it with the output of decompressLz. openStream, loadImage and readString all
 * find names through indexOf.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceArchive
{
	private byte[][] entries;
	private int[] entrySizes;
	/**
	 * Start of each entry in data, equal to the sum of all earlier entry sizes.
	 */
	public int[] offsets;
	/**
	 * Filled only when the constructor gets bigFile true, and every lookup method reads from it.
	 */
	private byte[] data;
	private int tableSize;
	private int count;
	private int totalSize;
	
	public static final byte[]	LZ_HEADER 	= new byte[] {(byte) 0x0a, (byte) 0x0b, (byte) 0x0c, (byte) 0x21};
	public static final byte[]	RAW_HEADER 	= new byte[] {(byte) 0x0a, (byte) 0x0b, (byte) 0x0c, (byte) 0x2e};

	public final InputStream openStream(String f)
	{
		try {
			// Any failure, including a name that is not found, ends in null.
			return new ByteArrayInputStream(readBytes(f));
		} catch (Exception ex) {}

		return null;
	}
	
	public ResourceArchive(String path, boolean bigFile)
	{
		try
		{
			DataInputStream in = new DataInputStream("o".getClass().getResourceAsStream(path));
			byte[] buffer = new byte[4];
			
			in.readFully(buffer);
			totalSize 	= readInt(buffer);
			
			in.readFully(buffer);
			tableSize 	= readInt(buffer);
			
			in.readFully(buffer);
			count 	  	= readInt(buffer);
			
			byte[] tempTable = new byte[tableSize];
			
			in.readFully(tempTable);
			
			entries 	= new byte[count][];
			offsets 	= new int[count];
			entrySizes 	= new int[count];
			
		    int size = 0; 
			
			int entryStart 		 	= 0;
			int currentEntryIndex 	= 0;
			int currentOffset 	 	= 0;
			
			// each table entry: 4-byte size followed by the name, terminated by '\r'
			for(int i = 0; i < tempTable.length; i++)
			{
				// Byte 13 ends a name, and the last table byte also closes the final entry.
				if(tempTable[i] == 13 || i == tempTable.length - 1)
	            {
	                // Fragments no longer than the 4-byte size field are skipped without using up
	                // an index.
	                if(i - entryStart - 4 > 0)
	                {
	                	entrySizes[currentEntryIndex] = 
	                    ((tempTable[entryStart + 0] << 24) | 
	                    		((tempTable[entryStart + 1] & 0xFF) << 16) | 
	                    		 ((tempTable[entryStart + 2] & 0xFF) << 8)  | 
	                    		(tempTable[entryStart + 3] & 0xFF));
	                	
	                	offsets[currentEntryIndex] = currentOffset;
	                	// Offsets follow table order, so sizes 10 and 20 give offsets 0 and 10.
	                	currentOffset += entrySizes[currentEntryIndex];
	                	
	                	size 	 = i - entryStart - 4;
					    entries[currentEntryIndex] = new byte[i - entryStart - 4];
					    
					    for(int j = 0; j < size; j++)
					    	entries[currentEntryIndex][j] = tempTable[entryStart + 4 + j];
					    
					    entryStart = i + 1;
					    currentEntryIndex++;
	                }
	            }
	        }
			
			if(bigFile)
			{
				// totalSize covers the whole file, so the data block is what remains after the 12
				// header bytes and the table.
				data = new byte[totalSize - tableSize - 12];				
				in.readFully(data);
			}
			
			in.close();
			System.gc();
		}
		
		catch(IOException e){}
	}
	
	public static final int readInt(byte[] bytes)
	{
		// Big-endian: bytes 0, 0, 1, 2 give 258.
		return bytes[3] & 0xFF | (bytes[2] & 0xFF) << 8 | (bytes[1] & 0xFF) << 16 | (bytes[0] & 0xFF) << 24;
	}
	
	public final Image loadImage(String s)
	{
      	int i = 0;
      	  	
      	Image image = null;
      	
 		// A missing name and an image that createImage rejects both give null.
 		if((i = indexOf(s)) == -1)
 				return null;
 		
 		try
 		{
 			image = Image.createImage(data, offsets[i], entrySizes[i]);
 		}
 		
 		catch(Exception exception){}
 		return image;
	}
	
	public final String readString(String key)
	{
		// The key must exist. Otherwise indexOf returns -1 and the array access throws.
		int index = indexOf(key);
		
	  	int offset = offsets[index];
	  	int width = entrySizes[index];
	  	
	  	return decodeString(data, offset, width);
	}
	
	// decodes UTF-8 style bytes; the first decoded character is skipped
	public static final String decodeString(byte[] bytes, int offset, int width)
	{
	  	int currentIndex = 0;
	  	int destIndex 	 = 0;
	  	
	  	// Each input byte yields at most one char, so this is always large enough.
	  	char[] chars = new char[width * 2];
	  	
	  	while(currentIndex < width) 
	  	{
	    	try 
	    	{
	      		char ch = 0;
	      		if((bytes[currentIndex + offset] & 0x80) != 0) 
	      		{
	        		if((bytes[currentIndex + offset] & 0x20) != 0) 
	        		{
	          			// Three-byte form when bit 0x20 is set: E2 82 AC gives (2 << 12) + (2 <<
	          			// 6) + 0x2C = 0x20AC.
	          			ch = (char)(((bytes[currentIndex + offset] & 0xf) << 12) + ((bytes[1 + currentIndex + offset] & 0x3f) << 6) + (bytes[2 + currentIndex + offset] & 0x3f));
	
	          			currentIndex += 3;
	        		} 	 
	        		else 
	        		{	   
	          			// Two-byte form: C3 A9 gives (3 << 6) + 0x29 = 0xE9.
	          			ch = (char)(((bytes[currentIndex + offset] & 0x1f) << 6) + (bytes[1 + currentIndex + offset] & 0x3f));
	
	          			currentIndex += 2;
	        		}
	      		} 
	      		else 
	      		{
	        		ch = (char)bytes[currentIndex + offset];
	        		currentIndex++;
	      		}
	      		
	      		chars[destIndex++] = ch;
	    	}
	    	  
	    	catch(Exception exception) 
	    	{
	    		// a sequence cut off by the end of the data
	    		break;
	    	}
	  	}
	  	
	  return new String(chars, 1, destIndex - 1);
	}
	
	public final byte[] readBytes(String key)
	{
		int index = indexOf(key);
			
		byte[] bytes = new byte[entrySizes[index]];
		
		System.arraycopy(data, offsets[index], bytes, 0, bytes.length);
			
		int type  	 = 0;
		
		ByteArrayInputStream  in  = new ByteArrayInputStream(bytes);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
	
		try
		{		
			byte[] header = new byte[4];
			
			in.read(header);
			
			// type stays 0 only if all four header bytes equal LZ_HEADER. Types 1 and 2 both
			// return the copy unchanged, header included.
			for (int i = 2; i >= 0; i--)
			{
				if (header[i] != LZ_HEADER[i])
				{
					type = 1;
				}
			}
			
			if (type == 0 && header[3] != LZ_HEADER[3])
			{
				type = header[3] == RAW_HEADER[3] ? 2 : 1;
			}
			
			if (type == 0)
			{
				// The stream is already past the 4 header bytes, so only the payload is decoded.
				// If decoding throws, the raw copy is returned.
				decompressLz(in, out, 0, 1);
				bytes = out.toByteArray();
			}
		}
			
		catch (Exception ex) {}
			
		return bytes;
	}
	
	public final int indexOf(String s)
	{
		if (s == null)
		{
			return -1;
		}
		
		byte[] bs = s.getBytes();
		
		for (int i = 0; i < offsets.length; i++)
		{
			if (matches(i, bs))
			{
				return i;
			}
		}
		
		return -1;
	}
	
	// compares the stored name with the key minus its first character
	private boolean matches(int index, byte[] bytes)
	{
		// A key of n bytes matches an n-1 byte name, so the key "xabc" matches the stored name
		// "abc".
		if (entries[index].length != bytes.length - 1)
		{
			return false;
		}
		
		for (int i = 1; i < bytes.length; i++)
		{
			if (entries[index][i - 1] != bytes[i])
			{
				return false;
			}
		}
		
		return true;
	}
	
	// LZSS decoding with a 4 KB ring buffer
	public final int decompressLz(ByteArrayInputStream in, ByteArrayOutputStream out, int offsetIndex, int offsetStep)
	{
		int second 		    = 0;
		int v 			    = 0;
		int flags 		    = 0;
		int state 		    = 0;
		int matchLen      = 0;
		int currentMatch  = 0;
		int offset 		    = 0;
		
		byte[] slidingWindow = new byte[4113];
		int dictIndex 		 	 = 0;
		// 4078 is 4096 minus 18, the longest copy a reference can make.
		int windowPos 		    = 4078;
		
		while (true)
		{
			if (state == 2 && currentMatch <= matchLen)
			{
				// Operator precedence makes this (offset + currentMatch) & 0xfff, which wraps
				// inside the 4096-byte window. Copied bytes are also written back into the window.
				v = slidingWindow[offset + currentMatch & 0xfff];
				slidingWindow[windowPos++] = (byte) v;
				out.write(v);
			    windowPos = windowPos & 0xfff;
				currentMatch++;
				dictIndex++;
			}
			
			else
			{				
				// The flag byte is stored with 0xFF00 above it. After eight shifts, bit 8 clears
				// and the next flag byte is read.
				if (((flags = flags >>> 1) & 0x100) == 0)
				{
					if ((v = in.read()) == -1)
					{
						break;
					}

				    flags = v | 65280;
				}

				// A set flag bit means one literal byte.
				if ((flags & 1) == 1)
				{
					if ((v = in.read()) != -1)
					{
						slidingWindow[windowPos++] = (byte) v;
					    windowPos = windowPos & 0xfff;
						out.write(v);
						dictIndex++;
						state = 1;
					}
					
					else
					{
						break;
					}
				}
				
				else
				{
					if ((v = in.read()) != -1 && (second  = in.read()) != -1)
					{
						// A reference is a 12-bit window position, made from the first byte plus
						// the second byte's high nibble, and a length of the low nibble plus 2.
						// The copy runs while currentMatch <= matchLen, so it copies 3 to 18
						// bytes.
						offset = v | (second & 0xf0) << 4;
						matchLen = (second & 0xf) + 2;
						currentMatch = 0;
						state = 2;
					}
					
					else
					{
						break;
					}
				}
			}
		}
		
		// Number of bytes written, or -1 when none were written.
		return dictIndex == 0 ? -1 : dictIndex;
	}
}
