/*
 * Reads an HTTP request description from a script command's item string, evaluates each field
 * against the command's variables, and then sends the request one of two ways. If a sync number is
 * given, the request goes to a SyncEngine. Otherwise it is run directly with an Apache HttpClient,
 * optionally with a PKCS12 client certificate and certificate or key pinning. Both ways produce a
 * body, a header block, a status code and a reason, which are written to form targets. The
 * command's error state is then set or cleared from the outcome.
 */
package com.milerel.kclientlibv40;
import android.os.Handler;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpTrace;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BufferedHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.CharArrayBuffer;
import org.apache.http.util.EntityUtils;

public class ScriptCommands {

    /**
     * Splits a command's item string into its positional fields; it is taken from
     * CDadosCarregados.startMarker rather than a literal, so it always follows that value.
     */
    static final String TOKEN_SEPARATOR = CDadosCarregados.startMarker;
    /**
     * Receives the response values through SetTarget and is also handed to SyncEngine and
     * PinnedHttpClient.
     */
    CMyFormDlg form;
    ExpressionEvaluator helper;
    boolean busy = false;
    /**
     * Passed unchanged to every SyncEngine created for sync requests.
     */
    Handler handler;

    /**
     * Sends an HTTP request.
     */
    void sendHttpRequest(ScriptCommand sc) {

        int port;
        String host, path;

        // Fields are consumed strictly in order from this one tokenizer: host, path, port, send
        // mode, user, password, method, headers, body, data target, sync, sync action, headers
        // target, status target, reason target, raise flag, timeout, custom client flag, project,
        // certificate path, certificate password, pinned certificates, pinned keys. Moving or
        // removing any GetNextToken call shifts every later field.
        CMyToken token = new CMyToken(getItemName(sc), TOKEN_SEPARATOR);
        String url = token.GetNextToken();
        boolean https = false;

        host = evaluateText(url, getItemVars(sc));

        path = evaluateText(token.GetNextToken(), getItemVars(sc));
        // A port of 0 means none was given and is replaced by a scheme default just below.
        port = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(sc)));
        
        // Determines whether we're using HTTPS:
        // If it starts with https:// we consider HTTPS.
        // If no port was specified, set the default port depending on whether it's HTTP or HTTPS.
        if (CUtil.leftSubstring(host, 8).equalsIgnoreCase("https://")) {
            https = true;

            if (port == 0) {
                port = 443;
            }
        } else if (port == 0) {
            port = 80;
        }

        int sendDataMode = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(sc)));
        String username = evaluateText(token.GetNextToken(), getItemVars(sc));
        // The password is held encrypted in the item string and is decrypted with
        // CDadosCarregados.lastHost before variable evaluation; the certificate password below is
        // handled the same way.
        String plainTextPassword = evaluateText(CUtil.decryptText(token.GetNextToken(), CDadosCarregados.lastHost, true), getItemVars(sc));
        int method = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(sc)));
        String headers = evaluateText(token.GetNextToken(), getItemVars(sc));
        String sentData = evaluateText(token.GetNextToken(), getItemVars(sc));
        
        // A trailing CRLF is trimmed because the header loop stops at the first empty field, so an
        // appended Accept line after a blank line would otherwise be dropped.
        if (headers.endsWith("\r\n")) {
        	headers = CUtil.leftSubstring(headers, headers.length() - 2);
        }

        // Target fields are taken raw, without evaluation, because they name destinations for
        // SetTarget rather than values.
        String targetData = token.GetNextToken();
        // Sync number
        int syncNumber = CUtil.StringToInt(CUtil.extractBetween("SYN(", token.GetNextToken(), ")"));
        int syncAction = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(sc)));
        String targetHeaders = token.GetNextToken();
        String targetStatusCode = token.GetNextToken();
        String targetReason = token.GetNextToken();
        // Flags like this one are true only when the evaluated value is exactly 1.
        boolean raiseOnError = CUtil.StringToLong(evaluateSimple(token.GetNextToken(), getItemVars(sc))) == 1;
        int timeout = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(sc)));
        boolean useCustomHttpClient = CUtil.StringToLong(evaluateSimple(token.GetNextToken(), getItemVars(sc))) == 1;
        // The field has the form PRJ(name); the resulting prefix is passed only to the sync
        // engine.
        String sPrj = CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");
        String targetPrefix;

        // Project
        if (sPrj.equals("")) {
            // An empty project uses the command's own prefix, one equal to
            // CDadosCarregados.serverPort uses no prefix, and any other name becomes "name." so
            // "PRJ(Sales)" gives "Sales.".
            targetPrefix = getItemPrefix(sc);
        } else if (sPrj.equals(CDadosCarregados.serverPort)) {
            targetPrefix = "";
        } else {
            targetPrefix = sPrj + ".";
        }

        String certPath = CUtil.toForwardSlashes(evaluateText(token.GetNextToken(), getItemVars(sc)));

        String certPassword = evaluateText(CUtil.decryptText(token.GetNextToken(), CDadosCarregados.lastHost, true), getItemVars(sc));

        // Fingerprints are normalised by removing colons and uppercasing, so "ab:cd" becomes
        // "ABCD".
        String pinnedCerts = evaluateText(token.GetNextToken(), getItemVars(sc)).replace(":", "").toUpperCase();
        String pinnedKeys = evaluateText(token.GetNextToken(), getItemVars(sc)).replace(":", "").toUpperCase();

        // If we're using TLS, set the appropriate flag.
        if (!pinnedCerts.equals("") || !pinnedKeys.equals("")) {
            https = true;
        }

        String responseData = "";
        String responseHeaders = "";
        int statusCode;
        String reason;
        
        // Gets the method.
        String sMethod;

        // Numeric codes map to verbs; any unlisted value, including 0 and 1, falls through to GET,
        // and -2 clears the error state and returns without sending anything.
        if (method == 2) {
            sMethod = "POST";
        } else if (method == 3) {
            sMethod = "PUT";
        } else if (method == 4) {
        	sMethod = "DELETE";
        } else if (method == 5) {
        	sMethod = "PATCH";
        } else if (method == 6) {
        	sMethod = "HEAD";
        } else if (method == 7) {
        	sMethod = "CONNECT";
        } else if (method == 8) {
        	sMethod = "OPTIONS";
        } else if (method == 9) {
        	sMethod = "TRACE";
        } else if (method == -2) {
        	CDadosCarregados.clearResult(getItemErrorState(sc));
        	return;
        } else {
            sMethod = "GET";
        }

        // CONNECT is not supported.
        if (method == 7) {
        	// CONNECT is rejected here, before any certificate loading or network work.
        	CDadosCarregados.setResult(getItemErrorState(sc), -10, "HTTP CONNECT request is not support in this Kalipso client!", "1.2129", sc.requestId);
        	return;
        }
        
        // Removes http / https:// if they are included in the host.
        if (CUtil.leftSubstring(host, 7).equalsIgnoreCase("http://")) {
            // The scheme is stripped so host, port and path can be composed; whether HTTPS applies
            // was already decided above.
            host = CUtil.substringFrom(host, 7);
        } else if (CUtil.leftSubstring(host, 8).equalsIgnoreCase("https://")) {
            host = CUtil.substringFrom(host, 8);
        }

        // Removes final bar from host.
        if (CUtil.rightSubstring(host, 1).equals("/")) {
            host = CUtil.leftSubstring(host, host.length() - 1);
        }

        // Removes the initial bar from path, if present.
        if (CUtil.leftSubstring(path, 1).equals("/")) {
            path = CUtil.substringFrom(path, 1);
        }

        // Builds the complete URL.
        String finalUrl;
        // Only port 80 is left out of the URL; for example host "h", port 443 and path "a" give
        // "h:443/a", while port 80 gives "h/a".
        if (port == 80) {
            finalUrl = host + "/" + path;
        } else {
            finalUrl = host + ":" + CUtil.intToString(port) + "/" + path;
        }

        // Sync?
        if (syncNumber > 0) {
            // Sends the request to the sync engine.
            String sHost = host;

            // Removes http / https:// from host.
            if (CUtil.leftSubstring(sHost, 7).equalsIgnoreCase("http://")) {
                sHost = CUtil.substringFrom(sHost, 7);
            } else if (CUtil.leftSubstring(sHost, 8).equalsIgnoreCase("https://")) {
                sHost = CUtil.substringFrom(sHost, 8);
            }

            // The engine takes the sync number as text, and a sync action of 1 marks it as
            // cancelled.
            SyncEngine engine = new SyncEngine(form, handler);
            engine.syncNumber = CUtil.intToString(syncNumber);
            engine.cancelled = (syncAction == 1);

            // Holders that receive the response.
            StringHolder dataHolder = new StringHolder("");
            StringHolder headersHolder = new StringHolder("");
            IntHolder statusHolder = new IntHolder(0);
            StringHolder reasonHolder = new StringHolder("");

            // The send mode is remapped for the engine: 2 stays 2, 3 becomes 0, 4 becomes 3, and
            // every other value, including 1 and 5, becomes 1.
            if (!engine.sendUpdateCommand(sHost, path, port, username, plainTextPassword, sMethod, headers, sentData,
            		sendDataMode == 2 ? 2 : (sendDataMode == 3 ? 0 : (sendDataMode == 4 ? 3 : 1)),
            							  https, timeout, dataHolder, headersHolder, statusHolder, reasonHolder, targetPrefix)) {
                // On failure the engine's own code and message are recorded, and its error
                // location is appended after a fixed prefix.
                CDadosCarregados.setResult(getItemErrorState(sc), engine.errorCode, engine.errorMessage, "1.917;" + engine.errorLocation, sc.requestId);
                return;
            }

            // The holders were filled by the engine and are copied out so both paths share the
            // target-setting code below.
            responseData = dataHolder.value;
            responseHeaders = headersHolder.value;
            statusCode = statusHolder.value;
            reason = reasonHolder.value;
        } else {        	

            HttpEntity entity;

            String sChave = certPassword;

            // The keystore is loaded once here only to check the path and password, so a bad
            // certificate ends the command with an error before any client is built.
            if (!certPath.equals("")) {
                KeyStore keyStore;
                FileInputStream fis;
                
                // Checks whether the certificate can be read at all.
                try {
                    keyStore = KeyStore.getInstance("PKCS12");
                    fis = new FileInputStream(certPath);
                    keyStore.load(fis, sChave.toCharArray());
                } catch (Exception e) {
                	CDadosCarregados.setResult(getItemErrorState(sc), -507, "Error loading client certificate!\r\n" + e.getMessage(), "1.2336", sc.requestId);
                	return;
                }
            }

            // If it already starts with http:// or https://, don't add any.
            if (!CUtil.leftSubstring(finalUrl, 7).equalsIgnoreCase("http://") && !CUtil.leftSubstring(finalUrl, 8).equalsIgnoreCase("https://")) {
                // Adds the https:// protocol if needed.
                if (https) {
                    finalUrl = "https://" + finalUrl;
                } else {
                    finalUrl = "http://" + finalUrl;
                }
            }

            // Creates the HTTP client.
            HttpClient client;

            SSLSocketFactory sslSocketFactory = null;

            // A zero timeout keeps the library default; otherwise it becomes the socket read
            // timeout in milliseconds, for either client type.
            if (useCustomHttpClient) {
                if (timeout == 0) {
                    client = new PinnedHttpClient(form, certPath, certPassword, pinnedCerts, pinnedKeys);
                } else {
                    BasicHttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setSoTimeout(params, timeout);
                    client = new PinnedHttpClient(form, certPath, certPassword, pinnedCerts, pinnedKeys, params);
                }
            } else {
                if (timeout == 0) {
                    client = new DefaultHttpClient();
                } else {
                    BasicHttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setSoTimeout(params, timeout);
                    client = new DefaultHttpClient(params);
                }

                // The ssl socket factory is necessary for pinning or adding a client certificate.

                if (!certPath.equals("")) {
                    KeyStore keyStore;
                    FileInputStream fis;

                    // Loads the certificate.
                    try {
                        keyStore = KeyStore.getInstance("PKCS12");
                        fis = new FileInputStream(certPath);
                        keyStore.load(fis, sChave.toCharArray());

                        sslSocketFactory = new SSLSocketFactory(keyStore, sChave);
                        Scheme sch = new Scheme("https", sslSocketFactory, 443);

                        client.getConnectionManager().getSchemeRegistry().register(sch);
                    } catch (Exception e1) {
                        // Errors are ignored here.
                    }
                }

                // Pinned certificates?
                if (!pinnedCerts.equals("") || !pinnedKeys.equals("")) {
                    // If we loaded the ssl socket factory for a client certificate, use that one rather than the standard.
                    if (sslSocketFactory == null) {
                        // Without a client certificate, the registry's existing https factory is
                        // reused so pinning still applies.
                        sslSocketFactory = (SSLSocketFactory) client.getConnectionManager().getSchemeRegistry().getScheme("https").getSocketFactory();
                    }

                    // Sets a specific host name verifier on the SSLSocketFactory that provides the pinned certificates' hashes.
                    sslSocketFactory.setHostnameVerifier(new PinningHostnameVerifier(sslSocketFactory.getHostnameVerifier(), pinnedCerts, pinnedKeys));
                }
            }

            // The request method.
            HttpUriRequest httpRequest;

            // Pipe characters are percent-encoded for the request URI.
            finalUrl = finalUrl.replace("|", "%7C");

            try {
	            if (method == 2) {
	                httpRequest = new HttpPost(finalUrl);
	            } else if (method == 3) {
	                httpRequest = new HttpPut(finalUrl);
	            } else if (method == 4) {
	            	// A DELETE with a body needs HttpDeleteWithBody, because the library's
	            	// HttpDelete cannot carry an entity.
	            	if (sentData.length() > 0) {
	            		httpRequest = new HttpDeleteWithBody(finalUrl);
	            	} else {
	            		httpRequest = new HttpDelete(finalUrl);
	            	}
	            } else if (method == 5) {
	                httpRequest = new HttpPatch(finalUrl);
	            } else if (method == 6) {
	                httpRequest = new HttpHead(finalUrl);
	            } else if (method == 7) {
	                httpRequest = new HttpPost(finalUrl);
	            } else if (method == 8) {
	                httpRequest = new HttpOptions(finalUrl);
	            } else if (method == 9) {
	                httpRequest = new HttpTrace(finalUrl);
	            } else {
	                httpRequest = new HttpGet(finalUrl);
	            }
            } catch (Exception e) {
            	CDadosCarregados.setResult(getItemErrorState(sc), -1901, "Error creating request!\r\n" + e.getMessage(), "1.912", sc.requestId);
            	return;
            }

            // Adds the user-supplied headers.
            // Makes sure that the Accept: header exists.
            if (headers.equals("")) {
                headers = "Accept: */*";
            } else if (headers.toUpperCase().indexOf("ACCEPT:") < 0) {
                headers = headers + "\r\n" + "Accept: */*";
            }

            if (!headers.equals("")) {
                int i = 0;

                // Headers are split on CRLF and each is parsed as a raw "Name: value" line;
                // setHeader replaces earlier headers of the same name, so for duplicates the last
                // one wins.
                String header = CUtil.fieldAtString(headers, i, "\r\n");
                while (!header.equals("")) {

                    // Sets the header on the request.
                    CharArrayBuffer charBuffer = new CharArrayBuffer(header.length());
                    charBuffer.append(header);
                    httpRequest.setHeader(new BufferedHeader(charBuffer));

                    ++i;
                    header = CUtil.fieldAtString(headers, i, "\r\n");
                }
            }

            // A User-Agent is added only in debug logging mode, and only when the user supplied
            // none.
            if (CDadosCarregados.debugLog) {
                if (headers.toUpperCase().indexOf("USER-AGENT:") < 0) {
                    httpRequest.setHeader("User-Agent", "Kalipso");
                }
            }

            // Sets the credentials, if needed.
            if (!username.equals("") || !plainTextPassword.equals("")) {
                CredentialsProvider cp = new BasicCredentialsProvider();

                String domain = "";

                // The part before the backslash becomes the user and the part after it becomes the
                // domain, so "name\dom" gives user "name" and domain "dom".
                if (username.contains("\\")) {
                    String user = CUtil.substringBefore(username, "\\");
                    domain = CUtil.substringAfter(username, "\\");

                    username = user;
                }

                // NT credentials are offered for any host and realm, with an empty workstation
                // name.
                cp.setCredentials(AuthScope.ANY, new NTCredentials(username, plainTextPassword, "", domain));
                ((DefaultHttpClient) client).setCredentialsProvider(cp);
            }

            // Adds the user-supplied data, if needed.
            if (method == 2 || method == 3 || (method == 4 && sentData.length() > 0) || method == 5 || method == 7) {
                // The send mode picks the body encoding: 2 is UTF-7, 3 is Latin-1, 4 is a
                // StringEntity with the library's default charset, 5 uses stringToCharBytes, and
                // anything else is UTF-8. The response is decoded using the same mode.
                if (sendDataMode == 2) {
                    entity = new ByteArrayEntity(CUtil.toUtf7Bytes(sentData));
                } else if (sendDataMode == 3) {
                    entity = new ByteArrayEntity(CUtil.toLatin1Bytes(sentData));
                } else if (sendDataMode == 4) {
                    try {
                        entity = new StringEntity(sentData);
                    } catch (UnsupportedEncodingException e) {
                    	CDadosCarregados.setResult(getItemErrorState(sc), -1901, "Error creating request entity!\r\n" + e.getMessage(), "1.913", sc.requestId);
                    	return;
                    }
                } else if (sendDataMode == 5) {
                    entity = new ByteArrayEntity(CUtil.stringToCharBytes(sentData));
                } else {
                    entity = new ByteArrayEntity(CUtil.toUtf8Bytes(sentData));
                }

                // The cast follows the request class chosen for the same method code above.
                if (method == 2) {
                    ((HttpPost) httpRequest).setEntity(entity);
                } else if (method == 3) {
                    ((HttpPut) httpRequest).setEntity(entity);
                } else if (method == 4) {
                	((HttpDeleteWithBody) httpRequest).setEntity(entity);
                } else if (method == 5) {
                    ((HttpPatch) httpRequest).setEntity(entity);
                } else if (method == 7) {
                    ((HttpPost) httpRequest).setEntity(entity);
                }
            }

            HttpResponse response;

            try {
                // When the response has no entity, responseData stays as the empty string.
                response = client.execute(httpRequest);
                entity = response.getEntity();

                if (entity != null) {
                    if (sendDataMode == 2) {
                        responseData = CUtil.decodeUtf7(EntityUtils.toByteArray(entity));
                    } else if (sendDataMode == 3) {
                        responseData = CUtil.decodeLatin1(EntityUtils.toByteArray(entity));
                    } else if (sendDataMode == 4) {
                    	byte entityBytes[] = EntityUtils.toByteArray(entity);
                        // In mode 4 the response bytes are decoded as UTF-16LE over the whole
                        // array.
                        responseData = CUtil.decodeUtf16LeRange(entityBytes, 0, entityBytes.length);
                    } else if (sendDataMode == 5) {
                        byte entityBytes[] = EntityUtils.toByteArray(entity);
                        responseData = CUtil.bytesToCharsPrefix(entityBytes, entityBytes.length);
                    } else {
                        responseData = CUtil.decodeUtf8(EntityUtils.toByteArray(entity));
                    }
                }

                // Extracts server headers.
                Header[] headersReceived = response.getAllHeaders();

                // The header text is the status line followed by each received header, each on its
                // own CRLF-separated line.
                responseHeaders = response.getStatusLine().toString();
                for (int i = 0; i < headersReceived.length; i++) {
                    responseHeaders = responseHeaders + "\r\n" + headersReceived[i].toString();
                }

                statusCode = response.getStatusLine().getStatusCode();
                reason = response.getStatusLine().getReasonPhrase();
            } catch (Exception e1) {
            	// Exceptions and Errors are caught separately, so each records its own error
            	// location code.
            	CDadosCarregados.setResult(getItemErrorState(sc), -1903, "Error executing request!\r\n" + e1.getMessage(), "1.914", sc.requestId);
            	return;
            } catch (Error e1) {
            	CDadosCarregados.setResult(getItemErrorState(sc), -1903, "Error executing request!\r\n" + e1.getMessage(), "1.915", sc.requestId);
            	return;
            }
        }

        // Sets the received response.
        form.SetTarget(targetData, responseData, true, true, getItemVars(sc));
        form.SetTarget(targetHeaders, responseHeaders, true, true, getItemVars(sc));
        form.SetTarget(targetStatusCode, CUtil.intToString(statusCode), true, false, getItemVars(sc));
        form.SetTarget(targetReason, reason, true, true, getItemVars(sc));

        // Checks whether any error should be raised.
        boolean shouldFail = raiseOnError;

        // The error is raised only when the raise flag is set and the status is outside 200 to
        // 299; for example 404 records "404: Not Found".
        if (shouldFail && (statusCode < 200 || statusCode > 299)) {
            CDadosCarregados.setResult(getItemErrorState(sc), -1904, "Server answered with an error!\r\n" + CUtil.intToString(statusCode) + ": " + reason, "1.1746", sc.requestId);
            return;
        }
        
        // Reaching this point means the request succeeded or failures were not requested, so any
        // previous error state is cleared.
        CDadosCarregados.clearResult(getItemErrorState(sc));
    }
}
