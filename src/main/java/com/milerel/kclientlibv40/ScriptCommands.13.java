package com.milerel.kclientlibv40;
import android.os.Handler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScriptCommands {
	static final String tokenSeparator = CDadosCarregados.startMarker;

	// PRIVATE / PROTECTED MEMBER VARIABLES...
	CMyFormDlg form;
	ExpressionEvaluator helper;
	Handler handler;

	// *************************************************************************************************************************
	// * INSTRUÇÕES PARA DEFINIR VALORES DE CAMPOS A PARTIR DE INFORMAÇÕES XML *
	// *************************************************************************************************************************
	void setTargetFromXml(ScriptCommand cmd) {
		CMyToken token = new CMyToken(getItemName(cmd), tokenSeparator);
		String xml = evaluateText(token.GetNextToken(), getItemVars(cmd));
		boolean withNameSpaces = (CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd))) == 1);
		String fieldName = token.GetNextToken();

		// process xml string...
		StringHolder sHolder = new StringHolder("");
		Document doc = CUtil.parseXmlDocument(xml, sHolder);
		if (doc == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1001, sHolder.value, "1.905", cmd.code);
			return;
		}
		Element elm = doc.getDocumentElement();
		if (elm == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1002, "Error loading root element from XML structure!", "1.906", cmd.code);
			return;
		}
		String result = CUtil.elementTagName(elm, withNameSpaces);

		// finished...
		this.form.SetTarget(fieldName, result, true, true, getItemVars(cmd));
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}
	void setTargetFromElement(ScriptCommand cmd) {
		CMyToken token = new CMyToken(getItemName(cmd), tokenSeparator);
		String xml = evaluateText(token.GetNextToken(), getItemVars(cmd));
		String name = evaluateText(token.GetNextToken(), getItemVars(cmd));
		int index = CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd)));
		boolean withNameSpaces = (CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd))) == 1);
		boolean attributesIncluded = (CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd))) == 1);
		String fieldName = token.GetNextToken();
		// get flag to determine if we should use the text content or all xml content...
		boolean textOnly = (CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd))) == 2);

		// process xml string...
		xml = CUtil.normalizeXml(xml);
		StringHolder sHolder = new StringHolder("");
		Document doc = CUtil.parseXmlDocument(xml, sHolder);
		if (doc == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1001, sHolder.value, "1.907", cmd.code);
			return;
		}
		Element elm = doc.getDocumentElement();
		if (elm == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1002, "Error loading root element from XML structure!", "1.908", cmd.code);
			return;
		}
		elm = CUtil.findChildElement(elm, index - 1, name, withNameSpaces, attributesIncluded);
		if (elm == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1003, "Element not found!", "1.909", cmd.code);
			return;
		}
		// get the output data...
		String result = "";
		if (textOnly) {
			result = CUtil.elementText(elm);
		} else {
			result = CUtil.elementToString(elm);
		}

		// finished...
		this.form.SetTarget(fieldName, result, true, true, getItemVars(cmd));
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}
	void setTargetFromChildren(ScriptCommand cmd) {
		CMyToken token = new CMyToken(getItemName(cmd), tokenSeparator);
		String xml = evaluateText(token.GetNextToken(), getItemVars(cmd));
		boolean withNameSpaces = (CUtil.StringToInt(evaluateSimple(token.GetNextToken(), getItemVars(cmd))) == 1);
		String fieldName = token.GetNextToken();
		String fieldName2 = token.GetNextToken();
		String delimiter = CUtil.unescapeControlChars(evaluateText(token.GetNextToken(), getItemVars(cmd)));
		// use default delimiter if none defined...
		if (delimiter.equals("")) {
			delimiter = "\r";
		}
		// process xml string...
		xml = CUtil.normalizeXml(xml);
		StringHolder sHolder = new StringHolder("");
		Document doc = CUtil.parseXmlDocument(xml, sHolder);
		if (doc == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1001, sHolder.value, "1.910", cmd.code);
			return;
		}
		Element elm = doc.getDocumentElement();
		if (elm == null) {
			CDadosCarregados.setResult(getItemErrorState(cmd), -1002, "Error loading root element from XML structure!", "1.911", cmd.code);
			return;
		}
		String result = "";
		// get the number of elements in the current structure...
		int count = CUtil.childElementCount(elm);
		if (count > 0) {
			final NodeList children = elm.getChildNodes();
			for(int i=0;i<count;i++) {
				// just process elements...
				if (children.item(i).getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				if (result.equals("")) {
					result = CUtil.elementTagName((Element)children.item(i), withNameSpaces);
				} else {
					result += delimiter + CUtil.elementTagName((Element)children.item(i), withNameSpaces);
				}
			}
		}
		// finished...
		this.form.SetTarget(fieldName, result, true, true, getItemVars(cmd));
		this.form.SetTarget(fieldName2, CUtil.intToString(count), true, false, getItemVars(cmd));
		CDadosCarregados.clearResult(getItemErrorState(cmd));
	}

	// PROCESS BATCH COMMAND... *************************************************************************************************************************
	void parseCommandBatch(ScriptCommand i) {
		int cnt,cnt2;
		// determine number of commands to be processed...
		cnt = CUtil.countChar(getItemName(i), '\u0001') + 1;
		ScriptCommand[] cmds = new ScriptCommand[cnt];
		CMyToken token = new CMyToken(getItemName(i), String.valueOf('\u0001'));
		cnt2=0;
		while(token.HasTokens()) {
			cmds[cnt2] = new ScriptCommand();
			cmds[cnt2].code = getItemCode(i);
			cmds[cnt2].name = token.GetNextToken();
			cmds[cnt2].vars = getItemVars(i);
			cnt2++;
		}
		// process commands...
		importXmlToTable(cmds, 0, cnt - 1, new Element[10], 0, false, null, null);
	}
}
