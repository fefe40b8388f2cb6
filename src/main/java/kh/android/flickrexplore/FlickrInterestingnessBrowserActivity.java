/*
 * Lets the user pick a past date, fetches that date's interesting photos from Flickr on a
 * background task, and shows nine small square thumbnails in a grid. The date picker's listener
 * starts PhotoDownloadThread. That task fetches the Photo list, downloads each bitmap through
 * getImageBitmap with retries, and stores each one in the shared photos array. It also posts
 * integer codes under the "total" key to the handler. The handler runs on the UI thread: it turns
 * those codes into progress dialog updates and, on PHOTO_LOAD_COMPLETE, puts the bitmaps into the
 * ImageViews and makes each one open its Flickr page on click. Both threads touch photos, so it is
 * reached only through synchronized accessors.
 */
package kh.android.flickrexplore;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kh.flickr.GetTop10Interesting;
import kh.flickr.api.FlickrUtils;
import kh.flickr.api.Photo;

public class FlickrInterestingnessBrowserActivity extends Activity {

	/**
	 * Used both as the buffer size of the two buffered streams in getImageBitmap and as the chunk
	 * size in copy, so reads and writes move at most 4096 bytes at a time.
	 */
	private static final int IO_BUFFER_SIZE = 4 * 1024;
  private static final String APP_LOG_TAG = "FlickrExplore";
  /**
   * These two codes travel under the same "total" key as photo positions 0 to 8, so they must stay
   * outside that range for the handler to tell them apart.
   */
  private static final int CALLING_FLICKR_API = 888;
  private static final int PHOTO_LOAD_COMPLETE = 999;
  /**
   * Compared with the retry counter kept on each Photo. If that counter starts at zero, a photo is
   * requested at most four times: the first try plus three retries, as the counter steps 0, 1, 2,
   * 3.
   */
  private static final int PHOTO_LOAD_RETRY_COUNT = 3;  
  /**
   * Item id given to the single menu entry and matched again in onOptionsItemSelected.
   */
  private static final int MENU_ABOUT = 0;
  /**
   * Created only when the CALLING_FLICKR_API message arrives; every later branch of the handler
   * uses it without a null check, so that message must come first.
   */
  private ProgressDialog progressDialog;

  /**
   * This array contains all nine photos
   * for the selected Flickr Explore date
   */
  private Bitmap [] photos = new Bitmap [9];

  /**
   * This array contains all nine imageViews
   * for the nine photos in the layout
   */
  private ImageView [] photoViews = new ImageView[9];

  /**
   * Replaced wholesale by the background task on each load. The click listeners read it at click
   * time by grid position, so a click always uses the most recent list.
   */
  private List<Photo> photoDetails = new ArrayList<Photo>();

  /**
   * This is the main object
   * used to call Flickr API to
   * determine URLs for the top interesting photos 
   * for the selected date
   */
  private GetTop10Interesting interesting = new GetTop10Interesting();
  
  /**
   * Built once in onCreate and shown again on every About selection, rather than rebuilt each
   * time.
   */
  private AlertDialog aboutDialog  = null;
  
  /**
   * This is the thread-safe "get" method
   * since photos is used in both
   * the handler (UI thread) and the photo download thread
   * we are making this thread safe  
   */
  public synchronized Bitmap getPhotoBitmapFromArray(int photoPosition) {
    // Returns null for a slot that has not been filled yet or whose download failed.
    return photos[photoPosition];
  }

