/*
 * A typed key/value bag of stream options, backed by one HashMap whose keys are the KEY_*
 * constants. Setters box primitives and store them, replacing any earlier value under the same key
 * whatever its type. Getters cast back to the requested type, so a missing key or a different
 * stored type makes the single-argument getters throw, while the overloads taking a default catch
 * those exceptions and return the default. getString converts any stored value to text.
 */
package com.melraro.va;

import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class StreamParam {
	/**
	 * true表示使用DTC时不进行穿透，由接收者决定是否使用穿透
	 *
	 */
	public static final String KEY_BOOLEAN_PULL_MODE        = "start-stream-pull-mode";
	/**
	 * 当使用STUN或local建立连接时所使用的通信密码，由网关配置
	 */
	public static final String KEY_STR_PRIVATE_PASSWORD     = "private-password";
	/**
	 * stream id , used by base medaiPlayer,medaiReceiver and mediaSender
	 */
	public static final String KEY_INT_STREAM_ID            = "stream-id";
	/**
	 * stream type , used to create StreamMedaiPlayer, StreamMediaRecorder, use StreamBuilder.STREAM_TYPE_XXX
	 */
	public static final String KEY_INT_STREAM_TYPE          = "stream-type";
	/**
	 * 固定模式下传送固定的地址
	 */
	public static final String KEY_STR_FIXED_ADDRESS        = "fixed-address";
	/**
	 * 固定令牌，建议使用节点ID
	 */
	public static final String KEY_STR_FIXED_TOKEN          = "fixed-token";
	/**
	 * 固定传送时使用的端口号
	 */
	public static final String KEY_INT_FIXED_PORT           = "fixed-port";
	/**
	 * 媒体包播放延时, 在混包模式下使用
	 */
	public static final String KEY_INT_VIDEO_DELAY_US       = "video-delay";
	/**
	 * 混包模式下固定时间戳
	 */
	public static final String KEY_INT_VIDEO_FIXED_TIME_US  = "video-fixed-time";
	/**
	 * 呼叫方式，0表示通过el自动返回穿透模式或local，直接连接，1表示查询el是否可以进行穿透
	 */
	public static final String KEY_INT_SCALL_MODE           = "scall-mode";
	/**
	 * 设置请求连接超时时间,仅DTC
	 */
	public static final String KEY_LONG_DTC_TIMEOUT_MILLIS  = "dtc-connect-timeout";
	/**
	 * Parcelable implement ResultReceiver
	 * MediaReceiveService和MediaSenderService将StartStrem的结果使用此字段回传
	 */
	public static final String KEY_PARCEL_RESULT_RECEIVER = "result-receiver";
	/**
	 * 停止时发送最后一帧空包
	 */
	public static final String KEY_BOOLEAN_PUSH_BLANK_BUFFERS_ON_STOP = "push-blank-buffers-on-stop";
	
	/**
	 * Holds values of mixed boxed types and Parcelables; each key maps to at most one value, and
	 * nothing checks that a key's stored type matches its KEY_* name.
	 */
	private Map<String, Object> mMap = new HashMap<String, Object>();
	
	public StreamParam() {
	}
	
	public final void setBoolean(String key, boolean value) {
        mMap.put(key, new Boolean(value));
	}
	
	public final void setInteger(String key, int value) {
		mMap.put(key, new Integer(value));
	}
	
	public final void setLong(String key, long value) {
		mMap.put(key, new Long(value));
	}
	
	public final void setFloat(String key, float value) {
		mMap.put(key, new Float(value));
	}
	
	public final boolean containsKey(String key) {
		return mMap.containsKey(key);
	}
	
    public final int getInteger(String key) {
        // Unboxing a missing key's null throws NullPointerException; a value stored by another
        // setter, such as setLong, throws ClassCastException.
        return ((Integer)mMap.get(key));
    }
    
    public void setString(String key, String value) {
    	mMap.put(key, value);
    }
    
	public String getString(String key) {
		Object value = mMap.get(key);
		// Any stored type is turned into text, so setInteger(KEY_INT_STREAM_ID, 5) followed by
		// getString(KEY_INT_STREAM_ID) gives "5"; only a missing key gives null.
		return value != null ? String.valueOf(value) : null;
    }
	
	public void setParcelable(String key,  Parcelable value) {
    	mMap.put(key, value);
    }
	
	public  Parcelable getParcelable(String key) {
        Object value = mMap.get(key);
        // A value under this key that is not a Parcelable, for example a String, makes the cast
        // throw ClassCastException.
        return value != null ? ((Parcelable)value) : null;
    }
    
	public final int getInteger(String key, int defaultValue) {
		try {
			return getInteger(key);		
		} catch (NullPointerException e) {
			// no such value 
		} catch (ClassCastException e) {
			// type mismatch
		}
		// Reached for both a missing key and a wrong stored type, which the caller cannot tell
		// apart.
		return defaultValue;
	}
    
    public final boolean getBoolean(String key, boolean defaultValue) {
        try {
            // Same rule as getInteger: the value must have been stored by setBoolean, otherwise
            // the default is returned.
            return ((Boolean)mMap.get(key));
        } catch (NullPointerException e) {
            // no such value
        } catch (ClassCastException e) {
            // type mismatch
        }
        return defaultValue;    	
    }
    
	public final long getLong(String key) {
	    	return ((Long)mMap.get(key));
	}
	
	/**
	 * Types are not widened: setInteger(k, 3) then getLong(k, 7) returns 7, because the stored
	 * Integer cannot be cast to Long.
	 */
	public final long getLong(String key, long defaultValue) {
		try {
			return getLong(key);		
		} catch (NullPointerException e) {
			// no such value 
		} catch (ClassCastException e) {
			// type mismatch
		}
		return defaultValue;	
	}
		
	public final float getFloat(String key) {
	    	// There is no default overload, so a missing key throws NullPointerException here.
	    	return ((Float)mMap.get(key));
	}
	
	
}
