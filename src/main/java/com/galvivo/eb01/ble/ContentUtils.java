package com.galvivo.eb01.ble;

import com.galvivo.eb01.ble.bean.DeviceInfo;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Random;

/**
 * 内容转换工具类 <br>
 * 用于将命令按自定义格式转换封装成指定的字符串 <br>
 */
public class ContentUtils {

	/** 灯状态:关闭 */
	public final static int LIGHT_STATE_CLOSE = 0;
	/** 灯状态:开启 */
	public final static int LIGHT_STATE_OPEN = 1;
	/** 响应状态码:成功 */
	public final static int RESPONSE_RESULT_CODE_SUCCESS = 0;
	/** 响应状态码:失败 */
	public final static int RESPONSE_RESULT_CODE_FAILURE = 1;
	/** 响应状态码:内容类型有误 */
	public final static int RESPONSE_RESULT_CODE_TYPE_ERROR = 2;
	/** 响应状态码:内容格式有误 */
	public final static int RESPONSE_RESULT_CODE_FORMAT_ERROR = 3;
	/** 响应状态码:包含非法字符或长度超出限制 */
	public final static int RESPONSE_RESULT_CODE_ILLEGAL_CONTENT = 4;
	/** 最大允许不成功回复几率 */
	public final static float LOST_PACKAGE_MAX_RATE = 0.05f;
	public static int SEND_PACKAGE_INTERVAL_MILLITIME = 40;

	public static final String PROTOCOLS_RESULT = "result";
	public static final String PROTOCOLS_BACK_LIGHT_STATE = "back_light_state";
	public static final String PROTOCOLS_SMART_LIGHT_STATE = "smart_light_state";
	public static final String PROTOCOLS_GEAR_STATE = "gear_state";
	public static final String PROTOCOLS_DEVICE_NAME = "device_name";
	public static final String PROTOCOLS_TIME = "time";
	public static final String PROTOCOLS_BATTERY_LEVEL = "battery_level";
	public static final String PROTOCOLS_CHARGE_STATE = "charge_state";
	public static final String PROTOCOLS_ROTATE_SPEED = "rotate_speed";
	public static final String PROTOCOLS_FRONT_LIGHT_STATE = "front_light_state";
	public static final String PROTOCOLS_BATTERY_STATE = "battery_state";
	public static final String PROTOCOLS_ENGINE_STATE = "engine_state";
	public static final String PROTOCOLS_CIRCUIT_STATE = "circuit_state";
	public static final String PROTOCOLS_DRIVER_STATE = "driver_state";
	public static final String PROTOCOLS_TEMPERATURE = "temperture";
	public static final String PROTOCOLS_TOTAL_MILEAGE = "total_mileage";
	public static final String PROTOCOLS_HEART_RATE = "heart_rate";
	public static final String PROTOCOLS_WHEEL_SIZE = "wheel_size";
	public static final String PROTOCOLS_THROUGH = "through";

	public static final int COMMAND_TEST = 0x00;
	public static final int COMMAND_GET_DEVICE_INFO = 0x01;
	public static final int COMMAND_GET_DEVICE_STATE = 0x02;
	public static final int COMMAND_SET_DEVICE_TIME = 0x03;
	public static final int COMMAND_SET_DEVICE_STATE = 0x04;
	public static final int COMMAND_SET_DEVICE_NAME = 0x05;
	public static final int COMMAND_THROUGH = 0x06;
	public static final int COMMAND_SET_WHEEL_SIZE = 0x07;

	private static final String TRANSMISSION_COMMAND_TEST = "00";
	private static final String TRANSMISSION_COMMAND_GET_DEVICE_INFO = "01";
	private static final String TRANSMISSION_COMMAND_GET_CAR_STATE = "02";
	private static final String TRANSMISSION_COMMAND_SET_DEVICE_TIME = "03";
	private static final String TRANSMISSION_COMMAND_SET_CAR_STATE = "04";
	private static final String TRANSMISSION_COMMAND_SET_DEVICE_NAME = "05";
	private static final String TRANSMISSION_COMMAND_THROUGH = "06";
	private static final String TRANSMISSION_COMMAND_SET_WHEEL_SIZE = "07";

	public static final String TRANSMISSION_HEAD = "\u0002";
	public static final String TRANSMISSION_END = "\n";
	private static final String TRANSMISSION_DECOLLATOR = "#";
	public static final String TRANSMISSION_HEAD_DECOLLATOR = "$";
	private static int cmdIndex = -1;

