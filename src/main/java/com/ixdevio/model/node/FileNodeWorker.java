/*
 * Sorts a file node into an office-document subtype by the extension of its original filename,
 * then turns that subtype into images and label strings. The small thumbnail, large thumbnail and
 * display text methods each call getSubtype again and test the same six subtypes in the same
 * order. Any other subtype falls back to generic document resources. The default-size thumbnail
 * ignores the subtype, and every file node counts as complete.
 */
package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

public class FileNodeWorker extends NodeWorker {

	FileNodeWorker() {
	}
	
	@Override
	int getSubtype(Node n) {
	    // A null or empty filename has no extension to read, so the method returns here before
	    // split is ever called.
	    if (n.getOriginalFilename() == null || n.getOriginalFilename().isEmpty()) {
	        return Node.NO_SUBTYPE;
	    }
        // Splitting on a literal dot leaves the extension as the last piece, so "report.v2.docx"
        // gives [report, v2, docx] and then docx. A name with no dot yields itself as the only
        // piece, so "README" is compared whole and ends with no subtype.
        ArrayList<String> urlArray = new ArrayList<String>(Arrays.asList(
                n.getOriginalFilename().split("\\.")));
        final String fileExtention = urlArray.get(urlArray.size() - 1);

	    // 10 generic file, 11 word, 12 excel, 13 powerpoint, 14 keynote, 15 pages, 16 numbers
	    int subtype = Node.NO_SUBTYPE;
	    
        // Matching is exact and case sensitive, so "DOCX" or "Doc" match none of these branches
        // and stay at NO_SUBTYPE.
        if (fileExtention.equals("doc") || fileExtention.equals("docx")) {
            subtype = Node.WORD;
        } else if (fileExtention.equals("xls") || fileExtention.equals("xlsx")) {
            subtype = Node.EXCEL;
        } else if (fileExtention.equals("ppt") || fileExtention.equals("pptx")) {
            subtype = Node.POWERPOINT;
        } else if (fileExtention.equals("key") || fileExtention.equals("keynote")) {
            subtype = Node.KEYNOTE;
        } else if (fileExtention.equals("pages")) {
            subtype = Node.PAGES;
        } else if (fileExtention.equals("numbers")) {
            subtype = Node.NUMBERS;
        }
        
        return subtype;
	}

	@Override
	int getDefaultThumbSmall(Node n) {
		final int subtype = getSubtype(n);
		// Any subtype not listed here, including NO_SUBTYPE, falls through to the generic document
		// icon.
		if (subtype == Node.WORD) {
		    return R.drawable.type_icon_word;
        } else if (subtype == Node.EXCEL) {
            return R.drawable.type_icon_excell;
        } else if (subtype == Node.POWERPOINT) {
            return R.drawable.type_icon_powerpoint;
        } else if (subtype == Node.KEYNOTE) {
            return R.drawable.type_icon_keynote;
        } else if (subtype == Node.PAGES) {
            return R.drawable.type_icon_pages;
        } else if (subtype == Node.NUMBERS) {
            return R.drawable.type_icon_numbers;
        }
		return R.drawable.type_icon_document;
	}

    @Override
    int getDefaultThumb(Node n) {
        return R.drawable.module_document;
    }

	@Override
	int getDefaultThumbLarge(Node n) {
		final int subtype = getSubtype(n);
        if (subtype == Node.WORD) {
            return R.drawable.leaf_item_word;
        } else if (subtype == Node.EXCEL) {
            return R.drawable.leaf_item_excell;
        } else if (subtype == Node.POWERPOINT) {
            return R.drawable.leaf_item_powerpoint;
        } else if (subtype == Node.KEYNOTE) {
            return R.drawable.leaf_item_keynote;
        } else if (subtype == Node.PAGES) {
            return R.drawable.leaf_item_pages;
        } else if (subtype == Node.NUMBERS) {
            return R.drawable.leaf_item_numbers;
        }
        return R.drawable.leaf_item_document;
	}

	@Override
	int getDisplayText(Node n, boolean isLargeFormat) {
		final int subtype = getSubtype(n);
        // Large format shows a general kind that several products share, and small format shows
        // the product name. For example, a .key file reads as presentation when large and as
        // keynote when small, and a .pptx gets the same large text.
        if (subtype == Node.WORD) {
            if (isLargeFormat) {
                return R.string.node_document;
            }
            return R.string.node_word;
        } else if (subtype == Node.EXCEL) {
            if (isLargeFormat) {
                return R.string.node_spreadsheet;
            }
            return R.string.node_excel;
        } else if (subtype == Node.POWERPOINT) {
            if (isLargeFormat) {
                return R.string.node_presentation;
            }
            return R.string.node_powerpoint;
        } else if (subtype == Node.KEYNOTE) {
            if (isLargeFormat) {
                return R.string.node_presentation;
            }
            return R.string.node_keynote;
        } else if (subtype == Node.PAGES) {
            if (isLargeFormat) {
                return R.string.node_document;
            }
            return R.string.node_pages;
        } else if (subtype == Node.NUMBERS) {
            if (isLargeFormat) {
                return R.string.node_spreadsheet;
            }
            return R.string.node_numbers;
        }
        // Any other extension, or a missing filename, is labelled as a plain file.
        return R.string.file;
	}

	@Override
	boolean isComplete(Node n) {
		return true;
	}
}
