package com.milerel.kclientlibv40;
import android.graphics.pdf.PdfDocument;

public class PdfFormRenderer {
	PdfDocument.PageInfo pageInfo;
	PdfDocument.Page page;
	CMyFormDlg formDialog = null;
	
	ServerConnection writer = null;
	PdfDocument pdfDocument = null;
	String pendingText = "";
	
	boolean printing;
	boolean debugMode;

	// Replaces every occurrence of search with replacement in the raw output buffer.
	void replaceInBuffer(String search, String replacement) {
		if (search.equals("")) {
			return;
		}
		byte[] searchBytes = CUtil.stringToBytes(search);
		int searchLength = search.length();
		byte[] replaceBytes = CUtil.stringToBytes(replacement);
		int replaceLength = replacement.length();
		int delta = replaceLength - searchLength;
		if (delta > 0) {
			ensureCapacity(delta);
		}
		int pos = CUtil.indexOfBytes(buffer, byteCount, searchBytes, searchLength);
		while (pos >= 0) {
			byte[] tmp = new byte[bufferSize];
			if (pos > 0) {
				System.arraycopy(buffer, 0, tmp, 0, pos);
			}
			System.arraycopy(replaceBytes, 0, tmp, pos, replaceLength);
			if (byteCount - pos - searchLength > 0) {
				System.arraycopy(buffer, pos + searchLength, tmp, pos + replaceLength, byteCount - pos - searchLength);
			}
			buffer = tmp;
			byteCount += delta;
			if (delta > 0) {
				ensureCapacity(delta);
			}
			pos = CUtil.indexOfBytes(buffer, byteCount, searchBytes, searchLength);
		}
	}

	TextFileReader charSource;

	boolean capturing;
	boolean inHeader;
	boolean suppressed;
	double pageWidth;

	String groupSeparator;
	String decimalSeparator;
	String timeFormat;
	String dateFormat;
	String[] lines;
	int lineIndex;

	String text;

	double scale2;
	String adText;

	int[][] bitmapRows;

	String label2;

	boolean hasPt;
	boolean done;

	StringBuilder lineBuffer;
	String currentText;
	String fontFamily;

	int[] rowStates;
	double[] blockHeights;
	int[] blockFlags;
	String[] listValues;
	boolean[] listActive;
	String[] placeholderValues;
	boolean[] placeholderActive;
	ArgEntry[] blocks;
	int lineCount;

	int bufferSize;
	int byteCount;
	byte[] buffer;

	String scaleToText(String value) {
		double raw = CUtil.StringToDouble(value);
		return CUtil.DoubleToString(raw * scale2, 12, 3);
	}

	boolean parseFormTags(String fileName) {
		TextFileReader reader = new TextFileReader(500);
		reader.keyEnabled = debugMode;
		if (reader.keyEnabled) {
			reader.keyString = "xpto";
		}
		boolean bomOk = reader.openWithBom(fileName);
		if (!bomOk) {
			appendLog(697, CDadosCarregados.buildMessage(0, fileName, 1, ""));
			return false;
		}
		charSource = reader;
		capturing = false;
		inHeader = false;
		suppressed = false;
		pageWidth = 0.0;
		currentText = "";
		fontFamily = "";
		StringHolder tagName = new StringHolder("");
		StringHolder attrName = new StringHolder("");
		String[] attrs = new String[60];
		IntHolder attrCount = new IntHolder(0);
		while (parseTag(tagName, attrs, attrCount, attrName)) {
			if (tagName.value.equalsIgnoreCase("EF")) {
				break;
			}
			if (tagName.value.equalsIgnoreCase("FC")) {
				if (attrCount.value != 1) {
					appendLog(787, CDadosCarregados.buildMessage(5, "FC", -1, ""));
					reader.close2();
					return false;
				}
				if (CUtil.StringToInt(attrs[0]) != 0) {
					printing = true;
				}
			}
			if (tagName.value.equalsIgnoreCase("PT")) {
				hasPt = true;
			}
			if (tagName.value.equalsIgnoreCase("PF")) {
				if (attrCount.value != 1) {
					appendLog(698, CDadosCarregados.buildMessage(5, "PF", -1, ""));
					reader.close2();
					return false;
				}
				suppressed = true;
				lineBuffer = new StringBuilder();
				pageWidth = CUtil.StringToDouble(attrs[0]);
			}
			if (tagName.value.equalsIgnoreCase("/PF")) {
				if (attrCount.value != 0) {
					appendLog(699, CDadosCarregados.buildMessage(5, "/PF", -1, ""));
					reader.close2();
					return false;
				}
				suppressed = false;
				fontFamily = lineBuffer.toString();
				lineBuffer = null;
				if (fontFamily.equals("")) {
					break;
				}
				// Strip the trailing closing tag text up to and including its '<'
				while (!fontFamily.endsWith("<")) {
					String current = fontFamily;
					fontFamily = CUtil.leftSubstring(current, current.length() - 1);
				}
				String current = fontFamily;
				fontFamily = CUtil.leftSubstring(current, current.length() - 1);
				break;
			}
		}
		reader.close2();
		return true;
	}

