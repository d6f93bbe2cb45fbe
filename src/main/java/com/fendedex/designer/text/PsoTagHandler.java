package com.fendedex.designer.text;

import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.style.AlignmentSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.BulletSpan;

import java.util.LinkedList;

import org.xml.sax.XMLReader;

/**
 * Handles custom tags for Html.fromHtml. obj_tagList holds open tags and obj_tagPositions holds
 * the start offsets of open blocks. ul and ol push no position.
 */
public class PsoTagHandler implements Html.TagHandler {

	private LinkedList<String> obj_tagList = new LinkedList<String>();
	private LinkedList<Integer> obj_tagPositions = new LinkedList<Integer>();
	private LinkedList<Integer> mListCounts = new LinkedList<Integer>();

	private int mListItemCount = 0;

	@Override
	public void handleTag(boolean opening, String tag, Editable output,
			XMLReader xmlReader) {
		if (tag.equals("ul") || tag.equals("ol")) {
			// The parent list's item count is saved and reset, so a nested list numbers from 1 and
			// the outer list resumes its count on close.
			if (opening) {
				obj_tagList.push(tag);
				mListCounts.push(mListItemCount);
				mListItemCount = 0;
			} else { // ending tag, just remove from stack
				obj_tagList.pop();
				mListItemCount = mListCounts.pop();

			}
		} else if (tag.equals("li")) { // list item
			handleListTag(opening, output);
		} else if (tag.equals("center")) { // center tag
			handleCenterTag(opening, output);
		} else if (tag.equals("right")) { // right tag
			handleRightTag(opening, output);
		} else if (tag.equals("grey")) { // grey tag
			handleGreyTag(opening, output);
		}
	}

	private void handleGreyTag(boolean opening, Editable output) {
		if (opening) {

			obj_tagList.push("grey"); // push the tag onto our stack
			// opening tag. Keep note of where the text starts
			int int_length = output.length();
			// A block must start at a line start: a newline (10) is appended unless the text is
			// empty or already ends in one, and the span starts after it.
			if (int_length == 0) {
				obj_tagPositions.push(0);
			} else {
				char end_char = output.charAt(int_length - 1);
				// if already on a new line then no need to add new line
				if (end_char != 10) {
					output.append('\n');
				}
				obj_tagPositions.push(output.length()); // this will be the
				// correct start
			}
		} else { // closing tag
			obj_tagList.pop();
			int int_currentOpeningPosition = obj_tagPositions.pop();

			// The trailing newline ends the paragraph, so the span covers whole lines.
			output.append('\n');

			// Collected before the new span is set, so the new span is not in this array.
			Object[] aObj_spans = output.getSpans(int_currentOpeningPosition,
					output.length(), Object.class);

			// Flags 0 apply the span from the recorded start to the current end of the text.
			output.setSpan(new BackgroundColorSpan(0xffeceded),
					int_currentOpeningPosition, output.length(), 0);

			if (aObj_spans != null && aObj_spans.length > 0) {
				for (Object obj_span : aObj_spans) {
					// re-add the existing spans after the new one
					int int_start = output.getSpanStart(obj_span);
					int int_end = output.getSpanEnd(obj_span);
					int int_flags = output.getSpanFlags(obj_span);
					output.removeSpan(obj_span);
					output.setSpan(obj_span, int_start, int_end, int_flags);

				}
			}

		}
	}

