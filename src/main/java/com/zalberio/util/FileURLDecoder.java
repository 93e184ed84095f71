package com.zalberio.util;

/**
 * A class to decode URL file paths
 * 
 */

public class FileURLDecoder
{


	/**
	 * Replaces all sequences of percent-escaped hexadecimal digits of the format %XX 
	 * with the characters they encode, using the platform's default charset.
	 * If the input string contains no characters of the format %XX then the input
	 * string is returned unchanged.
	 *
	 * @param inEncodedStr file path to be decoded 
	 *
	 * @return The edited file path.
	 *
	 * @throws IllegalArgumentException if input string uses an invalid 
	 * escape pattern 
	 */
    public static String decode(String inEncodedStr) 
	{

		boolean edited = false;	
		StringBuffer result = new StringBuffer(); 
		final int size = inEncodedStr.length();
		for (int i = 0; i < size;)
		{ 
			char c = inEncodedStr.charAt(i);		    
			if (c == '%') 
			{  	
				try 
				{ 
					// Each escape takes three characters, so (size - i) / 3 is an upper bound for
					// the bytes decoded here. For "%41%42" this gives 2.
					byte[] bytes = new byte[(size - i) / 3];
					int pos = 0; 
					// Consecutive escapes are collected into one byte array so a multi-byte
					// character spanning several escapes decodes as a whole.
					while (((i+2) < size) && (c == '%')) 
					{
						bytes[pos++] = (byte)Integer.parseInt(
							inEncodedStr.substring(i + 1, i + 3),16); 						 

						if ((i += 3) < size)
							c = inEncodedStr.charAt(i);				
					} 
					// A '%' with fewer than two characters after it is rejected.
					if ((i < size) && (c == '%')) 
					{ 
						throw new IllegalArgumentException(
							"FileURLDecoder: Incomplete trailing escape (%) pattern"); 
					} 

					// The bytes are decoded with the platform default charset.
					result.append(new String(bytes, 0, pos)); 
					edited = true;
				} 
				catch (NumberFormatException e) 
				{ 
					throw new IllegalArgumentException(
							"FileURLDecoder: Illegal hex characters in escape (%) pattern - "  
							+ e.getMessage()); 
				} 
			} 	

			else
			{			
				result.append(c);  
				++i;
			}	
		}			
				
		// Returns the original instance when no escape was found.
		return edited ? result.toString() : inEncodedStr; 
    } 

	
}
