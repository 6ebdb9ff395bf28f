/*
 * Spinner adapter for the learning language's fonts. The closed spinner shows each LSTypeface's
 * localized name in Comfortaa bold, not in the font itself, and reuses convertView when one is
 * given.
 */
package com.galtatra.ui.settings;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galtatra.R;
import com.galtatra.utils.LSFontUtil;

import java.util.List;

/**
 * getDropDownView is not overridden, so ArrayAdapter builds dropdown rows from the dropdown
 * resource using each item's toString, which is the same localized name.
 */
public class TypefaceAdapter extends ArrayAdapter<LSTypeface> {

	private List<LSTypeface> typeFaces;

	public TypefaceAdapter(Context context, int textViewResourceId,
			List<LSTypeface> typeFaces) {
		super(context, textViewResourceId, typeFaces);
		this.typeFaces = typeFaces;
	}

	public View getView(int position, View convertView, ViewGroup group) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			view = vi.inflate(R.layout.list_item_spinner, group, false);
		}

		LSTypeface lsTypeface = typeFaces.get(position);

		Typeface font = LSFontUtil.getFontFromRes(R.raw.comfortaa_bold);

		TextView title_textiew = view.findViewById(R.id.title);

		title_textiew.setTypeface(font);
		title_textiew.setText(lsTypeface.toString());

		return view;
	}

}
