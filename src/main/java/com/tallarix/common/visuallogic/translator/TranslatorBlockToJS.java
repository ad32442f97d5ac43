/*
 * Turns the visual-logic block canvases of a panel into one JavaScript text and, going the other
 * way, pulls device-API functions back out of edited text. translateBlocks clears the output,
 * writes every added function (argument metadata comments, local variable declarations, translated
 * blocks), then the Main canvas, then an MD5 checksum comment. For each canvas,
 * createBlockXMLFromCanvas must run before translateBlocksToJS: it walks the blocks and fills the
 * shared fields blockXML, blockValues, blockNext and topLevelBlocks, which the translation then
 * reads. Each block's translation template is expanded by substituting ~key~ placeholders and then
 * running ^Helper(args)^ calls. extractAndSaveAPIFunctionsFromTextEntry cuts marked functions out
 * of user text, saves them, and recomputes the checksum.
 */
package com.tallarix.common.visuallogic.translator;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.PanelEditorSyntaxTextArea;
import com.tallarix.common.oglml.context.ContextMatcher;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.visuallogic.Block;
import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.blocks.Attribute;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.common.visuallogic.blocks.ParameterInfo;
import com.tallarix.common.visuallogic.functions.FunctionArguments;
import com.tallarix.common.visuallogic.functions.FunctionDefinition;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.common.visuallogic.sidepanels.newDeviceType.DeviceCreator;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceContextMatcher;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * All translation state lives in instance fields, so one instance runs one translation at a time.
 * translateBlocks resets script and blockXML at the start of each run; blockValues and paramsAdded
 * are only ever added to.
 */
public class TranslatorBlockToJS {
	
	StringBuffer blockXML = new StringBuffer("");
	PanelEditorSyntaxVisualLanguage panel = null;
	/**
	 * Block ID to attribute name to raw attribute value; a value of the form "ID:n" points at
	 * block n plugged into that slot.
	 */
	HashMap<Integer, HashMap<String, String>> blockValues = new HashMap<Integer, HashMap<String, String>>();
	/**
	 * Block ID to the ID of the block attached below it on the "bottomflow" connector; both
	 * translation passes follow chains through this map.
	 */
	HashMap<Integer, Integer> blockNext = new HashMap<Integer, Integer>();
	/**
	 * Heads of chains on the current canvas (blocks with neither a top flow nor an output
	 * connector), refilled for every canvas.
	 */
	ArrayList<Integer> topLevelBlocks = new ArrayList<Integer>();
	ArrayList<Integer> blockList = new ArrayList<Integer>();
	/**
	 * User comments gathered from the blocks of the statement being translated, written just
	 * before that statement's code.
	 */
	StringBuffer comments = new StringBuffer();
	
	/**
	 * Output being built; translateBlocks returns its contents.
	 */
	StringBuffer script = new StringBuffer();
	
	private ISelectionAcceptor acceptor = null;

    /**
     * Empty at top level and a single tab while a function body is written; it prefixes translated
     * lines, block XML and the checksum comment.
     */
    private String currentIndent;

	/**
	 * Context ID to the OIDs referenced by translated parameter blocks; created on first use by
	 * getParamsAdded.
	 */
	private HashMap<String,ArrayList<String>> paramsAdded = null;
    
	/**
	 * Only the panel and the acceptor are kept; the acceptor supplies the context that parameter
	 * translation compares against.
	 */
	public TranslatorBlockToJS(PanelEditorSyntaxVisualLanguage panelEditorSyntaxVisualLanguage, PanelEditorSyntaxTextArea inTextEditor, ISelectionAcceptor acceptorIn){
		panel = panelEditorSyntaxVisualLanguage;
		currentIndent = "";
		acceptor = acceptorIn;
	}
	
	public String translateBlocks(){
		return translateBlocks("");
	}
		
	/**
	 * With an empty name the full script is built: all functions, Main's variable declarations,
	 * Main's blocks, then the checksum. With a name, only that function is written, followed by a
	 * checksum, and Main is skipped.
	 */
	public String translateBlocks(String functionName){
		
		if (functionName.length() == 0) {
			script.setLength(0);
			blockXML.setLength(0);
				
			addFunctions();
			addVariableDeclarations("Main", new ArrayList<FunctionArguments>(), "");
				
			// This order is required: createBlockXMLFromCanvas fills topLevelBlocks, blockNext and
			// blockValues, which translateBlocksToJS reads.
			createBlockXMLFromCanvas("Main");
			translateBlocksToJS();
				
			// Appended last so that the checksum covers everything written before it.
			addChecksum();
			
		} else {
			script.setLength(0);
			blockXML.setLength(0);
			
			addFunctions(functionName);
			addChecksum();
		}
		
		
		return script.toString();
	}
		
	/**
	 * Each object name is expected in the form "name (...)". The text before the last "(" becomes
	 * the variable, so "count (Integer)" yields "count"; a name without "(" makes substring throw.
	 * Names that match a function argument are skipped, so arguments are not declared again as
	 * local variables.
	 */
	private void addVariableDeclarations(String name, Collection<FunctionArguments> passedArgs, String indent) {
		Collection<String> objects = panel.getObjectNamesForCanvas(name);
		script.append("\n");
		
		for(String varName : objects) {
			varName = varName.substring(0, varName.lastIndexOf("(")).trim();
			
			Boolean print = true;
			for (FunctionArguments arg : passedArgs) {
				if (arg.getName().equals(varName) ) {
					print = false;
				}
			}
			if (print) {
				String objectType = panel.getObjectTypeForCanvas(name, varName);
				String initValue = BlockReader.getSharedRegistry().getInitialValue(objectType);
				// An empty initial value would produce "var x = ;", so it is replaced by an empty
				// string literal.
				if("".equals(initValue)) {
					initValue = "\"\"";
				}
				script.append("\n" + indent + "var " + varName + " = " + initValue + ";");
			}
		}
		script.append("\n\n");
	}	

	private void addFunctions() {

		addFunctions("");
	}
	
	/**
	 * An empty name emits every added function; otherwise only the one whose name matches. Per
	 * function, the steps are: header, signature, argument comments, locals, block XML,
	 * translation, closing brace. blockXML is cleared afterwards so the next function's XML starts
	 * empty.
	 */
	private void addFunctions(String functionName) {

		HashMap<String, FunctionDefinition> functionsToAdd = FunctionsHandler.getSharedRegistry().getAddedFunctions();
		for (String name : functionsToAdd.keySet()) {
			if ((functionName.length() > 0) && !functionName.equals(name)) {
				continue;
			}
				
			FunctionDefinition thisFunc = functionsToAdd.get(name);
				
			// The device-API header is written only in full-script mode and only for functions
			// tied to a device API other than "" or "none".
			if (!thisFunc.getDeviceAPI().equals("") && 
				!thisFunc.getDeviceAPI().equals("none") &&
				(functionName.length() == 0)) {
					script.append("// When you click on Apply, this function will be added to the following device API file:\n");
					script.append("// " + DeviceCreator.getSharedRegistry().getDeviceFileName(thisFunc.getDeviceAPI()) + "\n");
					// saveAPIFunctionToFile depends on this exact three-line header: it reads the
					// file path from the second line after "// " and skips all three lines to
					// reach the function text.
					script.append("// DO NOT REMOVE THESE COMMENTS\n");
			}
			script.append("\nfunction " + name + "(" + thisFunc.getArgumentString() + ") {");
					
			for (FunctionArguments thisArg : thisFunc.getArgs()) {
				script.append(createFunctionArgLine(thisArg));
			}
			
			script.append("\n\n");
			// The body is indented with a tab while it is written; the indent is reset afterwards
			// so that Main's code stays at top level.
			currentIndent = "\t";
			addVariableDeclarations(name, thisFunc.getArgs(), currentIndent);
			createBlockXMLFromCanvas(name);
			translateBlocksToJS();
			currentIndent = "";
			script.append("\n}\n\n");
			blockXML.setLength(0);
		}
	}

