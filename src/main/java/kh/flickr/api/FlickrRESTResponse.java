package kh.flickr.api;

import java.util.List;

/**
 * The root <code>&lt;rsp stat="..."&gt;</code> of a Flickr REST answer. An answer of stat="ok"
 * holds <code>&lt;photos&gt;</code>; one of stat="fail" holds <code>&lt;err code=".." msg=".."/&gt;</code>
 * instead, and then getPhotos() is null.
 */
public class FlickrRESTResponse
{
	private List<Photo> photos;
	private String err;

	public List<Photo> getPhotos()
	{
		return photos;
	}
}
