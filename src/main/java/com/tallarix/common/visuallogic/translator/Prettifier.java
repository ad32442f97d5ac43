/*
 * Converts script text between a compact form, where each if/else, while, for or switch block sits
 * on one line, and a multi-line indented form, using regular expressions and string replacement.
 * prettify expands matching lines in the order if, while, for, switch. Each expander rebuilds a
 * line from its leading whitespace plus one tab and splits the body at "; " through
 * createMultiLine. unprettify runs the reverse passes in the order ifs, while, for, switch,
 * joining bodies back through uncreateMultiLine. Both directions mask escaped "\;" so it never
 * splits or joins statements. The static PrettifyCode path breaks lines at braces and re-indents
 * them, but only when the static off flag is false.
 */
package com.tallarix.common.visuallogic.translator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Prettifier
{
	/**
	 * Static and true, so PrettifyCode returns its input unchanged for every caller until this is
	 * set to false.
	 */
	static Boolean off = true;
	
	public static String PrettifyCode(String scriptLine)
	{
		if(off) {return scriptLine;}
	
		// The order matters: the empty else is dropped and spaces hugging braces are removed
		// before newlines are inserted, so "if (a) { x; } else {  }" ends as "if (a) {\nx;\n}"
		// with no stray spaces.
		scriptLine = scriptLine.replace("} else {  }", "}");
		scriptLine = scriptLine.replace("{ ", "{");
		scriptLine = scriptLine.replace(" }", "}");
    	scriptLine = scriptLine.replace("{", "{\n");
    	scriptLine = scriptLine.replace("}", "\n}");
    	
     	return reIndentCode(scriptLine);
	}


	/**
	 * Moves at most one tab level per line: a line holding any "}" loses a tab before it is
	 * written, and a line holding any "{" adds a tab after it. So "} else {" stays at the outer
	 * level while the lines after it are indented again.
	 */
	public static String reIndentCode(String script)
	{
		StringBuffer returnVal = new StringBuffer();
		String[] lines = script.split("\n");
		String indent = "";

		for (String line : lines)
		{
			// The length difference counts occurrences, e.g. "{{x" is 3 characters against "x" at
			// 1, giving 2.
			int countOpen = line.length() - line.replace("{", "").length();
			int countClose = line.length() - line.replace("}", "").length();
			
			// A tab is removed only when one exists, so the indent never goes below empty.
			if(countClose > 0 && indent.length() > 0)
			{
				indent = indent.substring(0, indent.length() - 1);
			}
			else if(countClose > 0)
			{
				countOpen = 0; // at the top level, a line that closes a brace opens no level either: "x = {};"
			}
			
			returnVal.append(indent + line + "\n");
			
			if(countOpen > 0)
			{
				indent += "\t";
			}
		}

		return returnVal.toString();
	}


	public void prettifyScriptTest(String script)
	{
	}
	
	
	public String unprettify(String script)
	{
		script = unprettifyIfs(script);
		script = unprettifyWhile(script);
		script = unprettifyFor(script);
		script = unprettifySwitch(script);
		
		return script;
	}
	

	/**
	 * Group 1 takes the header with its parentheses and group 2 the body up to the first "}" after
	 * the opening brace. For example, "for (i in x)\n{\n\ta;\n\tb;\n}" becomes "for (i in x) { a;
	 * b; }".
	 */
	private String unprettifyFor(String script)
	{
		Pattern pattern = Pattern.compile("for (.*?)[ \n\t]*\\{(.*?)\\}", Pattern.DOTALL);
		Matcher m = pattern.matcher(script);
		
		int startIndex = 0;
		StringBuffer returnVal = new StringBuffer();
		while (m.find()) 
		{
			// Text between matches is copied as is, and the tail after the last match is appended
			// below.
			returnVal.append(script.subSequence(startIndex, m.start()));
			returnVal.append("for ");
			returnVal.append(m.group(1).trim());
			returnVal.append(" { ");
			returnVal.append(uncreateMultiLine(m.group(2).trim()));
			returnVal.append(" }");
			startIndex = m.end();
		}
		returnVal.append(script.subSequence(startIndex, script.length()));
			
		return returnVal.toString();
	}
	
	
	/**
	 * Same shape as unprettifyFor, except that the body goes through unprettifyCaseStatement.
	 */
	private String unprettifySwitch(String script)
	{
		Pattern pattern = Pattern.compile("switch (.*?)[ \n\t]*\\{(.*?)\\}", Pattern.DOTALL);
		Matcher m = pattern.matcher(script);
		
		int startIndex = 0;
		StringBuffer returnVal = new StringBuffer();
		while (m.find()) 
		{
			returnVal.append(script.subSequence(startIndex, m.start()));
			returnVal.append("switch ");
			returnVal.append(m.group(1).trim());
			returnVal.append(" { ");
			returnVal.append(unprettifyCaseStatement(m.group(2).trim()));
			returnVal.append(" }");
			startIndex = m.end();
		}
		returnVal.append(script.subSequence(startIndex, script.length()));
			
		return returnVal.toString();
	}
	
	
	/**
	 * Statements are joined first, then each case body is pulled onto its case line, e.g. "case
	 * 1:\n\ta;" becomes "case 1: a;"; "default:" gains a leading space.
	 */
	private String unprettifyCaseStatement(String caseStatement)
	{
		caseStatement = uncreateMultiLine(caseStatement);
		caseStatement = caseStatement.replaceAll("case (.*?):[\n \t]*", "case $1: ");
		caseStatement = caseStatement.replaceAll("default:[\n \t]*", " default: ");
		
		return caseStatement;
	}
	

	
	/**
	 * Same shape as unprettifyFor, for while blocks.
	 */
	private String unprettifyWhile(String script)
	{
		Pattern pattern = Pattern.compile("while (.*?)[ \n\t]*\\{(.*?)\\}", Pattern.DOTALL);
		Matcher m = pattern.matcher(script);
		
		int startIndex = 0;
		StringBuffer returnVal = new StringBuffer();
		while (m.find()) 
		{
			returnVal.append(script.subSequence(startIndex, m.start()));
			returnVal.append("while ");
			returnVal.append(m.group(1).trim());
			returnVal.append(" { ");
			returnVal.append(uncreateMultiLine(m.group(2).trim()));
			returnVal.append(" }");
			startIndex = m.end();
		}
		returnVal.append(script.subSequence(startIndex, script.length()));
			
		return returnVal.toString();
	}
	

	
	public String unprettifyIfs(String script)
	{
		// First attempt to change all single if's to one line if's. All if's are assumed to have
		// a body surrounded by { }, and end with a line containing only }
		Pattern pattern = Pattern.compile("if \\((.*?)\\)[ \n\t]*\\{(.*?)}\n", Pattern.DOTALL);
		// The lazy body runs to the first "}" that directly precedes a newline. In an if/else,
		// that is the brace after the else branch, so this pass yields "if (a) { x; } else {\n\ty;
		// }\n".
		Matcher m = pattern.matcher(script);
		
		int startIndex = 0;
		StringBuffer returnVal = new StringBuffer();
		while (m.find()) 
		{
			returnVal.append(script.subSequence(startIndex, m.start()));
			returnVal.append("if (");
			returnVal.append(m.group(1).trim());
			returnVal.append(") { ");
			returnVal.append(uncreateMultiLine(m.group(2).trim()));
			returnVal.append(" }\n");
			startIndex = m.end();
		}
		returnVal.append(script.subSequence(startIndex, script.length()));
			
		script = returnVal.toString();
			
		// This pass collapses the else branch left by the first pass. From the example above,
		// group 1 is "(a) { x; " and group 2 trims to "y;", which gives "if (a) { x; } else { y;
		// }".
		pattern = Pattern.compile("if (.*?)} else \\{(.*?)\\}", Pattern.DOTALL);
		m = pattern.matcher(script);
		
		startIndex = 0;
		returnVal = new StringBuffer();
		while (m.find()) 
		{
			returnVal.append(script.subSequence(startIndex, m.start()));
			returnVal.append("if ");
			returnVal.append(m.group(1).trim());
			returnVal.append(" } else { ");
			returnVal.append(uncreateMultiLine(m.group(2).trim()));
			returnVal.append(" }");
			startIndex = m.end();
		}
		returnVal.append(script.subSequence(startIndex, script.length()));
			
		return returnVal.toString();
	}

			
	public String prettify(String script)
	{
		script = prettifyIf(script);
		script = prettifyWhile(script);
		script = prettifyFor(script);
		script = prettifySwitch(script);
		
		return script;
	}
	
	
	/**
	 * A line matches only when it is entirely "<ws>for (<cond>) {<body>}". For example, "\tfor (i)
	 * {a; b;}" becomes "\tfor (i)\n\t{\n\t\ta;\n\t\tb;\n\t}".
	 */
	private String prettifyFor(String script)
	{
		String[] lines = script.split("\n");
		// One output entry per input line; an entry may hold several lines, and the join restores
		// them in order.
		String[] returnLines = new String[lines.length];
		Pattern pattern = Pattern.compile("([ \t]*)for \\((.*?)\\) \\{(.*?)\\}");
		Matcher m = null;
		for (int i = 0; i < lines.length; i++)
		{
			m = pattern.matcher(lines[i]);
			if (m.matches()) 
			{
				StringBuffer ifLine = new StringBuffer();
				ifLine.append(m.group(1));
				ifLine.append("for (" + m.group(2) + ")");
				ifLine.append("\n" + m.group(1) + "{");
				ifLine.append("\n" + m.group(1) + "\t" +createMultiLine(m.group(3).trim(), m.group(1) + "\t"));
				ifLine.append("\n" + m.group(1) + "}");
				returnLines[i] = ifLine.toString();
			}
			else
			{
				returnLines[i] = lines[i];
			}
		}
		
		// String.split drops trailing empty strings, so trailing newlines of the input are not
		// kept.
		return String.join("\n", returnLines);
	}
	
	
	/**
	 * Same shape as prettifyFor, with the body laid out by prettifyCaseStatement.
	 */
	private String prettifySwitch(String script)
	{
		String[] lines = script.split("\n");
		String[] returnLines = new String[lines.length];
		Pattern pattern = Pattern.compile("([ \t]*)switch \\((.*?)\\) \\{(.*?)\\}");
		Matcher m = null;
		for (int i = 0; i < lines.length; i++)
		{
			m = pattern.matcher(lines[i]);
			if (m.matches()) 
			{
				StringBuffer switchLine = new StringBuffer();
				switchLine.append(m.group(1));
				switchLine.append("switch (" + m.group(2) + ")");
				switchLine.append("\n" + m.group(1) + "{");
				switchLine.append("\n" + m.group(1) + "\t" +prettifyCaseStatement(m.group(3).trim(), m.group(1) + "\t"));
				switchLine.append("\n" + m.group(1) + "}");
				returnLines[i] = switchLine.toString();
			}
			else
			{
				returnLines[i] = lines[i];
			}
		}
		
		return String.join("\n", returnLines);
	}
	
	
	/**
	 * With indent "\t", the body "case 1: a; case 2: b;" first splits into "case 1: a;" and
	 * "\tcase 2: b;". Each line is then broken after its first colon, putting the statement on the
	 * next line at indent plus a tab.
	 */
	private String prettifyCaseStatement(String caseStatement, String indent)
	{
		caseStatement = createMultiLine(caseStatement, indent);
		
		String[] lines = caseStatement.split("\n");
		String[] returnLines = new String[lines.length];
		Pattern casePattern = Pattern.compile("([ \t]*)case (.*?):(.*)");
		Pattern defaultPattern = Pattern.compile("([ \t]*)default:(.*)");
		Matcher m = null;
		for (int i = 0; i < lines.length; i++)
		{
			m = casePattern.matcher(lines[i]);
			if (m.find()) 
			{
				returnLines[i] = m.group(1) + "case " + m.group(2) + ":\n" + indent + "\t" +m.group(3).trim();
			}
			else
			{
				m = defaultPattern.matcher(lines[i]);
				if (m.find()) 
				{
					returnLines[i] = m.group(1) +  "default:\n" + indent + "\t" + m.group(2).trim();
				}
				else
				{
					// Lines that are neither case nor default get one extra tab.
					returnLines[i] = "\t" + lines[i];
				}
			}
		}
		
		return String.join("\n", returnLines);
	}

	
	/**
	 * Same shape as prettifyFor, for while blocks.
	 */
	private String prettifyWhile(String script)
	{
		String[] lines = script.split("\n");
		String[] returnLines = new String[lines.length];
		Pattern pattern = Pattern.compile("([ \t]*)while \\((.*?)\\) \\{(.*?)\\}");
		Matcher m = null;
		for (int i = 0; i < lines.length; i++)
		{
			m = pattern.matcher(lines[i]);
			if (m.matches()) 
			{
				StringBuffer ifLine = new StringBuffer();
				ifLine.append(m.group(1));
				ifLine.append("while (" + m.group(2) + ")");
				ifLine.append("\n" + m.group(1) + "{");
				ifLine.append("\n" + m.group(1) + "\t" +createMultiLine(m.group(3).trim(), m.group(1) + "\t"));
				ifLine.append("\n" + m.group(1) + "}");
				returnLines[i] = ifLine.toString();
			}
			else
			{
				returnLines[i] = lines[i];
			}
		}
		
		return String.join("\n", returnLines);
	}

	
	/**
	 * Only lines holding both a then and an else branch match; an if without else passes through
	 * unchanged.
	 */
	public String prettifyIf(String script)
	{
		String[] lines = script.split("\n");
		String[] returnLines = new String[lines.length];
		Pattern pattern = Pattern.compile("([ \t]*)if \\((.*?)\\) \\{(.*?)\\} else \\{(.*?)\\}");
		Matcher m = null;
		for (int i = 0; i < lines.length; i++)
		{
			m = pattern.matcher(lines[i]);
			if (m.matches()) 
			{
				StringBuffer ifLine = new StringBuffer();
				ifLine.append(m.group(1));
				ifLine.append("if (" + m.group(2) + ")");
				ifLine.append("\n" + m.group(1) + "{");
				ifLine.append("\n" + m.group(1) + "\t" +createMultiLine(m.group(3).trim(), m.group(1) + "\t"));
				ifLine.append("\n" + m.group(1) + "} else {");
				ifLine.append("\n" + m.group(1) + "\t" + createMultiLine(m.group(4).trim(), m.group(1) + "\t"));
				ifLine.append("\n" + m.group(1) + "}");
				returnLines[i] = ifLine.toString();
			}
			else
			{
				returnLines[i] = lines[i];
			}
		}
		
		return String.join("\n", returnLines);
	}
	
	
	// Escaped semicolons are masked so they don't act as statement separators
	private String uncreateMultiLine(String multiStatement)
	{
		// The regex "\\\\;" matches a literal "\;", and in the last step the replacement "\\\\;"
		// writes one back. Joining happens only where ";" is followed by a newline, so
		// "a;\n\t\tb;" becomes "a; b;".
		multiStatement = multiStatement.replaceAll("\\\\;", "~ESCAPEDSEMICOLON~");
		multiStatement = multiStatement.replaceAll(";\n[ \t]*", "; ");
		multiStatement = multiStatement.replaceAll("~ESCAPEDSEMICOLON~", "\\\\;");
		
		return multiStatement;
	}
	
	
	private String createMultiLine(String multiStatement, String spacing)
	{
		multiStatement = multiStatement.replaceAll("\\\\;", "~ESCAPEDSEMICOLON~");
		// With the mask in place, "a\; b; c;" and spacing "\t" give "a\; b;\n\tc;", so the escaped
		// semicolon is not split.
		multiStatement = multiStatement.replaceAll("; ", ";\n" + spacing);
		multiStatement = multiStatement.replaceAll("~ESCAPEDSEMICOLON~", "\\\\;");
		
		return multiStatement;
	}

}
