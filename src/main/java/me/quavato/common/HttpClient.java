/*
 * An HTTP client built on HttpURLConnection. It sends headers from a Properties set, collects
 * cookies from responses, and either reads text bodies or saves bodies to files, resuming with a
 * Range header. connect opens the shared connection field, sends the request and records response
 * code, cookies, encoding and length. readContents, parseData and saveContents then read from that
 * connection, and disconnect clears it. setStartByte must come before connect so that the Range
 * header and start_byte agree. For parallel downloads, calculateRange splits the file into parts
 * and each part runs in a MultiDownThread; part files are appended to the target in order.
 */
package me.quavato.common;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

/**
 * Instance fields hold the latest request's connection, lengths and ranges, so each connect or
 * download overwrites what the previous one left.
 */
public class HttpClient {
	public final static int TYPE_YOUTUBE = 0;
	public final static int TYPE_FIREFOX = 1;
	public final static int TYPE_WEBKIT_ANDROID = 2;
	public final static int TYPE_OPEN_CORE = 3;

	/**
	 * Values for MultiDownThread.state; the coordinator reads them to track each part.
	 */
	protected final static int STATE_FAIL = -1;
	protected final static int STATE_RUNNING = 0;
	protected final static int STATE_COMPLETE = 1;
	protected final static int STATE_FORCE_STOP = 254;

	/**
	 * A part thread sets this after each attempt that did not fail; the coordinator waits for it
	 * before joining part files.
	 */
	private final static int STATE_CLEAR = 2;

	/**
	 * Pause in milliseconds between attempts of one part thread; saveContentFromUrl sleeps its own
	 * fixed 10 seconds instead.
	 */
	public static final long RETRY_WAIT = 7000;
	
	/**
	 * Static, so one value limits the attempts of saveContentFromUrl and of every part thread in
	 * all instances.
	 */
	public static int retryCount = 5; //  재시도 횟수
	/**
	 * Inserted into the Firefox and WebKit user-agent strings that getClient builds.
	 */
	private static String language = "en-us";
	private static final int DEFAULT_CONN_TIMEOUT = 10000;
	private int buffSize = 4*1024;
	private HttpProgressListener pl;
	/**
	 * Accumulated "name=value; " pairs, sent as the Cookie header whenever mProp is non-null and
	 * this string is non-empty.
	 */
	public String cookies;
	/**
	 * Substring removed from the whole cookie string after each merge, including text given
	 * through setCookies(String).
	 */
	private String excludeCookie = null;
	public int result;
	private int progressPeriod = 1000; // ms단위로 progressbar 갱신
	/**
	 * Number of buffer reads between Thread.yield calls in the download loops.
	 */
	private int yieldPeriod = 10;
	private HttpURLConnection connection;
	private URL url;
	
	private Properties mProp;	
	
	private String encoding;
	/**
	 * Body length of the latest 2xx response; -1 when the server gave none, and 0 is also turned
	 * into -1.
	 */
	private int content_length;
	/**
	 * Bytes written by saveContents in its current attempt; saveContentFromUrl compares it with
	 * content_length to decide on a retry.
	 */
	private int total_bytes;//byte 단위 크기를 저장한다
	/**
	 * Offset already saved in the target file; added to content_length to give the full file size
	 * for progress and ranges.
	 */
	private long start_byte; //시작 위치.
	/**
	 * One row per part: start offset, end offset, and the byte count that part must write.
	 */
	private long[][] range;
	/**
	 * With no properties, setProperties sends no headers at all, not even Cookie.
	 */
	public HttpClient(){
		mProp = null;
		cookies = "";
		pl = null;
	}
	public HttpClient(Properties _prop){
		mProp = _prop;
		cookies = "";
		pl = null;
	}	
	private final void setContentEncoding(){
		encoding = connection.getHeaderField("Content-Encoding");
	}
	/**
	 * Keeps only the text before the first ';' of each Set-Cookie value, so "sid=abc; Path=/" adds
	 * "sid=abc; ". A value with no ';' is skipped. For example "a=1" becomes "a=1;sid=abc; ".
	 */
	private void setCookies(){
		List<String> n = connection.getHeaderFields().get("set-cookie");
		if(n==null) return;
		
		if(!cookies.endsWith(";"))
			cookies += ";";
		for(int i=0; i<n.size(); i++) {
			String _c = n.get(i);
			int p = _c.indexOf(';');
			if (p!=-1)
				cookies += _c.substring(0, p) + "; ";
		}
		
		if(excludeCookie!=null)
			cookies = cookies.replace(excludeCookie,"");
	}

