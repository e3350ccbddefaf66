package com.ixdevio.model.node;

import com.ixdevio.ixdevio.lib.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Sets a file node's subtype from the extension of its original filename. The icon and label
 * methods all branch on that subtype.
 */
public class FileNodeWorker extends NodeWorker {

	FileNodeWorker() {
	}
	
	@Override
	int getSubtype(Node n) {
	    // With no filename the subtype is generic 10, and split never runs.
	    if (n.getOriginalFilename() == null || n.getOriginalFilename().isEmpty()) {
	        return 10;
	    }
        ArrayList<String> urlArray = new ArrayList<String>(Arrays.asList(
                n.getOriginalFilename().split("\\.")));
        // The extension is the text after the last dot, and it is compared case-sensitively.
        // "Report.v2.DOCX" gives "DOCX", which stays 10. A name with no dot uses the whole name.
        final String fileExtention = urlArray.get(urlArray.size() - 1);

	    // 10 generic file, 11 word, 12 excel, 13 powerpoint, 14 keynote, 15 pages, 16 numbers
	    int subtype = 10;
	    
        if (fileExtention.equals("doc") || fileExtention.equals("docx")) {
            subtype = 11;
        } else if (fileExtention.equals("xls") || fileExtention.equals("xlsx")) {
            subtype = 12;
        } else if (fileExtention.equals("ppt") || fileExtention.equals("pptx")) {
            subtype = 13;
        } else if (fileExtention.equals("key") || fileExtention.equals("keynote")) {
            subtype = 14;
        } else if (fileExtention.equals("pages")) {
            subtype = 15;
        } else if (fileExtention.equals("numbers")) {
            subtype = 16;
        }
        
        return subtype;
	}

	@Override
	int getDefaultThumbSmall(Node n) {
		final int subtype = getSubtype(n);
		// These codes must match the ones set in getSubtype. Any other value falls through to the
		// generic document icon.
		if (subtype == 11) {
		    return R.drawable.type_icon_word;
        } else if (subtype == 12) {
            return R.drawable.type_icon_excell;
        } else if (subtype == 13) {
            return R.drawable.type_icon_powerpoint;
        } else if (subtype == 14) {
            return R.drawable.type_icon_keynote;
        } else if (subtype == 15) {
            return R.drawable.type_icon_pages;
        } else if (subtype == 16) {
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
        if (subtype == 11) {
            return R.drawable.leaf_item_word;
        } else if (subtype == 12) {
            return R.drawable.leaf_item_excell;
        } else if (subtype == 13) {
            return R.drawable.leaf_item_powerpoint;
        } else if (subtype == 14) {
            return R.drawable.leaf_item_keynote;
        } else if (subtype == 15) {
            return R.drawable.leaf_item_pages;
        } else if (subtype == 16) {
            return R.drawable.leaf_item_numbers;
        }
        return R.drawable.leaf_item_document;
	}

	@Override
	int getDisplayText(Node n, boolean isLargeFormat) {
		final int subtype = getSubtype(n);
        // Large format shows the general kind (document, spreadsheet, presentation). Small format
        // shows the application name.
        if (subtype == 11) {
            if (isLargeFormat) {
                return R.string.node_document;
            }
            return R.string.node_word;
        } else if (subtype == 12) {
            if (isLargeFormat) {
                return R.string.node_spreadsheet;
            }
            return R.string.node_excel;
        } else if (subtype == 13) {
            if (isLargeFormat) {
                return R.string.node_presentation;
            }
            return R.string.node_powerpoint;
        } else if (subtype == 14) {
            if (isLargeFormat) {
                return R.string.node_presentation;
            }
            return R.string.node_keynote;
        } else if (subtype == 15) {
            if (isLargeFormat) {
                return R.string.node_document;
            }
            return R.string.node_pages;
        } else if (subtype == 16) {
            if (isLargeFormat) {
                return R.string.node_spreadsheet;
            }
            return R.string.node_numbers;
        }
        return R.string.file;
	}

	@Override
	boolean isComplete(Node n) {
		return true;
	}
}
