/*
 * Builds the push client's configuration once per process. The first getInstance call keeps its
 * Context, reads pushconfig.xml from the app's assets and turns it into a ConfigData through
 * parseConfig, or through defaultConfig when the file is missing or empty. Server addresses, the
 * report interval and client settings each come from the first matching child node under the XML
 * root. Later callers share the same instance and ConfigData.
 */
package com.iflytek.pushclient.config;

import android.content.Context;
import android.text.TextUtils;

import com.iflytek.pushclient.util.AssetReader;
import com.iflytek.pushclient.json.JsonNode;
import com.iflytek.pushclient.json.XmlParser;
import com.iflytek.pushclient.util.PushLog;

import java.util.List;

/**
 * 配置管理类<br>
 * 负责读取XML配置文件，并转换为配置数据
 */
public class ConfigManager {
	/** 日志标签 */
	private final String logTag = "ConfigManager";
	/** 配置文件名称 */
	private final String configFileName = "pushconfig.xml";

	/** 需要解析的XML节点-配置地址列表 */
	private final String urlListKey = "url_list";
	/** 需要解析的XML节点-应用注册地址 */
	private final String tokenServerKey = "token_server";
	/** 需要解析的XML节点-用户注册地址 */
	private final String clientServerKey = "client_server";
	/** 需要解析的XML节点-消息拉取地址 */
	private final String payloadServerKey = "payload_server";
	/** 需要解析的XML节点-标签上报地址 */
	private final String tagServerKey = "tag_server";
	/** 需要解析的XML节点-上报拉取设置 */
	private final String pushParamsKey = "push_params";
	/** 需要解析的XML节点-上报间隔 */
	private final String pushIntervalKey = "push_interval";
	/** 需要解析的XML节点-客户端设置 */
	private final String clientParamsKey = "client_params";
	/** 需要解析的XML节点-版本号 */
	private final String versionKey = "version";
	/** 需要解析的XML节点-daemon设置 */
	private final String daemonKey = "daemon";

	/** 配置数据 */
	private ConfigData config;

	/**
	 * Kept for the life of the singleton; only the context passed to the first getInstance call is
	 * used.
	 */
	private Context context;
	/** 配置管理类的单例 */
	private static ConfigManager instance = null;

	/**
	 * 私有的构造方法 <br>
	 * 解析配置文件
	 * 
	 * @param context
	 *            上下文
	 */
	private ConfigManager(Context context) {
		this.context = context;
		loadConfig();
	}

	/**
	 * 加载配置文件
	 */
	private void loadConfig() {
		// Runs once, from the constructor, so later changes to the asset file are not picked up.
		String xmlString = AssetReader.readAssetFile(context, configFileName);
		if (TextUtils.isEmpty(xmlString)) {
			// 文件不存在或者文件为空，创建默认配置
			config = defaultConfig();
			PushLog.logWarn(logTag, "initConfig | read from assets: " + configFileName + "---> is empty");
			return;
		}
		// A file that is present but partial does not fall back to defaults. Any node it omits
		// leaves that value null, or 0 for numbers.
		config = parseConfig(xmlString);

	}

	/** 默认配置 */
	private ConfigData defaultConfig() {
		/* 服务器地址 */
		ConfigData.ServerUrls server = new ConfigData.ServerUrls(
				serverUrl("http://push-server.example", "/login.do"), serverUrl("http://push-server.example", "/app.do"),
				serverUrl("http://push-server.example", "/pushnode.do"), serverUrl("http://push-server.example", "/v1/tags/sdk/tags.do"));

		/* 上报静默时间 10分钟 */
		ConfigData.PushParams pushParam = new ConfigData.PushParams();
		pushParam.setInterval(600000);

		/* 客户端参数 */
		ConfigData.ClientParams clientParams = new ConfigData.ClientParams();
		clientParams.setVersion("1.0");

		/* 返回配置 */
		ConfigData configData = new ConfigData(server, pushParam, clientParams);
		// The addresses were resolved through serverUrl when this ran, so watch.server has to be
		// set before the first getInstance call to affect the defaults. The daemon value is left
		// at 0.
		return configData;
	}

