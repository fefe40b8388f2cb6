/*
 * Plain JUnit without Robolectric: fills a Photo's private fields by reflection, as XStream would,
 * and checks both URL builders.
 */
package kh.flickr.api;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class FlickrUtilsTest {

  @Test
  public void buildsTheImageURLAndThePageURLOfAPhoto() {
    Photo photo = new Photo();
    ReflectionHelpers.setField(photo, "id", "3655400001");
    ReflectionHelpers.setField(photo, "owner", "12345@N00");
    ReflectionHelpers.setField(photo, "secret", "9f3c2a");
    ReflectionHelpers.setField(photo, "server", "3580");
    ReflectionHelpers.setField(photo, "farm", 4);
    // Farm 4, server 3580, then id_secret with size code t for THUMBNAIL.
    assertEquals("http://farm4.static.flickr.com/3580/3655400001_9f3c2a_t.jpg",
        FlickrUtils.buildURLFromPhoto(photo, FlickrUtils.PhotoSize.THUMBNAIL));
    assertEquals("http://www.flickr.com/photos/12345@N00/3655400001", FlickrUtils.buildURLFromPhotoForFlickrPage(photo));
  }
}