	/**
	 * Chooses a fixed header set by type, and any unknown type gets the default set. _userAgent is
	 * used only for TYPE_OPEN_CORE and is skipped when null.
	 */
	public static HttpClient getClient(int type, String _userAgent) {
		Properties _p = new Properties();
		switch(type) {
			case TYPE_YOUTUBE:
				_p.setProperty("User-Agent", "Android-YouTube/1.1");
				_p.setProperty("X-GData-Client", "YOUR_GDATA_CLIENT_ID");
				_p.setProperty("X-GData-Device", "device-id=\"YOUR_DEVICE_ID\", data=\"YOUR_DEVICE_DATA\"");
				_p.setProperty("Connection", "Keep-Alive");
				break;
			case TYPE_FIREFOX:
				_p.setProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; "
						+language
						+"; rv:1.9.2.2) Gecko/20100316 Firefox/3.6.2 (.NET CLR 3.5.30729)");
				_p.setProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
				_p.setProperty("Accept-Encoding", "gzip,deflate");
				_p.setProperty("Accept-Language", "ko-kr,ko;q=0.8,en-us;q=0.5,en;q=0.3");
				_p.setProperty("Keep-Alive", "115");
				_p.setProperty("Connection", "keep-alive");
				break;
			case TYPE_WEBKIT_ANDROID:
				_p.setProperty("user-agent","Mozilla/5.0 (Linux; U; Android 2.2; "+language+"; Droid Build/FRG22D) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0");
				break;
			case TYPE_OPEN_CORE:
				if(_userAgent!=null) {
					_p.setProperty("user-agent", _userAgent);
				}
				_p.setProperty("accept","application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
				_p.setProperty("Accept-Charset","utf-8, iso-8859-1, utf-16, *;q=0.7");
				_p.setProperty("Accept-Encoding", "gzip");
				_p.setProperty("Accept-Language", "en-US");
				_p.setProperty("Cache-Control", "no-cache");
				break;
			default:
				_p.setProperty("User-Agent", "CORE/6.506.4.1 OpenCORE/2.02 (Linux;Android 1.6)");
				_p.setProperty("Connection", "Close");
		}
		return new HttpClient(_p);
	}

	public static String getLanguage() {
		return language;
	}
	public static void setLanguage(String _lang) {
		Log.i("TubeX", "HttpClient : set language to "+_lang);
	}

	/**
	 * Empty values are skipped, so clearing a header with an empty string leaves it unsent. A
	 * Range set by setStartByte goes out from here.
	 */
	private void setProperties(HttpURLConnection _c) {
		if(mProp!=null) {
			Enumeration<?> i = mProp.propertyNames();
			while(i.hasMoreElements()) {
				String k = (String) i.nextElement();
				String v = mProp.getProperty(k);
				if(v==null||v.length()==0)
					continue;
				_c.setRequestProperty(k, v);
			}
			if(cookies.length()!=0)
				_c.setRequestProperty("Cookie", cookies);
		}
	}
	
	public final void setCookies(String _in){
		cookies = _in;
	}
	public void setProgressListener(HttpProgressListener _p){
		pl = _p;
	}

