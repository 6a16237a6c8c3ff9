/*
 * Checks a server's certificates against lists of accepted SHA-256 fingerprints after a wrapped
 * hostname verifier has run. Each verify overload calls the delegate first, then hands
 * certificates to verifyCertificate. verifyCertificate compares the uppercase hex digest of the
 * whole certificate, and separately of the public key bits, with the entries of the matching list.
 * Each check runs only when its list is non-empty. A failure shows up as false or as an exception,
 * depending on the overload.
 */
package com.milerel.kclientlibv40;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class PinningHostnameVerifier implements X509HostnameVerifier 
	{ 
	String certFingerprints = ""; 
	String publicKeyFingerprints = ""; 
	private final X509HostnameVerifier delegate;

	
	/**
	 * Both lists hold hex SHA-256 digests separated by "\r", and case is ignored when matching.
	 */
	PinningHostnameVerifier(X509HostnameVerifier myDelegate,String CertFingerprints,String PublicKeyFingerprints) 
		{
		delegate=myDelegate; 
		certFingerprints = CertFingerprints; 
		publicKeyFingerprints = PublicKeyFingerprints; 
		} 

    @Override 
    public boolean verify(String host, SSLSession session) 
    	{
    	// Pins are checked only for a host the delegate has already accepted.
    	if (!delegate.verify(host, session)) 
    		return false;

    	try 
    		{
    		// Every certificate in the chain must match. Any exception, including a failed cast or
    		// an unverified peer, yields false instead of propagating.
    		for (Certificate cert : session.getPeerCertificates()) 
    			verifyCertificate((X509Certificate) cert);
	    	} 
    	catch (Exception e) 
	    	{
	    	return false;
				}
	    return true;

    	}

	@Override 
  public void verify(String host, SSLSocket ssl) throws IOException 
		{
    // The delegate signals rejection by throwing, so the pins are checked only after it succeeds.
    delegate.verify(host, ssl);
	
    IOException lastE = null;
    Certificate[] certs = ssl.getSession().getPeerCertificates();
    // Returns at the first certificate that passes. If none passes, the first failure's message is
    // rethrown as an IOException.
    for (Certificate cert: certs)
    	try
    		{
        verifyCertificate((X509Certificate) cert);
        return;
     	} 
    	catch (Exception e) 
    		{
        if (lastE == null) 
    			lastE = new IOException(e.getMessage());
    		} 

    if (lastE != null) 
    	throw lastE;

	  } 

    @Override 
    public void verify(String host, X509Certificate cert) throws SSLException 
	    {
	    delegate.verify(host, cert);
      verifyCertificate(cert);
      }
    
    @Override 
    public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException 
	    {
	    delegate.verify(host, cns, subjectAlts);
      // Names alone give no certificate to hash, so this overload fails every time after the
      // delegate runs.
      throw new SSLException("Unable to validate certificate pinning due to hostname verifier method call!");
      }
    
    private void verifyCertificate(X509Certificate cert) throws SSLException 
	    {
	    if (!certFingerprints.equals(""))
	    	{
		    try 
		    	{
		    	MessageDigest md = MessageDigest.getInstance("SHA256");
		      byte[] fingerprint = md.digest(cert.getEncoded());

	        StringBuilder hex = new StringBuilder(2 * fingerprint.length);
	        for (int i = 0; i < fingerprint.length; i++)
	        	{
	            // toHexString sign-extends negative bytes: -128 gives "ffffff80", which is trimmed
	            // to "80", and 10 gives "a", which is padded to "0a". Uppercasing then turns a
	            // 32-byte digest into 64 hex characters.
	            String b = Integer.toHexString(fingerprint[i]);
	            final int length = b.length();
	            switch (length)
	              {
	              case 1:
	              	b = "0" + b;
	                break;
	              case 2:
	              	break;
	              default:
	              	b = b.substring(length - 2, length);
	              }
	            hex.append(b.toUpperCase());
	            }
		    	final String fp = hex.toString();
		    	
			    // Iterate through the accepted certificate fingerprints until we find a match or run out
			    boolean found = false;
			    // CMyToken is given the list and the "\r" separator, and each token it yields is
			    // compared with the digest, ignoring case.
			    CMyToken tk = new CMyToken(certFingerprints,"\r");
			    while (tk.HasTokens())
			    	{
			    	if (tk.GetNextToken().equalsIgnoreCase(fp))
			    		{
			    		found = true;
			    		break;
			    		}
			    	}
			    
			    if (!found) 
			    	throw new SSLException("Server certificate validation falied!\r\nCertificate fingerprint not in accepted list!");

		    	} 
		    catch (Exception e) 
			    {
			    // Every failure here, including the not-found case above, is rethrown as a new
			    // SSLException carrying only the message.
			    throw new SSLException(e.getMessage());
		      }
	    	}
	
	    if (!publicKeyFingerprints.equals(""))
	    	{
		    try 
		    	{
		    	// Parsing the key as SubjectPublicKeyInfo lets the digest below cover only the key
		    	// bit string, not the algorithm identifier around it.
		    	SubjectPublicKeyInfo pki = SubjectPublicKeyInfo.getInstance(new ASN1InputStream(cert.getPublicKey().getEncoded()).readObject());

		    	MessageDigest md = MessageDigest.getInstance("SHA256");
		    	byte[] fingerprint = md.digest(pki.getPublicKeyData().getBytes());
		    	
	        StringBuilder hex = new StringBuilder(2 * fingerprint.length);
	        for (int i = 0; i < fingerprint.length; i++)
	        	{
	            String b = Integer.toHexString(fingerprint[i]);
	            final int length = b.length();
	            switch (length)
	              {
	              case 1:
	              	b = "0" + b;
	                break;
	              case 2:
	              	break;
	              default:
	              	b = b.substring(length - 2, length);
	              }
	            hex.append(b.toUpperCase());
	            }
		    	final String fp = hex.toString();
		    	
			    // Iterate through the accepted certificate public key fingerprints until we find a match or run out
			    boolean found = false;
			    CMyToken tk = new CMyToken(publicKeyFingerprints,"\r");
			    while (tk.HasTokens())
			    	{
			    	if (tk.GetNextToken().equalsIgnoreCase(fp))
			    		{
			    		found = true;
			    		break;
			    		}
			    	}
		    	
			    if (!found) 
			    	throw new SSLException("Server certificate validation falied!\r\nPublic Key fingerprint not in accepted list!");
		     	} 
		    catch (Exception e) 
			    {
			    throw new SSLException(e.getMessage());
		      }
	    	}
    	}
    
	}
