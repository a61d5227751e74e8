package com.norratro.pcr.view.wells;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.view.info.Named;

/**
 * Text field that autocompletes based on property keywords
 */
public class AutoCompletingTextField<T extends Named> extends JTextField
	implements DocumentListener {

	private final Prop<CList<T>> keywords;
	
	
	public  AutoCompletingTextField(Prop<CList<T>> keywords) {
		super();
		this.keywords = keywords;
		this.getDocument().addDocumentListener(this);
	}

	// Completes the text after a single character has been typed
	public void insertUpdate(DocumentEvent ev) {
		// Only single-character inserts are completed; pastes and the completion's own setText,
		// which arrives as one multi-character insert, are ignored, so completion does not
		// retrigger itself.
		if (ev.getLength() != 1) {
			return;
		}

		int pos = ev.getOffset();
		String content = null;
		try {
			// Text from the start through the inserted character, so the prefix is the whole field
			// content up to the caret, not just the current word.
			content = this.getText(0, pos + 1);
		} catch (BadLocationException e) {
			e.printStackTrace();
		}

		if (pos < 0)
			return;

		// The whole text up to the caret is used as the prefix
		String prefix = content;
		// Find the first keyword starting with the prefix
		Named find = null;
		// The first matching keyword in list order wins; matching is case sensitive.
		for (T k : this.keywords.get()) {
			if (k.name().get().startsWith(prefix)) {
				find = k;
				break;
			}
		}
		if (find != null) {
			// A completion is found
			String completion = find.name().get().substring(pos + 1);
			// Inject the rest of the word into the text later,
			// since the document cannot be modified from within a listener.
			SwingUtilities.invokeLater(new CompletionTask(completion,
					pos + 1));
		}
	}

	public void removeUpdate(DocumentEvent e) {
	}

	public void changedUpdate(DocumentEvent e) {
	}

	
	/**
	 * Runs after the listener returns: inserts the completion at the given position and selects
	 * it, so typing the next character replaces the suggested tail.
	 */
	private class CompletionTask implements Runnable {
		CompletionTask(String completion, int position) {
			this.completion = completion;
			this.position = position;
			}
			private String completion;
			private int position;
			public void run() {
			StringBuffer sb = new StringBuffer(AutoCompletingTextField.this.getText());
			sb.insert(position, completion);
			AutoCompletingTextField.this.setText(sb.toString());
			// Caret goes to the end of the completion and the mark is moved back to the start,
			// leaving the added text selected.
			AutoCompletingTextField.this.setCaretPosition(position
				+ completion.length());
			AutoCompletingTextField.this.moveCaretPosition(position);
		}
	}

}
