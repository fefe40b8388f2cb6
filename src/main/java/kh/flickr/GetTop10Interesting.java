/*
 * Fetches Flickr's interestingness list for one day and turns the XML reply into Photo objects.
 * The date is formatted as year-month-day and put into a REST query URL with the API key and a
 * page size of ten. The request is sent as a POST, and the whole body is read into one string.
 * XStream then maps that string onto FlickrRESTResponse, whose photo list is returned. On any
 * request or read error the method logs the error and returns null instead of throwing.
 */
package kh.flickr;

import android.util.Log;

import com.thoughtworks.xstream.XStream;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kh.flickr.api.FlickrRESTResponse;
import kh.flickr.api.Photo;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetTop10Interesting
{
	public static void main(String[] args)
	{
		new GetTop10Interesting().getTopInterestingURLsForDate(new Date());
	}
			  		
	/**
	 * Callers must handle a null result, which means the HTTP call or the reading of its body
	 * failed. A parse error from XStream is not caught here and propagates.
	 */
	public List<Photo> getTopInterestingURLsForDate(Date date)
	{
		String formatterDate = getDateStringInMySQLFormat(date);
		String url = getURLForInterestingList(formatterDate);
		
      HttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url );      
      StringBuilder sb = new StringBuilder(1024);
      try
      {
		   HttpResponse responsePage = client.execute(post);
		   HttpEntity httpEntity = responsePage.getEntity();
		   InputStream is = httpEntity.getContent();
		   InputStreamReader isr = new InputStreamReader(is);		   
		   BufferedReader br = new BufferedReader(isr);
		   String s;
		   // readLine strips line terminators, so the XML lines are joined with no newlines
		   // between them; XStream still parses the result.
		   while ((s = br.readLine()) != null)
		   {
		   	sb.append(s);
		   }		      
      } catch (Exception e)
      {
        e.printStackTrace();
        Log.e("GetTop10Interesting", "Error calling Flickr API", e);
        return null;
      } finally
      {
        // Each call builds its own client, so its connection manager is shut down here whether the
        // call succeeded or failed.
        client.getConnectionManager().shutdown();
      }

		Log.d("GetTop10Interesting", sb.toString());
		FlickrRESTResponse response = buildObjectsFromXML(sb.toString());

		return response.getPhotos();
	}

	private FlickrRESTResponse buildObjectsFromXML(String string)
	{
		XStream xs = new XStream();
	   xs.alias("rsp", FlickrRESTResponse.class);
	   xs.alias("photo", Photo.class);
	   // Each of these fields is read from an attribute of a photo element rather than from a
	   // child element.
	   xs.useAttributeFor(Photo.class, "id");
	   xs.useAttributeFor(Photo.class, "owner");
	   xs.useAttributeFor(Photo.class, "secret");
	   xs.useAttributeFor(Photo.class, "server");
	   xs.useAttributeFor(Photo.class, "farm");
	   xs.useAttributeFor(Photo.class, "title");
	   xs.useAttributeFor(Photo.class, "ispublic");
	   xs.useAttributeFor(Photo.class, "isfriend");
	   xs.useAttributeFor(Photo.class, "isfamily");

	   // this is our main object
	   FlickrRESTResponse response = (FlickrRESTResponse)xs.fromXML(string); 
	   
	   return response;
	}

	public String getURLForInterestingList(String date)
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("http://api.flickr.com/services/rest/?method=flickr.interestingness.getList&api_key=");
		sb.append(FlickrConstants.KEY);
		sb.append("&date=");
		sb.append(date);
		// Limits the list to ten photos.
		sb.append("&per_page=10");
		return sb.toString();
	}
	
	public String getDateStringInMySQLFormat(Date date)
	{
		// For example, 5 March 2010 becomes 2010-03-05, taken in the default time zone.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		return formatter.format(date); 
	}

}
