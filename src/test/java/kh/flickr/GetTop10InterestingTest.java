/*
 * Checks GetTop10Interesting against the local FlickrServer under Robolectric: a past date gives
 * ten photos whose image URLs the server serves, a future date gives null, main logs the raw
 * answer, and the list URL carries the date in year-month-day form with per_page=10.
 */
package kh.flickr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import flickrstub.FlickrServer;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kh.flickr.api.FlickrUtils;
import kh.flickr.api.Photo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GetTop10InterestingTest {

  @BeforeClass
  public static void startFlickrStandIn() throws Exception {
    FlickrServer.start();
  }

  @Test
  public void aPastDateGivesTenPhotosWhoseImagesCanBeFetched() throws Exception {
    List<Photo> photos = new GetTop10Interesting().getTopInterestingURLsForDate(new GregorianCalendar(2009, Calendar.JUNE, 23).getTime());
    // The request carries per_page=10 and the stub returns exactly that many photos.
    assertEquals(10, photos.size());
    for (Photo photo : photos) {
      assertTrue(photo.getOwner().endsWith("@N00"));
      URL url = new URL(FlickrUtils.buildURLFromPhoto(photo, FlickrUtils.PhotoSize.SMALLSQUARE));
      // The stub answers 200 only when host, server, id, secret and size code all match what it
      // computed for that photo, otherwise 404.
      assertEquals(200, ((HttpURLConnection) url.openConnection()).getResponseCode());
    }
  }

  @Test
  public void aFailedAnswerGivesNoPhotos() {
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    // The stub answers stat="fail" for dates after today, and the method then returns null rather
    // than an empty list.
    assertNull(new GetTop10Interesting().getTopInterestingURLsForDate(tomorrow.getTime()));
  }

  @Test
  public void mainLogsTodaysAnswer() {
    GetTop10Interesting.main(new String[0]);
    boolean logged = false;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GetTop10Interesting")) {
      // Any log line under this tag that holds an ok root passes; the order of lines doesn't
      // matter.
      logged |= item.msg.contains("<rsp stat=\"ok\">");
    }
    assertTrue(logged);
  }

  @Test
  public void theListURLAsksForTenPhotosOfTheDateInMySQLFormat() {
    GetTop10Interesting interesting = new GetTop10Interesting();
    // 23:59 checks that formatting keeps the calendar day and doesn't roll over to 06-04.
    Date date = new GregorianCalendar(2009, Calendar.JUNE, 3, 23, 59).getTime();
    assertEquals("2009-06-03", interesting.getDateStringInMySQLFormat(date));
    assertEquals("http://api.flickr.com/services/rest/?method=flickr.interestingness.getList&api_key="
        + FlickrConstants.KEY + "&date=2009-06-03&per_page=10", interesting.getURLForInterestingList("2009-06-03"));
  }
}
