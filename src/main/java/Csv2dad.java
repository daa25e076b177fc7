/*
 * Converts a comma-separated text file into a .dad XML file by sending command strings through
 * DandDConnector, which build a DOM document on the server side. The constructor connects to the
 * first reachable host. readFile then fills the column-major header and body arrays,
 * createInstance turns them into DandD, Data, DataBody and Appendix nodes, and flush fetches the
 * serialized document and writes it to disk. readFile must run before createInstance, because
 * createInstance reads columnCount, header and body. Server-side variable names such as doc,
 * rootNode, dataVectorNode, dataBodyNode and appendixNode are state shared by every
 * command-building method.
 */
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class Csv2dad {
	/**
	 * Hosts come from the comma-separated dadServers system property, or from the built-in list
	 * when it is unset, and setConnection tries them in order.
	 */
	private String[] dadServers = System.getProperty("dadServers", "203.0.113.15,127.0.0.1").split(",");
	private String IPAddressConnected;
	/**
	 * Assigned by setConnection; each get call sends one statement that the server evaluates
	 * against the variables it keeps between calls.
	 */
	private DandDConnector dc;
	/**
	 * Set by readFile: columnCount is the field count of the first line, and rowCount counts data
	 * rows, leaving out the header line when there is one.
	 */
	private int columnCount, rowCount;
	private String[] header;
	/**
	 * Column-major, so body[c][r] is column c of data row r and createInstance can hand each whole
	 * column to createDataVector.
	 */
	private String[][] body;
	/**
	 * Every error path shares this dialog, and each setMessage replaces the previous text, so only
	 * the last message set before setVisible is shown.
	 */
	private ErrDialog err = new ErrDialog();
	/**
	 * The body loop in readFile compares one character at a time, so the separator is used as a
	 * single character.
	 */
	private String separator = ",";
	
	// Constant class field used to differentiate data types
	static int DOUBLE = 2;	
	/**
	 * Type codes returned by isNumeric; createDataVector picks the narrowest one that fits every
	 * non-missing cell of a column.
	 */
	static int NON_NEGATIVE_INTEGER = 0;
	static int INTEGER = 1;
	static int CHARACTER = 3;

	Csv2dad(String filepath) {
		File f = new File(filepath);

		// setConnection returns "" only once a connector reports an open socket; otherwise nothing
		// is read or written.
		if (setConnection(dadServers).equals("")) {
			try {
				System.out.println("read");
				readFile(filepath, true);
				System.out.println("create " + f.getName());
				// The title text is the bare file name, e.g. "sales" for /data/sales.csv, while
				// flush gets the full path, so the output is written as /data/sales.dad.
				createInstance(getFileName(f.getName()));
				System.out.println("flush " + f.getAbsolutePath());
				flush(getFileName(f.getAbsolutePath()));
			} catch (Exception e) {
				e.printStackTrace();
				// Any failure while reading or building the document ends here, and its message is
				// shown in the non-modal error dialog.
				err.setMessage(e.getMessage());
				err.setVisible(true);
			}
		} else {
			System.out.println("1");
		}
	}

	/**
	 * Builds the document tree through the server: Title and BackGround entries, a Relation
	 * listing the column ids, one DataVector per column in DataBody, then the Appendix, all
	 * attached to rootNode and finally to doc.
	 */
	private void createInstance(String fname) throws IOException {
		try {
			String[] datalist = dc.getWithFlag("doc=loadDocument()");
			if (datalist[0].equals("0")) {
				// When the status element is "0", the reply text is reflowed so its first five
				// space-separated tokens each start a new line, e.g. "a b c d e f g" becomes
				// "\na\nb\nc\nd\ne f g".
				StringTokenizer st = new StringTokenizer(datalist[1], " ");
				datalist[1] = "";
				int i = 0;
				while (st.hasMoreTokens()) {
					i++;
					if (i < 6) {
						datalist[1] += "\n" + st.nextToken();
					} else {
						datalist[1] += " " + st.nextToken();
					}
				}
				if (datalist[1].indexOf("java.io.FileNotFoundException") != -1) {
					if (datalist[1].indexOf(".dtd") != -1) {
						err.setMessage("DTD File Not Found.");
						err.setVisible(true);
					} else {
						err.setMessage("File Not Found");
						err.setVisible(true);
					}
				}
				err.setMessage("Unacceptable File");
				err.setVisible(true);
			}
			dc.get("rootNode=doc.createElement(\"DandD\")");

			// Each id pairs an attribute with an appendix Text or Name entry carrying the same id;
			// the random suffix keeps ids such as "Title0.73…" apart.
			String valueNodeId = "Title" + getRandomSuffix();
			// appendixNode is created early so that Title, Name, Range and Code entries from every
			// later step can attach to it; it joins rootNode only at the end.
			dc.get("appendixNode=doc.createElement(\"Appendix\")");
			dc.get("titleNode=doc.createElement(\"Title\")");
			dc.get("titleNode.setAttribute(\"Language\", \"English\")");
			dc.get("titleNode.setAttribute(\"Title\", \"" + valueNodeId + "\")");
			// textNode and textTextNode are rebound by every create call, so each one has to be
			// appended before the next rebinding.
			dc.get("textNode=doc.createElement(\"Text\")");
			dc.get("textNode.setAttribute(\"Id\", \"" + valueNodeId + "\")");
			dc.get("textTextNode=doc.createTextNode(\"" + fname + "\")");
			dc.get("textNode.appendChild(textTextNode)");
			dc.get("appendixNode.appendChild(textNode)");
			dc.get("rootNode.appendChild(titleNode)");

			valueNodeId = "Intro" + getRandomSuffix();
			dc.get("backGroundNode=doc.createElement(\"BackGround\")");
			dc.get("introductionNode=doc.createElement(\"Introduction\")");
			dc.get("introductionNode.setAttribute(\"Id\", \"Introduction\")");
			dc.get("introductionNode.setAttribute(\"Introduction\", \"" + valueNodeId + "\")");
			dc.get("textNode=doc.createElement(\"Text\")");
			dc.get("textNode.setAttribute(\"Id\", \"" + valueNodeId + "\")");
			dc.get("textTextNode=doc.createTextNode(\"Empty!\")");
			dc.get("textNode.appendChild(textTextNode)");
			dc.get("appendixNode.appendChild(textNode)");
			dc.get("backGroundNode.appendChild(introductionNode)");
			dc.get("rootNode.appendChild(backGroundNode)");

			dc.get("dataNode=doc.createElement(\"Data\")");
			dc.get("relationalNode=doc.createElement(\"Relation\")");

			String relationId = "Struct" + getRandomSuffix();
			dc.get("relationalNode.setAttribute(\"Id\", \"" + relationId + "\")");
			String structLN = "SL" + getRandomSuffix();
			String structTO = "Target" + getRandomSuffix();
			dc.get("relationalNode.setAttribute(\"LongName\", \"" + structLN + "\")");
			dc.get("textNode=doc.createElement(\"Name\")");
			dc.get("textNode.setAttribute(\"Id\", \"" + structLN + "\")");
			dc.get("textTextNode=doc.createTextNode(\"" + fname + "\")");
			dc.get("textNode.appendChild(textTextNode)");
			dc.get("appendixNode.appendChild(textNode)");
			dc.get("relationalNode.setAttribute(\"TargetObject\", \"" + structTO + "\")");
			dc.get("textNode=doc.createElement(\"Name\")");
			dc.get("textNode.setAttribute(\"Id\", \"" + structTO + "\")");
			dc.get("textTextNode=doc.createTextNode(\"" + fname + "\")");
			dc.get("textNode.appendChild(textTextNode)");
			dc.get("appendixNode.appendChild(textNode)");

			// Ids are drawn before the loop because the Relation's Columns attribute must list all
			// of them in column order; index i matches header[i] and body[i].
			String[] dvLongNames = new String[columnCount];
			String[] dataVectorIdList = new String[columnCount];
			for (int i = 0; i < columnCount; i++) {
				dataVectorIdList[i] = "DV" + getRandomSuffix();
				dvLongNames[i] = "DVLN" + getRandomSuffix();
			}
			dc.get("relationalNode.setAttribute(\"Columns\", \"" + paste(dataVectorIdList) + "\")");
			dc.get("dataNode.appendChild(relationalNode)");
			dc.get("rootNode.appendChild(dataNode)");

			dc.get("dataBodyNode=doc.createElement(\"DataBody\")");

			for (int i = 0; i < columnCount; i++) {
				dc.get("dataVectorNode=doc.createElement(\"DataVector\")");
				String commandLine = "dataVectorNode.setAttribute(\"Id\", \"" + dataVectorIdList[i] + "\")";
				dc.get(commandLine);

				commandLine = "dataVectorNode.setAttribute(\"LongName\", \"" + dvLongNames[i] + "\")";
				dc.get(commandLine);

				// A header of "Total Sales" gives the ShortName "TotalSales", while the LongName
				// entry below keeps the full, escaped header.
				commandLine = "dataVectorNode.setAttribute(\"ShortName\", \"" + escape(removeSpaces(trim(header[i]))) + "\")";
				dc.get(commandLine);

				// appendixNode for long names..
				dc.get("textNode=doc.createElement(\"Name\")");
				dc.get("textNode.setAttribute(\"Id\", \"" + dvLongNames[i] + "\")");
				dc.get("textTextNode=doc.createTextNode(\"" + escape(header[i]) + "\")");
				dc.get("textNode.appendChild(textTextNode)");
				dc.get("appendixNode.appendChild(textNode)");

				// setMissing, called inside createDataVector, appends any missing-position vector
				// to dataBodyNode before the next line, so it comes ahead of its column's
				// DataVector.
				createDataVector(body[i]);
				dc.get("dataBodyNode.appendChild(dataVectorNode)");
			}
			dc.get("rootNode.appendChild(dataBodyNode)");
			dc.get("rootNode.appendChild(appendixNode)");
			dc.get("doc.appendChild(rootNode)");

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private String getExtension(File f) {
		String ext = "";
		String s = f.getName();
		int i = s.lastIndexOf('.');
		if (i != -1)
			ext = s.substring(i + 1, s.length());
		return ext;
	}

	/**
	 * Cuts at the last dot: "data.csv" becomes "data", and a string without a dot is returned
	 * unchanged.
	 */
	private String getFileName(String s) {
		int i = s.lastIndexOf('.');
		if (i != -1)
			s = s.substring(0, i);
		return s;
	}

	private void flush(String fname) {
		try {
			String data;
			String ent = "<!DOCTYPE DandD SYSTEM \"http://dandd.example/DTD/DandD_3.1.2.dtd\"[]>";
			int flag = 1;

			data = dc.get("flushDocument(doc)");
			
			if (data.charAt(0) == ' '){
			}

			// Replace the first line break with the DOCTYPE declaration
			for (int i = 0; i < data.length(); i++) {
				// The flag limits the replacement to the first '\n'; the declaration takes that
				// newline's place, so the first line runs straight into it.
				if ((flag == 1) && (data.charAt(i) == '\n')) {
					data = data.substring(0, i) + ent + data.substring(i + 1, data.length());
					flag = 0;
				}
			}
			
			
			FileOutputStream outFile = new FileOutputStream(fname + ".dad");
			// Java's UTF-16 charset writes big-endian text with a leading byte-order mark.
			OutputStreamWriter outOSWriter = new OutputStreamWriter(outFile, "UTF-16");
			BufferedWriter outBufWriter = new BufferedWriter(outOSWriter);

			outBufWriter.write(data);
			outBufWriter.newLine();
			outBufWriter.flush();

			outBufWriter.close();
			outFile.close();
			
		} catch (Exception e) {
			System.out.println(e.getMessage());
			System.err.println("Unable to write to file");
			// A write failure ends the JVM with status -1 instead of returning to the constructor.
			System.exit(-1);
		}
	}

	private String getRandomSuffix() {
		// Yields text such as "0.5132…", so ids look like "DV0.5132…".
		return Double.toString(Math.random());
	}

	// Removes all spaces from the string
	private String removeSpaces(String str) {
		String s = "";
		// The appended space ensures the last segment is flushed: "a b c" collects "a", "b" and
		// "c" into "abc". Only ' ' is removed, not tabs.
		String substr = str + " ";
		int from = 0;

		for (int i = 0; i < substr.length(); i++) {
			if (substr.charAt(i) == ' ') {
				s += substr.substring(from, i);
				from = i + 1;
			}
		}
		return s;
	}

	/**
	 * Classifies one column, writes its text and type through the current dataVectorNode, then
	 * records missing positions.
	 */
	private void createDataVector(String[] data) {	
		String missing = "";
		int ncData = 0, mcData = 0, cData = 0, mark = 0;
		int[] numFlag = new int[data.length];
		
		for (int i = 0; i < data.length; i++) {
			// All missing values are treated as zero.
			if (data[i].equals("NA") || data[i].equals("")|| data[i].equals("na")||data[i].equals(".")||data[i].equals("-")) {	
				missing += (i + 1) + " ";
				// The replacement writes through to the body array, and the 1-based row number
				// goes to the missing list.
				data[i] = "0"; 
				numFlag[i] = 0;
			} else {
				int j = isNumeric(data[i]);
				if (j == NON_NEGATIVE_INTEGER) {
					ncData++; 
				} else if (j == INTEGER ) {
					mcData++;
				} else if (j == DOUBLE ) {
					cData++;
				} else {
					mark++;
				}
				numFlag[i] = 1;
			}
		}
		
		// Example: {"3", "-2", "NA"} counts one INTEGER and no DOUBLE or CHARACTER, so the column
		// is Ordinal with text "3 -2 0 " and missing "3 ".
		if ((cData+mark+mcData) == 0){
			setDataVectorNumeric(data,NON_NEGATIVE_INTEGER);
		} else if ((cData+mark) ==0){
			setDataVectorNumeric(data,INTEGER);
		} else if (mark == 0) {
			setDataVectorNumeric(data,DOUBLE);
		} else {
			setDataVectorMark(data,numFlag);
		}
		setMissing(missing);
	}
	
	/**
	 * Adds a DataVector holding the 1-based missing rows and links it via the Missing attribute;
	 * dataVectorNode must still be the current column's node.
	 */
	private void setMissing(String missing){
		if (!missing.equals("")) {
			try {
				String missingId = "Mis" + getRandomSuffix();
				dc.get("dataVectorNode.setAttribute(\"Missing\", \"" + missingId + "\")");
				dc.get("missingVectorNode=doc.createElement(\"DataVector\")");
				dc.get("missingVectorNode.setAttribute(\"Id\", \"" + missingId + "\")");
				dc.get("missingVectorTextNode=doc.createTextNode(\"" + missing + "\")");
				dc.get("missingVectorNode.appendChild(missingVectorTextNode)");
				dc.get("dataBodyNode.appendChild(missingVectorNode)");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}//setMissing
	
	private void setDataVectorNumeric(String[] values, int dType) {
		
		int data_length = values.length;
		String mes_data = "";
		for (int i = 0; i < data_length; i++) {
			// The values need no escaping, since numeric cells hold only digits, signs and dots,
			// and missing cells were set to "0".
			mes_data = mes_data + values[i] + " " ;
		}
		
		try {			
			dc.get("dataVectorTextNode=doc.createTextNode(\""+mes_data+"\")");
			dc.get("dataVectorNode.appendChild(dataVectorTextNode)");
			
			// Cardinal gets Min 0; Ordinal and Measurement get Min -Inf. Every range has Max Inf
			// and is stored in the appendix.
			String rangeId = "R" + getRandomSuffix(); 
			dc.get( "dataVectorNode.setAttribute(\"Range\", \"" + rangeId + "\")");
			dc.get( "rangeNode=doc.createElement(\"Range\")");
			dc.get( "rangeNode.setAttribute(\"Id\", \"" + rangeId + "\")");
			
			if (dType == NON_NEGATIVE_INTEGER){
				dc.get( "dataVectorNode.setAttribute(\"DataType\", \"Cardinal\")");
				dc.get( "rangeNode.setAttribute(\"Max\", \"Inf\")");
				dc.get( "rangeNode.setAttribute(\"Min\", \"0\")");
			}else if (dType == INTEGER){
				dc.get( "dataVectorNode.setAttribute(\"DataType\", \"Ordinal\")");
				dc.get( "rangeNode.setAttribute(\"Max\", \"Inf\")");
				dc.get( "rangeNode.setAttribute(\"Min\", \"-Inf\")");
			}else{
				dc.get( "dataVectorNode.setAttribute(\"DataType\", \"Measurement\")");
				dc.get( "rangeNode.setAttribute(\"Max\", \"Inf\")");
				dc.get( "rangeNode.setAttribute(\"Min\", \"-Inf\")");
			}
			dc.get( "appendixNode.appendChild(rangeNode)");
						
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Codes each non-missing value by the 1-based order of its first appearance and codes missing
	 * cells as 0.
	 */
	private void setDataVectorMark(String[] values, int[] flag) {
		int data_length = values.length;
		String[] uniqueList = new String[data_length];
		int codeCount = 0;
		String code="",codeTitle="";
		
		// Example: {"a", "b", "a", missing} gives code "1 2 1 0 " and uniqueList {"a", "b"};
		// uniqueList never needs more slots than there are values.
		for (int i = 0 ; i  < data_length ; i++){
			if ( flag[i] >0 ){
				int codeidx = matchWithIndex(values[i],uniqueList,codeCount);
				if (codeidx < 0){
					uniqueList[codeCount] = values[i];				
					code += ( codeCount+1) + " ";
					codeCount++;
				}else{
					code += (codeidx+1) + " ";
				}
			}else{
				code += "0 ";
			}
		}
		
		for (int i = 0 ; i  < codeCount ; i++){
			// Each \" reaches the server as an escaped quote inside its string literal, so the
			// Code text reads "a" "b".
			codeTitle += "\\\"" + escape(uniqueList[i]) + "\\\" " ;
		}
		
		try {
			dc.get( "dataVectorNode.setAttribute(\"DataType\", \"Mark\")");
			dc.get("dataVectorTextNode=doc.createTextNode(\"" +  code + "\")");
			dc.get("dataVectorNode.appendChild(dataVectorTextNode)");			
			String codeId = "C" + getRandomSuffix();
			
			dc.get("dataVectorNode.setAttribute(\"Code\", \"" + codeId + "\")");
			dc.get("codeNode=doc.createElement(\"Code\")");
			dc.get("codeNode.setAttribute(\"Id\", \"" + codeId + "\")");
			dc.get("codeTextNode=doc.createTextNode(\"" + codeTitle + "\")");
			dc.get("codeNode.appendChild(codeTextNode)");
			dc.get("appendixNode.appendChild(codeNode)");
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	private void print(String data) {
		System.out.println(data);
	}

	/**
	 * Searches only the first N filled entries of list, so the empty tail of uniqueList is never
	 * compared.
	 */
	private int matchWithIndex(String term, String[] list, int N) {
		for (int i = 0; i < N; i++) {
			if (term.equals(list[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Strips spaces, then one leading and one trailing double quote: ` "x y" ` becomes `x y`.
	 */
	private String  trim(String s) {
		if (s.length() > 0) {
			while (s.startsWith(" "))
				s = s.substring(1, s.length());
			while (s.endsWith(" "))
				s = s.substring(0, s.length()-1);
		}
		if (s.startsWith("\"")) {
			s = s.substring(1,s.length());
		}
		if (s.endsWith("\"")) {
			s = s.substring(0,s.length()-1);
		}
		return s;
	}
	
	// Escapes backslashes and double quotes for a string literal in a server command
	private String escape(String s) {
		// Backslashes are doubled first so that the backslashes added for quotes are not doubled
		// again.
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Space-joins the entries, leaving a trailing space, e.g. {"DV1", "DV2"} gives "DV1 DV2 ".
	 */
	private String paste(String[] list) {
		String s = "";
		for (int i = 0; i < list.length; i++) {
			s += list[i] + " ";
		}
		return s;
	}

	/**
	 * Error window owned by its own hidden frame; the constructor keeps it hidden until a caller
	 * sets a message and shows it.
	 */
	class ErrDialog extends JDialog {
		JLabel label;

		ErrDialog() {
			super(new JFrame(), "Error!");
			setLocation(10, 10);
			setSize(200, 100);
			setVisible(false);
		}

		public void setMessage(String message) {
			label = new JLabel(message);
			getContentPane().removeAll();
			getContentPane().add("Center", label);
			repaint();
		}
	}

	/**
	 * Returns "" at the first host whose connector has an open socket, with dc and
	 * IPAddressConnected left on that host. Exceptions are printed and the next host is tried.
	 */
	private String setConnection(String[] hostname) {
		String msg = "Server Not Found";

		for (int i = 0; i < hostname.length; i++) {
			try {
				IPAddressConnected = hostname[i];
				dc = new DandDConnector(hostname[i], false);
				if (dc.execFlag_ != 1) {
					msg = "Server Not Found";
				}
				if (dc.sockFlag_ == false) {
					msg = "Server Not Found";
				} else {
					return "";
				}

			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		}
		return msg;
	}
	
	/**
	 * "12" gives NON_NEGATIVE_INTEGER, "-12" gives INTEGER, "1.5" and "-.5" give DOUBLE, and "1e5"
	 * or "1.2.3" gives CHARACTER. The string must not be empty.
	 */
	private int isNumeric(String str){
		
		int pNum = 1;
		int pPlus = 1;
				
		if(pNum != 0  && str.charAt(0) == '.'){
			pNum = 0;
		} else if(str.charAt(0) == '-'){
			pPlus = 0;
		} else if(str.charAt(0) == '+'){
			pPlus = 1;
		} else if(!Character.isDigit(str.charAt(0))){
			return CHARACTER;
		}
		
		for(int i=1; i<str.length(); i++){
			if(!Character.isDigit(str.charAt(i))){
				if(pNum != 0  && str.charAt(i) == '.'){
					pNum = 0;
				} else {
					return CHARACTER;
				}
			}
		}
		
		if(pNum != 0){
			if(pPlus != 0){
				return NON_NEGATIVE_INTEGER;
			} else {
				return INTEGER;
			}
		} else {
			return DOUBLE;
		}

	}
	
	/**
	 * Reads the file twice: first to size the arrays, then to fill them. Fields are split on
	 * separators outside double quotes.
	 */
	private void readFile(String fname, boolean header_flag) throws IOException {
		try {
			FileReader inFile = new FileReader(fname);
			BufferedReader inBuffReader = new BufferedReader(inFile);

			String input,input2;
			rowCount = 0;
			input = inBuffReader.readLine();
			if (header_flag) rowCount--;

			/*--- Get columnCount ---*/
			columnCount = 0;
			
			boolean quote = false;
			for(int i=0;i< input.length();i++) {
				if(input.charAt(i) == '"') {
					// Every quote toggles the state, so in a,"b,c",d the inner comma is skipped
					// and three columns are counted.
					quote = !quote;
				}				
				if (quote == false){
					if (input.substring(i,i+separator.length()).equals(separator)) {
						columnCount++;
					}
				}
			}
			columnCount++; //the number line must have N-1 comma

			/*--- Get rowCount ---*/
			while (input != null) {
				input = inBuffReader.readLine();
				rowCount++;
			}
			inBuffReader.close();

			/*--- According to columnCount & rowCount, give capacity to header and body arrays ---*/
			header = new String[columnCount];
			body = new String[columnCount][rowCount];

			/*--- Get Header ---*/
			FileReader headerInFile = new FileReader(fname);
			BufferedReader headerInBuffReader = new BufferedReader(headerInFile);
			rowCount = 0;
			// The appended separator makes the last field end on a separator like the others.
			input2 = headerInBuffReader.readLine() + separator;
			if (!header_flag) rowCount++;

			int start = 0;
			columnCount = 0;

			quote = false;
			for(int i=0;i<input2.length();i++) {
				if(input2.charAt(i) == '"') {
					quote = !quote;
				}				
				if (quote == false){
					if (input2.substring(i,i+separator.length()).equals(separator)){
						if (header_flag) {
							header[columnCount] = trim(input2.substring(start,i));
							// A blank header becomes "V" plus its index, e.g. "V2". Without a
							// header line, the first line is stored as data row 0.
							if (header[columnCount].equals("")) header[columnCount] = "V"+columnCount;
						}else{
							header[columnCount] = "V"+columnCount;
							body[columnCount][0] = trim(input2.substring(start,i));
							if (body[columnCount][0].equals("")) body[columnCount][0] = "NA";
						}
						columnCount++;
						start = i+1;
					}
				}
			}

			/*--- Get Body ---*/

			while ((input2 = headerInBuffReader.readLine()) != null) {
				input2 += separator;
				int fieldStart = 0;
				columnCount = 0;

				quote = false;
				for(int i=0;i<input2.length();i++) {
					if(input2.charAt(i) == '"') {
						quote = !quote;
					}				
					if (quote == false){
						if (input2.substring(i, i + 1).equals(separator)) {
							body[columnCount][rowCount] = trim(input2.substring(fieldStart, i));
							// Blank cells become "NA", which createDataVector then treats as
							// missing.
							if (body[columnCount][rowCount].equals("")) body[columnCount][rowCount] = "NA";
							columnCount++;
							fieldStart = i+1;
						}
					}
				}
				rowCount++;
			}
			columnCount = header.length; //a short last row must not drop the columns after it

			headerInBuffReader.close();
		} catch (ArrayIndexOutOfBoundsException e) {
			System.out.println("Usage: java ReadFile filename\n");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * args[0] is the input path; the constructor performs the whole conversion.
	 */
	public static void main(String[] args) {
		System.out.println(args[0]);
		new Csv2dad(args[0]);
	}
}