	private String createFunctionArgLine(FunctionArguments thisArg) {
		Boolean oldFormat = false;
		if (oldFormat){
			StringBuffer returnString = new StringBuffer();
			returnString.append("\n\t"+"/*-arg "+ thisArg.getName()+" --- "+thisArg.getType()+" --- "+thisArg.getDefaultVal());
			if (!thisArg.getChoices().equals("")){
				returnString.append(" --- "+thisArg.getChoices());
			}
			returnString.append(" -*/");
			return returnString.toString();
		} else {
			StringBuffer returnString = new StringBuffer();
			
			returnString.append("\n\t/*-arg " + thisArg.getName() + ": {");
			
			if (thisArg.getType().toLowerCase().equals("entry")) {
				returnString.append(" \"type\": \"STRING\", ");
				returnString.append(" \"widget\": \"text\", ");
				returnString.append(" \"value\": \""+thisArg.getDefaultVal()+"\"}");
			}
			if (thisArg.getType().toLowerCase().equals("spinner")) {
				returnString.append(" \"type\": \"INT32\", ");
				returnString.append(" \"widget\": \"spinner\", ");
				returnString.append(" \"value\": "+thisArg.getDefaultVal()+"}");
			}
			if (thisArg.getType().toLowerCase().equals("checkbox")) {
				returnString.append(" \"type\": \"INT32\", ");
				returnString.append(" \"widget\": \"checkbox\", ");
				returnString.append(" \"value\": "+thisArg.getDefaultVal()+"}");
			}
			if (thisArg.getType().toLowerCase().equals("dropdown")) {
				returnString.append(" \"type\": \"STRING\", ");
				returnString.append(" \"widget\": \"combo\", ");
				if (!thisArg.getChoices().equals("")){
					returnString.append(" \"constraints\": {");
					returnString.append(" \"type\": \"STRING_CHOICE\", ");
					returnString.append(" \"choices\": [ ");
					// Choices are split on commas without trimming, so "a,b" becomes [ "a", "b" ]
					// while "a, b" keeps the leading space inside the second quoted choice.
					String[] choices = thisArg.getChoices().split(",");
					for (int i=0;i<choices.length;i++){
						returnString.append(" \""+choices[i]+"\"");
						if (i==choices.length-1){
							returnString.append(" ]");
						} else {
							returnString.append(",");
						}
					}
					returnString.append("},");
				}
					
				returnString.append(" \"value\": \""+thisArg.getDefaultVal()+"\"}");
			}
	
			returnString.append(" -*/");
			
			return returnString.toString();
		}
	}

	private void translateBlocksToJS() {
		for(Integer topBlock : topLevelBlocks) {
			translateOneBlockChain(topBlock);
		}
		if(topLevelBlocks.size() > 0) {
			script.append(currentIndent + "/*!!\n "+currentIndent+blockXML.toString().trim()+"\n"+currentIndent+"!!*/");
		}
	}
	
	private void addChecksum(){
		// Nothing is written when the last canvas translated had no chain heads and there are no
		// added functions.
		if (topLevelBlocks.size() == 0 && FunctionsHandler.getSharedRegistry().getAddedFunctions().size()==0){
			return;
		}
		
		// the checksum is computed over the script with all whitespace removed
		String toCalculate = script.toString().trim();
		String checksum = "";
		
		// Only spaces, tabs and newlines are removed, carriage returns are not.
		// recalculateChecksum applies the same normalisation, and the two must stay identical or
		// checksums will not match.
		toCalculate = toCalculate.replaceAll(" ","");
		toCalculate = toCalculate.replaceAll("\t","");
		toCalculate = toCalculate.replaceAll("\n","");
		
		try {
			checksum = AeSimpleMD5.MD5(toCalculate);
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			// When MD5 is unavailable, the checksum stays empty and an empty checksum comment is
			// still written.
			e.printStackTrace();
		}
		script.append("\n"+currentIndent+"/*!!<checksum>"+checksum+"</checksum>!!*/");
	}
	
	/**
	 * Each call writes one statement. blockList and comments are reset, the block is translated
	 * with next=false so its followers are not inlined, and the method then recurses into the next
	 * block. Every statement in a chain therefore gets its own comment header and block-id marker,
	 * and the recursion depth equals the chain length.
	 */
	private void translateOneBlockChain(Integer blockID) {
		blockList.clear();
		comments.setLength(0);
		
		BlockDefinition blockDefinition = panel.getBlockFromID(blockID).getDefinition();
		String translation = blockDefinition.getTranslation();

		String code = getTranslatedLine(blockID, translation, false);
		
		
		// Must come after getTranslatedLine, because blockList is only filled while the statement
		// and its nested blocks are translated.
		String blockComments = getTranslatedBlockComments();
		if(comments.length() > 0){
			// Multi-line user comments are re-indented so that every line lines up with the
			// current function body.
			String indentedComments = comments.toString().trim().replaceAll("\n", "\n"+currentIndent);
			script.append(currentIndent + indentedComments+"\n");
		}
		
		script.append(currentIndent + "/*! block id="+blockComments + " !*/\n");
		
		script.append(Prettifier.PrettifyCode(code) + "\n");

		if(blockNext.containsKey(blockID)) {
			Integer nextID = blockNext.get(blockID);
			translateOneBlockChain(nextID);
		}

	}

	private String getTranslatedBlockComments(){
		return joinArrayListString(blockList,",");
	}
	
