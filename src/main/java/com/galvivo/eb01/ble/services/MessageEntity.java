/*
 * Describes one sent command: its reply-matching id, encoded text, request fields, reply callback
 * and send time for the ten-second timeout.
 */
package com.galvivo.eb01.ble.services;

import android.os.Handler;

import java.util.HashMap;

public class MessageEntity {
	public int messageId = -1;	//消息ID

	public int comType = 0; //通信的功能号

	public Handler sendHandler;

	public String content;
	public HashMap<String, String> contentHashMap;    //发送的内容

	public IMessageResponseCallBack receiveHandler; //回调函数

	public long sendTime;
}
