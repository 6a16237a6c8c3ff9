/*
 * Splits a string once on a regular-expression separator and hands out the pieces in order,
 * returning an empty string after the last one.
 */
package com.milerel.kclientlibv40;

public class CMyToken
{
	String []m_tokenizedString;
	int m_currentIndex;
	
	public CMyToken(String strInit, String separator)
	{
		m_tokenizedString = strInit.split(separator);
		
		m_currentIndex = 0;
	}
	
	public boolean HasTokens()
	{
		return (m_currentIndex < m_tokenizedString.length);
	}
	
	public String GetNextToken()
	{
		String token = "";
		
		if (HasTokens())
			token = m_tokenizedString[m_currentIndex++];
		
		return token;
	}
}