	/**
	 * Expands one block template in two passes. First, each ~key~ is replaced by the block's
	 * value: "ID:n" values are translated recursively (with next=true) and lose one trailing ";",
	 * plain values get &quot; and &#10; unescaped, and missing keys become "". Second, each
	 * ^Helper(args)^ is replaced by that helper's output. Example:
	 * "~A~^TranslateOperation(~OP~)^5" with A=x and OP=equals becomes
	 * "x^TranslateOperation(equals)^5", then "x == 5".
	 */
	private String getTranslatedLine(Integer topBlock, String translation, Boolean next) {
		
		// Recorded for the block-id marker of the enclosing statement, nested blocks included.
		blockList.add(topBlock);  
		String thisBlockComment = panel.getBlockFromID(topBlock).getComments();
		if (!thisBlockComment.equals("")) {
			comments.append("/* from block "+topBlock+": "+thisBlockComment+" */\n");
		}
		
		String finalLine = translation;
		
		HashMap<String, String> blockVals = blockValues.get(topBlock);
		
		Pattern myPattern = Pattern.compile("~(.+?)~");		
		Matcher matcher = myPattern.matcher(translation);
		while (matcher.find()) {
			String key = matcher.group(1);
			
			String value = "";
			if(blockVals.containsKey(key)) {
				value = blockVals.get(key);
				if(value.startsWith("ID:")) {
					Integer blockID = Integer.parseInt(value.split(":")[1]);
					
					String newTranslation = panel.getBlockFromID(blockID).getDefinition().getTranslation();
					value = getTranslatedLine(blockID, newTranslation, true);
					
					value = formatArgumentTranslation(value);
					
				} else {
					value = value.replaceAll("&quot;","\"");
					value = value.replaceAll("&#10;","\n");
				}
			} 
				
			// replace changes every copy of the placeholder at once, so later matches of the same
			// key find nothing left to change.
			finalLine = finalLine.replace(matcher.group(0), value);
		}


		// A helper's arguments end at the first ")^", so they may contain parentheses but not that
		// pair. Helper names not listed below produce "", which removes the call.
		myPattern = Pattern.compile("\\^(.+?)\\((.*?)\\)\\^");		
		matcher = myPattern.matcher(finalLine);
		while (matcher.find()) {
			String function = matcher.group(1);
			String arguments = matcher.group(2);
			String value = "";
			if(function.equals("TranslateOperation")) {
				value = TranslateOperation(arguments);
			}
			if(function.equals("TranslateDayOfWeek")) {
				value = TranslateDayOfWeek(arguments);
			}
			if(function.equals("TranslateTime")) {
				value = TranslateTime(arguments);
			}
			if(function.equals("TranslateParameter")) {
				value = TranslateParameter(arguments, null);
			}
			if(function.equals("TranslateParameterWithIndex")) {
				value = TranslateParameterWithIndex(arguments);
			}
			if(function.equals("TranslateAcuityStillDest")) {
				value = TranslateAcuityStillDest(arguments);
			}
			if(function.equals("TranslateCarboniteLocation")) {
				value = TranslateCarboniteLocation(arguments);
			}
			if(function.equals("TranslateBoolean")) {
				value = TranslateBoolean(arguments);
			}
			if(function.equals("TranslateCarboniteTransInclude")) {
				value = TranslateCarboniteTransInclude(arguments);
			}
			if(function.equals("TranslateAcuityTransInclude")) {
				value = TranslateAcuityTransInclude(arguments);
			}
			if(function.equals("TranslatePBUSDevice")) {
				value = TranslatePBUSDevice(arguments);
			}
			if(function.equals("TranslatePBUSRegister")) {
				value = TranslatePBUSRegister(arguments);
			}
			if(function.equals("TranslatePBUSFunction")) {
				value = TranslatePBUSFunction(arguments);
			}
			if(function.equals("TranslateVariable")) {
				value = TranslateVariable(arguments);
			}
			if(function.equals("TranslateAdd")) {
				value = TranslateAdd(blockVals, arguments);
			}
			if(function.equals("TranslateSwitch")) {
				value = TranslateSwitch(blockVals, arguments, panel.getBlockFromID(topBlock));
			}
			if(function.equals("TranslateParamFunction")) {
				value = TranslateParamFunction(arguments);
			}
			if(function.equals("TranslateCarboniteMESource")) {
				value = TranslateCarboniteMESource(arguments);
			}
			finalLine = finalLine.replace(matcher.group(0), value);
		}
		

		
		// Only for nested slots (next=true) are the following blocks appended inline after a
		// space, so a chain plugged into a slot becomes one string. Top-level chains are walked by
		// translateOneBlockChain instead.
		if(blockNext.containsKey(topBlock)) {
			if(next == true) {
				Integer nextID = blockNext.get(topBlock);
				String nextTranslation = panel.getBlockFromID(nextID).getDefinition().getTranslation();
				
				String subStatement = getTranslatedLine(nextID, nextTranslation, true);
				finalLine = finalLine + " " + subStatement;
			}
		}
		
		// Nested results carry the indent too, which is why Prettifier is applied to whole
		// statements.
		return currentIndent + finalLine.trim();
		
		
	}
	
	/**
	 * Drops one trailing ";" so that a statement-form translation can sit inside an expression.
	 * For example, "params.setValue('g', 0, 1);" loses its final semicolon; null or empty input
	 * gives "".
	 */
	private String formatArgumentTranslation(String value) {
		if(value == null || value.length() == 0) {
			return "";
		} else {
			if(value.charAt(value.length() - 1) == ';') {
				value = value.substring(0, value.length()-1);
			}
		
			return value;
		}
	}
	
	/**
	 * "true" in any case, or "1", gives "true"; every other input, "yes" included, gives "false".
	 */
	private String TranslateBoolean(String arguments) {
		if(arguments.toLowerCase().equals("true") || arguments.equals("1")) {
			return "true";
		}
		return "false";
	}
	
	/**
	 * Matches "Device 0" to "Device 7" without regard to case. Device 0 gives "01", Device 3 gives
	 * "08" and Device 7 gives "80"; unmatched text falls back to "01", the same as Device 0.
	 */
	private String TranslatePBUSDevice(String arguments) {
		
		if(arguments.equalsIgnoreCase("Device 0")) {
			return "01";
		}
		if(arguments.equalsIgnoreCase("Device 1")) {
			return "02";
		}
		if(arguments.equalsIgnoreCase("Device 2")) {
			return "04";
		}
		if(arguments.equalsIgnoreCase("Device 3")) {
			return "08";
		}
		if(arguments.equalsIgnoreCase("Device 4")) {
			return "10";
		}
		if(arguments.equalsIgnoreCase("Device 5")) {
			return "20";
		}
		if(arguments.equalsIgnoreCase("Device 6")) {
			return "40";
		}
		if(arguments.equalsIgnoreCase("Device 7")) {
			return "80";
		}
		return "01";

	}
	
	/**
	 * Decimal to uppercase hex, left-padded to at least three digits: "26" gives "1a", then "01A".
	 * Values of four or more hex digits are not cut; non-numeric input throws
	 * NumberFormatException.
	 */
	private String TranslatePBUSRegister(String arguments) {
		int dec = Integer.parseInt(arguments);      
		String returnVal = Integer.toHexString(dec);
		while(returnVal.length() < 3) {
			returnVal = "0"+returnVal;
		}
		
		return returnVal.toUpperCase();
	}
	
	/**
	 * Keeps only the last hex digit: "26" gives "1a", then "A", and "5" stays "5".
	 */
	private String TranslatePBUSFunction(String arguments) {
		int dec = Integer.parseInt(arguments);      
		String returnVal = Integer.toHexString(dec);
		if(returnVal.length() > 1) {
			returnVal = returnVal.substring(returnVal.length()-1);
		}
		return returnVal.toUpperCase();
		
	}
	
	/**
	 * "Global Store" gives "GS" and "ME-Store ME1" to "ME-Store ME8" give "ME1" to "ME8", all
	 * matched without regard to case; anything else gives "".
	 */
	private String TranslateAcuityStillDest(String arguments) {
		
		if(arguments.equalsIgnoreCase("Global Store")) {
			return "GS";
		}
		if(arguments.equalsIgnoreCase("ME-Store ME1")) {
			return "ME1";
		}
		if(arguments.equalsIgnoreCase("ME-Store ME2")) {
			return "ME2";
		}
		if(arguments.equalsIgnoreCase("ME-Store ME3")) {
			return "ME3";
		}
		if(arguments.equalsIgnoreCase("ME-Store ME4")) {
			return "ME4";
		}
		if(arguments.equalsIgnoreCase("ME-Store ME5")) {
			return "ME5";
		}
		if(arguments.equalsIgnoreCase("ME-Store ME6")) {
			return "ME6";
		}
		if(arguments.equalsIgnoreCase("ME-Store ME7")) {
			return "ME7";
		}
		if(arguments.equalsIgnoreCase("ME-Store ME8")) {
			return "ME8";
		}
		return "";
		
	}
	
	/**
	 * Matching ignores case, so "multiscreen" also gives "MSC"; unrecognised input returns null.
	 */
	private String TranslateCarboniteMESource(String arguments) {
		
		if(arguments.equalsIgnoreCase("ME")) {
			return "ME";
		}
		if(arguments.equalsIgnoreCase("MiniMe")) {
			return "MME";
		}
		if(arguments.equalsIgnoreCase("MultiSCreen")) {
			return "MSC";
		}
		return null;
		
	}
		
	/**
	 * "USB" gives "1" and "internal" gives "0", matched without regard to case; anything else
	 * returns null.
	 */
	private String TranslateCarboniteLocation(String arguments) {
		
		if(arguments.equalsIgnoreCase("USB")) {
			return "1";
		}
		if(arguments.equalsIgnoreCase("internal")) {
			return "0";
		}
		return null;
		
	}
	