	String fitTextLeft(String text, double width) {
		String result = text;
		double measured = 0.0;
		double desired = width;
		if (width < 0.0) {
			desired = 0.0;
		}
		if (CDadosCarregados.pendingCodeA == -1 || CDadosCarregados.pendingCodeA == -2 || CDadosCarregados.pendingCodeA == -6
				|| CDadosCarregados.pendingCodeA == -22 || CDadosCarregados.pendingCodeA == -9
				|| CDadosCarregados.pendingCodeA == -1) {
			measured = result.length();
		} else if (CDadosCarregados.pendingCodeA == -3) {
			return fitTextRight(result, desired);
		} else if (CDadosCarregados.pendingCodeA == -4) {
			return result;
		} else if (CDadosCarregados.pendingCodeA == -30) {
			return fitTextRight(result, desired);
		}
		if (measured > desired) {
			while (measured > desired) {
				result = CUtil.leftSubstring(result, result.length() - 1);
				if (CDadosCarregados.pendingCodeA == -1 || CDadosCarregados.pendingCodeA == -2 || CDadosCarregados.pendingCodeA == -6
						|| CDadosCarregados.pendingCodeA == -22 || CDadosCarregados.pendingCodeA == -9
						|| CDadosCarregados.pendingCodeA == -1) {
					measured = result.length();
				}
			}
		} else if (measured < desired) {
			while (measured < desired) {
				result = " " + result;
				if (CDadosCarregados.pendingCodeA == -1 || CDadosCarregados.pendingCodeA == -2 || CDadosCarregados.pendingCodeA == -6
						|| CDadosCarregados.pendingCodeA == -22 || CDadosCarregados.pendingCodeA == -9
						|| CDadosCarregados.pendingCodeA == -1) {
					measured = result.length();
				}
			}
			if (CDadosCarregados.pendingCodeA != -1 && CDadosCarregados.pendingCodeA != -2 && CDadosCarregados.pendingCodeA != -6
					&& CDadosCarregados.pendingCodeA != -22 && CDadosCarregados.pendingCodeA != -9
					&& CDadosCarregados.pendingCodeA != -1) {
				String current = result;
				result = CUtil.rightSubstring(current, current.length() - 1);
			}
		}
		return result;
	}

	String fitTextRight(String text, double width) {
		String result = text;
		double measured = 0.0;
		double desired = width;
		if (width < 0.0) {
			desired = 0.0;
		}
		if (CDadosCarregados.pendingCodeA == -1 || CDadosCarregados.pendingCodeA == -2 || CDadosCarregados.pendingCodeA == -6
				|| CDadosCarregados.pendingCodeA == -22 || CDadosCarregados.pendingCodeA == -9
				|| CDadosCarregados.pendingCodeA == -1) {
			measured = result.length();
		} else if (CDadosCarregados.pendingCodeA == -3) {
			measured = measureTextHeight(result);
		} else if (CDadosCarregados.pendingCodeA == -4) {
			return result;
		} else if (CDadosCarregados.pendingCodeA == -30) {
			measured = measureWidth2(result);
		}
		if (measured > desired) {
			while (measured > desired) {
				result = CUtil.leftSubstring(result, result.length() - 1);
				if (CDadosCarregados.pendingCodeA == -1 || CDadosCarregados.pendingCodeA == -2 || CDadosCarregados.pendingCodeA == -6
						|| CDadosCarregados.pendingCodeA == -22 || CDadosCarregados.pendingCodeA == -9
						|| CDadosCarregados.pendingCodeA == -1) {
					measured = result.length();
				} else if (CDadosCarregados.pendingCodeA == -3) {
					measured = measureTextHeight(result);
				} else if (CDadosCarregados.pendingCodeA == -30) {
					measured = measureWidth2(result);
				}
			}
			return result;
		} else if (measured < desired && (CDadosCarregados.pendingCodeA == -1 || CDadosCarregados.pendingCodeA == -2)) {
			while (measured < desired) {
				result = result + " ";
				measured = result.length();
			}
			return result;
		}
		return result;
	}