  /**
   * This is thread-safe "add" method
   * since photos is used in both
   * the handler (UI thread) and the photo download thread
   * we are making this thread safe  
   */
  public synchronized void addPhotoBitmapInArray(int photoPosition, Bitmap p) {
    // photoPosition must be 0 to 8, because the array is fixed at nine entries.
    photos[photoPosition] = p;
  }

  
  /**
   * This is the Handler class used to update the UI
   * from async photo download task
   */


  
  final Handler handler = new Handler() {
	  
    // The order of the checks matters: 888 is also below PHOTO_LOAD_COMPLETE, so it must be
    // matched before the generic progress branch would take it.
    @Override
    public void handleMessage(Message msg) {
      Bundle b = msg.getData();
      
      // Reads the key that sendProgressMessage writes. A message without it yields 0 and is
      // treated as the first photo.
      int photoPosition = b.getInt("total");
      
      // is call to Flickr API starting
      if (photoPosition == CALLING_FLICKR_API) {
        // show progress indicator for Flickr API call
        progressDialog =  new ProgressDialog(FlickrInterestingnessBrowserActivity.this);
        // The horizontal style is what makes the setProgress values in the progress branch visible
        // as a bar.
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Talking to Flickr...");
        // we don't want the user to hit the cancel button
        progressDialog.setCancelable(false);
        progressDialog.show();
      }
      // update progress indicator
      else if (photoPosition == 0) {
        // Position 0 is reported after the first photo finishes. It only changes the text and does
        // not move the bar.
        progressDialog.setMessage("Loading photos...");
        }
      // update progress indicator while loading photos
      // photoIdentifier will be a number from 1 to 8
      // TODO move the text strings out an into a resource so that it is localizable
      else if (photoPosition < PHOTO_LOAD_COMPLETE) {
        // Positions 1 to 8 land here. The bitmap is only read for logging; the ImageViews are not
        // filled until the completion message.
        Log.d(APP_LOG_TAG, "Handler: Setting bitmap for photo number:" + photoPosition);
        Bitmap bm = getPhotoBitmapFromArray(photoPosition);
        if (bm == null) {
          Log.e(APP_LOG_TAG, "Handler: bitmap " + photoPosition + " is null!");
        } else {
          Log.d(APP_LOG_TAG, "bitmap recycled: " + bm.isRecycled());
          Log.d(APP_LOG_TAG, "bitmap width: " + bm.getWidth());
          Log.d(APP_LOG_TAG, "bitmap height: " + bm.getHeight());
        }
        // This will calculate the progress, out of 100, that is used for the
        // bar that gives the user some sense of progress
        int currentProgress  = (photoPosition * 10) + 10;
        // This will cause the progress bar to show progress
        progressDialog.setProgress(currentProgress);
        // Reached at position 8, the last photo, so the dialog closes just before the completion
        // message fills the grid.
        if (currentProgress >= 90) {
          progressDialog.dismiss();
        }
      }
      // done downloading photos now go populate the imageViews
      else if(photoPosition == PHOTO_LOAD_COMPLETE) {
        // loop thru all 9 photo positions and assign them to their respective ImageView
        for (int position = 0; position< 9; position++) {
          // Copied into a final local so that each anonymous listener captures this iteration's
          // index and not the changing loop variable.
          final int currentPhoto = position;

          // set bitmap on ImageView from array of bitmaps
          photoViews[position].setImageBitmap(getPhotoBitmapFromArray(position));
          // now add listener that will respond to clicks on the Photo in each ImageView
          // in the event of a clicked event we will display a web page with the photo big
          // TODO update the event handling here so that somethign is done if you click
          // on an image view that has not photo. Bascially if there is no Photo instance
          // there is no image
          photoViews[position].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
              // Uses the Photo at the same index as the thumbnail, so the grid order and the list
              // order must agree.
              String url = FlickrUtils.buildURLFromPhotoForFlickrPage(photoDetails.get(currentPhoto));
              Log.d(APP_LOG_TAG, "Flickr photo URL: " + url);
              // ACTION_VIEW with the parsed page URL hands the page to whatever app handles that
              // link, usually a browser.
              Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(i);
            }});
        }


      }
    }
  };

  /**
   * Runs the network work off the UI thread. Progress reaches the UI through handler messages, not
   * through publishProgress.
   */
  private class PhotoDownloadThread extends AsyncTask<Date, Integer, Void> {

    Date date;

    @Override
    protected Void doInBackground(Date... d) {
      // Sent before any network call. The handler processes messages in order, so the dialog
      // exists before any photo progress arrives.
      sendProgressMessage(CALLING_FLICKR_API);
      // This blocking call fetches the Photo list for the chosen date on the background thread.
      photoDetails = interesting.getTopInterestingURLsForDate(d[0]);
      
      // we confirm that we have Photo instances.
      // the Flickr API Call to retrieve the list of Photos could have an error
      // or for the date selected there might be no Photos loaded
      if (photoDetails != null && !photoDetails.isEmpty()) {
        // Takes the first nine entries, one for each ImageView in the layout.
        for (int index = 0; index < 9; index++) {
          Photo currentPhoto = photoDetails.get(index);
          Bitmap bitImage = loadPhotoFromFlickr(currentPhoto, index);
          // Stored even when null, so each slot reflects the current load and not an earlier date.
          addPhotoBitmapInArray(index, bitImage);
          if (bitImage == null) {
            Log.e(APP_LOG_TAG, "AsyncTask: photo returned from loadPhoto is null");
          } else {
            Log.i(APP_LOG_TAG, "AsyncTask: photo returned from loadPhoto is not null");
          }
        }
        Log.i(APP_LOG_TAG, "AsyncTask: image load complete");
        // Sent only after all nine slots are written. If the list is null or empty, no completion
        // message is sent and the views keep their previous images.
        sendProgressMessage(PHOTO_LOAD_COMPLETE);
      } else {
        // Nothing to load, so close the dialog. Posted to the handler, so it runs after the
        // CALLING_FLICKR_API message has created that dialog.
        handler.post(new Runnable() {
          public void run() {
            progressDialog.dismiss();
          }
        });
      }
      return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      setProgress(progress[0]);
    }

    /**
     * This method will retrieve a photo's bitmap
     * image from Flickr. If there is a problem with the image
     * it will retry up to <code>PHOTO_LOAD_RETRY_COUNT</code>
     */
    private Bitmap loadPhotoFromFlickr(Photo p, int photoIdentifier) {
      // Each call makes one network request for the SMALLSQUARE size of the photo.
      Bitmap bitImage = getImageBitmap(FlickrUtils.buildURLFromPhoto(p, FlickrUtils.PhotoSize.SMALLSQUARE));
      if (bitImage != null) {
        Log.i(APP_LOG_TAG, "After loading image, width: " + bitImage.getWidth() + ", height: " + bitImage.getHeight());
      }
      // if the bitmap is there move on
      if (bitImage == null || bitImage.getWidth() < 1 || bitImage.getHeight() < 1) { 
        // Once retries are used up, the position is still reported so the bar advances, and the
        // failed result is returned.
        if(p.getLoadRetryCount() >= PHOTO_LOAD_RETRY_COUNT) {
          Log.i(APP_LOG_TAG, "AsyncTask: photo " + photoIdentifier + " loaded ok");
          sendProgressMessage(photoIdentifier);
        } else {
          Log.e(APP_LOG_TAG, "photo " + photoIdentifier + " appears to be empty, retrying for count: " + 
              p.getLoadRetryCount());
          // The counter lives on the Photo itself, so it persists across the recursive calls and
          // limits the recursion depth. Only the innermost call sends the progress message, so
          // each position is reported exactly once.
          p.setLoadRetryCount(p.getLoadRetryCount() + 1);
          bitImage = loadPhotoFromFlickr(p, photoIdentifier);
        }
      } else {
        Log.i(APP_LOG_TAG, "AsyncTask: photo " + photoIdentifier + " loaded ok");
        sendProgressMessage(photoIdentifier);
      }
      return bitImage;
    }

    /**
     * The handler was created with the activity on the UI thread, so sendMessage queues this
     * message for that thread.
     */
    private void sendProgressMessage(int progressIndicator) {
      // Pass progress value to main thread
      Message msg = handler.obtainMessage();
      Bundle b = new Bundle();
      b.putInt("total", progressIndicator);
      msg.setData(b);
      handler.sendMessage(msg);
    }
  }
  /**
   * This method will return the proper Date object from the 
   * data picker options
   * @return Date
   */
  private Date getDateFromSelectedDate(int monthOfYear, int dayOfMonth, int year) {
    // Starts from the current moment, so the returned Date keeps the current time of day; only
    // day, month and year are replaced. monthOfYear is zero-based, as both DatePicker and
    // Calendar.MONTH use it.
    Calendar selectedDate = Calendar.getInstance();
    selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    selectedDate.set(Calendar.MONTH, monthOfYear);
    selectedDate.set(Calendar.YEAR, year);
    return selectedDate.getTime();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must define the date view and ImageView01 to ImageView09, or the lookups below
    // return null.
    setContentView(R.layout.main);

    TextView dateText = (TextView) findViewById(R.id.date);
    // Tapping the date text is the only way to start a load.
    dateText.setOnClickListener(dateButtonListener);

    // Slot i holds ImageView0(i+1); this order must match the photo positions used by the task and
    // the handler.
    photoViews[0] = (ImageView) findViewById(R.id.ImageView01);
    photoViews[1] = (ImageView) findViewById(R.id.ImageView02);
    photoViews[2] = (ImageView) findViewById(R.id.ImageView03);
    photoViews[3] = (ImageView) findViewById(R.id.ImageView04);
    photoViews[4] = (ImageView) findViewById(R.id.ImageView05);
    photoViews[5] = (ImageView) findViewById(R.id.ImageView06);
    photoViews[6] = (ImageView) findViewById(R.id.ImageView07);
    photoViews[7] = (ImageView) findViewById(R.id.ImageView08);
    photoViews[8] = (ImageView) findViewById(R.id.ImageView09);

    getDateForYesterday();

    AlertDialog.Builder alertBuilder =  new AlertDialog.Builder(this);
    alertBuilder.setTitle("About Flickr Explore Browser");
    alertBuilder.setMessage("Copyright 2009 Sample Apps Ltd / Alex Example\n\n" +
    		"This product uses the Flickr API but is not endorsed or certified by Flickr");
    alertBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			// The empty listener means the button only closes the dialog.
			public void onClick(DialogInterface arg0, int arg1) {} });
    aboutDialog = alertBuilder.create();    
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, "About");
    return true;
  }
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case MENU_ABOUT:
      showAbout();
    }
    // Returns true for every item, including ids other than MENU_ABOUT.
    return true;
  }
  
  private void showAbout() {
    aboutDialog.show();
    
  }
  
  /**
   * This method will return a Date representation
   * for yesterday. The Flickr Explore does not show you photos
   * for the day you clicked on. It only shows you explore photos for a date
   * up until yesterday e.g if today is 6/24/2009 then the latest you can go is 
   * yesterday which is 6/23/2009
   * @return Date
   */
  private Date getDateForYesterday() {
    // Keeps the current time of day. For example, 6/24 at 10:00 becomes 6/23 at 10:00.
    Date today = new Date();
    Calendar cal = Calendar.getInstance();
    cal.setTime(today);
    cal.add(Calendar.DAY_OF_MONTH, -1);
    return cal.getTime();
  }

  public void showDatePickerAndRetrievePhotosForSelectedDate() {
    Date today = new Date();
    Calendar cal = Calendar.getInstance();
    cal.setTime(today);
    // 0 hours, 0 minutes, 0 seconds, 1 milliseconds
    // this is the beginning of today's date
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 1);
    // if today is 6/24/2009
    // then we set this date to
    // 6/23/2009 since photos for today's date (6/24) are only available
    // at end of day
    cal.add(Calendar.DAY_OF_MONTH, -1);

    // Holds yesterday at 00:00:00.001 and is final so the listener can capture it. If today is
    // 6/24, picking 6/23 normalizes to the same instant, so after() is false and the date is
    // accepted; picking 6/24 is later, so it is rejected.
    final Calendar yesterday = cal;
    Log.d(APP_LOG_TAG, "Selected date, yesterday: " + yesterday.toString());

    DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {

      public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // d keeps the current time of day. Only compareCal is normalized for the comparison; the
        // label and the task both receive d.
        Date d = getDateFromSelectedDate(monthOfYear, dayOfMonth, year);
        Calendar compareCal = Calendar.getInstance();
        compareCal.setTime(d);
        // 0 hours, 0 minutes, 0 seconds, 1 milliseconds
        // this is the beginning of the selected date
        compareCal.set(Calendar.HOUR_OF_DAY, 0);
        compareCal.set(Calendar.MINUTE, 0);
        compareCal.set(Calendar.SECOND, 0);
        compareCal.set(Calendar.MILLISECOND, 1);
        // lets make sure that the date selected is not in the future
        if(compareCal.after(yesterday)) {
          AlertDialog.Builder alertBuilder=new AlertDialog.Builder(FlickrInterestingnessBrowserActivity.this);
          alertBuilder.setTitle("Error");
          alertBuilder.setMessage("Date for Flickr Explore photos must be before today's date");
          alertBuilder.setPositiveButton("OK", null);
          alertBuilder.show();
        } else {
          DateFormat formatter;
          // Formats in the default time zone, giving a label such as 06/23/2009.
          formatter = new SimpleDateFormat("MM/dd/yyyy");
          String selectedDateFormatted = formatter.format(d);
          TextView dateText = (TextView) findViewById(R.id.date);
          dateText.setText(selectedDateFormatted);
          Log.d(APP_LOG_TAG, "Selected date: " + selectedDateFormatted);
          // This new background thread will contact Flickr for details
          // and then get the actual bitmap for each photo
          new PhotoDownloadThread().execute(d);
        }
      }
    };
    // we format this so we can pass day, month year to the
    // date picker
    // the date picker does not have a method to just set a date
    // where you can pass in a Date object

    // create the dialog with default date of yesterday
    DatePickerDialog dpd = new DatePickerDialog(this, listener, yesterday.get(Calendar.YEAR), 
        yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
    // display the datepicker
    dpd.show();
  }

  /**
   * Field initializers run when the activity is constructed, before onCreate, so this listener is
   * already set when onCreate attaches it.
   */
  private View.OnClickListener dateButtonListener = new View.OnClickListener() {
    public void onClick(View v) {
      showDatePickerAndRetrievePhotosForSelectedDate();
    }
  };

  /**
   * This method will retrieve the image from the URL that is passed
   * in and convert it to a Bitmap
   */
  private Bitmap getImageBitmap(String url) {
    // Reads the whole response into memory before decoding it. Returns null if any exception
    // occurs or if the bytes cannot be decoded.
    Bitmap bm = null;
    InputStream in = null;
    BufferedOutputStream out = null;
    try {
      in = new BufferedInputStream(new URL(url).openStream(), IO_BUFFER_SIZE);
      final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
      out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
      copy(in, out);
      // Without the flush, up to 4 KB still buffered in out would be missing from the byte array.
      out.flush();
      final byte[] data = dataStream.toByteArray();
      // decodeByteArray returns null for data it cannot decode, and that null passes straight
      // through to the caller.
      bm = BitmapFactory.decodeByteArray(data, 0, data.length);
    }
    catch (IOException e) {
      e.printStackTrace();
      Log.e(APP_LOG_TAG, "Error getting bitmap", e);
    } 
    catch (Exception e) {
      e.printStackTrace();
      Log.e(APP_LOG_TAG, "Error loading bitmap from Flickr: ", e);
    }
    finally {
      // Failures while closing are swallowed, so they never replace the bitmap that is returned.
      try {
        in.close();
        out.close();
      } catch (Exception e) {
      }
    }
    return bm;
  }

  /**
   * Copy the content of the input stream into the output stream, using a temporary
   * byte array buffer whose size is defined by {@link #IO_BUFFER_SIZE}.
   *
   * @param in The input stream to copy from.
   * @param out The output stream to copy to.
   *
   * @throws IOException If any error occurs during the copy.
   */
  private static void copy(InputStream in, OutputStream out) throws IOException {
    // Copies until read returns -1 and writes only the count actually read, so a short final chunk
    // carries no stale bytes. It does not close either stream; the caller owns them.
    byte[] b = new byte[IO_BUFFER_SIZE];
    int read;
    while ((read = in.read(b)) != -1) {
      out.write(b, 0, read);
    }
  }
}