	/**
	 * The first five characters are read as flags. Position 0 stands for "B" and positions 1 to 4
	 * for their digits, and the selected labels are joined with ":". For example, "10110" gives
	 * "B:2:3", and all zeros give "". Input shorter than five characters throws.
	 */
	private String TranslateCarboniteTransInclude(String arguments) {
		StringBuffer returnVal = new StringBuffer();
		char[] charArray = arguments.toCharArray();
		
		if(charArray[0] == '1') {
			returnVal.append("B:");
		}
		if(charArray[1] == '1') {
			returnVal.append("1:");
		}
		if(charArray[2] == '1') {
			returnVal.append("2:");
		}
		if(charArray[3] == '1') {
			returnVal.append("3:");
		}
		if(charArray[4] == '1') {
			returnVal.append("4:");
		}
		
		if(returnVal.length() == 0) {
			return "";
		}
		String returnString = returnVal.toString();
		// Removes the trailing ":" left by the last appended label.
		return returnString.substring(0,returnString.length()-1);
			
	}
	
	/**
	 * Same scheme with nine flag positions (B, then 1 to 8): "000000011" gives "7:8". Input
	 * shorter than nine characters throws.
	 */
	private String TranslateAcuityTransInclude(String arguments) {
		StringBuffer returnVal = new StringBuffer();
		char[] charArray = arguments.toCharArray();
		
		if(charArray[0] == '1') {
			returnVal.append("B:");
		}
		if(charArray[1] == '1') {
			returnVal.append("1:");
		}
		if(charArray[2] == '1') {
			returnVal.append("2:");
		}
		if(charArray[3] == '1') {
			returnVal.append("3:");
		}
		if(charArray[4] == '1') {
			returnVal.append("4:");
		}
		if(charArray[5] == '1') {
			returnVal.append("5:");
		}
		if(charArray[6] == '1') {
			returnVal.append("6:");
		}
		if(charArray[7] == '1') {
			returnVal.append("7:");
		}
		if(charArray[8] == '1') {
			returnVal.append("8:");
		}
		
		if(returnVal.length() == 0) {
			return "";
		}
		String returnString = returnVal.toString();
		return returnString.substring(0,returnString.length()-1);
			
	}
	
	/**
	 * Splits "h:m:s:ms" on ":" and uses 0 for missing parts. It emits a JavaScript expression for
	 * the epoch milliseconds of that clock time on the current day, so "14:30" gives hour 14,
	 * minute 30, second 0, ms 0. The parts are inserted as written, without checking.
	 */
	private String TranslateTime(String arguments) {
		String hour = "0";
		String minute = "0";
		String second = "0";
		String millisecond = "0";
		
		String[] timesplit = arguments.split(":");
		if(timesplit.length > 0) {
			hour = timesplit[0];
		}
		if(timesplit.length > 1) {
			minute = timesplit[1];
		}
		if(timesplit.length > 2) {
			second = timesplit[2];
		}
		if(timesplit.length > 3) {
			millisecond = timesplit[3];
		}
		
		return "new Date(new Date().getFullYear(),new Date().getMonth(),new Date().getDate(),"+hour+","+minute+","+second+","+millisecond+").getTime()";
	}
	
	/**
	 * Monday to Saturday give "1" to "6" and Sunday gives "0", the numbering of JavaScript's
	 * Date.getDay. Unknown names give "-1", which getDay never returns, so a comparison against it
	 * is never true.
	 */
	private String TranslateDayOfWeek(String arguments) {
		
		if(arguments.equalsIgnoreCase("monday")) {
			return "1";
		}
		if(arguments.equalsIgnoreCase("tuesday")) {
			return "2";
		}
		if(arguments.equalsIgnoreCase("wednesday")) {
			return "3";
		}
		if(arguments.equalsIgnoreCase("thursday")) {
			return "4";
		}
		if(arguments.equalsIgnoreCase("friday")) {
			return "5";
		}
		if(arguments.equalsIgnoreCase("saturday")) {
			return "6";
		}
		if(arguments.equalsIgnoreCase("sunday")) {
			return "0";
		}
		
		return "-1";
	}
	
	/**
	 * The arguments are "command, target[, value]". The target is also recorded in paramsAdded.
	 * getValue and getValueAsString produce a read expression, setValue and incrValue produce
	 * statements, and any other command gives "".
	 */
	private String TranslateParamFunction(String arguments) {

		String[] parsed = parseArguments(arguments);
		String commandName = parsed[0];
		String contextID = parsed[1];
		String oid = parsed[2];
		String newindex = parsed[3];
		String value = parsed[4];
		
		addParameterToAddedList(contextID, oid);

		switch(commandName) {
			case "getValue" :
			case "getValueAsString" :
				return createGetValueCommand(commandName, contextID, oid, newindex);
			case "setValue" :
				return createSetValueCommand(commandName, contextID, oid, newindex, value);
			case "incrValue":
				return createIncrValueCommand(commandName, contextID, oid, newindex, value);
			default :
				return "";
		}
	}
	
	/**
	 * For an empty or current context, the short form is used: oid "gain", index 0 and increment 5
	 * give "params.setValue('gain', 0, params.getValue('gain', 0) + 5);". Any other context goes
	 * through params.getParam(context, oid, index).
	 */
	private String createIncrValueCommand(String commandName, String contextID, String oid, String index, String incrValue) {
		if(contextID.equals("") || panel.getContextFinder().isCurrentContext(contextID, panel.getCurrentContext())) {
			return "params.setValue('"+oid+"', "+index+", "+"params.getValue('"+oid+"', "+index+")" + " + " + incrValue + ");";
		} else {
			return "params.getParam('"+contextID+"', '"+oid+"', "+index+").setValue("+"params.getParam('"+contextID+"', '"+oid+"', "+index+").getValue()" + " + " + incrValue + ");";
		}
	}
	
	/**
	 * commandName is written as the method name, so this relies on it being "setValue".
	 */
	private String createSetValueCommand(String commandName, String contextID, String oid, String index, String value) {
		if(contextID.equals("") || panel.getContextFinder().isCurrentContext(contextID, panel.getCurrentContext())) {
			return "params."+commandName+"('"+oid+"', "+index+", "+value+");";
		} else {
			return "params.getParam('"+contextID+"', '"+oid+"', "+index+")"+"."+commandName+"("+value+");";
		}
	}
	
	/**
	 * No trailing semicolon, because the result is used inside expressions.
	 */
	private String createGetValueCommand(String commandName, String contextID, String oid, String index) {
		if(contextID.equals("") || panel.getContextFinder().isCurrentContext(contextID, panel.getCurrentContext())) {
			return "params."+commandName+"('"+oid+"', "+index+")";
		} else {
			return "params.getParam('"+contextID+"', '"+oid+"', "+index+")."+commandName+"()";
		}
	}
	
