/*
 * A per-command hook the service calls with the sent entry and its matched decoded reply.
 */
package com.galvivo.eb01.ble.services;

import com.galvivo.eb01.ble.bean.DeviceInfo;

/**
 * 消息回调：收到发送命令对应的响应时调用.
 */
public interface IMessageResponseCallBack {
	public void onDataResponse(MessageEntity messageEntity, DeviceInfo deviceInfo);
}
