/*
 * Builds a modal dialog around a word-wrapping text area filled with the current comment; OK
 * passes the edited text to block.addComment and closes, while Cancel only closes and leaves the
 * block unchanged.
 */
package com.tallarix.common.visuallogic.blocks;

import com.tallarix.common.visuallogic.Block;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The modal dialog that edits the comment of a block. OK hands the text to
 * the block.
 */
public class CommentPopUpMenu extends JDialog {

	private static final long serialVersionUID = 1L;

	public CommentPopUpMenu(JFrame owner, String title, String comments, final Block block) {
		// True makes the dialog modal, so showing it blocks the caller until one of the buttons
		// disposes it.
		super(owner, title, true);
		final JTextArea text = new JTextArea(comments, 6, 30);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);

		JButton ok = new JButton("OK");
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				block.addComment(text.getText());
				dispose();
			}
		});
		JButton cancel = new JButton("Cancel");
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(cancel);
		buttons.add(ok);
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(ok);
		// Pack comes first so the dialog has its final size, fitted to the six-row, thirty-column
		// text area, before it is centred on the owner.
		pack();
		setLocationRelativeTo(owner);
	}
}
