/*
 * Decodes quoted-printable bytes in place. decode then passes the decoded length to the String
 * constructor with the requested charset, falling back to the platform default if that charset is
 * unsupported.
 */
package com.milerel.kclientlibv40;

import java.io.UnsupportedEncodingException;

public class QuotedPrintable 
	{
  private static byte TAB = 9, LF = 10, CR = 13;

  /**
   * Each kept byte is written at outpos, which never passes i, so unread input is never
   * overwritten. The returned count marks the valid prefix of the array.
   */
  public static int decodeInPlace(byte[] bytes, boolean underscoreisSpace) 
  	{
  	int outpos = 0;
  	int len = bytes.length;
  	for (int i = 0; i < len; i++) 
  		{
      byte b = bytes[i];
      if (b == '=') 
      	{
        // An '=' with fewer than two bytes after it is dropped.
        if ((len - i) <= 2)
        	continue;
        
        if (bytes[i + 1] == CR && bytes[i + 2] == LF)
          {
          i += 2; // Soft lineBreak
          continue;
          }
        
        // Only uppercase hex is decoded: "=41" gives 4*16+1 = 65, the letter 'A', turning three
        // input bytes into one. A lowercase "=4a" is left as it is.
        if (isHexDigit(bytes[i + 1]) && isHexDigit(bytes[i + 2]))
        	{
          bytes[outpos] = (byte) (hexValue(bytes[i + 1]) * 16 + hexValue(bytes[i + 2]));
          i += 2;
          outpos++;
          continue;
        	}
        
        // Invalid encoding, we'll copy the bytes as-is below
        if ((b < ' ' || b > 127) && !(b == TAB || b == CR || b == LF)) 
	       continue;
      	}
      else if (underscoreisSpace && b == '_') 
      	{
        bytes[outpos] = ' ';
        outpos++;
      	continue;
      	}
      
      bytes[outpos] = b;
      outpos++;
      }
  	return outpos;
  	}
  
  private static byte hexValue(byte hexDigit) 
  	{
  	return (byte) Character.digit(CUtil.byteToInt(hexDigit), 16);
  	}

  public static String decode(byte[] bytes, String charset, boolean underscoreisSpace) 
  	{
  	int decodedLen = decodeInPlace(bytes, underscoreisSpace);
  	try 
  		{
  		return new String(bytes, 0, decodedLen, charset);
  		} 
  	catch (UnsupportedEncodingException e) 
  		{
    	return new String(bytes, 0, decodedLen);
  		}
  	}

  private static boolean isHexDigit(byte b) 
  	{
  	return (b >= '0' && b <= '9') || (b >= 'A' && b <= 'F');
  	}

	}