	/**
	 * Returns [command, contextID, oid, index, value]. The command is the text before the first
	 * comma, so the input must contain one. The target is then read in one of four forms: a tree
	 * path containing "[root,", a "params.getValue(...)" call, a "params.getParam(...).getValue()"
	 * call, or a bare OID.
	 */
	private String[] parseArguments(String arguments) {
		String[] retVal = new String[5];
		
		retVal[0] = "";
		retVal[1] = "";
		retVal[2] = "";
		retVal[3] = "";
		retVal[4] = "";
		int firstComma = arguments.indexOf(",");
		
		String commandName = arguments.substring(0,firstComma);
		retVal[0] = commandName;
		arguments = arguments.substring(firstComma+1).trim();
		
		String contextID = "";
		String oid = "";
		String index = "0";
		String value = "";
		
		if(arguments.contains("[root,")) {
			if(commandName.equals("incrValue") || commandName.equals("setValue")) {
				// The value follows the last "],", and the path is cut to end at "]": "[root, a,
				// b], 5" gives the value "5" and the path "[root, a, b]".
				value = arguments.substring(arguments.lastIndexOf("],")+2).trim();
				arguments = arguments.substring(0,arguments.lastIndexOf("],")+1);
			}
		
			
			String[] treeValues = getParameterFromTreePath(arguments);
			contextID = treeValues[0];
			oid = treeValues[1];
			index = treeValues[2];
			
		} else if(arguments.startsWith("params.getValue")) {
			// "params.getValue('gain', 2), 7" gives oid "gain" and index "2"; last+2 skips ")" and
			// "," to leave the value "7". The OID must not contain a comma.
			int first = arguments.indexOf("(")+1;
			int comma = arguments.indexOf(",");
			int last = arguments.indexOf(")");
			
			contextID = "";
			oid = trimWhite(arguments.substring(first, comma));
			index = trimWhite(arguments.substring(comma+1, last));
			
			if(commandName.equals("incrValue") || commandName.equals("setValue")) {
				value = arguments.substring(last+2).trim();
			}
			

		} else if(arguments.startsWith("params.getParam")) {
			int first = arguments.indexOf("(")+1;
			// The value starts 13 characters after last: 12 for ").getValue()" plus one for the
			// comma. The context, OID and index are split on commas, so none of them may contain
			// one.
			int last = arguments.lastIndexOf(").getValue()");
			String paramArgs = arguments.substring(first, last);
			String[] val = paramArgs.split(",");
			contextID = trimWhite(val[0]);
			oid = trimWhite(val[1]);
			index = trimWhite(val[2]);

			if(commandName.equals("incrValue") || commandName.equals("setValue")) {
				value = arguments.substring(last+13).trim();
			}
		} else {
			// Bare form: for set and incr, "gain, 7" gives oid "gain" and value "7"; for reads,
			// the whole rest, with quotes stripped, is the OID.
			contextID = "";
			oid = trimWhite(arguments);
			if(commandName.equals("incrValue") || commandName.equals("setValue")) {
				contextID = "";
				int last = arguments.indexOf(",");
				oid = trimWhite(arguments.substring(0,last));
				
				value = arguments.substring(last+1).trim();
				
			} else {
				contextID = "";
				oid = trimWhite(arguments);
			}
			
			
			
		}
		
		retVal[1] = contextID;
		retVal[2] = oid;
		retVal[3] = index;
		retVal[4] = value;

		return retVal;
	}
	
	/**
	 * After trimming whitespace, removes at most one double quote and then at most one single
	 * quote from each end: "'gain'" gives "gain".
	 */
	private String trimWhite(String string) {
		string = string.trim();
		if(string.startsWith("\"")) {
			string = string.substring(1);
		}
		if(string.startsWith("'")) {
			string = string.substring(1);
		}
		if(string.endsWith("\"")) {
			string = string.substring(0, string.length()-1);
		}
		if(string.endsWith("'")) {
			string = string.substring(0, string.length()-1);
		}
		return string;
	}
	
	/**
	 * Context, OID and index come from ParameterInfo, with the index "0" when none is known. The
	 * context is blanked when it equals the context ID of the device behind the acceptor's
	 * context. The create*Command methods test for that empty string and then emit the short
	 * params.getValue/setValue form.
	 */
	private String[] getParameterFromTreePath(String arguments) {
		
		arguments = arguments.trim();
		String context = ParameterInfo.getSharedRegistry().getTreePathContext(arguments);
		String oid = ParameterInfo.getSharedRegistry().getTreePathOID(arguments);
		String index = "0";
		
		Integer treePathParamIndex = ParameterInfo.getSharedRegistry().getTreePathParamIndex(arguments);
		if(treePathParamIndex != null) {
			index = Integer.toString(treePathParamIndex);
		}

		IStyledElementContext parentcontext = acceptor.getContext();

		Device device = DefaultParamSource.getParamSource().getDevice(parentcontext);
		String currentContext = device == null ? null : device.getPrimaryIdentifier();
		
		String currentContextID = panel.getContextFinder().getContextID(currentContext);
		if(currentContextID != null && currentContextID.equals(context)) {
			context = "";
		}
		
		
		String[] retVal = new String[3];
		retVal[0] = context;
		retVal[1] = oid;
		retVal[2] = index;

		return retVal;
	}
	
	/**
	 * Expects "name 1,context 2,index 3,value". It rebuilds "name 1,context 2,value" and passes
	 * the index separately. Each marker is found by its first occurrence, so the earlier text must
	 * not contain "1,", "2," or "3,".
	 */
	private String TranslateParameterWithIndex(String arguments) {
		String varName = arguments.substring(0,arguments.indexOf("1,")).trim();
		String context = arguments.substring(arguments.indexOf("1,")+2,arguments.indexOf("2,")).trim();
		
		String index = arguments.substring(arguments.indexOf("2,")+2, arguments.indexOf("3,")).trim();
		String value = arguments.substring(arguments.indexOf("3,")+2).trim();
		
		arguments = varName + " 1," + context + " 2," + value;
		
		return TranslateParameter(arguments, index);
	}
	
	/**
	 * Expects "name 1,context 2,value". The OID is the text inside the last parentheses of a name
	 * ending in "[digits]", so "Gain (gain)[0]" gives "gain", and any other name gives "none". The
	 * bracketed number is not used; the index comes from the caller or defaults to "0". An empty
	 * value produces a getter expression, a non-empty one a setter statement, and the short params
	 * form is used when the parameter's context is the current one.
	 */
	private String TranslateParameter(String arguments, String index) {
		
		String varName = arguments.substring(0,arguments.indexOf("1,")).trim();
		String paramContextID = arguments.substring(arguments.indexOf("1,")+2,arguments.indexOf("2,")).trim();
		
		String value = arguments.substring(arguments.indexOf("2,")+2).trim();
		
		IStyledElementContext contextWeAreIn = acceptor.getContext();
		
		String contextWeAreInID = contextWeAreIn.getContextID();
		if (contextWeAreInID == null) {
			Device device = DefaultParamSource.getParamSource().getDevice(contextWeAreIn);
			if (device != null) {
				contextWeAreInID = device.getPrimaryIdentifier();
			}
		}
			
		// Resolves the context text from the arguments to the ID that is written into the long
		// getParam form.
		String contextID = panel.getContextFinder().getContextID(paramContextID);
				
		if(index == null) {
			index = "0";
		}
		String OID = "none";
					
		Pattern p = Pattern.compile("^.*\\((.*)\\)\\[[0-9]*\\]$");
		Matcher m = p.matcher(varName);
		if (m.find()) {
			OID = m.group(1);
		}
		
		addParameterToAddedList(paramContextID, OID);
		
		if(panel.getContextFinder().isCurrentContext(paramContextID, contextWeAreIn)) {
			if(value.equals("")) {
				return  "params.getValue("+"'"+OID+"', "+index + ")";
			} else {
				return "params.setValue("+"'"+OID+"', "+index+", "+value + ");" ;
			}
				
		}else {
			if(value.equals("")) {
				return  "params.getParam(\""+contextID+"\", "+"'"+OID+"', "+index+").getValue()"  ;  
			} else {
				return "params.getParam(\""+contextID+"\", "+"'"+OID+"', "+index+").setValue(" + value + ");" ;
			}
		}
	}
	
	/**
	 * Ignores an empty OID. A missing context is replaced by the nearest root identifier of the
	 * acceptor's context, and the entry is dropped if that is empty as well. Each context keeps
	 * its OIDs in first-seen order, without duplicates.
	 */
	private void addParameterToAddedList(String paramContextID, String oid) {
		
		if(oid == null || oid.isEmpty()) {
			return;
		}

		if(paramContextID == null || paramContextID.isEmpty()) {
			ContextMatcher contextMatcher = new DeviceContextMatcher();
			
			paramContextID = contextMatcher.getNearestRootIdentifier(acceptor.getContext());
		}
		if(paramContextID == null || paramContextID.isEmpty()) {
			return;
		}
		
		HashMap<String, ArrayList<String>> paramsAdded = getParamsAdded();
		
		ArrayList<String> existingList = new ArrayList<String>();
		if(paramsAdded.containsKey(paramContextID)) {
			existingList = paramsAdded.get(paramContextID);
			if(!existingList.contains(oid)) {
				existingList.add(oid);
			}
			paramsAdded.replace(paramContextID, existingList);
		} else {
			if(!existingList.contains(oid)) {
				existingList.add(oid);
			}
			paramsAdded.put(paramContextID, existingList);
		}
	}
	