	/**
	 * 解析配置文件内容 <br>
	 * 
	 * @param xmlString
	 *            待解析的XML内容
	 * @return 配置数据
	 */
	private ConfigData parseConfig(String xmlString) {
		if (TextUtils.isEmpty(xmlString)) {
			return defaultConfig();
		}
		// Every lookup below takes only the first child with a given name, so duplicate nodes are
		// ignored.
		JsonNode xmlNode = XmlParser.parse(xmlString).getRoot();

		/* 获取配置地址 */
		ConfigData.ServerUrls serverUrls = new ConfigData.ServerUrls();
		List<JsonNode> urlList = xmlNode.getChildren(urlListKey);
		// Without a url_list node, all four addresses stay null.
		if (urlList != null && !urlList.isEmpty()) {
			JsonNode url = urlList.get(0);
			List<JsonNode> tokenServerNode = url.getChildren(tokenServerKey);
			if (tokenServerNode != null && !tokenServerNode.isEmpty()) {
				serverUrls.setTokenServer(tokenServerNode.get(0).getText());
			}
			List<JsonNode> clientServerNode = url.getChildren(clientServerKey);
			if (clientServerNode != null && !clientServerNode.isEmpty()) {
				serverUrls.setClientServer(clientServerNode.get(0).getText());
			}
			List<JsonNode> payloadServerNode = url.getChildren(payloadServerKey);
			if (payloadServerNode != null && !payloadServerNode.isEmpty()) {
				serverUrls.setPayloadServer(payloadServerNode.get(0).getText());
			}
			List<JsonNode> tagServerNode = url.getChildren(tagServerKey);
			if (tagServerNode != null && !tagServerNode.isEmpty()) {
				serverUrls.setTagServer(tagServerNode.get(0).getText());
			}
		}

		/* 上报设置 */
		ConfigData.PushParams pushParams = new ConfigData.PushParams();
		List<JsonNode> pushList = xmlNode.getChildren(pushParamsKey);
		if (pushList != null && !pushList.isEmpty()) {
			JsonNode push = pushList.get(0);
			// A non-numeric interval is logged and leaves the interval at 0 instead of failing the
			// whole load; for example "abc" gives 0 and "300000" gives 300000.
			if (push.getChildren(pushIntervalKey) != null && !push.getChildren(pushIntervalKey).isEmpty()) {
				String intervalStr = push.getChildren(pushIntervalKey).get(0).getText();
				try {
					int interval = Integer.valueOf(intervalStr);
					pushParams.setInterval(interval);
				} catch (Exception e) {
					PushLog.logWarnWithThrowable(logTag, "", e);
				}

			}
		}

		/* 客户端设置 */
		ConfigData.ClientParams clientParams = new ConfigData.ClientParams();
		List<JsonNode> clientList = xmlNode.getChildren(clientParamsKey);
		if (clientList != null && !clientList.isEmpty()) {
			JsonNode client = clientList.get(0);
			if (client.getChildren(versionKey) != null && !client.getChildren(versionKey).isEmpty()) {
				clientParams.setVersion(client.getChildren(versionKey).get(0).getText());
			}
			// The same rule applies to daemon: bad text logs a warning and leaves it at 0.
			if (client.getChildren(daemonKey) != null && !client.getChildren(daemonKey).isEmpty()) {
				String daemonStr = client.getChildren(daemonKey).get(0).getText();
				try {
					int daemon = Integer.valueOf(daemonStr);
					clientParams.setDaemon(daemon);
				} catch (Exception e) {
					PushLog.logWarnWithThrowable(logTag, "parserConfig daemon error", e);
				}
			}
		}

		return new ConfigData(serverUrls, pushParams, clientParams);
	}

	/**
	 * Address of a push server: the setting watch.server (e.g. http://127.0.0.1:8099), when
	 * given, replaces the scheme and host of every push server address.
	 */
	public static String serverUrl(String host, String path) {
		// The property is read on every call. For example, serverUrl(host, "/app.do") returns host
		// + "/app.do" when watch.server is unset, and the property value + "/app.do" when it is
		// set.
		return System.getProperty("watch.server", host) + path;
	}

	/**
	 * 获取配置单例
	 * 
	 * @param context
	 *            上下文
	 * @return 配置单例
	 */
	public static ConfigManager getInstance(Context context) {
		// Double-checked locking: the outer check skips the lock once the instance exists, and the
		// inner check stops two threads that both saw null from each building a manager.
		if (instance == null) {
			synchronized (ConfigManager.class) {
				if (instance == null) {
					instance = new ConfigManager(context);
				}
			}
		}
		return instance;
	}

	/**
	 * Returns null until getInstance has run, and never creates the instance.
	 */
	public static ConfigManager peekInstance() {
		return instance;
	}

	/**
	 * 获取配置
	 * 
	 * @return 获取配置
	 */
	public ConfigData getConfig() {
		// Both loading paths assign a new ConfigData, so this is set once the constructor returns.
		return config;
	}
}
