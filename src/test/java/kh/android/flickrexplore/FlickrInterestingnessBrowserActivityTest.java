/*
 * Drives FlickrInterestingnessBrowserActivity under Robolectric through its real views and
 * dialogs, with every network call answered by the local FlickrServer started once per class. A
 * test launches the activity, taps the date field to get its DatePickerDialog, confirms a date and
 * then pumps the main looper until the grid is filled, because the load has not finished when the
 * dialog's button click returns. Expected photos come from calling GetTop10Interesting directly
 * for the same date, and expected image bytes from fetching the same URLs again. Two tests swap
 * the activity's private "interesting" field, after launch and before choosing a date, to reach
 * the failure paths.
 */
package kh.android.flickrexplore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import flickrstub.FlickrServer;

import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import kh.flickr.GetTop10Interesting;
import kh.flickr.api.FlickrUtils;
import kh.flickr.api.Photo;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlickrInterestingnessBrowserActivityTest {

  /**
   * Grid position i sits at row i / 3, column i % 3; the layout test and thumbnail() both index
   * this array by position.
   */
  private static final int[] GRID = { R.id.ImageView01, R.id.ImageView02, R.id.ImageView03,
      R.id.ImageView04, R.id.ImageView05, R.id.ImageView06, R.id.ImageView07, R.id.ImageView08,
      R.id.ImageView09 };

  /**
   * Both test classes call this, and FlickrServer.start returns at once when a server is already
   * running, so the port is bound only once per JVM.
   */
  @BeforeClass
  public static void startFlickrStandIn() throws Exception {
    FlickrServer.start();
  }

  /** Starts the manifest's launcher activity, as the launcher would. */
  private FlickrInterestingnessBrowserActivity launch() {
    // Resolving the launch intent from the package makes the test fail if the manifest stops
    // declaring this activity as the launcher; setup() then takes it through create, start and
    // resume.
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage("kh.android.flickrexplore");
    return Robolectric.buildActivity(FlickrInterestingnessBrowserActivity.class, intent).setup().get();
  }

  private DatePickerDialog tapDate(FlickrInterestingnessBrowserActivity activity) {
    activity.findViewById(R.id.date).performClick();
    // The cast throws ClassCastException if the click showed any dialog other than a date picker.
    return (DatePickerDialog) ShadowDialog.getLatestDialog();
  }

  private void choose(DatePickerDialog picker, int year, int month, int day) {
    picker.updateDate(year, month, day);
    // Clicking the positive button is what fires the activity's date callback; updateDate alone
    // only moves the picker.
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling runs whatever the callback posted, so a dialog it shows is already the latest dialog
    // when choose returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Runs the main looper until done holds, for at most about ten seconds. */
  private void idleUntil(BooleanSupplier done) throws InterruptedException {
    // At most 500 rounds of 20 ms, about 10 s; on timeout it returns quietly and the caller's
    // assertions report the failure.
    for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Picks 6/23/2009 and runs the main looper until the ninth thumbnail is set. */
  private void load(FlickrInterestingnessBrowserActivity activity) throws InterruptedException {
    // Calendar months are zero-based, so JUNE is 5 and this selects 23 June 2009.
    choose(tapDate(activity), 2009, Calendar.JUNE, 23);
    ImageView last = activity.findViewById(R.id.ImageView09);
    // The ninth view receiving a drawable is taken as the end of the whole load.
    idleUntil(() -> last.getDrawable() != null);
  }

  private List<Photo> photosOfTheLoadedDate() {
    // The stub derives a date's photos from the date alone, so this second request returns the
    // same list the activity received.
    return new GetTop10Interesting().getTopInterestingURLsForDate(new GregorianCalendar(2009, Calendar.JUNE, 23).getTime());
  }

  private Bitmap thumbnail(FlickrInterestingnessBrowserActivity activity, int position) {
    // A slot whose drawable is null throws here; the broken-photo test therefore expects a
    // BitmapDrawable that holds no bitmap.
    return ((BitmapDrawable) ((ImageView) activity.findViewById(GRID[position])).getDrawable()).getBitmap();
  }

  @Test
  public void launchShowsTheDateAndNineThumbnailsInAThreeByThreeGrid() {
    FlickrInterestingnessBrowserActivity activity = launch();
    assertTrue(activity.findViewById(R.id.date) instanceof TextView);
    for (int i = 0; i < 9; i++) {
      ImageView view = activity.findViewById(GRID[i]);
      // The first view of each row is GRID[i - i % 3]; for i = 5 that is GRID[3], and the view
      // must share its parent and be child 2.
      assertEquals(activity.findViewById(GRID[i - i % 3]).getParent(), view.getParent());
      assertEquals(i % 3, ((ViewGroup) view.getParent()).indexOfChild(view));
    }
  }

  @Test
  public void aboutMenuItemShowsTheAboutDialogAndOkClosesIt() {
    FlickrInterestingnessBrowserActivity activity = launch();
    RoboMenu menu = new RoboMenu(activity);
    activity.onCreateOptionsMenu(menu);
    // The menu is inflated into a RoboMenu and the item is selected directly, so no menu UI is
    // opened.
    MenuItem about = menu.getItem(0);
    assertEquals("About", about.getTitle().toString());
    activity.onOptionsItemSelected(about);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("About Flickr Explore Browser", shadowOf(dialog).getTitle().toString());
    assertTrue(shadowOf(dialog).getMessage().toString().contains("uses the Flickr API"));
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets any dismissal queued on the main looper run before isShowing is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(dialog.isShowing());
  }

  @Test
  public void tappingTheDateOpensAPickerSetToYesterday() {
    DatePickerDialog picker = tapDate(launch());
    // Computed after launch; a run that crosses midnight between the two can fail.
    Calendar yesterday = Calendar.getInstance();
    yesterday.add(Calendar.DAY_OF_MONTH, -1);
    assertTrue(picker.isShowing());
    assertEquals(yesterday.get(Calendar.YEAR), picker.getDatePicker().getYear());
    assertEquals(yesterday.get(Calendar.MONTH), picker.getDatePicker().getMonth());
    assertEquals(yesterday.get(Calendar.DAY_OF_MONTH), picker.getDatePicker().getDayOfMonth());
  }

  @Test
  public void choosingTodayShowsTheErrorAndLoadsNothing() {
    FlickrInterestingnessBrowserActivity activity = launch();
    TextView date = activity.findViewById(R.id.date);
    CharSequence before = date.getText();
    Calendar today = Calendar.getInstance();
    choose(tapDate(activity), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals("Error", shadowOf(error).getTitle().toString());
    assertEquals("Date for Flickr Explore photos must be before today's date", shadowOf(error).getMessage().toString());
    // An unchanged date text shows the rejected date started no load.
    assertEquals(before, date.getText());
  }

  @Test
  public void choosingAPastDateLoadsItsFirstNinePhotosInListOrder() throws Exception {
    FlickrInterestingnessBrowserActivity activity = launch();
    load(activity);
    assertEquals("06/23/2009", ((TextView) activity.findViewById(R.id.date)).getText().toString());
    List<Photo> photos = photosOfTheLoadedDate();
    for (int i = 0; i < 9; i++) {
      URL url = new URL(FlickrUtils.buildURLFromPhoto(photos.get(i), FlickrUtils.PhotoSize.SMALLSQUARE));
      // getCreatedFromBytes gives the bytes the bitmap was decoded from; the stub's image for an
      // id is the same on every request, so a fresh fetch must match byte for byte.
      assertArrayEquals(url.openStream().readAllBytes(), shadowOf(thumbnail(activity, i)).getCreatedFromBytes());
    }
    // Every progress dialog shown in this test must carry the loading message and be closed; if
    // none was shown the loop checks nothing.
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (dialog instanceof ProgressDialog) {
        assertEquals("Loading photos...", shadowOf((ProgressDialog) dialog).getMessage().toString());
        assertFalse(dialog.isShowing());
      }
    }
  }

  @Test
  public void aThumbnailThatFailsIsAskedAgainThenLeftEmptyAndTheLoadCompletes() throws Exception {
    FlickrInterestingnessBrowserActivity activity = launch();
    // A one-element array lets the anonymous subclass hand the altered photo back to the test.
    final Photo[] broken = new Photo[1];
    // Sets the field by name, so renaming it in the activity breaks this test at run time, not at
    // compile time.
    ReflectionHelpers.setField(activity, "interesting", new GetTop10Interesting() {
      @Override
      public List<Photo> getTopInterestingURLsForDate(Date date) {
        List<Photo> photos = super.getTopInterestingURLsForDate(date);
        broken[0] = photos.get(4);
        // The stub's image handler compares the URL's secret with one it computes from the id, so
        // this thumbnail's request no longer matches; the same Photo object is the one handed to
        // the activity.
        ReflectionHelpers.setField(broken[0], "secret", "0");
        return photos;
      }
    });
    load(activity);
    // The activity counts its attempts on the Photo itself; three retries are expected before the
    // slot is given up.
    assertEquals(3, broken[0].getLoadRetryCount());
    assertNull(thumbnail(activity, 4));
    // Slots 3 and 8 still hold bitmaps, so one failed slot does not stop the rest of the grid.
    assertTrue(thumbnail(activity, 3) != null && thumbnail(activity, 8) != null);
  }

  @Test
  public void aFailedAnswerLoadsNothingAndClosesTheProgressDialog() throws Exception {
    FlickrInterestingnessBrowserActivity activity = launch();
    ReflectionHelpers.setField(activity, "interesting", new GetTop10Interesting() {
      @Override
      public String getURLForInterestingList(String date) {
        // The stub cannot parse this date and answers stat="fail", which leaves no photos in the
        // response.
        return super.getURLForInterestingList("not-a-date");
      }
    });
    choose(tapDate(activity), 2009, Calendar.JUNE, 23);
    // load() can't be used here because no thumbnail ever appears; waiting instead for the latest
    // dialog to be a closed progress dialog.
    idleUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && !ShadowDialog.getLatestDialog().isShowing());
    Dialog progress = ShadowDialog.getLatestDialog();
    // The last progress dialog here carries "Talking to Flickr...", not the "Loading photos..."
    // message checked after a successful load.
    assertEquals("Talking to Flickr...", shadowOf((ProgressDialog) progress).getMessage().toString());
    assertFalse(progress.isShowing());
    assertNull(((ImageView) activity.findViewById(R.id.ImageView01)).getDrawable());
  }

  @Test
  public void tappingAThumbnailOpensThatPhotosPage() throws Exception {
    FlickrInterestingnessBrowserActivity activity = launch();
    load(activity);
    // ImageView05 is grid position 4, so the fifth photo of the list is the expected one.
    activity.findViewById(R.id.ImageView05).performClick();
    Photo photo = photosOfTheLoadedDate().get(4);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("http://www.flickr.com/photos/" + photo.getOwner() + "/" + photo.getId(), started.getDataString());
  }
}
