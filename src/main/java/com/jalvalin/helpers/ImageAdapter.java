/*
 * Gives a ViewPager one TouchImageView per url, each created on demand with zoom up to 4x and
 * filled by one ImageLoader shared by all pages.
 */
package com.jalvalin.helpers;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.jalvalin.ImageLoader;
import com.jalvalin.TouchImageView;

import java.util.ArrayList;

/**
 * Pages of zoomable images, one url a page (Social_Big_Image's pager).
 */
public class ImageAdapter extends PagerAdapter {

	Context context;
	ArrayList<String> images;
	ImageLoader imgLoader;

	public ImageAdapter(Context context, ArrayList<String> images) {
		this.context = context;
		this.images = images;
		imgLoader = new ImageLoader(context);
	}

	/**
	 * Replaces the list and asks the pager to rebuild its pages.
	 */
	public void SetImages(ArrayList<String> images) {
		this.images = images;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The pages are the views themselves, so the key returned by instantiateItem is compared
		// by identity.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		TouchImageView imageView = new TouchImageView(context);
		imageView.setMaxZoom(4f);
		imgLoader.DisplayImage(images.get(position), imageView);
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removes the page view the pager no longer keeps.
		container.removeView((View) object);
	}
}
