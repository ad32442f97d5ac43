package com.tallarix.common.visuallogic.readers;

import com.tallarix.common.visuallogic.blocks.Attribute;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class APItoBlockParser
{
	BlockReader BR = null;
	/**
	 * dirName may be a directory, in which case every file in it is scanned, or a single file.
	 */
	public APItoBlockParser(String dirName, BlockReader blockReader)
	{
		BR = blockReader;
		File[] apiFileList = null;
		File apiDir = new File(dirName);
		if (apiDir.isDirectory())
		{
			apiFileList = apiDir.listFiles();
		}
		else
		{
			apiFileList = new File[1];
			apiFileList[0] = apiDir;
		}

		for (File apiFile : apiFileList)
		{
			String fileName = apiFile.getName();
			String extension = null;

			if (fileName.contains(".")) // Does this file have an extension
			{
				extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
				fileName = fileName.substring(0, fileName.lastIndexOf("."));
				// Only a lowercase "js" extension is parsed. Files without a dot are skipped.
				if (extension.equals("js"))
				{
					parseJSFileForFunctions(apiFile);
				}
			}
		}
	}

	/**
	 * parseJSFileForFunctions Parse a JS file passed into a constructor, and load each of the function definitions found within
	 *
	 * @param file
	 */
	private void parseJSFileForFunctions(File file)
	{
		ArrayList<String> allMatches = new ArrayList<String>();
		try
		{
		BufferedReader reader = new BufferedReader(new FileReader(file));
		StringBuilder contents = new StringBuilder();
		while (reader.ready())
		{
			// Lines are joined with no separator, so the whole file becomes one string that
			// patterns can run across.
			contents.append(reader.readLine());
		}
		reader.close();

		String stringContents = contents.toString();

		// Group 1 is the name and group 2 the raw parameter text. Scanning resumes after the
		// opening brace, so functions nested in a body are found too.
		Matcher m = Pattern.compile("function (.*?)\\((.*?)\\) *\\{").matcher(stringContents);
		while (m.find())
		{
			int end = m.end() - 1, level = 1; // the body ends at the brace that closes the function's own
			// Counts braces from just after the opening one. For example, "{a{b}c}" ends at the
			// last "}". If braces never close, the body runs to the end of the file.
			while (level > 0 && ++end < stringContents.length())
			{
				level += stringContents.charAt(end) == '{' ? 1 : stringContents.charAt(end) == '}' ? -1 : 0;
			}
			ParseFunction(m.group(1), m.group(2), stringContents.substring(m.end(), end), file.getName());
			allMatches.add(m.group());
		}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	private void ParseFunction(String name, String arguments, String body, String fileName)
	{
		BlockDefinition thisBlock = new BlockDefinition();
 		thisBlock.setName(name);
 		thisBlock.setTitle(name);
 		thisBlock.setColor("#665566");

 		thisBlock.setEditable(false); // No function inside function...it must be imported to expandable function.

 		thisBlock.setOutput(true);  // Assume value return unless return; or return with no value is found.

 		// A return counts as returning a value unless only whitespace and then ";" or "}" follow
 		// it. "return x;" gives an output block; "return;" gives a flow block. \b keeps "returned"
 		// from matching.
 		Pattern pattern = Pattern.compile("\\breturn\\b(?!\\s*[;}])");
 		Matcher m = pattern.matcher(body);
 		if (m.find())
 		{
 			thisBlock.setOutput(true);
 			thisBlock.setBottomFlow(false);
 			thisBlock.setTopFlow(false);
		}
 		else // We have a flow function, and not a function;
 		{
 			thisBlock.setOutput(false);
 			thisBlock.setBottomFlow(true);
 			thisBlock.setTopFlow(true);
 		}

 		LinkedHashMap<String,Attribute> theseAttrib = new LinkedHashMap<String, Attribute>();

		// Empty parameter text gives no attributes. Names are trimmed and kept in order, and a
		// repeated name keeps a single entry.
		for (String arg : arguments.trim().isEmpty() ? new String[0] : arguments.split(","))
		{
			arg = arg.trim();

			Attribute thisArg = new Attribute();
			thisArg.setAttType("internal");
			thisArg.setName(arg);
			thisArg.setTag(arg);
			thisArg.setType("entry");
			theseAttrib.put(arg, thisArg);
		}
 		thisBlock.setArguments(theseAttrib);
 		BR.addBlockDefinition(name, thisBlock);
 	}
}
