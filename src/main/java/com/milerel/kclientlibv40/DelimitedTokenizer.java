package com.milerel.kclientlibv40;

// ***************************************************************************
//
//                         DELIMITED TOKENIZER
//
// ***************************************************************************

public class DelimitedTokenizer
{

String source="";
String rest="";
String delimiter="";
boolean tokenFound;
boolean lastPending;
String blockStart;
String blockEnd;

	public DelimitedTokenizer(String p_s)
	{
		source=p_s;
		rest=p_s;
		delimiter=" ";
		tokenFound=false;
		lastPending=false;
		blockStart="";
		blockEnd="";
	}

	boolean hasMoreTokens()
	{
	  // Once the rest holds no delimiter, the remainder is still owed as the last token while
	  // lastPending is set.
	  if(rest.indexOf(delimiter,0)==-1&&lastPending==true) return true;

	  if(rest.indexOf(delimiter,0)!=-1||lastPending==true) return true;

	  return false;
	}
	void setDelimiter(String p_delim)
	{
		delimiter=p_delim;
		// Changing the delimiter may turn the remaining non-empty text into a final pending token.
		if(rest.indexOf(delimiter,0)==-1&&rest.equals("")==false) lastPending=true;

	}

	String nextToken()
	{
		// The final token is returned as it stands, untrimmed, and rest is not cleared.
		if(lastPending==true)
		{
			lastPending=false;
			return rest;
		}

		String s=rest;
		int w_length=s.length();
		int w_idx=s.indexOf(delimiter,0);
		if(w_idx==-1)
		{
			lastPending=true;
			return s;
		}

		tokenFound=true;
		String w_ret=CUtil.leftSubstring(s,w_idx);
		// Drops the token and its one-character delimiter, e.g. "ab,cd" leaves "cd".
		rest=CUtil.rightSubstring(rest,(w_length-(w_idx+1)));
		if(rest.indexOf(delimiter,0)==-1) lastPending=true;
		String w_aux_ret=w_ret.trim();
		String charstr=CUtil.leftSubstring(w_aux_ret,1);
		// a token opened by a quote runs on up to the closing quote
		if(charstr.equals("'"))
		{
			charstr=CUtil.rightSubstring(w_aux_ret,1);
			// A lone quote, or a token without a closing quote, reaches ahead to the next single
			// quote; doubled quotes are skipped as escaped.
			if(charstr.equals("'")==false||w_aux_ret.length()==1)
			{
				for(w_idx=rest.indexOf('\'');w_idx>=0;w_idx=rest.indexOf('\'',w_idx+1))
				{
					w_idx++;
					charstr=CUtil.midSubstring(rest,w_idx,1);
					if(charstr.equals("'")==false)
					{
						w_ret=w_ret+delimiter+CUtil.leftSubstring(rest, w_idx);
						rest=CUtil.substringFrom(rest,w_idx);
						boolean w_delim=rest.startsWith(delimiter);
						if(w_delim) rest=rest.substring(delimiter.length());
						lastPending=rest.indexOf(delimiter,0)==-1&&(w_delim||rest.equals("")==false);
						break;
					}
				}
			}
		}
		// a token opening a block takes in the following tokens until the block is closed
		if(blockStart.equals("")==false&&blockEnd.equals("")==false&&CUtil.leftSubstring(w_aux_ret,blockStart.length()).equals(blockStart))
		{
			// The nested calls keep appending tokens until the joined text ends with blockEnd, so
			// an unclosed block takes in all remaining tokens.
			if(CUtil.rightSubstring(w_aux_ret,blockEnd.length()).equals(blockEnd)==false||w_aux_ret.length()==blockStart.length())
			{
				do
				{
					if(hasMoreTokens()==false) break;
					String w_t=nextToken();
					w_ret+=delimiter+w_t;
					w_aux_ret=w_ret.trim();
				}while(CUtil.rightSubstring(w_aux_ret,blockEnd.length()).equals(blockEnd)==false);
			}
		}
		return w_ret;
	}

}  // END OF CLASS