	/**
	 * Returns the live map, so a caller holding it sees entries added by later translations.
	 */
	public HashMap<String, ArrayList<String>> getParamsAdded() {
		if(paramsAdded == null) {
			paramsAdded = new HashMap<String, ArrayList<String>>();
		}
		return paramsAdded;
	}
	

	/**
	 * The operator is the single character at index 1 of the helper argument: "'+'" gives "+".
	 * VALUE and VAL_1 must both be present. Extra operands VAL_1_1, VAL_1_2 and so on are appended
	 * while their index is below the map size, and blank or "\"\"" ones are skipped. Example:
	 * VALUE=2, VAL_1=3, VAL_1_1=4 gives "(2 + 3 + 4)".
	 */
	private String TranslateAdd(HashMap<String, String> blockVals, String symbol) {
		
		StringBuffer returnVal = new StringBuffer();
		

		String value1 = blockVals.get("VALUE");
		symbol = symbol.substring(1,2);

		if(value1.startsWith("ID:")) {
			Integer blockID = Integer.parseInt(value1.split(":")[1]);
			
			String newTranslation = panel.getBlockFromID(blockID).getDefinition().getTranslation();
			value1 = getTranslatedLine(blockID, newTranslation, true);
		}
		
		String value2 = blockVals.get("VAL_1");
		if(value2.startsWith("ID:")) {
			Integer blockID = Integer.parseInt(value2.split(":")[1]);
			
			String newTranslation = panel.getBlockFromID(blockID).getDefinition().getTranslation();
			value2 = getTranslatedLine(blockID, newTranslation, true);
		}
		
		// Escaped quotes stored as backslash plus &quot; become a backslash-escaped quote, so
		// string literals stay escaped inside the expression.
		value1 = value1.replace("\\&quot;", "\\\"");
		value2 = value2.replace("\\&quot;", "\\\"");
	
		returnVal.append(value1 + " " + symbol + " " + value2);
		
		for(int i = 1; i < blockVals.size(); i++) {
			if(blockVals.containsKey("VAL_1_"+i)) {
				if(!blockVals.get("VAL_1_"+i).trim().equals("") && !blockVals.get("VAL_1_"+i).trim().equals("\"\"")) {
					String value = blockVals.get("VAL_1_"+i);
					if(value.startsWith("ID:")) {
						Integer blockID = Integer.parseInt(value.split(":")[1]);
						
						String newTranslation = panel.getBlockFromID(blockID).getDefinition().getTranslation();
						value = getTranslatedLine(blockID, newTranslation, true);
					}
					
					value = value.replace("\\&quot;", "\\\"");
					
					returnVal.append(" " + symbol + " " + value.trim());
				}
			}
		}
		
		
		return "(" + returnVal.toString() + ")" ;
	}

		
	/**
	 * The subject comes from VALUE and the first case body from the STATEMENT slot, labelled by
	 * that slot's statement tag. Further cases come from STATEMENT_0 upward, with indices below
	 * the map size minus three. Every case ends in break, so cases never fall through.
	 */
	private String TranslateSwitch(HashMap<String, String> blockVals, String symbol, Block parentBlock) {
				
		StringBuffer returnVal = new StringBuffer();
		

		returnVal.append("switch ");
		
		String value1 = blockVals.get("VALUE");
		if(value1.startsWith("ID:")) {
			Integer blockID = Integer.parseInt(value1.split(":")[1]);
			
			String newTranslation = panel.getBlockFromID(blockID).getDefinition().getTranslation();
			value1 = getTranslatedLine(blockID, newTranslation, true);
		}
	
		returnVal.append("(" + value1 + ") {" );
		value1 = ""; // the body of the first case, empty unless its slot holds blocks
		
		String statement = blockVals.get("STATEMENT");
		if(statement.startsWith("ID:")) {
			Integer blockID = Integer.parseInt(statement.split(":")[1]);
			
			String newTranslation = panel.getBlockFromID(blockID).getDefinition().getTranslation();
			value1 = getTranslatedLine(blockID, newTranslation, true);
		}
		
		
		String operator = parentBlock.getStatementTag("STATEMENT");
		// A "default" tag becomes the default branch, an integer tag such as "3" gives "case 3:",
		// and any other tag such as "on" gives the quoted label case "on":.
		if(operator.equals("default")) {
			returnVal.append(" default: " + value1 + " break; " );
		} else	if(operator.matches("^-?\\d+$")){
			returnVal.append(" case " + operator  + ": " + value1 + " break; " );
		}else {
			returnVal.append(" case \"" + operator  + "\": " + value1 + " break; " );
		}
		
		for(int i = 0; i < blockVals.size()-3; i++) {
			if(blockVals.containsKey("STATEMENT_"+i)) {
				if(!blockVals.get("STATEMENT_"+i).trim().equals("") && !blockVals.get("STATEMENT_"+i).trim().equals("\"\"")) {
					String value = blockVals.get("STATEMENT_"+i);
					if(value.startsWith("ID:")) {
						Integer blockID = Integer.parseInt(value.split(":")[1]);
						
						String newTranslation = panel.getBlockFromID(blockID).getDefinition().getTranslation();
						value = getTranslatedLine(blockID, newTranslation, true);
					}
					
					operator = parentBlock.getStatementTag("STATEMENT_"+i);
					
					if(operator.equals("default")) {
						returnVal.append(" default: " + value + " break; " );
					} else	if(operator.matches("^-?\\d+$")){
						returnVal.append("case " + operator  + ": " + value + " break; " );
					}else {
						returnVal.append("case \"" + operator  + "\": " + value + " break; " );
					}
				} else {
					operator = parentBlock.getStatementTag("STATEMENT_"+i);
					if(operator.equals("default")) {
						returnVal.append(" default: break; " );
					} else	if(operator.matches("^-?\\d+$")){
						returnVal.append("case " + operator  + ": break; " );
					}else {
						returnVal.append("case \"" + operator  + "\": break; " );
					}
				}
			} else {
				if(operator.matches("^-?\\d+$")){
					returnVal.append("case \"" + operator  + "\": break; " );
				}else {
					returnVal.append("case \"" + operator  + "\": break; " );
				}
			}
		}
		
		returnVal.append("}");
		
		return returnVal.toString();
	}
	
	/**
	 * Splits on commas and rejoins the pieces after the first, so "x, f(a, b)" keeps "f(a, b)" as
	 * the value. "x, " gives just "x" for use as an expression; input without text after a comma
	 * makes vars[1] throw.
	 */
	private String TranslateVariable(String arguments) {
		String[] vars = arguments.split(",");
		String varName = vars[0].trim();
		String value = vars[1].trim();
		if(vars.length > 2) {
			StringBuffer valueBuffer = new StringBuffer();
			valueBuffer.append(vars[1]);
			for(int i = 2; i < vars.length; i++) {
				valueBuffer.append(","+vars[i]);
			}
			value = valueBuffer.toString();
		}
				
		if(value.equals("")) {
			return "" + varName + "";
		} else {
			return "" + varName + " = " + value+ ";";
		}
		
	}
	
	/**
	 * Matches exact, case-sensitive phrases to JavaScript comparison operators padded with spaces.
	 * "before" and "after" map to the same operators as "is smaller than" and "is bigger than",
	 * and unknown phrases give "".
	 */
	private String TranslateOperation(String arguments) {
		if(arguments.equals("equals")) {
			return " == ";
		}
		if(arguments.equals("equal to")) {
			return " == ";
		}
		if(arguments.equals("before")) {
			return " < ";
		}
		if(arguments.equals("after")) {
			return " > ";
		}
		if(arguments.equals("is bigger than")) {
			return " > ";
		}
		if(arguments.equals("is smaller than")) {
			return " < ";
		}
		if(arguments.equals("does not equal")) {
			return " != ";
		}
		if(arguments.equals("is bigger or equal to")) {
			return " >= ";
		}
		if(arguments.equals("is smaller or equal to")) {
			return " <= ";
		}
		
		return "";
	}
		
