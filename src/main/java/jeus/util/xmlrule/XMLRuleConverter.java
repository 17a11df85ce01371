/*
 * Converts a rule text and a map of input variables into a new variable map by parsing the text
 * and then running one registered executor per operation line. StatementListReader walks the text
 * one line at a time and joins continued lines. It tracks the current section, keeps declaration
 * lines as raw text and turns operation lines into OpLine objects through OpLineParser. convert
 * then copies the caller's map and adds variables from the declarations: an XML file read, a DOM
 * cloned from another variable, or a text map built by TextMapParser. It then runs the operations
 * in order against one RuleContext built on that map. Executors are found by command name in a
 * static map that is filled once, when the class is initialised.
 */
package jeus.util.xmlrule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import jeus.util.xmlrule.executors.ChangeAttributeExecutor;
import jeus.util.xmlrule.executors.ChangeNamespaceExecutor;
import jeus.util.xmlrule.executors.CopyAsChildExecutor;
import jeus.util.xmlrule.executors.CopyChildrenExecutor;
import jeus.util.xmlrule.executors.CopyReverseBooleanExecutor;
import jeus.util.xmlrule.executors.MoveAsChildExecutor;
import jeus.util.xmlrule.executors.MoveAttributeAsChildExecutor;
import jeus.util.xmlrule.executors.MoveChildrenExecutor;
import jeus.util.xmlrule.executors.MoveTextAsChildExecutor;
import jeus.util.xmlrule.executors.NamespaceMapExecutor;
import jeus.util.xmlrule.executors.NewElementExecutor;
import jeus.util.xmlrule.executors.NewTargetExecutor;
import jeus.util.xmlrule.executors.PopCurrentExecutor;
import jeus.util.xmlrule.executors.PutMapExecutor;
import jeus.util.xmlrule.executors.RemoveExecutor;
import jeus.util.xmlrule.executors.RenameExecutor;
import jeus.util.xmlrule.executors.SetCurrentExecutor;
import jeus.util.xmlrule.executors.SurviveOneExecutor;

import org.w3c.dom.Document;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * <p>
 * This class performs DOM-level XML conversion according to the given rule text.
 * </p>
 * 
 * <p>
 * The input of the XMLRuleConverter is defined as follows:
 * <ul>
 * <li>XML rule text</li>
 * <li>Context variables as a Map that are used in the XML rule text to perform XML conversion</li>
 * </ul>
 * </p>
 * 
 * <p>
 * The XML rule text is composed of three parts, which are listed below.<br>
 * <code>DECLARATION</code> part can be omitted; lines before any section header belong to <code>OPERATION</code>.
 * <ul>
 * <li>DESCRIPTION</li>
 * <li>DECLARATION(optional)</li>
 * <li>OPERATION</li>
 * </ul>
 * </p>
 * 
 * <p>
 * <code>DESCRIPTION</code> part is ignored by the converter.
 * <code>DECLARATION</code> part declares context variables in the form <code>name : type(argument)</code>.
 * <code>OPERATION</code> part includes the list of DOM-level XML conversion operations, each handled by a registered executor.
 * </p>
 * 
 * <p>
 * Lines starting with ';' are comments, and a line ending with '\' is continued on the next line.
 * </p>
 */
public class XMLRuleConverter {

	private static Logger logger = Logger.getLogger(XMLRuleConverter.class.getName());
	
	/**
	 * Keyed by each executor's command name; it is written only by registerOpExecutor from the
	 * static block below, so after class initialisation it is only read by runOperation.
	 */
	private static HashMap<String, OpExecutor> opExecutorMap = new HashMap<String, OpExecutor>();
	static {
		// If two executors reported the same command name, the one registered later would replace
		// the earlier one in the map.
		registerOpExecutor(new RenameExecutor());
		registerOpExecutor(new ChangeNamespaceExecutor());
		registerOpExecutor(new ChangeAttributeExecutor());
		registerOpExecutor(new RemoveExecutor());
		registerOpExecutor(new MoveChildrenExecutor());
		registerOpExecutor(new MoveAsChildExecutor());
		registerOpExecutor(new MoveAttributeAsChildExecutor());
		registerOpExecutor(new MoveTextAsChildExecutor());
		registerOpExecutor(new SetCurrentExecutor());
		registerOpExecutor(new PopCurrentExecutor());
		registerOpExecutor(new CopyAsChildExecutor());
		registerOpExecutor(new CopyChildrenExecutor());
		registerOpExecutor(new NewTargetExecutor());
		registerOpExecutor(new NewElementExecutor());
		registerOpExecutor(new NamespaceMapExecutor());
		registerOpExecutor(new PutMapExecutor());
		registerOpExecutor(new CopyReverseBooleanExecutor());
		registerOpExecutor(new SurviveOneExecutor());
	}
	
