/* Stand-in for the host program's class: com.tallarix.common.oglml.ogscript.editing.ScriptInfo. */
package com.tallarix.common.oglml.ogscript.editing;

import com.tallarix.common.util.ObjectChoice;
import com.tallarix.swingbean.tree.SimpleTreeNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The API of a scope: the top-level {@code function name(args) {...}} and the objects
 * {@code var obj = { name: function(args) {...}, ... }} of every {@code <api>} script under the scope element.
 */
public class ScriptInfo {

    private static final Pattern FUNCTION = Pattern.compile("function\\s+([A-Za-z_$][\\w$]*)\\s*\\([^)]*\\)\\s*\\{");
    private static final Pattern OBJECT = Pattern.compile("var\\s+([A-Za-z_$][\\w$]*)\\s*=\\s*\\{");
    private static final Pattern MEMBER = Pattern.compile(
            "([A-Za-z_$][\\w$]*|\"[^\"]*\"|'[^']*')\\s*:\\s*(function\\s*\\([^)]*\\)\\s*\\{)");
    private static final Pattern INNER_FUNCTION = Pattern.compile("function\\b[\\w$\\s]*\\([^)]*\\)\\s*\\{");
    private static final Pattern RETURN_VALUE = Pattern.compile("return\\b[ \\t]*[^\\s;}]");

    private final Map<String, FunctionInformation> functions = new LinkedHashMap<String, FunctionInformation>();
    private final Map<String, Map<String, FunctionInformation>> objects =
            new LinkedHashMap<String, Map<String, FunctionInformation>>();

    public ScriptInfo(Element scope) {
        if (scope == null)
            return;
        NodeList apis = scope.getElementsByTagName("api");
        for (int i = 0; i < apis.getLength(); i++) {
            // the device types' APIs that Visual Logic copies into the panel are offered under their devices
            if (((Element) apis.item(i)).getAttribute("source").equals("visual_logic"))
                continue;
            String text = apis.item(i).getTextContent();
            scan(text, 0, text.length(), null);
        }
    }

    /** The top-level API functions (name = function name, object = its source). The host's flags are not modelled. */
    public ObjectChoice[] getFunctionTemplates(boolean flag1, boolean flag2) {
        ObjectChoice[] result = new ObjectChoice[functions.size()];
        int i = 0;
        for (FunctionInformation function : functions.values()) {
            result[i++] = new ObjectChoice<String>(function.getName(), function.getContent());
        }
        return result;
    }

    /** Root whose children are the API objects; their children are the methods (object = FunctionInformation). */
    public SimpleTreeNode getObjectFunctions(boolean flag) {
        SimpleTreeNode root = new SimpleTreeNode(null, "Objects", null);
        for (Map.Entry<String, Map<String, FunctionInformation>> object : objects.entrySet()) {
            SimpleTreeNode objectNode = new SimpleTreeNode(root, object.getKey(), null);
            for (FunctionInformation method : object.getValue().values()) {
                new SimpleTreeNode(objectNode, method.getName(), method);
            }
        }
        return root;
    }

    /** A top-level function by name, or an object's method as "object.method"; null if unknown. */
    public FunctionInformation getFunctionInformation(String functionName) {
        FunctionInformation function = functions.get(functionName);
        int dot = functionName.lastIndexOf('.');
        if (function == null && dot > 0) {
            Map<String, FunctionInformation> methods = objects.get(functionName.substring(0, dot));
            if (methods != null)
                function = methods.get(functionName.substring(dot + 1));
        }
        return function;
    }

    /** Scans text[start, end) at nesting depth 0: for functions and objects, or (object != null) for its methods. */
    private void scan(String text, int start, int end, String object) {
        Map<String, FunctionInformation> methods = new LinkedHashMap<String, FunctionInformation>();
        int depth = 0;
        int i = start;
        while (i < end) {
            char c = text.charAt(i);
            if (depth == 0 && (Character.isJavaIdentifierStart(c) || c == '"' || c == '\'')) {
                Matcher matcher = (object == null ? FUNCTION : MEMBER).matcher(text).region(i, end);
                if (matcher.lookingAt()) {
                    int close = closingBrace(text, matcher.end() - 1);
                    if (close < 0)
                        break;
                    String name = matcher.group(1).replaceAll("^[\"']|[\"']$", "");
                    int from = object == null ? i : matcher.start(2);
                    FunctionInformation function = new FunctionInformation(name, text.substring(from, close + 1),
                            hasReturnValue(text, matcher.end(), close));
                    if (object == null)
                        functions.put(name, function);
                    else
                        methods.put(name, function);
                    i = close + 1;
                    continue;
                }
                if (object == null && (matcher = OBJECT.matcher(text).region(i, end)).lookingAt()) {
                    int close = closingBrace(text, matcher.end() - 1);
                    if (close < 0)
                        break;
                    scan(text, matcher.end(), close, matcher.group(1));
                    i = close + 1;
                    continue;
                }
            }
            int next = skipNonCode(text, i);
            if (next != i) {
                i = next;
            } else if (c == '{') {
                int close = closingBrace(text, i);
                if (close < 0)
                    break;
                i = close + 1;
            } else if (Character.isJavaIdentifierStart(c)) {
                while (i < end && Character.isJavaIdentifierPart(text.charAt(i)))
                    i++;
            } else {
                if (c == '(' || c == '[')
                    depth++;
                else if (c == ')' || c == ']')
                    depth--;
                i++;
            }
        }
        if (object != null && !methods.isEmpty())
            objects.put(object, methods);
    }

    /** Whether text[start, end) has "return <value>" outside comments, strings and nested functions. */
    private static boolean hasReturnValue(String text, int start, int end) {
        int i = start;
        while (i < end) {
            int next = skipNonCode(text, i);
            if (next != i) {
                i = next;
            } else if (Character.isJavaIdentifierStart(text.charAt(i))) {
                if (RETURN_VALUE.matcher(text).region(i, end).lookingAt())
                    return true;
                Matcher inner = INNER_FUNCTION.matcher(text).region(i, end);
                int close = inner.lookingAt() ? closingBrace(text, inner.end() - 1) : -1;
                if (close > 0) {
                    i = close + 1;
                } else {
                    while (i < end && Character.isJavaIdentifierPart(text.charAt(i)))
                        i++;
                }
            } else {
                i++;
            }
        }
        return false;
    }

    /** Index of the brace closing the one at open, or -1. */
    private static int closingBrace(String text, int open) {
        int depth = 0;
        int i = open;
        while (i < text.length()) {
            int next = skipNonCode(text, i);
            if (next != i) {
                i = next;
                continue;
            }
            char c = text.charAt(i);
            if (c == '{')
                depth++;
            else if (c == '}' && --depth == 0)
                return i;
            i++;
        }
        return -1;
    }

    /** If a comment or string starts at i, the index after it; else i. */
    private static int skipNonCode(String text, int i) {
        char c = text.charAt(i);
        if (c == '/' && i + 1 < text.length()) {
            if (text.charAt(i + 1) == '/') {
                int end = text.indexOf('\n', i);
                return end < 0 ? text.length() : end + 1;
            }
            if (text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                return end < 0 ? text.length() : end + 2;
            }
        }
        if (c == '"' || c == '\'' || c == '`') {
            int j = i + 1;
            while (j < text.length() && text.charAt(j) != c) {
                if (text.charAt(j) == '\\')
                    j++;
                j++;
            }
            return Math.min(j + 1, text.length());
        }
        return i;
    }
}