	/**
	 * On a non-2xx response it returns false and leaves the connection open; callers in this class
	 * disconnect in finally.
	 */
	public boolean connect(String _url) throws Exception{
		boolean ret = true;
		url = new URL(_url);
		// This is a static setting, so it affects every HttpURLConnection in the process.
		HttpURLConnection.setFollowRedirects(true);
		connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(DEFAULT_CONN_TIMEOUT);
		setProperties(connection);
		// Calling getResponseCode sends the request; connection errors surface here as exceptions
		// to the caller.
		result = connection.getResponseCode();
		if(!(result >= 200 && result < 300)) {
			if(pl!=null)
				pl.setError(new Exception("HTTP Response Error: " + result));
			ret = false;
		} else {
			setCookies();
			setContentEncoding();
			content_length = connection.getContentLength();
			// The listener total adds the resumed offset: with start_byte 6000 and a 4000-byte
			// partial body it gets 10000.
			if(content_length==0)	content_length = -1;
			if(pl!=null)
				pl.setTotalBytes(start_byte + content_length);
			ret = true;
		}
		
		return ret;
	}
	
	public int getBuffSize() {
		return buffSize;
	}
	
	/**
	 * On a non-2xx response the cookies are returned unchanged, because connect merges them only
	 * on success.
	 */
	public String getCookiesFromUrl(String _url) throws Exception {
		try {
			connect(_url);
		} finally {
			disconnect();
		}
		
		return cookies;
	}

	public final void disconnect() {
		try {
			if(connection!=null) {
				connection.disconnect();
				connection = null;
			}
		} catch(Exception _e) {
			_e.printStackTrace();
		}
	}

	/**
	 * Returns null when the response is not 2xx.
	 */
	public String getDataFromUrl(String _url) throws Exception {
		String ret = null;
		try {
			if(connect(_url)) {
				ret = readContents();
			}
		} finally {
			disconnect();
		}
		return ret;
	}
	
	public String getParamFromUrl(String _url, String _pre, String _post) throws Exception{
		String ret = null;
		try {
			if(connect(_url)) {
				ret = parseData(_pre,_post);
			}
		} finally {
			disconnect();
		}
		return ret;
	}
	
	/**
	 * Exceptions are printed and swallowed here, unlike the single-marker overload; a failed
	 * request yields an empty array.
	 */
	public String[] getParamFromUrl(String _url, String[] _pre, String[] _post) throws Exception {
		String[] ret = new String[0];
		try {
			if(connect(_url)) {
				ret = parseData(_pre,_post);
			}
		} catch(Exception _e) {
			_e.printStackTrace();
		} finally {
			disconnect();
		}
		return ret;
	}

	public int getProgressPeriod() {
		return progressPeriod;
	}
	
