/*
 * Runs script commands that send an HTTP request or read values out of an XML string, and writes
 * the results into form variables. Each method splits the command's item name into positional
 * tokens and evaluates them against the item's variables. It then does the work and stores each
 * result with form.SetTarget. It ends by calling reportSuccess, or by calling reportError and
 * returning early. performHttpRequest either runs the request itself through an Apache HttpClient
 * or hands it to a SyncEngine. It then maps the XML reply onto fields with the same DOM helpers
 * the smaller XML methods use.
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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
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
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * Holds no request state between calls: every method rebuilds its parameters from the
 * ScriptCommand it receives, so the only shared objects are the form, the handler and the flags
 * below.
 */
public class CommandSender
{
    // Token and item separators
    static final String tokenSeparator = CDadosCarregados.startMarker;
    /**
     * Splits a response mapping into its separate location entries in performHttpRequest.
     */
    static final String itemSeparator = CDadosCarregados.fieldSeparator;
    /**
     * Splits one mapping entry into element path, target field and text flag.
     */
    static final String pairSeparator = CDadosCarregados.recordSeparator;

    // Instance objects
    boolean busy             = false;
    /**
     * Receives every result through SetTarget, and is also passed to PinnedHttpClient and
     * SyncEngine.
     */
    CMyFormDlg form;
    ExpressionEvaluator helper;
    /**
     * Used here only to build the SyncEngine for requests that run through the sync path.
     */
    Handler handler;

