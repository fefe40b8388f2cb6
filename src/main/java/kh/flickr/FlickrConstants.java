package kh.flickr;

/**
 * Flickr API constants kept in a single place.
 */
public class FlickrConstants {
	public static final String KEY = "YOUR_FLICKR_API_KEY";	
	public static final String SECRET = "YOUR_FLICKR_API_SECRET";
}