	/**
	 * <p>
	 * 获取命令索引
	 * </p>
	 * 
	 * @return
	 */
	public static int getCmdIndex() {
		return cmdIndex;
	}

	/**
	 * <p>
	 * 获取命令索引并将命令索引自加
	 * </p>
	 * 
	 * @return
	 */
	public static int getCmdIndexAdd() {
		return (++cmdIndex) % 99;
	}

	/**
	 * 编码密码数据 getPasswordData
	 * 
	 * @return int[] 返回类型
	 */
	public static int[] getPasswordData() {
		if (password == null) {
			// substitution table shared with the device firmware: entry i is (5 * i + 0x31) % 128, and the
			// frame's own bytes (0x02, '\n', '#') are sent with their high bit set. The last two entries,
			// outside the substitution range, are the frame's head and end marks.
			password = new int[] {
					0x31, 0x36, 0x3b, 0x40, 0x45, 0x4a, 0x4f, 0x54, 0x59, 0x5e, 0x63, 0x68, 0x6d,
					0x72, 0x77, 0x7c, 0x01, 0x06, 0x0b, 0x10, 0x15, 0x1a, 0x1f, 0x24, 0x29, 0x2e,
					0x33, 0x38, 0x3d, 0x42, 0x47, 0x4c, 0x51, 0x56, 0x5b, 0x60, 0x65, 0x6a, 0x6f,
					0x74, 0x79, 0x7e, 0x03, 0x08, 0x0d, 0x12, 0x17, 0x1c, 0x21, 0x26, 0x2b, 0x30,
					0x35, 0x3a, 0x3f, 0x44, 0x49, 0x4e, 0x53, 0x58, 0x5d, 0x62, 0x67, 0x6c, 0x71,
					0x76, 0x7b, 0x00, 0x05, 0x8a, 0x0f, 0x14, 0x19, 0x1e, 0xa3, 0x28, 0x2d, 0x32,
					0x37, 0x3c, 0x41, 0x46, 0x4b, 0x50, 0x55, 0x5a, 0x5f, 0x64, 0x69, 0x6e, 0x73,
					0x78, 0x7d, 0x82, 0x07, 0x0c, 0x11, 0x16, 0x1b, 0x20, 0x25, 0x2a, 0x2f, 0x34,
					0x39, 0x3e, 0x43, 0x48, 0x4d, 0x52, 0x57, 0x5c, 0x61, 0x66, 0x6b, 0x70, 0x75,
					0x7a, 0x7f, 0x04, 0x09, 0x0e, 0x13, 0x18, 0x1d, 0x22, 0x27, 0x2c, 0x02, 0x0a };
		}
		return password;
	}

	// 密码格式
	private static int[] password = null;

	/**
	 * getCheckNum(校验数据)
	 * 
	 * @param sendContent
	 *            内容
	 * @return int 返回类型
	 */
	private static int getCheckNum(String sendContent) {
		long check_sum = 0x00;

		for (int i = 0; i < sendContent.length(); i++) {
			int value = sendContent.charAt(i) & 0xff;
			check_sum += value;
		}

		return (int) (check_sum % 256);
	}

