/*
 * Times the stages of one screen capture and stores each duration, in milliseconds, in the event's
 * data map, together with a sequence number and a capture method code. All record methods share
 * one startTime: each measures the time since construction or the previous record call and then
 * restarts the clock. The stored values are therefore consecutive stage durations, and the record
 * calls must be made in the order the stages run.
 */
package com.lanviza.events;

import java.util.HashMap;
import java.util.Map;

import com.lanviza.data.json.JsonObjectMap;

public class CaptureMode extends MetaEvent {

	/**
	 * Capture method codes; setMethod writes the explicit code, not the ordinal.
	 */
	public enum CaptureKind
	{
		LEGACY(0),
        PIXEL_COPY(1),
        LEGACY_UNITY(2),
        EXTERNAL(3);

		/**
		 * Reverse lookup filled once by the static block; fromCode returns null for a code with no
		 * constant, such as 4.
		 */
		private static Map<Integer, CaptureKind> BY_CODE = new HashMap<>();
		static {
			for (CaptureKind x : CaptureKind.values()) {
				BY_CODE.put(x.code, x);
			}
		}

		private int code;

        CaptureKind(int code)
		{
			this.code = code;
		}

		public static CaptureKind fromCode(int code)
		{
			return BY_CODE.get(code);
		}

		public int getCode()
		{
			return code;
		}
	}
	
	
	// not thread safe
	private long startTime = System.currentTimeMillis();	
				
	public CaptureMode(int seq) {
		super(META_TYPE_SCREEN_CAPTURE_BENCHMARK);
		
		// Writes into the map returned by getData and stores it back through setData.
		JsonObjectMap data = getData();
		
		// Stores seq + 1, so a caller passing 0 records 1.
		data.put(KEY_SEQ, (seq + 1));
		
		setData(data);
	}

	public void setMethod(CaptureKind method) {
		JsonObjectMap data = getData();
		// method must be non-null, since getCode is called on it.
		data.put(KEY_METHOD, method.getCode());
		setData(data);
	}
	
	/**
	 * Record total capture time
	 */
	
	public void recordCaptureTime() {			
		long now = System.currentTimeMillis();
		// Milliseconds since construction or the last record call; e.g. a start at 1000 and now
		// 1045 stores 45.
		long diff = (now - startTime);				
		
		JsonObjectMap data = getData();		
		data.put(KEY_CAPTURE_TIME, diff);
		setData(data);
		
		// Restarts the clock so the next record measures only its own stage. Because the clock is
		// read a second time, the small gap between the two reads is counted in neither interval.
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Record compressing time
	 */
	
	public void recordCompressTime() {			
		long now = System.currentTimeMillis();
		// Same interval-and-reset pattern, stored under compressTime.
		long diff = (now - startTime);				
		
		JsonObjectMap data = getData();		
		data.put(KEY_COMPRESS_TIME, diff);
		setData(data);
		
		startTime = System.currentTimeMillis();				
	}
	
	/**
	 * Record resizing time
	 */
	
	public void recordResizeTime() {			
		long now = System.currentTimeMillis();
		long diff = (now - startTime);				

		JsonObjectMap data = getData();		
		data.put(KEY_RESIZE_TIME, diff);
		setData(data);
		
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Record rotation time
	 */
	
	public void recordRotationTime() {			
		long now = System.currentTimeMillis();
		long diff = (now - startTime);				

		JsonObjectMap data = getData();		
		data.put(KEY_ROTATION_TIME, diff);
		setData(data);
		
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Record hash calculation time
	 */
	
	public void recordHashTime() {			
		long now = System.currentTimeMillis();
		long diff = (now - startTime);				

		JsonObjectMap data = getData();		
		data.put(KEY_HASH_TIME, diff);
		setData(data);
		
		startTime = System.currentTimeMillis();		
	}	
	
	/**
	 * Record encryption time
	 */
	
	public void recordEncryptTime() {			
		long now = System.currentTimeMillis();
		long diff = (now - startTime);				

		JsonObjectMap data = getData();		
		data.put(KEY_ENCRYPT_TIME, diff);
		setData(data);
		
		startTime = System.currentTimeMillis();		
	}
	
	/**
	 * Record network round trip time
	 */
	
	public void recordNetworkTime() {			
		long now = System.currentTimeMillis();
		long diff = (now - startTime);				

		JsonObjectMap data = getData();		
		data.put(KEY_NETWORK_TIME, diff);
		setData(data);
		
		startTime = System.currentTimeMillis();		
	}
	
	/**
	 * Key names inside the data map; every time value is a long in milliseconds.
	 */
	private static final String KEY_SEQ = "seq";	
	private static final String KEY_METHOD = "method";	
	private static final String KEY_CAPTURE_TIME = "captureTime";
	private static final String KEY_COMPRESS_TIME = "compressTime";
	private static final String KEY_RESIZE_TIME = "resizeTime";
	private static final String KEY_ROTATION_TIME = "rotationTime";
	private static final String KEY_HASH_TIME = "hashTime";
	private static final String KEY_ENCRYPT_TIME = "encryptTime";
	private static final String KEY_NETWORK_TIME = "networkTime";
}
