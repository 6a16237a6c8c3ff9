package com.milerel.kclientlibv40;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tax-service command of the scripts (the submission of a transport document through
 * SoapTransportClient), run from the SAMPLE form's button: the document of the data database goes as a
 * SOAP request over HTTPS, with the client certificate of the service's folder, to the test's server
 * on loopback, whose answer gives the document's code to the script.
 */
@RunWith(RobolectricTestRunner.class)
public class SoapTransportCommandTest extends CommandForm {
	// FormRunner's number of the command that reaches SoapTransportClient (handleEncryptCommand)
	static final int SERVICE_COMMAND = 83;
	static final char FIELD = '\u0007';

	String request = "", clientName = "";

	// as KClientDlg sets it: the native library's version field, which is empty here
	@Before
	public void setAppVersion() {
		CDadosCarregados.appVersion = "";
	}

	void dataSql(String sql) {
		SqliteResultSet q = new SqliteResultSet(data);
		assertTrue(q.lastError, q.executeSql(sql));
	}

	void setting(String name, String value) {
		dataSql("Insert Into MSTER (TERPAR, TERVAL, TERST3) Values ('" + name + "', '" + value.replace("'", "''") + "', 'S')");
	}

	/** Serves one request: reads it whole, keeps it and the client's name, and answers with answer. */
	Thread serveOnce(final SSLServerSocket server, final String answer) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try (SSLSocket s = (SSLSocket) server.accept()) {
					InputStream in = s.getInputStream();
					ByteArrayOutputStream head = new ByteArrayOutputStream();
					while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n"))
						head.write(in.read());
					String headers = head.toString("ISO-8859-1");
					int length = Integer.parseInt(headers.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"));
					byte[] body = in.readNBytes(length);
					clientName = ((X509Certificate) s.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
					request = headers + new String(body, StandardCharsets.UTF_8);
					s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Type: text/xml\r\n\r\n" + answer).getBytes(StandardCharsets.UTF_8));
					s.getOutputStream().flush();
				} catch (Exception e) {
					request = e.toString();
				}
			}
		});
		t.start();
		return t;
	}

	@Test
	public void transportDocumentGoesToTheServiceWithTheClientCertificate() throws Exception {
		File certificates = tmp.newFolder("certificates");
		// the certificate's file and password are the placeholders SoapTransportClient names
		LoopbackKeys.make(new File(certificates, "Certificado_MSS_EF.pfx"), "mss", "CERTIFICATE_PASSWORD_PLACEHOLDER");
		SSLServerSocket server = (SSLServerSocket) LoopbackKeys.serverContext().getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setNeedClientAuth(true);

		dataSql("Create Table MSTER (TERPAR NVARCHAR(40), TERVAL NTEXT, TERST3 NVARCHAR(1))");
		setting("COMPANY_TAXREGISTRATIONNUMBER", "500000000");
		setting("COMPANY_NAME", "Sample & Co");
		setting("COMPANY_ADDRESS", "Rua A 1");
		setting("COMPANY_CITY", "Lisboa");
		setting("COMPANY_POSTALCODE", "1000-001");
		setting("COMPANY_COUNTRY", "PT");
		setting("AT_USER", "500000000/1");
		setting("AT_PASSWORD", CUtil.encryptText("atpw", "BACKOFFICE_KEY_PLACEHOLDER", true));
		setting("AT_URLDOCTRANSPORTE", "https://127.0.0.1:" + server.getLocalPort() + "/sgdtws/documentosTransporte");
		setting("AT_COMMODE", "5");
		dataSql("Create Table MSDCC (DCCEXR NVARCHAR(4), DCCTPD NVARCHAR(4), DCCSER NVARCHAR(4), DCCNDC INT, DCCANU NVARCHAR(1), DCCACL NTEXT,"
				+ " DCCDTA NVARCHAR(8), DCCTSF NVARCHAR(4), DCCNCT NVARCHAR(20), DCCNOM NVARCHAR(60), DCCMOR NVARCHAR(60), DCCLOC NVARCHAR(40),"
				+ " DCCCPT NVARCHAR(10), DCCPAI NVARCHAR(2), DCCEMO NVARCHAR(60), DCCELO NVARCHAR(40), DCCECP NVARCHAR(10), DCCEPA NVARCHAR(2),"
				+ " DCCHOR NVARCHAR(6), DCCVIA NVARCHAR(20), DCCDTD NVARCHAR(8), DCCHRD NVARCHAR(6), DCCTIP NVARCHAR(1))");
		String accounting = "";
		for (int i = 0; i < 22; i++)
			accounting += (i == 20 ? "20261218" : i == 21 ? "101500" : "") + (i < 21 ? String.valueOf(FIELD) : "");
		dataSql("Insert Into MSDCC Values ('2026', 'GT', 'A', 7, 'N', '" + accounting + "', '20261218', 'GT', '', 'Customer', 'Rua B 2',"
				+ " 'Porto', '4000-001', 'PT', '', '', '', '', '101500', '00-AA-00', '', '', 'G')");
		dataSql("Create Table MSDCL (DCLEXR NVARCHAR(4), DCLTPD NVARCHAR(4), DCLSER NVARCHAR(4), DCLNDC INT, DCLLIN INT, DCLDSA NVARCHAR(60),"
				+ " DCLQTM REAL, DCLQTD REAL, DCLACL NTEXT, DCLUND NVARCHAR(4), DCLPSI REAL, DCLVLD REAL, DCLOTP NVARCHAR(4),"
				+ " DCLOSR NVARCHAR(4), DCLOND INT, DCLOLN INT, DCLOEX NVARCHAR(4))");
		dataSql("Insert Into MSDCL Values ('2026', 'GT', 'A', 7, 1, 'Apples', 0, 12, '', 'KG', 2.5, 0, '', '', 0, 0, '')");

		Thread served = serveOnce(server, "<soap:Envelope><soap:Body><ReturnCode>0</ReturnCode><ReturnMessage>OK</ReturnMessage>"
				+ "<DocumentNumber>GT A/7</DocumentNumber><ATDocCodeID>AT123456</ATDocCodeID></soap:Body></soap:Envelope>");
		// operation 3 (submit), the folder of the certificate, service and client names, then the document's key
		action(SERVICE_COMMAND, "0", CUtil.encryptText(text(".3"), CDadosCarregados.lastHost, true), "0",
						text(certificates.getPath() + "\bSVC\bPDA 1\b2026\bGT\bA\b7"), "CTRL(10)", "0")
				.show(11, "ERRORMSG")
				.run();
		served.join(5000);
		server.close();

		assertEquals("", out(11));
		assertEquals("AT123456", out(10));
		assertEquals("CN=mss", clientName);
		assertTrue(request, request.startsWith("POST /sgdtws/documentosTransporte HTTP/1.0\r\n"));
		assertTrue(request, request.contains("<wss:Username>500000000/1</wss:Username>"));
		assertTrue(request, request.contains("<TaxRegistrationNumber>500000000</TaxRegistrationNumber>"));
		assertTrue(request, request.contains("<CompanyName>Sample &amp; Co</CompanyName>"));
		assertTrue(request, request.contains("<DocumentNumber>GT A/7</DocumentNumber>"));
		assertTrue(request, request.contains("<ProductDescription>Apples</ProductDescription>"));
		SqliteResultSet q = new SqliteResultSet(data);
		assertTrue(q.executeSql("Select DCCACL From MSDCC"));
		q.moveFirst();
		assertEquals("AT123456", CUtil.fieldAtChar(q.getString(0), 12, FIELD));
	}
}