	/**
	 * Only chain heads are serialised directly; their slot values and next blocks are reached
	 * recursively through TranslateBlock. A block with an output that is not plugged into any slot
	 * is therefore neither serialised nor translated.
	 */
	private void createBlockXMLFromCanvas(String name) {
		
		Collection<Integer> blockIDs = panel.getBlockIDs(name);
		
		topLevelBlocks.clear();
		blockNext.clear();
		for(Integer blockID : blockIDs) {
			Block thisBlock = panel.getBlockFromID(blockID);
			
			boolean hasTopFlow = thisBlock.hasTopFlow();
			boolean hasOutput = thisBlock.hasOutput();
			if(!hasTopFlow && !hasOutput) {
				topLevelBlocks.add(thisBlock.getID());
				TranslateBlock(thisBlock);
			}
		}
	
	}
	
	/**
	 * Writes one self-closing <block .../> element holding the ID, escaped type, position and
	 * width, colour where needed, saved device variables, every attribute with its data and
	 * statement tag, and a next pointer. It also records the block's values and next block. Its
	 * own XML is appended before it recurses into child blocks, so a parent always precedes its
	 * children in blockXML.
	 */
	private void TranslateBlock(Block thisBlock) {
		
		StringBuffer thisBlockXML = new StringBuffer();
		thisBlockXML.append("<block id=\""+thisBlock.getID()+"\" ");
		
		thisBlockXML.append("type=\""+thisBlock.getType().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")+"\" ");
		
		thisBlockXML.append("x=\""+thisBlock.getLocation().x+"\" ");
		thisBlockXML.append("y=\""+thisBlock.getLocation().y+"\" ");
		thisBlockXML.append("w=\""+thisBlock.getBlockWidth()+"\" ");
		
		if(thisBlock.getType().endsWith("_variable") || thisBlock.getType().contains("_variable_")) {
			thisBlockXML.append("color=\""+thisBlock.getColor()+"\" ");
		}
		
		// For device blocks, the device is taken from the type marker; if several markers appear,
		// the last matching check decides.
		if (thisBlock.getType().contains("_xpression_") || thisBlock.getType().contains("_acuity_") || thisBlock.getType().contains("_cambot_") || thisBlock.getType().contains("_vdcp_") || thisBlock.getType().contains("_pbus_"))
		{
			String blockType = thisBlock.getType();
			
			String deviceType = "none";
			
			if (thisBlock.getType().contains("_xpression_")) deviceType = "xpression";
			if (thisBlock.getType().contains("_acuity_")) deviceType = "acuity";
			if (thisBlock.getType().contains("_cambot_")) deviceType = "cambot";
			if (thisBlock.getType().contains("_vdcp_")) deviceType = "vdcp";
			if (thisBlock.getType().contains("_pbus_")) deviceType = "pbus";
			
			thisBlockXML.append("color=\""+thisBlock.getColor()+"\" ");
			
			// The device name is the part of the type before "_<device>_", so "cam1_vdcp_play"
			// gives "cam1".
			String deviceName = blockType.substring(0,blockType.indexOf("_"+deviceType+"_"));
			
			HashMap<String,String> savedVars = BlockReader.getSharedRegistry().getDeviceVarsToSave(deviceName);
			
			if (savedVars != null)
			{
				for (String var : savedVars.keySet())
				{
					String value = savedVars.get(var);
					
					// Saved-variable keys lose their first and last characters and are written
					// with a "_" prefix.
					var = var.substring(1, var.length()-1);
					
					thisBlockXML.append("_" + var +"=\""+value+"\" ");
				}
			}
		}
		
		LinkedHashMap<String, Attribute> arguments = thisBlock.getAttributes(true);
		
		ArrayList<Block> blocksToAdd = new ArrayList<Block>();
		HashMap<String, String> theseValues = new HashMap<String, String>();

		ArrayList<String> extendableArgs = new ArrayList<String>();
				
		for(String name : arguments.keySet()) {
			
			Attribute thisAtt = arguments.get(name);
			// Extendable attributes other than statement slots are collected for
			// removeEmptyArguments.
			if (thisAtt.getExtendable() && !thisAtt.getAttType().equals("statement"))
			{
				extendableArgs.add(thisAtt.getName());
			}
		
			String value = thisBlock.getValueOfAttribute(thisAtt.getName());
			
			// Blocks plugged into this slot are serialised after this block.
			if(value.startsWith("ID:")) {
				Integer id = Integer.parseInt(value.split(":")[1]);
				blocksToAdd.add(panel.getBlockFromID(id));
			}
			
			thisBlockXML.append(thisAtt.getName()+"=\""+replaceVisualLogicSpecialCharacters(value)+"\" "); 
			
			String data = thisBlock.getAttributeData(name);
			if(data != null) {
			
				thisBlockXML.append(thisAtt.getName()+ScriptReader.ATTRIBUTE_DATA_SUFFIX+"=\""+replaceVisualLogicSpecialCharacters(data)+"\" ");
			}
			
			if(thisAtt.getAttType().equals("statement")) {
				String tag = thisBlock.getStatementTag(thisAtt.getName());
				if(tag.length() > 0) {
					// Surrounding double quotes are removed from the tag before it is XML-escaped,
					// so a tag stored as "\"on\"" is written as on.
					thisBlockXML.append("statementtag_"+ thisAtt.getName()+"=\""+tag.replaceAll("^\"|\"$", "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")+"\" ");
				}
			}

			theseValues.put(thisAtt.getName(), value);
			
		}
		blockValues.put(thisBlock.getID(), theseValues);
		
		// The block below is recorded in blockNext for translation and written as next="ID:n" in
		// the XML.
		Block nextBlock = thisBlock.getBlockAttachedToConnector("bottomflow");
		if(nextBlock != null) {
			thisBlockXML.append(" next=\"ID:"+nextBlock.getID()+"\" ");
			
			blocksToAdd.add(nextBlock);
			blockNext.put(thisBlock.getID(), nextBlock.getID());
		}
		
		thisBlockXML.append("/>\n");
		
		// Empty extension slots are compacted only for enabled blocks that have extendable
		// attributes.
		if (thisBlock.isEnabled() && extendableArgs.size() > 0)
			thisBlockXML = removeEmptyArguments(thisBlockXML,extendableArgs);
		
		blockXML.append(currentIndent+thisBlockXML);
		
		for(Block newBlock : blocksToAdd) {
			TranslateBlock(newBlock);
		}
	}

	/**
	 * Removes one leading and one trailing double quote, then escapes the rest for XML; null is
	 * returned unchanged.
	 */
	private String replaceVisualLogicSpecialCharacters(String source) {
		
		if(source != null){
			source = source.replaceAll("^\"|\"$", "");
			source = XMLUtils.replaceSpecialCharacters(source);
		}
		return source;
	}
	