	String fitTextCenter(String text, double width) {
		String result = text;
		double measured = 0.0;
		double desired = width;
		if (width < 0.0) {
			desired = 0.0;
		}
		if (CDadosCarregados.pendingCodeA == -1 || CDadosCarregados.pendingCodeA == -2 || CDadosCarregados.pendingCodeA == -6
				|| CDadosCarregados.pendingCodeA == -22 || CDadosCarregados.pendingCodeA == -9
				|| CDadosCarregados.pendingCodeA == -1) {
			measured = result.length();
		} else if (CDadosCarregados.pendingCodeA == -3) {
			return fitTextRight(result, desired);
		} else if (CDadosCarregados.pendingCodeA == -4) {
			return result;
		} else if (CDadosCarregados.pendingCodeA == -30) {
			return fitTextRight(result, desired);
		}
		if (measured > desired) {
			while (measured > desired) {
				result = CUtil.leftSubstring(result, result.length() - 1);
				if (CDadosCarregados.pendingCodeA == -1 || CDadosCarregados.pendingCodeA == -2 || CDadosCarregados.pendingCodeA == -6
						|| CDadosCarregados.pendingCodeA == -22 || CDadosCarregados.pendingCodeA == -9
						|| CDadosCarregados.pendingCodeA == -1) {
					measured = result.length();
				}
			}
		} else if (measured < desired) {
			while (measured < desired) {
				result = " " + result + " ";
				if (CDadosCarregados.pendingCodeA == -1 || CDadosCarregados.pendingCodeA == -2 || CDadosCarregados.pendingCodeA == -6
						|| CDadosCarregados.pendingCodeA == -22 || CDadosCarregados.pendingCodeA == -9
						|| CDadosCarregados.pendingCodeA == -1) {
					measured = result.length();
				}
			}
			if (measured > desired) {
				String current = result;
				result = CUtil.leftSubstring(current, current.length() - 1);
				measured = !(CDadosCarregados.pendingCodeA == -1 || CDadosCarregados.pendingCodeA == -2 || CDadosCarregados.pendingCodeA == -6
						|| CDadosCarregados.pendingCodeA == -22 || CDadosCarregados.pendingCodeA == -9
						|| CDadosCarregados.pendingCodeA == -1) ? measured : result.length();
				if (measured > desired) {
					result = CUtil.substringFrom(result, 1);
				}
			}
		}
		return result;
	}

	String normalizeNewlines(String text) {
		return text.replace("\r\n", "\r").replace('\n', '\r');
	}

	// Takes the next line of at most maxLength characters from input, breaking at CR or spaces.
	String wrapLine(StringHolder input, int maxLength) {
		if (input.value.equals("")) {
			return "";
		}
		String line = "";
		int pos = input.value.indexOf(13);
		if (pos >= 0 && CUtil.leftSubstring(input.value, pos).length() <= maxLength) {
			line = CUtil.leftSubstring(input.value, pos);
			String current = input.value;
			input.value = CUtil.substringFrom(current, pos + 1);
			return line;
		}
		pos = input.value.indexOf(32);
		if (pos < 0) {
			line = CUtil.leftSubstring(input.value, maxLength);
			input.value = "";
			return line;
		}
		line = CUtil.leftSubstring(input.value, pos);
		String rest = input.value;
		input.value = CUtil.substringFrom(rest, pos + 1);
		if (line.length() > maxLength) {
			return CUtil.leftSubstring(line, maxLength);
		}
		while (true) {
			pos = input.value.indexOf(32);
			String candidate = ((pos < 0) ? line + " " + input.value : line + " " + CUtil.leftSubstring(input.value, pos));
			double candidateLength = candidate.length();
			if (candidateLength > maxLength) {
				return line;
			}
			if (pos < 0) {
				line = line + " " + input.value;
				input.value = "";
				return line;
			}
			line = line + " " + CUtil.leftSubstring(input.value, pos);
			String current2 = input.value;
			input.value = CUtil.substringFrom(current2, pos + 1);
		}
	}

