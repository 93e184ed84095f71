package com.zalberio.util;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * A class to encode URL file paths replacing characters
 * prohibited in URL file paths with their percent-escaped 
 * hexadecimal forms
 * 
 */

public class FileURLEncoder
{
	
	/**
	 * Value 32; subtracting it from a lowercase ASCII letter gives the uppercase letter.
	 */
	static final int ASCII_CASE_OFFSET = 'a' - 'A';		

	// do not instantiate this class
	// 
	private FileURLEncoder() {}

	
	/**
	 * Replaces the characters <code>" * : &lt; &gt; ? |</code> in a file path with
	 * the percent-escaped, upper case hexadecimal forms of their bytes in the
	 * platform's default encoding. All other characters are kept.
	 *
	 * @param inFileUrl file path to be escaped 
	 *
	 * @return The edited file path, or the argument itself if nothing was escaped.
	 */
	public static String encode(String inFileUrl) 
	{
		boolean edited = false;
		StringBuffer out = new StringBuffer(inFileUrl.length());
		ByteArrayOutputStream out_internal = new ByteArrayOutputStream(4);
		// Characters are encoded to bytes through the platform default charset into out_internal.
		BufferedWriter WriterOut = new BufferedWriter(new OutputStreamWriter(out_internal));
         
		for (int index = 0; index < inFileUrl.length(); index++)
		{
		   	char c = inFileUrl.charAt(index);

			switch (c)
			{
			case '"':
			case ':':
			case '<':
			case '>':
			case '?':
			case '*':
			case '|':		
				try
				{
					WriterOut.write(c);
					// The flush pushes the encoded bytes into out_internal before they are read
					// below.
					WriterOut.flush();
				}
				catch(IOException e)
				{
					// On a write failure the character is dropped from the output, not copied
					// unchanged.
					out_internal.reset();
					continue;
				}
				byte[] ba = out_internal.toByteArray();
				for (int j=0; j < ba.length; j++)
				{
					out.append('%');
					// High nibble first; a byte 0x3A becomes "%3A".
					char ch = Character.forDigit((ba[j] >> 4) & 0xF, 16);
					// converting to use uppercase letter as part of the hex value
					if (Character.isLetter(ch))
					{
						ch -= ASCII_CASE_OFFSET;
					}  
					out.append(ch);
					ch = Character.forDigit(ba[j] & 0xF, 16);
					if (Character.isLetter(ch))
					{
						ch -= ASCII_CASE_OFFSET;
					}  
					out.append(ch);  
				}
				// Clears the bytes so the next escaped character does not repeat this one.
				out_internal.reset();
				edited = true; 
				continue;
				
			default:
					out.append(c);
			}
		}
		String ret = out.toString();
		// Returns the original instance when nothing was escaped.
		return edited ? ret : inFileUrl;		
	}

}