	/**
	 * Reparses the single-block XML and writes id, type, x and y first, then every other
	 * attribute. An extension of an extendable attribute (a name that starts with it but is not
	 * equal to it) is renumbered from 1, and empty extensions are skipped. If anything was
	 * skipped, one empty trailing slot per extendable attribute is added. The counter is shared by
	 * all extendable attributes.
	 */
	private StringBuffer removeEmptyArguments(StringBuffer thisBlockXML, ArrayList<String> extendableArgs){
		
		StringBuffer returnVal = new StringBuffer();
		
		DocumentBuilder db = null;
		Document doc = null;
		try {
			db = XMLUtils.getSecuredDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(thisBlockXML.toString()));
			doc = db.parse(is);
		} catch (SAXException | IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		NodeList nodes = doc.getElementsByTagName("block");
		NamedNodeMap attributes = nodes.item(0).getAttributes();
		
		returnVal.append("<block "+attributes.getNamedItem("id")+" ");
		returnVal.append(attributes.getNamedItem("type")+" ");
		returnVal.append(attributes.getNamedItem("x")+" ");
		returnVal.append(attributes.getNamedItem("y"));
		
		int numAttrs = attributes.getLength();
		
		int nonEmptyIndex = 1;
		Boolean removed = false;
		for (int j = 0; j < numAttrs; j++) {
			
			Attr attr = (Attr) attributes.item(j);
			
			String attrName = attr.getNodeName();

			if (!attrName.equals("id") && !attrName.equals("type") && !attrName.equals("x") && !attrName.equals("y")){

				// DOM returns unescaped values, so they are escaped again before being written
				// back into XML text.
				String attrValue = XMLUtils.replaceSpecialCharacters(attr.getNodeValue());
				boolean extension = false;

				for(String extendable: extendableArgs) {

					if(attrName.startsWith(extendable) && !attrName.equals(extendable)) {
						extension = true;
						if (attrValue.equals("")) {
							removed = true;
						} else {
							// Example: VAL_1_1="a", VAL_1_2="" and VAL_1_3="b" become VAL_1_1="a"
							// and VAL_1_2="b", followed by an empty VAL_1_3.
							returnVal.append(" "+extendable+"_"+(nonEmptyIndex)+"=\""+attrValue+"\"");
							nonEmptyIndex = nonEmptyIndex + 1;
						}
					}

				}
				if (!extension) {
					returnVal.append(" "+attrName+"=\""+attrValue+"\"");
				}
			}
		}
		
		if(removed) {
			for (String extendable: extendableArgs) {
				returnVal.append(" "+extendable+"_"+(nonEmptyIndex)+"=\"\" ");
			}
		}
		
		returnVal.append("/>\n");
	
		
		return returnVal;
	}
	
	/**
	 * Joins [4, 7, 9] with "," into "4,7,9"; a null or empty list gives "".
	 */
	public String joinArrayListString(ArrayList<Integer> list, String delimiter) {
		if (list == null || list.size() == 0) {
			return "";
		}
		
		StringBuffer returnVal = new StringBuffer();
		int i = 0;
		for (i = 0; i < (list.size() - 1); i++) {
			returnVal.append(list.get(i) + delimiter);
		}
		returnVal.append(list.get(i));
		return returnVal.toString();
		
	}
	
	/**
	 * Repeatedly finds the device-API header that addFunctions writes and scans forward, counting
	 * braces outside comments, to the brace that closes the function body. It cuts the header and
	 * the function out (leaving a newline in their place) and saves them. Each pass searches the
	 * shortened text from its start, and the loop ends when no header remains or no closing brace
	 * is found. The checksum is then recomputed over what is left.
	 */
	public String extractAndSaveAPIFunctionsFromTextEntry(String translatedText) {
		
		if(translatedText.trim().length() == 0) {
			return translatedText;
		}
		
		int startIndex = -1;
		Pattern pattern = Pattern.compile("// When you click on Apply, this function will be added ");
		
		while (true) {
		
			Matcher matcher = pattern.matcher(translatedText);
			if (matcher.find()) {
				startIndex = matcher.start();
				
	
				boolean inComment = false;
				boolean inLongComment = false;
				int bracketOpenCount = 0;
				
				int endIndex = startIndex;
				
				// find the closing brace of the function body, ignoring braces inside comments
				for (int currentIndex = startIndex; currentIndex < translatedText.length(); currentIndex++) {
			
					if (translatedText.charAt(currentIndex) == '/') {
						currentIndex++;
						if (translatedText.charAt(currentIndex) == '/') {
							inComment = true;
						}
						if (translatedText.charAt(currentIndex) == '*') {
							inLongComment = true;
						}
					}
					if ((translatedText.charAt(currentIndex) == '\n' ||
							translatedText.charAt(currentIndex) == '\r') &&
							inComment) {
						inComment = false;
					}
					if (inLongComment &&
						translatedText.charAt(currentIndex) == '*' &&
						translatedText.charAt(currentIndex + 1) == '/') {
						inLongComment = false;
					}
					
					// The header lines are // comments, so the first brace counted is the
					// function's opening brace.
					if (translatedText.charAt(currentIndex) == '{' && !inComment && !inLongComment) {
						bracketOpenCount++;
					}
					if (translatedText.charAt(currentIndex) == '}' && !inComment && !inLongComment) {
						bracketOpenCount--;
						if (bracketOpenCount == 0) {
							endIndex = currentIndex;
							break;
						}
					}
				}
	
				// endIndex still equals startIndex when no closing brace was found; the loop then
				// stops and leaves that header in the text.
				if (endIndex > startIndex) {
	
					String functionToSave = translatedText.substring(startIndex, endIndex + 1);
					
					translatedText = translatedText.substring(0, startIndex) + "\n" + translatedText.substring(endIndex + 1);
				
					saveAPIFunctionToFile(functionToSave);
				} else {
					break;
				}
						
			} else {
					break;
			}
		}

		translatedText = recalculateChecksum(translatedText);
		
		return translatedText;
	}
	/**
	 * Reads the target path from the second header line after "// ". The function text starts
	 * after the three header lines plus their three newlines. Nothing is updated unless the file
	 * exists.
	 */
	private void saveAPIFunctionToFile(String functionToSave) {

		String[] lines = functionToSave.trim().split("\n");
		String file = lines[1].substring(2).trim();
		
		File updateFile = new File(file);
		if(updateFile.exists()) {
			String functionText = functionToSave.substring(lines[0].length() + lines[1].length() + lines[2].length() + 3);
			// The captured name is the text between "function" and the "(" that follows it on the
			// same line.
			Pattern pattern = Pattern.compile("function *(.*) *\\(");
			Matcher matcher = pattern.matcher(functionText);
			if (matcher.find()) {
				String functionName = matcher.group(1);
				
				DeviceCreator.getSharedRegistry().updateFunctionDefinition(updateFile, functionName, "function_" + functionName, functionText);
				
				String deviceName = updateFile.getName();
				// The device name is the file name with its last four characters removed, so
				// "cam.xml" gives "cam".
				deviceName = deviceName.substring(0, deviceName.length()-4);
				panel.addFunctionToDeviceAPI(deviceName, functionName, "function_" + functionName, functionText);
			}
		}
	}

	/**
	 * Finds the checksum comment and cuts the text from the character before it onward, which
	 * removes the newline that addChecksum placed there. It then recomputes the MD5 with the same
	 * normalisation as addChecksum and appends the new comment with the current indent. Text that
	 * is blank once the comment is cut gives ""; text without a checksum comment is returned
	 * unchanged.
	 */
	public String recalculateChecksum(String translatedText) {
		Pattern pattern = Pattern.compile("/\\*!!<checksum>.*</checksum>!!\\*/");
		Matcher matcher = pattern.matcher(translatedText);
		if(matcher.find()) {
			int startIndex = matcher.start();
			translatedText = translatedText.substring(0, startIndex - 1);
			
			String toCalculate = translatedText.trim();
			String checksum = "";
			
			toCalculate = toCalculate.replaceAll(" ","");
			toCalculate = toCalculate.replaceAll("\t","");
			toCalculate = toCalculate.replaceAll("\n","");
			
			try {
				checksum = AeSimpleMD5.MD5(toCalculate);
			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			if(translatedText.trim().length() == 0) {
				return "";
			} else {
				translatedText = (translatedText+"\n"+currentIndent+"/*!!<checksum>"+checksum+"</checksum>!!*/");
			}
		}
		return translatedText;
	}

	
}
