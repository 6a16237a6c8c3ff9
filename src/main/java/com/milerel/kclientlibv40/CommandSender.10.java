package com.milerel.kclientlibv40;

import android.os.Handler;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommandSender {
    Handler m_handler;
    boolean m_busy=false;
    CMyFormDlg m_form;
    ExpressionEvaluator m_helper;

    // Separator between the arguments of a script item
    static final String tokenSeparator=CDadosCarregados.startMarker;

    /**
     * Recursive method which imports the contents of an XML document into a database table.
     * Child rows may run the import of another script item, which either writes its own rows
     * or appends its columns and values to the current row.
     *
     * @param scripts              list of script items
     * @param index                index of the item to run
     * @param numberOfScripts      the highest valid index within the list of script items
     * @param documentPathElements current element at each nesting level
     * @param level                nesting level, 0 for the outermost import
     * @param useAuthQuery         true to quote table and column names
     * @param concatenatedFields   receives the column list when no destination table is given, or null
     * @param concatenatedValues   receives the value list when no destination table is given, or null
     * @return true for success, or false for an error; the error is stored in the item's error state
     */
    boolean importXmlToTable(ScriptCommand []scripts,int index,int numberOfScripts,org.w3c.dom.Element []documentPathElements,int level,boolean useAuthQuery,StringHolder concatenatedFields,StringHolder concatenatedValues)
    {
      // Read the item's arguments
      CMyToken zToken=new CMyToken(getItemArguments(scripts[index]),CommandSender.tokenSeparator);
      int nSourceType=CUtil.StringToInt(evaluateSimple(zToken.GetNextToken(),getItemVars(scripts[index]))); // 1=file, otherwise XML data
      String zSourceData=evaluateText(zToken.GetNextToken(),getItemVars(scripts[index]));  // File name, or XML data
      String zDestination=CUtil.extractBetween("TBL(",zToken.GetNextToken(),")"); // Destination table, empty when only concatenating
      boolean bCaseSensitive=(CUtil.StringToInt(evaluateSimple(zToken.GetNextToken(),getItemVars(scripts[index])))==1); // 1=case sensitive, default=not
      String zParentPath=zToken.GetNextToken(); // Path to the parent element
      String zPath=evaluateText(zToken.GetNextToken(),getItemVars(scripts[index]));  // Path of the elements to import
      String zColumns=zToken.GetNextToken();  // Attribute columns: name, type, value kind, destination, precision and format
      String zDecimalSymbol=CUtil.unescapeControlChars(evaluateText(zToken.GetNextToken(),getItemVars(scripts[index]))); // Decimal separator
      boolean bErrorAbort=(CUtil.StringToInt(evaluateSimple(zToken.GetNextToken(),getItemVars(scripts[index])))==1);  // 1=abort on error, 0=continue on error and collect all error messages into result text
      boolean bTrim=(CUtil.StringToInt(evaluateSimple(zToken.GetNextToken(),getItemVars(scripts[index])))==1);  // 1=trim text data, 0=no
      boolean bReplace=(CUtil.StringToInt(evaluateSimple(zToken.GetNextToken(),getItemVars(scripts[index])))==1); // 0=insert 1=insert or replace
      String zAttributes=zToken.GetNextToken();
      String zDefaults=zToken.GetNextToken();

      if(level>=10)
      {
        CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1,"Too many sublevels in export structure!\r\n","1.1498",scripts[index].name);
        return(false);
      }

      // Obtain XML source
      String zDocumentData=null;
      if(level>0)
        zDocumentData=CUtil.getElementText(documentPathElements[level]);
      else
      {
        if(nSourceType==1) // File
        {
          String zFileName=CUtil.resolvePath(zSourceData);
          int nSize=(int)CUtil.getFileSize(zFileName);  // Byte length of the file

          int nEncoding=2;  // ANSI
          if(CUtil.isUtf16File(zFileName))
            nEncoding=1;    // UTF16
          else if(CUtil.isUtf8File(zFileName))
            nEncoding=3;    // UTF8

          if(nEncoding==1) // UTF16
          {
            int nLength=(nSize/2-1);  // Without byte-order marker
            char []zBuffer=new char[nLength];
            if(nLength>0)
            {
              try
              {
                RandomAccessFile rFile=new RandomAccessFile(zFileName,"r");
                rFile.skipBytes(2); // Skip byte-order marker
                for(int xLoop=0;xLoop<nLength;xLoop++)
                {
                  char z=rFile.readChar();
                  zBuffer[xLoop]=(char)CUtil.swapByteOrder(z);
                }
                rFile.close();
              }
              catch(Exception e)
              {
                // error reading file
                CDadosCarregados.setResult(getItemErrorState(scripts[index]),-507,"Error reading source file!\r\n"+e.getMessage(),"1.1500",scripts[index].name);
                return(false);
              }
              zDocumentData=String.valueOf(zBuffer);
            }
            else
              zDocumentData="";
          }
          else if(nEncoding==3) // UTF8
          {
            int nLength=(nSize-3);  // Without byte-order marker
            byte []zBuffer=new byte[nLength];
            try
            {
              RandomAccessFile rFile=new RandomAccessFile(zFileName,"r");
              rFile.skipBytes(3);             // Skip byte-order marker
              rFile.read(zBuffer,0,nLength);
              rFile.close();
            }
            catch(Exception e)
            {
              // error reading file
              CDadosCarregados.setResult(getItemErrorState(scripts[index]),-507,"Error reading source file!\r\n"+e.getMessage(),"1.1980",scripts[index].name);
              return(false);
            }
            zDocumentData=CUtil.decodeUtf8(zBuffer);
          }
          else // ANSI
          {
            byte []zBuffer=new byte[nSize];
            try
            {
              FileInputStream rFile=new FileInputStream(zFileName);
              rFile.read(zBuffer,0,nSize);
              rFile.close();
            }
            catch(Exception e)
            {
              // error reading file
              CDadosCarregados.setResult(getItemErrorState(scripts[index]),-507,"Error reading source file!\r\n"+e.getMessage(),"1.1501",scripts[index].name);
              return(false);
            }
            zDocumentData=CUtil.decodeAnsi(zBuffer,nSize);
          }
        }
        else    // Data has been passed by memory variable
          zDocumentData=evaluateText(zSourceData,getItemVars(scripts[index]));
      }

      // Create database connection
      DatabaseConnection database=new DatabaseConnection();
      if(!database.open(getItemPrefix(scripts[index]),"",zDestination,true))
      {
        CDadosCarregados.setResult(getItemErrorState(scripts[index]),database.errorCode,database.errorMessage,"1.1502",scripts[index].name);
        return(false);
      }

      if(!zDestination.equals(""))
      {
        if(database.local && level==0)
        {
          if(!database.beginTransaction("K_INTERNAL_XMLImportToTable"))
          {
            CDadosCarregados.setResult(getItemErrorState(scripts[index]),-105,"Error begining transaction!\r\n"+database.errorMessage,"1.1507",scripts[index].name);
            database.close();
            return(false);
          }
        }

        useAuthQuery=database.useAuthQuery; // Quote names as the connection requires
      }

      zDocumentData=CUtil.prepareXml(zDocumentData);

      // Compile XML document
      StringHolder zError=new StringHolder("");
      Document document=CUtil.parseXml(zDocumentData,zError);
      if(document==null)
      {
        CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1001,zError.value,"1.1508",scripts[index].name);
        if(database.local && level==0)
          database.commitTransaction("K_INTERNAL_XMLImportToTable");
        database.close();
        return(false);
      }

      // Obtain root element
      Element root=document.getDocumentElement();
      if(root==null)
      {
        CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1002,"Error loading root element from XML structure!","1.1509",scripts[index].name);
        if(database.local && level==0)
          database.commitTransaction("K_INTERNAL_XMLImportToTable");
        database.close();
        return(false);
      }

      String zRecordSeparator=String.valueOf('\u0004');
      String zColumnSeparator=String.valueOf('\u0005');
      String zAttributeSeparator=String.valueOf('\u0007');

      // Descend to the parent element
      if(!zParentPath.equals(""))
      {
        CMyToken zNodes2=new CMyToken(zParentPath,zRecordSeparator);
        while(zNodes2.HasTokens())
        {
          String zTemp2=evaluateText(zNodes2.GetNextToken(),getItemVars(scripts[index]));

          if(!zTemp2.equals(""))
          {
            root=CUtil.findChildElement(root,0,zTemp2,bCaseSensitive,false);
            if(root==null)
            {
              CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1003,"Parent element \""+zTemp2+"\"not found!","1.1510",scripts[index].name);
              if(database.local && level==0)
                database.commitTransaction("K_INTERNAL_XMLImportToTable");
              database.close();
              return(false);
            }
          }
        }
      }

      // Count fields
      int m_nFields=CUtil.countOccurrences(zColumns,zRecordSeparator)+1;

      // Allocate fields
      String []m_zFieldNames=new String[m_nFields];
      int []m_nFieldTypes=new int[m_nFields];
      int []m_nFieldSources=new int[m_nFields];
      String []m_zFieldDestinations=new String[m_nFields];
      int []m_nFieldPrecision=new int[m_nFields];
      String []m_zFieldFormat=new String[m_nFields];

      // Parse fields
      CMyToken zTokens=new CMyToken(zColumns,zRecordSeparator);
      int nColumns=0;
      for(;;)
      {
        if(zTokens.HasTokens())
        {
          String zLine=zTokens.GetNextToken();
          if(zLine.equals(""))
            continue;
          CMyToken zTemp=new CMyToken(zLine,zColumnSeparator);

          m_zFieldNames[nColumns]=evaluateText(zTemp.GetNextToken(),getItemVars(scripts[index]));
          m_nFieldTypes[nColumns]=CUtil.StringToInt(zTemp.GetNextToken());
          m_nFieldSources[nColumns]=CUtil.StringToInt(zTemp.GetNextToken());
          m_zFieldDestinations[nColumns]=zTemp.GetNextToken();
          m_nFieldPrecision[nColumns]=CUtil.StringToInt(evaluateSimple(zTemp.GetNextToken(),getItemVars(scripts[index])));
          m_zFieldFormat[nColumns]=evaluateText(zTemp.GetNextToken(),getItemVars(scripts[index]));

          nColumns++;
          continue;
        }
        break;
      }

      // Count children
      int m_nChildren=CUtil.countOccurrences(zAttributes,zRecordSeparator)+1;

      // Allocate children
      int []m_nChildSources=new int[m_nChildren];
      String []m_zChildPaths=new String[m_nChildren];
      int []m_nChildAttributes=new int[m_nChildren];
      int []m_nChildTypes=new int[m_nChildren];
      int []m_nChildRoles=new int[m_nChildren];
      String []m_zChildClabel=new String[m_nChildren];
      int []m_nChildPrecision=new int[m_nChildren];
      String []m_zChildFormat=new String[m_nChildren];

      // Parse children
      zTokens=new CMyToken(zAttributes,zRecordSeparator);
      int nChildren=0;
      for(;;)
      {
        if(zTokens.HasTokens())
        {
          String zLine=zTokens.GetNextToken();
          if(zLine.equals(""))
            continue;
          CMyToken zTemp=new CMyToken(zLine,zColumnSeparator);

          m_nChildSources[nChildren]=CUtil.StringToInt(zTemp.GetNextToken());
          m_zChildPaths[nChildren]=evaluateText(zTemp.GetNextToken(),getItemVars(scripts[index]));
          m_nChildAttributes[nChildren]=CUtil.StringToInt(evaluateSimple(zTemp.GetNextToken(),getItemVars(scripts[index])));
          m_nChildTypes[nChildren]=CUtil.StringToInt(zTemp.GetNextToken());
          m_nChildRoles[nChildren]=CUtil.StringToInt(zTemp.GetNextToken());
          m_zChildClabel[nChildren]=zTemp.GetNextToken();
          m_nChildPrecision[nChildren]=CUtil.StringToInt(evaluateSimple(zTemp.GetNextToken(),getItemVars(scripts[index])));
          m_zChildFormat[nChildren]=evaluateText(zTemp.GetNextToken(),getItemVars(scripts[index]));

          if(m_nChildAttributes[nChildren]>0)
            m_nChildAttributes[nChildren]--;

          nChildren++;
          continue;
        }
        break;
      }

      // Count defaults
      int m_nDefaults=CUtil.countOccurrences(zDefaults,zRecordSeparator)+1;

      // Allocate defaults
      int []m_nDefaultSources=new int[m_nDefaults];
      int []m_nDefaultLevels=new int[m_nDefaults];
      String []m_zDefaultPaths=new String[m_nDefaults];
      int []m_nDefaultAttributes=new int[m_nDefaults];
      int []m_nDefaultTypes=new int[m_nDefaults];
      int []m_nDefaultRoles=new int[m_nDefaults];
      String []m_zDefaultClabel=new String[m_nDefaults];
      int []m_nDefaultPrecision=new int[m_nDefaults];
      String []m_zDefaultFormat=new String[m_nDefaults];

      // Parse defaults
      zTokens=new CMyToken(zDefaults,zRecordSeparator);
      int nDefaults=0;
      for(;;)
      {
        if(zTokens.HasTokens())
        {
          String zLine=zTokens.GetNextToken();
          if(zLine.equals(""))
            continue;
          CMyToken zTemp=new CMyToken(zLine,zColumnSeparator);

          m_nDefaultSources[nDefaults]=CUtil.StringToInt(zTemp.GetNextToken());
          m_nDefaultLevels[nDefaults]=CUtil.StringToInt(zTemp.GetNextToken())-1;  // Parse 1-based table index as 0-based
          m_zDefaultPaths[nDefaults]=zTemp.GetNextToken();
          m_nDefaultAttributes[nDefaults]=CUtil.StringToInt(evaluateSimple(zTemp.GetNextToken(),getItemVars(scripts[index])));
          m_nDefaultTypes[nDefaults]=CUtil.StringToInt(zTemp.GetNextToken());
          m_nDefaultRoles[nDefaults]=CUtil.StringToInt(zTemp.GetNextToken());
          m_zDefaultClabel[nDefaults]=zTemp.GetNextToken();
          m_nDefaultPrecision[nDefaults]=CUtil.StringToInt(evaluateSimple(zTemp.GetNextToken(),getItemVars(scripts[index])));
          m_zDefaultFormat[nDefaults]=evaluateText(zTemp.GetNextToken(),getItemVars(scripts[index]));

          if(m_nDefaultAttributes[nDefaults]>0)
            m_nDefaultAttributes[nDefaults]--;

          nDefaults++;
          continue;
        }
        break;
      }

      // Declare variables for execution
      int nErrorResult=0;
      String zErrorString="";
      String zSql2="";

      // Iterate elements
      IntHolder nDepth=new IntHolder(0);
      IntHolder nSegments=new IntHolder(0);
      String zExpression2="";
      int xLoop=0;
      Element start=(zPath.equals("")?root:CUtil.findElementByPath(root,0,zPath,bCaseSensitive,false,nDepth,nSegments));
      String zValue2="",zColumn2="";
      String zColumnList2="",zValueList2="";
      for(;start!=null;)
      {
        documentPathElements[level]=start;

        // If no destination has been specified (concatenating fields and values) then skip creating SQL
        if(!zDestination.equals(""))
        {
          // Start constructing SQL statement
          if(database.local && database.connectionType!=CDadosCarregados.DatabaseType.SQLITE)
          {
            if(useAuthQuery)
            {
              if(bReplace)
                zColumnList2="Insert Or Replace Into "+database.schemaPrefix+"\""+zDestination+"\"(M_SYN,";
              else
                zColumnList2="Insert Into "+database.schemaPrefix+"\""+zDestination+"\"(M_SYN,";
            }
            else
            {
              if(bReplace)
                zColumnList2="Insert Or Replace Into "+database.schemaPrefix+zDestination+"(M_SYN,";
              else
                zColumnList2="Insert Into "+database.schemaPrefix+zDestination+"(M_SYN,";
            }

            zValueList2="Values('N',";
          }
          else
          {
            if(useAuthQuery)
            {
              if(database.local && bReplace)
                zColumnList2="Insert Or Replace Into "+database.schemaPrefix+"\""+zDestination+"\"(";
              else
                zColumnList2="Insert Into "+database.schemaPrefix+"\""+zDestination+"\"(";
            }
            else
            {
              if(database.local && bReplace)
                zColumnList2="Insert Or Replace Into "+database.schemaPrefix+zDestination+"(";
              else
                zColumnList2="Insert Into "+database.schemaPrefix+zDestination+"(";
            }

            zValueList2="Values(";
          }
        }
        else
        {
          zColumnList2="";
          zValueList2="";
        }

        // Read table fields
        for(int xLoop2=0;xLoop2<nColumns;xLoop2++)
        {
          if(m_zFieldNames[xLoop2].equals(""))
          {
            zValue2="";
            continue;
          }

          // Skip empty column destination
          zColumn2=CUtil.extractBetween("COL(",m_zFieldDestinations[xLoop2],")");
          if(zColumn2.equals(""))
          {
            zValue2="";
            continue;
          }

          Attr attr=CUtil.getAttribute(start,m_zFieldNames[xLoop2]);
          String zFieldData=(attr!=null)?CUtil.getAttributeValue(attr):"";

          if(m_nFieldTypes[xLoop2]==1)  // Text
          {
            if(bTrim)
              zFieldData=CUtil.trimSpaces(zFieldData);

            if(m_nFieldPrecision[xLoop2]>0)
              zFieldData=CUtil.leftSubstring(zFieldData,m_nFieldPrecision[xLoop2]);  // Limit text length
          }
          else if(m_nFieldTypes[xLoop2]==2)  // Number
          {
            if(zFieldData.equals(""))
              zFieldData="0";
            else if(!zDecimalSymbol.equals(""))
              zFieldData=zFieldData.replace(zDecimalSymbol,".");
          }
          else if(m_nFieldTypes[xLoop2]==3)  // Date
          {
            if(!m_zFieldFormat[xLoop2].equals(""))
              zFieldData=CUtil.parseDateByPattern(zFieldData,m_zFieldFormat[xLoop2]);
            if(m_nFieldPrecision[xLoop2]>0)
              zFieldData=CUtil.leftSubstring(zFieldData,m_nFieldPrecision[xLoop2]);
          }
          else if(m_nFieldTypes[xLoop2]==4)  // Time
          {
            if(!m_zFieldFormat[xLoop2].equals(""))
              zFieldData=CUtil.parseTimeByPattern(zFieldData,m_zFieldFormat[xLoop2]);
            if(m_nFieldPrecision[xLoop2]>0)
              zFieldData=CUtil.leftSubstring(zFieldData,m_nFieldPrecision[xLoop2]);
          }
          else if(m_nFieldTypes[xLoop2]==5)  // Date/Time
          {
            if(!m_zFieldFormat[xLoop2].equals(""))
              zFieldData=CUtil.parseDateTimeByPattern(zFieldData,m_zFieldFormat[xLoop2]);
            if(m_nFieldPrecision[xLoop2]>0)
              zFieldData=CUtil.leftSubstring(zFieldData,m_nFieldPrecision[xLoop2]);
          }

          // Quote data
          zValue2=zFieldData.replace("'","''");

          // Append value to column and value list
          if(useAuthQuery)
            zColumnList2=zColumnList2+"\""+zColumn2+"\",";
          else
            zColumnList2=zColumnList2+zColumn2+",";

          if(m_nFieldSources[xLoop2]==2||m_nFieldSources[xLoop2]==3) // Unquoted value
            zValueList2=zValueList2+numericLiteral(zValue2)+",";
          else    // Text
            zValueList2=zValueList2+"'"+zValue2+"',";
        }

        // Read child elements
        Element childNode=null;
        for(int xLoop2=0;xLoop2<nChildren;xLoop2++)
        {
          if(m_nChildSources[xLoop2]==1) // Element text
          {
            childNode=CUtil.findChildElement(start,m_nChildAttributes[xLoop2],m_zChildPaths[xLoop2],bCaseSensitive,false);
            if(childNode==null)
              zValue2="";
            else
            {
              zColumn2=CUtil.extractBetween("COL(",m_zChildClabel[xLoop2],")");
              if(zColumn2.equals(""))
                zValue2="";
              else
                zValue2=CUtil.getElementText(childNode);
            }
          }
          else if(m_nChildSources[xLoop2]==2)   // Attribute of the last child element
          {
            if(childNode==null)
              zValue2="";
            else
            {
              zColumn2=CUtil.extractBetween("COL(",m_zChildClabel[xLoop2],")");
              if(zColumn2.equals(""))
                zValue2="";
              else
              {
                Attr attr=CUtil.getAttribute(childNode,m_zChildPaths[xLoop2]);
                zValue2=(attr!=null)?CUtil.getAttributeValue(attr):"";
              }
            }
          }
          else if(m_nChildSources[xLoop2]==3)   // Row imported by another item
          {
            if(m_zChildPaths[xLoop2].equals(""))
              childNode=start;
            else
              childNode=CUtil.findChildElement(start,m_nChildAttributes[xLoop2],m_zChildPaths[xLoop2],bCaseSensitive,false);
            if(childNode!=null)
            {
              int nChildLevel=level+1;
              documentPathElements[nChildLevel]=childNode;

              int nAction=CUtil.StringToInt(m_zChildClabel[xLoop2])-1;
              if(nAction<0||nAction>numberOfScripts)
              {
                CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1,"Error parsing action!\r\nAction index "+zValue2+" out of bounds."+zErrorString,"1.1511",scripts[index].name);
                if(database.local && level==0)  // Don't execute recursive transactions
                  database.commitTransaction("K_INTERNAL_XMLImportToTable");
                database.close();
                return(false);
              }

              if(!importXmlToTable(scripts,nAction,numberOfScripts,documentPathElements,nChildLevel,useAuthQuery,null,null))
              {
                if(database.local && level==0) // Don't execute recursive transactions
                  database.commitTransaction("K_INTERNAL_XMLImportToTable");
                database.close();
                return(false);
              }
            }
          }
          else if(m_nChildSources[xLoop2]==4)   // Row concatenation
          {
            childNode=CUtil.findChildElement(start,m_nChildAttributes[xLoop2],m_zChildPaths[xLoop2],bCaseSensitive,false);
            if(childNode!=null)
            {
              int nChildLevel=level+1;
              documentPathElements[nChildLevel]=childNode;

              int nAction=CUtil.StringToInt(m_zChildClabel[xLoop2])-1;
              if(nAction<0||nAction>numberOfScripts)
              {
                CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1,"Error parsing action!\r\nAction index "+zValue2+" out of bounds."+zErrorString,"1.1516",scripts[index].name);
                if(database.local && level==0)
                  database.commitTransaction("K_INTERNAL_XMLImportToTable");
                database.close();
                return(false);
              }

              StringHolder sFields=new StringHolder(zColumnList2);
              StringHolder sValues=new StringHolder(zValueList2);
              if(!importXmlToTable(scripts,nAction,numberOfScripts,documentPathElements,nChildLevel,useAuthQuery,sFields,sValues))
              {
                if(database.local && level==0)
                  database.commitTransaction("K_INTERNAL_XMLImportToTable");
                database.close();
                return(false);
              }

              zColumnList2=sFields.value;
              zValueList2=sValues.value;
            }
          }
          else if(m_nChildSources[xLoop2]==5)   // Text of the current element
          {
            zColumn2=CUtil.extractBetween("COL(",m_zChildClabel[xLoop2],")");
            if(start!=null)
              zValue2=CUtil.getElementText(start);
            else
              zValue2="";
          }

          if((m_nChildSources[xLoop2]==1||m_nChildSources[xLoop2]==2||m_nChildSources[xLoop2]==5)&&!zColumn2.equals(""))
          {
            // Format data
            if(m_nChildTypes[xLoop2]==1)  // Text
            {
              if(bTrim)
                zValue2=CUtil.trimSpaces(zValue2);

              if(m_nChildPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nChildPrecision[xLoop2]);  // Limit text length
            }
            else if(m_nChildTypes[xLoop2]==2)   // Number
            {
              if(zValue2.equals(""))
                zValue2="0";
              else if(!zDecimalSymbol.equals(""))
                zValue2=zValue2.replace(zDecimalSymbol,".");
            }
            else if(m_nChildTypes[xLoop2]==3)  // Date
            {
              if(!m_zChildFormat[xLoop2].equals(""))
                zValue2=CUtil.parseDateByPattern(zValue2,m_zChildFormat[xLoop2]);
              if(m_nChildPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nChildPrecision[xLoop2]);
            }
            else if(m_nChildTypes[xLoop2]==4)  // Time
            {
              if(!m_zChildFormat[xLoop2].equals(""))
                zValue2=CUtil.parseTimeByPattern(zValue2,m_zChildFormat[xLoop2]);
              if(m_nChildPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nChildPrecision[xLoop2]);
            }
            else if(m_nChildTypes[xLoop2]==5)  // Date/Time
            {
              if(!m_zChildFormat[xLoop2].equals(""))
                zValue2=CUtil.parseDateTimeByPattern(zValue2,m_zChildFormat[xLoop2]);
              if(m_nChildPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nChildPrecision[xLoop2]);
            }

            // Quote data
            zValue2=zValue2.replace("'","''");

            // Append value to column and value list
            if(useAuthQuery)
              zColumnList2=zColumnList2+"\""+zColumn2+"\",";
            else
              zColumnList2=zColumnList2+zColumn2+",";

            if(m_nChildRoles[xLoop2]==2||m_nChildRoles[xLoop2]==3)
              zValueList2=zValueList2+numericLiteral(zValue2)+",";
            else
              zValueList2=zValueList2+"'"+zValue2+"',";
          }
        }

        // Read defaults
        for(int xLoop2=0;xLoop2<nDefaults;xLoop2++)
        {
          // Obtain expression data
          if(m_nDefaultSources[xLoop2]==1)  // Expression
          {
            if(m_nDefaultTypes[xLoop2]==2)
              zValue2=evaluateSimple(m_zDefaultPaths[xLoop2],getItemVars(scripts[index]));
            else
              zValue2=evaluateText(m_zDefaultPaths[xLoop2],getItemVars(scripts[index]));
          }
          else if(m_nDefaultSources[xLoop2]==2)  // Element path
          {
            if(m_nDefaultLevels[xLoop2]<0||m_nDefaultLevels[xLoop2]>level)
            {
              CDadosCarregados.setResult(getItemErrorState(scripts[index]),-1,"Error parsing default element!\r\nTable index "+CUtil.intToString(m_nDefaultLevels[xLoop2])+" out of bounds."+zErrorString,"1.1517",scripts[index].name);
              if(database.local && level==0)
                database.commitTransaction("K_INTERNAL_XMLImportToTable");
              database.close();
              return(false);
            }

            // Walk the path from the element of the referenced level
            Element defaultNode=documentPathElements[m_nDefaultLevels[xLoop2]];
            int nRepeat=m_nDefaultAttributes[xLoop2];
            CMyToken zToken2=new CMyToken(m_zDefaultPaths[xLoop2],zAttributeSeparator);
            while(zToken2.HasTokens())
            {
              String z=zToken2.GetNextToken();

              // Path part with periods: follow each dotted name
              if(z.indexOf('.')>=0)
              {
                DelimitedTokenizer zToken3=new DelimitedTokenizer(z);
                zToken3.setDelimiter(".");
                zToken3.blockStart="\"";
                zToken3.blockEnd="\"";

                String zTemp3=evaluateText(zToken3.nextToken(),getItemVars(scripts[index]));
                while(!zTemp3.equals(""))
                {
                  defaultNode=CUtil.findChildElement(defaultNode,nRepeat,zTemp3,bCaseSensitive,false);
                  if(defaultNode==null)
                    break;

                  zTemp3=evaluateText(zToken3.nextToken(),getItemVars(scripts[index]));
                }

                if(defaultNode==null)
                  break;
              }
              else
              {
                String zTemp3=evaluateText(z,getItemVars(scripts[index]));
                if(!zTemp3.equals(""))
                {
                  defaultNode=CUtil.findChildElement(defaultNode,nRepeat,zTemp3,bCaseSensitive,false);
                  if(defaultNode==null)
                    break;
                }
              }

              nRepeat=0;
            }

            // If element found with specified name, get text node
            if(defaultNode!=null)
              zValue2=CUtil.getElementText(defaultNode);
            else
              zValue2="";
          }

          // Output value to column and value list
          zColumn2=CUtil.extractBetween("COL(",m_zDefaultClabel[xLoop2],")");
          if(!zColumn2.equals(""))
          {
            // Format data
            if(m_nDefaultTypes[xLoop2]==1)  // Text
            {
              if(bTrim)
                zValue2=CUtil.trimSpaces(zValue2);

              if(m_nDefaultPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nDefaultPrecision[xLoop2]);  // Limit text length
            }
            else if(m_nDefaultTypes[xLoop2]==2)   // Number
            {
              if(zValue2.equals(""))
                zValue2="0";
              else if(!zDecimalSymbol.equals(""))
                zValue2=zValue2.replace(zDecimalSymbol,".");
            }
            else if(m_nDefaultTypes[xLoop2]==3)  // Date
            {
              if(!m_zDefaultFormat[xLoop2].equals(""))
                zValue2=CUtil.parseDateByPattern(zValue2,m_zDefaultFormat[xLoop2]);
              if(m_nDefaultPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nDefaultPrecision[xLoop2]);
            }
            else if(m_nDefaultTypes[xLoop2]==4)  // Time
            {
              if(!m_zDefaultFormat[xLoop2].equals(""))
                zValue2=CUtil.parseTimeByPattern(zValue2,m_zDefaultFormat[xLoop2]);
              if(m_nDefaultPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nDefaultPrecision[xLoop2]);
            }
            else if(m_nDefaultTypes[xLoop2]==5)  // Date/Time
            {
              if(!m_zDefaultFormat[xLoop2].equals(""))
                zValue2=CUtil.parseDateTimeByPattern(zValue2,m_zDefaultFormat[xLoop2]);
              if(m_nDefaultPrecision[xLoop2]>0)
                zValue2=CUtil.leftSubstring(zValue2,m_nDefaultPrecision[xLoop2]);
            }

            // Quote data
            zValue2=zValue2.replace("'","''");

            // Append value to column and value list
            if(useAuthQuery)
              zColumnList2=zColumnList2+"\""+zColumn2+"\",";
            else
              zColumnList2=zColumnList2+zColumn2+",";

            if(m_nDefaultRoles[xLoop2]==2||m_nDefaultRoles[xLoop2]==3)  // Unquoted value
              zValueList2=zValueList2+(m_nDefaultSources[xLoop2]==1?zValue2:numericLiteral(zValue2))+",";
            else
              zValueList2=zValueList2+"'"+zValue2+"',";
          }
        }

        if(!zDestination.equals(""))
        {
          // Complete SQL statement
          zSql2=CUtil.leftSubstring(zColumnList2,zColumnList2.length()-1)+") "+CUtil.leftSubstring(zValueList2,zValueList2.length()-1)+")";

          // Execute insert statement
          if(!database.execute(zSql2))
          {
            if(bErrorAbort)
            {
              CDadosCarregados.setResult(getItemErrorState(scripts[index]),database.errorCode,"Error inserting record into database!\r\n"+database.errorMessage+"\r\n"+zSql2,"1.1518",scripts[index].name);
              if(database.local && level==0)
                database.commitTransaction("K_INTERNAL_XMLImportToTable");
              database.close();
              return(false);
            }

            // Collect the error and continue
            nErrorResult=database.errorCode;
            zErrorString=zErrorString+"Error inserting record into database!\r\n"+database.errorMessage+"\r\n"+zSql2+"\r\n\r\n";
            zExpression2="1.1519";
          }
        }
        else
        {
          // Append value lists for the calling import
          if(concatenatedFields!=null)
            concatenatedFields.value+=zColumnList2;
          if(concatenatedValues!=null)
            concatenatedValues.value+=zValueList2;
        }

        xLoop++;

        if(zPath.equals("")) // If requesting root element then do not iterate
          break;

        start=CUtil.findElementByPath(root,xLoop,zPath,bCaseSensitive,false,nDepth,nSegments);
      }

      // Commit database transaction
      if(database.local && level==0 && !database.commitTransaction("K_INTERNAL_XMLImportToTable"))
      {
        CDadosCarregados.setResult(getItemErrorState(scripts[index]),-106,"Error commiting transaction!\r\n"+database.errorMessage+"\r\n"+zSql2,"1.1522",scripts[index].name);
        database.close();
        return(false);
      }

      database.close();

      if(nErrorResult==0)
      {
        CDadosCarregados.clearResult(getItemErrorState(scripts[index]));
        return(true);
      }

      CDadosCarregados.setResult(getItemErrorState(scripts[index]),nErrorResult,zErrorString,zExpression2,scripts[index].name);
      return(false);
    }

    /**
     * Returns a value read from the document as an unquoted number when it is a numeric literal,
     * otherwise as a quoted text literal. The value must already have its single quotes doubled.
     */
    private static String numericLiteral(String zValue)
    {
      if(zValue.matches("\\s*[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?\\s*"))
        return(zValue);
      return("'"+zValue+"'");
    }
}