	public static String encodeContent(int command, HashMap<String, String> content) {
		StringBuffer sbBuffer = new StringBuffer();
		
		sbBuffer.append(TRANSMISSION_HEAD_DECOLLATOR);
		sbBuffer.append(TRANSMISSION_DECOLLATOR);
		sbBuffer.append(getCmdIndexAdd());
		sbBuffer.append(TRANSMISSION_DECOLLATOR);
		switch (command) {
			case COMMAND_TEST:
				sbBuffer.append(TRANSMISSION_COMMAND_TEST);
				break;
			case COMMAND_GET_DEVICE_INFO:
				sbBuffer.append(TRANSMISSION_COMMAND_GET_DEVICE_INFO);
				break;
			case COMMAND_GET_DEVICE_STATE:
				sbBuffer.append(TRANSMISSION_COMMAND_GET_CAR_STATE);
				break;
			case COMMAND_SET_DEVICE_TIME:
				sbBuffer.append(TRANSMISSION_COMMAND_SET_DEVICE_TIME);
				sbBuffer.append(TRANSMISSION_DECOLLATOR);
				sbBuffer.append(content.get(PROTOCOLS_TIME));
				break;
			case COMMAND_SET_DEVICE_STATE:
				sbBuffer.append(TRANSMISSION_COMMAND_SET_CAR_STATE);
				sbBuffer.append(TRANSMISSION_DECOLLATOR);
				sbBuffer.append(content.get(PROTOCOLS_FRONT_LIGHT_STATE));
				sbBuffer.append(TRANSMISSION_DECOLLATOR);
				sbBuffer.append(content.get(PROTOCOLS_BACK_LIGHT_STATE));
				sbBuffer.append(TRANSMISSION_DECOLLATOR);
				sbBuffer.append(content.get(PROTOCOLS_SMART_LIGHT_STATE));
				sbBuffer.append(TRANSMISSION_DECOLLATOR);
				sbBuffer.append(content.get(PROTOCOLS_GEAR_STATE));
				break;
			case COMMAND_SET_DEVICE_NAME:
				sbBuffer.append(TRANSMISSION_COMMAND_SET_DEVICE_NAME);
				sbBuffer.append(TRANSMISSION_DECOLLATOR);
				sbBuffer.append(content.get(PROTOCOLS_DEVICE_NAME));
				break;
			case COMMAND_THROUGH:
				sbBuffer.append(TRANSMISSION_COMMAND_THROUGH);
				sbBuffer.append(TRANSMISSION_DECOLLATOR);
				sbBuffer.append(content.get(PROTOCOLS_THROUGH));
				break;
			case COMMAND_SET_WHEEL_SIZE:
				sbBuffer.append(TRANSMISSION_COMMAND_SET_WHEEL_SIZE);
				sbBuffer.append(TRANSMISSION_DECOLLATOR);
				sbBuffer.append(content.get(PROTOCOLS_WHEEL_SIZE));
				break;
			default:
				break;
		}

		Random random = new Random();
		int offset = random.nextInt(getPasswordData().length - 2);

		StringBuffer contentBuffer = encryptContent(sbBuffer.toString(), offset);

		contentBuffer.append(TRANSMISSION_DECOLLATOR);
		contentBuffer.append(offset);
		contentBuffer.append(TRANSMISSION_DECOLLATOR);
		contentBuffer.append(Integer
				.toHexString(getCheckNum(contentBuffer.toString())));
		contentBuffer.append(TRANSMISSION_END);

		L.d("encodeContent=" + contentBuffer.toString());

		return contentBuffer.toString();
	}

	/**
	 * 将字节数组按指定进制转换成字符串
	 * 
	 * @param bytes
	 *            字节数组(无符号)
	 * @param radix
	 *            进制
	 * @return String 返回类型
	 */
	public static String binary(byte[] bytes, int radix) {
		return new BigInteger(1, bytes).toString(radix);
	}

