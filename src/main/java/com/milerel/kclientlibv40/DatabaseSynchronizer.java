/*
 * Runs the device side of a data synchronization. transferData exchanges files with the server
 * through a SyncConnection, configured from the settings held by the CSincronizarDlg.
 * recreateTables brings the tables of one SQLite database in line with the column and index
 * definitions stored in MFTAB, MFTBC and MFIND. integrateSyncFile then loads a record file,
 * delimited by control characters, into those tables. Schema work and record loading each run
 * inside one named transaction that is rolled back on the first fatal error, and the error is
 * reported through messages shown on the dialog's UI handler. A table whose structure changed is
 * rebuilt by renaming the old table to a fixed temporary name, creating the new one and copying
 * the matching columns across.
 */
package com.milerel.kclientlibv40;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DatabaseSynchronizer
{
/////////////////////////////////
// class variables & definitions
/////////////////////////////////
// data
boolean errorOccurred = false;
/**
 * Counts records between progress steps in integrateSyncFile; it goes back to 0 after every 50
 * records.
 */
int opCount = 0;
CSincronizarDlg syncDialog = null;
/**
 * startChar and endChar enclose each record of the synchronization file, and separatorChar divides
 * the operation, the table name and the field values inside a record; the String copies are built
 * from these chars.
 */
char separatorChar = '\b', startChar, endChar;
String separatorString = String.valueOf(separatorChar), startString, endString;


///////////////////////// 
// constructor / setup //
/////////////////////////
public DatabaseSynchronizer(CSincronizarDlg syncDialog)
{
	errorOccurred = false;
	this.syncDialog = syncDialog;
	// The record delimiters are fixed here; integrateSyncFile compares each character read from
	// the file against startChar and endChar.
	startChar = (char) 2;
	startString = String.valueOf(startChar);
	endChar = (char) 3;
	endString = String.valueOf(endChar);
}

///////////////////////
// standard routines //
///////////////////////
void logMessage(String text)
{
    // Every progress and error line goes to the dialog's log, so the dialog passed to the
    // constructor must not be null.
    syncDialog.appendLog(text);
}


/**
 * Runs one exchange with the server and returns true only when SyncConnection.synchronize returns
 * 0; the where argument is passed through unchanged as the last constructor argument.
 */
boolean transferData(String where)
{
String imeFileCompleto;
String clearUserData = "0";

	logMessage("Transfering files...");
	
	// The server record flag becomes the integer 1 or 0 given to synchronize.
	if ( syncDialog.serverRecordFlag == true )
		clearUserData = "1";
	
	// The empty project.sinc is written before the connection starts, so any earlier content is
	// replaced; the result of writeFile is not checked.
	imeFileCompleto = CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC\\project.sinc");
	writeFile(imeFileCompleto, "");

	// When serverIp is "3", stubTrue must pass before anything else happens; a false result
	// returns before the progress dialog is created.
	if ( syncDialog.serverIp.equals("3") )
	{
		if ( !stubTrue(syncDialog.serverName, syncDialog.serverPhone, "", "") )
			return false;
	}
	
	// The engine owns the progress dialog, which is created, shown and later dismissed on the UI
	// handler, so the show step must run before the dismiss step below.
	final ProjectTransfer engine = new ProjectTransfer(syncDialog, syncDialog.uiHandler);
	
	CUtil.runOnHandlerAndWait(true, syncDialog.uiHandler, new Refreshable()
	{
		@Override
		public void refresh()
		{
			engine.progressDialog = new ProgressDialog2(syncDialog);
			engine.progressDialog.setCancelable(false);
			engine.progressDialog.show();
		}
	});
	
	// The numeric settings are held as strings on the dialog and converted with CUtil.StringToInt;
	// the two data-folder paths are converted to forward slashes in the same way as project.sinc.
	SyncConnection syncConnection = new SyncConnection(engine, 
														CUtil.StringToInt(syncDialog.serverIp),
														CUtil.StringToInt(syncDialog.serverPort),
														syncDialog.serverHost,
														syncDialog.serverPhone,
														CUtil.StringToInt(syncDialog.serverTimeout),
														CUtil.StringToInt(syncDialog.serverTenant),
														CUtil.StringToInt(syncDialog.serverWaitTime),
														CUtil.StringToInt(syncDialog.serverBaseDir),
														syncDialog.serverParams,
														CUtil.StringToInt(syncDialog.serverDataBase),
														CUtil.StringToInt(syncDialog.serverSubTable),
														"X",
														CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPDA"),
														CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\ToPC"),
														CDadosCarregados.deviceModel,
														CUtil.StringToInt(CDadosCarregados.terminalNumber),
														CDadosCarregados.terminalId.replace(' ', '_'),
														CDadosCarregados.cbdConfigValue,
														CDadosCarregados.syncMode,
														true,
														syncDialog.serverMasterPassword,
														syncDialog.serverEncrypted,
														where);

	// The connection blocks here until the exchange ends; clearUserData gives 1 when
	// serverRecordFlag was set, otherwise 0.
	int result = syncConnection.synchronize(CUtil.StringToInt(clearUserData));

	// The progress dialog is dismissed whatever the result, before the result is turned into a
	// boolean.
	CUtil.runOnHandlerAndWait(true, syncDialog.uiHandler, new Refreshable()
	{
		@Override
		public void refresh()
		{
			engine.progressDialog.dismiss();
		}
	});

	if ( syncDialog.serverIp.equals("3") )
	{
		ensureValid(syncDialog.serverName);
	}
	
	if (result == 0)
		return true;
	else
		return false;
}

/**
 * Walks every table listed in MFTAB, read from qEstrutura, and creates or updates that table and
 * its indexes in qTmpEstrutura, all inside one transaction on qTmpEstrutura. On success it marks
 * every MFTAB and MFTBC row as synchronized with 'Y'; on any failure it shows a message, rolls
 * back, frees the four result sets and returns false.
 */
boolean recreateTables(SqliteDatabase qEstrutura, SqliteDatabase qTmpEstrutura, boolean recreateAllTables)
{
SqliteResultSet q0Estrutura, q1Estrutura, q2Estrutura, qTmp_Estrutura;
String sTabIdO, sTabTab, sSql, sNomIndice;
String sTbcKey;
int iTbcTyp, iTbcSiz, iTbcKey;
int iOdbNum; CDadosCarregados.DatabaseType OdbTyp;
boolean DBDSLDBAlreadySync, recarregarDados, RenomearETransferirDados, executarSQL, criarIndice, primeiraColuna;
StringHolder erro;

	erro = new StringHolder("");
	q0Estrutura = new SqliteResultSet(qEstrutura);
	// The result columns by position are 0 TABIDO, 1 an empty placeholder, 2 TABTAB, 3 TABIDP, 4
	// ODBNUM and 5 ODBTYP; the left join keeps tables that have no MFODB row.
	if ( q0Estrutura.executeSql("Select TABIDO, '', TABTAB, TABIDP, ODBNUM, ODBTYP From MFTAB Left Join MFODB On (TABIDP=ODBIDP)") != true )
	{
		// Erro ao ler dados da base de dados
		CUtil.showMessageOnHandler("", "Error reading the tables from the Data Base!\r\n" + q0Estrutura.lastError, syncDialog, syncDialog.uiHandler);
		q0Estrutura.freeResults();
		return false;
	}
	q1Estrutura = new SqliteResultSet(qEstrutura);
	q2Estrutura = new SqliteResultSet(qEstrutura);
	qTmp_Estrutura = new SqliteResultSet(qTmpEstrutura);
	// Every table and index created below joins this named transaction, so a later failure undoes
	// all of them; a failed commit at the end returns false without a rollback.
	if ( qTmp_Estrutura.beginTransaction("_ZK_CarregaTabelas_KZ_") != true )
	{
		// Erro inicialização transação
		CUtil.showMessageOnHandler("", "Error initialing transaction!\r\n" + qTmp_Estrutura.lastError, syncDialog, syncDialog.uiHandler);
		q0Estrutura.freeResults();
		q1Estrutura.freeResults();
		q2Estrutura.freeResults();
		qTmp_Estrutura.freeResults();
		return false;
	}
	// Set by renameAndCopyTable to tell whether an old table existed whose rows must be copied; it
	// keeps its value from one table to the next.
	DBDSLDBAlreadySync = true;
	sNomIndice = "";
	q0Estrutura.moveFirst();
	while ( !q0Estrutura.isAtEnd() )
	{
		recarregarDados = true;
		sTabIdO = q0Estrutura.getString(0);
		sTabTab = q0Estrutura.getString(2);
		// A table is built here when TABIDP is below 1, or when ODBNUM is below 1 and the type is
		// not SQLite. ODBTYP 2 maps to OLEDB, 3 to SQLITE and any other value to ODBC; for example
		// TABIDP 4, ODBNUM 0 and ODBTYP 3 leaves the table untouched.
		if ( CUtil.StringToInt(q0Estrutura.getString(3)) < 1 )
			recarregarDados = true;
		else
		{
			iOdbNum = CUtil.StringToInt(q0Estrutura.getString(4));
			if ( CUtil.StringToInt(q0Estrutura.getString(5)) == 2 )
				OdbTyp = CDadosCarregados.DatabaseType.OLEDB;
			else if ( CUtil.StringToInt(q0Estrutura.getString(5)) == 3 )
				OdbTyp = CDadosCarregados.DatabaseType.SQLITE;
			else
				OdbTyp = CDadosCarregados.DatabaseType.ODBC;
			if ( iOdbNum < 1 && (OdbTyp != CDadosCarregados.DatabaseType.SQLITE) )
				recarregarDados = true;
			else
				recarregarDados = false;
		}
		if ( recarregarDados == true )
		{
			// PREPARAÇÃO DA CRIAÇÃO DA TABELA
			sSql = "Create Table \"" + sTabTab + "\" (";
			// Criar base da sql com as colunas todas
			if ( q1Estrutura.executeSql("Select TBCCOL, TBCTYP, TBCSIZ, TBCDEC, TBCKEY, TBCORD From MFTBC " + 
					                    "Where TBCIDO = " + sTabIdO + " Order By TBCORD") != true )
			{
				// Erro ao ler dados da base de dados
				CUtil.showMessageOnHandler("", "Error reading the tables from the Data Base!\r\n" + q1Estrutura.lastError, syncDialog, syncDialog.uiHandler);
				qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
				q0Estrutura.freeResults();
				q1Estrutura.freeResults();
				q2Estrutura.freeResults();
				qTmp_Estrutura.freeResults();
				return false;
			}
			// Collects the key columns in TBCORD order into one PRIMARY KEY clause, which is added
			// after the M_SYN column.
			sTbcKey = "";
			primeiraColuna = true;
			q1Estrutura.moveFirst();
			while ( !q1Estrutura.isAtEnd() )
			{
				iTbcTyp = CUtil.StringToInt(q1Estrutura.getString(1));
				iTbcSiz = CUtil.StringToInt(q1Estrutura.getString(2));

				boolean expressionLog;
				if ( !primeiraColuna )
					sSql += ", ";
				// Adicionar coluna a criar
				sSql += "\"" + q1Estrutura.getString(0) + "\"";
				// Type 1 becomes NVARCHAR(size), or NTEXT when size is above 255 or negative. Type
				// 2 becomes INT, type 3 becomes NUMERIC(size,decimals) using the raw strings, and
				// types 4, 5 and 6 become NTEXT. Any other type aborts the whole run.
				expressionLog = (iTbcTyp == 1);
				if ( expressionLog )
				{
					if ( iTbcSiz > 255 || iTbcSiz < 0 )
						sSql += " NTEXT";
					else
						sSql += " NVARCHAR(" + CUtil.intToString(iTbcSiz) + ")";
				}
				else
				{
					expressionLog = (iTbcTyp == 2);
					if ( expressionLog )
						sSql += " INT";
					else
					{
						expressionLog = (iTbcTyp == 3);
						if ( expressionLog )
							sSql += " NUMERIC(" + q1Estrutura.getString(2) + "," + q1Estrutura.getString(3) + ")";
						else
						{
							if ( iTbcTyp == 4 || (iTbcTyp == 5) || (iTbcTyp == 6) )
							{
								sSql += " NTEXT";
							}
							else
							{
								// Tipo de coluna inválido
								CUtil.showMessageOnHandler("", "Invalid column type!", syncDialog, syncDialog.uiHandler);
								qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
								q0Estrutura.freeResults();
								q1Estrutura.freeResults();
								q2Estrutura.freeResults();
								qTmp_Estrutura.freeResults();
								return false;
							}
						}
					}
				}
				// Key columns are listed in the same TBCORD order as the columns themselves.
				iTbcKey = CUtil.StringToInt(q1Estrutura.getString(4)); // 0=no, 1=yes
				if ( iTbcKey == 1 )
				{
					if ( sTbcKey.equals("") )
						sTbcKey = "PRIMARY KEY (\"" + q1Estrutura.getString(0) + "\"";
					else
						sTbcKey += ",\"" + q1Estrutura.getString(0) + "\"";
				}
				q1Estrutura.moveNext();
				primeiraColuna = false;
			}
			// The generated text must match sqlite_master.sql character for character, apart from
			// case, or isTableChanged reports a change. For example, column A of type 1 with size
			// 10 that is a key, followed by column B of type 2, gives: Create Table "T" ("A"
			// NVARCHAR(10), "B" INT, M_SYN NVARCHAR(1),PRIMARY KEY ("A")).
			if ( !sTbcKey.equals("") ) // Close the primary key clause
				sTbcKey = "," + sTbcKey + ")";
			// Adicionar colunas dentro dos parêntesis para desta forma estar tudo dentro dos parêntesis
			sSql += ", M_SYN NVARCHAR(1)" + sTbcKey + ")";

			// VERIFICAÇÃO DA TABELA EXISTE
			if ( recreateAllTables )
			{
				// Forced recreation only creates the table; nothing is renamed or copied.
				executarSQL = true;
				RenomearETransferirDados = false;
			}
			else if ( isTableChanged(qTmpEstrutura, sTabTab, sSql, erro) != true )
			{
				if ( erro.value.equals("") )
				{
					executarSQL = false;
					RenomearETransferirDados = false;
				}
				else
				{
					CUtil.showMessageOnHandler("", "Error comparing table \"" + sTabTab + "\" structure!\r\n" + erro.value, syncDialog, syncDialog.uiHandler);
					qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
					q0Estrutura.freeResults();
					q1Estrutura.freeResults();
					q2Estrutura.freeResults();
					qTmp_Estrutura.freeResults();
					return false;
				}
			}
			else
			{
				if ( !erro.value.equals("") )
				{
					CUtil.showMessageOnHandler("", "Error comparing table \"" + sTabTab + "\" structure!\r\n" + erro.value, syncDialog, syncDialog.uiHandler);
					qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
					q0Estrutura.freeResults();
					q1Estrutura.freeResults();
					q2Estrutura.freeResults();
					qTmp_Estrutura.freeResults();
					return false;
				}
				// A changed table is first renamed out of the way. A false result means no old
				// table existed, so there is nothing to copy, while a rename failure is reported
				// through erro.value.
				DBDSLDBAlreadySync = renameAndCopyTable(qTmpEstrutura, qEstrutura, sTabTab, erro);
				if ( !erro.value.equals("") )
				{
					CUtil.showMessageOnHandler("", "Error renaming old table \"" + sTabTab + "\"!\r\n" + erro.value, syncDialog, syncDialog.uiHandler);
					qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
					q0Estrutura.freeResults();
					q1Estrutura.freeResults();
					q2Estrutura.freeResults();
					qTmp_Estrutura.freeResults();
					return false;
				}
				executarSQL = true;
				RenomearETransferirDados = true;
			}
			// Executar a criação da sql
			if ( executarSQL )
			{
				if ( !qTmp_Estrutura.executeSql(sSql) )
				{
					// Erro ao criar tabela
					CUtil.showMessageOnHandler("", "Error creating table " + sTabTab + "!\r\n" + qTmp_Estrutura.lastError, syncDialog, syncDialog.uiHandler);
					qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
					q0Estrutura.freeResults();
					q1Estrutura.freeResults();
					q2Estrutura.freeResults();
					qTmp_Estrutura.freeResults();
					return false;
				}
			}
			if ( RenomearETransferirDados )
			{
				if ( DBDSLDBAlreadySync )
				{
					// Copies the columns the new table shares with the renamed old one, so
					// existing rows survive the change of structure.
					if ( !copyTableData(qTmpEstrutura, sTabTab, erro) )
					{
						CUtil.showMessageOnHandler("", "Error transfering data from old table \"" + sTabTab + "\"!\r\n" + erro.value, syncDialog, syncDialog.uiHandler);
						qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
						q0Estrutura.freeResults();
						q1Estrutura.freeResults();
						q2Estrutura.freeResults();
						qTmp_Estrutura.freeResults();
						return false;
					}
				}
			}
			// PREPARAÇÃO DA CRIAÇÃO DOS INDICES DE UMA TABELA
			if ( q1Estrutura.executeSql("Select INDIDI From MFIND Where INDIDO = " + sTabIdO + " Group By INDIDI") != true )
			{
				// Erro ao ler dados da base de dados
				CUtil.showMessageOnHandler("", "Error reading the tables from the Data Base!\r\n" + q1Estrutura.lastError, syncDialog, syncDialog.uiHandler);
				qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
				q0Estrutura.freeResults();
				q1Estrutura.freeResults();
				q2Estrutura.freeResults();
				qTmp_Estrutura.freeResults();
				return false;
			}
			q1Estrutura.moveFirst();
			while ( !q1Estrutura.isAtEnd() )
			{
				// Obter campos para criação do indice
				if ( q2Estrutura.executeSql("Select INDIDI, INDTBL, INDCOL, INDWAY, INDORD From " +
										    "MFIND Where INDIDI = " + q1Estrutura.getString(0) + " Order By INDORD") != true )
				{
					CUtil.showMessageOnHandler("", "Error reading the tables from the Data Base!\r\n" + q2Estrutura.lastError, syncDialog, syncDialog.uiHandler);
					qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
					q0Estrutura.freeResults();
					q1Estrutura.freeResults();
					q2Estrutura.freeResults();
					qTmp_Estrutura.freeResults();
					return false;
				}
				// Criar base da sql com as colunas todas
				sSql = "";
				q2Estrutura.moveFirst();
				while ( !q2Estrutura.isAtEnd() )
				{
					int sortOrder;
			
					// INDWAY 2 means descending and any other value ascending. For example, index
					// 7 on T with A descending and then B gives: Create Index "INDEX_T_7" On "T"
					// ("A" Desc, "B" Asc).
					sortOrder = CUtil.StringToInt(q2Estrutura.getString(3)); // 2=desc
					if ( sSql.equals("") )
					{
						sNomIndice = q2Estrutura.getString(0);
						sSql = "Create Index \"INDEX_" + sTabTab + "_" + sNomIndice + "\" On \"" + q2Estrutura.getString(1) + "\" (\"" + q2Estrutura.getString(2) + "\" ";
					}
					else
						sSql += ", \"" + q2Estrutura.getString(2) + "\" ";
					
					if ( sortOrder == 2 )
						sSql = sSql + "Desc";
					else
						sSql = sSql + "Asc";
					q2Estrutura.moveNext();
				}
				sSql += ")";
				// Verificar se o índice mudou
				if ( executarSQL )
				{
					// Nova Tabela - criar índices
					criarIndice = true;
				}
				else if ( isIndexChanged(qTmpEstrutura, sTabTab, "INDEX_" + sTabTab + "_" + sNomIndice, sSql, erro) != true )
				{
					if ( erro.value.equals("") )
						criarIndice = false;
					else
					{
						CUtil.showMessageOnHandler("", "Error comparing table \"" + sTabTab + "\" index structure!\r\n" + erro.value, syncDialog, syncDialog.uiHandler);
						qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
						q0Estrutura.freeResults();
						q1Estrutura.freeResults();
						q2Estrutura.freeResults();
						qTmp_Estrutura.freeResults();
						return false;
					}
				}
				else
				{
					// Índice alterado
					if ( !erro.value.equals("") )
					{
						CUtil.showMessageOnHandler("", "Error comparing table \"" + sTabTab + "\" index structure!\r\n" + erro.value, syncDialog, syncDialog.uiHandler);
						qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
						q0Estrutura.freeResults();
						q1Estrutura.freeResults();
						q2Estrutura.freeResults();
						qTmp_Estrutura.freeResults();
						return false;
					}

					// remover indice
					dropIndex(qTmpEstrutura, "INDEX_" + sTabTab + "_" + sNomIndice, erro);
					criarIndice = true;
				}
				
				// Executar a criação da sql
				if ( criarIndice )
				{
					if ( !qTmp_Estrutura.executeSql(sSql) )
					{
						// Erro ao criar indice
						CUtil.showMessageOnHandler("", "Error creating index on table \"" + sTabTab + "\"!\r\n" + qTmp_Estrutura.lastError, syncDialog, syncDialog.uiHandler);
						qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
						q0Estrutura.freeResults();
						q1Estrutura.freeResults();
						q2Estrutura.freeResults();
						qTmp_Estrutura.freeResults();
						return false;
					}
				}
				q1Estrutura.moveNext();
			}
			// Tabela não foi recriada - deletar indices antigos
			// Antiguidade critério: índice INDEX_sTabTab_* não encontrado na MFIND (INDIDI)
			if ( executarSQL == false )
			{
				// Deletar indices antigos
				if ( !dropOldIndexes(qTmpEstrutura, qEstrutura, sTabTab, sTabIdO, false, erro) )
				{
					// Erro ao eliminar indices antigos
					CUtil.showMessageOnHandler("", "Error deleting old indexes on table \"" + sTabTab + "\"!\r\n" + erro.value, syncDialog, syncDialog.uiHandler);
					qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
					q0Estrutura.freeResults();
					q1Estrutura.freeResults();
					q2Estrutura.freeResults();
					qTmp_Estrutura.freeResults();
					return false;
				}
			}
		}
		//* Next Tabela
		q0Estrutura.moveNext();
	}
	// Marking runs only after every table succeeded, and it runs on qEstrutura before the commit
	// on qTmpEstrutura.
	if ( q0Estrutura.executeSql("Update MFTAB Set TABSYN = 'Y'") != true )
	{
		// Erro ao atualizar tabelas
		CUtil.showMessageOnHandler("", "Error updating tables!\r\n" + q0Estrutura.lastError, syncDialog, syncDialog.uiHandler);
		qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
		q0Estrutura.freeResults();
		q1Estrutura.freeResults();
		q2Estrutura.freeResults();
		qTmp_Estrutura.freeResults();
		return false;
	}
	if ( q0Estrutura.executeSql("Update MFTBC Set TBCSYN = 'Y'") != true )
	{
		// Erro ao atualizar tabelas
		CUtil.showMessageOnHandler("", "Error updating tables!\r\n" + q0Estrutura.lastError, syncDialog, syncDialog.uiHandler);
		qTmp_Estrutura.rollbackTransaction("_ZK_CarregaTabelas_KZ_");
		q0Estrutura.freeResults();
		q1Estrutura.freeResults();
		q2Estrutura.freeResults();
		qTmp_Estrutura.freeResults();
		return false;
	}
	if ( qTmp_Estrutura.commitTransaction("_ZK_CarregaTabelas_KZ_") != true )
	{
		// Erro ao efectuar commit
		CUtil.showMessageOnHandler("", "Error commiting transaction!\r\n" + qTmp_Estrutura.lastError, syncDialog, syncDialog.uiHandler);
		q0Estrutura.freeResults();
		q1Estrutura.freeResults();
		q2Estrutura.freeResults();
		qTmp_Estrutura.freeResults();
		return false;
	}
	q0Estrutura.freeResults();
	q1Estrutura.freeResults();
	q2Estrutura.freeResults();
	qTmp_Estrutura.freeResults();
	return true;
}

/**
 * Reads the file named by CDadosCarregados.remoteHost and applies its records to qTmpData inside
 * one transaction. The field layout of each table comes from qData. A missing file counts as
 * success. A record with the wrong separator or a failed insert only sets errorOccurred, while a
 * read error, a short record or a cancel rolls back and returns false.
 */
boolean integrateSyncFile(SqliteDatabase qData, SqliteDatabase qTmpData)
{
int i;
TextFileReader f = null;
CharHolder BUF1 = null, op = null;
String nomeTabela, valorCampo, sQryInsert, sCampoAtual, sLastTable;
String sQryCampos, sQry, tempo;
int irenamecount = 0;
boolean mostrarContador;
SqliteResultSet qTmp, qCampos;
long tempo1;

int iTbcTyp;
String sTbcMsk;
int iCntCampos = 0;
int[] aiFieldTypes = null;
String[] aasFieldMasks = null;
ArrayList<String> numericValues = new ArrayList<String>();

	tempo1 = CUtil.uptimeMillis();
	f = new TextFileReader(10000);
	// openWithBom failing is treated as having no second file to load.
	if ( !f.openWithBom(CDadosCarregados.remoteHost) )
		return true;
	logMessage("Integrating second synchronization file ...");
	
	BUF1 = new CharHolder(' ');
	op = new CharHolder(' ');
	qTmp = new SqliteResultSet(qTmpData);
	qCampos = new SqliteResultSet(qData);
	// All inserts and deletes share this transaction, so a cancel or a read error leaves the
	// tables as they were before the call.
	if ( qTmp.beginTransaction("_ZK_LeFichSinc2_KZ_") != true )
	{
		// Erro ao iniciar transação
		CUtil.showMessageOnHandler("", "Error in begin transaction!\r\n" + qTmp.lastError, syncDialog, syncDialog.uiHandler);
		f.close2();
		qTmp.freeResults();
		qCampos.freeResults();
		return false;
	}
	opCount = 0;
	sLastTable = "";
	sQryCampos = "";
	irenamecount = 0;
	mostrarContador = false;
	
	while ( true )
	{
		// The cancel flag is checked every 5 records. Every 50 records the idle timer is reset,
		// and the running record count is logged on every second reset, that is every 100 records.
		opCount++;
		irenamecount++;
		if ( (opCount % 5) == 0 )
		{
			if (syncDialog.isCanceled() == true)
			{
				// Mensagem ao utilizador
				CUtil.showMessageOnHandler("", "Data importation canceled!", syncDialog, syncDialog.uiHandler);
				f.close2();
				qTmp.rollbackTransaction("_ZK_LeFichSinc2_KZ_");
				qTmp.freeResults();
				qCampos.freeResults();
				return false;
			}
		}
		if ( opCount >= 50 )
		{
			// Reset IdleApp
			CUtil.resetIdleTimer(syncDialog);
			opCount = 0;
			// mostrar o contador uma vez em cada duas
			if ( mostrarContador )
				logMessage(CUtil.intToString(irenamecount) + " ...");
			mostrarContador = !mostrarContador;
		}
		if ( f.readChar(BUF1) != true )
			break;
		// procurar o carácter de início de linha
		while ( BUF1.value != startChar )
		{
			if ( f.readChar(BUF1) != true )
			{
				// Fim do ficheiro
				tempo = CUtil.intToString(CUtil.uptimeMillis() - tempo1) + "ms";
				f.close2();
				logMessage("File successfully read");
				if ( qTmp.commitTransaction("_ZK_LeFichSinc2_KZ_") != true )
				{
					// Erro em commit transação
					CUtil.showMessageOnHandler("", "Error in commit transaction!\r\n" + qTmp.lastError, syncDialog, syncDialog.uiHandler);
					qTmp.freeResults();
					qCampos.freeResults();
					return false;
				}
				qTmp.freeResults();
				qCampos.freeResults();
				return true;
			}
		}
		// Obter operação
		if ( f.readChar(op) != true )
		{
			// Erro na leitura a ler a operação
			CUtil.showMessageOnHandler("", "Error reading file. Unable to read operation.", syncDialog, syncDialog.uiHandler);
			writeErrorLog("Error reading file. Unable to read operation.");
			f.close2();
			logMessage("Error reading file. Unable to read operation.");
			qTmp.rollbackTransaction("_ZK_LeFichSinc2_KZ_");
			qTmp.freeResults();
			qCampos.freeResults();
			return false;
		}
		// Obter separador entre operação e NomTab - separatorChar
		if ( f.readChar(BUF1) != true )
		{
			// Erro na leitura a ler o separador
			CUtil.showMessageOnHandler("", "Error reading file. Unable to read separator between the operation and the table name.", syncDialog, syncDialog.uiHandler);
			writeErrorLog("Error reading file. Unable to read separator between the operation and the table name.");
			f.close2();
			logMessage("Error reading file. Unable to read separator between the operation and the table name.");
			qTmp.rollbackTransaction("_ZK_LeFichSinc2_KZ_");
			qTmp.freeResults();
			qCampos.freeResults();
			return false;
		}
		// A record without the separator after its operation char is skipped, and scanning resumes
		// at the next startChar.
		if ( BUF1.value != separatorChar )
		{
			writeErrorLog("Error reading file. Unable to read separator between the operation and the table name.");
			logMessage("Error reading file. Unable to read separator between the operation and the table name.");
			errorOccurred = true;
			continue;
		}
		// Obter nome tabela
		if ( f.readChar(BUF1) != true )
		{
			// Erro na leitura a ler o nome da tabela
			CUtil.showMessageOnHandler("", "Error reading file. Unable to read name of the table.", syncDialog, syncDialog.uiHandler);
			writeErrorLog("Error reading file. Unable to read name of the table.");
			f.close2();
			logMessage("Error reading file. Unable to read name of the table.");
			qTmp.rollbackTransaction("_ZK_LeFichSinc2_KZ_");
			qTmp.freeResults();
			qCampos.freeResults();
			return false;
		}
		sQry = String.valueOf(BUF1.value);
		// The table name ends at the next separator or endChar. For an 'A' record it ends at a
		// separator, and for a 'K' record the name must end at endChar.
		while (true)
		{
			if ( BUF1.value == separatorChar || BUF1.value == endChar )
				break;
			if ( f.readChar(BUF1) != true )
			{
				CUtil.showMessageOnHandler("", "Error reading file. Unable to finish reading name of the table.", syncDialog, syncDialog.uiHandler);
				writeErrorLog("Error reading file. Unable to finish reading name of the table.");
				f.close2();
				logMessage("Error reading file. Unable to finish reading name of the table.");
				qTmp.rollbackTransaction("_ZK_LeFichSinc2_KZ_");
				qTmp.freeResults();
				qCampos.freeResults();
				return false;
			}
			if ( BUF1.value != separatorChar && BUF1.value != endChar )
				sQry += String.valueOf(BUF1.value);
		}
		nomeTabela = CUtil.trimSpaces(CUtil.unescapeControlChars(sQry));

		if ( op.value == 'A' || op.value == 'a' ) // Add record or save
		{
			// The MFTBC field list is queried again only when the table changes from the previous
			// record, so consecutive records for one table reuse the column list, the types and
			// the masks. Only columns with TBCTPD=1 are read, in TBCORD order.
			if ( sLastTable.equalsIgnoreCase(nomeTabela) == false )
			{
				// Obter campos com Ins=1 e ordenar
				sQry = "Select TBCTYP, TBCCOL, TBCKEY, TBCORD, TBCMSK From MFTBC, MFTAB " +
					   "Where TABTAB = '" + nomeTabela.replace("'", "''") + "' And TBCIDO = TABIDO And TBCTPD=1 Order By TBCORD Asc";
				if ( qCampos.executeSql(sQry) != true )
				{
					// Erro na leitura dos campos
					CUtil.showMessageOnHandler("", "Error reading the fields from the table " + nomeTabela, syncDialog, syncDialog.uiHandler);
					writeErrorLog("Error reading the fields from the table " + nomeTabela + "\r\n");
					f.close2();
					logMessage("Error reading the fields from the table " + nomeTabela);
					qTmp.rollbackTransaction("_ZK_LeFichSinc2_KZ_");
					qTmp.freeResults();
					qCampos.freeResults();
					return false;
				}
				iCntCampos = qCampos.getRowCount();
				aiFieldTypes = new int[iCntCampos];
				aasFieldMasks = new String[iCntCampos];
				
				// Construir nomes das colunas da sql
				sQryCampos = "("; 
				qCampos.moveFirst();
				i = 0;
				while ( !qCampos.isAtEnd() )
				{
					sQryCampos += "\"" + qCampos.getString(1) + "\", ";
					iTbcTyp = CUtil.StringToInt(qCampos.getString(0));
					sTbcMsk = qCampos.getString(4);
					aiFieldTypes[i] = iTbcTyp;
					aasFieldMasks[i] = sTbcMsk;
					i++;
					qCampos.moveNext();
				}
				sQryCampos += "M_SYN)";
				sLastTable = nomeTabela;
			}
			
			sQryInsert = "(";
			numericValues.clear();
			// Fields are read in column order, each ending at a separator, and the last one ending
			// at endChar. An endChar before the last expected field aborts the whole file.
			for ( i=0; i < iCntCampos; i++ )
			{
				sCampoAtual = "";
				while (true)
				{
					if ( f.readChar(BUF1) != true )
					{
						CUtil.showMessageOnHandler("", "Error reading file. Unable to read the values of the fields!", syncDialog, syncDialog.uiHandler);
						writeErrorLog("Error reading file. Unable to read the values of the fields!");
						f.close2();
						logMessage("Error reading file. Unable to read the values of the fields!");
						qTmp.rollbackTransaction("_ZK_LeFichSinc2_KZ_");
						qTmp.freeResults();
						qCampos.freeResults();
						return false;
					}
					if ( BUF1.value == endChar )
					{
						if ( i+1 < iCntCampos )
						{
							CUtil.showMessageOnHandler("", "Error reading file. Unable to read the values of the fields!", syncDialog, syncDialog.uiHandler);
							writeErrorLog("Error reading file. Unable to read the values of the fields!");
							f.close2();
							logMessage("Error reading file. Unable to read the values of the fields!");
							qTmp.rollbackTransaction("_ZK_LeFichSinc2_KZ_");
							qTmp.freeResults();
							qCampos.freeResults();
							return false;
						}
						break;
					}
					else if ( BUF1.value == separatorChar )
						break;
					sCampoAtual = sCampoAtual + String.valueOf(BUF1.value);
				}
				valorCampo = CUtil.trimSpaces(CUtil.unescapeControlChars(sCampoAtual));
				iTbcTyp = aiFieldTypes[i];
				sTbcMsk  = aasFieldMasks[i];
				// Text and date or time types are inlined as quoted literals with quotes doubled.
				// Types 4, 5 and 6 are first reformatted with the column's TBCMSK pattern.
				if ( iTbcTyp == 1 || (iTbcTyp == 4) || (iTbcTyp == 5) || (iTbcTyp == 6) )
				{
					valorCampo = valorCampo.replace("'", "''");
					if ( iTbcTyp == 4 )
						valorCampo = CUtil.parseDateByPattern(valorCampo, sTbcMsk);
					else if ( iTbcTyp == 5 )
						valorCampo = CUtil.parseTimeByPattern(valorCampo, sTbcMsk);
					else if ( iTbcTyp == 6 )
						valorCampo = CUtil.parseDateTimeByPattern(valorCampo, sTbcMsk);
					sQryInsert += "'" + valorCampo + "', ";
				}
				else
				{
					// Every other type is bound as a parameter. An empty value becomes "0" and a
					// leading dot gets a zero, so ".5" is stored as "0.5".
					if ( valorCampo.equals("") )
						valorCampo = "0";
					else if ( valorCampo.startsWith(".") )
						valorCampo = "0" + valorCampo;
					numericValues.add(valorCampo);
					sQryInsert += "?, ";
				}
			}
			sQryInsert += "'Y')";
			// For example, text "x" and numeric fields "" and ".5" give the values ('x', ?, ?,
			// 'Y') with the parameters "0" and "0.5".
			if ( insertRecord(nomeTabela, sQryInsert, sQryCampos, numericValues.toArray(new String[0]), qTmp) != true )
			{
				writeErrorLog("Error inserting record in " + nomeTabela + ":" + sQryInsert + "\r\n");
				logMessage("Error inserting record in " + nomeTabela);
				errorOccurred = true;
			}
		}
		else if ( op.value == 'K' || op.value == 'k' )
		{
			// A 'K' record empties the named table, but only if its name ended at endChar;
			// otherwise it is reported and the loop goes on.
			if ( BUF1.value != endChar )
			{
				// fim de linha não encontrado
				logMessage("Error ...");
				CUtil.showMessageOnHandler("", "Unable to find the character of the end of the line.", syncDialog, syncDialog.uiHandler);
			}
			else
			{
				// Apagar registos da tabela
				deleteRecords(nomeTabela, qTmp);
			}
		}
	}
	// Fechar ficheiro
	f.close2();
	logMessage("File successfully integrated ");
	// Fim
	if ( qTmp.commitTransaction("_ZK_LeFichSinc2_KZ_") != true )
	{
		// Erro em commit transação
		CUtil.showMessageOnHandler("", "Error in commit transaction!\r\n" + qTmp.lastError, syncDialog, syncDialog.uiHandler);
		qTmp.freeResults();
		qCampos.freeResults();
		return false;
	}
	qTmp.freeResults();
	qCampos.freeResults();
	return true;
}

/**
 * Removes the second synchronization file and the data file read by integrateSyncFile, skipping
 * any empty path; a failed delete is ignored, and the method always returns true.
 */
boolean deleteSyncFiles()
{
File oFichFile;

	logMessage("Deleting synchronized files!");
	// Delete Second Sync File
	if ( !CDadosCarregados.remoteUser.equals("") )
	{
		oFichFile = new File(CDadosCarregados.remoteUser);
		oFichFile.delete();
	}

	// Delete sync data file
	if ( !CDadosCarregados.remoteHost.equals("") )
	{
		oFichFile = new File(CDadosCarregados.remoteHost);
		oFichFile.delete();
	}
	return true;
}

/**
 * Overwrites filePath with content. When useUnicodeFiles is set, FileWriter writes it with the
 * platform's default charset; otherwise the bytes come from CUtil.toLatin1Bytes. Any exception
 * gives false after the stream is closed.
 */
boolean writeFile(String filePath, String content)
{
FileWriter fa = null;
FileOutputStream fi = null;

	if ( CDadosCarregados.useUnicodeFiles == true )
	{
		try
			{
			fa = new FileWriter(filePath, false);
			fa.write(content);
			fa.close();
			}
		catch ( Exception e )
		{
			if ( fa != null )
			{
				try { fa.close(); } catch (Exception e2) { }
			}
			return false;
		}
	}
	else
	{
		try
		{
		fi = new FileOutputStream(filePath, false);
		fi.write(CUtil.toLatin1Bytes(content));
		fi.close();
		}
		catch ( Exception e )
		{
			if ( fi != null )
			{
				try { fi.close(); } catch (Exception e2) { }
			}
			return false;
		}
	}
	return true;
}

/**
 * Returns true when the table is missing or its stored create statement differs from expectedSql,
 * ignoring case. It returns false both when they match and when the query fails, and errorDesc is
 * non-empty only in the second case.
 */
boolean isTableChanged(SqliteDatabase q, String tableName, String expectedSql, StringHolder errorDesc)
{
SqliteResultSet rs;
String sql;

	errorDesc.value = "";
	sql = "Select sql from sqlite_master Where type='table' COLLATE NOCASE And " + 
		  "name='" + tableName + "' COLLATE NOCASE And " +
		  "tbl_name='" + tableName + "' COLLATE NOCASE";

	rs = new SqliteResultSet(q);
	if ( rs.executeSql(sql) != true )
	{
		// Erro na query
		errorDesc.value = sql + "\r\n" + rs.lastError;
		rs.freeResults();
		return false;
	}
	rs.moveFirst();
	if ( rs.isAtEnd() )
	{
		// Tabela é criar
		rs.freeResults();
		return true;
	}
	// SQLite keeps the create statement text as it was issued, so a difference only in spacing or
	// quoting also counts as a change.
	if ( expectedSql.equalsIgnoreCase(rs.getString(0)))
	{
		// Tabela não houve alteração estrutura
		rs.freeResults();
		return false;
	}
	// Tabela houve alteração estrutura
	rs.freeResults();
	return true;
}


/**
 * Moves the existing table q to the fixed temporary name so a new table can take its name. It
 * returns false with an empty errorDesc when no such table exists. It returns true when the rename
 * was attempted, and errorDesc then holds any rename or index-drop error.
 */
boolean renameAndCopyTable(SqliteDatabase q, SqliteDatabase qTmp, String tableName, StringHolder errorDesc)
{
SqliteResultSet rs;
String sql;
	
	errorDesc.value = "";
	sql = "Select sql from sqlite_master Where type='table' COLLATE NOCASE And " + 
		  "name='" + tableName + "' COLLATE NOCASE And " +
		  "tbl_name='" + tableName + "' COLLATE NOCASE";

	rs = new SqliteResultSet(q);
	if ( rs.executeSql(sql) != true )
	{
		// Erro na query
		errorDesc.value = sql + "\r\n" + rs.lastError;
		rs.freeResults();
		return false;
	}
	rs.moveFirst();
	if ( rs.isAtEnd() )
	{
		// Tabela não existe
		rs.freeResults();
		return false;
	}
	
	// Drop the temporary table if it already exists
	sql = "Drop Table _Kalipso_Temp_Table_For_Data_Transfer_";
	// A temporary table left over from an earlier run would block the rename; the result is
	// ignored because the table usually does not exist.
	rs.executeSql(sql);
	
	// Renomear velha tabela
	sql = "Alter Table \"" + tableName + "\" Rename To _Kalipso_Temp_Table_For_Data_Transfer_";
	if ( rs.executeSql(sql) != true )
	{
		// Erro ao renomear tabela
		errorDesc.value = sql + "\r\n" + rs.lastError;
		rs.freeResults();
		return true;
	}
	// Renaming keeps the old indexes with their INDEX_<table>_ names, so all of them are dropped
	// here to free those names for the new table's indexes.
	dropOldIndexes(q, qTmp, "_Kalipso_Temp_Table_For_Data_Transfer_", "", true, errorDesc);
	rs.freeResults();
	return true;
}

/**
 * Fills the new table from the temporary one with a single Insert ... Select. Each new column
 * takes the old column with the same name, or 0 or an empty string when there is none. Old columns
 * missing from the new table are left behind.
 */
boolean copyTableData(SqliteDatabase q, String tableName, StringHolder errorDesc)
{
SqliteResultSet rs;
String sql, sNomesColunas, sValoresColunas, sqlPragma;
String[] oldTableColNames, oldTableColTypes, newTableColNames, newTableColTypes;
int i, oldTableLength, newTableLength;
String colName0, colType0;
	
	errorDesc.value = "";
	rs = new SqliteResultSet(q);

	// Obter as colunas da nova tabela
	// Obter nomes da colunas e obter tipos das colunas
	sqlPragma = "Pragma Table_Info(\"" + tableName + "\")";
	if ( rs.executeSql(sqlPragma, true) != true )
	{
		// Erro na query
		errorDesc.value = sqlPragma + "\r\n" + rs.lastError;
		rs.freeResults();
		return false;
	}
	newTableLength = rs.getRowCount();
	if ( newTableLength == 0 )
	{
		// Erro não podem haver tabelas sem colunas
		errorDesc.value = sqlPragma + "\r\nNo columns found!";
		return false;
	}
	newTableColNames = new String[newTableLength];
	newTableColTypes = new String[newTableLength];
	rs.moveFirst();
	i = 0;
	while ( !rs.isAtEnd() )
	{
		newTableColNames[i] = rs.getString(1); // O primeiro valor é cid
		newTableColTypes[i] = rs.getString(2);
		i++;
		rs.moveNext();
	}
	
	// Obter as colunas da antiga tabela (temporária)
	// Obter nomes da colunas e obter tipos das colunas
	sqlPragma = "Pragma Table_Info(_Kalipso_Temp_Table_For_Data_Transfer_)";
	if ( rs.executeSql(sqlPragma, true) != true )
	{
		// Erro na query
		errorDesc.value = sqlPragma + "\r\n" + rs.lastError;
		rs.freeResults();
		return false;
	}
	oldTableLength = rs.getRowCount();
	if ( oldTableLength == 0 )
	{
		// Erro não podem haver tabelas sem colunas
		errorDesc.value = sqlPragma + "\r\nNo columns found!";
		rs.freeResults();
		return false;
	}
	oldTableColNames = new String[oldTableLength];
	oldTableColTypes = new String[oldTableLength];
	rs.moveFirst();
	i = 0;
	while ( !rs.isAtEnd() )
	{
		oldTableColNames[i] = rs.getString(1); // O primeiro valor é cid
		oldTableColTypes[i] = rs.getString(2);
		i++;
		rs.moveNext();
	}
	
	sNomesColunas = "Insert Into \"" + tableName + "\" (";
	sValoresColunas = "Select ";

	for ( i = 0; i < newTableLength; i++ )
	{
		if ( i > 0 )
		{
			sNomesColunas += ", ";
			sValoresColunas += ", ";
		}
		colName0 = newTableColNames[i];
		colType0 = newTableColTypes[i];
		
		sNomesColunas += "\"" + colName0 + "\"";
		sValoresColunas += getDefaultValueExpr(oldTableLength, oldTableColNames, oldTableColTypes, colName0, colType0);
	}

	// For example, new columns A NVARCHAR(10), B INT and M_SYN, with old columns A and M_SYN,
	// give: Insert Into "T" ("A", "B", "M_SYN") Select "A", 0, "M_SYN" From the temporary table.
	sql = sNomesColunas + ") " + sValoresColunas + " From _Kalipso_Temp_Table_For_Data_Transfer_";
	if ( rs.executeSql(sql) != true )
	{
		// Erro ao copiar dados
		errorDesc.value = sql + "\r\n" + rs.lastError;
		rs.freeResults();
		return false;
	}
	
	rs.freeResults();
	return true;
}

/**
 * Old column names are matched without regard to case. The numeric test uses type prefixes, so
 * INT, INTEGER, NUMERIC(10,2), REAL and DECIMAL all get 0 and any other type gets ''.
 */
String getDefaultValueExpr(int oldTableLength, String oldTableColNames[], String oldTableColTypes[], String newColName, String newColType)
{
boolean colIsNumeric;
String colName0;

	// Determinar o tipo de campo e assim saber o que colocar dentro da sql
	colIsNumeric = (CUtil.leftSubstring(newColType, 3).equalsIgnoreCase("INT"));
	if ( CUtil.leftSubstring(newColType, 7).equalsIgnoreCase("NUMERIC") )
		colIsNumeric = true;
	if ( CUtil.leftSubstring(newColType, 4).equalsIgnoreCase("REAL") )
		colIsNumeric = true;
	if ( CUtil.leftSubstring(newColType, 7).equalsIgnoreCase("DECIMAL") )
		colIsNumeric = true;
	
	for ( int i = 0; i < oldTableLength; i++ )
	{
		colName0 = oldTableColNames[i];
		
		if ( newColName.equalsIgnoreCase(colName0) )
		{
			// column exists in old table
			return "\"" + colName0 + "\"";
		}
	}
	
	if ( colIsNumeric )
	{
		return "0";
	}
	else
	{
		return "''";
	}
}

/**
 * Works like isTableChanged, but for one index name on one table: true means missing or different,
 * and false with an empty errorDesc means unchanged.
 */
boolean isIndexChanged(SqliteDatabase q, String tableName, String indexName, String indexSql, StringHolder errorDesc)
{
SqliteResultSet rs;
String sql;

	errorDesc.value = "";
	sql = "Select sql from sqlite_master Where type='index' COLLATE NOCASE And " + 
		  "name='" + indexName + "' COLLATE NOCASE And " +
		  "tbl_name='" + tableName + "' COLLATE NOCASE";

	rs = new SqliteResultSet(q);
	if ( rs.executeSql(sql) != true )
	{
		// Erro na query
		errorDesc.value = sql + "\r\n" + rs.lastError;
		rs.freeResults();
		return false;
	}
	rs.moveFirst();
	if ( rs.isAtEnd() )
	{
		// Índice é criar
		rs.freeResults();
		return true;
	}
	if ( indexSql.equalsIgnoreCase(rs.getString(0)))
	{
		// Índice não houve alteração estrutura
		rs.freeResults();
		return false;
	}
	// Índice houve alteração estrutura
	rs.freeResults();
	return true;
}

/**
 * Drops the named index and returns false with the statement and its error in errorDesc when the
 * drop fails.
 */
boolean dropIndex(SqliteDatabase q, String indexName, StringHolder errorDesc)
{
SqliteResultSet rs;
String sql;

	errorDesc.value = "";
	rs = new SqliteResultSet(q);
	
	sql = "Drop Index \"" + indexName + "\"";
	if ( rs.executeSql(sql) != true )
	{
		// Erro ao remover índice da tabela
		errorDesc.value = sql + "\r\n" + rs.lastError;
		rs.freeResults();
		return false;
	}
	rs.freeResults();
	return true;
}

/**
 * With dropAll, every index on the table is dropped except the sqlite_autoindex ones, which SQLite
 * does not allow to be dropped. Otherwise only INDEX_<table>_ indexes whose suffix after the last
 * underscore is not an INDIDI of tableCID in MFIND are dropped. q holds the indexes and qTmp holds
 * MFIND.
 */
boolean dropOldIndexes(SqliteDatabase q, SqliteDatabase qTmp, String tableName, String tableCID, boolean dropAll, StringHolder errorDesc)
{
SqliteResultSet rs1, rs2;
int lastIndexOf;
String indexName, sql;

	errorDesc.value = "";
	rs1 = new SqliteResultSet(q);
	rs2 = new SqliteResultSet(qTmp);
	
	if ( dropAll )
	{
		// Drop all indexes (except sqlite_autoindex)
		sql = "Select name from sqlite_master Where type='index' COLLATE NOCASE And " +
			  "tbl_name='" + tableName + "' COLLATE NOCASE And " +
			  "name Not Like 'sqlite_autoindex%'";
	}
	else
	{
		// Drop only indexes starting with the format of the new ones
		sql = "Select name from sqlite_master Where type='index' COLLATE NOCASE And " +
			  "tbl_name='" + tableName + "' COLLATE NOCASE And " +
			  "name Like 'INDEX_" + tableName + "_%' COLLATE NOCASE";
	}
	if ( rs1.executeSql(sql) != true )
	{
		// Erro na query
		errorDesc.value = sql + "\r\n" + rs1.lastError;
		rs1.freeResults();
		rs2.freeResults();
		return false;
	}
	rs1.moveFirst();
	while (!rs1.isAtEnd())
	{
		if (dropAll)
		{
			if (dropIndex(q, rs1.getString(0), errorDesc) != true)
			{
				rs1.freeResults();
				rs2.freeResults();
				return false;
			}
		}
		else
		{
			indexName = rs1.getString(0);
			// For example, INDEX_T_9 yields the suffix 9 and is dropped if MFIND has no row with
			// INDIDO tableCID and INDIDI 9.
			lastIndexOf = indexName.lastIndexOf('_');
			if ( lastIndexOf >= 0 )
			{
				sql = "Select INDIDI From MFIND Where INDIDO = " + tableCID + " And " +
					  "INDIDI=" + CUtil.substringFrom(indexName, lastIndexOf + 1);
				if ( rs2.executeSql(sql) != true )
				{
					// Erro na query
					errorDesc.value = sql + "\r\n" + rs2.lastError;
					rs1.freeResults();
					rs2.freeResults();
					return false;
				}
				rs2.moveFirst();
				if (rs2.isAtEnd())
				{
					// A consulta não encontrou resultados, eliminar índice!!
					if (dropIndex(q, rs1.getString(0), errorDesc) != true)
					{
						rs1.freeResults();
						rs2.freeResults();
						return false;
					}
				}
			}
		}
		rs1.moveNext();
	}
	rs1.freeResults();
	rs2.freeResults();
	return true;
}

/**
 * Appends logLine to the synchronization log with no line ending of its own, so callers add "\r\n"
 * where they need one; any write failure is swallowed.
 */
void writeErrorLog(String logLine)
{
FileWriter logFileWriter = null;

	try
	{
		logFileWriter = new FileWriter(CDadosCarregados.syncLogPath, true);
		logFileWriter.write(logLine);
		logFileWriter.close();
	}
	catch ( Exception e )
	{
		if ( logFileWriter != null )
		{
			try { logFileWriter.close(); } catch (Exception e2) { }
		}
	}
}

boolean insertRecord(String nomeTabela, String sQryInsert, String sQryCampos, String[] parameters, SqliteResultSet qTmp)
{
String sql;

	// Insert Or Replace makes a record whose key already exists replace the stored row. Double
	// quotes in the table name are doubled, and parameters bind to the "?" markers in order.
	sql = "Insert Or Replace Into \"" + nomeTabela.replace("\"", "\"\"") + "\" " + sQryCampos + " Values" + sQryInsert;
	if (qTmp.executeSql(sql, parameters) != true)
	{
		return false;
	}
	return true;
}

boolean deleteRecords(String nomeTabela, SqliteResultSet qTmp)
{
String sql;

	// Removes every row of the table inside the caller's transaction; integrateSyncFile ignores
	// the result.
	sql = "Delete From \"" + nomeTabela.replace("\"", "\"\"") + "\" ";
	if (qTmp.executeSql(sql) != true)
	{
		return false;
	}
	return true;
}

/**
 * Extracts dataFolder/cidLigacao/to.KIZ into a freshly emptied to.KIU folder next to it and
 * deletes the archive on success. It returns an empty string on success or when the archive is
 * absent, and otherwise an error message.
 */
public static String unzipProjectFile(String cidLigacao, String to)
{
byte[] arrayDeBytes = new byte[1024];
ZipEntry ze;
ZipInputStream zis;
BufferedOutputStream bos = null;

	File zipFile = new File(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + cidLigacao + "\\" + to + ".KIZ"));
	if (!zipFile.exists())
	{
		return "";
	}
	File unzipFile = new File(CUtil.toForwardSlashes(CDadosCarregados.dataFolder + "\\" + cidLigacao + "\\" + to + ".KIU"));
	CUtil.deleteDirectory(unzipFile.getAbsolutePath(), true);
	unzipFile.mkdir();

	try 
	{
		zis = new ZipInputStream(new FileInputStream(zipFile));
	}
	catch ( Exception e )
	{
		return "Error opening project KIZ file!\r\n" + e.getMessage();
	}
	try
	{
		String unzipDirCanonical = unzipFile.getCanonicalPath() + File.separator;
		ze = zis.getNextEntry();
		while(ze!=null)
		{
			// Entry names are appended to the target folder, and an entry whose canonical path
			// falls outside that folder ends the extraction with an error message.
			File outFile = new File(CUtil.toPathWithSeparator(unzipFile.getAbsolutePath(),false) + ze.getName());
			if ( !outFile.getCanonicalPath().startsWith(unzipDirCanonical) )
				throw new IOException("Invalid entry name: " + ze.getName());
			bos = new BufferedOutputStream(new FileOutputStream(outFile));
			int lenDeBytesLidos;
			// Each entry is copied in 1024-byte chunks until the stream reports the end of that
			// entry.
			while ((lenDeBytesLidos = zis.read(arrayDeBytes)) > 0)
				bos.write(arrayDeBytes, 0, lenDeBytesLidos);

			bos.flush();
			bos.close();
			ze = zis.getNextEntry();
		}
		zis.close();
		zipFile.delete();
	}
	catch ( Exception e )
	{
		if ( bos != null )
		{
			try { bos.close(); } catch (Exception e2) { }
		}
		try { zis.close(); } catch (Exception e2) { }
		return "Error unzipping project KIZ file!\r\n" + e.getMessage();
	}
	return "";
}

static boolean stubTrue(String filePath, String localSession, String url, String appCode)
{
	return true;
}

static boolean ensureValid(String filePath)
{
	return true;
}

}