	String applyCharMap(String input) {
		String result = input;
		for (int i = 0; i < lineIndex; i++) {
			result = result.replace((char) bitmapRows[0][i], (char) bitmapRows[1][i]);
		}
		return result;
	}

	boolean hasAnyValueA() {
		for (int i = 0; i < lineCount; i++) {
			if (listActive[i]) {
				return true;
			}
		}
		return false;
	}

	boolean hasAnyValueB() {
		for (int i = 0; i < lineCount; i++) {
			if (placeholderActive[i]) {
				return true;
			}
		}
		return false;
	}

	// Evaluates a +, -, *, / expression strictly left to right, without operator precedence.
	String evaluateExpression(ArgEntry context, String expression) {
		double lastValue = 0.0;
		double result = 0.0;
		int pos = 0;
		String op = "";
		boolean first = true;
		while (pos != -1) {
			String operand;
			String operator;
			if (pos == 0) {
				pos = -1;
			}
			int start = pos + 1;
			int nextPlus = expression.indexOf(43, start);
			int nextMinus = expression.indexOf(45, start);
			int nextStar = expression.indexOf(42, start);
			int nextSlash = expression.indexOf(47, start);
			if (nextPlus == -1) {
				nextPlus = 100000;
			}
			if (nextMinus == -1) {
				nextMinus = 100000;
			}
			if (nextStar == -1) {
				nextStar = 100000;
			}
			if (nextSlash == -1) {
				nextSlash = 100000;
			}
			if (nextPlus < nextMinus && nextPlus < nextStar && nextPlus < nextSlash) {
				operator = "+";
				pos = nextPlus;
			} else if (nextMinus < nextStar && nextMinus < nextSlash) {
				operator = "-";
				pos = nextMinus;
			} else if (nextStar < nextSlash) {
				operator = "*";
				pos = nextStar;
			} else {
				pos = nextSlash;
				operator = "/";
			}
			if (pos == 100000) {
				pos = -1;
			}
			operand = pos != -1 ? CUtil.midSubstring(expression, start, pos - start) : CUtil.midSubstring(expression, start, expression.length());
			double operandValue;
			if (first) {
				first = false;
				op = operator;
				if (CUtil.leftSubstring(operand, 4).equalsIgnoreCase("[RC]")) {
					operandValue = context.width;
				} else if (operand.startsWith("[")) {
					String inner = CUtil.leftSubstring(operand, operand.length() - 1);
					String token = CUtil.rightSubstring(inner, inner.length() - 1);
					if (CUtil.leftSubstring(token, 2).equalsIgnoreCase("MM")) {
						int index = CUtil.StringToInt(CUtil.substringFrom(token, 2));
						operandValue = index >= 0 && index < 100 ? CUtil.StringToDouble(lines[index]) : 1.0;
					} else if (CUtil.leftSubstring(token, 3).equalsIgnoreCase("<MM")) {
						int index = CUtil.StringToInt(CUtil.extractBetween("<MM", token, ">", false));
						operandValue = index >= 0 && index < 100 ? CUtil.StringToDouble(lines[index]) : 1.0;
					} else if (CUtil.leftSubstring(token, 5).equalsIgnoreCase("<RVAR")) {
						int index = CUtil.leftSubstring(token, 6).equalsIgnoreCase("<RVAR(")
								? CUtil.StringToInt(CUtil.extractBetween("<RVAR(", token, ")>", false))
								: CUtil.StringToInt(CUtil.extractBetween("<RVAR", token, ">", false));
						operandValue = index >= 0 && index < 100 ? CUtil.StringToDouble(lines[index]) : 1.0;
					} else {
						operandValue = CUtil.StringToDouble(token);
					}
				} else {
					String formatSpec = "";
					if (operand.indexOf(46) > 0) {
						formatSpec = CUtil.fieldAtChar(operand, 1, '.');
						operand = CUtil.fieldAtChar(operand, 0, '.');
					}
					String cell = context != null
							? CUtil.getCell(context, CUtil.StringToInt(operand))
							: (CUtil.StringToInt(operand) >= 0 && CUtil.StringToInt(operand) <= 9 ? lines[CUtil.StringToInt(operand)] : "1");
					if (!formatSpec.equals("")) {
						cell = CUtil.fieldAtChar(cell, CUtil.StringToInt(formatSpec), '\u0007');
					}
					operandValue = CUtil.StringToDouble(cell);
				}
				result = operandValue;
				lastValue = result;
				continue;
			}
			if (CUtil.leftSubstring(operand, 4).equalsIgnoreCase("[RC]")) {
				operandValue = context.width;
			} else if (operand.startsWith("[")) {
				String inner = CUtil.leftSubstring(operand, operand.length() - 1);
				String token = CUtil.rightSubstring(inner, inner.length() - 1);
				if (CUtil.leftSubstring(token, 2).equalsIgnoreCase("MM")) {
					int index = CUtil.StringToInt(CUtil.substringFrom(token, 2));
					operandValue = index >= 0 && index < 100 ? CUtil.StringToDouble(lines[index]) : 1.0;
				} else if (CUtil.leftSubstring(token, 3).equalsIgnoreCase("<MM")) {
					int index = CUtil.StringToInt(CUtil.extractBetween("<MM", token, ">", false));
					operandValue = index >= 0 && index < 100 ? CUtil.StringToDouble(lines[index]) : 1.0;
				} else if (CUtil.leftSubstring(token, 5).equalsIgnoreCase("<RVAR")) {
					int index = CUtil.leftSubstring(token, 6).equalsIgnoreCase("<RVAR(")
							? CUtil.StringToInt(CUtil.extractBetween("<RVAR(", token, ")>", false))
							: CUtil.StringToInt(CUtil.extractBetween("<RVAR", token, ">", false));
					operandValue = index >= 0 && index < 100 ? CUtil.StringToDouble(lines[index]) : 1.0;
				} else {
					operandValue = CUtil.StringToDouble(token);
				}
			} else {
				String formatSpec = "";
				if (operand.indexOf(46) > 0) {
					formatSpec = CUtil.fieldAtChar(operand, 1, '.');
					operand = CUtil.fieldAtChar(operand, 0, '.');
				}
				String cell = context != null
						? CUtil.getCell(context, CUtil.StringToInt(operand))
						: (CUtil.StringToInt(operand) >= 0 && CUtil.StringToInt(operand) <= 9 ? lines[CUtil.StringToInt(operand)] : "1");
				if (!formatSpec.equals("")) {
					cell = CUtil.fieldAtChar(cell, CUtil.StringToInt(formatSpec), '\u0007');
				}
				operandValue = CUtil.StringToDouble(cell);
			}
			if (op.equals("+")) {
				result += operandValue;
			} else if (op.equals("-")) {
				result -= operandValue;
			} else if (op.equals("*")) {
				result *= operandValue;
			} else if (op.equals("/")) {
				result /= operandValue;
			} else {
				result = lastValue;
			}
			op = operator;
			lastValue = result;
		}
		return CUtil.DoubleToString(lastValue, 12, 5);
	}

