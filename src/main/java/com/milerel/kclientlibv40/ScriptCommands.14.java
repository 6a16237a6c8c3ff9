/*
 * Runs script commands that encrypt or decrypt files and text, call SoapTransportClient service
 * operations, convert images and read image sizes. Each handler splits the command's name text on
 * tokenSeparator and evaluates the parts against the command's variables. It then does the work,
 * writes any output into a form field through form.SetTarget, and records success or failure in
 * the command's error state with CDadosCarregados.clearResult or setResult. The encrypt and
 * decrypt handlers read their tokens in the same order: mode, an encoded parameter string, key
 * type, source, destination, then a buffer flag. When a file's source and destination are the same
 * path, the result replaces the source through temporary files in CDadosCarregados.dataFolder.
 */
package com.milerel.kclientlibv40;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class ScriptCommands
{
	/**
	 * Separator that CMyToken uses to split a command's parameter text; it is the same marker
	 * CDadosCarregados holds as startMarker.
	 */
	final static String tokenSeparator = CDadosCarregados.startMarker; 
	Handler handler;
	/**
	 * Receives every output value through SetTarget, and is handed to CUtil.scanMediaFile after an
	 * image conversion.
	 */
	CMyFormDlg form;
	ScriptRunner runner;
        
	/**
	 * Either calls a SoapTransportClient operation or encrypts a file or text with NativeDCipher,
	 * depending on the decoded parameter token. When that token equals appVersion followed by ".1"
	 * through ".9", it selects a service operation; any other value is the cipher key. The service
	 * branches never read the sixth token.
	 */
	void handleEncryptCommand(ScriptCommand item)
	{
		String extraParams = getItemName(item);
		CMyToken tk = new CMyToken(extraParams, tokenSeparator); 
		// Mode 1 means source and destination are file paths; any other value encrypts the source
		// text into a field.
		int mode = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		String decrypt_params=tk.GetNextToken();
		// The second token is stored encoded and is decoded with CDadosCarregados.lastHost before
		// variables are substituted, so both the operation comparison and the key use the decoded,
		// evaluated text.
		decrypt_params=CUtil.decryptText(decrypt_params, CDadosCarregados.lastHost, true);
		decrypt_params=evaluateText(decrypt_params, getItemVars(item));
		int keyType = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		boolean forceUnicode;
		// Only key type 1 turns on Unicode handling; 0 or any other number uses plain character
		// bytes.
		if (keyType==1) forceUnicode=true; else forceUnicode=false;
		String sourceField=evaluateText(tk.GetNextToken(), getItemVars(item));
		// Left unevaluated because it is normally a field name for SetTarget; only file mode and
		// signature verification evaluate it.
		String destField=tk.GetNextToken();
		if (decrypt_params.equals(CDadosCarregados.appVersion+".1"))
		{ // Sign Data
			CDadosCarregados.clearResult(getItemErrorState(item));
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			// The value returned by signData is written to the destination field.
			form.SetTarget(destField, soapHelper.signData(sourceField), true, true, getItemVars(item));
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".2"))
		{ // Verify Sign
			// For verification the destination token holds the expected signature, so it is
			// evaluated as text rather than used as a field name.
			String signature = evaluateText(destField, getItemVars(item));
			if (new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "").verifySignature(sourceField, signature))
			{
				CDadosCarregados.clearResult(getItemErrorState(item));
			}
			else
			{
				CDadosCarregados.setResult(getItemErrorState(item), -1, "Error signing document!", "0", item.location);
			}
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".3"))
		{ // Submit Document
			// sourceField packs the submission arguments as fields separated by the '\b'
			// character. Field 0 is a path turned to forward slashes, fields 1 and 2 go to the
			// client constructor, fields 3 to 5 are passed as text and field 6 as a number.
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, CUtil.toForwardSlashes(CUtil.fieldAtChar(sourceField, 0, '\b')), CUtil.fieldAtChar(sourceField, 1, '\b'), CUtil.fieldAtChar(sourceField, 2, '\b'));
			StringHolder errorMessage = new StringHolder("");
			String submissionID = soapHelper.submitTransportDocument(CUtil.fieldAtChar(sourceField, 3, '\b'), CUtil.fieldAtChar(sourceField, 4, '\b'), CUtil.fieldAtChar(sourceField, 5, '\b'), CUtil.StringToInt(CUtil.fieldAtChar(sourceField, 6, '\b')), errorMessage);
			// An empty submission ID means failure, and the text the client put into errorMessage
			// becomes the reported error.
			if (submissionID.equals(""))
			{
				CDadosCarregados.setResult(getItemErrorState(item), -1, errorMessage.value, "1.1825", item.location);
			}
			else
			{
				CDadosCarregados.clearResult(getItemErrorState(item));
				form.SetTarget(destField, submissionID, true, true, getItemVars(item));
			}
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".4"))
		{ // Get Country Code
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			String country_code = soapHelper.getCountryCode();
			// An empty answer from the service falls back to "PT", so the destination field never
			// receives a blank code.
			if (country_code.equals("")) country_code="PT";
			CDadosCarregados.clearResult(getItemErrorState(item));
			form.SetTarget(destField, country_code, true, true, getItemVars(item));
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".5"))
		{ // Login
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			// Fields 0 and 1 of the '\b'-separated source are the two login arguments; an empty
			// returned string means success.
			String errorMessage = soapHelper.login(CUtil.fieldAtChar(sourceField, 0, '\b'),CUtil.fieldAtChar(sourceField, 1, '\b'));
			if (errorMessage.equals(""))
			{
				CDadosCarregados.clearResult(getItemErrorState(item));
			}
			else
			{
				CDadosCarregados.setResult(getItemErrorState(item), -1, errorMessage, "0", item.location);
			}
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".6"))
		{ // ChangeUserPassword
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			// Same protocol as login: two '\b'-separated arguments, and an empty returned string
			// for success.
			String errorMessage = soapHelper.changeUserPassword(CUtil.fieldAtChar(sourceField, 0, '\b'),CUtil.fieldAtChar(sourceField, 1, '\b'));
			if (errorMessage.equals(""))
			{
				CDadosCarregados.clearResult(getItemErrorState(item));
			}
			else
			{
				CDadosCarregados.setResult(getItemErrorState(item), -1, errorMessage, "0", item.location);
			}
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".7"))
		{ // Encrypt Text
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			StringHolder encryptedText = new StringHolder("");
			// Only field 0 of the source is sent; the encrypted text comes back through the holder
			// and is written only when no error message is returned.
			String errorMessage = soapHelper.encryptText(CUtil.fieldAtChar(sourceField, 0, '\b'), encryptedText);
			if (errorMessage.equals(""))
			{
				form.SetTarget(destField, encryptedText.value, true, true, getItemVars(item));
				CDadosCarregados.clearResult(getItemErrorState(item));
			}
			else
			{
				CDadosCarregados.setResult(getItemErrorState(item), -1, errorMessage, "0", item.location);
			}
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".8"))
		{ // Decrypt Text
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			StringHolder decryptedText = new StringHolder("");
			// Mirrors the encrypt-text branch, with the decrypted text returned through the
			// holder.
			String errorMessage = soapHelper.decryptText(CUtil.fieldAtChar(sourceField, 0, '\b'), decryptedText);
			if (errorMessage.equals(""))
			{
				form.SetTarget(destField, decryptedText.value, true, true, getItemVars(item));
				CDadosCarregados.clearResult(getItemErrorState(item));
			}
			else
			{
				CDadosCarregados.setResult(getItemErrorState(item), -1, errorMessage, "0", item.location);
			}
		}
		else if (decrypt_params.equals(CDadosCarregados.appVersion+".9"))
		{ // Get User Key
			SoapTransportClient soapHelper = new SoapTransportClient(CDadosCarregados.remoteDb, "", "", "");
			// The returned key is written as it is, and the result is cleared whatever the value.
			String user_key = soapHelper.getUserKey();
			form.SetTarget(destField, user_key, true, true, getItemVars(item));
			CDadosCarregados.clearResult(getItemErrorState(item));
		}
		else
		{
			// Plain Encrypt operation
			boolean bEncryptRefreshBufferData;
			int encrypt_result, encrypt_result_memory_size;
			// One-element array so the native call can report how many bytes of the output buffer
			// it filled.
			int[] newEncryptedResult_memory_size = new int[1];
			if (mode==1)
			{
				// In file mode both paths use forward slashes, and the destination is evaluated
				// because it is a path rather than a field name.
				sourceField=CUtil.toForwardSlashes(sourceField); 
				destField=CUtil.toForwardSlashes(evaluateText(destField, getItemVars(item)));
			}
			// Value 1 sets the flag passed to the native calls; in buffer mode it also triples the
			// output buffer.
			int mode2 = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
			if (mode2 == 1) bEncryptRefreshBufferData=true; else bEncryptRefreshBufferData=false;
			// Passed unchanged to every native call in this method.
			int[] userAccessMatrix = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; // placeholder cipher matrix
			// The key is taken from the parameters, limited to 32 characters
			String tempText=decrypt_params;
			// Example: a 40-character key is cut to its first 32 characters; a shorter key is used
			// as it is.
			if (tempText.length() > 32) tempText = CUtil.leftSubstring(tempText, 32);
			StringHolder YY=new StringHolder("");
			StringHolder H=new StringHolder(""); CUtil.setCurrentDateAndTimeMillis(YY,H);				
			// Names are built from the current date and time, e.g. dataFolder followed by "/Temp_"
			// and the two time parts once backslashes become forward slashes. The Temp2_ name
			// holds the original file during an in-place swap.
			String temp_file_dest_name = CUtil.toForwardSlashes(CDadosCarregados.dataFolder+"\\Temp_"+YY.value+H.value);
			String temp_file_dest_name2 = CUtil.toForwardSlashes(CDadosCarregados.dataFolder+"\\Temp2_"+YY.value+H.value);
			if (mode==1)
			{
				// Different paths let the native code write the destination directly; identical
				// paths take the else branch through a temporary file.
				if (!sourceField.equals(destField))
					encrypt_result=NativeDCipher.EncryptFile(sourceField, destField, tempText, userAccessMatrix, bEncryptRefreshBufferData, true);
				else {
					// Encrypt to a temporary file and swap it in place of the source
					encrypt_result=NativeDCipher.EncryptFile(sourceField, temp_file_dest_name, tempText, userAccessMatrix, bEncryptRefreshBufferData, true);
					// The swap runs only after a successful encrypt: move the original to Temp2,
					// move the encrypted Temp file to the original name, then delete Temp2. A
					// failed encrypt falls through to the result mapping below.
					if (encrypt_result==0) {
						File sourceFile = new File(sourceField);
						File tempFile = new File(temp_file_dest_name);
						File tempFile2 = new File(temp_file_dest_name2);
						// If the original cannot be moved aside, the source is untouched and only
						// the encrypted Temp file is left.
						if (!sourceFile.renameTo(tempFile2)) {
							CDadosCarregados.setResult(getItemErrorState(item), -514, "Error encrypting file!\r\nUnable to move \""+sourceField+"\" to \""+temp_file_dest_name2+"\"!","1.1022", item.location);
							return;
						}
						if (!tempFile.renameTo(sourceFile)) {
							// Tries to move the original back from Temp2; the longer message,
							// which names the Temp2 file, is used only when this restore also
							// fails.
							if (!tempFile2.renameTo(sourceFile)) {
								CDadosCarregados.setResult(getItemErrorState(item), -514, "Error encrypting file!\r\nUnable to move \""+temp_file_dest_name+"\" to \""+sourceField+"\"!\r\nThe original file was renamed to \""+temp_file_dest_name2+"\".","1.1023", item.location);
							}
							else {
								CDadosCarregados.setResult(getItemErrorState(item), -514, "Error encrypting file!\r\nUnable to move \""+temp_file_dest_name+"\" to \""+sourceField+"\"!","1.1024", item.location);
							}
							return;
						}
						else {
							// The source path already holds the encrypted data here, so a failed
							// delete only leaves the original copy under the Temp2 name.
							if (!tempFile2.delete()) {
								CDadosCarregados.setResult(getItemErrorState(item), -513, "Error encrypting file!\r\nError deleting temporary source file \""+temp_file_dest_name2+"\"!","1.1025", item.location);
								return;
							}				  
						}
					}
				}
				// Native return codes: 0 is success, 1 to 4 and 7 to 9 get specific messages and
				// error numbers, and any other code, such as 5 or 6, gets the generic message.
				if (encrypt_result==0) CDadosCarregados.clearResult(getItemErrorState(item));
				else if (encrypt_result==1) CDadosCarregados.setResult(getItemErrorState(item), -503, "Error encrypting file!\r\nCan't open the source file!","1.1026", item.location);
				else if (encrypt_result==2) CDadosCarregados.setResult(getItemErrorState(item), -508, "Error encrypting file!\r\nCan't create the new file!","1.1027", item.location);
				else if (encrypt_result==3) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting file!\r\nCan't encrypt the file (must be normal file)!","1.1028", item.location);
				else if (encrypt_result==4) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting file!\r\nCan't decrypt the file (must be encrypted file)!","1.1029", item.location);
				else if (encrypt_result==7) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting file!\r\nError in encryption/decryption process!","1.1030", item.location);
				else if (encrypt_result==8) CDadosCarregados.setResult(getItemErrorState(item), -5, "Error encrypting file!\r\nError allocating memory to buffers!","1.1031", item.location);
				else if (encrypt_result==9) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting file!\r\nUser signature doesn't match!","1.1032", item.location);
				else CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting file!", "1.1033", item.location);
			}							
			else
			{
				byte[] sourceUtf8;
				int sourceUtf8Len;
				if (forceUnicode)
				{
					// A byte order mark marks the text as Unicode for decryption
					sourceUtf8=CUtil.stringToUtf16LeBytes(String.valueOf('\uFEFF')+sourceField);
					sourceUtf8Len=sourceUtf8.length;
				}
				else {
					sourceUtf8 = CUtil.stringToCharBytes(sourceField);
					sourceUtf8Len=sourceUtf8.length;
				}
				// Output capacity is the input length plus 50, tripled when the flag is set; for 6
				// input bytes that is 56 bytes, or 168 with the flag.
				if (bEncryptRefreshBufferData) encrypt_result_memory_size = (sourceUtf8Len+50)*3;
				else encrypt_result_memory_size = sourceUtf8Len+50;
				
				byte[] newEncryptedResult = new byte[encrypt_result_memory_size];
				// The encrypted bytes go into newEncryptedResult, and the first element of
				// newEncryptedResult_memory_size receives the count produced.
				encrypt_result=NativeDCipher.EncryptToFileOrBuffer(sourceUtf8, sourceUtf8Len, tempText, userAccessMatrix, null, newEncryptedResult, newEncryptedResult_memory_size, bEncryptRefreshBufferData, true);
				if (encrypt_result==0)
				{
					// Only the reported number of bytes is turned into characters, so unused
					// capacity at the end of the buffer is dropped.
					form.SetTarget(destField, CUtil.bytesToCharsPrefix(newEncryptedResult, newEncryptedResult_memory_size[0]), true, true, getItemVars(item));
					CDadosCarregados.clearResult(getItemErrorState(item));
				}
				else if (encrypt_result==1) CDadosCarregados.setResult(getItemErrorState(item), -503, "Error encrypting buffer!\r\nCan't open the source file!","1.1034", item.location);
				else if (encrypt_result==2) CDadosCarregados.setResult(getItemErrorState(item), -508, "Error encrypting buffer!\r\nCan't create the new file!","1.1035", item.location);
				else if (encrypt_result==3) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting buffer!\r\nCan't encrypt the file (must be normal file)!","1.1036", item.location);
				else if (encrypt_result==4) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting buffer!\r\nCan't decrypt the file (must be encrypted file)!","1.1037", item.location);
				else if (encrypt_result==7) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting buffer!\r\nError in encryption/decryption process!","1.1038", item.location);
				else if (encrypt_result==8) CDadosCarregados.setResult(getItemErrorState(item), -5, "Error encrypting buffer!\r\nError allocating memory to buffers!","1.1039", item.location);
				else if (encrypt_result==9) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting buffer!\r\nUser signature doesn't match!","1.1040", item.location);
				else CDadosCarregados.setResult(getItemErrorState(item), -1, "Error encrypting buffer!", "1.1041", item.location);
			}
		}
	}

	/**
	 * Decrypts a file or a field value with NativeDCipher, reading tokens in the same order as the
	 * encrypt handler. It has no service operations: the decoded second token is always the key.
	 * Results and error codes mirror the encrypt side, with their own message texts.
	 */
	void handleDecryptCommand(ScriptCommand item)
	{
		String extraParams = getItemName(item);
		CMyToken tk = new CMyToken(extraParams, tokenSeparator); 
		int mode = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		String decrypt_params=tk.GetNextToken();
		// Decoded with lastHost and then evaluated, exactly as in the encrypt handler, so a key
		// given the same way matches on both sides.
		decrypt_params=CUtil.decryptText(decrypt_params, CDadosCarregados.lastHost, true);
		decrypt_params=evaluateText(decrypt_params, getItemVars(item));
		int keyType = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		boolean forceUnicode;
		if (keyType==1) forceUnicode=true; else forceUnicode=false;
		String sourceField=evaluateText(tk.GetNextToken(), getItemVars(item));
		String destField=tk.GetNextToken();
		boolean bEncryptRefreshBufferData;
		int encrypt_result, encrypt_result_memory_size;
		if (mode==1)
		{
			sourceField=CUtil.toForwardSlashes(sourceField); 
			destField=CUtil.toForwardSlashes(evaluateText(destField, getItemVars(item)));
		}
		// Value 1 sets the flag passed to every native decrypt call; unlike encryption, it does
		// not change the buffer size here.
		int mode2 = CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		if (mode2 == 1) bEncryptRefreshBufferData=true; else bEncryptRefreshBufferData=false;
		int[] userAccessMatrix = {0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0}; // placeholder cipher matrix
		// The key is taken from the parameters, limited to 32 characters
		String tempText=decrypt_params;
		// Uses the same 32-character limit as encryption, so a longer key keeps the same first 32
		// characters on both sides.
		if (tempText.length() > 32) tempText = CUtil.leftSubstring(tempText, 32);
		StringHolder YY=new StringHolder("");
		StringHolder H=new StringHolder(""); CUtil.setCurrentDateAndTimeMillis(YY,H);				
		String temp_file_dest_name = CUtil.toForwardSlashes(CDadosCarregados.dataFolder+"\\Temp_"+YY.value+H.value);
		String temp_file_dest_name2 = CUtil.toForwardSlashes(CDadosCarregados.dataFolder+"\\Temp2_"+YY.value+H.value);
		if (mode==1)
		{
			if (!sourceField.equals(destField))
				encrypt_result=NativeDCipher.DecryptFile(sourceField, destField, tempText, userAccessMatrix, bEncryptRefreshBufferData, true);
			else {
				// Decrypt to a temporary file and swap it in place of the source
				encrypt_result=NativeDCipher.DecryptFile(sourceField, temp_file_dest_name, tempText, userAccessMatrix, bEncryptRefreshBufferData, true);
				// Same three-step swap as encryption: original to Temp2, decrypted Temp file to
				// the original name, then Temp2 deleted.
				if (encrypt_result==0) {
					File sourceFile = new File(sourceField);
					File tempFile = new File(temp_file_dest_name);
					File tempFile2 = new File(temp_file_dest_name2);
					if (!sourceFile.renameTo(tempFile2)) {
						CDadosCarregados.setResult(getItemErrorState(item), -514, "Error decrypting file!\r\nUnable to move \""+sourceField+"\" to \""+temp_file_dest_name2+"\"!","1.1042", item.location);
						return;
					}
					if (!tempFile.renameTo(sourceFile)) {
						// Tries to restore the original; the longer message, which names the Temp2
						// file, is used only when this restore fails.
						if (!tempFile2.renameTo(sourceFile)) {
							CDadosCarregados.setResult(getItemErrorState(item), -514, "Error decrypting file!\r\nUnable to move \""+temp_file_dest_name+"\" to \""+sourceField+"\"!\r\nThe original file was renamed to \""+temp_file_dest_name2+"\".","1.1043", item.location);
						}
						else {
							CDadosCarregados.setResult(getItemErrorState(item), -514, "Error decrypting file!\r\nUnable to move \""+temp_file_dest_name+"\" to \""+sourceField+"\"!","1.1044", item.location);
						}
						return;
					}
					else {
						if (!tempFile2.delete()) {
							CDadosCarregados.setResult(getItemErrorState(item), -513, "Error decrypting file!\r\nError deleting temporary source file \""+temp_file_dest_name2+"\"!","1.1045", item.location);
							return;
						}				  
					}
				}
			}
			// Same return-code mapping as encryption: 0 clears the result, known codes get
			// specific messages, and others get the generic one.
			if (encrypt_result==0) CDadosCarregados.clearResult(getItemErrorState(item));
			else if (encrypt_result==1) CDadosCarregados.setResult(getItemErrorState(item), -503, "Error decrypting file!\r\nCan't open the source file!","1.1046", item.location);
			else if (encrypt_result==2) CDadosCarregados.setResult(getItemErrorState(item), -508, "Error decrypting file!\r\nCan't create the new file!","1.1047", item.location);
			else if (encrypt_result==3) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting file!\r\nCan't encrypt the file (must be normal file)!","1.1048", item.location);
			else if (encrypt_result==4) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting file!\r\nCan't decrypt the file (must be encrypted file)!","1.1049", item.location);
			else if (encrypt_result==7) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting file!\r\nError in encryption/decryption process!","1.1050", item.location);
			else if (encrypt_result==8) CDadosCarregados.setResult(getItemErrorState(item), -5, "Error decrypting file!\r\nError allocating memory to buffers!","1.1051", item.location);
			else if (encrypt_result==9) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting file!\r\nUser signature doesn't match!","1.1052", item.location);
			else CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting file!", "1.1053", item.location);
		}							
		else
		{
			byte[] sourceToDecrypt;
			int sourceToDecryptLen;
			// Iremos decifrar no buffer e dar a string de resultado diretamente!
			String decryptedResult;
			int[] decryptedResult_memory_size = new int[1];
			// The character count of the source text serves as both the input length and the
			// output buffer capacity.
			sourceToDecryptLen = sourceField.length();
			// An empty source skips the native call and writes an empty string to the destination
			// with a cleared result.
			if (sourceToDecryptLen > 0)
			{
				sourceToDecrypt=CUtil.stringToCharBytes(sourceField);
				encrypt_result_memory_size=sourceToDecryptLen;
				byte[] decryptedResultBytes = new byte[encrypt_result_memory_size];
				// On success the first element of decryptedResult_memory_size holds how many bytes
				// of decryptedResultBytes are valid.
				encrypt_result=NativeDCipher.DecryptFromFileOrBuffer(tempText, userAccessMatrix, null, sourceToDecrypt, sourceToDecryptLen, decryptedResultBytes, decryptedResult_memory_size, bEncryptRefreshBufferData, true);
				if (encrypt_result!=0)
				{
					if (encrypt_result==1) CDadosCarregados.setResult(getItemErrorState(item), -503, "Error decrypting buffer!\r\nCan't open the source file!","1.1054", item.location);
					else if (encrypt_result==2) CDadosCarregados.setResult(getItemErrorState(item), -508, "Error decrypting buffer!\r\nCan't create the new file!","1.1055", item.location);
					else if (encrypt_result==3) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting buffer!\r\nCan't encrypt the file (must be normal file)!","1.1056", item.location);
					else if (encrypt_result==4) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting buffer!\r\nCan't decrypt the file (must be encrypted file)!","1.1057", item.location);
					else if (encrypt_result==7) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting buffer!\r\nError in encryption/decryption process!","1.1058", item.location);
					else if (encrypt_result==8) CDadosCarregados.setResult(getItemErrorState(item), -5, "Error decrypting buffer!\r\nError allocating memory to buffers!","1.1059", item.location);
					else if (encrypt_result==9) CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting buffer!\r\nUser signature doesn't match!","1.1060", item.location);
					else CDadosCarregados.setResult(getItemErrorState(item), -1, "Error decrypting buffer!", "1.1061", item.location);
					
					// On failure the destination field is left unchanged.
					return;
				}
				else {
					if (forceUnicode)
					{
						// Text starting with a byte order mark is Unicode; otherwise fall back to plain chars
						decryptedResult = CUtil.decodeUtf16LeRange(decryptedResultBytes, 0, decryptedResult_memory_size[0]);
						if (decryptedResult.length() > 0)
						{
							// Without a leading mark the same valid bytes are read again as plain
							// characters.
							if (decryptedResult.charAt(0) != '\uFEFF')
							{
								decryptedResult = CUtil.bytesToCharsPrefix(decryptedResultBytes, decryptedResult_memory_size[0]);
							}
							else decryptedResult=CUtil.substringFrom(decryptedResult, 1);
						}
					}
					else {
						// A key type other than 1 always reads the valid bytes as plain
						// characters.
						decryptedResult = CUtil.bytesToCharsPrefix(decryptedResultBytes, decryptedResult_memory_size[0]);
					}
	
				}
			}
			else decryptedResult="";
			
			// Reached on success and for empty input; the field is set before the result is
			// cleared.
			form.SetTarget(destField, decryptedResult, true, true, getItemVars(item));
			CDadosCarregados.clearResult(getItemErrorState(item));
		}
	}

	/**
	 * Loads an image file and writes it in a format chosen by number or by the destination's
	 * ending. Tokens give the source path, one evaluated number, the destination path, the format
	 * and the quality. Only after a successful save is CUtil.scanMediaFile called for the
	 * destination and the result cleared.
	 */
	void handleConvertImageCommand(ScriptCommand item)
	{
		String extraParams = getItemName(item);
		CMyToken tk = new CMyToken(extraParams, tokenSeparator); 
		String source_file=CUtil.toForwardSlashes(evaluateText(tk.GetNextToken(), getItemVars(item)));
		CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		String dest_file=CUtil.toForwardSlashes(evaluateText(tk.GetNextToken(), getItemVars(item)));
		int format=CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		int quality=CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item))); //1..100
		try {
			// Quality outside 1 to 100, such as 0 or 150, becomes 100.
			if (quality<1 || quality>100) quality=100;
			Bitmap bm;
			try {
				// decodeStream returns null rather than throwing for data it cannot decode, so
				// only failures such as a missing file reach the catch below.
				bm = BitmapFactory.decodeStream( new FileInputStream(source_file) );
				if (CDadosCarregados.debugLog)
				{
					// EXIF-based rotation is applied only when CDadosCarregados.debugLog is true
					// and a bitmap was decoded.
					if (bm != null) bm = CUtil.rotateBitmapByExif(bm, source_file);
				}
			} catch (Exception e) {
				CDadosCarregados.setResult(getItemErrorState(item), -14, "Unable to load source file image!\r\n"+e.getMessage(),"1.603", item.location);
				return;
			}
			try {
				// Formats 1 to 5 are BMP, JPG, GIF, PCX and PNG; any other number picks the format
				// from the destination's ending, ignoring case. Example: "photo.Jpeg" ends in
				// "JPEG" and gives 2, while "scan.tif" matches nothing and gives 1.
				if (format < 1 || format > 5)
				{
					if (CUtil.rightSubstring(dest_file, 3).equalsIgnoreCase("JPG") || CUtil.rightSubstring(dest_file, 4).equalsIgnoreCase("JPEG")) format=2; // JPG
					else if (CUtil.rightSubstring(dest_file, 3).equalsIgnoreCase("GIF")) format=3; // GIF
					else if (CUtil.rightSubstring(dest_file, 3).equalsIgnoreCase("PCX")) format=4; // PCX
					else if (CUtil.rightSubstring(dest_file, 3).equalsIgnoreCase("PNG")) format=5; // PNG
					else format=1; // BMP
				}
				File destFile = new File(dest_file);
				if (format==1)
				{ // BMP
					CUtil.saveBitmapAsBmp(bm, dest_file, false, false);
				}
				else if (format==2)
				{ // JPG
					destFile.createNewFile();
					FileOutputStream out = new FileOutputStream(destFile);
					// A null bitmap makes compress throw a NullPointerException, which the catch
					// below reports as a save failure.
					bm.compress(Bitmap.CompressFormat.JPEG, quality, out);
					out.flush();
					out.close();
				}
				else if (format==3)
				{ // GIF
		        	// GIF output is rejected with its own error, and the method returns before
		        	// scanMediaFile.
		        	CDadosCarregados.setResult(getItemErrorState(item), -15, "Unable to save destination file image or conversion error!\r\n"+"Unsupported file format GIF on Android!","1.1755", item.location);
					return;
				}
				else if (format==4)
				{ // PCX
					CUtil.saveBitmapAsPcx(bm, dest_file);
				}
				else if (format==5)
				{ // PNG
					destFile.createNewFile();
					FileOutputStream out = new FileOutputStream(destFile);
					// Android ignores the quality value for PNG because the format is lossless.
					bm.compress(Bitmap.CompressFormat.PNG, quality, out);
					out.flush();
					out.close();
				}
			} catch (Exception e) {
		        CDadosCarregados.setResult(getItemErrorState(item), -15, "Unable to save destination file image or conversion error!\r\n"+e.getMessage(),"1.602", item.location);
				return;
			}
		} catch (OutOfMemoryError e) {
			// OutOfMemoryError is an Error, not an Exception, so the inner catches miss it; this
			// outer catch covers decoding, rotation and saving.
			CDadosCarregados.setResult(getItemErrorState(item), -5, "Out of memory!\r\n"+e.getMessage(),"1.1759", item.location);
			return;
		}
		// Reached only when the image was saved without error.
		CUtil.scanMediaFile(form, dest_file);
		CDadosCarregados.clearResult(getItemErrorState(item));
	}

	/**
	 * Reads an image's width and height without decoding its pixels and writes them into two
	 * fields. Tokens are the source path, one evaluated number, and the x and y destination field
	 * names. When debugLog is on, an EXIF rotation of 90 or 270 degrees swaps the two values.
	 */
	void handleImageSizeCommand(ScriptCommand item)
	{
		String extraParams = getItemName(item);
		CMyToken tk = new CMyToken(extraParams, tokenSeparator); 
		String source_file=CUtil.toForwardSlashes(evaluateText(tk.GetNextToken(), getItemVars(item)));
		CUtil.StringToInt(evaluateSimple(tk.GetNextToken(), getItemVars(item)));
		String dest_xfield=tk.GetNextToken();
		String dest_yfield=tk.GetNextToken();
		try {
			// Only the image bounds are decoded
			BitmapFactory.Options bitMapOption = new BitmapFactory.Options();
			// With inJustDecodeBounds set, decodeStream fills outWidth and outHeight and returns
			// no bitmap, so even large images need little memory.
			bitMapOption.inJustDecodeBounds = true;
			boolean doInvertXY=false;
			try {
				// As in conversion, only failures such as a missing file are caught here; data
				// that cannot be decoded raises no exception.
				BitmapFactory.decodeStream( new FileInputStream(source_file), null, bitMapOption );
			} catch (Exception e) {
				CDadosCarregados.setResult(getItemErrorState(item), -14, "Unable to load source file image!\r\n"+e.getMessage(),"1.604", item.location);
				return;
			}
			try {
				// The EXIF orientation is read only when debugLog is true, matching the rotation
				// in image conversion; any failure while reading it is ignored and leaves the
				// sizes unswapped.
				if (CDadosCarregados.debugLog)
				{
					ExifInterface exif_in = new ExifInterface(source_file);
					int orientation = exif_in.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
					// Rotated by 90 or 270 degrees: width and height are swapped
					if (orientation == ExifInterface.ORIENTATION_ROTATE_90 || orientation == ExifInterface.ORIENTATION_ROTATE_270)
						doInvertXY=true;
				}
			} catch (Exception e) {
			} catch (OutOfMemoryError e) {
			}
			if (doInvertXY)
			{
				// Example: a 4000 by 3000 photo tagged as rotated 90 degrees reports x as 3000 and
				// y as 4000.
				form.SetTarget(dest_xfield, CUtil.intToString(bitMapOption.outHeight), true, false, getItemVars(item));
				form.SetTarget(dest_yfield, CUtil.intToString(bitMapOption.outWidth), true, false, getItemVars(item));
			}
			else {
				form.SetTarget(dest_xfield, CUtil.intToString(bitMapOption.outWidth), true, false, getItemVars(item));
				form.SetTarget(dest_yfield, CUtil.intToString(bitMapOption.outHeight), true, false, getItemVars(item));
			}
		} catch (OutOfMemoryError e) {
			CDadosCarregados.setResult(getItemErrorState(item), -5, "Out of memory!\r\n"+e.getMessage(),"1.1758", item.location);
			return;
		}
		CDadosCarregados.clearResult(getItemErrorState(item));
	}
}
