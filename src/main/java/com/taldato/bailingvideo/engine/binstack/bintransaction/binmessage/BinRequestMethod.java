/*
 * Names request method codes as byte constants and builds a reverse lookup from each code to its
 * constant name. The static block fills the map once, when the class loads, by reflecting over the
 * public fields. get then turns a method byte, such as one read from a message, into a readable
 * name.
 */
package com.taldato.bailingvideo.engine.binstack.bintransaction.binmessage;

import java.lang.reflect.Field;
import java.util.HashMap;

/**
 * 
 * @note      请求方法，对应request 的具体分类  服务，消息，答复，读答复...                                       
 */
public class BinRequestMethod {
	public static final byte Logon = 1;
	public static final byte Exchange = 2;
	public static final byte Channel = 3;
	public static final byte ChannelNotify = 4;
	public static final byte Sniffer = 6;
	public static final byte SnifferNotify = 7;
	public static final byte EWBService = 16;
	public static final byte ChannelManage = 17;
	public static final byte Config = 18;
	public static final byte Service = 81;
	public static final byte Message = 82;
	public static final byte Reply = 83;
	public static final byte ReadReply = 84;
	public static final byte KeepAlive = 5;

	public static final byte  Notify = 10;
	public static final byte Ask = 11;
	public static final byte Typing = 12;
	public static final byte Take = 15;
	/**
	 * Same value as EWBService, so the lookup holds only one of the two names for 16, and which
	 * one depends on the order getFields returns.
	 */
	public static final byte Group = 16;
	public static final byte Data = 21;
	public static final byte Verify = 23;
	public static final byte Report = 25;
	public static final byte PhoneBook = 26;
	public static final byte Emoticon = 27;
	public static final byte Video = 28;
	public static final byte PPService = 30;
	public static final byte PPMessage = 31;
	public static final byte RobotMessage = 32;
	public static final byte Social = 98;
	public static final byte SocialNotify = 100;
	public static final byte Unknown = 126;
	public static final byte NetworkState = 125;
	public static final byte Session = 124;
	/**
	 * The cast wraps 128 to -128, so get((byte) 128) is the lookup key for this name.
	 */
	public static final byte Contact = (byte) 128; 
	public static final byte RMC = 33;

	private static HashMap<Byte, String> _map = new HashMap<Byte, String>();
	 
	// Maps each constant's value to its field name via reflection
	static {
		try {
			Class<?> headertype = Class.forName(BinRequestMethod.class.getCanonicalName());
			// getFields returns only public fields, so the private map is not among them and only
			// the byte constants are read.
			Field[] fields = headertype.getFields();
			_map = new HashMap<Byte, String>();
			for (Field field : fields) {
				try {
					_map.put(field.getByte(null), field.getName());
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a byte that no constant has.
	 */
	public static String get(byte type) {
		return _map.get(type);
	}
}
