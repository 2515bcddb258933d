/*
 * Grid adapter over a list of photo row maps. Each cell is inflated from grid_lay and shows the
 * row's "thumb" image through ImageLoader. Clicking a cell opens Social_Big_Image with the clicked
 * row, its position, the whole list and the user ID held in Photos.user_id.
 */
package com.jalvalin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;

public class Grid_Adapter extends BaseAdapter {
	private Context context;
	ImageLoader imgLoader;
	
	//variables
	
	SharedPreferences prefs;
	Resources recR;
	ConnectionDetector conDec;
	
	/**
	 * Replaced in the constructor by the caller's list, so changes the caller makes to that list
	 * are what getCount and getView see.
	 */
	ArrayList<HashMap<String, String>> aList = new ArrayList<HashMap<String, String>>();
	
	ImageView rotateImg,plusThumb;
	int pageNum=1;

	public Grid_Adapter(Context context, ArrayList<HashMap<String, String>> aList) {

		this.context = context;
		this.aList = aList;
		imgLoader=new ImageLoader(context);
		prefs = context.getSharedPreferences("GPS", Context.MODE_PRIVATE);
		recR = context.getResources();
		conDec= new  ConnectionDetector(context);
		
	}

	@Override
	public int getCount() {

		return aList.size();
	}

	@Override
	public Object getItem(int position) {
		
		return null;
	}

	@Override
	public long getItemId(int position) {
		
		return 0;
	}

	@Override
	public View getView(final int position,View convertView, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		HashMap<String, String> hMap = new HashMap<String, String>();
		hMap = aList.get(position);

		View gridView = new View(context);

			// convertView is not reused; every call inflates a fresh cell.
			gridView = inflater.inflate(R.layout.grid_lay, null);

		
			ImageView ivThumb = (ImageView) gridView.findViewById(R.id.ivThumb);

		
		// matches tests the whole thumb string against the regex in Constants.imagesURLStart; a
		// match is loaded as is, anything else is prefixed with Constants.imgURL.
		if(hMap.get("thumb").matches(Constants.imagesURLStart))
			imgLoader.DisplayImage(hMap.get("thumb"), ivThumb);
		else
			imgLoader.DisplayImage(Constants.imgURL + hMap.get("thumb"), ivThumb);

	
		// The position is stored as the view's tag so the shared click logic can read it back with
		// toString and parseInt.
		gridView.setTag(position);
		
		gridView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				HashMap<String, String> hm = new HashMap<String, String>();
				
				hm = aList.get(Integer.parseInt(v.getTag().toString()));
				
				// Read from the static field at click time, not when the cell was built.
				String U_ID = Photos.user_id;
				
				// The row map and the full list travel as Serializable extras alongside the
				// position string.
				context.startActivity(new Intent(context,Social_Big_Image.class)
				.putExtra("img", hm.get("image")).
				putExtra("position", v.getTag().toString()).
				putExtra("aList", aList.get(Integer.parseInt(v.getTag().toString()))).
				putExtra("U_ID", U_ID).putExtra("listAllPhotos", aList));
				
			}
		});
		

		return gridView;
	}
	

}