	String formatValueRef(String rowSpec, String column, String mode, String formatSpec) {
		String baseColumn;
		String kind;
		String value;
		String subField;

		baseColumn = column;
		kind = CUtil.leftSubstring(column, 1);
		if (kind.equalsIgnoreCase("D") || kind.equalsIgnoreCase("H") || kind.equalsIgnoreCase("M") || kind.equalsIgnoreCase("Y") || kind.equalsIgnoreCase("A")) {
			baseColumn = CUtil.substringFrom(column, 1);
		}
		int rowIndex = CUtil.StringToInt(rowSpec);
		if (mode.equalsIgnoreCase("C")) {
			subField = "";
		} else if (baseColumn.indexOf(46) > 0) {
			subField = CUtil.fieldAtChar(baseColumn, 1, '.');
			baseColumn = CUtil.fieldAtChar(baseColumn, 0, '.');
		} else {
			subField = "";
		}
		int colIndex = CUtil.StringToInt(baseColumn);
		if (rowIndex == 0) {
			value = (colIndex >= 0 && colIndex < 100) ? lines[colIndex] : "";
		} else {
			rowIndex--;
			int idx = ensureCapacity2(rowIndex);
			value = mode.equalsIgnoreCase("C") ? evaluateExpression(blocks[idx], baseColumn) : CUtil.getCell(blocks[idx], colIndex);
		}
		if (!subField.equals("")) {
			value = CUtil.fieldAtChar(value, CUtil.StringToInt(subField), '\u0007');
		}
		int digits = CUtil.StringToInt(formatSpec);
		if (digits >= 0) {
			value = CUtil.DoubleToString(CUtil.roundToDecimals(CUtil.StringToDouble(value), digits), 12, digits);
			value = padDecimals(value, digits);
			value = value.replace(".", decimalSeparator);
			value = addThousandsSeparators(value);
		}
		if (kind.equalsIgnoreCase("D")) {
			if (!value.equals("")) {
				value = CUtil.formatDateByPattern(value, dateFormat);
			}
		} else if (kind.equalsIgnoreCase("H")) {
			if (!value.equals("")) {
				value = CUtil.formatDateTimeByPattern(value, timeFormat);
			}
		} else if (kind.equalsIgnoreCase("M")) {
			value = CUtil.leftSubstring(value, 4) + "-" + CUtil.midSubstring(value, 4, 2);
		} else if (kind.equalsIgnoreCase("Y")) {
			value = CUtil.leftSubstring(value, 4);
		} else if (kind.equalsIgnoreCase("A")) {
			value = CUtil.midSubstring(value, 0, 1) + CUtil.midSubstring(value, 10, 1) + CUtil.midSubstring(value, 20, 1) + CUtil.midSubstring(value, 30, 1);
		}
		return value;
	}