	/**
	 * Only an exact "gzip" encoding is unzipped, and the body is always decoded as UTF-8. Returns
	 * null if the stream cannot be opened.
	 */
	private BufferedReader getConnReader() {
		BufferedReader ret = null;
		try {
			if(encoding!=null && encoding.equals("gzip")){
				GZIPInputStream _gzip = new GZIPInputStream(connection.getInputStream());
				ret = new BufferedReader(new InputStreamReader(_gzip, "UTF8"));
			} else {	
				ret = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF8"));
			}
		} catch(Exception _e) {
			_e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Both markers must sit on the same line, with _post searched only after _pre. A line
	 * containing "id":"42", with _pre "id":" and _post " returns 42. Returns null when no line
	 * matches or reading fails.
	 */
	public String parseData(String _pre, String _post) {
		BufferedReader _br = null;
		try {
			_br = getConnReader();
			
			String tmpstr;
			int k;
			int j,nRead=0;
			while((tmpstr=_br.readLine())!=null) {
				nRead += tmpstr.length();
				if((j=tmpstr.indexOf(_pre))!=-1) {
					tmpstr = tmpstr.substring(j+_pre.length());
					if((k=tmpstr.indexOf(_post))!=-1) {
						return tmpstr.substring(0, k);
					}
				}
				// About every 40000 characters read, a garbage collection is requested and the
				// count restarts.
				if(nRead>40000) {
					System.gc();
					nRead = 0;
				}
			}
		} catch (Exception _e) {
			_e.printStackTrace();
		} finally {
			if(_br!=null) {
				try {
					_br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	/**
	 * Each marker pair is matched on its own and keeps its first hit; pairs never found stay null.
	 * The whole body is read even after every pair is done. _post must have at least as many
	 * entries as _pre.
	 */
	public String[] parseData(String[] _pre, String[] _post) 
	{
		BufferedReader _br = null;
		String[] ret = new String[_pre.length];
		boolean[] finished = new boolean[_pre.length];
		try {
			_br = getConnReader();
			
			String line;
			String tmpstr;
			int k;
			int j,i,nRead=0;
			while((line=_br.readLine())!=null) {
				nRead += line.length();
				for(i=0;i<_pre.length;i++) {
					if(finished[i])
						continue;
					tmpstr = line;
					if((j=tmpstr.indexOf(_pre[i]))!=-1) {
						tmpstr = tmpstr.substring(j+_pre[i].length());
						if((k=tmpstr.indexOf(_post[i]))!=-1) {
							ret[i] = tmpstr.substring(0, k);
							finished[i] = true;
						}
					}
				}
				if(nRead>40000) {
					System.gc();
					nRead = 0;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(_br!=null) {
				try {
					_br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * readLine drops line breaks, so the joined text has none. The listener gets the character
	 * count, not the byte count.
	 */
	public String readContents(){
		BufferedReader _br = null;
		String ret = null;
		try {
			_br = getConnReader();
			
			StringBuilder b = new StringBuilder();
			String l = _br.readLine();
			
			while(l != null) {
				b.append(l);
				l = _br.readLine();
			}
			ret = b.toString();
			if(pl!=null)
				pl.setCurrBytes(ret.length());
		} catch(Exception _e) {
			_e.printStackTrace();
		} finally {
			if(_br!=null) {
				try {
					_br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}
	
	public void removeHeader(String _key) {
		mProp.remove(_key);
	}
	
	/**
	 * Each pass requests from start_byte. If fewer than content_length bytes arrived, start_byte
	 * moves past them so the next Range resumes there. For example, 6000 of 10000 bytes with start
	 * 0 gives "bytes=6000-". The loop stops when the lengths match or the listener stops, and it
	 * needs a listener.
	 */
	public void saveContentFromUrl(String _url, File _file) throws Exception{
		//받은 데이터 크기가 요청 크기와 다르면 이어받기로 재시도한다
		//요청 횟수는 retryCount 만큼이다.
		for (int i = 0; i < retryCount; i++) {
			try {
				if (connect(_url)) 
				{
					saveContents(_file);
				}
				if (content_length == total_bytes || !pl.isRunning())//저장이 완료되었거나 종료 요청을 받은 경우
				{
					break;
				}
				else //저장 필요 
				{
					// 받은 데이터 처리
					setStartByte(start_byte + total_bytes);
					total_bytes = 0;
				}
			} catch (Exception _e) {
				_e.printStackTrace();
				//브레이크 포인트 설정
				setStartByte(start_byte + total_bytes);
				total_bytes = 0;//다음 총 받을 데이터 크기 초기화
				Thread.sleep(10000);//10초를 기다린다
			} finally {
				disconnect();
			}
		}
	}
	
	/**
	 * Read errors are printed and reported as progress rather than thrown, so the caller sees them
	 * only as a short total_bytes.
	 */
	public void saveContents(File _file) throws Exception {
		BufferedInputStream ins = null;
		BufferedOutputStream fileoutput = null;
		
		total_bytes = 0;//총크기를 초기화한다
		long _cur = System.currentTimeMillis();
		try {
			ins = new BufferedInputStream(connection.getInputStream());

			// A file that exists and is non-empty is appended to; otherwise it is created or
			// truncated.
			fileoutput = new BufferedOutputStream(new FileOutputStream(_file, (_file.length()>0)));
			
			int i,c=0;
			byte[] buffer = new byte[buffSize];
			while (true) {
	             i= ins.read(buffer);
	             if(i <= 0) break;
	        	
	             fileoutput.write(buffer, 0, i);
	             //받은 데이터 크기를 저장한다
	             total_bytes += i;
	        	 if(pl!=null) {
	        		long _temp = System.currentTimeMillis();
	        		// Progress goes out at most once per progressPeriod milliseconds.
	        		if((_cur+progressPeriod) < _temp) {
	        			pl.setCurrBytes(start_byte + total_bytes);
	        			_cur = _temp;
	        		}
	        		if(!pl.isRunning())
	        			break;
	        	 }
	        	 // Every yieldPeriod reads, other threads get a chance to run.
	        	 if(++c % yieldPeriod == 0) {
	        		Thread.yield();
	        	 }
	        }
			pl.setCurrBytes(start_byte + total_bytes);
		} catch (Exception _e) {
			_e.printStackTrace();
			if(pl!=null)
				pl.setCurrBytes(start_byte + total_bytes);
		} finally {
			if(ins!=null)
				ins.close();
			if(fileoutput!=null) {
				fileoutput.flush();
				fileoutput.close();
			}
		}
	}

	/**
	 * For /sdcard/a/v.mp4 with 3 connections this gives "/sdcard/a/tmp/v.mp4_3_", and the caller
	 * adds the part index and ".tbx". It assumes '/' as the path separator.
	 */
	public static String getBreakpointFilePrefix(File _file,int connection_count){
		String fullFilePath = _file.getAbsolutePath();

		String folderPath = _file.getParent() + "/tmp";

		int j = fullFilePath.lastIndexOf('/');
		String fileName = fullFilePath.substring(j);
		return folderPath+fileName+"_" + connection_count+"_";
	}
	/**
	 * 멀티스레드 파일 다운로더
	 */
	public class MultiDownThread implements Runnable {
	    /**
	     * Null until run opens a connection, unless a constructor passes one in; run nulls it
	     * after each attempt, so retries reconnect.
	     */
	    private HttpURLConnection conn;
	    private BufferedOutputStream fileoutput;
	    private FilterInputStream input;
	    private String url;
	    /**
	     * Written both by this thread and by the coordinator, which sets STATE_FAIL on every part
	     * to stop them all.
	     */
	    public volatile int state;
	    private File file;
	    HttpProgressListener pl;
	    int id;
	    /**
	     * The same array as the outer range row, so the start offsets moved on retry are seen
	     * outside. Index 2 is the byte limit, and -1 means no limit.
	     */
	    long[] range;
	    boolean append;
	    /**
	     * Bytes written across all attempts; the coordinator polls it for progress.
	     */
	    volatile long savedLength=0;
	    public Exception e;

	    public MultiDownThread(int _id, BufferedInputStream _ins, BufferedOutputStream _o, HttpProgressListener _p)
	    {
	    	input = _ins;
	    	fileoutput = _o;
	    	pl = _p;
	    	id = _id;
		}
		public MultiDownThread(int _id, long[] _info, String _http, File _file, boolean _append, HttpProgressListener _p) throws IOException {
			pl = _p;
			id = _id;
			url = _http;
			append = _append;
			range = _info;
			conn = null;
			file = _file;
		}

		/**
		 * Used for part 0 with the connection the outer connect already opened, so the first
		 * attempt reads that response.
		 */
		public MultiDownThread(int _id, long[] _info, HttpURLConnection _conn, File _file, boolean _append, HttpProgressListener _p) throws IOException{
			conn = _conn;
			url = conn.getURL().toString();
			file = _file;
			pl = _p;
			id = _id;
			range = _info;
			append = _append;
		}
		/**
		 * Copies the outer headers but always sends this part's own Range from range[0], and the
		 * outer cookies, only when mProp is non-null.
		 */
		private void setProperties(HttpURLConnection _c) { 
			if(mProp!=null) {
				Enumeration<?> i = mProp.propertyNames();
				String k,v;
				while(i.hasMoreElements()) {
					k = (String) i.nextElement();
					if(k.equals("Range")) continue;
					v = mProp.getProperty(k);
					if(v==null||v.length()==0)
						continue;
					_c.setRequestProperty(k, v);
				}
				_c.setRequestProperty("Range", "bytes="+range[0]+"-");
				if(cookies.length()!=0)
					_c.setRequestProperty("Cookie", cookies);
			}
		}
		
		/**
		 * Does not read the response; the request is sent when run calls getInputStream.
		 */
		HttpURLConnection connect() throws MalformedURLException, IOException {
			URL _u = new URL(url);
			HttpURLConnection _c = (HttpURLConnection) _u.openConnection();
			_c.setConnectTimeout(DEFAULT_CONN_TIMEOUT);
			setProperties(_c);
			return _c;
		}

		public long getSavedLength() {
			return savedLength;
		}
		/**
		 * The exception that failed this part, or an IOException naming the part when a stop
		 * request or the final length check failed it without one.
		 */
		Exception getFailure() {
			return e != null ? e : new IOException("Part " + id + " failed");
		}
		/**
		 * Each attempt writes until end of stream, a stop, or the byte limit. An IOException ends
		 * the retries; any other exception resumes from _start + savedLength on the next attempt.
		 */
		@Override
		public void run() {
			int _count=0;
			// savedLength counts every attempt's bytes, so a retry resumes at _start + savedLength
			// and range[2] stays the part's whole length.
			long _start=range[0];
			for(int q=0;q<retryCount;q++) {
				state = STATE_RUNNING;
				try {
					if(conn==null)
						conn = connect();
					input = new BufferedInputStream(conn.getInputStream());
					fileoutput = new BufferedOutputStream(
							new FileOutputStream(file,append)
					);
					byte[] buffer = new byte[buffSize];
					int i;
					// Also ends when the coordinator marks this part failed.
					while (state != STATE_FAIL) {
						i = input.read(buffer);
						if(i<=0) break;
						if(range[2] != -1) {
							// The last chunk is cut to the limit: with limit 1000, saved 900 and a
							// 4096-byte read, i becomes 4096 - (900 + 4096 - 1000) = 100.
							if(savedLength+i > range[2]) {
								i = (int) (i-(savedLength+i-range[2]));
								fileoutput.write(buffer, 0, i);
								savedLength += i;
								break;
							}
						}
						fileoutput.write(buffer, 0, i);
						savedLength += i;
						if(!pl.isRunning()) {
							state = STATE_FAIL;
							q = retryCount;
						}
						if(++_count % yieldPeriod == 0) {
		        			Thread.yield();
		        		}
					}
					if(state == STATE_RUNNING) {
						// A short part moves range[0] past what it saved and appends on the next
						// attempt.
						if(savedLength != range[2]) {
							range[0] = _start + savedLength;
							append = true;
						} else {
							state = STATE_COMPLETE;
							q = retryCount;
						}
					}
	        } catch(Exception _e) {
	        	_e.printStackTrace();
	        	e = _e;
	        	if(_e instanceof IOException) {
	        		q = retryCount;
	        	} else {
	        		range[0] = _start + savedLength;
					append = true;
	        	}
	        } finally {
	        	try {
	        		if(fileoutput!=null) {
	        			fileoutput.flush();
	        			fileoutput.close();
	        		}
	        		if(input!=null)
	        			input.close();
	        		if(conn!=null) {
						conn.disconnect();
						conn=null;
					}
	        	} catch(Exception ex) {
	        		ex.printStackTrace();
	        	}
	        }
			if(state != STATE_FAIL) {
				// Set only after finally has flushed and closed the file, so a part in this state
				// has all its bytes on disk.
				state = STATE_CLEAR;
			}
			// Completion, stop and IOException set q to retryCount, so those cases skip the wait.
			if(q<retryCount) {
				try {
					Thread.sleep(RETRY_WAIT);
				} catch (InterruptedException _e) {
					_e.printStackTrace();
				}
			}
		}
			// After all attempts, a length other than the limit marks the part failed.
			if(state != STATE_FAIL) {
				if(savedLength != range[2]) {
					state = STATE_FAIL;
				}
			}
		}
	}
	/**
	 * If start_byte exceeds one even share, the remaining content_length is split from start_byte.
	 * For start 500, length 500 and 3 parts: [500,666,166], [666,832,166], [832,1000,168].
	 * Otherwise a fixed grid covers the whole file and part 0 starts at start_byte. For start 100,
	 * total 1000 and 3 parts: [100,333,233], [333,666,333], [666,1000,334].
	 */
	private void calculateRange(int _conc) {
		if(_conc == 0)
			_conc = 1;
		
		int i;
		long save_total_length = (start_byte + content_length);
		long savedOffset;
		long delta = (save_total_length) / _conc;
		savedOffset = 0;
		i=0;
		//해당 데이터를 이미 start_byte가 만큼 받았다면
		//각각의 스레드의 범위는
		range = new long[_conc][3];
		if (start_byte > delta)
		{
			delta = content_length / _conc;
			for(; i < _conc - 1; i++) {
				range[i][0] = start_byte + savedOffset; 
				range[i][1] = start_byte + savedOffset+delta; 
				range[i][2] = delta;//거리 총 용량을 저장한다
				savedOffset += delta;
			}
			// The last part takes the remainder of the integer division.
			if(i==_conc-1) {
				range[i][0] = start_byte + savedOffset; 
				range[i][1] = start_byte + content_length; 
				range[i][2] = range[i][1] - range[i][0];
			}
		}
		else
		{
			for(; i < _conc - 1; i++) {
				if(i==0) {
					range[i][0] = start_byte; 
					range[i][1] = delta; 
					range[i][2] = (delta - start_byte); //거리를 저장한다.
				} else {
					range[i][0] = savedOffset; 
					range[i][1] = savedOffset+delta; 
					range[i][2] = delta; //거리를 저장한다.
				}
				savedOffset += delta;
			}
			if(i==_conc-1) {
				// A single part is part 0, so it too starts at start_byte.
				range[i][0] = (i == 0) ? start_byte : savedOffset; 
				range[i][1] = save_total_length; 
				range[i][2] = range[i][1] - range[i][0];
			}
		}
	}
	
	/**
	 * 멀티스레드 파일 다운로더 시작 - url파일을 다운로드 받는다
	 * @param _url 다운로드 받으려는 파일 URL
	 * @param connection_count 연결 수
	 */
	public void saveContentFromUrlWithMultiThread(String _url, File _file, int connection_count) throws Exception {
				// This request fixes content_length and start_byte for calculateRange, and its
				// open connection becomes part 0's. A non-2xx response downloads nothing.
				if(connect(_url)) 
				{
					saveContentsWithMultiThread(_url, _file, connection_count);
				}
	}

	/**
	 * connection_count must be at least 1. Part 0 writes into _file, and parts 1 and up write temp
	 * files that are appended to it in index order once every part is done.
	 */
	public void saveContentsWithMultiThread(String _url, File _file, int connection_count) throws Exception{
		try {
			MultiDownThread[] down_thread = new MultiDownThread[connection_count];
			
			int i;
			File[] _2ndBreakpointFile = new File[connection_count-1];
			
			// 임시파일을 생성후 스레드를 생성한다.
			calculateRange(connection_count);
			// range[0] is shared with the thread, so its retries update this row directly.
			down_thread[0] = new MultiDownThread(0, range[0], connection, _file, _file.length()!=0 ,pl);
			new Thread(down_thread[0]).start();
			long _act_total_length = start_byte;
			
			for(i=1; i<connection_count;i++) {
				String tempfileName = getBreakpointFilePrefix(_file,connection_count)+i+".tbx";
				_2ndBreakpointFile[i-1] = new File(tempfileName);
				
				if(!_2ndBreakpointFile[i-1].exists())
				{//브레이크포인트 파일이 없다면.
					// 처음부터.
					_2ndBreakpointFile[i-1] = FileHelper.createFile(tempfileName);
					down_thread[i] = new MultiDownThread(i,range[i],_url , _2ndBreakpointFile[i-1], false, pl);
				}
				else
				{
					//range를 갱신한다
					long len = _2ndBreakpointFile[i-1].length();
					_act_total_length += len;
					
					//range를 저장한다
					range[i][0] += len;
					range[i][2] -= len;
					down_thread[i] = new MultiDownThread(i,range[i],_url , _2ndBreakpointFile[i-1], true, pl);
				}
				new Thread(down_thread[i]).start();
			}
			long all_length = start_byte + content_length;
			long _curTotal = _act_total_length;
			// Polls every progressPeriod until the byte sum reaches the file size or the listener
			// stops.
			while(_curTotal < all_length && pl.isRunning()) {
				Thread.sleep(progressPeriod);
				_curTotal = _act_total_length;
				for(i=0;i<connection_count;i++) {
					if(down_thread[i].state != STATE_FAIL) {
						_curTotal += down_thread[i].getSavedLength();
					} else {
						// One failed part stops all the others before its error is thrown.
						for(int c=0;c<connection_count;c++)
							down_thread[c].state = STATE_FAIL;
						throw down_thread[i].getFailure();
					}
				}
				if(_curTotal != all_length)
					pl.setCurrBytes(_curTotal);
			}
			if(_curTotal == all_length) {
				for(i=0;i<connection_count;i++) {
					// Counted bytes can still sit in a buffer, so joining waits for each part to
					// reach the cleared state.
					while(down_thread[i].state != STATE_CLEAR) {
						if(down_thread[i].state == STATE_FAIL)
							throw down_thread[i].getFailure();
						Thread.sleep(progressPeriod/3);
					}				
				}
				BufferedInputStream ins = null;
				BufferedOutputStream fileoutput = new BufferedOutputStream(
						new FileOutputStream(_file, true)
				);
				
				int j;
				try {
					for(i=1;i<connection_count; i++) {
						try {
							ins = new BufferedInputStream(new FileInputStream(down_thread[i].file));
							byte[] tmpbyte = new byte[buffSize];
							while ((j= ins.read(tmpbyte))>0) {
								fileoutput.write(tmpbyte, 0, j);
							}
						} finally {
							if(ins!=null)
								ins.close();
						}
					}
					if(fileoutput!=null) {
						fileoutput.flush();
						fileoutput.close();
					}
					for(i=1;i<connection_count;i++) {
						try {
							down_thread[i].file.delete();
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
					// Reports the joined file's length as the final progress.
					pl.setCurrBytes(_file.length());
				} catch(Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					if(fileoutput!=null) {
						fileoutput.flush();
						fileoutput.close();
					}
				}
			} else {
				// 전체 다운로드 길이 계산
				long totalsize = _file.length();
				for(i=1;i<connection_count;i++)
					totalsize += (down_thread[i].file.length());
				
				pl.setCurrBytes(totalsize);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Applies to buffers created later in saveContents, the part threads and the file joining.
	 */
	public void setBuffSize(int _buffSize) {
		buffSize = _buffSize;
	}
	
	public void setExcludeCookie(String _in) {
		excludeCookie = _in;
	}
	public void setHeader(String _key, String _val) {
		mProp.setProperty(_key,_val);
	}
	/**
	 * Also sets the coordinator's poll interval, and a third of it is the wait while joining.
	 */
	public void setProgressPeriod(int _p) {
		progressPeriod = _p;
	}
	/**
	 * A start of 0 removes Range so the whole body is requested; 6000 sends "bytes=6000-".
	 */
	public void setStartByte(long _s) {
		start_byte = _s;
		if(_s!=0) {
			String temp = "bytes="+_s+"-";
			setHeader("Range", temp);
		}
		else
			removeHeader("Range");
	}
	/**
	 * 설정한 읽기 횟수마다 다른 스레드에게 시간을 양보한다
	 * @param _step 설정값
	 */
	public void setYieldPeriod(int _step) {
		yieldPeriod = _step;
	}
}
