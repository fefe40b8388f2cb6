package kh.flickr.api;

/**
 * One photo of a Flickr REST answer; XStream fills the fields from the attributes of its
 * <code>&lt;photo&gt;</code> element.
 */
public class Photo
{
	private String id;
	private String owner;
	private String secret;
	private String server;
	private int farm;
	private String title;
	private int ispublic;
	private int isfriend;
	private int isfamily;

	/**
	 * How many times loading this photo's image has been retried
	 */
	private int loadRetryCount;

	public String getId()
	{
		return id;
	}

	public String getOwner()
	{
		return owner;
	}

	public String getSecret()
	{
		return secret;
	}

	public String getServer()
	{
		return server;
	}

	public int getFarm()
	{
		return farm;
	}

	public int getLoadRetryCount()
	{
		return loadRetryCount;
	}

	public void setLoadRetryCount(int loadRetryCount)
	{
		this.loadRetryCount = loadRetryCount;
	}
}
