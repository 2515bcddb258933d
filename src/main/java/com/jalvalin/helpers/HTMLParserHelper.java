package com.jalvalin.helpers;

import android.content.Context;
import android.text.TextUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HTMLParserHelper {

	/**
	 * Adds the url to the src of the images if the image have a relative path.
	 * @param htmlToFix
	 * @return String
	 */
	public static String addUrlToImagesSrc(String htmlToFix, String baseURL) {
		Document doc = Jsoup.parse(htmlToFix);
		
		// A null base falls back to the fixed portal address, so relative sources are always
		// resolved against some host.
		if(baseURL == null) {
			baseURL = com.jalvalin.Constants.site("http://www.portal.example");
		}
		
		doc.setBaseUri(baseURL);
		Elements images = doc.getElementsByTag("img");
		for(Element image: images) {
			// Any src containing "http" anywhere is left as is; every other src, including an
			// empty one, is rewritten.
			if(!image.attr("src").contains("http")) {
				image.attr("src", image.absUrl("src"));
			}
		}
		// Returns the whole document Jsoup built, with its html, head and body wrapper, not just
		// the input fragment.
		return doc.toString();
	}
	
	/**
	 * Remove the youtube and vimeo shortcodes and replace it with the full html code.
	 * @param originalHTML
	 * @param maxWidth
	 * @param context
	 * @return String
	 */
	public static String removeYoutubeAndVimeoShortcodes(String originalHTML, int maxWidth, Context context) {
		// Braces are turned into tags first so Jsoup sees {youtube}ID{/youtube} as a youtube
		// element whose text is the ID.
		Document doc = Jsoup.parse(replaceCurlyBraces(originalHTML));
		
		Elements youtubes = doc.getElementsByTag("youtube");
		
		for(Element youtube: youtubes) {
			String id = youtube.text();
			// html() replaces only the content, so the youtube tag stays in the output wrapped
			// around the iframe.
			youtube.html(buildYoutubeIFrame(id, maxWidth, context));
		}
		
		Elements vimeos = doc.getElementsByTag("vimeo");
		
		for(Element vimeo: vimeos) {
			String id = vimeo.text();
			vimeo.html(buildVimeoIFrame(id, maxWidth, context));
		}
		
		return doc.toString();
	}
	
	public static String buildStyles() {
		StringBuilder sb = new StringBuilder();
		sb.append("<style>");
		
		// Aplica o padrão
		sb.append(" body {font-size: 13px;}");
		
			sb.append(".subtitulo {font-size: 14px;font-weight: bold;color: #444;}");
		
		// Keeps images and iframes within the page width, whatever width the iframe builders
		// write.
		sb.append("img {max-width: 100%; width: auto; height: auto;}");
		sb.append(" iframe {max-width: 100%; width: auto; height: auto;}");
		
		sb.append(" </style>");
		return sb.toString();
	}
	
	/**
	 * Generates the html code for the iframe of the youtube video.
	 * @param id
	 * @param maxWidth
	 * @param context
	 * @return String
	 */
	private static String buildYoutubeIFrame(String id, int maxWidth, Context context) {
		// Height keeps a 4:3 ratio and is truncated: a width of 640 gives 480 and 641 gives 480.
		int height = (int) (maxWidth*0.75);
		StringBuilder sb = new StringBuilder();
		sb.append("<iframe ");
			sb.append("width=\"").append(ImageHelper.convertPixelsToDp(maxWidth, context)).append("\"");
			sb.append(" ");
			sb.append("height=\"").append(ImageHelper.convertPixelsToDp(height, context)).append("\"");
			sb.append(" ");
			// The ID is HTML-encoded so quotes in it cannot end the src attribute.
			sb.append("src=\"").append("https://www.youtube.com/embed/").append(TextUtils.htmlEncode(id)).append("\"");
			sb.append(" ");
			sb.append("frameborder=\"0\"");
			sb.append(" ");
			sb.append("allowfullscreen>");
			sb.append("</iframe>");
		return sb.toString();
	}
	
	/**
	 * Generates the html code for the iframe of the vimeo video.
	 * @param id
	 * @param maxWidth
	 * @param context
	 * @return String
	 */
	private static String buildVimeoIFrame(String id, int maxWidth, Context context) {
		int height = (int) (maxWidth*0.75);
		StringBuilder sb = new StringBuilder();
		sb.append("<iframe ");
			sb.append("src=\"").append("https://player.vimeo.com/video/").append(TextUtils.htmlEncode(id)).append("\"");
			sb.append(" ");
			sb.append("width=\"").append(ImageHelper.convertPixelsToDp(maxWidth, context)).append("\"");
			sb.append(" ");
			sb.append("height=\"").append(ImageHelper.convertPixelsToDp(height, context)).append("\"");
			sb.append(" ");
			sb.append("frameborder=\"0\"");
			sb.append(" ");
			sb.append("webkitallowfullscreen");
			sb.append(" ");
			sb.append("mozallowfullscreen");
			sb.append(" ");
			sb.append("allowfullscreen>");
			sb.append("</iframe>");
		return sb.toString();
	}
	
	/**
	 * Plain, case-sensitive replacement: only these exact lowercase tokens are converted.
	 */
	private static String replaceCurlyBraces(String originalHTML) {
		String returnString = originalHTML;
		returnString = returnString.replace("{youtube}", "<youtube>");
		returnString = returnString.replace("{/youtube}", "</youtube>");
		returnString = returnString.replace("{vimeo}", "<vimeo>");
		returnString = returnString.replace("{/vimeo}", "</vimeo>");
		return returnString;
	}
	
}
