/*
 * Creates and edits device XML files kept under the VisualLanguage/blocks/Devices directory of the
 * Eclipse home location. createDevice writes a new file with a deviceapi root holding HOST and
 * PORT arguments, an empty api element and two getter blocks. updateFunctionDefinition parses a
 * device file, replaces or appends one function in the api text, and rebuilds or removes one block
 * element from the definition BlockReader holds, then writes the whole document back to the same
 * file. getFunctionDefinition reads a function's text back using the same brace-matching scan.
 * Device names are mapped to files by getFileFromPath, which resolves name + ".xml" in that
 * directory and returns null when any level is missing.
 */
package com.tallarix.common.visuallogic.sidepanels.newDeviceType;

import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.visuallogic.blocks.Attribute;
import com.tallarix.common.visuallogic.blocks.BlockDefinition;
import com.tallarix.common.visuallogic.readers.BlockReader;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DeviceCreator {
    
    /**
     * Created on the first call to getSharedRegistry and reused afterwards; the class has no other
     * fields, so every instance method works only on the files it is given or resolves.
     */
    private static DeviceCreator shared = null;
    public static DeviceCreator getSharedRegistry() {
        if( shared == null ) {
            shared = new DeviceCreator();
        }
        return shared;
    }
    
    /**
     * Returns the written file, or null when the home, blocks or Devices directory is missing or
     * one of the caught exceptions occurs. The target file is not checked for existence before
     * writing.
     */
    public File createDevice(String name, String ipaddress, String port) {
        try {
            // Spaces are replaced with %20 so the property parses as a URI, e.g. "file:/C:/My
            // Apps/" becomes "file:/C:/My%20Apps/"; File(URI) then needs an absolute file URI.
            File homeDir = new File( new URI( System.getProperty( "eclipse.home.location" ).replace(" ", "%20")));
            if( !homeDir.exists() ) {
                return null;
            }
            File blockDir = new File( homeDir, "VisualLanguage/blocks" );
            if( !blockDir.exists() || !blockDir.isDirectory() ) {
                return null;
            }
            File deviceDir = new File( blockDir, "Devices" );
            if( !deviceDir.exists() || !deviceDir.isDirectory() ) {
                return null;
            }
            // The same name is used for the file name, the deviceapi name attribute and the prefix
            // of the default block names.
            File newDeviceFile = new File( deviceDir, name + ".xml" );
            
            
            final DocumentBuilder docBuilder = XMLUtils.getSecuredDocumentBuilder();
            final Document doc = docBuilder.newDocument();
            final Element rootElement = doc.createElement( "deviceapi" );
            rootElement.setAttribute( "name", name );
            doc.appendChild( rootElement );
            
            // The argument variables HOST and PORT are what the default blocks' translations
            // ~HOST~ and ~PORT~ refer to, so the two must stay in step.
            Element arguments = doc.createElement( "arguments" );
            Element argIP = doc.createElement( "argument" );
            argIP.setAttribute( "name", "IP Address" );
            argIP.setAttribute( "variable", "HOST" );
            argIP.setAttribute( "default", ipaddress );
            arguments.appendChild( argIP );
            Element argPort = doc.createElement( "argument" );
            argPort.setAttribute( "name", "Port" );
            argPort.setAttribute( "variable", "PORT" );
            argPort.setAttribute( "default", port );
            arguments.appendChild( argPort );
            rootElement.appendChild( arguments );
            
            // The api element starts empty; functions are added to its text later by
            // updateFunctionDefinition.
            Element api = doc.createElement( "api" );
            rootElement.appendChild( api );
            Element blocks = doc.createElement( "blocks" );
            createDefaultBlocksForIpAndPort( blocks, name );
            rootElement.appendChild( blocks );
            
            final Transformer transformer = XMLUtils.getSecuredTransformer();
            final DOMSource source = new DOMSource( doc );
            final StreamResult result = new StreamResult( newDeviceFile );
            transformer.transform( source, result );
            return newDeviceFile;
        } catch (URISyntaxException e) {
            e.printStackTrace();
        } catch (TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Appends two blocks named from the device, e.g. device "Pump" gives "Pump_getIPAddress" and
     * "Pump_getPort". Both have no top or bottom flow, produce an output, and translate to the
     * matching argument variable.
     */
    private void createDefaultBlocksForIpAndPort(Element blocks, String name) {
        Document doc = blocks.getOwnerDocument();
        
        // IP Address Function block
        Element ipblock = doc.createElement( "block" );
        ipblock.setAttribute( "name", name + "_getIPAddress" );
        Element title = doc.createElement( "title" );
        title.setTextContent( "get IP Address" );
        ipblock.appendChild( title );
        Element bottomFlow = doc.createElement( "bottom_flow" );
        bottomFlow.setTextContent( "false" );
        ipblock.appendChild( bottomFlow );
        Element topFlow = doc.createElement( "top_flow" );
        topFlow.setTextContent( "false" );
        ipblock.appendChild( topFlow );
        Element output = doc.createElement( "output" );
        output.setTextContent( "true" );
        ipblock.appendChild( output );
        Element translation = doc.createElement( "translation" );
        translation.setTextContent( "~HOST~" );
        ipblock.appendChild( translation );
        
        blocks.appendChild(ipblock);
        
        // Port Function block
        Element portblock = doc.createElement( "block" );
        portblock.setAttribute( "name", name + "_getPort" );
        Element porttitle = doc.createElement( "title" );
        porttitle.setTextContent( "get Port" );
        portblock.appendChild( porttitle );
        Element portbottomFlow = doc.createElement( "bottom_flow" );
        portbottomFlow.setTextContent( "false" );
        portblock.appendChild( portbottomFlow );
        Element porttopFlow = doc.createElement( "top_flow" );
        porttopFlow.setTextContent( "false" );
        portblock.appendChild( porttopFlow );
        Element portoutput = doc.createElement( "output" );
        portoutput.setTextContent( "true" );
        portblock.appendChild( portoutput );
        Element porttranslation = doc.createElement( "translation" );
        porttranslation.setTextContent( "~PORT~" );
        portblock.appendChild( porttranslation );
        
        blocks.appendChild(portblock);
    }

    /**
     * Same as the five-argument form with deleteBlock false, so the block is rebuilt rather than
     * removed.
     */
    public void updateFunctionDefinition(File updateFile, final String function, final String blockName, final String content) {
        updateFunctionDefinition(updateFile, function, blockName, content, false);
    }
	/**
	 * Only the first top-level child named deviceapi is edited; missing api or blocks elements are
	 * created under it first. The document is written back whenever parsing succeeds, even when no
	 * deviceapi root exists and nothing changed. Failures are printed and the file is left as it
	 * was.
	 */
	public void updateFunctionDefinition(File updateFile, final String function, final String blockName, final String content, final boolean deleteBlock) {
		try {

			final DocumentBuilder builder = XMLUtils.getSecuredDocumentBuilder();
			final Document document = builder.parse( updateFile );
			
	        final NodeList childNodes = document.getChildNodes();
	        for (int j = 0; j < childNodes.getLength(); j++) {
	        	if( !childNodes.item( j ).getNodeName().equals( "deviceapi" ) ) {
	        		continue;
	        	}
	        	final NodeList contentNodes = childNodes.item( j ).getChildNodes();
	        	Node apiNode = null;
	        	Node blockNode = null;
	        	// The loop does not stop at a match, so when several api or blocks children exist
	        	// the last one of each is used.
	        	for(int i = 0; i < contentNodes.getLength(); i++) {
	        		if( contentNodes.item( i ).getNodeName().equals( "api" ) ) {
	        			apiNode = contentNodes.item( i );
	        		}
	        		if( contentNodes.item( i ).getNodeName().equals( "blocks" ) ) {
	        			blockNode = contentNodes.item( i );
	        		}
	        	}
	        	if( apiNode == null ) {
	        		final Document doc = childNodes.item( j ).getOwnerDocument();
	                apiNode = doc.createElement( "api" );
	                childNodes.item( j ).appendChild( apiNode );
	        	}
	        	// The function text is edited before the block, and both edits finish before the
	        	// single write at the end.
	        	updateFunctionInNode(apiNode, function, content);
	        	if( blockNode == null ) {
	        		final Document doc = childNodes.item( j ).getOwnerDocument();
	        		blockNode = doc.createElement( "blocks" );
	        		childNodes.item( j ).appendChild( blockNode );
	        	}
	        	if( deleteBlock ) {
	        	    updateBlockInNode(blockNode, blockName, true);
	        	} else {
	        	    updateBlockInNode(blockNode, blockName);
	        	}
	        	break;
	        }
	        final Transformer transformer = XMLUtils.getSecuredTransformer();
            final DOMSource source = new DOMSource( document );
            final StreamResult result = new StreamResult( updateFile );
            transformer.transform( source, result );
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}
    
	/**
	 * The name is resolved to a device file first; an unknown device returns without touching any
	 * file.
	 */
	public void updateFunctionDefinition(String deviceClickedPath,
			final String function, final String blockName, final String content) {
		final File updateFile = getFileFromPath( deviceClickedPath );
		if( updateFile == null ) {
			return;
		}
		updateFunctionDefinition( updateFile, function, blockName, content );
	}


	private void updateBlockInNode(Node blockTag, final String blockName) {
	    updateBlockInNode(blockTag, blockName, false);
	}
    /**
     * Needs a definition for blockName in BlockReader; without one nothing changes, not even a
     * deletion. Every child whose name attribute equals blockName is emptied, and removed when
     * deleting. Otherwise the last match, or a newly appended block when none matched, is refilled
     * from the definition.
     */
    private void updateBlockInNode(Node blockTag, final String blockName, final boolean deleteBlock) {
        final BlockDefinition blockDef = BlockReader.getSharedRegistry().getBlockDefinition( blockName );
        if( blockDef == null ) {
            return;
        }
        final NodeList childNodes = blockTag.getChildNodes();
        Boolean found = false;
        Element blockElem = null;
        for (int j = 0; j < childNodes.getLength(); j++) {
            // Text and comment nodes have no attributes, so only elements carrying a name
            // attribute are compared.
            if( childNodes.item( j ).getAttributes() != null && childNodes.item( j ).getAttributes().getNamedItem( "name" ) !=  null ) {
                if( childNodes.item( j ).getAttributes().getNamedItem( "name" ).getTextContent().equals(blockName)) {
                    found = true;
                    blockElem = (Element) childNodes.item( j );
                    // Children are removed from the end until none remain; the element keeps its
                    // name attribute so createBlockTag can refill it in place.
                    Node childToDelete = blockElem.getLastChild();
                    
                    while( childToDelete != null ) {
                        blockElem.removeChild( childToDelete );
                        childToDelete = blockElem.getLastChild();
                    }
                    if( deleteBlock ) {
                        blockTag.removeChild( childNodes.item( j ) );
                    }
                }
            }
        }
        // A new block is appended only when updating, so deleting a block that is absent leaves
        // the file's blocks unchanged.
        if( !found && !deleteBlock ) {
            final Document top = blockTag.getOwnerDocument();
            blockElem = top.createElement( "block" );
            blockElem.setAttribute( "name", blockName );
            blockTag.appendChild(blockElem);
        }
        if( !deleteBlock ) {
            createBlockTag(blockDef, blockElem);
        }
    }
	    
    /**
     * Writes the block's children in a fixed order: title, help, color, arguments, bottom_flow,
     * top_flow, width, output, translation. Each argument becomes an element named by its type,
     * with a name attribute, an extendable attribute only when true, and tag, type, default and
     * choices children. The LinkedHashMap keeps the definition's argument order in the file.
     */
    private void createBlockTag(final BlockDefinition blockDef, Element blockElem) {
        final Document doc = blockElem.getOwnerDocument();
        
        Element title = doc.createElement( "title" );
        title.setTextContent( blockDef.getTitle() );
        blockElem.appendChild( title );
        
        Element help = doc.createElement( "help" );
        help.setTextContent( blockDef.getHelp() );
        blockElem.appendChild( help );

        Element color = doc.createElement( "color" );
        color.setTextContent( blockDef.getColor() );
        blockElem.appendChild( color );
            
        Element arguments = doc.createElement( "arguments" );
        LinkedHashMap<String, Attribute> args = blockDef.getArguments();
        for(String name :args.keySet()){
            Attribute attribute = args.get( name );
            Element thisAtt = doc.createElement( attribute.getType() );
            thisAtt.setAttribute( "name", attribute.getName() );
            if( attribute.getExtendable() ) {
                thisAtt.setAttribute( "extendable", "true" );
            }
            Element thisTag = doc.createElement( "tag" );
            thisTag.setTextContent( attribute.getTag() );
            thisAtt.appendChild( thisTag );
            Element thisAttType = doc.createElement( "type" );
            thisAttType.setTextContent( attribute.getAttType() );
            thisAtt.appendChild( thisAttType );
            Element thisDefault = doc.createElement( "default" );
            thisDefault.setTextContent( attribute.getDefaultValue() );
            thisAtt.appendChild( thisDefault );
            Element thisChoices = doc.createElement( "choices" );
            thisChoices.setTextContent( attribute.getChoices() );
            thisAtt.appendChild( thisChoices );
            arguments.appendChild( thisAtt );
        }
        blockElem.appendChild( arguments );
        
        Element bf = doc.createElement( "bottom_flow" );
        bf.setTextContent( blockDef.getBottomFlow().toString() );
        blockElem.appendChild( bf );
        Element tf = doc.createElement( "top_flow" );
        tf.setTextContent( blockDef.getTopFlow().toString() );
        blockElem.appendChild( tf );
        
        Element thisWidth = doc.createElement( "width" );
        thisWidth.setTextContent( blockDef.getWidth().toString() );
        blockElem.appendChild( thisWidth );
        
        Element thisOutput = doc.createElement( "output" );
        thisOutput.setTextContent( blockDef.getOutput().toString() );
        
        // The tag attribute is written only for a non-null, non-empty output tag.
        if( (blockDef.getOutputTag() != null) && (blockDef.getOutputTag().length() > 0) ) {
            thisOutput.setAttribute( "tag", blockDef.getOutputTag() );
        }
        blockElem.appendChild( thisOutput );
        Element thisTrans = doc.createElement( "translation" );
        thisTrans.setTextContent( blockDef.getTranslation().toString() );
        blockElem.appendChild( thisTrans );
    }
	
	/**
	 * The trimmed content replaces the last function whose header matches the pattern, or is
	 * appended after a blank line when none matches. With empty content, as
	 * removeFunctionTextForDevice passes, the function's text is cut out. The result is trimmed
	 * before it is stored.
	 */
	private void updateFunctionInNode(final Node apiNode, final String function, String content) {
		
		content = content.trim();
		
		String apiContent = apiNode.getTextContent();
		int startIndex = -1;
		
		// Pattern.quote makes the name literal; spaces are allowed before and after it, so
		// "function  getTemp (" matches for getTemp.
		Pattern pattern = Pattern.compile( "function *" + Pattern.quote( function ) + " *\\(" );
		Matcher matcher = pattern.matcher( apiContent );
		// Every match overwrites startIndex, so the last header in the text wins.
		while( matcher.find() ) {
			startIndex = matcher.start();
		}
		if( startIndex != -1 ) {
			boolean inComment = false;
			boolean inLongComment = false;
			int bracketOpenCount = 0;
			int endIndex = startIndex;
			// Find the brace closing the function body, ignoring braces inside comments
			for(int currentIndex = startIndex; currentIndex < apiContent.length(); currentIndex++ ) {
				if( apiContent.charAt( currentIndex ) == '/' ) {
					currentIndex++;
					if( apiContent.charAt( currentIndex ) == '/' ) {
						inComment = true;
					}
					if( apiContent.charAt( currentIndex ) == '*' ) {
						inLongComment = true;
					}
				}
				if( (apiContent.charAt( currentIndex ) == '\n' || apiContent.charAt( currentIndex ) == '\r' ) && inComment ) {
					inComment = false;
				}
				if( inLongComment && (apiContent.charAt( currentIndex ) == '*' && apiContent.charAt( currentIndex + 1 ) == '/') ) {
					inLongComment = false;
				}
				if( apiContent.charAt( currentIndex ) == '{' && !inComment && !inLongComment ) {
					bracketOpenCount++;
				}
				if( apiContent.charAt( currentIndex ) == '}' && !inComment && !inLongComment ) {
					bracketOpenCount--;
					if( bracketOpenCount == 0 ) {
						endIndex = currentIndex;
						break;
					}
				}
			}
			// endIndex stays equal to startIndex when no balancing brace is found, and then the
			// text is left unchanged. With the example above, the text becomes substring(0, 0) +
			// content + substring(15).
			if( endIndex > startIndex ) {
				apiContent = apiContent.substring( 0, startIndex ) + content + apiContent.substring( endIndex + 1 );
				apiNode.setTextContent( apiContent.trim() );
			}
		} else {
			final String newcontent = apiContent + "\n\n" + content + "\n";
			apiNode.setTextContent( newcontent.trim() );
		}
	}
	
	/**
	 * The argument is a device name, not a path. Returns null for a null or empty name, an
	 * unparsable home location, any missing directory or a missing device file.
	 */
	private File getFileFromPath(String deviceName) {
		if( deviceName == null ) {
			return null;
		}
		if( deviceName.length() > 0 ) {
			File homeDir = null;
			try {
				// On a URISyntaxException homeDir stays null and the method returns null.
				homeDir = new File( new URI( System.getProperty( "eclipse.home.location" ).replace(" ", "%20") ) );
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			if( homeDir != null && homeDir.exists() ) {
			    final File blockDir = new File( homeDir, "VisualLanguage/blocks" );
			    if( blockDir.exists() && blockDir.isDirectory() ) {
			        final File deviceDir = new File( blockDir, "Devices" );
			        if( deviceDir.exists() && deviceDir.isDirectory() ) {
			            final File deviceFile = new File( deviceDir, deviceName + ".xml" );
			            if( deviceFile.exists() ) {
			                return deviceFile;
			            }
			        }
			    }
			}
		}
		return null;
	}

	/**
	 * Gives the absolute path of the device file, or an empty string when the device cannot be
	 * resolved.
	 */
	public String getDeviceFileName(String deviceName) {
		final File fileName = getFileFromPath( deviceName );
		if( fileName != null ) {
			return fileName.getAbsolutePath();
		}
		return "";
	}

	/**
	 * Returns an empty string for an unknown device; otherwise reads the function text from its
	 * file.
	 */
	public String getFunctionTextForDevice(String deviceName,
			String functionName) {
		File devFile = getFileFromPath( deviceName );
		if( devFile == null ) {
			return "";
		}
		return getFunctionDefinition(devFile, functionName);
	}

	
	/**
	 * Reads from the first api child of the first deviceapi root. It returns an empty string when
	 * there is no api, the file fails to parse or the function is absent. Unlike
	 * updateFunctionDefinition, it creates nothing and never writes the file.
	 */
	public String getFunctionDefinition(File updateFile, final String function) {
		try {

			final DocumentBuilder builder = XMLUtils.getSecuredDocumentBuilder();
			final Document document = builder.parse( updateFile );
			
	        final NodeList childNodes = document.getChildNodes();
	        for (int j = 0; j < childNodes.getLength(); j++) {
	        	if( !childNodes.item( j ).getNodeName().equals( "deviceapi" ) ) {
	        		continue;
	        	}
	        	final NodeList contentNodes = childNodes.item( j ).getChildNodes();
	        	for(int i = 0; i < contentNodes.getLength(); i++) {
	        		if( contentNodes.item( i ).getNodeName().equals( "api" ) ) {
	        			return getFunctionInNode(contentNodes.item( i ), function);
	        		}
	        	}
	        	break;
	        }
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Uses the same header search and brace scan as updateFunctionInNode. It returns the text from
	 * "function" through the closing brace inclusive, e.g. the whole of "function a(){x}", or an
	 * empty string when either is not found.
	 */
	private String getFunctionInNode(Node apiNode, final String function) {
		String apiContent = apiNode.getTextContent();
		int startIndex = -1;
		
		Pattern pattern = Pattern.compile( "function *" + Pattern.quote( function ) + " *\\(" );
		Matcher matcher = pattern.matcher( apiContent );
		while( matcher.find() ) {
			startIndex = matcher.start();
		}
		if( startIndex == -1 ) {
			return "";
		}
		
		boolean inComment = false;
		boolean inLongComment = false;
		int bracketOpenCount = 0;
		int endIndex = startIndex;
		// Find the brace closing the function body, ignoring braces inside comments
		for(int currentIndex = startIndex; currentIndex < apiContent.length(); currentIndex++ ) {
			if( apiContent.charAt( currentIndex ) == '/' ) {
				currentIndex++;
				if( apiContent.charAt( currentIndex ) == '/' ) {
					inComment = true;
				}
				if( apiContent.charAt( currentIndex ) == '*' ) {
					inLongComment = true;
				}
			}
			if( (apiContent.charAt( currentIndex ) == '\n' || apiContent.charAt( currentIndex ) == '\r' ) && inComment ) {
				inComment = false;
			}
			if( inLongComment && (apiContent.charAt( currentIndex ) == '*' && apiContent.charAt( currentIndex + 1 ) == '/') ) {
				inLongComment = false;
			}
			if( apiContent.charAt( currentIndex ) == '{' && !inComment && !inLongComment ) {
				bracketOpenCount++;
			}
			if( apiContent.charAt( currentIndex ) == '}' && !inComment && !inLongComment ) {
				bracketOpenCount--;
				if( bracketOpenCount == 0 ) {
					endIndex = currentIndex;
					break;
				}
			}
		}
		if( endIndex > startIndex ) {
			return apiContent.substring( startIndex, endIndex + 1 );
		}
		return "";
	}

	/**
	 * Follows the same directory chain as getFileFromPath but answers true or false, and does not
	 * reject an empty name. A URISyntaxException is printed and gives false.
	 */
	public boolean isStringADevice(String possibleDeviceName) {
		try {
			File homeDir = new File( new URI( System.getProperty( "eclipse.home.location" ).replace(" ", "%20") ) );
			if( !homeDir.exists() ) {
				return false;
			}
			final File blockDir = new File( homeDir, "VisualLanguage/blocks" );
			if( !blockDir.exists() || !blockDir.isDirectory() ) {
				return false;
			}
			final File deviceDir = new File( blockDir, "Devices" );
			if( !deviceDir.exists() || !deviceDir.isDirectory() ) {
				return false;
			}
			final File deviceFile = new File( deviceDir, possibleDeviceName + ".xml" );
			if( !deviceFile.exists() ) {
				return false;
			}
			return true;
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Passes empty content with deleteBlock true, so the function text is cut out of api and the
	 * named block element is removed, provided BlockReader still knows that block.
	 */
	public void removeFunctionTextForDevice(String deviceName,
			String functionName, String blockName) {
		final File updateFile = getFileFromPath( deviceName );
		if( updateFile == null ) {
			return;
		}
		updateFunctionDefinition(updateFile, functionName, blockName, "", true);
	}

}
