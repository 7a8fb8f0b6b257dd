/*
 * Strips path separators, wildcard and quote characters, and control characters from text typed or
 * pasted into a field. It pairs that filter with a watcher that switches a message view to a limit
 * message once the text reaches the field's smallest LengthFilter maximum. addFilenameFilter wires
 * both, and the limit is read back from the field's filters on every change.
 */
package com.ralnozo.ralnozo.activities;

import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

/**
 * Drops the characters that a file name can't hold.
 */
public class FileNameInputFilter implements InputFilter {
	private static final String FORBIDDEN = "/\\:*?\"<>|";

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
		StringBuilder kept = new StringBuilder();
		for (int i = start; i < end; i++) {
			char c = source.charAt(i);
			if (FORBIDDEN.indexOf(c) < 0 && !Character.isISOControl(c)) {
				kept.append(c);
			}
		}
		// Null tells Android to keep the source unchanged. When anything was dropped, the kept
		// text replaces it, so pasting a/b:c inserts abc.
		return kept.length() == end - start ? null : kept;
	}

	/**
	 * Adds the filter to those the field has.
	 */
	public static void addFilterTo(EditText editText, InputFilter filter) {
		InputFilter[] filters = editText.getFilters();
		// Copying into a longer array keeps any LengthFilter already set, which getMaxLength looks
		// for later.
		InputFilter[] added = Arrays.copyOf(filters, filters.length + 1);
		added[filters.length] = filter;
		editText.setFilters(added);
	}

	/**
	 * Filters the field for file names, and shows maxMessageId in the message view while the
	 * field is at its maximum length, messageId otherwise.
	 */
	public static void addFilenameFilter(final EditText editText, final TextView messageView, final int maxMessageId, final int messageId) {
		addFilterTo(editText, new FileNameInputFilter());
		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				messageView.setText(s.length() >= getMaxLength(editText) ? maxMessageId : messageId);
			}
		});
	}

	private static int getMaxLength(EditText editText) {
		int max = Integer.MAX_VALUE;
		for (InputFilter filter : editText.getFilters()) {
			if (filter instanceof InputFilter.LengthFilter) {
				max = Math.min(max, ((InputFilter.LengthFilter) filter).getMax());
			}
		}
		// This is Integer.MAX_VALUE when the field has no LengthFilter, so maxMessageId is then
		// never shown.
		return max;
	}
}
