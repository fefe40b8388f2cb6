/*
 * Builds Flickr image and photo-page addresses from a Photo's fields. PhotoSize supplies the
 * one-letter suffix that selects the image size.
 */
package kh.flickr.api;

public class FlickrUtils
{

	private static final String URL_PHOTO_PAGE_1 = "http://www.flickr.com/photos/";
	private static final String URL_PHOTO_1 = "http://farm";
	private static final String URL_PHOTO_2 = ".static.flickr.com/";
   		
	/**
	 * The pattern is the farm number inside the host name, then the server, then
	 * id_secret_code.jpg. For example, id 3, secret abc and SMALL end in 3_abc_m.jpg.
	 */
	public static String buildURLFromPhoto(Photo photo, PhotoSize size)
	{
		StringBuilder sb = new StringBuilder(1024);
		
		sb.append(URL_PHOTO_1);
		sb.append(photo.getFarm());
		sb.append(URL_PHOTO_2);
		sb.append(photo.getServer());
		sb.append('/');
		sb.append(photo.getId());
		sb.append('_');
		sb.append(photo.getSecret());
		sb.append('_');
		sb.append(size.getCode());
		sb.append(".jpg"); 
		
		return sb.toString();
	}

	/**
	 * The page path is the owner followed by the photo id.
	 */
	public static String buildURLFromPhotoForFlickrPage(Photo photo)
	{
		StringBuilder sb = new StringBuilder(1024);
		
		sb.append(URL_PHOTO_PAGE_1);
		sb.append(photo.getOwner());
		sb.append('/');		
		sb.append(photo.getId());
		
		return sb.toString();
	}
	
	public enum PhotoSize
	{
		SMALL('m'), SMALLSQUARE('s'), THUMBNAIL('t'), LARGE('b'), ORGINAL('o');
		
		private char code;
		
		private PhotoSize(char code)
		{
			this.code = code;
		}
		
		public char getCode()
		{
			return code;
		}
	}
}
