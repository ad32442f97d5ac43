/*
 * Edits the panel XML behind the VisualLogic editor and resolves VisualLogic object IDs to panel
 * contexts. setOwner must run first: it captures the selection acceptor and its element, and
 * getTopElement climbs from that element to the root element that most edits target. Context,
 * lookup, param and api tags are created through SimpleInsertHandler and placed under a meta
 * child, which is inserted as the first child when absent. Two maps persist between calls:
 * objectIDToContextID, filled by getProductContexts and addContextToMeta and read by getContextID
 * and findContext, and contextCounts, which keeps the highest numeric suffix per object type so
 * that new context IDs continue the sequence.
 */
package com.tallarix.common.visuallogic;

import com.tallarix.common.graphnav.ui.ISelectionAcceptor;
import com.tallarix.common.graphnav.ui.OGScriptTextAreaContainer;
import com.tallarix.common.graphnav.ui.editor.SimpleInsertHandler;
import com.tallarix.common.oglml.context.IProductRootContext;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.swing.utils.ConnectionLookupManager;
import com.tallarix.common.util.ISimpleContext;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceContextMatcher;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParentXML implements IContextFinder {

    /**
     * Resolves contexts to Device objects; shared by getContextDeviceType, getPanelParameters and
     * isCurrentContext.
     */
    private DeviceContextMatcher contextMatcher = new DeviceContextMatcher();

    /**
     * Element of the acceptor set by setOwner; until then it is null, getTopElement returns null
     * and root-level edits return early.
     */
    private Element xmlNode;
    private ISelectionAcceptor acceptor;
    private OGScriptTextAreaContainer owner;

    /**
     * Result slot written by findLookupTable and createLookupTable; callers reset it to null
     * before a search, so its value only has meaning right after one.
     */
    private Node lookupTableNode;

    /**
     * Highest numeric suffix seen per object type; after IDs 'amp.2' and 'amp.5' it holds amp to
     * 5, so the next new amp context gets 'amp.6'.
     */
    private Map<String, Integer> contextCounts;

    private PanelEditorSyntaxVisualLanguage parentPanelEditor;

    /**
     * Maps a root's primary identifier to its 'ContextID' value or to a generated 'type.N' ID, so
     * getContextID can translate VisualLogic object IDs.
     */
    private Map<String, String> objectIDToContextID;

    public ParentXML(PanelEditorSyntaxVisualLanguage inParent) {
        parentPanelEditor = inParent;
        xmlNode = null;
        objectIDToContextID = new HashMap<String, String>();
        contextCounts = new HashMap<String, Integer>();

    }

    /**
     * Collects each distinct product root of the current context for every product type that the
     * parent context reports as active, recording each root's ContextID in both maps as a side
     * effect; returns an empty list when there is no current context or no active types.
     */
    public ArrayList<IProductRootContext> getProductContexts() {
        ArrayList<IProductRootContext> returnContexts = new ArrayList<IProductRootContext>();
        IStyledElementContext ctx = parentPanelEditor.getCurrentContext();
        if (ctx == null)
            return returnContexts;
        IStyledElementContext parent = ctx.getParentContext();
        // Product types come from the parent of the current context, while the roots are fetched
        // from the current context itself.
        String[] productTypes = parent.getActiveProductTypes();
        if (productTypes == null)
            return returnContexts;
        for (String productType : productTypes) {
            for (IProductRootContext root : ctx.getProductRoots(productType)) {
                // Roots shared between product types are processed and added only once.
                if (!returnContexts.contains(root)) {
                    final Object stringID = root.getAttribute(ISimpleContext.FetchScope.FETCH_SCOPE_LOCAL_ONLY, "ContextID");
                    // Roots without a ContextID attribute are still returned but leave both maps
                    // untouched.
                    if (stringID != null)
                        setContextID(root.getPrimaryIdentifier(), stringID.toString());
                    if (stringID != null)
                        setContextCount(stringID.toString());
                    returnContexts.add(root);
                }
            }
        }
        return returnContexts;
    }

    public void setContextID(String objectID, String contextID) {
        objectIDToContextID.put(objectID, contextID);
    }

    /**
     * Parses 'type.N' and keeps the larger of N and the stored count; the split is at the last
     * period, so 'a.b.3' gives type 'a.b' and count 3. IDs with no period, or with a non-digit
     * suffix such as 'amp.x', are ignored.
     */
    private void setContextCount(String stringID) {
        int periodPos = stringID.lastIndexOf(".");
        if (periodPos < 0)
            return;
        String objectType = stringID.substring(0, periodPos);
        String countStr = stringID.substring(periodPos + 1);
        if (!countStr.matches("^\\d+$"))
            return; // isn't a number.
        int count = Integer.parseInt(countStr);
        if (contextCounts.containsKey(objectType)) {
            if (count > contextCounts.get(objectType))
                contextCounts.replace(objectType, count);
        }
        else {
            contextCounts.put(objectType, count);
        }
    }



    /**
     * Returns 'NK-IPS' for an 'nk-router' context, the root object type when the matcher finds a
     * device for the root, and null otherwise.
     */
    public String getContextDeviceType(IProductRootContext parent) {
        if (parent.getContextType().equals("nk-router"))
            return "NK-IPS";
        final Device device = contextMatcher.getDevice(parent);
        if (device != null)
            return parent.getRootObjectType();
        return null;
    }

    /**
     * Adds a context tag for the device under the root's first meta, creating the meta if needed,
     * unless a product root with this objectID already exists; it then builds a DevicePageContext
     * for the tag under the top component's populated context and flags the owner as having an
     * added device.
     */
    public void addContext(String contextType, String objectID, String objectType, final Device mydevice, boolean addSubscription) {

        Element top = getTopElement();
        if (top == null)
            return;
        NodeList children = top.getChildNodes();
        Boolean found = false;

        // The tag is built before the presence check below, so a repeated request still creates an
        // element that is never attached.
        final SimpleInsertHandler handler = new SimpleInsertHandler("Context", null, "<context/>", "Create a new context for a piece of equipment that is not yet in the panel.", "context");
        final Element newTag =  handler.createBaseTag(acceptor);
        if (addSubscription)
            newTag.setAttribute("subscriptions", "true");
        else
            newTag.setAttribute("subscriptions", "false");
        // The check runs getProductContexts, which also refreshes the ID map and the counts before
        // addContextToMeta numbers the new ID.
        if (contextIsPresent(objectID))
            return;

        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
                // Only the first meta child of the root receives the context.
                if (child.getNodeName() == "meta") {
                    addContextToMeta((Element) child, newTag, contextType, objectID, objectType);
                    found = true;
                    break;
                }
        }
        // no meta tag at this level.
        if (!found) {
            Element meta = addMetaTag(top, newTag);
            addContextToMeta(meta, newTag, contextType, objectID, objectType);
        }

        // When no enclosing component carries the root element, the tag stays in the XML but no
        // live context is built and the device-added flag stays unset.
        final IStyledElementContext topContext = getTopContext();

        if (topContext == null)
            return;

        new DevicePageContext(topContext, mydevice, newTag, false);
        parentPanelEditor.getOwner().setDeviceAdded(true);
    }

    /**
     * Walks up the Swing parents of the acceptor's component to a JComponent whose 'XMLElement'
     * client property equals the root element, and returns its 'populatedContext' property if that
     * is a styled-element context; otherwise it keeps climbing and ends with null.
     */
    private IStyledElementContext getTopContext() {
        Component component = acceptor.getComponent();
        Element topElement = getTopElement();
        while (component != null) {
            if (component instanceof JComponent) {
                Object elementAssociatedWithComponent = ((JComponent) component).getClientProperty("XMLElement");
                if (elementAssociatedWithComponent != null && elementAssociatedWithComponent.equals(topElement)) {
                    Object context = ((JComponent) component).getClientProperty("populatedContext");
                    if (context instanceof IStyledElementContext)
                        return (IStyledElementContext) context;
                }
            }
            component = component.getParent();
        }
        return null;
    }

    private boolean contextIsPresent(String objectID) {

        final Iterator<IProductRootContext> iterator = getProductContexts().iterator();
        while (iterator.hasNext()) {
            final IProductRootContext context = iterator.next();
            if (context.getPrimaryIdentifier().equals(objectID))
                return true;
        }
        return false;
    }

    /**
     * Sets the contexttype, objectid and objecttype attributes and an id of the form
     * 'objectType.N', where N comes from getContextCount; with a stored count of 2 for 'amp' the
     * id becomes 'amp.3'. The objectID-to-id mapping is recorded before the tag is appended.
     */
    private String addContextToMeta(Element meta, Element newTag, String contextType, String objectID, String objectType) {
        if (newTag == null)
            return null;
        newTag.setAttribute("contexttype", contextType);
        newTag.setAttribute("objectid", objectID);
        newTag.setAttribute("objecttype", objectType);

        final String stringID = new StringBuilder().append(objectType).append(".").append(getContextCount(objectType).toString()).toString();
        newTag.setAttribute("id", stringID);
        setContextID(objectID, stringID);
        meta.appendChild(newTag);

        return stringID;
    }

    /**
     * Increments and returns the count for the type, starting at 1 for a type not yet seen; each
     * call uses up one number.
     */
    private Integer getContextCount(String objectType) {
        if (contextCounts.containsKey(objectType))
            contextCounts.replace(objectType, contextCounts.get(objectType) + 1);
        else
            contextCounts.put(objectType, 1);
        return contextCounts.get(objectType);
    }

    /**
     * Creates a meta element in the tag's owner document and inserts it as the first child of the
     * given element; the second argument only supplies the document.
     */
    private Element addMetaTag(Element parentElement, Element parentTag) {

        final Element newParent = parentTag.getOwnerDocument().createElement("meta");
        parentElement.insertBefore(newParent, parentElement.getFirstChild());
        parentElement = newParent;
        return newParent;
    }

    /**
     * Returns the sorted IDs of the target's context that map to at least one Swing Component;
     * each ID appears once at most because the inner loop stops at the first Component, and a
     * context with no IDs gives an empty array.
     */
    public String[] getListOfIDs(ISelectionAcceptor target) {

        final IStyledElementContext thisContext = target.getContext();

        final String[] allIDs = thisContext.getAllIds();
        LinkedList<String> componentsWithID = new LinkedList<String>();
        if (allIDs != null) {
            Arrays.sort(allIDs);
            for (String id : allIDs) {
                final Collection<Object> col = target.getContext().getElementsById(id);
                if (col == null)
                    continue;
                for (Object obj : col) {
                    if (obj instanceof Component) {
                        componentsWithID.add(id);
                        break;
                    }
                }
            }
        }

        return componentsWithID.toArray(new String[componentsWithID.size()]);
    }

    /**
     * Lists the current device's parameters in table order as 'name (oid)', or '(oid)' when a
     * parameter has no name; for name Gain and oid 'gain/1' the entry is 'Gain (gain/1)'. With no
     * device, table or parameters it returns a one-element array holding an empty string, not an
     * empty array.
     */
    public String[] getPanelParameters() {
        final Device d = contextMatcher.getDevice(parentPanelEditor.getCurrentContext());
        if (d != null) {
            final ParamTable pt = d.getParams();
            if (pt != null) {
                final Param[] allParams = pt.getOrderedParams(false);
                if (allParams != null) {
                    String returnParams[] = new String[allParams.length];
                    for (int i = 0; i < allParams.length; i++) {
                        String name = allParams[i].getName();
                        if (name == null)
                            name = "";
                        else
                            name = new StringBuilder().append(name).append(" ").toString();
                        returnParams[i] = new StringBuilder().append(name).append("(").append(allParams[i].getOid()).append(")").toString();
                    }
                    return returnParams;
                }
            }
        }
        return new String[] { "" };
    }

    public void addHostToHostsTable(String deviceName, Map<String, String> argParameters) {
        // The device-added flag is set first, so it is set even when there is no root element; the
        // host entry itself is delegated to the shared ConnectionLookupManager against the root.
        parentPanelEditor.getOwner().setDeviceAdded(true);
        Element top = getTopElement();
        if (top == null)
            return;

        final ConnectionLookupManager clm = ConnectionLookupManager.getDefault();
        clm.addHostToLookup(deviceName, top, argParameters, acceptor.getContext());

    }

    /**
     * This method adds an argument name and parameter value to a lookup table,
     * creating the table if needed.
     *
     * @param deviceName
     *            the deviceName in the parentXML from the hostlisttable.
     * @param argParameterKey
     *            the key of the argument
     * @param argParameterValue
     *            the parameter value of the argument. If empty just add the key.
     */
    public Node addLookupField(String deviceName, String argParameterKey, String argParameterValue) {
        // Cleared first so that a table found by an earlier search is not taken for this device's
        // table.
        lookupTableNode = null;
        // device names are added as vlDevice_{deviceName} and argument value
        findLookupTable("vlDevice_" + deviceName, xmlNode);
        // findLookupTable searches only the acceptor's element and its descendants, not the whole
        // document.
        if (lookupTableNode == null) {
            createLookupTable("vlDevice_" + deviceName);
        }
        // Each call appends a new entry, so repeating a key adds a second entry instead of
        // replacing the first.
        addArgumentAndParameterToLookupTable(lookupTableNode, argParameterKey, argParameterValue);
        return lookupTableNode;
    }

    /**
     * Builds a lookup tag with the given id under a meta child of the acceptor's element,
     * inserting a new meta when there is none.
     */
    private void createLookupTable(String lookupName) {

        NodeList children = xmlNode.getChildNodes();
        Boolean found = false;
        final SimpleInsertHandler handler = new SimpleInsertHandler("Lookup", null, "<lookup/>", "", "lookup");
        final  Element newTag = handler.createBaseTag(acceptor);
        newTag.setAttribute("id", lookupName);
        // The loop does not stop at the first meta; appending the same node again moves it, so it
        // ends under the last meta child.
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeName() == "meta") {
                child.appendChild(newTag);
                found = true;
            }
        }

        // no meta tag at this level.
        if (!found) {
                Element meta = addMetaTag(xmlNode, newTag);
                meta.appendChild(newTag);
        }
        // Publishes the new table through the shared field that addLookupField returns.
        lookupTableNode = newTag;
    }

    /**
     * Appends an entry tag with the given key attribute and the value as its text; an empty value
     * leaves just the keyed entry.
     */
    public void addArgumentAndParameterToLookupTable(Node lookupTableNode, String key, String value) {
        final SimpleInsertHandler handler = new SimpleInsertHandler("Entry", null, "<entry/>", "", "entry");
        final Element newKey = handler.createBaseTag(acceptor);
        newKey.setAttribute("key", key);
        newKey.setTextContent(value);
        lookupTableNode.appendChild(newKey);
    }

    /**
     * Depth-first search below parent for a lookup tag whose id attribute equals id, storing a
     * match in lookupTableNode instead of returning it. The search descends into other nodes but
     * not into lookup tags with other ids. The return leaves only the current level, so outer
     * levels keep scanning and a later match replaces an earlier one.
     */
    public void findLookupTable(String id, Node parent) {
        NodeList children = parent.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeName() == "lookup") {
                final Node idAttribute = child.getAttributes().getNamedItem("id");
                final String thisid = idAttribute == null ? null : idAttribute.getNodeValue();
                if (thisid != null && thisid.equals(id)) {
                    lookupTableNode = child;
                    return;
                }
            } // nod == lookup
            else {
                findLookupTable(id, child);
            }
        }
    }

    public Collection<Map<String, String>> getAddedDevices() {
        // Reads the hosts recorded for VisualLogic from the lookup manager, for the acceptor's
        // element and context.
        return ConnectionLookupManager.getDefault().getLookupHostsForVisualLogic(acceptor.getElement(), acceptor.getContext());
    }

    /**
     * Appends a STRING param to the root's meta/params section, creating the meta or the params
     * section when absent.
     */
    public void addStringParameter(String argParameter, String argParamValue) {
        final Element meta = findOrCreateMeta();
        final Element param = findOrCreateParamSectionInMeta(meta);
        addStringParameterToParamSection(param, argParameter, argParamValue);
    }

    private void addStringParameterToParamSection(Element params, String argParameter, String argParamValue) {
        //<param access="1" maxlength="0" name="Footer_text" oid="user/0" type="STRING" value="100" widget="0" />

        final SimpleInsertHandler handler = new SimpleInsertHandler("Param", null, "<param/>", "", "param");
        // The parameter name doubles as its oid; access 1, maxlength 0 and widget 0 are fixed
        // values.
        final Element newParam = handler.createBaseTag(acceptor);
        newParam.setAttribute("access", "1");
        newParam.setAttribute("maxlength", "0");
        newParam.setAttribute("name", argParameter);
        newParam.setAttribute("oid", argParameter);
        newParam.setAttribute("type", "STRING");
        newParam.setAttribute("value", argParamValue);
        newParam.setAttribute("widget", "0");
        params.appendChild(newParam);

    }

    /**
     * Returns the first params child of meta, or inserts a new one as meta's first child.
     */
    private Element findOrCreateParamSectionInMeta(Element meta) {
        NodeList children = meta.getChildNodes();
        Boolean found = false;
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeName() == "params") {
                return (Element) child;
            }
        }

        if (!found) {
            final Element params = meta.getOwnerDocument().createElement("params");

            meta.insertBefore(params, meta.getFirstChild());
            return params;
        }
        return null;

    }

    /**
     * Returns the root's first meta child, or inserts a new one as its first child.
     */
    private Element findOrCreateMeta() {
        Element meta;
        Element top = getTopElement();
        NodeList children = top.getChildNodes();
        Boolean found = false;
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeName() == "meta") {
                return (Element) child;
            }
        }
        // no such tag
        if (!found) {
            meta = top.getOwnerDocument().createElement("meta");
            top.insertBefore(meta, top.getFirstChild());
            return meta;
        }
        return null;
    }

    /**
     * Must run before the XML edits: it captures the owner's acceptor and, when there is one, the
     * element that every root lookup starts from.
     */
    public void setOwner(OGScriptTextAreaContainer inOwner) {
        owner = inOwner;
        acceptor = owner.getAcceptor();
        if (acceptor != null)
            xmlNode = acceptor.getElement();
    }

    /**
     * Climbs the parent nodes from the acceptor's element while they are Elements and stops at the
     * first parent that is not one, such as the document node, so an attached element yields the
     * document's root element.
     */
    private Element getTopElement() {
        Element parent = xmlNode;
        if (xmlNode == null)
            return null;
        while (parent.getParentNode() != null) {
            final Node parentNode = parent.getParentNode();
            if (parentNode instanceof Element)
                parent = (Element) parentNode;
            else
                break;
        }
        return parent;
    }

    public void removeHostFromHostsTable(String deviceName) {
        // Removal is delegated to the lookup manager, keyed by device name and the acceptor's
        // element.
        ConnectionLookupManager.getDefault().removeHostFromLookup(deviceName, acceptor.getElement());
    }

    /**
     * Removes the context tags with the given objectid from the top level meta tags.
     */
    public void removeContextFromPanel(String context) {
        Element top = getTopElement();
        if (top == null)
            return;
        NodeList children = top.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeName() == "meta") {
                NodeList contexts = child.getChildNodes();
                for (int j = contexts.getLength() - 1; j >= 0; j--) { // backwards: the list shrinks as tags go
                    final Node thiscontext = contexts.item(j);
                    // Text nodes have no attributes and are skipped; any child of a meta with a
                    // matching objectid is removed, whatever its tag name.
                    if (thiscontext.hasAttributes() && thiscontext.getAttributes().getNamedItem("objectid") != null && thiscontext.getAttributes().getNamedItem("objectid").getTextContent().equals(context))
                        child.removeChild(thiscontext);
                }

            }

        }
    }

    /**
     * Returns the text of the entry keyed 'vlLastModified' in the lookup table with id
     * 'vlDefinitionLastModified', or an empty string when either one is absent.
     */
    public String getLibraryLastModifiedTag() {
        lookupTableNode = null;
        findLookupTable("vlDefinitionLastModified", xmlNode);
        if (lookupTableNode == null)
            return "";
        NodeList children = lookupTableNode.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            final NamedNodeMap atts = child.getAttributes();
            // Only element children have attributes; text nodes between entries give null and are
            // skipped.
            if (atts != null) {
                final Node keyTag = atts.getNamedItem("key");
                String key = keyTag.getTextContent();
                if (key.equals("vlLastModified")) {
                    return child.getTextContent();
                }
            }
        }
        return "";
    }

    /**
     * When an api tag for the device type exists, the function called name is replaced in its
     * text, or appended if absent; otherwise a new api tag is created holding only this function
     * body.
     */
    public void addFunctionToDeviceAPI(String deviceName, String name, String functionName, String functionBody) {
        final Node existingDeviceAPINode = deviceAPIExistsForType(deviceName);
        if (existingDeviceAPINode != null) { //this is an update
            String currentText = existingDeviceAPINode.getTextContent();
            currentText = replaceAPIFunctionWith(currentText, name, functionBody);
            existingDeviceAPINode.setTextContent(currentText);
        }
        else { //the current API is not found need adding of all the information.
            addAPItoMeta(deviceName, functionBody);
        }
    }

    /**
     * Finds the last 'function name(' in the text, with any spaces around the name, then scans
     * forward counting braces outside line and block comments until the count returns to zero, and
     * puts the trimmed body in place of that span. For 'function f() { if (x) { } } g();' the scan
     * stops at the second closing brace and ' g();' is kept after the new body.
     */
    private String replaceAPIFunctionWith(final String currentText, String functionName, String functionBody) {
        functionBody = functionBody.trim();
        String apiContent = currentText;
        int startIndex = -1;
        final Pattern pattern = Pattern.compile("function *" + functionName + " *\\(");
        final Matcher matcher = pattern.matcher(apiContent);
        // Keeps the start of the last match, so when a function is defined twice the later
        // definition is replaced.
        while (matcher.find()) {
            startIndex = matcher.start();
        }
        if (startIndex == -1) {
            //function is not found append this to the end.
            apiContent = new StringBuilder().append(apiContent).append("\n\n").append(functionBody).append("\n").toString();
            return apiContent;
        }
        // find the brace that closes the existing function, skipping comments
        int bracketOpenCount = 0;
        int currentIndex = startIndex;
        boolean inComment = false;
        boolean inLongComment = false;
        int endIndex = startIndex;
        while (currentIndex < apiContent.length()) {

            // A slash moves one extra character ahead to check for a second slash or a star, which
            // begin a line comment or a block comment.
            if (apiContent.charAt(currentIndex) == '/') {
                currentIndex++;
                if (apiContent.charAt(currentIndex) == '/') {
                    inComment = true;
                }
                if (apiContent.charAt(currentIndex) == '*') {
                    inLongComment = true;
                }
            }

            // A line comment ends at the next newline or carriage return.
            if ((apiContent.charAt(currentIndex) == '\n' || apiContent.charAt(currentIndex) == '\r') && inComment) {
                inComment = false;
            }
            if (inLongComment) {
                if (apiContent.charAt(currentIndex) == '*') {
                    if (apiContent.charAt(currentIndex + 1) == '/') {
                        inLongComment = false;
                    }
                }
            }

            // Braces inside comments are not counted; the first counted brace opens the function
            // body.
            if (apiContent.charAt(currentIndex) == '{' && !inComment && !inLongComment) {
                bracketOpenCount++;
            }
            else if (apiContent.charAt(currentIndex) == '}' && !inComment && !inLongComment) {
                bracketOpenCount--;
                if (bracketOpenCount == 0) {
                    endIndex = currentIndex;
                    break;
                }
            }

            currentIndex++;

        }

        // endIndex moves past startIndex only once the matching closing brace has been found.
        if (endIndex > startIndex) {
            apiContent = new StringBuilder().append(apiContent.substring(0, startIndex)).append(functionBody).append("\n").append(apiContent.substring(endIndex + 1)).toString();
            return apiContent;
        }
        // no closing brace: the existing function runs to the end of the text
        return new StringBuilder().append(apiContent.substring(0, startIndex)).append(functionBody).append("\n").toString();
    }

    /**
     * Writes the registry's device API includes for the type into the type's api tag, joined by
     * newlines with blank entries skipped; for includes 'a', '', 'b' the text ends as 'a\nb'. An
     * existing tag's previous text is replaced, not extended, and nothing changes when the
     * registry has nothing for the type.
     */
    public void addDeviceAPIforDeviceType(String type) {
        Node existingDeviceAPINode = deviceAPIExistsForType(type); //does the API currently exist?
        String allAPIs = null; // the includes so far, one after another

        ArrayList<String> apiText = BlockReader.getSharedRegistry().getDeviceAPIIncludes(type);
        if (apiText == null)
            return;

        for (String thisAPI : apiText) {
            if (thisAPI == null || thisAPI.trim().length() == 0)
                continue;
            allAPIs = allAPIs == null ? thisAPI : allAPIs + "\n" + thisAPI;
            if (existingDeviceAPINode != null) {
                updateAPIinMeta(existingDeviceAPINode, allAPIs);
            }
            else {
                addAPItoMeta(type, allAPIs);
                // Looked up again so that later includes update the tag just created instead of
                // adding another.
                existingDeviceAPINode = deviceAPIExistsForType(type);
            }
        }
    }

    private void updateAPIinMeta(final Node existingDeviceAPI, String apiText) {
        existingDeviceAPI.setTextContent(apiText);
    }

    /**
     * Creates an api tag and fills it under the root's first meta, inserting a meta when there is
     * none; returns without change when there is no root element.
     */
    private void addAPItoMeta(String deviceType, String apiText) {
        final Element top = getTopElement();
        if (top == null)
            return;
        final NodeList children = top.getChildNodes();
        Boolean found = false;

        final SimpleInsertHandler handler = new SimpleInsertHandler("API", null, "<api/>", new StringBuilder().append("Create an API for a device of type ").append(deviceType).toString(), "api");
        final Element newTag = handler.createBaseTag(acceptor);

        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeName() == "meta") {
                addAPIToMeta((Element) child, newTag, deviceType, apiText);
                found = true;
                break;
            }
        }

        // no meta tag at this level.
        if (!found) {
            final Element meta = addMetaTag(top, newTag);
            addAPIToMeta(meta, newTag, deviceType, apiText);
        }

    }

    private void addAPIToMeta(final Element meta, final Element newTag, final String deviceType, final String apiText) {
        if (newTag == null)
            return;
        // name and id are both 'type_API' and source is 'visual_logic'; lookForAPIInChild matches
        // on source and name.
        newTag.setAttribute("name", new StringBuilder().append(deviceType).append("_API").toString());
        newTag.setAttribute("id", new StringBuilder().append(deviceType).append("_API").toString());
        newTag.setAttribute("source", "visual_logic");
        newTag.setTextContent(apiText);

        meta.appendChild(newTag);
    }

    private Node deviceAPIExistsForType(String type) {
        final Element top = getTopElement();
        if (top == null)
            return null;
        return lookForAPIInChild(top, type);
    }

    /**
     * Checks the direct children first for an api tag with source 'visual_logic' and name
     * 'type_API', then recurses into each child in order and returns the first match found.
     */
    private Node lookForAPIInChild(Node parent, String type) {
        final NodeList children = parent.getChildNodes();
        Node found = null;
        for (int i = 0; i < children.getLength(); i++) {
            final Node child = children.item(i);
            if (child.getNodeName() == "api") {
                if (child.hasAttributes()) {
                    Node source = child.getAttributes().getNamedItem("source");
                    if (source != null && source.getNodeValue().equals("visual_logic")) {
                        Node name = child.getAttributes().getNamedItem("name");
                        if (name.getNodeValue().equals(new StringBuilder().append(type).append("_API").toString())) {
                            found = child;
                            break;
                        }
                    }
                }
            }

        }
        if (found != null)
            return found;

        for (int i = 0; i < children.getLength(); i++) {
            Node inChild = lookForAPIInChild(children.item(i), type);
            if (inChild != null)
                return inChild;
        }

        return null;
    }

    /**
     * Determines whether the context named by contextID resolves to the same device as the starting context.
     * @param contextID - The objectID for the VisualLogic editor.
     * @param startingContext - the context to check for the ability to run the function
     */
    @Override
    public boolean isCurrentContext(String contextID, IStyledElementContext startingContext) {
        IStyledElementContext context = findContext(contextID, startingContext);
        if (context == null)
            return false;
        Device currentDevice = null;
        Device otherDevice = null;
        currentDevice = contextMatcher.getDevice(startingContext);
        otherDevice = contextMatcher.getDevice(context);
        // Devices are compared by reference; when the matcher finds no device for either context,
        // both are null and the result is true.
        if (currentDevice == otherDevice)
            return true;

        return false;
    }


    /**
     * Get the new context for the panel editor.
     * @param contextID - objectID of context or variable name from the VisualLogic editor.
     */
    @Override
    public IStyledElementContext findContext(String contextID, IStyledElementContext startingContext) {

        // The ID is first translated through objectIDToContextID; IDs with no mapping pass through
        // unchanged.
        contextID = getContextID(contextID);

        DeviceContextMatcher matcher = new DeviceContextMatcher();
        IStyledElementContext ctx = matcher.getRoot(startingContext, contextID);
        if (ctx != null)
            return ctx;

        //could not find the context
        return null;
    }

    /**
     * Maps an objectID to its context ID, or returns the objectID when no mapping is known.
     * @param objectID - stored in the VisualLogic editor as a field.
     */
    @Override
    public String getContextID(String objectID) {
        // A null ID gives null; otherwise the result is the recorded context ID, or the input
        // itself when no mapping was recorded.
        if (objectID == null)
            return null;
        final String result = objectIDToContextID.get(objectID);
        if (result != null)
            return result;
        return objectID;
    }

    public IStyledElementContext getParentContext() {
        // The same context that getProductContexts starts from, read again from the panel editor
        // on each call.
        return parentPanelEditor.getCurrentContext();
    }

}
