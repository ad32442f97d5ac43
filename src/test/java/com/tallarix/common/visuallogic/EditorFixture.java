package com.tallarix.common.visuallogic;

import com.tallarix.common.graphnav.ui.VisualLogicLauncher;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Test helper: opens the editor through the launcher (the host's part) on a copy of the shipped block definitions,
 * runs code on the event thread, finds components and answers dialogs.
 */
public class EditorFixture {

    /**
     * One copy per JVM, shared by every test class that calls definitionsCopy.
     */
    private static Path home;

    /** Points eclipse.home.location at a copy of VisualLanguage/, so that tests may write device types. */
    public static synchronized Path definitionsCopy() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("vl-home");
            Path source = Paths.get("VisualLanguage");
            try (Stream<Path> files = Files.walk(source)) {
                // Files.walk gives each directory before its contents, and copying a directory
                // creates it empty, so parents exist before their files. The relative path is
                // kept: VisualLanguage/blocks/Flags.xml lands at
                // home/VisualLanguage/blocks/Flags.xml.
                for (Path file : (Iterable<Path>) files::iterator)
                    Files.copy(file, home.resolve(file.toString()), StandardCopyOption.REPLACE_EXISTING);
            }
            // Set only on the first call, in URI form, pointing at the copy's root.
            System.setProperty("eclipse.home.location", home.toUri().toString());
        }
        return home;
    }

    /** Opens the launcher on a copy of a panel file, whose first ogScript task holds the script. */
    public static VisualLogicLauncher open(String panelXml) throws Exception {
        definitionsCopy();
        final File panel = File.createTempFile("panel", ".xml");
        Files.write(panel.toPath(), panelXml.getBytes("UTF-8"));
        // The launcher is built on the event thread, like any Swing component.
        return onEdt(new Callable<VisualLogicLauncher>() {
            public VisualLogicLauncher call() throws Exception {
                return new VisualLogicLauncher(panel);
            }
        });
    }

    /** A panel holding the example's device context and <api>, with the script in its task. */
    public static String panelWithScript(String script) throws Exception {
        String example = new String(Files.readAllBytes(Paths.get("examples/panel.xml")), "UTF-8");
        // The script is escaped as XML text. "&" is replaced first, so the "&lt;" made from "<" is
        // not escaped again: "a<b" becomes "a&lt;b".
        return example.replaceFirst("(?s)<task tasktype=\"ogscript\">.*</task>",
                "<task tasktype=\"ogscript\">" + script.replace("&", "&amp;").replace("<", "&lt;") + "</task>");
    }

    public static String resource(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/test/resources", name)), "UTF-8");
    }

    /**
     * Must not be called on the event thread itself, because invokeAndWait refuses that. Checked
     * exceptions are rethrown here. An assertion failure is an Error, which passes the catch;
     * invokeAndWait then throws InvocationTargetException, so the test still fails.
     */
    public static <T> T onEdt(final Callable<T> task) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> failure = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result.set(task.call());
                } catch (Exception e) {
                    failure.set(e);
                }
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    /** The components of that type below the container, depth first. */
    public static <T> List<T> all(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component child : container.getComponents()) {
            if (type.isInstance(child))
                found.add(type.cast(child));
            if (child instanceof Container)
                found.addAll(all((Container) child, type));
        }
        return found;
    }

    /** The first component of that type below the container. */
    public static <T> T find(Container container, Class<T> type) {
        List<T> found = all(container, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Clicks the button with that text (or one of those texts) in the next modal dialog that shows. */
    public static void answerNextDialog(final String... buttonTexts) {
        Thread answer = new Thread(new Runnable() {
            public void run() {
                // Polls for 200 rounds of 50 ms, about 10 s, and then gives up without a click.
                for (int i = 0; i < 200; i++) {
                    for (Window window : Window.getWindows()) {
                        if (window instanceof JDialog && window.isShowing()) {
                            final AbstractButton button = findButton((JDialog) window, buttonTexts);
                            if (button != null) {
                                // The click runs on the event thread. Only the first matching
                                // dialog is answered.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        button.doClick();
                                    }
                                });
                                return;
                            }
                        }
                    }
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        // A daemon thread, so an unanswered wait never keeps the JVM alive.
        answer.setDaemon(true);
        answer.start();
    }

    static AbstractButton findButton(Container container, String... texts) {
        for (AbstractButton button : all(container, AbstractButton.class)) {
            // Exact text match; a button with null text never matches.
            if (Arrays.asList(texts).contains(button.getText()))
                return button;
        }
        return null;
    }
}
