/*
 * Renders chat messages as speech bubbles, one freshly inflated row per item. Each OneComment's
 * left flag selects the bubble drawable and row gravity, and shows the profile image only for
 * left-side messages. Items live in the countries list, which getCount and getItem read instead of
 * the superclass storage.
 */
package com.jalvalin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatAdapter extends ArrayAdapter<OneComment> {
	private TextView countryName;
	private List<OneComment> countries = new ArrayList<OneComment>();
	private LinearLayout wrapper;
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	ImageLoader imgLoad;

	@Override
	public void add(OneComment object) {
		// Keeps countries in step with the superclass. getCount and getItem see only what passes
		// through this add.
		countries.add(object);
		super.add(object);
	}

	public ChatAdapter(Context context, int textViewResourceId,ArrayList<HashMap<String, String>> aList) {
		super(context, textViewResourceId);
		imgLoad = new ImageLoader(context);
		this.aList = aList;
	}

	public int getCount() {
		return this.countries.size();
	}

	public OneComment getItem(int index) {
		return this.countries.get(index);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View row;
		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// convertView is ignored, so every call inflates a new row.
		row = inflater.inflate(R.layout.listitem_discuss, parent, false);
		wrapper = (LinearLayout) row.findViewById(R.id.wrapper);
		OneComment coment = getItem(position);
		countryName = (TextView) row.findViewById(R.id.comment);
		countryName.setText(coment.comment);
		countryName
				.setBackgroundResource(coment.left ? R.drawable.bubble_someone
						: R.drawable.bubble_mine);
		wrapper.setGravity(coment.left ? Gravity.LEFT : Gravity.RIGHT);
		ImageView ivProfile = (ImageView) row.findViewById(R.id.profileImg);
		ivProfile.setVisibility(coment.left ? View.VISIBLE : View.GONE);
		return row;
	}

	public Bitmap decodeToBitmap(byte[] decodedByte) {
		// Decodes the whole array. BitmapFactory returns null when the bytes are not a decodable
		// image.
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);  
	}
}