	private void handleRightTag(boolean opening, Editable output) {
		if (opening) {

			obj_tagList.push("right"); // push the tag onto our stack
			// opening tag. Keep note of where the text starts
			int int_length = output.length();
			if (int_length == 0) {
				obj_tagPositions.push(0);
			} else {
				char end_char = output.charAt(int_length - 1);
				// if already on a new line then no need to add new line
				if (end_char != 10) {
					output.append('\n');
				}
				obj_tagPositions.push(output.length()); // this will be the
				// correct start
			}
		} else { // closing tag
			obj_tagList.pop();
			int int_currentOpeningPosition = obj_tagPositions.pop();

			output.append('\n');

			Object[] aObj_spans = output.getSpans(int_currentOpeningPosition,
					output.length(), Object.class);

			// ALIGN_OPPOSITE puts left-to-right text on the right.
			output.setSpan(
					new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
					int_currentOpeningPosition, output.length(), 0);
			if (aObj_spans != null && aObj_spans.length > 0) {
				for (Object obj_span : aObj_spans) {
					// re-add the existing spans after the new one
					int int_start = output.getSpanStart(obj_span);
					int int_end = output.getSpanEnd(obj_span);
					int int_flags = output.getSpanFlags(obj_span);
					output.removeSpan(obj_span);
					output.setSpan(obj_span, int_start, int_end, int_flags);

				}
			}
		}
	}

	private void handleCenterTag(boolean opening, Editable output) {
		if (opening) {

			obj_tagList.push("center"); // push the tag onto our stack
			// opening tag. Keep note of where the text starts
			int int_length = output.length();
			if (int_length == 0) {
				obj_tagPositions.push(0);
			} else {
				char end_char = output.charAt(int_length - 1);
				// if already on a new line then no need to add new line
				if (end_char != 10) {
					output.append('\n');
				}
				obj_tagPositions.push(output.length()); // this will be the
				// correct start
			}
		} else { // closing tag
			obj_tagList.pop();
			int int_currentOpeningPosition = obj_tagPositions.pop();

			output.append('\n');

			Object[] aObj_spans = output.getSpans(int_currentOpeningPosition,
					output.length(), Object.class);

			output.setSpan(
					new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
					int_currentOpeningPosition, output.length(), 0);
			if (aObj_spans != null && aObj_spans.length > 0) {
				for (Object obj_span : aObj_spans) {
					// re-add the existing spans after the new one
					int int_start = output.getSpanStart(obj_span);
					int int_end = output.getSpanEnd(obj_span);
					int int_flags = output.getSpanFlags(obj_span);
					output.removeSpan(obj_span);
					output.setSpan(obj_span, int_start, int_end, int_flags);

				}
			}
		}
	}

	private void handleListTag(boolean opening, Editable output) {
		if (opening) {

			obj_tagList.push("li"); // push the tag onto our stack
			// opening tag. Keep note of where the text starts
			int int_length = output.length();
			if (int_length == 0) {
				obj_tagPositions.push(0);
			} else {
				char end_char = output.charAt(int_length - 1);
				// if already on a new line then no need to add new line
				if (end_char != 10) {
					output.append('\n');
				}
				obj_tagPositions.push(output.length()); // this will be the
				// correct start
			}
		} else { // closing tag
			obj_tagList.pop();
			int int_currentOpeningPosition = obj_tagPositions.pop();

			output.append('\n');

			if ("ul".equals(obj_tagList.peek())) {

				// The gap grows with the number of open tags: one open ul gives 15, a list nested
				// in another gives 30.
				output.setSpan(new BulletSpan(obj_tagList.size() * 15),
						int_currentOpeningPosition, output.length(), 0);

			} else if ("ol".equals(obj_tagList.peek())) {

				// Counted on the closing tag, so the first item of a list gets 1.
				mListItemCount++;

				Object[] aObj_spans = output.getSpans(
						int_currentOpeningPosition, output.length(),
						Object.class);

				output.setSpan(new NumberedSpan(20, mListItemCount),
						int_currentOpeningPosition, output.length(), 0);
				if (aObj_spans != null && aObj_spans.length > 0) {
					for (Object obj_span : aObj_spans) {
						// re-add the existing spans after the new one
						int int_start = output.getSpanStart(obj_span);
						int int_end = output.getSpanEnd(obj_span);
						int int_flags = output.getSpanFlags(obj_span);
						output.removeSpan(obj_span);
						output.setSpan(obj_span, int_start, int_end, int_flags);

					}
				}
			}
		}
	}

}
