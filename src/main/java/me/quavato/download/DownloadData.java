/*
 * Holds one download's record: id, file name, path, total and current size, vid, fmt and props,
 * plus status and selected flags that the database helper never stores. DownloadDataHelper builds
 * instances from table rows and writes their fields back, and two instances count as equal when
 * their paths are equal.
 */
package me.quavato.download;

public class DownloadData {

	public static final int STATUS_PAUSED = 1;
	public static final int STATUS_COMPLETE = 0;
	public static final int STATUS_ON_DOWNLOAD = 2;

	public static final int H_INSERT = 0;
	public static final int H_DELETE = 1;
	public static final int H_UPDATE = 2;

	public int downloadID;
	public String filename;
	public String path;
	public long totalSize;
	public long currSize;
	/**
	 * No constructor sets status, so it starts at 0, the value of STATUS_COMPLETE.
	 */
	public int status;
	public String vid;
	public int fmt;
	public int props;
	public boolean selected = false;

	public DownloadData() {}
	
	public DownloadData(String path) {
		this.path = path;
	}

    public DownloadData(int downloadID, String filename, String path,
            long totalSize, String vid, int fmt) {
        this.downloadID = downloadID;
        this.filename = filename;
        this.path = path;
        this.totalSize = totalSize;
        this.vid = vid;
        this.fmt = fmt;
        this.props = DownloadDataHelper.AD_NOT_CLICK;
    }

    public DownloadData(int downloadID, String filename, String path,
            long totalSize, String vid, int fmt, int props) {
        this.downloadID = downloadID;
        this.filename = filename;
        this.path = path;
        this.totalSize = totalSize;
        this.vid = vid;
        this.fmt = fmt;
        this.props = props;
    }
    
    /**
     * Unlike the other full constructors, this one leaves totalSize at 0 until it is set directly.
     */
    public DownloadData(int downloadID, String filename, String path,
             String vid, int fmt) {
        this.downloadID = downloadID;
        this.filename = filename;
        this.path = path;
        this.vid = vid;
        this.fmt = fmt;
        this.props = DownloadDataHelper.AD_NOT_CLICK;
    }
	
	/*
	 * Two entries are equal when they share the same path
	 */
	@Override
	public boolean equals(Object o) {
		// Any argument that is not a DownloadData, null included, gives false.
		if (o instanceof DownloadData) {
			String path = ((DownloadData) o).path;
			return this.path.equals(path);
		} else 
			return false;		
	}
	
}