	/**
	 * 解码响应内容 decodeResponse
	 * 
	 * @param response
	 *            设备返回内容
	 * @return DeviceInfo 解密后的设备信息，格式不符时返回null
	 */
	public static DeviceInfo decodeResponse(String response) {
		L.d("decodeResponse:" + response);
		DeviceInfo deviceInfo = null;

		if (!response.startsWith(TRANSMISSION_HEAD)
				|| !response.endsWith(TRANSMISSION_END)) {
			return deviceInfo;
		}
		deviceInfo = new DeviceInfo();

		String deviceInfoString = response.substring(0, response.length() - 1);
		String[] deviceInfos = deviceInfoString.split(TRANSMISSION_DECOLLATOR);
		
		if (deviceInfos.length < 3) {
			return deviceInfo;
		}

		try {
			String deviceContent = "";

			for (int i = 0; i < deviceInfos.length - 2; i++) {
				deviceContent += deviceInfos[i];

				if (i < deviceInfos.length - 3) {
					deviceContent += TRANSMISSION_DECOLLATOR;
				}
			}

			int offset = Integer.valueOf(deviceInfos[deviceInfos.length - 2]);
			int checkSum = Integer.parseInt(deviceInfos[deviceInfos.length - 1], 16);
			int calcCheckSum = getCheckNum(deviceInfoString.substring(0,
					deviceInfoString.length() - 2));
			if (checkSum == calcCheckSum) {
				String decodeContent = deEncryptContent(deviceContent, offset);
				L.d("deEncryptContent:" + decodeContent);
				String[] infos = decodeContent.split(TRANSMISSION_DECOLLATOR);
				if (infos.length >= 3) {
					int cmdIndex = Integer.valueOf(infos[1]);
					deviceInfo.setCmdIndex(cmdIndex);

					int result = Integer.valueOf(infos[3]);
					deviceInfo.setResult(result);

					int ack = (0xff - Integer.valueOf(infos[2], 16));
					deviceInfo.setResponseCode(ack);
					switch (ack) {
						case COMMAND_GET_DEVICE_INFO:
							if (result == 0 && infos.length >= 10) {
								deviceInfo.setDeviceName(URLDecoder.decode(infos[4], "UTF-8"));

								deviceInfo.setTime(infos[5]);
								deviceInfo.setBatteryState(Integer
										.valueOf(infos[6]));
								deviceInfo.setEngineState(Integer
										.valueOf(infos[7]));
								deviceInfo.setCircuitState(Integer
										.valueOf(infos[8]));
								deviceInfo.setDriverState(Integer
										.valueOf(infos[9]));

								if (infos.length >= 11) {
									deviceInfo.setFirewareVersion(infos[10]);
								} else {
									deviceInfo.setFirewareVersion("");
								}

								if (infos.length >= 12) {
									deviceInfo.setWheelSize(Integer.valueOf(infos[11]));
								}
							}
							break;
						case COMMAND_GET_DEVICE_STATE:
							if (result == 0 && infos.length >= 9) {
								deviceInfo
										.setBatteryLevel(Integer
												.valueOf(infos[4]));
								deviceInfo.setChargeState(Integer
										.valueOf(infos[5]));
								deviceInfo.setGearState(Integer
										.valueOf(infos[6]));
								deviceInfo
										.setRotateSpeed(Float.valueOf(infos[7]));
								deviceInfo.setFrontLightState(Integer
										.valueOf(infos[8]));
								deviceInfo.setBackLightState(Integer
										.valueOf(infos[9]));
								deviceInfo.setSmartLightState(Integer
										.valueOf(infos[10]));
								deviceInfo.setTemperature(Integer
										.valueOf(infos[11]));
								deviceInfo.setTotalMileage(Integer
										.valueOf(infos[12]));
								deviceInfo
										.setHeartRate(Integer.valueOf(infos[13]));
							}
							break;
						case COMMAND_SET_DEVICE_STATE:
							if (result == 0 && infos.length >= 9) {
								deviceInfo.setFrontLightState(Integer
										.valueOf(infos[4]));
								deviceInfo
										.setBackLightState(Integer
												.valueOf(infos[5]));
								deviceInfo.setSmartLightState(Integer
										.valueOf(infos[6]));
								deviceInfo.setGearState(Integer
										.valueOf(infos[7]));
							}
							break;
						case COMMAND_THROUGH:
							if (result == 0 && infos.length >= 5) {
								deviceInfo.setThroughInfo(infos[4]);
							}
						default:
							break;
					}
				}
			} else {
				L.d("CheckSum error!");
			}
		} catch (Exception e) {
			e.printStackTrace();
			deviceInfo.setResult(RESPONSE_RESULT_CODE_FORMAT_ERROR);
		}

		return deviceInfo;
	}

	/**
	 * 编码内容 encryptContent
	 * 
	 * @param content
	 *            需要编码的内容
	 * @param offset
	 *            偏移量
	 * @return StringBuffer 编码后的内容(以起始符开头)
	 */
	private static StringBuffer encryptContent(String content, int offset) {
		StringBuffer encryptStringBuffer = new StringBuffer();
		byte[] ch = content.getBytes();
		int length = (getPasswordData().length - 2);

		encryptStringBuffer.append(TRANSMISSION_HEAD);
		for (int i = 0; i < ch.length; i++) {
			int value = ch[i] & 0xff;
			encryptStringBuffer
					.append((char) getPasswordData()[(value + offset) % length]);
		}

		return encryptStringBuffer;
	}

	/**
	 * 解密返回字符串 deEncryptContent
	 * 
	 * @param contentString
	 *            需要解密的内容
	 * @param offset
	 *            偏移量
	 * @return String 解密后数据
	 */
	private static String deEncryptContent(String contentString, int offset) {
		StringBuffer deEncryptStringBuffer = new StringBuffer();
		int length = getPasswordData().length - 2;

		for (int i = 1; i < contentString.length(); i++) {
			int value = contentString.charAt(i) & 0xff;
			for (int j = 0; j < length; j++) {
				if (getPasswordData()[j] == value) {
					int index = (j + length - offset) % length;
					deEncryptStringBuffer.append((char) (index));
					break;
				}
			}
		}

		return deEncryptStringBuffer.toString();
	}

}
