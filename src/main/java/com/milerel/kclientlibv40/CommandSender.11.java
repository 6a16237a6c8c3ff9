package com.milerel.kclientlibv40;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CommandSender
{
	boolean busy=false;

	static final String tokenSeparator=CDadosCarregados.startMarker;

	CMyFormDlg form;
	Handler handler;
	ExpressionEvaluator helper;

	void startExport(ScriptCommand command)
	{
		int partCount=CUtil.countChar(getItemName(command),'\u0001')+1;
		ScriptCommand[] parts=new ScriptCommand[partCount];
		int x=0;

		CMyToken tok=new CMyToken(getItemName(command),String.valueOf('\u0001'));

		while (tok.HasTokens())
		{
			parts[x]=new ScriptCommand();
			
			parts[x].code=getItemCode(command);
			parts[x].name=tok.GetNextToken();
			parts[x].vars=getItemVars(command);
			
			x++;
		}

		ArgEntry[] args=new ArgEntry[10];

		for (x=0;x<10;x++)
		{
			args[x]=new ArgEntry();
			args[x].payload=null;
		}

		exportLevel(parts,0,partCount-1,args,0,null);
	}

	boolean exportLevel(ScriptCommand[] commands,int startPos,int maxPos,ArgEntry[] arguments,int level,StringHolder staticOutput)
	{
		String data1,data2,data3;
		int intdata1;
		CMyToken tok;
		String exportString="";

		tok=new CMyToken(getItemName(commands[startPos]),tokenSeparator);

		int outputType=CUtil.StringToInt(helper.evaluateTyped(tok.GetNextToken(),getItemVars(commands[startPos]),1,2,arguments,level,null,0));
		int oldsc=CUtil.StringToInt(helper.evaluateTyped(tok.GetNextToken(),getItemVars(commands[startPos]),1,2,arguments,level,null,0));
		String filePath=tok.GetNextToken();
		String sqlQuery=helper.evaluateString(tok.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level,null,0);
		String dbPrefixCode=CUtil.extractBetween("DBPRF(",tok.GetNextToken(),")");

		String exportHeader=helper.evaluateString(tok.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level,null,0);

		String rootNodeName=helper.evaluateString(tok.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level,null,0);
		
		String attributeList=tok.GetNextToken();

		String exportFooter=helper.evaluateString(tok.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level,null,0);

		String decimalSeparator=helper.evaluateString(tok.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level,null,0);
		
		String nodeSpecList=tok.GetNextToken();	
		
		data1=CUtil.extractBetween("PRJ(",tok.GetNextToken(),")");
		String projectCode;
		if (!data1.equals(""))
		{
			if (data1.equals(CDadosCarregados.serverPort))
				projectCode="";
			else
				projectCode=data1+".";
		}
		else
			projectCode=getItemPrefix(commands[startPos]);
		
		//file encoding: 1 = unicode, 3 = utf-8, anything else latin
		if ((oldsc!=1)&&(oldsc!=3))
			oldsc=2;		

		if (level>=10)
		{
			CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-1,"Too many sublevels in export structure!","1.1496",commands[startPos].code);
			return false;
		}
		
		String queryError="";

		if (!sqlQuery.equals(""))
		{
			queryError=CUtil.executeQueryIntoResult(arguments[level],CUtil.StringToInt(dbPrefixCode),sqlQuery,projectCode);

			if (!queryError.equals(""))
			{
				CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-1,"Error executing sql query!\r\n"+queryError,"1.1495",commands[startPos].code);
				return false;
			}
			CUtil.moveFirst(arguments[level]);
		}
		
		//ok we have a valid entry in arguments with a query result set (or we didn't need one)
		//now we create a new xml document that we will use throughout the export

		DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
		DocumentBuilder builder=null;

		try
		{
			builder=factory.newDocumentBuilder();
		}
		catch (ParserConfigurationException exPce)
		{
			CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-1001,"Error creating XML document!\r\n"+exPce.getMessage(),"1.1745",commands[startPos].code);
			return false;
		}

		Document doc=builder.newDocument();

		try
		{
			Element rootNode=null;

			if (!rootNodeName.equals(""))
				rootNode=doc.createElement(rootNodeName);

			//record and field separators of the attribute and node lists
			String recordSeparator=String.valueOf('\u0004');
			String fieldSeparator=String.valueOf('\u0005');
			tok=new CMyToken(attributeList,recordSeparator);

			//attributes of the root node, as name/value pairs
			while (tok.HasTokens())
			{
				data3=tok.GetNextToken();
				
				if (!data3.equals(""))
				{
					CMyToken tok2=new CMyToken(data3,fieldSeparator);

					String attrName=helper.evaluateString(tok2.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level+1,null,0);						
					String attrValue=helper.evaluateString(tok2.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level+1,null,0);

					if (!attrName.equals(""))
						rootNode.setAttribute(attrName,attrValue);
				}
			}

			data1="";
			Element lastNewNode=null;

			//one pass per row of the query result, or a single pass without a query
			while ((!arguments[level].enabled)||(sqlQuery.equals("")))
			{
				tok=new CMyToken(nodeSpecList,recordSeparator);

				String remains="";

				while (tok.HasTokens())
				{
					data2=tok.GetNextToken();
					if (!data2.equals(""))
					{
						CMyToken tok2=new CMyToken(data2,fieldSeparator);

						int nodeType=CUtil.StringToInt(tok2.GetNextToken());
						data2=helper.evaluateString(tok2.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level+1,null,0);						

						int dataType=CUtil.StringToInt(tok2.GetNextToken());
						data3=tok2.GetNextToken();
						intdata1=CUtil.StringToInt(helper.evaluateTyped(tok2.GetNextToken(),getItemVars(commands[startPos]),1,2,arguments,level+1,null,0));		
						String formatMask=helper.evaluateString(tok2.GetNextToken(),getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level+1,null,0);						

						if ((nodeType!=2)&&(lastNewNode!=null))
						{
							remains+=CUtil.replaceElementContent(lastNewNode,exportString);
							exportString="";
							lastNewNode=null;
						}

						if ((nodeType==1)||(nodeType==2))
						{
							if (dataType==2)
								data3=helper.evaluateTyped(data3,getItemVars(commands[startPos]),1,2,arguments,level+1,null,0);
							else
								data3=helper.evaluateString(data3,getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level+1,null,0);						

							if (dataType==3)
							{
								if (!formatMask.equals(""))
									data3=CUtil.formatDateByPattern(data3,formatMask);
							}
							else if (dataType==4)
							{
								if (!formatMask.equals(""))
									data3=CUtil.formatDateTimeByPattern(data3,formatMask);
							}
							else if (dataType==5)
							{
								if (!formatMask.equals(""))
									data3=CUtil.formatDateTimeByPattern(data3,formatMask);
							}

							if (dataType!=2)
							{
								if (intdata1>=0)
									data3=CUtil.leftSubstring(data3,intdata1);
							}
							else if ((dataType==2)&&(!decimalSeparator.equals("")))
								data3=data3.replace(".",decimalSeparator);
						}

						if (nodeType==1)
						{
							lastNewNode=doc.createElement(data2);							
							lastNewNode.appendChild(doc.createTextNode(data3));
						}
						else if (nodeType==2)
							lastNewNode.setAttribute(data2,data3);
						else if (nodeType==3)
						{
							lastNewNode=doc.createElement(data2);														

							int validPos=CUtil.StringToInt(data3)-1; //make it 0 based
							if ((validPos>=0)&&(validPos<=maxPos))
							{
								StringHolder sh=new StringHolder(data3);
								if (!exportLevel(commands,validPos,maxPos,arguments,level+1,sh))
								{
									if (!arguments[level].visible)
										if (arguments[level].payload!=null)
											((DbQuery)arguments[level].payload).freeResults();
			
									arguments[level].payload=null;

									return false;
								}

								//the sub export becomes the content of the new node
								exportString=sh.value;
							}
							else 
							{
								CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-1,"Error parsing action!\r\nAction index "+data3+" out of bounds."+queryError,"1.1497",commands[startPos].code);

								if (arguments[level].payload!=null)
								{
									if (!arguments[level].visible)
										if (arguments[level].payload!=null)
											((DbQuery)arguments[level].payload).freeResults();
			
									arguments[level].payload=null;
								}

								return false;
							}
						}
						else if (nodeType==4)
						{
							lastNewNode=doc.createElement(data2);							
							int validPos=CUtil.StringToInt(data3)-1; //make it 0 based

							if ((validPos>=0)&&(validPos<=maxPos))
							{
								StringHolder sh=new StringHolder(data3);									
								if (!exportLevel(commands,validPos,maxPos,arguments,level,sh))
								{
									if (!arguments[level].visible)
										if (arguments[level].payload!=null)
											((DbQuery)arguments[level].payload).freeResults();

									arguments[level].payload=null;

									return false;
								}
								exportString=sh.value;
							}
							else 
							{
								CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-1,"Error parsing action!\r\nAction index "+data3+" out of bounds."+queryError,"1.1497",commands[startPos].code);

								if (arguments[level].payload!=null)
								{
									if (!arguments[level].visible)
										if (arguments[level].payload!=null)
											((DbQuery)arguments[level].payload).freeResults();
			
									arguments[level].payload=null;
								}

								return false;
							}
						}
					}
				}

				if (lastNewNode!=null)
				{
					remains+=CUtil.replaceElementContent(lastNewNode,exportString);
					exportString="";
					lastNewNode=null;
				}					

				if (rootNodeName.equals(""))
					data1+=remains;
				else 
					data1+=(CUtil.replaceElementContent(rootNode,remains));

				if (sqlQuery.equals(""))
					break;

				CUtil.moveNext(arguments[level]);
			}

			if (!sqlQuery.equals(""))
			{
				if (!arguments[level].visible)
					if (arguments[level].payload!=null)
						((DbQuery)arguments[level].payload).freeResults();

				arguments[level].payload=null;
			}
		}
		catch (Exception exf)
		{
			CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-1001,"Error creating XML document!\r\n"+exf.getMessage(),"1.1745",commands[startPos].code);
			return false;
		}

		String exportData=exportHeader+data1+exportFooter;

		if (staticOutput!=null)
			staticOutput.value=exportData;
		else
		{
			//1 = save to a file, otherwise hand the data to the form target
			if (outputType==1)
			{
				filePath=CUtil.toForwardSlashes(helper.evaluateString(filePath,getItemVars(commands[startPos]),1,1,null,true,false,"",arguments,level,null,0));
				File fileOut;
				FileOutputStream outs;

				try
				{
					fileOut=new File(filePath);
					fileOut.delete();
				}
				catch (Exception exf)
				{
					//ignore errors, file may not exist;
				}
				
				if (oldsc==1)
				{
					RandomAccessFile raf = null;  
					
					try
					{
						raf = new RandomAccessFile(filePath,"rws");
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-503,"Error opening file!\r\n"+exf.getMessage(),"1.1512",commands[startPos].code);
						return false;
					}
					
					try
					{
						raf.writeChar(CUtil.swapBytes16(0xFEFF));
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-508,"Error writing unicode marker in file!\r\n"+exf.getMessage(),"1.1513",commands[startPos].code);
						return false;
					}
					
					try
					{
						raf.writeChars(CUtil.swapCharBytesOfString(exportData));
						raf.close();
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-508,"Error writing to file!\r\n"+exf.getMessage(),"1.1514",commands[startPos].code);
						try
						{
							raf.close();
						}
						catch (Exception exf2) 
						{
							//ignore
						}
						return false;
					}
				}
				else if (oldsc==3)
				{
					RandomAccessFile raf = null;  
					
					try
					{
						raf = new RandomAccessFile(filePath,"rws");
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-503,"Error opening file!\r\n"+exf.getMessage(),"1.1979",commands[startPos].code);
						return false;
					}
					
					try
					{
						raf.write(CUtil.toUtf8Bytes(exportData));
						raf.close();
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-508,"Error writing to file!\r\n"+exf.getMessage(),"1.1978",commands[startPos].code);
						try
						{
							raf.close();
						}
						catch (Exception exf2) 
						{
							//ignore
						}
						return false;
					}
				}
				else
				{
					try
					{
						outs=new FileOutputStream(filePath,false);
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-503,"Error opening file!\r\n"+exf.getMessage(),"1.1744",commands[startPos].code);
						return false;
					}
					
					try
					{
						outs.write(CUtil.toLatin1Bytes(exportData));
						outs.close();
					}
					catch (Exception exf)
					{
						CDadosCarregados.setResult(getItemErrorState(commands[startPos]),-508,"Error writing to file!\r\n"+exf.getMessage(),"1.1515",commands[startPos].code);
						try
						{
							outs.close();
						}
						catch (Exception exf2) 
						{
							//ignore
						}
						return false;
					}
				}
				
				CUtil.scanMediaFile(form,filePath);
			}
			else
				form.SetTarget(filePath,exportData,true,true,getItemVars(commands[startPos]));

			CDadosCarregados.clearResult(getItemErrorState(commands[startPos]));
		}

		return true;
	}

	void setThreadPriority(ScriptCommand command)
	{
		String item;

		item=evaluateSimple(getItemName(command),getItemVars(command));
		int newPriority=(5-(CUtil.StringToInt(item)-4));

		try
		{
			Thread.currentThread().setPriority(newPriority);
		}
		catch (IllegalArgumentException ex)
		{
			CDadosCarregados.setResult(getItemErrorState(command),-1,"Error setting thread priority!\r\n"+ex.getMessage(),"1.1378",command.code);
			return;
		}

		if (!busy)
		{
			try
			{
				Looper.getMainLooper().getThread().setPriority(newPriority);
			}
			catch (IllegalArgumentException ex)
			{
				CDadosCarregados.setResult(getItemErrorState(command),-1,"Error setting main thread priority!\r\n"+ex.getMessage(),"1.1379",command.code);
				return;
			}
		}

		CDadosCarregados.clearResult(getItemErrorState(command));
	}

	void setSetting(ScriptCommand command)
	{
		String name;
		String value;
		int index;
		CMyToken tok;
		String target=getItemName(command);

		tok=new CMyToken(target,tokenSeparator);

		name=evaluateText(tok.GetNextToken(),getItemVars(command));

		value=evaluateText(tok.GetNextToken(),getItemVars(command));

		if (CDadosCarregados.currentSlot>=CDadosCarregados.slotCount)
		{
			if (!value.equals(""))
			{
				CDadosCarregados.slotCount=CDadosCarregados.slotCount*2;
			}
		}

		String[] tmp1=new String[CDadosCarregados.slotCount];
		String[] tmp2=new String[CDadosCarregados.slotCount];

		if (value.equals(""))
		{
			//erase
			int x2=0;

			for (index=0;index<CDadosCarregados.currentSlot;index++)
			{
				if (!CDadosCarregados.fieldNames[index].equals(name))
				{
					tmp1[x2]=CDadosCarregados.fieldNames[index];
					tmp2[x2]=CDadosCarregados.fieldValues[index];
					x2++;
				}
			}

			CDadosCarregados.currentSlot=x2;
		}
		else
		{
			boolean found=false;
			int x2=0;

			for (index=0;index<CDadosCarregados.currentSlot;index++)
			{
				if (CDadosCarregados.fieldNames[index].equals(name))
				{
					tmp1[x2]=name;
					tmp2[x2]=value;
					x2++;
					found=true;
				}
				else
				{
					tmp1[x2]=CDadosCarregados.fieldNames[index];
					tmp2[x2]=CDadosCarregados.fieldValues[index];
					x2++;
				}
			}

			if (!found)
			{
				tmp1[x2]=name;
				tmp2[x2]=value;
				x2++;
			}

			CDadosCarregados.currentSlot=x2;
		}

		CDadosCarregados.fieldNames=tmp1;
		CDadosCarregados.fieldValues=tmp2;
	}

}