    //region [HTTP REQUEST COMMANDS]
    void performHttpRequest (ScriptCommand mySCMD) {

        // Tokens are consumed strictly in order, so the bare GetNextToken calls skip fields this
        // method does not read. Adding or removing any read shifts every later field.
        CMyToken httpToken = new CMyToken(getItemName(mySCMD), tokenSeparator);

        // Extract communication parameters from decoded text
        httpToken.GetNextToken();
        // A method value of 2 selects GET; any other value selects POST, both here and when the
        // request object is built.
        int method = CUtil.StringToInt(httpToken.GetNextToken());
        httpToken.GetNextToken();
        String address = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD));
        int port = CUtil.StringToInt(evaluateSimple(httpToken.GetNextToken(), getItemVars(mySCMD)));

        boolean isHTTPS = false;
        if (CUtil.leftSubstring(address, 8).equalsIgnoreCase("https://")) {
            isHTTPS = true;
            if (port == 0) port = 443;
        } else {
            if (port == 0) port = 80;
        }

        int messageType = CUtil.StringToInt(httpToken.GetNextToken());
        String userName = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD));
        // The stored password is decrypted before variable evaluation, so the decrypted text may
        // itself contain expressions to expand.
        String password = evaluateText(CUtil.decryptText(httpToken.GetNextToken(), CDadosCarregados.lastHost, true), getItemVars(mySCMD));
        String headers = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD));
        String body = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD));
        String xmlMapping = httpToken.GetNextToken();
        String responseContent = httpToken.GetNextToken();
        String errorResponseContent = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD));
        httpToken.GetNextToken();
        httpToken.GetNextToken();
        httpToken.GetNextToken();
        // The token has the form "SYN(n)". A value of zero or less runs the request directly in
        // this method, and a positive value routes it through SyncEngine.
        int syncOperation = CUtil.StringToInt(CUtil.extractBetween("SYN(", httpToken.GetNextToken(), ")"));
        int syncWait = CUtil.StringToInt(evaluateSimple(httpToken.GetNextToken(), getItemVars(mySCMD)));
        String responseHeaders = httpToken.GetNextToken();
        String responseStatusCode = httpToken.GetNextToken();
        String responseStatusText = httpToken.GetNextToken();

        // Only an evaluated value of exactly 1 enables the 2xx status check after the response is
        // stored; any other value disables it.
        int integrityCheck = (CUtil.StringToLong(evaluateSimple(httpToken.GetNextToken(), getItemVars(mySCMD))) == 1) ? 1 : 0;
        int httpTimeout = CUtil.StringToInt(evaluateSimple(httpToken.GetNextToken(), getItemVars(mySCMD)));
        // As with the status check, only exactly 1 selects a PinnedHttpClient in place of a
        // DefaultHttpClient with its registered schemes.
        int dontUseConnectionPool = (CUtil.StringToLong(evaluateSimple(httpToken.GetNextToken(), getItemVars(mySCMD))) == 1) ? 1 : 0;

        String projectName = CUtil.extractBetween("PRJ(", httpToken.GetNextToken(), ")");
        if (!projectName.equals("")) {
            if (!projectName.equals(CDadosCarregados.serverPort)) {
                String projectPrefix = projectName + ".";
            }
        } else {
            getItemPrefix(mySCMD);
        }

        // Project prefix handed to the sync engine
        String syncProject = CUtil.extractBetween("PRJ(", httpToken.GetNextToken(), ")");
        String syncPrefix;
        // For example, "PRJ(sales)" gives the prefix "sales.". A project equal to
        // CDadosCarregados.serverPort gives an empty prefix, and an empty token falls back to the
        // item's own prefix.
        if (!syncProject.equals("")) {
            if (!syncProject.equals(CDadosCarregados.serverPort)) syncPrefix = syncProject + ".";
            else syncPrefix = "";
        } else {
            syncPrefix = getItemPrefix(mySCMD);
        }

        // Backslashes are turned into forward slashes before the path is opened as a PKCS12 file.
        String clientCertPath = CUtil.toForwardSlashes(evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD)));
        String clientCertPassword = evaluateText(CUtil.decryptText(httpToken.GetNextToken(), CDadosCarregados.lastHost, true), getItemVars(mySCMD));

        // Colons are removed and letters upper-cased so fingerprints compare in one form. For
        // example, "ab:cd:ef" becomes "ABCDEF".
        String allowedCertificates = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD)).replace(":", "").toUpperCase();
        String allowedPublicKeys = evaluateText(httpToken.GetNextToken(), getItemVars(mySCMD)).replace(":", "").toUpperCase();

        // Certificate or public key pinning forces HTTPS
        if (!allowedCertificates.equals("")) isHTTPS = true;
        if (!allowedPublicKeys.equals("")) isHTTPS = true;

        String requestMethod;
        if (method == 2) {
            requestMethod = "GET";
        } else {
            requestMethod = "POST";
        }

        // Strip HTTP/HTTPS marks
        if (CUtil.leftSubstring(address, 7).equalsIgnoreCase("http://")) {
            address = CUtil.substringFrom(address, 7);
        } else if (CUtil.leftSubstring(address, 8).equalsIgnoreCase("https://")) {
            address = CUtil.substringFrom(address, 8);
        }

        // Strip URI from host
        int slashPos = address.indexOf('/');
        String host;
        String uri;
        if (slashPos < 0) {
            host = address; uri = "";
        } else {
            host = CUtil.leftSubstring(address, slashPos);
            uri = CUtil.substringFrom(address, slashPos);
        }

        // Strip trailing / from host or  leading / from URI
        if (CUtil.rightSubstring(host, 1).equals("/")) host = CUtil.leftSubstring(host, host.length() - 1);
        // A split uri always starts with the slash it was cut at. Removing it here keeps the url
        // below from getting a double slash.
        if (CUtil.leftSubstring(uri, 1).equals("/")) uri = CUtil.substringFrom(uri, 1);

        // Ensure host:port/uri format
        String url;
        // Only port 80 is left out of the url, so an https request on 443 still carries it. For
        // example, host "h", uri "svc" and port 443 give "h:443/svc".
        if (port == 80) {
            url = host + "/" + uri;
        } else {
            url = host + ":" + CUtil.intToString(port) + "/" + uri;
        }

        // Result data
        int httpStatusCode;
        String httpResponse;
        String httpStatusText;
        String httpResponseHeaders;
        String rootText;

        // Reads the port from the address's scheme, because the final scheme is chosen below.
        if (syncOperation <= 0) {
            // ASYNC HTTP REQUEST THREAD

            // Test client certificate if specified
            if (!clientCertPath.equals("")) {
                try {
                    // The client certificate is opened once here only to fail early. A missing
                    // file or wrong password reports -507 before any client or request is built.
                    KeyStore myKS = KeyStore.getInstance("PKCS12");
                    FileInputStream fis = new FileInputStream(clientCertPath);
                    myKS.load(fis, clientCertPassword.toCharArray());
                } catch (Exception ex) {
                    CDadosCarregados.reportError(getItemErrorState(mySCMD), -507, "Error loading client certificate!\r\n" + ex.getMessage(), "1.2337", mySCMD.owner); return;
                }
            }

            // Format URL to final form
            if (!(CUtil.leftSubstring(url, 7).equalsIgnoreCase("http://") || (CUtil.leftSubstring(url, 8).equalsIgnoreCase("https://")))) {
                if (isHTTPS) url = "https://" + url; else url = "http://" + url;
            }

            // Create HTTP client
            HttpClient httpClient;
            // The pinned client receives the certificate and pin settings directly. The pooled
            // branch below instead attaches them to the https scheme of a DefaultHttpClient.
            if (dontUseConnectionPool != 0) {
                // Create pinned connection not using pool
                if (httpTimeout == 0) {
                    httpClient = new PinnedHttpClient(this.form, clientCertPath, clientCertPassword, allowedCertificates, allowedPublicKeys);
                } else {
                    BasicHttpParams httpParameters = new BasicHttpParams();
                    // The timeout is the socket read timeout in milliseconds. A value of 0 skips
                    // the parameters and keeps the library defaults.
                    HttpConnectionParams.setSoTimeout(httpParameters, httpTimeout);
                    httpClient = new PinnedHttpClient(form, clientCertPath, clientCertPassword, allowedCertificates, allowedPublicKeys, httpParameters);
                }
            } else {
                // Create connection using pooled connection manager

                // Create default HTTP client
                if (httpTimeout == 0) {
                    httpClient = new DefaultHttpClient();
                } else {
                    BasicHttpParams httpParameters = new BasicHttpParams();
                    HttpConnectionParams.setSoTimeout(httpParameters, httpTimeout);
                    httpClient = new DefaultHttpClient(httpParameters);
                }

                // Use our socket factory, if necessary
                SSLSocketFactory sslSocketFactory = null;
                if (!clientCertPath.equals("")) {
                    try {
                        KeyStore myKS = KeyStore.getInstance("PKCS12");
                        FileInputStream fis = new FileInputStream(clientCertPath);
                        myKS.load(fis, clientCertPassword.toCharArray());
                        sslSocketFactory = new SSLSocketFactory(myKS, clientCertPassword);
                        // Registers the client-certificate socket factory for "https" with 443 as
                        // the scheme's default port.
                        Scheme sch = new Scheme("https", sslSocketFactory, 443);
                        httpClient.getConnectionManager().getSchemeRegistry().register(sch);
                    } catch (Exception ignore) {}
                }
                if (!allowedCertificates.equals("") || !allowedPublicKeys.equals("")) {
                    // Without a client certificate, the factory already registered for https is
                    // fetched so that its hostname verifier can be wrapped with the pin check.
                    if (sslSocketFactory == null) {
                        Scheme scheme = httpClient.getConnectionManager().getSchemeRegistry().getScheme("https");
                        sslSocketFactory = (SSLSocketFactory) scheme.getSocketFactory();
                    }
                    sslSocketFactory.setHostnameVerifier(new PinningHostnameVerifier(sslSocketFactory.getHostnameVerifier(), allowedCertificates, allowedPublicKeys));
                }
            }

            // Apply URL-encoding rules to pipes in URL
            String requestUrl = url.replace("|", "%7C");

            // Create HTTP POST/GET request
            HttpUriRequest httpRequest;
            // A malformed URL surfaces as an exception from the request constructor and is
            // reported as -1901.
            try {
                if (method == 2) {
                    httpRequest = new HttpGet(requestUrl);
                } else {
                    httpRequest = new HttpPost(requestUrl);
                }
            } catch (Exception ex) {
                CDadosCarregados.reportError(getItemErrorState(mySCMD), -1901, "Error creating request!\r\n" + ex.getMessage(), "1.887", mySCMD.owner);
                return;
            }

            // Add headers to request, if any
            if (!headers.equals("")) {
                // Headers are CRLF-separated "Name: value" lines. The loop stops at the first
                // empty field, so a blank line ends the list, and setHeader lets a later line
                // replace an earlier one with the same name.
                String headerLine = CUtil.fieldAtString(headers, 0, "\r\n");
                int headerIndex = 0;
                while (headerLine.equals("") == false) {
                    CharArrayBuffer hbuf = new CharArrayBuffer(headerLine.length());
                    hbuf.append(headerLine);
                    httpRequest.setHeader(new BufferedHeader(hbuf));
                    headerIndex++; headerLine = CUtil.fieldAtString(headers, headerIndex, "\r\n");
                }
            }

            // Add user-agent, if necessary
            if (CDadosCarregados.debugLog == true) {
                // A default User-Agent is added only in debug-log mode, and only when the script's
                // headers do not already contain one, matched case-insensitively.
                if (headers.toUpperCase().indexOf("USER-AGENT:") < 0) {
                    httpRequest.setHeader("User-Agent", "Kalipso");
                }
            }

            // Add authorization, if necessary
            if (!(userName.equals("") && password.equals(""))) {

                CredentialsProvider credProvider = new BasicCredentialsProvider();

                String userDomain = "";
                String userNameOnly = userName;
                // The text before the backslash becomes the user name and the text after it the
                // domain. For example, "name\DOM" gives user "name" and domain "DOM".
                // AuthScope.ANY offers these credentials to any host and realm.
                if (userName.contains("\\")) {
                    userNameOnly = CUtil.substringBefore(userName, "\\");
                    userDomain = CUtil.substringAfter(userName, "\\");
                }

                credProvider.setCredentials(AuthScope.ANY, new NTCredentials(userNameOnly, password, "", userDomain));
                ((DefaultHttpClient) httpClient).setCredentialsProvider(credProvider);
            }

            // Add body as content of HTTP POST, if necessary
            if (method != 2) {

                HttpEntity httpEntity = null;
                // Message types pick the body encoding: 2 is UTF-7, 3 is Latin, 4 is a
                // StringEntity with the library's default charset and text/plain type, 5 uses
                // stringToCharBytes, and anything else is UTF-8. The byte-array entities carry no
                // content type unless the headers supply one.
                if (messageType == 2) {
                    httpEntity = new ByteArrayEntity(CUtil.stringToUTF7Bytes(body));
                } else if (messageType == 3) {
                    httpEntity = new ByteArrayEntity(CUtil.stringToLatinBytes(body));
                } else if (messageType == 4) {
                    try {
                        httpEntity = new StringEntity(body);
                    } catch (UnsupportedEncodingException e) {
                        CDadosCarregados.reportError(getItemErrorState(mySCMD), -1901, "Error creating request entity!\r\n" + e.getMessage(), "1.888", mySCMD.owner);
                        return;
                    }
                } else if (messageType == 5) {
                    httpEntity = new ByteArrayEntity(CUtil.stringToCharBytes(body));
                } else {
                    httpEntity = new ByteArrayEntity(CUtil.stringToUTF8Bytes(body));
                }
                ((HttpPost) httpRequest).setEntity(httpEntity);
            }

            try {
                // Execute request and extract response content
                HttpResponse response = httpClient.execute(httpRequest);
                // The response body is always decoded as UTF-8, whatever charset the server
                // declares.
                httpResponse = CUtil.decodeUTF8(EntityUtils.toByteArray(response.getEntity()));
                Header list[] = response.getAllHeaders();
                // The header text starts with the status line, followed by each response header on
                // its own CRLF-separated line.
                httpResponseHeaders = response.getStatusLine().toString();
                for (int headerIndex = 0; headerIndex < list.length; headerIndex++) {
                    httpResponseHeaders += "\r\n" + list[headerIndex].toString();
                }
                httpStatusCode = response.getStatusLine().getStatusCode();
                httpStatusText = response.getStatusLine().getReasonPhrase();
                rootText = "";
            } catch (Exception ex) {
                CDadosCarregados.reportError(getItemErrorState(mySCMD), -1903, "Error executing request!\r\n" + CUtil.exceptionText(ex), "1.889", mySCMD.owner); return;
            } catch (Error ex) {
                CDadosCarregados.reportError(getItemErrorState(mySCMD), -1903, "Error executing request!\r\n" + ex.getMessage(), "1.890", mySCMD.owner); return;
            }

        } else {
            // SYNC HTTP REQUEST THREAD

            // Strip HTTP/HTTPS marks
            String syncHost = host;
            // The scheme is stripped once more so that SyncEngine receives a bare host. The scheme
            // choice travels separately as isHTTPS.
            if (CUtil.leftSubstring(host, 7).equalsIgnoreCase("http://")) {
                syncHost = CUtil.substringFrom(host, 7);
            } else if (CUtil.leftSubstring(host, 8).equalsIgnoreCase("https://")) {
                syncHost = CUtil.substringFrom(host, 8);
            }

            SyncEngine myQ = new SyncEngine(this.form, this.handler);

            // Initialize sync thread flags
            myQ.operation = CUtil.intToString(syncOperation);
            if (syncWait == 1) {
                // SyncEngine is told to wait for the answer only when syncWait evaluates to
                // exactly 1.
                myQ.waitForAnswer = true;
            } else {
                myQ.waitForAnswer = false;
            }

            // Send synchronized request
            StringHolder outContent = new StringHolder("");
            StringHolder outHeaders = new StringHolder("");
            IntHolder outStatusCode = new IntHolder(0);
            StringHolder outStatusText = new StringHolder("");
            rootText = "";
            if (myQ.sendUpdateCommand(syncHost, uri, port, userName, password, requestMethod, headers, body, 1, isHTTPS, httpTimeout, outContent, outHeaders, outStatusCode, outStatusText, syncPrefix)) {
                httpResponse = outContent.value;
                httpResponseHeaders = outHeaders.value;
                httpStatusCode = outStatusCode.value;
                httpStatusText = outStatusText.value;
            } else {
                // A failure reports the engine's own error number and text, with its error data
                // appended after "1.892;".
                CDadosCarregados.reportError(getItemErrorState(mySCMD), myQ.errorNumber, myQ.errorDescription, "1.892;" + myQ.errorData , mySCMD.owner); return;
            }
        }

        // If we get here, service DID respond; extract response content to target variable
        this.form.SetTarget(responseContent, httpResponse, true, true, getItemVars(mySCMD));
        this.form.SetTarget(responseHeaders, httpResponseHeaders, true, true, getItemVars(mySCMD));
        this.form.SetTarget(responseStatusCode, CUtil.intToString(httpStatusCode), true, false, getItemVars(mySCMD));
        this.form.SetTarget(responseStatusText, httpStatusText, true, true, getItemVars(mySCMD));

        // If request failed and we are to stop on error, do that now
        if (integrityCheck != 0) {
            // Only statuses 200 to 299 pass. For example, a 404 reply is reported as -1904 with
            // "404: " followed by the reason phrase.
            if (httpStatusCode < 200 || httpStatusCode > 299) {
                CDadosCarregados.reportError(getItemErrorState(mySCMD), -1904, "Server answered with an error!\r\n" + CUtil.intToString(httpStatusCode) + ": " + httpStatusText, "1.1747", mySCMD.owner); return;
            }
        }

        // Evaluate mapping for response content, if any
        if (!xmlMapping.equals("")) {

            // Load XML document into a DOM structure
            StringHolder parseError = new StringHolder("");
            // The mapping is applied only to a body that parses as XML. A parse failure reports
            // -1001 with the parser's message and maps nothing.
            Document document = CUtil.parseXmlDocument(httpResponse, parseError);
            if (document == null) {
                CDadosCarregados.reportError(getItemErrorState(mySCMD), -1001, parseError.value, "1.1742", mySCMD.owner);
                return;
            }

            // Load root element
            Element rootElement = document.getDocumentElement();

            int childCount;
            // Methods 2 and 3 skip the SOAP envelope search and always go on to the mapping. For
            // other methods, the search descends through first child elements until it reaches a
            // tag named Envelope or an element with no child elements.
            if (method == 2 || method == 3) {
                // No SOAP envelope is searched for on these methods
                childCount = 1;
            } else {
                // Find starting point on SOAP (requires Envelope tag)
                String tagName = CUtil.elementTagName(rootElement, true);
                while (!tagName.equalsIgnoreCase("Envelope") && CUtil.childElementCount(rootElement) != 0) {
                    rootElement = CUtil.firstChildElement(rootElement);
                    tagName = CUtil.elementTagName(rootElement, true);
                }

                // Take node list from root child
                childCount = rootElement.getChildNodes().getLength();
            }

            // Proceed if response element is valid
            if (childCount > 0) {

                // Search for listed locations
                CMyToken myC1 = new CMyToken(xmlMapping, itemSeparator);
                // Each entry names an element path, a target field and a text flag. Entries are
                // handled independently, so one path that is not found only sends the default text
                // to its own field.
                while (myC1.HasTokens() == true) {
                    // Take next location (element path, target field and text flag)
                    CMyToken myC2 = new CMyToken(myC1.GetNextToken(), pairSeparator);
                    String elementIdentifier = myC2.GetNextToken();
                    String targetField = myC2.GetNextToken();
                    int textFlag = CUtil.StringToInt(myC2.GetNextToken());

                    // Locate node requested (traverses iterated child nodes if necessary)
                    Element element = rootElement;
                    boolean useInitNode = true;
                    // Path steps are comma-separated, each in the form "KIND(name);n". For
                    // example, "WS_PARN(Item);2" looks for the child named Item with zero-based
                    // index 1.
                    CMyToken myC3 = new CMyToken(elementIdentifier, ",");
                    while (myC3.HasTokens() == true) {
                        String step = myC3.GetNextToken();
                        // rootText keeps the last step read, which decides below how the found
                        // element is turned into text.
                        rootText = CUtil.substringBefore(step, ";");
                        int index = CUtil.StringToInt(CUtil.substringAfter(step, ";")) - 1;

                        // An attribute step ends the walk, leaving the element reached so far as
                        // the element whose attribute is read.
                        if (CUtil.leftSubstring(rootText, 7).equalsIgnoreCase("WS_ATTN")) break;
                        String t;
                        // WS_PARNC must be tested before WS_PARN, because "WS_PARN" is a prefix of
                        // "WS_PARNC" and would also match it.
                        if (CUtil.leftSubstring(rootText, 8).equalsIgnoreCase("WS_PARNC")) {
                            t = CUtil.extractBetween("WS_PARNC(", rootText, ")");
                        } else if (CUtil.leftSubstring(rootText, 7).equalsIgnoreCase("WS_PARN")) {
                            t = CUtil.extractBetween("WS_PARN(", rootText, ")");
                        } else break;

                        // On methods 2 and 3 the first step may name the root element itself
                        if (useInitNode == true && (method == 2 || method == 3)) {
                            // If the first step names the root element itself, the walk stays on
                            // the root instead of searching its children for that name.
                            if (!t.equals(CUtil.elementTagName(element, true))) {
                                element = CUtil.findChildElement(element, index, t, true, false);
                            }
                            useInitNode = false;
                        } else {
                            useInitNode = false;
                            element = CUtil.findChildElement(element, index, t, true, false);
                        }

                        // A step that finds nothing stops the walk, and the null element sends the
                        // default text to the field.
                        if (element == null) break;

                    }

                    // Extract content from selected node
                    if (element == null) {
                        // For elements not found, pass supplied default string
                        this.form.SetTarget(targetField, errorResponseContent, true, textFlag == 1, getItemVars(mySCMD));
                    } else {
                        // The kind of the last step picks the output: WS_ATTN gives an attribute
                        // value, WS_PARNC uses elementText, and WS_PARN uses elementToString. An
                        // unrecognised step gives the default text.
                        if (CUtil.leftSubstring(rootText, 7).equalsIgnoreCase("WS_ATTN")) {
                            Attr attribute = CUtil.findAttribute(element, CUtil.extractBetween("WS_ATTN(", rootText, ")"));
                            if (attribute == null) {
                                this.form.SetTarget(targetField, errorResponseContent, true, textFlag == 1, getItemVars(mySCMD));
                            } else {
                                this.form.SetTarget(targetField, CUtil.attributeValue(attribute), true, textFlag == 1, getItemVars(mySCMD));
                            }
                        } else if (CUtil.leftSubstring(rootText, 8).equalsIgnoreCase("WS_PARNC")) {
                            this.form.SetTarget(targetField, CUtil.elementText(element), true, textFlag == 1, getItemVars(mySCMD));

                        } else if (CUtil.leftSubstring(rootText, 7).equalsIgnoreCase("WS_PARN")) {
                            this.form.SetTarget(targetField, CUtil.elementToString(element), true, textFlag == 1, getItemVars(mySCMD));
                        } else {
                            this.form.SetTarget(targetField, errorResponseContent, true, textFlag == 1, getItemVars(mySCMD));
                        }
                    }
                }
            }
        }
        // Success is reported even when some mapped fields received the default text.
        CDadosCarregados.reportSuccess(getItemErrorState(mySCMD));
    }
    //endregion

    //region [UTILITIES]
    void readXmlElementValue (ScriptCommand mySCMD) {
        // Tokens in order are: XML text, element name, one-based index, case flag, sub-element
        // flag, target field and output mode.
        CMyToken myC1 = new CMyToken(getItemName(mySCMD), tokenSeparator);

        // Extract content from decoded command line
        String xmlString = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        String elementIdentifier = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        int elementIndex = CUtil.StringToInt(evaluateSimple(myC1.GetNextToken(), getItemVars(mySCMD)));
        boolean caseSensitive = (CUtil.StringToInt(evaluateSimple(myC1.GetNextToken(), getItemVars(mySCMD))) == 1);
        boolean searchSubElements = (CUtil.StringToInt(evaluateSimple(myC1.GetNextToken(), getItemVars(mySCMD))) == 1);
        String dataField = myC1.GetNextToken();
        // Only an output mode of 2 stores the element's text; any other value stores the element
        // serialised by elementToString.
        boolean asXMLText = (CUtil.StringToInt(evaluateSimple(myC1.GetNextToken(), getItemVars(mySCMD))) == 2);

        // Extract XML document
        StringHolder parseError = new StringHolder("");
        Document document = CUtil.parseXmlDocument(xmlString, parseError);
        if (document == null) {
            CDadosCarregados.reportError(getItemErrorState(mySCMD), -1001, parseError.value, "1.893", mySCMD.owner);
            return;
        }

        // Pick root element
        Element rootElement = document.getDocumentElement();
        if (rootElement == null) {
            CDadosCarregados.reportError(getItemErrorState(mySCMD), -1002, "Error loading root element from XML structure!", "1.894", mySCMD.owner);
            return;
        }

        // Locate given element
        Element element = CUtil.findChildElement(rootElement, elementIndex - 1, elementIdentifier, caseSensitive, searchSubElements);
        if (element == null) {
            CDadosCarregados.reportError(getItemErrorState(mySCMD), -1003, "Element not found!", "1.895", mySCMD.owner);
            return;
        }

        // Extract data to variable
        String t;
        if (asXMLText == true) {
            t = CUtil.elementText(element);
        } else {
            t = CUtil.elementToString(element);
        }
        this.form.SetTarget(dataField, t, true, true, getItemVars(mySCMD));

        // Signal success
        CDadosCarregados.reportSuccess(getItemErrorState(mySCMD));
    }

    void getXmlChildValues (ScriptCommand mySCMD) {
        CMyToken myC1 = new CMyToken(getItemName(mySCMD), tokenSeparator);

        // Extract content from decoded command line
        String xmlString = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        boolean returnFullTag = (CUtil.StringToInt(evaluateSimple(myC1.GetNextToken(), getItemVars(mySCMD))) == 1);
        String dataField = myC1.GetNextToken();
        String countField = myC1.GetNextToken();
        // Control-character escapes in the separator are expanded first, and an empty result falls
        // back to a carriage return.
        String separator = CUtil.unescapeControlChars(evaluateText(myC1.GetNextToken(), getItemVars(mySCMD)));
        if (separator.equals("")) separator = "\r";

        // Extract XML document
        StringHolder parseError = new StringHolder("");
        Document document = CUtil.parseXmlDocument(xmlString, parseError);
        if (document == null) {
            CDadosCarregados.reportError(getItemErrorState(mySCMD), -1001, parseError.value, "1.896", mySCMD.owner);
            return;
        }

        // Pick root element
        Element rootElement = document.getDocumentElement();
        if (rootElement == null) {
            CDadosCarregados.reportError(getItemErrorState(mySCMD), -1002, "Error loading root element from XML structure!", "1.897", mySCMD.owner);
            return;
        }

        // Grab number of children on this node
        int childCount = CUtil.childElementCount(rootElement);

        // If node has sub-nodes, extract children element names
        String result;
        if (childCount > 0) {
            NodeList list = rootElement.getChildNodes();
            result = "";
            for (int i = 0; i < childCount; i++) {
                if (list.item(i).getNodeType() == Element.ELEMENT_NODE) {
                    // Names are joined with the separator and no leading separator. For example,
                    // children a, b and c with separator "," give "a,b,c".
                    if (result.equals("")) {
                        result = CUtil.elementTagName((Element) list.item(i), returnFullTag);
                    } else {
                        result += separator + CUtil.elementTagName((Element) list.item(i), returnFullTag);
                    }
                }
            }
        } else {
            result = "";
        }

        // Update result fields
        this.form.SetTarget(dataField, result, true, true, getItemVars(mySCMD));
        this.form.SetTarget(countField, CUtil.intToString(childCount), true, false, getItemVars(mySCMD));

        // Signal success
        CDadosCarregados.reportSuccess(getItemErrorState(mySCMD));
    }

    void getXmlAttributeValue (ScriptCommand mySCMD) {
        CMyToken myC1 = new CMyToken(getItemName(mySCMD), tokenSeparator);

        // Extract content from decoded command line
        String xmlString = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        // The attribute is looked up only on the root element. A missing attribute reports -1004
        // and leaves the field unchanged.
        String attributeName = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        String dataField = myC1.GetNextToken();

        // Extract XML document
        StringHolder parseError = new StringHolder("");
        Document document = CUtil.parseXmlDocument(xmlString, parseError);
        if (document == null) {
            CDadosCarregados.reportError(getItemErrorState(mySCMD), -1001, parseError.value, "1.898", mySCMD.owner);
            return;
        }

        // Pick root element
        Element rootElement = document.getDocumentElement();
        if (rootElement == null) {
            CDadosCarregados.reportError(getItemErrorState(mySCMD), -1002, "Error loading root element from XML structure!", "1.899", mySCMD.owner);
            return;
        }

        // Extract attribute
        Attr attribute = CUtil.findAttribute(rootElement, attributeName);
        if (attribute == null) {
            CDadosCarregados.reportError(getItemErrorState(mySCMD), -1004, "Attribute not found!", "1.900", mySCMD.owner);
            return;
        }
        String s = CUtil.attributeValue(attribute);

        // Update result field
        this.form.SetTarget(dataField, s, true, true, getItemVars(mySCMD));

        // Signal success
        CDadosCarregados.reportSuccess(getItemErrorState(mySCMD));
    }

    void getXmlElementText (ScriptCommand mySCMD) {
        CMyToken myC1 = new CMyToken(getItemName(mySCMD), tokenSeparator);

        // Extract content from decoded command line
        String xmlString = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        String dataField = myC1.GetNextToken();

        // Extract XML document
        StringHolder parseError = new StringHolder("");
        Document document = CUtil.parseXmlDocument(xmlString, parseError);
        if (document == null) {
            CDadosCarregados.reportError(getItemErrorState(mySCMD), -1001, parseError.value, "1.901", mySCMD.owner);
            return;
        }

        // Pick root element
        Element rootElement = document.getDocumentElement();
        if (rootElement == null) {
            CDadosCarregados.reportError(getItemErrorState(mySCMD), -1002, "Error loading root element from XML structure!", "1.902", mySCMD.owner);
            return;
        }

        // Get root element's text
        String s = CUtil.elementText(rootElement);

        // Update result field
        this.form.SetTarget(dataField, s, true, true, getItemVars(mySCMD));

        // Signal success
        CDadosCarregados.reportSuccess(getItemErrorState(mySCMD));
    }

    void getXmlAttributeList (ScriptCommand mySCMD) {
        CMyToken myC1 = new CMyToken(getItemName(mySCMD), tokenSeparator);

        // Extract content from decoded command line
        String xmlString = evaluateText(myC1.GetNextToken(), getItemVars(mySCMD));
        String dataField = myC1.GetNextToken();
        String countField = myC1.GetNextToken();
        // As in getXmlChildValues, an empty separator becomes a carriage return after escapes are
        // expanded.
        String separator = CUtil.unescapeControlChars(evaluateText(myC1.GetNextToken(), getItemVars(mySCMD)));
        if (separator.equals("")) separator = "\r";

        // Extract XML document
        StringHolder parseError = new StringHolder("");
        Document document = CUtil.parseXmlDocument(xmlString, parseError);
        if (document == null) {
            CDadosCarregados.reportError(getItemErrorState(mySCMD), -1001, parseError.value, "1.903", mySCMD.owner);
            return;
        }

        // Pick root element
        Element rootElement = document.getDocumentElement();
        if (rootElement == null) {
            CDadosCarregados.reportError(getItemErrorState(mySCMD), -1002, "Error loading root element from XML structure!", "1.904", mySCMD.owner);
            return;
        }

        // Grab attributes on root node
        int attributeCount = rootElement.getAttributes().getLength();

        // Generate attribute list on root node
        String result;
        if (attributeCount > 0) {

            NamedNodeMap list = rootElement.getAttributes();
            result = "";
            for (int i = 0; i < attributeCount; i++) {
                // Names are joined without a leading separator. For example, attributes id and
                // type with separator ";" give "id;type" and a count of 2.
                if (result.equals("")) {
                    result = CUtil.attributeName((Attr) list.item(i));
                } else {
                    result += separator + CUtil.attributeName((Attr) list.item(i));
                }
            }

        } else {
            result = "";
        }

        // Update result fields
        this.form.SetTarget(dataField, result, true, true, getItemVars(mySCMD));
        this.form.SetTarget(countField, CUtil.intToString(attributeCount), true, false, getItemVars(mySCMD));

        // Signal success
        CDadosCarregados.reportSuccess(getItemErrorState(mySCMD));
    }
    //endregion
}