	String addThousandsSeparators(String input) {
		if (groupSeparator.equals("")) {
			return input;
		}
		int pos = input.indexOf(decimalSeparator);
		String left;
		String right;
		if (pos < 0) {
			left = input;
			right = "";
		} else {
			left = CUtil.leftSubstring(input, pos);
			right = CUtil.substringFrom(input, pos);
		}
		String grouped = "";
		while (!left.equals("")) {
			if (left.length() > 3) {
				grouped = groupSeparator + CUtil.rightSubstring(left, 3) + grouped;
				left = CUtil.leftSubstring(left, left.length() - 3);
			} else {
				grouped = left + grouped;
				left = "";
			}
		}
		if (CUtil.leftSubstring(grouped, groupSeparator.length() + 1).equals("-" + groupSeparator)) {
			grouped = grouped.replace("-" + groupSeparator, "-");
		}
		return grouped + right;
	}

	String padDecimals(String input, int digits) {
		if (digits == 0) {
			return input;
		}
		String result = input;
		int pos = result.indexOf(46);
		if (pos < 0) {
			result = result + ".";
		} else {
			digits -= result.length() - pos - 1;
		}
		for (int i = 0; i < digits; i++) {
			result = result + "0";
		}
		return result;
	}

	// Grows the per-row arrays so that index (capped at 99) is valid; returns the capped index.
	int ensureCapacity2(int index) {
		if (index < 0) {
			return 0;
		}
		int target = index > 99 ? 99 : index;
		if (target >= lineCount) {
			ArgEntry[] newBlocks = new ArgEntry[target + 1];
			int[] newFlags = new int[target + 1];
			double[] newHeights = new double[target + 1];
			boolean[] newActive = new boolean[target + 1];
			String[] newValues = new String[target + 1];
			int[] newStates = new int[target + 1];
			boolean[] newPlaceholders = new boolean[target + 1];
			String[] newPlaceholderValues = new String[target + 1];
			for (int i = 0; i < lineCount; i++) {
				newBlocks[i] = new ArgEntry();
				newBlocks[i].width = blocks[i].width;
				newBlocks[i].height = blocks[i].height;
				newBlocks[i].scale = blocks[i].scale;
				newBlocks[i].payload = blocks[i].payload;
				newBlocks[i].visible = blocks[i].visible;
				newBlocks[i].enabled = blocks[i].enabled;
				newFlags[i] = blockFlags[i];
				newHeights[i] = blockHeights[i];
				newActive[i] = listActive[i];
				newValues[i] = listValues[i];
				newStates[i] = rowStates[i];
				newPlaceholders[i] = placeholderActive[i];
				newPlaceholderValues[i] = placeholderValues[i];
			}
			for (int i = lineCount; i < newBlocks.length; i++) {
				newBlocks[i] = new ArgEntry();
				newBlocks[i].payload = null;
				newFlags[i] = -1;
				newHeights[i] = 0.0;
				newActive[i] = false;
				newValues[i] = "";
				newStates[i] = -1;
				newPlaceholders[i] = false;
				newPlaceholderValues[i] = "";
			}
			blocks = newBlocks;
			blockFlags = newFlags;
			blockHeights = newHeights;
			listActive = newActive;
			listValues = newValues;
			rowStates = newStates;
			placeholderActive = newPlaceholders;
			placeholderValues = newPlaceholderValues;
			lineCount = newBlocks.length;
			System.gc();
			return target;
		}
		return target;
	}
}