	/**
	 * The converter has no instance fields, and convert builds fresh lists and a fresh map on each
	 * call, so one instance can serve several conversions.
	 */
	protected XMLRuleConverter() { }
	
	public static XMLRuleConverter newInstance() {
		return new XMLRuleConverter();
	}
	
	/**
	 * Starts the converter: XMLRuleConverter &lt;rule-file&gt;. Each resulting variable is printed
	 * sorted by name, a Document as XML and anything else as text.
	 */
	public static void main(String[] args) {
		if (args.length != 1) {
			System.err.println("Usage: java " + XMLRuleConverter.class.getName() + " <rule-file>");
			System.exit(1);
		}
		try {
			String ruleText = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
			// The starting map is empty, so a DOM declaration in the rule can only name a variable
			// declared on an earlier declaration line of the same rule.
			Map<String, Object> result = newInstance().convert(new HashMap<String, Object>(), ruleText);
			// Copying into a TreeMap prints the variables in ascending key order, whatever order
			// the HashMap holds them in; String.valueOf below prints a null value as "null".
			for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(result).entrySet()) {
				Object value = entry.getValue();
				System.out.println(entry.getKey() + " :");
				System.out.println(value instanceof Document ? toXML((Document) value) : String.valueOf(value));
			}
		} catch (InvalidRuleException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		} catch (IOException e) {
			System.err.println("cannot read rule file (" + args[0] + ") : " + e);
			System.exit(1);
		}
	}
	
	private static String toXML(Document doc) {
		// The cast requires the document's DOM implementation to support Load and Save; if it does
		// not, a ClassCastException is thrown here.
		LSSerializer serializer = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
		// Turning off xml-declaration leaves the "<?xml ...?>" header out of the printed text.
		serializer.getDomConfig().setParameter("xml-declaration", false);
		return serializer.writeToString(doc);
	}
	
	private static void registerOpExecutor(OpExecutor executor) {
		opExecutorMap.put(executor.getCommandName(), executor);
	}
	
	/**
	 * This method performs XML conversion according to the given rule text and context variables.
	 * 
	 * @param contextVariableMap context variable map
	 * @param ruleText           converting rule text
	 * @return resulting context variable map
	 * @throws InvalidRuleException if the rule text is invalid or an operation fails
	 */
	public Map<String, Object> convert(Map<String, Object> contextVariableMap, String ruleText) throws InvalidRuleException {
		// The whole text is parsed before any declaration runs, so a syntax error on any operation
		// line is reported before any file is read or any document is changed.
		ArrayList<Line> declList = new ArrayList<Line>();
		ArrayList<OpLine> opList = new ArrayList<OpLine>();
		getStatementList(ruleText, declList, opList);
		
		// The copy keeps the caller's map free of the puts made below, but it is shallow, so the
		// values it holds are the same objects the caller passed in.
		Map<String, Object> contextMap = new HashMap<String, Object>(contextVariableMap);
		// Declarations run first and in text order, so operations see every declared variable, and
		// a later declaration can refer to an earlier one.
		performDeclarations(contextMap, declList);
		performOperations(contextMap, opList);
		
		return contextMap;
	}

	private void getStatementList(String ruleText, ArrayList<Line> declList, ArrayList<OpLine> opList) throws InvalidRuleException {
		new StatementListReader(ruleText, declList, opList).parse();
	}
	
	private void performDeclarations(Map<String, Object> contextMap, List<Line> declList) throws InvalidRuleException {
		for (Line line : declList) {
			String text = line.getText();
			// Splits at the first ':', so the name cannot contain ':' but the type part can; for
			// "src : T('a.xml')" the name is "src" and the type is "T('a.xml')".
			int index = text.indexOf(':');
			if (index < 0) {
				throw new InvalidRuleException("[line:" + line.getLineNumber() + "] Variable declaration statement needs ':' : " + text);
			}
			if (index == 0) {
				throw new InvalidRuleException("[line:" + line.getLineNumber() + "] Variable declaration statement cannot start with ':' : " + text);
			}
			if (index == text.length() - 1) {
				throw new InvalidRuleException("[line:" + line.getLineNumber() + "] Variable declaration needs variable type information : " + text);
			}
			String variableName = text.substring(0, index).trim();
			String variableType = text.substring(index + 1).trim();
			
			declareVariable(contextMap, line.getLineNumber(), variableName, variableType);
		}
	}

	private void declareVariable(Map<String, Object> contextMap, int lineNumber, String variableName, String variableType) throws InvalidRuleException {
		// Uses the first '(' and the last ')', and the ')' must be the final character. For
		// "T('a.xml')" startIndex is 1 and lastIndex is 9, so varArg becomes "'a.xml'" and then
		// "a.xml" after its quotes are stripped.
		int startIndex = variableType.indexOf('(');
		if (startIndex < 0) {
			throw new InvalidRuleException("[line:" + lineNumber + "] Variable type declaration statement needs '(' : " + variableType);
		}
		if (startIndex == 0) {
			throw new InvalidRuleException("[line:" + lineNumber + "] Variable type declaration statement cannot start with '(' : " + variableType);
		}
		int lastIndex = variableType.lastIndexOf(')');
		if (lastIndex != variableType.length() - 1) {
			throw new InvalidRuleException("[line:" + lineNumber + "] Variable type declaration statement should end with ')' : " + variableType);
		}
		String varType = variableType.substring(0, startIndex).trim();
		// For "T()" lastIndex equals startIndex + 1, so the argument is the empty string rather
		// than a substring.
		String varArg = (lastIndex > startIndex + 1) ? removeSurroundingQuotes(variableType.substring(startIndex + 1, lastIndex)) : "";

		// Type names are compared exactly and are case-sensitive; a type that matches none of the
		// three branches adds nothing to the map and raises no error.
		if (VariableType.XML_FILE.getTypeName().equals(varType)) {
			Document doc = XMLRuleUtil.readDocumentFromFile(lineNumber, varArg);
			contextMap.put(variableName, doc);
		}
		else if (VariableType.DOM.getTypeName().equals(varType)) {
			// The argument must be written as "$name"; only the part after '$' is looked up.
			String argVariable = parseVariableName(lineNumber, varArg);
			if (!contextMap.containsKey(argVariable)) {
				throw new InvalidRuleException("[line:" + lineNumber + "] DOM variable (" + argVariable + ") is not found in the context map of the API call.");
			}
			// A value under that name that is not a Document ends in a ClassCastException rather
			// than an InvalidRuleException.
			Document origDoc = (Document) contextMap.get(argVariable);
			// The new name receives what cloneDOMDocument returns, not the source document object
			// itself.
			contextMap.put(variableName, XMLRuleUtil.cloneDOMDocument(lineNumber, origDoc));
		}
		else if (VariableType.TEXT_MAP.getTypeName().equals(varType)) {
			// For "T((a,b),(c,d))" the text passed on is "(a,b),(c,d)", the span between the first
			// '(' and the final ')'.
			Map<String, String> textMap = parseTextMap(lineNumber, varArg);
			contextMap.put(variableName, textMap);
		}
	}
	
	private String parseVariableName(int lineNumber, String varArg) throws InvalidRuleException {
		// An empty argument fails here, while "$" alone passes and yields an empty name.
		if (varArg.isEmpty() || varArg.charAt(0) != '$') {
			throw new InvalidRuleException("[line:" + lineNumber + "] Variable should start with '$'.");
		}
		return varArg.substring(1);
	}
	
	private Map<String, String> parseTextMap(int lineNumber, String text) throws InvalidRuleException {
		return new TextMapParser(lineNumber, text).parse();
	}

	private void performOperations(Map<String, Object> contextMap, List<OpLine> opList) throws InvalidRuleException {
		// The same RuleContext is handed to every executor in turn, so whatever one operation
		// leaves in it is visible to the next.
		RuleContext ctx = new RuleContext(contextMap);
		for (OpLine opLine : opList) {
			runOperation(ctx, opLine);
		}
	}

	private void runOperation(RuleContext ctx, OpLine opLine) throws InvalidRuleException {
		// Lookup uses only the command; any "$var." prefix on the operation plays no part in
		// choosing the executor.
		OpExecutor executor = opExecutorMap.get(opLine.getOperation().getCommand());
		if (executor == null) {
			// Operations before this line have already run, so the map and its documents may
			// already hold their changes when this error is thrown.
			throw new InvalidRuleException("[line:" + opLine.getLineNumber() + "] No executor registered for operation " + opLine.getOperation().getCommand());
		}
		executor.execute(ctx, opLine);
	}

	static class Line {
		private int lineNumber;
		private String text;
		
		public Line(int lineNumber, String text) {
			this.lineNumber = lineNumber;
			this.text = text;
		}
		public int getLineNumber() {
			return lineNumber;
		}
		public String getText() {
			return text;
		}
	}
	
	/**
	 * Splits the rule text into declaration lines and parsed operation lines, appending to the two
	 * lists the caller passes in.
	 */
	static class StatementListReader {
		
		enum RuleSection {
			DESCRIPTION("DESCRIPTION"), 
			DECLARATION("DECLARATION"),
			OPERATION("OPERATION");
			
			private String sectionName;
			RuleSection(String sectionName) {
				this.sectionName = sectionName;
			}
			
			public String getName() {
				return sectionName;
			}
		}
		
		enum LineStatus {
			SECTION,
			NORMAL,
			COMMENT,
			UNFINISHED,
			NOTHING
		}
		
		private String ruleText;
		private ArrayList<Line> declList;
		private ArrayList<OpLine> opList;
		
		/**
		 * Starting in OPERATION means that lines before any section header are treated as
		 * operations.
		 */
		private RuleSection currentSection = RuleSection.OPERATION;
		
		public StatementListReader(String ruleText, ArrayList<Line> declList, ArrayList<OpLine> opList) {
			this.ruleText = ruleText;
			this.declList = declList;
			this.opList = opList;
		}
		
		public void parse() throws InvalidRuleException {
		    
		    BufferedReader reader = new BufferedReader(new StringReader(ruleText));
		    String line;
			
			OpLineParser opLineParser = new OpLineParser();
			try {
			    String unfinishedLine = "";
			    int unfinishedLineNumber = -1;
				// The counter i is 0-based and counts physical lines, so a reported line number is
				// i + 1.
				// A continuation still pending at the end of the text is finished by one more, empty
				// line, so a last line ending with '\' is not lost.
				for(int i = 0; (line = reader.readLine()) != null || unfinishedLine.length() > 0; i++) {
					// Lines are trimmed before joining, so "a \" followed by "  b" becomes "a b":
					// a space survives only if it comes before the backslash.
					line = line == null ? "" : line.trim();
					
					if (unfinishedLine.length() > 0) {
						line = unfinishedLine + line;
						unfinishedLine = "";
					}
					else {
						unfinishedLineNumber = -1;
					}
					
					switch (checkLine(line)) {
					case NORMAL:
						switch (currentSection) {
						case DECLARATION:
							// Declaration lines are stored as raw text and only parsed later by
							// performDeclarations, so their syntax errors surface after the whole
							// text has been read.
							declList.add(new Line((unfinishedLineNumber < 0 ? i : unfinishedLineNumber) + 1, line));
							break;
						case OPERATION:
							// The single OpLineParser instance is reused for every operation line;
							// its parse method resets its state at the start of each call.
							opList.add( opLineParser.parse(new Line((unfinishedLineNumber < 0 ? i : unfinishedLineNumber) + 1, line)) );
							break;
						case DESCRIPTION:
						default:
							break;
						}
						break;
					case COMMENT:
					case SECTION:
					case NOTHING:
						break;
					case UNFINISHED:
						unfinishedLine = line.substring(0, line.length() - 1);
						if (unfinishedLineNumber < 0) {
							// Only the first piece of a chain of continued lines sets the number,
							// so a statement split over three lines still reports its first line.
							unfinishedLineNumber = i;
						}
						break;
					}
				}
			} catch (IOException e) {
				// Reading from a StringReader is not expected to fail; any IOException is still
				// wrapped so that callers only deal with InvalidRuleException.
				throw new InvalidRuleException("IO error while reading rule text", e);
			}
		}
		
		/**
		 * Checks are made in order, so a line starting with ';' is a comment even if it ends with
		 * '\', and "DECLARATION\" counts as a continuation, not a header. Headers must match the
		 * whole trimmed line exactly, case included.
		 */
		private LineStatus checkLine(String line) {
			if (line.length() == 0) return LineStatus.NOTHING;
			if (line.charAt(0) == ';') return LineStatus.COMMENT;
			if (line.charAt(line.length() - 1) == '\\') return LineStatus.UNFINISHED;
			
			if (RuleSection.DESCRIPTION.getName().equals(line)) {
				changeSection(RuleSection.DESCRIPTION);
				return LineStatus.SECTION;
			}
			if (RuleSection.DECLARATION.getName().equals(line)) {
				changeSection(RuleSection.DECLARATION);
				return LineStatus.SECTION;
			}
			if (RuleSection.OPERATION.getName().equals(line)) {
				changeSection(RuleSection.OPERATION);
				return LineStatus.SECTION;
			}
			
			return LineStatus.NORMAL;
		}
		
		private void changeSection(RuleSection section) {
			currentSection = section;
		}
	}
	
	/**
	 * Reads a list of "(key, value)" pairs separated by commas into a map, one character at a
	 * time, using the states below.
	 */
	static class TextMapParser {
		enum ParseStatus {
			NONE,
			PAREN_STARTED, 
			KEY_ARG, 
			COMMA, 
			VALUE_ARG,
			PAREN_FINISHED
		}
		
		private int lineNumber;
		private String text;
		
		private ParseStatus parseStatus = ParseStatus.NONE;

		public TextMapParser(int lineNumber, String text) {
			this.lineNumber = lineNumber;
			this.text = text;
		}

		/**
		 * Tracing "('a', 'b'),(c,d)": the '(' starts a pair and the key collects "'a'" up to the
		 * first ','. The value collects "'b'" up to ')', and then both are trimmed and unquoted,
		 * giving a -> b. The next ',' returns to NONE for the following pair, which gives c -> d.
		 */
		public Map<String, String> parse() throws InvalidRuleException {
			Map<String, String> map = new HashMap<String, String>();

			StringBuilder key = new StringBuilder();
			StringBuilder value = new StringBuilder();
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);

				switch (parseStatus) {
				case NONE:
					if (ch == '(') {
						parseStatus = ParseStatus.PAREN_STARTED;
					}
					else {
						if (Character.isWhitespace(ch)) break;
						throw new InvalidRuleException("[line:" + lineNumber + "] Unexpected character '" + ch + "' found while expecting '('");
					}
					break;
				case PAREN_STARTED:
					if (Character.isWhitespace(ch)) break;
					parseStatus = ParseStatus.KEY_ARG;
					key.setLength(0);
					key.append(ch);
					break;
				case KEY_ARG:
					// The first comma ends the key, so a key cannot contain ','; spaces inside the
					// key are kept and only its ends are trimmed later.
					if (ch == ',') {
						parseStatus = ParseStatus.COMMA;
					}
					else {
						key.append(ch);
					}
					break;
				case COMMA:
					if (Character.isWhitespace(ch)) break;
					parseStatus = ParseStatus.VALUE_ARG;
					value.setLength(0);
					value.append(ch);
					break;
				case VALUE_ARG:
					// The first ')' ends the value, so a value cannot contain ')'.
					if (ch == ')') {
						parseStatus = ParseStatus.PAREN_FINISHED;
						// A key that appears again replaces the earlier value, because HashMap.put
						// overwrites it.
						map.put(removeSurroundingQuotes(key.toString().trim()), removeSurroundingQuotes(value.toString().trim()));
					}
					else {
						value.append(ch);
					}
					break;
				case PAREN_FINISHED:
					if (ch == ',') {
						parseStatus = ParseStatus.NONE;
					}
					else {
						if (Character.isWhitespace(ch)) break;
						throw new InvalidRuleException("[line:" + lineNumber + "] Unexpected character '" + ch + "' found while expecting ','");
					}
					break;
				}
			}

			// Empty text gives an empty map, and a pair whose ')' is never reached is not added;
			// reaching the end in any state raises no error.
			return map;
		}
	}
	
	/**
	 * Parses one operation line of the form "[$var.]command operand...". Each operand is "$name",
	 * "$name(value)", a quoted string, or a bare word.
	 */
	static class OpLineParser {
		enum OpParseStatus {
			NONE, OP_VAR, OP_COMMAND, OP_FINISHED, OPERAND_VAR, OPERAND_VALUE, OPERAND_VALUE2, OPERAND_FINISHED
		}
		
		private OpParseStatus parseStatus = OpParseStatus.NONE;

		public OpLine parse(Line line) throws InvalidRuleException {
			int lineNumber = line.getLineNumber();
			String text = line.getText();
			
			// The parser instance is shared across lines, so the state must be reset here;
			// otherwise the next line would start in the previous line's final state.
			parseStatus = OpParseStatus.NONE;
			
			Operation op = null;
			ArrayList<Operand> operandList = new ArrayList<Operand>();

			StringBuilder varName = new StringBuilder();
			StringBuilder value = new StringBuilder();
			boolean quoteStarted = false;
			boolean doubleQuoteStarted = false;
			
			// Tracing "$doc.cmd $e(a) 'x y'": OP_VAR collects "doc" and OP_COMMAND collects "cmd",
			// which gives Operation("doc", "cmd") at the space. "$e(a)" gives Operand("e", "a"),
			// and the quoted part gives Operand(null, "x y").
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);

				switch (parseStatus) {
				case NONE:
					if (ch == '$') {
						parseStatus = OpParseStatus.OP_VAR;
					}
					else {
						if (Character.isWhitespace(ch)) break;
						parseStatus = OpParseStatus.OP_COMMAND;
						value.append(ch);
					}
					break;
				case OP_VAR:
					if (ch == '.') {
						if (varName.length() == 0) {
							throw new InvalidRuleException("[line:" + lineNumber + "] variable name of operation command is missing.");
						}
						parseStatus = OpParseStatus.OP_COMMAND;
					}
					else {
						if (Character.isWhitespace(ch)) {
							throw new InvalidRuleException("[line:" + lineNumber + "] Unexpected white space found while expecting '.'");
						}
						varName.append(ch);
					}
					break;
				case OP_COMMAND:
					if (Character.isWhitespace(ch)) {
						if (value.length() == 0) {
							throw new InvalidRuleException("[line:" + lineNumber + "] operation command is missing.");
						}
						// Without a "$var." prefix varName is empty, so the operation's variable
						// is null.
						op = new Operation(varName.length() > 0 ? varName.toString() : null, value.toString());
						varName.setLength(0);
						value.setLength(0);
						
						parseStatus = OpParseStatus.OP_FINISHED;
					}
					else {
						value.append(ch);
					}
					break;
				case OP_FINISHED:
				case OPERAND_FINISHED:
					// Whitespace between operands is optional after a closing quote or ')': "'a'b"
					// yields two operands, "a" and "b".
					if (ch == '$') {
						parseStatus = OpParseStatus.OPERAND_VAR;
					}
					else {
						if (Character.isWhitespace(ch)) break;
						parseStatus = OpParseStatus.OPERAND_VALUE;
						if(ch == '\'') {
					        quoteStarted = true;
						}
						else if(ch == '"') {
							doubleQuoteStarted = true;
						}
						else {
						    value.append(ch);
						}
					}
					break;
				case OPERAND_VAR:
					if (ch == '(') {
						parseStatus = OpParseStatus.OPERAND_VALUE2;
					}
					else {
						if (Character.isWhitespace(ch)) {
							if (varName.length() == 0) {
								throw new InvalidRuleException("[line:" + lineNumber + "] Unexpected white space found in operand variable name.");
							}
							// A "$name" operand with no parentheses ends at whitespace and carries a
							// null value, so another operand may follow it.
							parseStatus = OpParseStatus.OPERAND_FINISHED;
							operandList.add(new Operand(varName.toString(), null));
							varName.setLength(0);
							break;
						}
						varName.append(ch);
					}
					break;
				case OPERAND_VALUE:
					// A quoted operand ends at the first quote of the same kind, so the other kind
					// may appear inside it, as in "it's"; whitespace inside the quotes is kept.
					if(quoteStarted) {
				    	if(ch == '\'') {
				    	    quoteStarted = false;
				    		parseStatus = OpParseStatus.OPERAND_FINISHED;
							operandList.add(new Operand(null, value.toString()));
							varName.setLength(0);
							value.setLength(0);
				    	}
				    	else {
				    		value.append(ch);
				    	}
					}
					else if(doubleQuoteStarted) {
				    	if(ch == '"') {
				    	    doubleQuoteStarted = false;
				    		parseStatus = OpParseStatus.OPERAND_FINISHED;
							operandList.add(new Operand(null, value.toString()));
							varName.setLength(0);
							value.setLength(0);
				    	}
				    	else {
				    		value.append(ch);
				    	}
					}
					else {
					    // An unquoted operand ends at the first whitespace.
					    if(Character.isWhitespace(ch)) {
					    	parseStatus = OpParseStatus.OPERAND_FINISHED;
							operandList.add(new Operand(null, removeSurroundingQuotes(value.toString())));
							varName.setLength(0);
							value.setLength(0);
					   	}
					    else {
					    	value.append(ch);
					    }
				    }
					break;
				case OPERAND_VALUE2:
					// The value ends at the first ')', so "$e('a b')" gives the value "a b" once
					// its quotes are stripped, while a value that contains ')' cannot be written
					// this way.
					if (ch == ')') {
						parseStatus = OpParseStatus.OPERAND_FINISHED;
						if (varName.length() == 0) {
							throw new InvalidRuleException("[line:" + lineNumber + "] variable name of operand is missing.");
						}
						operandList.add(new Operand(varName.toString(), removeSurroundingQuotes(value.toString())));
						varName.setLength(0);
						value.setLength(0);
					}
					else {
						value.append(ch);
					}
					break;
				}
			}

			// Closes whatever was being read when the text ended. A command or bare operand still
			// open at the end is completed here, and an open "$var" before its '.', a quote or a
			// parenthesis raises an error.
			switch (parseStatus) {
			case OP_VAR:
				throw new InvalidRuleException("[line:" + lineNumber + "] wrong operation command syntax.");
			case OP_COMMAND:
				if (value.length() == 0) {
					throw new InvalidRuleException("[line:" + lineNumber + "] operation command is missing.");
				}
				op = new Operation(varName.length() > 0 ? varName.toString() : null, value.toString());
				break;
			case OPERAND_VAR:
				if(varName.length() == 0) {
					throw new InvalidRuleException("[line:" + lineNumber + "] operand variable name is missing.");
				}
				operandList.add(new Operand(varName.toString(), null));
				break;
			case OPERAND_VALUE:
				if(quoteStarted){
					throw new InvalidRuleException("[line:" + lineNumber + "] quote is not closed in operand.");
				}
				else if(doubleQuoteStarted){
					throw new InvalidRuleException("[line:" + lineNumber + "] double quote is not closed in operand.");
				}
				else{
					operandList.add(new Operand(null, value.toString()));
				}
				break;
			case OPERAND_VALUE2:
				throw new InvalidRuleException("[line:" + lineNumber + "] parenthesis is not closed in the operand.");
			default:
				break;
			}
			return new OpLine(lineNumber, op, operandList);
		}
		
	}

	/**
	 * Strips one pair of matching single or double quotes surrounding the text.
	 * 
	 * @param text text to strip
	 * @return the text without surrounding quotes, or the text itself if it is not quoted
	 */
	public static String removeSurroundingQuotes(String text) {
		// Text of length 0 or 1 is returned as it is, so a lone quote character is not treated as
		// a pair.
		if (text.length() <= 1) return text;
		
        // Only one pair is removed and the two ends must match: "''a''" becomes "'a'", while
        // "'a\"" is returned unchanged.
        if(text.charAt(0) == '\'' &&
                text.charAt(text.length() - 1) == '\'') {
            return text.substring(1, text.length() - 1);
        }
        else if(text.charAt(0) == '"' &&
                text.charAt(text.length() - 1) == '"') {
        	return text.substring(1, text.length() - 1);
        }
        
        return text;
	}
}
