/*
 * Adds nothing to the platform Gallery; the context-and-attributes constructor lets layouts
 * inflate it.
 */
package com.quanevex.brilera;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery's horizontal list of thumbnails.
 */
@SuppressWarnings("deprecation")
public class HorizontalListView extends Gallery {

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
