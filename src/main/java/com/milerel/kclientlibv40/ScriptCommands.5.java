/*
 * Runs script commands that read or change one column of the synchronization table MFSYN, play a
 * beep or a sound file, and open, read, write, close, delete or rename files. Each command splits
 * its parameter text with CMyToken on tokenSeparator and evaluates each token with evaluateText or
 * evaluateSimple against getItemVars. Each one ends with CDadosCarregados.setResult or setResultOk
 * under getItemErrorState. The file commands share ten slots through the parallel arrays
 * CDadosCarregados.openFiles, fileStates and portNames. openFile must fill a slot before readFile,
 * writeFile or closeFile can use it, and the format it stores in fileStates decides how later
 * reads and writes encode characters.
 */
package com.milerel.kclientlibv40;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class ScriptCommands
{
  /**
   * Every command's parameter string is split on this separator, so parameters must appear in the
   * fixed order each method reads them.
   */
  static final String tokenSeparator = CDadosCarregados.separator;

  boolean busy=false;

  /**
   * Used as the Android context for MediaPlayer.create and notifyFileChanged, and as the receiver
   * of SetTarget when a command stores a result variable.
   */
  CMyFormDlg form;
  Handler handler;
  ExpressionEvaluator helper;


  // Command to update the synchronization settings
  void updateSyncSetting(ScriptCommand commandInfo)
  {
    // Changes one column of the MFSYN row with the given SYNNUM, commits, then opens a new
    // exclusive transaction. The setting number picks the column and whether the value is quoted
    // text or a bare number. Only on full success is a timestamp stored in
    // CDadosCarregados.lastAnswer.
    String syncNumber;
    String project;
    int syncSetting;
    String value;
    boolean isText;
    DbQuery dbQuery;
    String strQuery;
    CMyToken token;
    String prefix;

    // Format  SYN(syncNumber) syncSetting newValue PRJ(projectInitials)

    // create a token reader to parse the command line
    token=new CMyToken(getItemName(commandInfo),tokenSeparator);

    // syncNumber
    syncNumber=CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    // The value token is kept raw here and evaluated below in the way its setting type needs.
    syncSetting=CUtil.StringToInt(token.GetNextToken());
    value=token.GetNextToken();
    project=CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    // The prefix picks the database. A project equal to currentProject gets no prefix, another
    // project such as "AB" makes the table "AB.MFSYN", and an empty PRJ() falls back to
    // getItemPrefix.
    if (project.equals("") == false)
    {
      // project = currentProject - use the current database
      // otherwise - use specified project

      if (project.equals(CDadosCarregados.currentProject))
        prefix="";
      else
        prefix=project+".";
    }
    else
      // No project specified
      // Use project of the current script
      prefix=getItemPrefix(commandInfo);

    // Numeric settings are evaluated as numbers, the others as text
    if (syncSetting == 1 || syncSetting == 2 || syncSetting == 3 || syncSetting == 4 || syncSetting == 5 || syncSetting == 11
        || syncSetting == 12 || syncSetting == 13 || syncSetting == 15 || syncSetting == 16)
    {
      isText=false;
      value=evaluateSimple(value,getItemVars(commandInfo));
      // Numeric settings are put into the statement unquoted, so an empty result is replaced by
      // "0". Without this the statement would read "...SYNPRT= Where SYNNUM = ...".
      if (value.equals(""))
        value="0";
    }
    else
    {
      // Settings 10 and 14 are kept encrypted. Their value is decrypted with passwordKey,
      // evaluated as text like the other text settings, then encrypted again before it is written.
      if (syncSetting != 10 && syncSetting != 14)
        isText=true;
      else
      {
        // Password
        isText=true;
        value=CUtil.decrypt(value,CDadosCarregados.passwordKey,true);
      }

      value=evaluateText(value, getItemVars(commandInfo));

      if (syncSetting == 10 || syncSetting == 14)
        value=CUtil.encrypt(value,CDadosCarregados.passwordKey,true);
    }

    // Verify if the line exists
    strQuery="Select SYNDSC From "+prefix+"MFSYN Where SYNNUM = "+syncNumber;
    // This first query only proves that the row exists; the SYNDSC value it reads is never used.
    dbQuery=new DbQuery(CDadosCarregados.database);
    if (dbQuery.executeSql(strQuery) == false)
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -403, "Error reading synchronization configuration!\r\n"+dbQuery.lastError, "1.435", commandInfo.sourceLine);
      dbQuery.freeResults();
      return;
    }

    // Not found
    dbQuery.moveFirst();
    // An empty result means no row has that SYNNUM, so -404 is reported and no update is tried.
    if (dbQuery.isAtEnd())
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -404, "Synchronization configuration not found on the data base!", "1.436", commandInfo.sourceLine);
      dbQuery.freeResults();
      return;
    }

    // sent update with field and recnum
    strQuery="Update "+prefix+"MFSYN Set "+(syncSetting == 1 ? "SYNPRT"
      : syncSetting == 2 ? "SYNBDR"
      : syncSetting == 3 ? "SYNPAR"
      : syncSetting == 4 ? "SYNDTB"
      : syncSetting == 5 ? "SYNSTB"
      : syncSetting == 6 ? "SYNSRV"
      : syncSetting == 7 ? "SYNNOM"
      : syncSetting == 8 ? "SYNTEL"
      : syncSetting == 9 ? "SYNUSR"
      : syncSetting == 10 ? "SYNPWD"
      : syncSetting == 11 ? "SYNTMO"
      : syncSetting == 12 ? "SYNTNT"
      : syncSetting == 13 ? "SYNTMW"
      : syncSetting == 14 ? "SYNMPW"
      : syncSetting == 15 ? "SYNCMG"
      : syncSetting == 16 ? "SYNENC" : "")
      +"="+(isText ? "'"+value.replace("'", "''")+"'" : value)+" Where SYNNUM = "+syncNumber;

    // Settings 1 to 16 map to their columns in the conditional chain above. Text values are
    // wrapped in single quotes with each quote inside doubled, so it's becomes 'it''s'.
    if (dbQuery.executeSql(strQuery) == false)
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -103, "Error updating synchronization configuration!\r\n"+dbQuery.lastError, "1.437", commandInfo.sourceLine);
      dbQuery.freeResults();
      return;
    }

    // Terminate the transaction
    if (dbQuery.commitTransaction() == false)
    {
      // Every failure path frees the query before it returns, so the result set is released
      // however the command ends.
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -106, "Error commiting transaction!\r\n"+dbQuery.lastError, "1.438", commandInfo.sourceLine);
      dbQuery.freeResults();
      return;
    }

    // Initialize an exclusive transaction
    if (dbQuery.beginExclusiveTransaction() == false)
    {
      // The new exclusive transaction starts only after the commit, so the database is left inside
      // a transaction when the command returns. A failure here is reported even though the update
      // is already committed.
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -105, "Error initializing exclusive transaction on project database!\r\n"+dbQuery.lastError, "1.439", commandInfo.sourceLine);
      dbQuery.freeResults();
      return;
    }

    StringHolder s1;
    StringHolder s2;

    s1=new StringHolder("");
    s2=new StringHolder("");
    // getTimeStamp fills both holders, and their joined values become lastAnswer, set only on this
    // success path.
    CUtil.setCurrentDateAndTime(s1,s2);
    CDadosCarregados.lastAnswer=s1.value+s2.value;

    CDadosCarregados.setResultOk(getItemErrorState(commandInfo));

    // Free the query
    dbQuery.freeResults();
  }

  // Command to read the synchronization settings
  void getSyncSetting(ScriptCommand commandInfo)
  {
    // Reads one MFSYN column for the given SYNNUM into a script variable. It uses the same token
    // layout as updateSyncSetting, except that the third token names the target variable and is
    // not evaluated.
    String syncNumber;
    String project;
    int syncSetting;
    String value;
    String resultVar;
    boolean isText;
    DbQuery dbQuery;
    String strQuery;
    CMyToken token;
    String prefix;
    String settingName;

    // Format SYN(syncNumber) syncSetting resultVar PRJ(projectInitials)

    // create a token reader to parse the command line
    token=new CMyToken(getItemName(commandInfo), tokenSeparator);

    // syncNumber
    syncNumber=CUtil.extractBetween("SYN(", token.GetNextToken(), ")");
    syncSetting=CUtil.StringToInt(token.GetNextToken());
    resultVar=token.GetNextToken();
    project=CUtil.extractBetween("PRJ(", token.GetNextToken(), ")");

    if (!project.equals(""))
    {
      // project = currentProject - use the current database
      // otherwise - use specified project

      if (project.equals(CDadosCarregados.currentProject))
        prefix="";
      else
        prefix=project+".";
    }
    else
      // No project specified
      // Use project of the current script
      prefix=getItemPrefix(commandInfo);


    // isText goes to SetTarget, so the settings that updateSyncSetting treats as numeric are
    // stored as numbers here too.
    isText=true;

    // Numeric settings
    if (syncSetting == 1 || syncSetting == 2 || syncSetting == 3 || syncSetting == 4 || syncSetting == 5 || syncSetting == 11
        || syncSetting == 12 || syncSetting == 13 || syncSetting == 15 || syncSetting == 16)
      isText=false;

    // Get the setting name
    settingName="";
    // Setting numbers map to the same columns as in updateSyncSetting, and the name chosen is
    // spliced into the select list after SYNDSC.
    if (syncSetting == 1)
      settingName="SYNPRT";
    else if (syncSetting == 2)
      settingName="SYNBDR";
    else if (syncSetting == 3)
      settingName="SYNPAR";
    else if (syncSetting == 4)
      settingName="SYNDTB";
    else if (syncSetting == 5)
      settingName="SYNSTB";
    else if (syncSetting == 6)
      settingName="SYNSRV";
    else if (syncSetting == 7)
      settingName="SYNNOM";
    else if (syncSetting == 8)
      settingName="SYNTEL";
    else if (syncSetting == 9)
      settingName="SYNUSR";
    else if (syncSetting == 10)
      // PASSWORD
      settingName="SYNPWD";
    else if (syncSetting == 11)
      settingName="SYNTMO";
    else if (syncSetting == 12)
      settingName="SYNTNT";
    else if (syncSetting == 13)
      settingName="SYNTMW";
    else if (syncSetting == 14)
      settingName="SYNMPW";
    else if (syncSetting == 15)
      settingName="SYNCMG";
    else if (syncSetting == 16)
      settingName="SYNENC";

    // Verify if the line exists
    strQuery="Select SYNDSC, "+settingName+" From "+prefix+"MFSYN Where SYNNUM = "+syncNumber;
    dbQuery=new DbQuery(CDadosCarregados.database);
    // Query errors and a missing row give the same -403 and -404 codes as updateSyncSetting, and
    // the target variable is left unchanged.
    if (dbQuery.executeSql(strQuery) == false)
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -403, "Error reading synchronization configuration!\r\n"+dbQuery.lastError, "1.1170", commandInfo.sourceLine);
      dbQuery.freeResults();
      return;
    }

    // Not found
    dbQuery.moveFirst();
    if (dbQuery.isAtEnd())
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -404, "Synchronization configuration not found on the data base!", "1.1171", commandInfo.sourceLine);
      dbQuery.freeResults();
      return;
    }

    // Get the value
    value=dbQuery.getString(1);
    // Index 1 reads the setting column, because SYNDSC is first in the select list. Settings 10
    // and 14 are stored encrypted and are decrypted before they reach the variable.
    if (syncSetting == 10 || syncSetting == 14)
      value=CUtil.decrypt(value,CDadosCarregados.passwordKey,true);

    // Set the result variable
    form.SetTarget(resultVar, value, true, isText, getItemVars(commandInfo));

    CDadosCarregados.setResultOk(getItemErrorState(commandInfo));

    dbQuery.freeResults();
  }


  // Command to play a sound file or a tone
  void playSound(ScriptCommand commandInfo)
  {
    // Plays the named sound file, or a system beep when no file name results, nTimes times.
    // CUtil.sleep(timesType) runs between repetitions but not before the first.
    CMyToken token;
    String fileName;
    String soundList;
    String value;
    int timesType;
    int nTimes;

    // Format: file, directory, number of times, pause between plays

    token=new CMyToken(getItemName(commandInfo), tokenSeparator);

    fileName=evaluateText(token.GetNextToken(), getItemVars(commandInfo));
    soundList=evaluateText(token.GetNextToken(), getItemVars(commandInfo));
    value=token.GetNextToken();
    // The repeat count goes through evaluateSimple, so it can be an expression. A count of zero or
    // less plays nothing but still reports success.
    nTimes=CUtil.StringToInt(evaluateSimple(value, getItemVars(commandInfo)));
    value=evaluateSimple(token.GetNextToken(), getItemVars(commandInfo));
    timesType=CUtil.StringToInt(value);

    // The name from CUtil.getFileName is joined to soundList when one is given, otherwise to
    // CDadosCarregados.baseDir with a "/" between.
    String fn=CUtil.getFileName(fileName);

    if (fn.equals("") == false)
    {
      if (soundList.equals(""))
        fn=CDadosCarregados.baseDir+"/"+fn;
      else
        fn=CUtil.appendPathSeparator(soundList,false)+fn;
    }

    // Existence is checked before any playback, so a wrong path gives -509 and never reaches
    // MediaPlayer.
    if (fn.equals("") == false && CUtil.fileExists(fn) == false)
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -509, "Sound file not found!", "1.353", commandInfo.sourceLine);
      return;
    }



    MediaPlayer player;
    boolean first;

    // first skips the pause before the first play, so n plays have n-1 pauses. For nTimes 3 and
    // timesType 200 the order is beep, sleep(200), beep, sleep(200), beep.
    first=true;

    if (fn.equals(""))
    {
      // play a tone
      int i;
      ToneGenerator tg;

      try
      {
        // ToneGenerator volume runs from 0 to 100, so this is full volume on the system stream.
        // Any exception from building or playing the tone becomes error -1.
        tg=new ToneGenerator(AudioManager.STREAM_SYSTEM,100);

        for (i=0; i<nTimes; i++)
        {
          if (first==false)
            CUtil.sleep(timesType);
          else
            first=false;

          tg.startTone(ToneGenerator.TONE_PROP_BEEP);
        }

        // startTone returns at once, so this short sleep gives the last beep time to sound before
        // release frees the generator.
        CUtil.sleep(50);

        tg.release();
      }
      catch (Exception x)
      {
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -1, "Unable to generate tone!\r\n"+x.getMessage(), "1.1891", commandInfo.sourceLine);

        return;
      }
    }
    else
    {
      // play the sound from the file specified
      int i;

      // A new MediaPlayer is made for each repetition. start does not block, so the sleep is the
      // only spacing between plays, and a pause shorter than the sound makes the plays overlap.
      for (i=0; i<nTimes; i++)
      {
        if (first==false)
          CUtil.sleep(timesType);
        else
          first=false;

        File fl;

        fl=new File(fn);

        // MediaPlayer.create returns null when it cannot prepare the file. That stops the
        // remaining repetitions with error -1, while players already started keep playing.
        player=MediaPlayer.create(form,Uri.fromFile(fl));

        if (player == null)
        {
          CDadosCarregados.setResult(getItemErrorState(commandInfo), -1, "Unable to play sound file!\r\nMediaPlayer not created!", "1.354", commandInfo.sourceLine);
          return;
        }

        // release the media player when the audio track has completed.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
          // No reference to the player is kept, so releasing it in this callback is the only
          // cleanup each instance gets.
          @Override
          public void onCompletion(MediaPlayer mp)
          {
            mp.release();
          }
        });

        player.start();
      }
    }

    CDadosCarregados.setResultOk(getItemErrorState(commandInfo));
  }


  // command to OPEN FILE
  void openFile(ScriptCommand commandInfo)
  {
    // Opens file slot FILE(n), with n from 1 to 10, on a path in one of three formats and modes.
    // The RandomAccessFile goes into openFiles, the format into fileStates and the path into
    // portNames. A byte-order marker is checked when reading, written when creating, and kept when
    // truncating.
    CMyToken token;
    String fileNumberExp;     // file number (index to array of openFiles)
    int fileNumber;           // 1-based
    String filePath;          // file path (full name)
    int openMode;             // 1 - read only   2 - write (truncate)   3 - read/write and seek at end
    int fileFormat;           // 1 - unicode text
                              // 2 - ANSI file (default)
                              // 3 - UTF-8 text

    String openModeStr;

    token=new CMyToken(getItemName(commandInfo), tokenSeparator);

    fileNumberExp=CUtil.extractBetween("FILE(", token.GetNextToken(), ")");
    filePath=evaluateText(token.GetNextToken(),getItemVars(commandInfo));
    openMode=CUtil.StringToInt(evaluateSimple(token.GetNextToken(),getItemVars(commandInfo)));
    fileFormat=CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(commandInfo)));

    // Any format other than 1 or 3, such as 0, is treated as format 2.
    if (fileFormat!=1 && fileFormat!=3)
      // invalid or default format
      fileFormat=2;

    // compute the path
    filePath=filePath.replace('\\','/');

    // compute the file number
    fileNumber=CUtil.StringToInt(evaluateSimple(fileNumberExp,getItemVars(commandInfo)));

    // Only slots 1 to 10 exist, and this is checked before any change to the filesystem.
    if (fileNumber<1 || fileNumber>10)
    {
      // Invalid file number <index>
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -510, "Invalid File Number!", "1.391", commandInfo.sourceLine);
      return;
    }

    File fl=new File(filePath);

    try
    {
      // getParentFile returns null for a path with no directory part. That exception, like a
      // failed mkdirs, is swallowed, so such problems show up only when the file is opened.
      fl.getParentFile().mkdirs();
    }
    catch (Exception x)
    {
    }

    // convert to zero-based index
    fileNumber--;

    // save the file state
    CDadosCarregados.fileStates[fileNumber]=fileFormat;

    // mode string
    openModeStr="rws";

    // Every mode except 1 opens with "rws", which creates a missing file and writes content and
    // metadata at once. Mode 1 uses "r", which throws if the file is missing. A mode outside 1 to
    // 3 acts as read/write from the start, with no truncation or seek.
    if (openMode==1)
      // read only
      openModeStr="r";


    // Check if the file exists
    boolean alreadyExists=fl.exists();

    // open the file
    try
    {
      // Existence was recorded before this open, because "rws" creates the file and only a new
      // file opened in mode 3 gets a unicode marker.
      CDadosCarregados.openFiles[fileNumber]=new RandomAccessFile(fl,openModeStr);
    }
    catch (Exception e)
    {
      // On failure the slot is cleared, so later reads and writes on this number report -511
      // rather than using a stale handle.
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -503, "Error opening file!\r\n"+e.getMessage(), "1.392", commandInfo.sourceLine);

      CDadosCarregados.openFiles[fileNumber]=null;
      return;
    }


    // If we are reading then check the first characters
    if (openMode==1)
    {
      if (fileFormat==1)
      {
        // unicode file
        // check for the unicode marker FFFE (the first char will be 0xfeff)

        char ch;
        boolean b;

        b=false;

        ch=0;

        try
        {
          // readChar reads two bytes high byte first. The result goes through swapCharBytes and
          // must equal 0xfeff, as it does when the file starts with bytes FF FE.
          ch=(char)CUtil.swapCharBytes(CDadosCarregados.openFiles[fileNumber].readChar());

          b=true;
        }
        catch (Exception x)
        {
          ch=0;
        }

        // An empty file throws before b is set, so it is accepted as unicode. Only a first
        // character that was read and differs leads to rejection, closing the file and clearing
        // the slot.
        if (b && ch!=0xfeff)
        {
          // The file is not unicode!
          try
          {
            CDadosCarregados.openFiles[fileNumber].close();
          }
          catch (Exception x2)
          {
          }

          CDadosCarregados.openFiles[fileNumber]=null;
          CDadosCarregados.setResult(getItemErrorState(commandInfo), -503, "The file is not unicode!", "1.393", commandInfo.sourceLine);

          return;
        }
      }
      else if (fileFormat==3)
      {
        // skip the UTF-8 marker EF BB BF if present (not an error if missing)

        byte[] bytes;
        int r;

        bytes=new byte[3];

        try
        {
          // read can return fewer than 3 or -1 on a short file. Anything other than exactly EF BB
          // BF rewinds to offset 0, so those bytes are read back as text.
          r=CDadosCarregados.openFiles[fileNumber].read(bytes);

          // go back to the beginning unless the whole marker was read
          if (r!=3 || !(bytes[0]==(byte)0xEF && bytes[1]==(byte)0xBB && bytes[2]==(byte)0xBF))
            CDadosCarregados.openFiles[fileNumber].seek(0);
        }
        catch (Exception xf)
        {
          // reset the read position to the beginning
          try
          {
            CDadosCarregados.openFiles[fileNumber].seek(0);
          }
          catch (Exception x)
          {
          }
        }
      }
    }
    else if ((openMode==2 || (openMode==3 && alreadyExists==false)) && fileFormat==1)
    {
      // unicode file - write unicode marker FFFE (the first char will be 0xfeff)
      try
      {
        // The marker is written to mode 2 files and to files that mode 3 has just created. An
        // existing file opened in mode 3 keeps what it already starts with. If the write fails,
        // the file is closed and the slot cleared.
        CDadosCarregados.openFiles[fileNumber].writeChar(CUtil.swapCharBytes(0xfeff));
      }
      catch (Exception z)
      {
        try
        {
          CDadosCarregados.openFiles[fileNumber].close();
        }
        catch (Exception e2)
        {
        }
        CDadosCarregados.openFiles[fileNumber]=null;
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -508, "Error writing unicode marker in file!\r\n"+z.getMessage(), "1.394", commandInfo.sourceLine);
        return;
      }
    }


    // If we are writing then truncate the file
    if (openMode == 2)
    {
      // Truncation comes after the marker write. For format 1 a length of 2 keeps only the
      // two-byte marker, and the position stays right after it, so writes start there. ANSI files
      // are cut to empty.
      try
      {
        // truncate file
        if (fileFormat==1)
          // unicode
          CDadosCarregados.openFiles[fileNumber].setLength(2);
        else if (fileFormat==2)
          // ANSI
          CDadosCarregados.openFiles[fileNumber].setLength(0);
        else if (fileFormat==3)
          // UTF-8
          CDadosCarregados.openFiles[fileNumber].setLength(3);
      }
      catch (Exception e)
      {
        try
        {
          CDadosCarregados.openFiles[fileNumber].close();
        }
        catch (Exception ex)
        {
        }
        CDadosCarregados.openFiles[fileNumber]=null;
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -508, "Error truncating file!\r\n"+e.getMessage(), "1.1658", commandInfo.sourceLine);
        return;
      }
    }
    else
    {
      // Try to position at the end if we are appending

      try
      {
        // Mode 3 seeks to the current length so that writes append, and an empty file needs no
        // seek. Other modes keep the position set above.
        if (openMode==3 && CDadosCarregados.openFiles[fileNumber].length() > 0)
          CDadosCarregados.openFiles[fileNumber].seek(CDadosCarregados.openFiles[fileNumber].length());
      }
      catch (Exception e)
      {
        try
        {
          CDadosCarregados.openFiles[fileNumber].close();
        }
        catch (Exception ex)
        {
        }
        CDadosCarregados.openFiles[fileNumber]=null;
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -508, "Error positioning at the end of the file!\r\n"+e.getMessage(), "1.1662", commandInfo.sourceLine);
        return;
      }
    }


    // save the path
    CDadosCarregados.portNames[fileNumber]=filePath;

    // The path is saved only after every step has passed, so closeFile can later report which file
    // changed.
    CDadosCarregados.setResultOk(getItemErrorState(commandInfo));
  }


  // command to READ FILE
  void readFile(ScriptCommand commandInfo)
  {
    // Reads either a fixed number of characters or everything up to a separator string from an
    // open slot. It decodes by the format that openFile stored, then puts the text into the result
    // variable.
    CMyToken token;
    String fileNumberExp;
    String varResultVar;
    String nCharsExpr;
    StringBuilder s;
    String sEqu;
    int fileNumber;
    int i;
    String value;
    int nChars;
    boolean canEscape;

    // Format: FILE(<number>) <varResult> <nChars> <vEqu> <canEscape>
    // when nChars is empty the file is read up to the string vEqu

    token=new CMyToken(getItemName(commandInfo), tokenSeparator);

    fileNumberExp=CUtil.extractBetween("FILE(", token.GetNextToken(), ")");
    varResultVar=token.GetNextToken();
    nCharsExpr=token.GetNextToken();
    sEqu=evaluateText(token.GetNextToken(), getItemVars(commandInfo));
    canEscape=false;

    value = evaluateSimple(token.GetNextToken(), getItemVars(commandInfo));

    // Escaping is on only when the fifth token evaluates to exactly 1.
    if (CUtil.StringToLong(value) == 1)
      canEscape = true;

    // When the count is empty, the separator is unescaped and used to end the read. When a count
    // is given, the separator token is still evaluated but not used.
    if (nCharsExpr.equals("") == false)
      nChars=CUtil.StringToInt(evaluateSimple(nCharsExpr, getItemVars(commandInfo)));
    else
    {
      nChars=0;
      sEqu=CUtil.unescapeControlChars(sEqu);
    }

    // compute the file number
    fileNumber=CUtil.StringToInt(evaluateSimple(fileNumberExp, getItemVars(commandInfo)));

    if (fileNumber<1 || fileNumber>10)
    {
      // Invalid file number
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -510, "Invalid File Number!", "1.395", commandInfo.sourceLine);
      return;
    }

    // convert to zero-based index
    fileNumber--;

    // A slot that closeFile cleared, or that openFile failed to fill, gives -511.
    if (CDadosCarregados.openFiles[fileNumber] == null)
    {
      // file is not open
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -511, "The file is not open!", "1.396", commandInfo.sourceLine);
      return;
    }

    // With canEscape, characters below 32, '"' and '<' are written as '<' + codeToString(code) +
    // '>', such as a tab as codeToString(9) in angle brackets. All other characters are appended
    // as they are.
    s=new StringBuilder("");

    if (nCharsExpr.equals(""))
    {
      String sOurCmp;
      char c;

      // sOurCmp holds characters that match the start of the separator so far, and i counts them.
      // They join the result only if the match later breaks or the file ends.
      sOurCmp="";
      c=0;

      // read until the separator string is found
      i=0;
      // An empty separator skips the loop entirely, so an empty string is returned with success.
      while (i<sEqu.length())
      {
        try
        {
          // Format 1 reads two-byte characters through swapCharBytes. Format 2 reads one byte per
          // character in the range 0 to 255. Format 3 decodes one UTF-8 character.
          if (CDadosCarregados.fileStates[fileNumber] == 1)
          {
            // unicode file
            c=(char)CUtil.swapCharBytes(CDadosCarregados.openFiles[fileNumber].readChar());
          }
          else if (CDadosCarregados.fileStates[fileNumber] == 2)
          {
            // ANSI file
            c=(char)CDadosCarregados.openFiles[fileNumber].readUnsignedByte();
          }
          else if (CDadosCarregados.fileStates[fileNumber] == 3)
          {
            // UTF-8 file

            StringHolder str;

            str=new StringHolder("");

            // A false return from readUtf8Chars is an error. An empty result is turned into
            // EOFException so that all three formats share the end-of-file handling below.
            if (CUtil.readUtf8Chars(CDadosCarregados.openFiles[fileNumber], str, 1) == false)
            {
              CDadosCarregados.setResult(getItemErrorState(commandInfo), -507, "Eror reading file!", "1.1974", commandInfo.sourceLine);
              return;
            }
            if (str.value.length() == 0)
              throw new EOFException("");

            c=str.value.charAt(0);
          }
        }
        catch (EOFException x3)
        {
          // At end of file with s still empty, the target is set to "" and -512 is returned, even
          // if sOurCmp holds a partial match. Otherwise the partial match is kept as data and the
          // read ends with success.
          if (s.length() == 0)
          {
            // No characters found
            form.SetTarget(varResultVar, "", true,true, getItemVars(commandInfo));

            // EOF - Returning empty string
            CDadosCarregados.setResult(getItemErrorState(commandInfo), -512, "End of file reached!", "1.398", commandInfo.sourceLine);

            return;
          }
          else
          {
            // Found the end of the file - return what was read
            s.append(sOurCmp);
            break;
          }
        }
        catch (IOException x)
        {
          CDadosCarregados.setResult(getItemErrorState(commandInfo), -507, "Eror reading file!\r\n"+x.getMessage(), "1.1660", commandInfo.sourceLine);
          return;
        }

        // while the characters match the separator keep them apart
        if (sEqu.charAt(i) == c)
        {
          // Example with separator CR LF and input "AB", CR, LF, "C". A and B go to s, then CR and
          // LF build sOurCmp and raise i to 2, and the loop ends. "AB" is returned, the separator
          // is used up and the position is left before C.
          sOurCmp+=c;
          i++;
        }
        else
        {
          // append what was kept apart
          s.append(sOurCmp);

          // append the character either as a char, or as <nn>
          if (canEscape)
            if (c<32 || c=='"' || c=='<')  // If this is an non-graphic character show it as <nn>
              s.append("<"+CUtil.intToString((int)c)+">");
            else
              s.append(String.valueOf((char)c));
          else
            s.append(String.valueOf((char)c));

          // After a mismatch the held characters and the current one have gone to s, and matching
          // restarts at the first separator character.
          sOurCmp="";
          i=0;
        }
      }
    }
    else
    {
      // UTF-8 reads of a fixed count take all characters in one readUtf8Chars call, and an empty
      // result means end of file before any character. escapeString is used here in place of the
      // per-character escaping.
      if (CDadosCarregados.fileStates[fileNumber] == 3)
      {
        // UTF-8
        StringHolder sh=new StringHolder("");
        if (CUtil.readUtf8Chars(CDadosCarregados.openFiles[fileNumber], sh, nChars) == false)
        {
          CDadosCarregados.setResult(getItemErrorState(commandInfo), -507, "Eror reading file!", "1.1972", commandInfo.sourceLine);
          return;
        }

        // check for EOF
        if (sh.value.length()==0)
        {
          // No characters found
          form.SetTarget(varResultVar, "", true,true, getItemVars(commandInfo));

          // EOF - Returning empty string
          CDadosCarregados.setResult(getItemErrorState(commandInfo), -512, "End of file reached!", "1.1973", commandInfo.sourceLine);

          return;
        }

        if (canEscape)
          s.append(CUtil.escapeControlChars(sh.value, false));
        else
          s.append(sh.value);
      }
      else
      {
        char c2 = 0;

        // Formats 1 and 2 read one character at a time. End of file on the first character gives
        // -512 and an empty target, while a later end of file returns the characters read so far
        // with success. A count of zero or less returns "" with success.
        for (i=0; i<nChars; i++)
        {
          try
          {
            if (CDadosCarregados.fileStates[fileNumber] == 1)
            {
              // unicode
              c2 = (char)CUtil.swapCharBytes(CDadosCarregados.openFiles[fileNumber].readChar());
            }
            else if (CDadosCarregados.fileStates[fileNumber] == 2)
            {
              // ANSI
              c2=(char)CDadosCarregados.openFiles[fileNumber].readUnsignedByte();
            }
          }
          catch (EOFException x1)
          {
            if (i==0)
            {
              // No characters found
              form.SetTarget(varResultVar, "", true,true, getItemVars(commandInfo));

              // EOF - Returning empty string
              CDadosCarregados.setResult(getItemErrorState(commandInfo), -512, "End of file reached!", "1.397", commandInfo.sourceLine);

              return;
            }
            else
              // return the characters read so far
              break;
          }
          catch (IOException x2)
          {
            // Other I/O errors give -507 and leave the target variable unchanged.
            CDadosCarregados.setResult(getItemErrorState(commandInfo), -507, "Eror reading file!\r\n"+x2.getMessage(), "1.1659", commandInfo.sourceLine);
            return;
          }

          if (canEscape)
            if (c2>=32 && c2!='"' && c2!='<') // If this is a graphic character show in the natural way, not as <nn>
              s.append(String.valueOf((char)c2));
            else
              s.append("<"+CUtil.intToString((int)c2)+">");
          else
            s.append(String.valueOf((char)c2));
        }
      }
    }

    // Set the result variable
    form.SetTarget(varResultVar, s.toString(), true,true, getItemVars(commandInfo));

    CDadosCarregados.setResultOk(getItemErrorState(commandInfo));
  }

  // command to WRITE FILE
  void writeFile(ScriptCommand commandInfo)
  {
    // Writes evaluated text plus a trailing string to an open slot, encoded by the format that
    // openFile stored, at the file's current position.
    CMyToken token;
    String fileNumberExp;     // expression to compute the current file index
    int fileNumber;           // 1-based
    String exp;               // expression with the text to write to the file
    String defaultStr;        // text appended after the expression
    boolean canEscape;

    token=new CMyToken(getItemName(commandInfo), tokenSeparator);

    fileNumberExp=CUtil.extractBetween("FILE(", token.GetNextToken(), ")");
    exp=evaluateText(token.GetNextToken(), getItemVars(commandInfo));
    defaultStr=evaluateText(token.GetNextToken(), getItemVars(commandInfo));
    // The trailing text is always unescaped, while the main text is unescaped only when the fourth
    // token evaluates to 1.
    defaultStr=CUtil.unescapeControlChars(defaultStr);

    if (CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(commandInfo))) == 1)
      canEscape=true;
    else
      canEscape=false;

    // compute the file number
    fileNumber=CUtil.StringToInt(evaluateSimple(fileNumberExp, getItemVars(commandInfo)));

    if (fileNumber<1 || fileNumber>10)
    {
      // Invalid file number
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -510, "Invalid File Number!", "1.399", commandInfo.sourceLine);
      return;
    }

    // convert to zero-based index
    fileNumber--;

    if (CDadosCarregados.openFiles[fileNumber] == null)
    {
      // file is not open
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -511, "The file is not open!", "1.400", commandInfo.sourceLine);
      return;
    }

    if (canEscape)
      exp=CUtil.unescapeControlChars(exp);

    // append the defaultStr to the exp
    exp+=defaultStr;

    // Format 1 passes the text through swapStringBytes and writes each character as two bytes,
    // high byte first. Format 2 uses writeBytes, which keeps only the low 8 bits of each
    // character. Format 3 writes the bytes from toUtf8Bytes.
    if (CDadosCarregados.fileStates[fileNumber] == 1)
    {
      // unicode
      try
      {
        CDadosCarregados.openFiles[fileNumber].writeChars(CUtil.swapStringBytes(exp));
      }
      catch (Exception z)
      {
        // A failed write leaves the file open in its slot, so the script can still close it.
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -508,"Error writing to file!\r\n" + z.getMessage(), "1.401", commandInfo.sourceLine);
        return;
      }
    }
    else if (CDadosCarregados.fileStates[fileNumber] == 2)
    {
      // ANSI
      try
      {
        CDadosCarregados.openFiles[fileNumber].writeBytes(exp);
      }
      catch (Exception z)
      {
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -508,"Error writing to file!\r\n"+z.getMessage(), "1.402", commandInfo.sourceLine);
        return;
      }
    }
    else if (CDadosCarregados.fileStates[fileNumber] == 3)
    {
      // UTF-8
      try
      {
        byte[] bytes;

        bytes=CUtil.toUtf8Bytes(exp);

        CDadosCarregados.openFiles[fileNumber].write(bytes);
      }
      catch (Exception z)
      {
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -508,"Error writing to file!\r\n"+z.getMessage(), "1.1971", commandInfo.sourceLine);
        return;
      }
    }

    CDadosCarregados.setResultOk(getItemErrorState(commandInfo));
  }


  // command to CLOSE FILE
  void closeFile(ScriptCommand commandInfo)
  {
    // The whole item name is the FILE(n) token; closing needs no other parameter.
    String fileNumberExp;     // expression to compute the current file index
    int fileNumber;           // 1-based

    fileNumberExp=CUtil.extractBetween("FILE(", getItemName(commandInfo), ")");

    // compute the file number
    fileNumber=CUtil.StringToInt(evaluateSimple(fileNumberExp, getItemVars(commandInfo)));

    if (fileNumber<1 || fileNumber>10)
    {
      // Invalid file number <index>
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -510, "Invalid File Number!", "1.403", commandInfo.sourceLine);
      return;
    }

    // convert to zero-based index
    fileNumber--;

    if (CDadosCarregados.openFiles[fileNumber] == null)
    {
      // file is not open
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -511, "The file is not open!", "1.404", commandInfo.sourceLine);
      return;
    }

    try
    {
      // If close fails, the slot is still cleared so the number can be reused. The saved path
      // stays, and no change is reported.
      CDadosCarregados.openFiles[fileNumber].close();
    }
    catch (IOException z)
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -504,"Error closing file!\r\n"+z.getMessage(), "1.405", commandInfo.sourceLine);
      CDadosCarregados.openFiles[fileNumber]=null;
      return;
    }
    CDadosCarregados.openFiles[fileNumber]=null;

    // notifyFileChanged reads the saved path, so it must run before the path is cleared below.
    CUtil.notifyFileChanged(this.form,CDadosCarregados.portNames[fileNumber]);

    // clear the saved path
    CDadosCarregados.portNames[fileNumber]="";

    CDadosCarregados.setResultOk(getItemErrorState(commandInfo));
  }


  // command to DELETE FILE
  void deleteFile(ScriptCommand commandInfo)
  {
    // Deletes the file or directory at the evaluated path, with backslashes turned into slashes.
    String path;
    boolean b;

    path=evaluateText(getItemName(commandInfo), getItemVars(commandInfo));

    path=path.replace('\\','/');

    File f;

    f=new File(path);

    // File.delete removes a directory only when it is empty. Directory deletion never calls
    // notifyFileChanged, and a missing path fails as "Error deleting file!".
    if (f.isDirectory())
    {
      b=f.delete();
      if (b==false)
      {
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -516, "Error deleting directory!", "1.406", commandInfo.sourceLine);
        return;
      }
    }
    else
    {
      b=f.delete();
      if (b==false)
      {
        CDadosCarregados.setResult(getItemErrorState(commandInfo), -516, "Error deleting file!", "1.407", commandInfo.sourceLine);
        return;
      }

      CUtil.notifyFileChanged(this.form,path);
    }

    CDadosCarregados.setResultOk(getItemErrorState(commandInfo));
  }


  // command to RENAME FILE
  void renameFile(ScriptCommand commandInfo)
  {
    CMyToken token;
    String pathBefore;
    String pathAfter;
    boolean error;

    token=new CMyToken(getItemName(commandInfo), tokenSeparator);

    pathBefore=evaluateText(token.GetNextToken(), getItemVars(commandInfo));
    pathAfter=evaluateText(token.GetNextToken(), getItemVars(commandInfo));

    pathBefore=pathBefore.replace('\\','/');
    pathAfter=pathAfter.replace('\\','/');

    File f;

    f=new File(pathBefore);

    // renameTo returns true on success, so error holds true when the rename worked. On false, -514
    // is reported with no notifications.
    error=f.renameTo(new File(pathAfter));

    if (error==false)
    {
      CDadosCarregados.setResult(getItemErrorState(commandInfo), -514, "Error renaming file!", "1.408", commandInfo.sourceLine);
      return;
    }

    // Both the old path and the new path are reported as changed, since one has gone and the other
    // has appeared.
    CUtil.notifyFileChanged(this.form,pathBefore);

    CUtil.notifyFileChanged(this.form,pathAfter);


    CDadosCarregados.setResultOk(getItemErrorState(commandInfo));
  }

}
