/*
 * Stand-in for the host program (the panel builder) that loads the Visual Logic editor: it opens the editor on the
 * first ogScript task of a panel file, with the devices of stubs/src/main/resources/devices.xml, and on Apply writes
 * the script back into the task, applies the editor's replacement fixers and saves the panel file.
 */
package com.tallarix.common.graphnav.ui;

import com.tallarix.common.graphnav.ui.editor.IOGLMLEditor;
import com.tallarix.common.graphnav.ui.editor.IReplacementFixer;
import com.tallarix.common.oglml.context.PanelContext;
import com.tallarix.common.oglml.ogscript.scripts.ScriptType;
import com.tallarix.common.util.XMLUtils;
import com.tallarix.common.visuallogic.OGScriptVisualEditorFactory;
import com.tallarix.common.visuallogic.PanelEditorSyntaxVisualLanguage;
import com.tallarix.common.visuallogic.readers.BlockReader;
import com.tallarix.common.visuallogic.readers.BlockReaderWorking;
import com.tallarix.common.visuallogic.sidepanels.NewDeviceFromTreeHandler;
import com.tallarix.gear.dashlight.contexts.DevicePageContext;
import com.tallarix.gear.device.Device;
import com.tallarix.gear.device.DeviceContextMatcher;
import com.tallarix.gear.device.GearFrame;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamTable;
import com.tallarix.gear.param.cmd.Command;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VisualLogicLauncher {

    private final File panelFile;
    private final Document panel;
    private final Element task;
    private final OGScriptTextAreaContainer container;
    private final DefaultOGScriptEditor editor;
    /** The devices of the basic tree by primary identifier, and their types. */
    private final Map<String, Device> devices = new HashMap<String, Device>();
    private final Map<Device, String> deviceTypes = new HashMap<Device, String>();
    private final DefaultMutableTreeNode basicTree = new DefaultMutableTreeNode("Devices");

    public VisualLogicLauncher(File panelFile) throws Exception {
        this.panelFile = panelFile;
        if (System.getProperty("eclipse.home.location") == null)
            System.setProperty("eclipse.home.location", new File(System.getProperty("user.dir")).toURI().toString());
        readDevices();

        panel = XMLUtils.getSecuredDocumentBuilder().parse(panelFile);
        task = firstOGScriptTask(panel);
        Element top = panel.getDocumentElement();
        PanelContext context = new PanelContext(top);
        NodeList contexts = top.getElementsByTagName("context");
        for (int i = 0; i < contexts.getLength(); i++) {
            Element contextTag = (Element) contexts.item(i);
            if (contextTag.getParentNode().getNodeName().equals("meta"))
                new DevicePageContext(context, devices.get(contextTag.getAttribute("objectid")), contextTag,
                        "true".equals(contextTag.getAttribute("subscriptions")));
        }
        Device own = new DeviceContextMatcher().getDevice(context); // the device of the panel's own context
        if (own != null)
            own.getParams().addPanelParams(top);
        container = new OGScriptTextAreaContainer(task, context);

        BlockReader.registerDescriptorLoader(new BlockReaderWorking());
        NewDeviceFromTreeHandler.registerDeviceFromTreeHandler(new BasicTreeHandler());
        editor = (DefaultOGScriptEditor) OGScriptVisualEditorFactory.getDefault().createOGScriptEditor(container);
        editor.setScript(ScriptType.TASK, task.getTextContent(), null);
    }

    private static Element firstOGScriptTask(Document panel) {
        NodeList tasks = panel.getElementsByTagName("task");
        for (int i = 0; i < tasks.getLength(); i++) {
            Element task = (Element) tasks.item(i);
            if (task.getAttribute("tasktype").equals("ogscript"))
                return task;
        }
        throw new IllegalArgumentException("The panel has no ogScript task");
    }

    /** Reads the devices, grouped by frame, with their parameters and commands. */
    private void readDevices() throws Exception {
        Document list = XMLUtils.getSecuredDocumentBuilder().parse(
                VisualLogicLauncher.class.getResourceAsStream("/devices.xml"));
        NodeList frames = list.getElementsByTagName("frame");
        for (int f = 0; f < frames.getLength(); f++) {
            Element frameTag = (Element) frames.item(f);
            GearFrame frame = new GearFrame(frameTag.getAttribute("name"));
            DefaultMutableTreeNode frameNode = new DefaultMutableTreeNode(frame);
            basicTree.add(frameNode);
            NodeList deviceTags = frameTag.getElementsByTagName("device");
            for (int d = 0; d < deviceTags.getLength(); d++) {
                Element deviceTag = (Element) deviceTags.item(d);
                ParamTable params = new ParamTable();
                NodeList paramTags = deviceTag.getElementsByTagName("*");
                for (int p = 0; p < paramTags.getLength(); p++) {
                    Element paramTag = (Element) paramTags.item(p);
                    ObjectID oid = new ObjectID(paramTag.getAttribute("oid"));
                    if (paramTag.getTagName().equals("command"))
                        params.add(new Command(oid, paramTag.getAttribute("name")));
                    else
                        params.add(new Param<String>(oid, paramTag.getAttribute("name"),
                                Math.max(1, Integer.parseInt("0" + paramTag.getAttribute("elements"))),
                                paramTag.getAttribute("value")));
                }
                Device device = new Device(deviceTag.getAttribute("id"), deviceTag.getAttribute("name"), frame,
                        Integer.parseInt(deviceTag.getAttribute("slot")), params,
                        "true".equals(deviceTag.getAttribute("subscriptions")));
                devices.put(device.getPrimaryIdentifier(), device);
                deviceTypes.put(device, deviceTag.getAttribute("type"));
                frameNode.add(new DefaultMutableTreeNode(device) {
                    private static final long serialVersionUID = 1L;

                    @Override
                    public String toString() {
                        Device device = (Device) getUserObject();
                        return device.getDeviceName() + " (slot " + device.getSlot() + ")";
                    }
                });
            }
        }
    }

    /** The host's basic tree: frames and their devices; the selected device is added to the panel. */
    private class BasicTreeHandler implements NewDeviceFromTreeHandler.IDeviceFromTreeHandler {

        public JTree getTree(TreeCellRenderer cellRenderer) {
            JTree tree = new JTree(basicTree);
            if (cellRenderer != null)
                tree.setCellRenderer(cellRenderer);
            return tree;
        }

        private Object selected(JTree tree) {
            if (tree.getSelectionPath() == null)
                return null;
            return ((DefaultMutableTreeNode) tree.getSelectionPath().getLastPathComponent()).getUserObject();
        }

        public Device getDeviceFromTree(JTree tree, PanelEditorSyntaxVisualLanguage panelEditor) {
            Object selected = selected(tree);
            return selected instanceof Device ? (Device) selected : null;
        }

        public GearFrame getFrameFromTree(JTree tree, PanelEditorSyntaxVisualLanguage panelEditor) {
            Object selected = selected(tree);
            return selected instanceof GearFrame ? (GearFrame) selected : null;
        }

        public void createSelectedDeviceFromTree(JTree tree, PanelEditorSyntaxVisualLanguage panelEditor,
                boolean addSubscription) {
            Device device = getDeviceFromTree(tree, panelEditor);
            if (device != null)
                panelEditor.addNewEquipmentContext("opengear", device.getPrimaryIdentifier(), deviceTypes.get(device),
                        null, device, null, addSubscription);
        }
    }

    public AbstractOGScriptEditor getEditor() {
        return editor;
    }

    public Element getTask() {
        return task;
    }

    /**
     * What the host does on Apply: the script goes into the task, the editor's replacement fixers are applied and
     * the panel file is saved.
     */
    public String apply() throws Exception {
        String script = editor.getScript();
        task.setTextContent(script);
        Collection<IReplacementFixer> fixers = editor.getAdditionalReplacementFixers(container.getCurrentContext(),
                container.getAcceptor());
        if (fixers != null) {
            for (IReplacementFixer fixer : fixers)
                fixer.fixReplacement(new IOGLMLEditor() {
                    public ISelectionAcceptor getAcceptor() {
                        return container.getAcceptor();
                    }
                }, task);
        }
        XMLUtils.getSecuredTransformer().transform(new DOMSource(panel), new StreamResult(panelFile));
        return script;
    }

    public static void main(final String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    final VisualLogicLauncher launcher = new VisualLogicLauncher(new File(args[0]));
                    JFrame frame = new JFrame("Visual Logic - " + args[0]);
                    JButton apply = new JButton("Apply");
                    apply.addActionListener(e -> {
                        try {
                            System.out.println(launcher.apply());
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    });
                    frame.add(launcher.getEditor(), BorderLayout.CENTER);
                    frame.add(apply, BorderLayout.SOUTH);
                    frame.setSize(1280, 800);
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    frame.setVisible(true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.exit(1);
                }
            }
        });
    }
}
