package com.milerel.kclientlibv40;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class SoapTransportClient {
    private static String userKey = "";
    private static String userSalt = "";
    private static String userPrivateKey = "";
    final String encryptionKey = "ENCRYPTION_KEY_PLACEHOLDER";
    String serviceName;
    String clientName;
    private String publicKey = "";
    private String privateKey = "";
    SqliteDatabase database;
    String certificateDir;
    String delimiter;
    private final String certificateData = "MIIGJzCCBQ+gAwIBAgITLwAAFkywtGa1nwINVAABAAAWTDANBgkqhkiG9w0BAQsF\r\n"+
                                        "ADBKMRUwEwYKCZImiZPyLGQBGRYFbG9jYWwxFTATBgoJkiaJk/IsZAEZFgVyaXR0\r\n"+
                                        "YTEaMBgGA1UEAxMRREdJVEEgSXNzdWluZyBDQTIwHhcNMTcwNzI0MTM1MTA4WhcN\r\n"+
                                        "MjAwNzIzMTM1MTA4WjCBoDELMAkGA1UEBhMCUFQxDzANBgNVBAgTBkxpc2JvYTEP\r\n"+
                                        "MA0GA1UEBxMGTGlzYm9hMSswKQYDVQQKDCJBdXRvcmlkYWRlIFRyaWJ1dMOhcmlh\r\n"+
                                        "IGUgQWR1YW5laXJhMSEwHwYDVQQLDBhTaXN0ZW1hcyBkZSBJbmZvcm1hw6fDo28x\r\n"+
                                        "HzAdBgNVBAMTFkNoYXZlIENpZnJhIFB1YmxpY2EgQVQwggEiMA0GCSqGSIb3DQEB\r\n"+
                                        "AQUAA4IBDwAwggEKAoIBAQCsFmvtmoWUcnw+1MmleNObu6KUPDZ0EhuEKVhSHUdc\r\n"+
                                        "xjvY3oq3j8Sz5lXXaQRF+PMjgXKpFvtGlvucPSAcNB93COzcMFkhQozlPAf94BJQ\r\n"+
                                        "wK7+GX1F/NG861cSrYJ9IDh0e/8wf5AmDq9tU7T6UeW7WPPJt7t8VLGQda2t92mx\r\n"+
                                        "pwlE/61HP2pDYZLw9uvsfnU10YdQCybUDvgNglTJzc3i0x3i/UfZhUCwOqeZGoUV\r\n"+
                                        "qwy/Jvm3OPC20CUFd5xxvo+EUbo/H81ONhS3zvBDLCgaHaGo4bkfDLHtFKJ0Uq9c\r\n"+
                                        "JBCdUBXEDAGGqCCCoZ/d4C6O1Nkx76l0k+0zzH4/6+sXAgMBAAGjggKtMIICqTAL\r\n"+
                                        "BgNVHQ8EBAMCBDAwPQYJKwYBBAGCNxUHBDAwLgYmKwYBBAGCNxUIgo2dOYKO7CqE\r\n"+
                                        "/ZMTgvbVboKZv3NSg5mRJYKlrXoCAWQCARYwRAYJKoZIhvcNAQkPBDcwNTAOBggq\r\n"+
                                        "hkiG9w0DAgICAIAwDgYIKoZIhvcNAwQCAgCAMAcGBSsOAwIHMAoGCCqGSIb3DQMH\r\n"+
                                        "MB0GA1UdDgQWBBRibyapxi9BNmUpPFNCeu1qmfhs9TAfBgNVHSMEGDAWgBTES3ON\r\n";
    private final String crlData = "1WCWe76ie30l8LfiNW/8HjCB1AYDVR0fBIHMMIHJMIHGoIHDoIHAhoG9bGRhcDov\r\n"+
                                    "Ly9DTj1ER0lUQSUyMElzc3VpbmclMjBDQTIsQ049U1c1MDAyMTAsQ049Q0RQLENO\r\n"+
                                    "PVB1YmxpYyUyMEtleSUyMFNlcnZpY2VzLENOPVNlcnZpY2VzLENOPUNvbmZpZ3Vy\r\n"+
                                    "YXRpb24sREM9cml0dGEsREM9bG9jYWw/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlz\r\n"+
                                    "dD9iYXNlP29iamVjdENsYXNzPWNSTERpc3RyaWJ1dGlvblBvaW50MIHHBggrBgEF\r\n"+
                                    "BQcBAQSBujCBtzCBtAYIKwYBBQUHMAKGgadsZGFwOi8vL0NOPURHSVRBJTIwSXNz\r\n"+
                                    "dWluZyUyMENBMixDTj1BSUEsQ049UHVibGljJTIwS2V5JTIwU2VydmljZXMsQ049\r\n"+
                                    "U2VydmljZXMsQ049Q29uZmlndXJhdGlvbixEQz1yaXR0YSxEQz1sb2NhbD9jQUNl\r\n"+
                                    "cnRpZmljYXRlP2Jhc2U/b2JqZWN0Q2xhc3M9Y2VydGlmaWNhdGlvbkF1dGhvcml0\r\n"+
                                    "eTAVBgNVHSUEDjAMBgorBgEEAYI3CgMEMB0GCSsGAQQBgjcVCgQQMA4wDAYKKwYB\r\n"+
                                    "BAGCNwoDBDANBgkqhkiG9w0BAQsFAAOCAQEAIHjPat1Y74NR1cdrLaDaAAjv/xU1\r\n"+
                                    "ltw6P96HU3djwNCPcEJygMPJTSCijDpn4AUgysoms5+QtKRSo5QMH08Bg/DR3VUH\r\n"+
                                    "xNMTbKioxRv4pO+ebhCKEsa7taiBvgLra6zrwDbREhVXs0olXXqYLbGYPeok1427\r\n"+
                                    "5eLQxdUKnek87n9LUh04oFt/sNlScSngZcTBPIpoxBYFaAb7tDf0zyZ/kePZUlcX\r\n"+
                                    "bTn/CYyIcEdeMPplP8kjgLxw0w5mRoOVeFu+mMvXN3PndKE1BRolA6iMZsUEmzc/\r\n"+
                                    "SKhlYd0VrPNuDWB29QUz0tP7JEqM+Tw9j21QgoirJ39v5z0gJabupGQ66g==\r\n";
    private String aoPrivateKey = "";
    private String aoPublicKey = "";

    private final String reservedA = "";
    private final String reservedB = "";

    /** CONSTRUTOR **/
    public SoapTransportClient(SqliteDatabase pDatabase, String pCertificateDir, String pServiceName, String pClientName) {
        this.database = pDatabase;
        this.certificateDir = pCertificateDir;
        this.serviceName = pServiceName;
        this.clientName = pClientName;
        this.delimiter = String.valueOf('\u0007');
        this.privateKey = NativeSqlite3.sqlite3MyField1(102);
        this.publicKey = NativeSqlite3.sqlite3MyField1(103);
        this.aoPrivateKey = NativeSqlite3.sqlite3MyField1(104);
        this.aoPublicKey = NativeSqlite3.sqlite3MyField1(105);
    }
    /** METHODS **/
    String getSetting(SqliteResultSet pStmt, String pTERPAR) {
        String result = "";
        String sql = "Select TERVAL From MSTER Where TERPAR='"+pTERPAR+"'";
        if (!pStmt.executeSql(sql)) return result;
        pStmt.moveFirst();
        if (!pStmt.isAtEnd()) {
            result = pStmt.getString(0);
        }
        return result;
    }
    boolean saveSetting(String pTERPAR, String pTERVAL) {
        String sql = "Select TERVAL From MSTER Where TERPAR='"+pTERPAR+"'";
        SqliteResultSet wStmt = new SqliteResultSet(database);
        if (!wStmt.executeSql(sql)) return false;
        wStmt.moveFirst();
        pTERVAL = pTERVAL.replace("'", "''");
        String wsql;
        if (wStmt.isAtEnd()) {
            wsql = "Insert Into MSTER(TERPAR,TERVAL,TERST3) Values ('"+pTERPAR+"','"+pTERVAL+"','S')";
        } else {
            wsql = "Update MSTER Set TERVAL='"+pTERVAL+"' Where TERPAR='"+pTERPAR+"'";
        }
        if (!wStmt.executeSql(wsql)) return false;
        return true;
    }
    String decryptPayload(String pInput, String pKey, boolean useSHA256) {
        final int magicNums[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int[] wrapFirstLastTagSize = new int[1];
        int wrapTagLength = pInput.length();
        byte[] wrapTag = CUtil.stringToCharBytes(pInput);
        byte[] clear = new byte[wrapTagLength];
        int dcipher = NativeDCipher.DecryptFromFileOrBuffer(pKey, magicNums,
                null, wrapTag, wrapTagLength, clear, wrapFirstLastTagSize,
                useSHA256, true);
        if (dcipher != 0) return "";
        return CUtil.bytesToCharsPrefix(clear, wrapFirstLastTagSize[0]);
    }
    String encryptPayload(String pInput, String pKey, boolean useSHA256) {
        final int magicNums[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        int[] wrapEncryptedSize = new int[1];
        byte[] charData = CUtil.stringToCharBytes(pInput);
        int charDataSize = charData.length;
        // output buffer with spare room beyond the input size
        byte[] encrData;
        if (useSHA256) {
            encrData = new byte[(charDataSize+50)*3];
        } else {
            encrData = new byte[charDataSize + 50];
        }
        int ecipher = NativeDCipher.EncryptToFileOrBuffer(
                charData, charDataSize, pKey, magicNums,
                null, encrData, wrapEncryptedSize,
                useSHA256, true);
        if (ecipher != 0) return "";
        return CUtil.bytesToCharsPrefix(encrData, wrapEncryptedSize[0]);
    }
    String getCountryCode() {
        SqliteResultSet wStmt;
        wStmt = new SqliteResultSet(database);
        String correctPMSS = getSetting(wStmt, "PMSS").toUpperCase();

        String wDTPM = getSetting(wStmt, "DTPM");
        StringHolder date = new StringHolder("");
        CUtil.setCurrentDateAndTime(date, new StringHolder(""));
        int k1 = CUtil.StringToInt(CUtil.substringFrom(date.value, 4));
        String wIccId = CUtil.buildDeviceId("3.0");
        if (!wDTPM.equals("")) {
            // each 7-digit group is one character code multiplied by the date-derived divisor
            String wnewPMD = "";
            while (!wDTPM.equals("")) {
                String token = CUtil.leftSubstring(wDTPM, 7);
                wDTPM = CUtil.substringFrom(wDTPM, 7);
                int token1 = CUtil.StringToInt(token)/k1;
                wnewPMD += String.valueOf((char) token1);
            }
            if (CUtil.leftSubstring(wnewPMD,8).equals(date.value)) {
                saveSetting("PMD", encryptPayload(CUtil.substringFrom(wnewPMD,8)+";"+wIccId, encryptionKey, true));
            }
            saveSetting("DTPM", "");
        }
        String pmd = getSetting(wStmt, "PMD").trim();
        if (!pmd.equals("")) {
            String wPMD = decryptPayload(pmd, encryptionKey, true);
            int wp2 = wPMD.indexOf(';');
            if (wp2>=0 && CUtil.substringFrom(wPMD,wp2+1).equals(wIccId)) {
                pmd = CUtil.leftSubstring(wPMD,wp2);
            } else {
                pmd = "";
            }
        }
        pmd = pmd.toUpperCase();
        if (pmd.equals("")) {
            if (correctPMSS.equals("")) {}
            return "PT";
        }
        if (pmd.equals(correctPMSS)) {
            if (pmd.equals("")) pmd = "PT";
            if (!pmd.equals("PT") && !pmd.equals("ES") && !pmd.equals("UK") && !pmd.equals("FR") &&
                    !pmd.equals("CV") && !pmd.equals("SD") && !pmd.equals("AO") && !pmd.equals("MZ")) pmd = "PT";
            return pmd;
        }
        return "PT";
    }
    String signData(String pInput) {
        byte[] charData = CUtil.stringToCharBytes(pInput);
        byte[] rsaSignature;

        try {
            String countryCode = getCountryCode();
            String pkcs8PrivateKey;
            if (countryCode.equals("AO")) {
                pkcs8PrivateKey = aoPrivateKey;
            } else {
                pkcs8PrivateKey = privateKey;
            }

            byte[] pkcs8EncodedKey = Base64.decode(pkcs8PrivateKey.getBytes("utf-8"), 0);

            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(pkcs8EncodedKey);
            KeyFactory mKeyFactory = KeyFactory.getInstance("RSA");
            RSAPrivateKey key = (RSAPrivateKey) mKeyFactory.generatePrivate(keySpec);
            if (key == null) return "";

            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initSign(key);
            signer.update(charData);
            rsaSignature = signer.sign();
        } catch (Exception e) {
            return "";
        }
        if (rsaSignature == null) return "";
        rsaSignature = Base64.encode(rsaSignature, Base64.NO_WRAP);
        String base64Sign = CUtil.bytesToCharsPrefix(rsaSignature, rsaSignature.length);
        if (!verifySignature(pInput, base64Sign)) return "";
        return base64Sign;
    }
    boolean verifySignature(String pInput, String pBase64Sign) {
        byte[] charData = CUtil.stringToCharBytes(pInput);

        try {
            String countryCode = getCountryCode();
            String pemPublicKey;
            if (countryCode.equals("AO")) {
                pemPublicKey = aoPublicKey;
            } else {
                pemPublicKey = publicKey;
            }

            byte[] pkcs8EncodedKey = Base64.decode(pemPublicKey.getBytes("utf-8"), 0);

            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(pkcs8EncodedKey);
            KeyFactory mKeyFactory = KeyFactory.getInstance("RSA");
            RSAPublicKey key = (RSAPublicKey) mKeyFactory.generatePublic(keySpec);
            if (key == null) return false;

            Signature signer = Signature.getInstance("SHA1withRSA");
            signer.initVerify(key);
            signer.update(charData);
            byte[] rsaSignature = Base64.decode(pBase64Sign, Base64.DEFAULT);
            return signer.verify(rsaSignature);
        } catch (Exception e) {
            return false;
        }
    }
    String normalizePostalCode(String pPostalCode, String pCountryCode) {
        if (pPostalCode.length()<=8) return pPostalCode;
        if (!pCountryCode.equalsIgnoreCase("PT")) return pPostalCode;
        if (!CUtil.isDigitsOnly(CUtil.leftSubstring(pPostalCode,4),4)) return pPostalCode;
        if (CUtil.isDigitsOnly(CUtil.midSubstring(pPostalCode,4,1),1)) return pPostalCode;
        if (!CUtil.isDigitsOnly(CUtil.midSubstring(pPostalCode,5,3),3)) return pPostalCode;
        if (CUtil.isDigitsOnly(CUtil.midSubstring(pPostalCode,8,1),1)) return pPostalCode;
        return CUtil.leftSubstring(pPostalCode,8);
    }
    String submitTransportDocument(String pEXR, String pTPD, String pSER, int pNDC, StringHolder outError) {
        SqliteResultSet wStmt = new SqliteResultSet(database);

        String terTaxRegistrationNumber2 = getSetting(wStmt, "COMPANY_TAXREGISTRATIONNUMBER");
        String terCompanyName2           = getSetting(wStmt, "COMPANY_NAME");
        String terAddress2               = getSetting(wStmt, "COMPANY_ADDRESS");
        String terCity2                  = getSetting(wStmt, "COMPANY_CITY");
        String terPostalCode2            = getSetting(wStmt, "COMPANY_POSTALCODE");
        String terCountry2               = getSetting(wStmt, "COMPANY_COUNTRY");

        String atUser         = getSetting(wStmt, "AT_USER");
        String atPassword     = getSetting(wStmt, "AT_PASSWORD");
        String atPasswordClear = "";
        if (userKey.equals("")) {
            atPasswordClear = CUtil.decryptText(atPassword, "BACKOFFICE_KEY_PLACEHOLDER", true);
        } else {
            atPasswordClear = decryptSetting(atPassword);
        }
        String atURLDocTransporte = getSetting(wStmt, "AT_URLDOCTRANSPORTE");
        int atPort = 0;
        { // Port
            if (atURLDocTransporte.indexOf(":701")>0) atPort = 701;
        }
        String atCommode = getSetting(wStmt, "AT_COMMODE");
        String atComprofile;
        String atConnectionName;

        if (atCommode.equals("6")) {
            atCommode           = getSetting(wStmt, "T_AT_COMMODE");
            atComprofile        = getSetting(wStmt, "T_AT_COMPROFILE");
            atConnectionName    = getSetting(wStmt, "T_AT_CONNECTIONNAME");
        } else {
            atComprofile        = getSetting(wStmt, "AT_COMPROFILE");
            atConnectionName    = getSetting(wStmt, "AT_CONNECTIONNAME");
        }
        String bo_TCO = getSetting(wStmt, "TCO");
        int tcont = CUtil.StringToInt(bo_TCO);
        String bo_exedir = getSetting(wStmt, "BO_EXEDIR");

        if (terTaxRegistrationNumber2.equals("")) {
            outError.value = "O NIF da empresa não está configurado!";
            return "";
        }
        if (terCompanyName2.equals("")) {
            outError.value = "O nome da empresa não está configurado!";
            return "";
        }
        if (terAddress2.equals("")) {
            outError.value = "A morada da empresa não está configurada!";
            return "";
        }
        if (terCity2.equals("")) {
            outError.value = "A localidade da empresa não está configurada!";
            return "";
        }
        if (terPostalCode2.equals("")) {
            outError.value = "O Código Postal da empresa não está configurado!";
            return "";
        }
        if (terCountry2.equals("")) {
            outError.value = "O País da empresa não está configurado!";
            return "";
        }
        if (!terCountry2.equals("PT")) {
            outError.value = "O País da empresa não é válido!";
            return "";
        }

        String sql = "Select DCCANU, DCCACL, DCCDTA, DCCTSF, DCCNCT, DCCNOM, " +
                        "DCCMOR, DCCLOC, DCCCPT, DCCPAI, DCCEMO, DCCELO, DCCECP, DCCEPA, " +
                        "DCCHOR, DCCVIA, DCCDTD, DCCHRD, DCCTIP " +
                        "From MSDCC Where DCCEXR='"+pEXR+"' And DCCTPD='"+pTPD+"' And DCCSER='"+pSER+"' And DCCNDC="+CUtil.intToString(pNDC);
        if (!wStmt.executeSql(sql)) {
            outError.value = "Erro ao ler tabela MSDCC!";
            return "";
        }
        wStmt.moveFirst();
        if (wStmt.isAtEnd()) {
            outError.value = "Registo não encontrado em MSDCC!";
            return "";
        }
        String accountingSettings = wStmt.getString(1);
        String movementStatus;
        if (wStmt.getString(0).equals("S")) {
            movementStatus = "A";
        } else {
            if (CUtil.fieldAtString(accountingSettings, 19, delimiter).equals("S")) movementStatus = "T";
            else movementStatus = "N";
        }
        String customerTaxId = wStmt.getString(4);
        if (customerTaxId.equals("")) customerTaxId = "999999990";
        if (CUtil.leftSubstring(customerTaxId,2).equalsIgnoreCase("PT")) {
            customerTaxId = CUtil.substringFrom(customerTaxId,2);
        }
        String xmlToSend;
        xmlToSend = "<soapenv:Body>"+
                      "<doc:envioDocumentoTransporteRequestElem>"+
                        "<TaxRegistrationNumber>"+terTaxRegistrationNumber2+"</TaxRegistrationNumber>"+
                        "<CompanyName>"+CUtil.xmlEscape(terCompanyName2)+"</CompanyName>"+
                        "<CompanyAddress>"+
                          "<Addressdetail>"+CUtil.xmlEscape(terAddress2)+"</Addressdetail>"+
                          "<City>"+CUtil.xmlEscape(terCity2)+"</City>"+
                          "<PostalCode>"+CUtil.xmlEscape(terPostalCode2)+"</PostalCode>"+
                          "<Country>"+CUtil.xmlEscape(terCountry2)+"</Country>"+
                        "</CompanyAddress>"+
                        "<DocumentNumber>"+pTPD+" "+pSER+"/"+CUtil.intToString(pNDC)+"</DocumentNumber>"+
                        "<MovementStatus>"+movementStatus+"</MovementStatus>"+
                        "<MovementDate>"+CUtil.formatDateDashed(wStmt.getString(2))+"</MovementDate>"+
                        "<MovementType>"+wStmt.getString(3)+"</MovementType>"+
                        "<CustomerTaxID>"+customerTaxId+"</CustomerTaxID>";
        String TIPMODOC = wStmt.getString(18).toUpperCase();
        boolean combMode = CUtil.fieldAtString(accountingSettings, 26, delimiter).equalsIgnoreCase("S");
        if (TIPMODOC.equals("A") || TIPMODOC.equals("P")) {
            if (!combMode) {
                if (wStmt.getString(6).equals("") && wStmt.getString(7).equals("") && wStmt.getString(8).equals("")) {
                } else {
                    xmlToSend += "<CustomerAddress>";
                    if (!wStmt.getString(6).equals("")) {
                        xmlToSend += "<Addressdetail>" + CUtil.xmlEscape(wStmt.getString(6)) + "</Addressdetail>";
                    }
                    if (!wStmt.getString(7).equals("")) {
                        xmlToSend += "<City>" + CUtil.xmlEscape(wStmt.getString(7)) + "</City>";
                    }
                    if (!wStmt.getString(8).equals("")) {
                        String tempPostCode = normalizePostalCode(wStmt.getString(8), wStmt.getString(9));
                        xmlToSend += "<PostalCode>" + CUtil.xmlEscape(tempPostCode) + "</PostalCode>";
                    }
                    if (!wStmt.getString(9).equals("")) {
                        xmlToSend += "<Country>" + CUtil.xmlEscape(wStmt.getString(9)) + "</Country>";
                    }
                    xmlToSend += "</CustomerAddress>";
                }
                if (!wStmt.getString(5).equals("")) {
                    xmlToSend += "<CustomerName>" + CUtil.xmlEscape(wStmt.getString(5)) + "</CustomerName>";
                }
                if (wStmt.getString(10).equals("") && wStmt.getString(11).equals("") && wStmt.getString(12).equals("")) {
                    if (wStmt.getString(6).equals("") && wStmt.getString(7).equals("") && wStmt.getString(8).equals("")) {
                    } else {
                        xmlToSend += "<AddressTo>";
                        if (!wStmt.getString(6).equals("")) {
                            xmlToSend += "<Addressdetail>" + CUtil.xmlEscape(wStmt.getString(6)) + "</Addressdetail>";
                        }
                        if (!wStmt.getString(7).equals("")) {
                            xmlToSend += "<City>" + CUtil.xmlEscape(wStmt.getString(7)) + "</City>";
                        }
                        if (!wStmt.getString(8).equals("")) {
                            String tempPostCode = normalizePostalCode(wStmt.getString(8), wStmt.getString(9));
                            xmlToSend += "<PostalCode>" + CUtil.xmlEscape(tempPostCode) + "</PostalCode>";
                        }
                        if (!wStmt.getString(9).equals("")) {
                            xmlToSend += "<Country>" + CUtil.xmlEscape(wStmt.getString(9)) + "</Country>";
                        }
                        xmlToSend += "</AddressTo>";
                    }
                } else {
                    xmlToSend += "<AddressTo>";
                    if (!wStmt.getString(10).equals("")) {
                        xmlToSend += "<Addressdetail>" + CUtil.xmlEscape(wStmt.getString(10)) + "</Addressdetail>";
                    }
                    if (!wStmt.getString(11).equals("")) {
                        xmlToSend += "<City>" + CUtil.xmlEscape(wStmt.getString(11)) + "</City>";
                    }
                    if (!wStmt.getString(12).equals("")) {
                        String tempPostCode = normalizePostalCode(wStmt.getString(12), wStmt.getString(13));
                        xmlToSend += "<PostalCode>" + CUtil.xmlEscape(tempPostCode) + "</PostalCode>";
                    }
                    if (!wStmt.getString(13).equals("")) {
                        xmlToSend += "<Country>" + CUtil.xmlEscape(wStmt.getString(13)) + "</Country>";
                    }
                    xmlToSend += "</AddressTo>";
                }
                {
                    if (CUtil.fieldAtString(wStmt.getString(1), 15, delimiter).equals("")) {
                        outError.value = "O documento não tem indicado a morada de carga!";
                        return "";
                    }
                    if (CUtil.fieldAtString(wStmt.getString(1), 16, delimiter).equals("")) {
                        outError.value = "O documento não tem indicado a localidade de carga!";
                        return "";
                    }
                    if (CUtil.fieldAtString(wStmt.getString(1), 17, delimiter).equals("")) {
                        outError.value = "O documento não tem indicado o código postal de carga!";
                        return "";
                    }
                    if (CUtil.fieldAtString(wStmt.getString(1), 18, delimiter).equals("")) {
                        outError.value = "O documento não tem indicado o país de carga!";
                        return "";
                    }
                    xmlToSend += "<AddressFrom>";
                    xmlToSend += "<Addressdetail>"+CUtil.xmlEscape(CUtil.fieldAtString(wStmt.getString(1), 15, delimiter))+"</Addressdetail>";
                    xmlToSend += "<City>"+CUtil.xmlEscape(CUtil.fieldAtString(wStmt.getString(1), 16, delimiter))+"</City>";
                    xmlToSend += "<PostalCode>"+CUtil.xmlEscape(normalizePostalCode(CUtil.fieldAtString(wStmt.getString(1), 17, delimiter), CUtil.fieldAtString(wStmt.getString(1), 18, delimiter)))+"</PostalCode>";
                    xmlToSend += "<Country>"+CUtil.xmlEscape(CUtil.fieldAtString(wStmt.getString(1), 18, delimiter))+"</Country>";
                    xmlToSend += "</AddressFrom>";
                }
            } else {
                if (wStmt.getString(6).equals("") && wStmt.getString(7).equals("") && wStmt.getString(8).equals("")) {
                } else {
                    xmlToSend += "<CustomerAddress>";
                    if (!wStmt.getString(6).equals("")) {
                        xmlToSend += "<Addressdetail>" + CUtil.xmlEscape(wStmt.getString(6)) + "</Addressdetail>";
                    }
                    if (!wStmt.getString(7).equals("")) {
                        xmlToSend += "<City>" + CUtil.xmlEscape(wStmt.getString(7)) + "</City>";
                    }
                    if (!wStmt.getString(8).equals("")) {
                        String tempPostCode = normalizePostalCode(wStmt.getString(8), wStmt.getString(9));
                        xmlToSend += "<PostalCode>" + CUtil.xmlEscape(tempPostCode) + "</PostalCode>";
                    }
                    if (!wStmt.getString(9).equals("")) {
                        xmlToSend += "<Country>" + CUtil.xmlEscape(wStmt.getString(9)) + "</Country>";
                    }
                    xmlToSend += "</CustomerAddress>";
                }
                if (!wStmt.getString(5).equals("")) {
                    xmlToSend += "<CustomerName>" + CUtil.xmlEscape(wStmt.getString(5)) + "</CustomerName>";
                }
                xmlToSend += "<AddressTo>";
                {
                    xmlToSend += "<Addressdetail>"+CUtil.xmlEscape(CUtil.fieldAtString(wStmt.getString(1), 15, delimiter))+"</Addressdetail>";
                    xmlToSend += "<City>"+CUtil.xmlEscape(CUtil.fieldAtString(wStmt.getString(1), 16, delimiter))+"</City>";
                    xmlToSend += "<PostalCode>"+CUtil.xmlEscape(normalizePostalCode(CUtil.fieldAtString(wStmt.getString(1), 17, delimiter), CUtil.fieldAtString(wStmt.getString(1), 18, delimiter)))+"</PostalCode>";
                    xmlToSend += "<Country>"+CUtil.xmlEscape(CUtil.fieldAtString(wStmt.getString(1), 18, delimiter))+"</Country>";
                }
                xmlToSend += "</AddressTo>";
                if (wStmt.getString(10).equals("") && wStmt.getString(11).equals("") && wStmt.getString(12).equals("")) {
                    if (wStmt.getString(6).equals("") && wStmt.getString(7).equals("") && wStmt.getString(8).equals("")) {
                    } else {
                        xmlToSend += "<AddressFrom>";
                        if (!wStmt.getString(6).equals("")) {
                            xmlToSend += "<Addressdetail>" + CUtil.xmlEscape(wStmt.getString(6)) + "</Addressdetail>";
                        }
                        if (!wStmt.getString(7).equals("")) {
                            xmlToSend += "<City>" + CUtil.xmlEscape(wStmt.getString(7)) + "</City>";
                        }
                        if (!wStmt.getString(8).equals("")) {
                            String tempPostCode = normalizePostalCode(wStmt.getString(8), wStmt.getString(9));
                            xmlToSend += "<PostalCode>" + CUtil.xmlEscape(tempPostCode) + "</PostalCode>";
                        }
                        if (!wStmt.getString(9).equals("")) {
                            xmlToSend += "<Country>" + CUtil.xmlEscape(wStmt.getString(9)) + "</Country>";
                        }
                        xmlToSend += "</AddressFrom>";
                    }
                } else {
                    xmlToSend += "<AddressFrom>";
                    if (!wStmt.getString(10).equals("")) {
                        xmlToSend += "<Addressdetail>" + CUtil.xmlEscape(wStmt.getString(10)) + "</Addressdetail>";
                    }
                    if (!wStmt.getString(11).equals("")) {
                        xmlToSend += "<City>" + CUtil.xmlEscape(wStmt.getString(11)) + "</City>";
                    }
                    if (!wStmt.getString(12).equals("")) {
                        String tempPostCode = normalizePostalCode(wStmt.getString(12), wStmt.getString(13));
                        xmlToSend += "<PostalCode>" + CUtil.xmlEscape(tempPostCode) + "</PostalCode>";
                    }
                    if (!wStmt.getString(13).equals("")) {
                        xmlToSend += "<Country>" + CUtil.xmlEscape(wStmt.getString(13)) + "</Country>";
                    }
                    xmlToSend += "</AddressFrom>";
                }
            }
        } else {
            if (!CUtil.fieldAtString(wStmt.getString(1), 15, delimiter).equals("")) {
                xmlToSend += "<AddressTo>";
                xmlToSend += "<Addressdetail>"+CUtil.xmlEscape(CUtil.fieldAtString(wStmt.getString(1), 15, delimiter))+"</Addressdetail>";
                xmlToSend += "<City>"+CUtil.xmlEscape(CUtil.fieldAtString(wStmt.getString(1), 16, delimiter))+"</City>";
                xmlToSend += "<PostalCode>"+CUtil.xmlEscape(normalizePostalCode(CUtil.fieldAtString(wStmt.getString(1), 17, delimiter), CUtil.fieldAtString(wStmt.getString(1), 18, delimiter)))+"</PostalCode>";
                xmlToSend += "<Country>"+CUtil.xmlEscape(CUtil.fieldAtString(wStmt.getString(1), 18, delimiter))+"</Country>";
                xmlToSend += "</AddressTo>";
            }
            if (wStmt.getString(6).equals("")) {
                outError.value = "O documento não tem indicado a morada de carga!";
                return "";
            }
            if (wStmt.getString(7).equals("")) {
                outError.value = "O documento não tem indicado a localidade de carga!";
                return "";
            }
            if (wStmt.getString(8).equals("")) {
                outError.value = "O documento não tem indicado o código postal de carga!";
                return "";
            }
            if (wStmt.getString(9).equals("")) {
                outError.value = "O documento não tem indicado o país de carga!";
                return "";
            }
            xmlToSend += "<AddressFrom>";
            xmlToSend += "<Addressdetail>" + CUtil.xmlEscape(wStmt.getString(6)) + "</Addressdetail>";
            xmlToSend += "<City>" + CUtil.xmlEscape(wStmt.getString(7)) + "</City>";
            xmlToSend += "<PostalCode>" + CUtil.xmlEscape(normalizePostalCode(wStmt.getString(8), wStmt.getString(9))) + "</PostalCode>";
            xmlToSend += "<Country>" + CUtil.xmlEscape(wStmt.getString(9)) + "</Country>";
            xmlToSend += "</AddressFrom>";
        }
        String DTCONSP = wStmt.getString(16);
        String HRCONSP = wStmt.getString(17);
        if (!DTCONSP.equals("") && !HRCONSP.equals("")) {
            xmlToSend += "<MovementEndTime>"+CUtil.formatDateDashed(DTCONSP)+"T"+CUtil.formatTimeColon(HRCONSP)+"</MovementEndTime>";
        }
        xmlToSend += "<MovementStartTime>"+CUtil.formatDateDashed(CUtil.fieldAtString(wStmt.getString(1), 20, delimiter))+"T"+CUtil.formatTimeColon(CUtil.fieldAtString(wStmt.getString(1), 21, delimiter))+"</MovementStartTime>";
        if (!wStmt.getString(15).equals("")) {
            xmlToSend += "<VehicleID>"+CUtil.xmlEscape(wStmt.getString(15))+"</VehicleID>";
        }

        String dl = delimiter;
        sql = "Select DCLLIN, DCLDSA, Case DCLQTM When 0 Then DCLQTD Else DCLQTM End, Case ExtractString(DCLACL,24,'"+dl+"') When '' Then DCLUND Else ExtractString(DCLACL,24,'"+dl+"') End, Round(DCLPSI-(1.0*DCLVLD/(Case DCLQTM When 0 Then 1 Else DCLQTM End)),5), DCLOTP, DCLOSR, DCLOND, DCLOLN, DCLOEX " +
               "From MSDCL Where DCLEXR='"+pEXR+"' And DCLTPD='"+pTPD+"' And DCLSER='"+pSER+"' And DCLNDC="+CUtil.intToString(pNDC)+" "+
               "Order By DCLEXR, DCLTPD, DCLSER, DCLNDC, DCLLIN";
        if (!wStmt.executeSql(sql)) {
            outError.value = "Erro ao ler tabela MSDCL!";
            return "";
        }
        wStmt.moveFirst();
        if (wStmt.isAtEnd()) {
            outError.value = "Registo não encontrado em MSDCL!";
            return "";
        }
        while (!wStmt.isAtEnd()) {
            xmlToSend += "<Line>";
            if (!wStmt.getString(5).equals("") || !wStmt.getString(6).equals("") || CUtil.StringToInt(wStmt.getString(7))!=0) {
                xmlToSend += "<OrderReferences><OriginatingON>" + CUtil.xmlEscape(wStmt.getString(5)+" "+wStmt.getString(6)+"/"+wStmt.getString(7)) + "</OriginatingON></OrderReferences>";
            }
            xmlToSend += "<ProductDescription>"+CUtil.xmlEscape(wStmt.getString(1))+"</ProductDescription>";
            xmlToSend += "<Quantity>"+wStmt.getString(2)+"</Quantity>";
            xmlToSend += "<UnitOfMeasure>"+CUtil.xmlEscape(wStmt.getString(3))+"</UnitOfMeasure>";
            xmlToSend += "<UnitPrice>"+wStmt.getString(4)+"</UnitPrice>";
            xmlToSend += "</Line>";
            wStmt.moveNext();
        }
        xmlToSend += "</doc:envioDocumentoTransporteRequestElem>";
        xmlToSend += "</soapenv:Body>";

        if (atCommode.equals("1")) {
            if (tcont==0) {
                sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNREC, SYNTAB, SYNALT, SYNNOM, SYNSRV, SYNTEL, SYNUSR, SYNPWD, SYNLAB, SYNLBA, SYNPMC, SYNUF2, SYNACL " +
                        "From MSSYN Where SYNNUM=1";
            } else {
                sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNREC, SYNTAB, SYNALT, SYNNOM, SYNSRV, SYNTEL, SYNUSR, SYNPWD, SYNLAB, SYNLBA, SYNPMC, SYNUF2, SYNACL " +
                        "From MSSYN Where SYNNUM="+CUtil.intToString(tcont);
            }
            if (!wStmt.executeSql(sql)) {
                outError.value = "Erro ao ler tabela MSSYN!";
                return "";
            }
            wStmt.moveFirst();
            if (wStmt.isAtEnd()) {
                sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNREC, SYNTAB, SYNALT, SYNNOM, SYNSRV, SYNTEL, SYNUSR, SYNPWD, SYNLAB, SYNLBA, SYNPMC, SYNUF2, SYNACL " +
                      "From MSSYN Order By SYNNUM";
                if (!wStmt.executeSql(sql)) {
                    outError.value = "Erro ao ler tabela MSSYN!";
                    return "";
                }
                wStmt.moveFirst();
                if (wStmt.isAtEnd()) {
                    outError.value = "Registo não encontrado na tabela MSSYN!";
                    return "";
                }
            }
            if (wStmt.getString(0).equals("3")) atConnectionName = wStmt.getString(13);
            else atConnectionName = "";
        } else if (atCommode.equals("2")) {
            if (atComprofile.equals("")) {
                sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNREC, SYNTAB, SYNALT, SYNNOM, SYNSRV, SYNTEL, SYNUSR, SYNPWD, SYNLAB, SYNLBA, SYNPMC, SYNUF2, SYNACL " +
                      "From MSSYN Where SYNNUM=1";
                if (!wStmt.executeSql(sql)) {
                    outError.value = "Erro ao ler tabela MSSYN!";
                    return "";
                }
                wStmt.moveFirst();
                if (wStmt.isAtEnd()) {
                    outError.value = "Registo não encontrado na tabela MSSYN!";
                    return "";
                }
            } else {
                sql = "Select SYNTIP, SYNPRT, SYNBDR, SYNPAR, SYNDTB, SYNSTB, SYNFLX, SYNTMO, SYNTNT, SYNTMW, SYNREC, SYNTAB, SYNALT, SYNNOM, SYNSRV, SYNTEL, SYNUSR, SYNPWD, SYNLAB, SYNLBA, SYNPMC, SYNUF2, SYNACL " +
                      "From MSSYN Where SYNNUM="+atComprofile;
                if (!wStmt.executeSql(sql)) {
                    outError.value = "Erro ao ler tabela MSSYN!";
                    return "";
                }
                wStmt.moveFirst();
                if (wStmt.isAtEnd()) {
                    outError.value = "Registo não encontrado na tabela MSSYN!";
                    return "";
                }
            }
            if (wStmt.getString(0).equals("3")) atConnectionName = wStmt.getString(13);
            else atConnectionName = "";
        } else if (atCommode.equals("3")) {
            // Internet
            atConnectionName = "IID_DestNetInternet";
        } else if (atCommode.equals("4")) {
            // Rede Corporativa
            atConnectionName = "IID_DestNetCorp";
        } else if (!atCommode.equals("5")) {
            atConnectionName = "";
        }
        if (!atConnectionName.equals("")) {
            if (!DatabaseSynchronizer.stubTrue(atConnectionName, "", "", "")) {
                outError.value = "Erro ao activar ligação!";
                return "";
            }
        }
        SyncConnection syncClient = null;
        if (atCommode.equals("1")||atCommode.equals("2")) {
            boolean compress = CUtil.fieldAtString(wStmt.getString(22), 0, delimiter).toUpperCase().equals("S");
            String waname = clientName.replace(' ','_');
            syncClient = new SyncConnection(null,
                    CUtil.StringToInt(wStmt.getString(0)), CUtil.StringToInt(wStmt.getString(1)), wStmt.getString(14), wStmt.getString(15),
                    CUtil.StringToInt(wStmt.getString(7)), CUtil.StringToInt(wStmt.getString(8)), CUtil.StringToInt(wStmt.getString(9)),
                    CUtil.StringToInt(wStmt.getString(2)), wStmt.getString(3), CUtil.StringToInt(wStmt.getString(4)), CUtil.StringToInt(wStmt.getString(5)),
                    "X", "", "", serviceName,
                    CUtil.StringToInt(CDadosCarregados.terminalNumber), waname, CDadosCarregados.cbdConfigValue,
                    CDadosCarregados.syncMode, false, decryptSetting(wStmt.getString(20)), compress, "");
            if (syncClient.connectByMode()!=0) {
                outError.value = "Erro ao submeter pedido!\r\n"+syncClient.lastError;
                if (!atConnectionName.equals("")) DatabaseSynchronizer.ensureValid(atConnectionName);
                return "";
            }
            if (!syncClient.sendCommand("96","")) {
                outError.value = "Erro ao submeter pedido!\r\n"+syncClient.lastError;
                syncClient.endCommunication();
                syncClient.finishSession();
                if (!atConnectionName.equals("")) DatabaseSynchronizer.ensureValid(atConnectionName);
                return "";
            }
        }

        StringHolder date = new StringHolder("");
        StringHolder time = new StringHolder("");
        StringHolder dateGMT = new StringHolder("");
        StringHolder timeGMT = new StringHolder("");

        CUtil.setCurrentDateAndTime(date, time);
        CUtil.convertLocalToGmt(date.value,time.value, dateGMT, timeGMT);
        String UsernameToken;
        String Nonce;
        String Password;
        String CreatedGMT;
        {
            ByteArrayHolder key = new ByteArrayHolder(null);
            StringHolder sKey = new StringHolder("");

            if (!wrapAesKey(key,sKey,outError)) {
                if (syncClient!=null) {
                    syncClient.endCommunication();
                    syncClient.finishSession();
                }
                if (!atConnectionName.equals("")) DatabaseSynchronizer.ensureValid(atConnectionName);
                return "";
            }
            UsernameToken = atUser;
            Nonce         = sKey.value;
            Password      = aesEncryptWithKey(atPasswordClear, key.bytes, outError);
            CreatedGMT    = aesEncryptWithKey(CUtil.formatDateDashed(dateGMT.value)+"T"+CUtil.formatTimeColon(timeGMT.value)+".00Z", key.bytes, outError);
        }

        String sendHeaders =
                "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:doc=\"https://servicos.portaldasfinancas.gov.pt/sgdtws/documentosTransporte/\">"+
                  "<soapenv:Header>"+
                    "<wss:Security xmlns:wss=\"http://schemas.xmlsoap.org/ws/2002/12/secext\">"+
                      "<wss:UsernameToken>"+
                        "<wss:Username>"+UsernameToken+"</wss:Username>"+
                        "<wss:Nonce>"+Nonce+"</wss:Nonce>"+
                        "<wss:Password>"+Password+"</wss:Password>"+
                        "<wss:Created>"+CreatedGMT+"</wss:Created>"+
                      "</wss:UsernameToken>"+
                    "</wss:Security>"+
                  "</soapenv:Header>";
        xmlToSend = sendHeaders+xmlToSend;
        xmlToSend = xmlToSend+"</soapenv:Envelope>";

        String host;
        String sub;
        if (atURLDocTransporte.indexOf("://")>=0) {
            sub = CUtil.fieldAtString(atURLDocTransporte, 1, "://");
        } else {
            sub = atURLDocTransporte;
        }
        int idx = sub.indexOf('/');
        if (idx>=0) {
            host = CUtil.leftSubstring(sub, idx);
            sub = CUtil.substringFrom(sub, idx);
        } else {
            host = sub;
            sub = "";
        }

        String s = "";
        s += "POST "+sub+" HTTP/1.0"+"\r\n";
        s += "Content-Type: text/xml;charset=utf-8"+"\r\n";
        s += "Accept: text/xml"+"\r\n";
        s += "Host: "+host+"\r\n";
        s += "Content-Length: "+CUtil.intToString(CUtil.utf8ByteLength(xmlToSend))+"\r\n";
        s += "\r\n";
        s += xmlToSend;

        String certificateFile;
        String certificatePassword;

        if (atPort==701) {
            certificateFile = "Certificado_MSS_EF_Teste.pfx";
            certificatePassword = "TEST_CERTIFICATE_PASSWORD_PLACEHOLDER";
        } else {
            certificateFile = "Certificado_MSS_EF.pfx";
            certificatePassword = "CERTIFICATE_PASSWORD_PLACEHOLDER";
        }
        String responseData = "";
        if (atCommode.equals("1")||atCommode.equals("2")) {
            ByteArrayHolder wPayload = new ByteArrayHolder(null);
            IntHolder wPayloadSize = new IntHolder(0);
            byte[] wByteData = CUtil.toUtf8Bytes(s);
            int j = syncClient.fetchDataBlock(atURLDocTransporte, wByteData, wByteData.length,
                    CUtil.toPathWithSeparator(bo_exedir,true)+certificateFile,
                    certificatePassword, wPayload,wPayloadSize,false);
            if (j!=0) {
                outError.value = "Erro ao submeter pedido!\r\n"+syncClient.lastError;
            } else {
                responseData = CUtil.decodeUtf8WithBom(wPayload.bytes,wPayloadSize.value);
            }
        } else {
            responseData = postOverSsl(atURLDocTransporte, xmlToSend,
                    CUtil.toPathWithSeparator(certificateDir, false) + certificateFile,
                    certificatePassword, outError);
        }
        if (!atConnectionName.equals("")) DatabaseSynchronizer.ensureValid(atConnectionName);

        if (responseData.equals("")) {
            if (outError.value == null) outError.value = "Não recebi nenhuma resposta!";
            else if (outError.value.equals("")) outError.value = "Não recebi nenhuma resposta!";
            return "";
        }
        responseData = CUtil.xmlUnescape(responseData);
        String ReturnCode = CUtil.extractXmlTagContent(responseData, "ReturnCode");
        if (ReturnCode.equals("")) {
            outError.value = "Erro na resposta ao pedido!"+"\r\n"+
                             "Código de erro:"+CUtil.extractXmlTagContent(responseData, "faultcode")+"(faultCode)"+"\r\n"+
                             "Mensagem de erro:"+CUtil.extractXmlTagContent(responseData, "faultstring");
            return "";
        }
        String ReturnMessage = CUtil.extractXmlTagContent(responseData, "ReturnMessage");
        if (CUtil.StringToInt(ReturnCode)!=0) {
            outError.value = "Erro na resposta ao pedido!"+"\r\n" +
                             "Código de erro:" + ReturnCode + "\r\n" +
                             "Mensagem de erro:" + ReturnMessage;
            return "";
        }
        String DocumentNumber = CUtil.extractXmlTagContent(responseData, "DocumentNumber").toUpperCase();
        String DocumentNumberA = (pTPD+" "+pSER+"/"+CUtil.intToString(pNDC)).toUpperCase();
        if (!DocumentNumber.equals(DocumentNumberA)) {
            outError.value = "A resposta retornou um número de documento diferente do pedido!"+"\r\n"+
                             "Documento pedido:"+DocumentNumberA+"\r\n"+
                             "Documento retornado:"+DocumentNumber;
            return "";
        }
        String ATDocCodeID = CUtil.extractXmlTagContent(responseData, "ATDocCodeID");
        if (ATDocCodeID.equals("")) {
            outError.value = "A resposta retornou um ID de documento vazio!";
            return "";
        }

        accountingSettings = padField(accountingSettings, 12, ATDocCodeID, delimiter.charAt(0));
        sql = "Update MSDCC Set DCCACL='"+accountingSettings.replace("'", "''")+"' "+
              "Where DCCEXR='"+pEXR+"' And DCCTPD='"+pTPD+"' And DCCSER='"+pSER+"' And DCCNDC="+CUtil.intToString(pNDC);
        if (!wStmt.executeSql(sql)) {
            outError.value = "Erro ao actualizar documento na base de dados!";
            return "";
        }

        return ATDocCodeID;
    }
    boolean wrapAesKey(ByteArrayHolder wKey, StringHolder sKey, StringHolder outError) {
        try {
            String pubKey;
            String countryCode = getCountryCode();
            if (countryCode.equals("AO")) {
                pubKey = "";
            } else {
                pubKey =
                        "MIIGJzCCBQ+gAwIBAgITLwAAFkywtGa1nwINVAABAAAWTDANBgkqhkiG9w0BAQsF\r\n" +
                                "ADBKMRUwEwYKCZImiZPyLGQBGRYFbG9jYWwxFTATBgoJkiaJk/IsZAEZFgVyaXR0\r\n" +
                                "YTEaMBgGA1UEAxMRREdJVEEgSXNzdWluZyBDQTIwHhcNMTcwNzI0MTM1MTA4WhcN\r\n" +
                                "MjAwNzIzMTM1MTA4WjCBoDELMAkGA1UEBhMCUFQxDzANBgNVBAgTBkxpc2JvYTEP\r\n" +
                                "MA0GA1UEBxMGTGlzYm9hMSswKQYDVQQKDCJBdXRvcmlkYWRlIFRyaWJ1dMOhcmlh\r\n" +
                                "IGUgQWR1YW5laXJhMSEwHwYDVQQLDBhTaXN0ZW1hcyBkZSBJbmZvcm1hw6fDo28x\r\n" +
                                "HzAdBgNVBAMTFkNoYXZlIENpZnJhIFB1YmxpY2EgQVQwggEiMA0GCSqGSIb3DQEB\r\n" +
                                "AQUAA4IBDwAwggEKAoIBAQCsFmvtmoWUcnw+1MmleNObu6KUPDZ0EhuEKVhSHUdc\r\n" +
                                "xjvY3oq3j8Sz5lXXaQRF+PMjgXKpFvtGlvucPSAcNB93COzcMFkhQozlPAf94BJQ\r\n" +
                                "wK7+GX1F/NG861cSrYJ9IDh0e/8wf5AmDq9tU7T6UeW7WPPJt7t8VLGQda2t92mx\r\n" +
                                "pwlE/61HP2pDYZLw9uvsfnU10YdQCybUDvgNglTJzc3i0x3i/UfZhUCwOqeZGoUV\r\n" +
                                "qwy/Jvm3OPC20CUFd5xxvo+EUbo/H81ONhS3zvBDLCgaHaGo4bkfDLHtFKJ0Uq9c\r\n" +
                                "JBCdUBXEDAGGqCCCoZ/d4C6O1Nkx76l0k+0zzH4/6+sXAgMBAAGjggKtMIICqTAL\r\n" +
                                "BgNVHQ8EBAMCBDAwPQYJKwYBBAGCNxUHBDAwLgYmKwYBBAGCNxUIgo2dOYKO7CqE\r\n" +
                                "/ZMTgvbVboKZv3NSg5mRJYKlrXoCAWQCARYwRAYJKoZIhvcNAQkPBDcwNTAOBggq\r\n" +
                                "hkiG9w0DAgICAIAwDgYIKoZIhvcNAwQCAgCAMAcGBSsOAwIHMAoGCCqGSIb3DQMH\r\n" +
                                "MB0GA1UdDgQWBBRibyapxi9BNmUpPFNCeu1qmfhs9TAfBgNVHSMEGDAWgBTES3ON\r\n" +
                                "1WCWe76ie30l8LfiNW/8HjCB1AYDVR0fBIHMMIHJMIHGoIHDoIHAhoG9bGRhcDov\r\n" +
                                "Ly9DTj1ER0lUQSUyMElzc3VpbmclMjBDQTIsQ049U1c1MDAyMTAsQ049Q0RQLENO\r\n" +
                                "PVB1YmxpYyUyMEtleSUyMFNlcnZpY2VzLENOPVNlcnZpY2VzLENOPUNvbmZpZ3Vy\r\n" +
                                "YXRpb24sREM9cml0dGEsREM9bG9jYWw/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlz\r\n" +
                                "dD9iYXNlP29iamVjdENsYXNzPWNSTERpc3RyaWJ1dGlvblBvaW50MIHHBggrBgEF\r\n" +
                                "BQcBAQSBujCBtzCBtAYIKwYBBQUHMAKGgadsZGFwOi8vL0NOPURHSVRBJTIwSXNz\r\n" +
                                "dWluZyUyMENBMixDTj1BSUEsQ049UHVibGljJTIwS2V5JTIwU2VydmljZXMsQ049\r\n" +
                                "U2VydmljZXMsQ049Q29uZmlndXJhdGlvbixEQz1yaXR0YSxEQz1sb2NhbD9jQUNl\r\n" +
                                "cnRpZmljYXRlP2Jhc2U/b2JqZWN0Q2xhc3M9Y2VydGlmaWNhdGlvbkF1dGhvcml0\r\n" +
                                "eTAVBgNVHSUEDjAMBgorBgEEAYI3CgMEMB0GCSsGAQQBgjcVCgQQMA4wDAYKKwYB\r\n" +
                                "BAGCNwoDBDANBgkqhkiG9w0BAQsFAAOCAQEAIHjPat1Y74NR1cdrLaDaAAjv/xU1\r\n" +
                                "ltw6P96HU3djwNCPcEJygMPJTSCijDpn4AUgysoms5+QtKRSo5QMH08Bg/DR3VUH\r\n" +
                                "xNMTbKioxRv4pO+ebhCKEsa7taiBvgLra6zrwDbREhVXs0olXXqYLbGYPeok1427\r\n" +
                                "5eLQxdUKnek87n9LUh04oFt/sNlScSngZcTBPIpoxBYFaAb7tDf0zyZ/kePZUlcX\r\n" +
                                "bTn/CYyIcEdeMPplP8kjgLxw0w5mRoOVeFu+mMvXN3PndKE1BRolA6iMZsUEmzc/\r\n" +
                                "SKhlYd0VrPNuDWB29QUz0tP7JEqM+Tw9j21QgoirJ39v5z0gJabupGQ66g==\r\n";
            }
            byte[] certificateBytes = Base64.decode(pubKey, 0);
            ByteArrayInputStream certificateStream = new ByteArrayInputStream(certificateBytes);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) cf.generateCertificate(certificateStream);

            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            kgen.init(128);
            SecretKey encKey = kgen.generateKey();
            byte[] keyBytes = encKey.getEncoded();
            wKey.bytes = keyBytes;

            Cipher cipher2 = Cipher.getInstance("RSA/None/PKCS1Padding");
            certificate.getPublicKey();
            cipher2.init(Cipher.ENCRYPT_MODE, certificate.getPublicKey());
            byte[] cipherText2 = cipher2.doFinal(keyBytes);
            sKey.value = Base64.encodeToString(cipherText2,Base64.NO_WRAP);
        } catch (Exception e) {
            outError.value = e.getMessage();
            return false;
        }
        return true;
    }
    String aesEncryptWithKey(String pInput, byte[] pKey, StringHolder outError) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(pKey, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] creatoToCodeBytes = cipher.doFinal(pInput.getBytes("UTF-8"));
            return Base64.encodeToString(creatoToCodeBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            outError.value = e.getMessage();
            return "";
        }
    }
    String postOverSsl(String pUrl, String pData, String pCertificateFile, String pPassword, StringHolder outError) {
        String result = "";

        for (int attempt = 0; attempt < 2; attempt++) {
            SSLSocketFactory factory = null;
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                FileInputStream keyStoreFileUrl = new FileInputStream(pCertificateFile);
                try {
                    keyStore.load(keyStoreFileUrl, pPassword.toCharArray());
                } finally {
                    keyStoreFileUrl.close();
                }
                SSLContext context = SSLContext.getInstance("TLS");
                KeyManagerFactory keyFactory =
                        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyFactory.init(keyStore, pPassword.toCharArray());
                context.init(keyFactory.getKeyManagers(), null,
                        new SecureRandom());
                factory = context.getSocketFactory();
            } catch (Exception e) {
                outError.value = e.toString();
                return "";
            }
            SSLSocket socket = null;
            try {
                String pwswdUrl = pUrl.replace("http://", "");
                pwswdUrl = pwswdUrl.replace("https://", "");
                pwswdUrl = CUtil.fieldAtChar(pwswdUrl, 0, '/');
                String ip = pwswdUrl;
                int port = 443;
                int p = ip.indexOf(':');
                if (p >= 0) {
                    port = CUtil.StringToInt(CUtil.fieldAtChar(ip,1,':'));
                    ip = CUtil.fieldAtChar(ip,0,':');

                }
                socket = (SSLSocket) factory.createSocket(ip, port);
                if (attempt==1) {
                    socket.setEnabledCipherSuites(withoutWeak(socket.getSupportedCipherSuites()));
                    socket.setEnabledProtocols(withoutWeak(socket.getSupportedProtocols()));
                }
                String sub;
                if (pUrl.indexOf("://") >= 0) {
                    sub = CUtil.fieldAtString(pUrl, 1, "://");
                } else {
                    sub = pUrl;
                }
                int idx = (sub).indexOf('/');
                String host;
                String path;
                if (idx >= 0) {
                    host = CUtil.leftSubstring(sub,idx);
                    path = CUtil.substringFrom(sub,idx);
                } else {
                    host = sub;
                    path = "";
                }

                String s = "";
                s += "POST " + path + " HTTP/1.0" + "\r\n";
                s += "Content-Type: text/xml;charset=utf-8" + "\r\n";
                s += "Accept: text/xml" + "\r\n";
                s += "Host: " + host + "\r\n";
                s += "Content-Length: " + CUtil.intToString(CUtil.toUtf8Bytes(pData).length) + "\r\n";
                s += "\r\n";
                s += pData;
                OutputStream outputStream = socket.getOutputStream();
                outputStream.write(CUtil.toUtf8Bytes(s));
                outputStream.flush();
                InputStream inputStream = socket.getInputStream();
                byte[] bt = new byte[16000];
                ByteArrayOutputStream received = new ByteArrayOutputStream();
                int l;
                while ((l = inputStream.read(bt)) > 0) {
                    received.write(bt, 0, l);
                }
                result = CUtil.decodeUtf8WithBom(received.toByteArray(), received.size());
                return result;
            } catch (SSLHandshakeException je) {
                if (attempt!=0) {
                    outError.value = je.toString();
                    return "";
                }
            } catch (Exception err) {
                outError.value = err.toString();
                return "";
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }
        outError.value = "Unexpected loop exit!";
        return "";
    }
    private static String[] withoutWeak(String[] pItems) {
        ArrayList<String> list = new ArrayList<String>();
        for (String item : pItems) {
            String u = item.toUpperCase();
            if (u.contains("ANON") || u.contains("NULL") || u.contains("EXPORT") || u.contains("_RC4_")
                    || u.contains("_DES_") || u.contains("SSLV")) continue;
            list.add(item);
        }
        return list.toArray(new String[0]);
    }
    String padField(String pAll, int pAt, String pWith, char pDelim) {
        String result;
        int i;
        i = CUtil.countChar(pAll, pDelim);
        if (i<pAt) {
            while (i<pAt) {
                pAll += String.valueOf(pDelim);
                i++;
            }
            pAll += pWith;
            result = pAll;
        } else {
            int p1,p2;
            p1 = CUtil.indexOfNthChar(pAll, pDelim, pAt-1);
            p2 = CUtil.indexOfNthChar(pAll, pDelim, pAt);
            result = CUtil.leftSubstring(pAll,p1+1)+pWith;
            if (p2>=0) result += CUtil.substringFrom(pAll,p2);
        }
        return result;
    }
    String decryptSetting(String pTERVAL) {
        if (pTERVAL.equals("")) return pTERVAL;
        if (!CUtil.leftSubstring(pTERVAL,10).equalsIgnoreCase("ENCRYPTED:")) return pTERVAL;

        StringHolder foundText = new StringHolder("");
        String decryptError = decryptText(CUtil.substringFrom(pTERVAL,10), foundText);
        if (!decryptError.equals("")) {
            CUtil.showSimpleMessage(decryptError,CDadosCarregados.formDialog);
        }
        return foundText.value;
    }

    public String login(String userid, String password) {
        userKey = "";
        userSalt = "";
        userPrivateKey = "";
        String sql = "Select ExtractString(USRACL, 4, 7), ExtractString(USRACL, 5, 7), ExtractString(USRACL, 6, 7) From MSUSR Where USRUSR='"+userid.replace("'", "''")+"' COLLATE NOCASE";
        SqliteResultSet wStmt = new SqliteResultSet(database);
        if (!wStmt.executeSql(sql)) return "Error reading user data!\r\n"+wStmt.lastError;
        wStmt.moveFirst();
        if (wStmt.isAtEnd()) return "Error reading user data!\r\nUser not found.";
        userKey = wStmt.getString(0);
        userSalt = wStmt.getString(1);
        userPrivateKey = wStmt.getString(2);

        if (userKey.equals("")) {
            userSalt = "";
            userPrivateKey = "";
            return "";
        }
        if (userPrivateKey.startsWith("MIGRATIONV50:")) {
            byte[] inputBytes;

            inputBytes = decryptWithPassword(CUtil.substringFrom(userPrivateKey,13), "MIGRATION_PASSWORD_PLACEHOLDER", "PASSWORD_SALT_PLACEHOLDER");
            if (inputBytes==null) return "Error reading user data!\r\nUnable to access user private key!";

            userPrivateKey = CUtil.decodeUtf8(inputBytes);
            String pwdError = changeUserPassword(userid, password);
            if (!pwdError.equals("")) return pwdError;
        } else {
            byte[] inputBytes = decryptWithPassword(userPrivateKey, password, "PASSWORD_SALT_PLACEHOLDER");
            if (inputBytes==null) return "Error reading user data!\r\nUnable to access user private key!";
            userPrivateKey = CUtil.decodeUtf8(inputBytes);
        }

        byte[] inputBytes = rsaDecrypt(userKey, userPrivateKey);
        if (inputBytes==null) return "Error reading user data!\r\nUnable to access encryption key!";
        userKey = CUtil.decodeUtf8(inputBytes);

        return "";
    }

    public String changeUserPassword(String userid, String password) {
        if (!userKey.equals("") && !userPrivateKey.equals("")) {
            String encryptedPrivateKey;
            encryptedPrivateKey = encryptWithPassword(CUtil.toUtf8Bytes(userPrivateKey), password, "PASSWORD_SALT_PLACEHOLDER");
            if (encryptedPrivateKey.equals("")) return "Error updating user data!\r\nUnable to crypt user private key with new password.";
            String sql = "Update MSUSR Set USRACL=SetString(USRACL, 6, '"+encryptedPrivateKey+"', 7), USRST3='N' Where USRUSR='"+userid.replace("'", "''")+"' COLLATE NOCASE";
            SqliteResultSet wStmt = new SqliteResultSet(database);
            if (!wStmt.executeSql(sql)) return "Error updating user data!\r\n"+wStmt.lastError;
        }
        return "";
    }

    public String encryptText(String pIn, StringHolder outEncoded) {
        String result;
        if (userKey.equals("")) {
            result = encryptWithPassword(CUtil.toUtf8Bytes(pIn), "MIGRATION_PASSWORD_PLACEHOLDER", "PASSWORD_SALT_PLACEHOLDER");
        } else {
            result = encryptWithPassword(CUtil.toUtf8Bytes(pIn), userKey, "PASSWORD_SALT_PLACEHOLDER");
        }
        outEncoded.value = result;
        if (result.equals("")) return "Unable to encrypt text with user password!";
        return "";
    }

    public String decryptText(String pIn, StringHolder outDecoded) {
        byte[] inputBytes;
        if (userKey.equals("")) {
            inputBytes = decryptWithPassword(pIn, "MIGRATION_PASSWORD_PLACEHOLDER", "PASSWORD_SALT_PLACEHOLDER");
        } else {
            inputBytes = decryptWithPassword(pIn, userKey, "PASSWORD_SALT_PLACEHOLDER");
        }
        if (inputBytes==null) return "Unable to decrypt text with user password!";
        outDecoded.value = CUtil.decodeUtf8(inputBytes);
        return "";
    }

    public String getUserKey() {
        return userKey;
    }

    public static String encryptWithPassword(byte[] inputBytes, String password, String salt) {
        byte[] passwordBytes = CUtil.toUtf8Bytes(password);
        String k = CUtil.cipherChecksumHex(passwordBytes, passwordBytes.length, salt, 10_000);
        try {
            byte[] vector = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(vector);
            IvParameterSpec spec = new IvParameterSpec(vector);

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keyspec = new SecretKeySpec(CUtil.hexToBytes(k), "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keyspec, spec);

            byte[] encryptedBytes = cipher.doFinal(inputBytes);
            byte[] wholeFile = new byte[vector.length + encryptedBytes.length];
            System.arraycopy(vector, 0, wholeFile, 0, vector.length);
            System.arraycopy(encryptedBytes, 0, wholeFile, vector.length, encryptedBytes.length);
            return Base64.encodeToString(wholeFile, Base64.NO_WRAP);
        } catch (Exception ex) {
            return "";
        }
    }

    public static byte[] decryptWithPassword(String input, String password, String salt) {
        byte[] passwordBytes = CUtil.toUtf8Bytes(password);
        String k = CUtil.cipherChecksumHex(passwordBytes, passwordBytes.length, salt, 10_000);
        try {
            byte[] wholeFile;
            wholeFile = Base64.decode(input, Base64.DEFAULT);
            byte[] vector = new byte[16];
            System.arraycopy(wholeFile, 0, vector, 0, vector.length);
            byte[] toDecode = new byte[wholeFile.length - vector.length];
            System.arraycopy(wholeFile, vector.length, toDecode, 0, toDecode.length);

            IvParameterSpec spec = new IvParameterSpec(vector);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec keyspec = new SecretKeySpec(CUtil.hexToBytes(k), "AES");
            cipher.init(Cipher.DECRYPT_MODE, keyspec, spec);

            return cipher.doFinal(toDecode, 0, toDecode.length);
        } catch (Exception ex) {
            return null;
        }
    }

    public static byte[] rsaDecrypt(String inputBytes, String rsaPrivate) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/None/PKCS1Padding");
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.decode(rsaPrivate, Base64.DEFAULT)));
            cipher.init(Cipher.DECRYPT_MODE, key);
            return cipher.doFinal(Base64.decode(inputBytes, Base64.DEFAULT));
        } catch (Exception ex) {
            return null;
        }
    }
}
