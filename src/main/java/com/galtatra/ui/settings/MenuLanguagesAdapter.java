/*
 * Spinner adapter for choosing the menu language, labelling each language with its name translated
 * into the current menu language rather than the device locale. getContext() is cast to Activity
 * for that lookup, so the adapter must be built on an Activity context.
 */
package com.galtatra.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.galtatra.GaltaTraApplication;
import com.galtatra.R;
import com.galtatra.ui.languagechooser.Language;
import com.galtatra.utils.LSFontUtil;
import com.galtatra.utils.LocaleManager;

import java.util.List;

public class MenuLanguagesAdapter extends ArrayAdapter<Language> {

	private List<Language> languages;

	public MenuLanguagesAdapter(Context context, int textViewResourceId,
			List<Language> languages) {
		super(context, textViewResourceId, languages);
		this.languages = languages;
	}

	/**
	 * Closed spinner view: reuses convertView when one is given, and shows the translated name in
	 * the bundled Comfortaa bold font.
	 */
	public View getView(int position, View convertView, ViewGroup group) {
		View view = convertView;
		if (view == null) {
			LayoutInflater vi = LayoutInflater.from(getContext());
			view = vi.inflate(R.layout.list_item_spinner, group, false);
		}

		Language language = languages.get(position);

		Typeface font = LSFontUtil.getFontFromRes(R.raw.comfortaa_bold);

		TextView title_textiew = view.findViewById(R.id.title);
		
		
		title_textiew.setTypeface(font);
		title_textiew.setText(LocaleManager.getString((Activity) getContext(), GaltaTraApplication.localeManager.getMenuLanguage(), language.getStringResource()));

		return view;
	}

	/**
	 * Dropdown rows are inflated fresh on every call, with no view reuse and no custom typeface,
	 * but with the same translated name.
	 */
	@Override
	public View getDropDownView(int position, View convertView,
			ViewGroup parent) {

		Language language = languages.get(position);

		String languageName  = LocaleManager.getString((Activity) getContext(), GaltaTraApplication.localeManager.getMenuLanguage(), language.getStringResource());

		View v = View.inflate(getContext(), R.layout.list_item_dropdown_languages, null);
		TextView tv = v.findViewById(R.id.text1);
		
		tv.setText(languageName);


		return v;

	}

}
