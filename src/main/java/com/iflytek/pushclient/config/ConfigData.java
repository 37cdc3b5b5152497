package com.iflytek.pushclient.config;

/**
 * 配置文件数据<br>
 * 用于存储和获取配置内容
 */
public class ConfigData {

	/** 服务器地址 */
	private ServerUrls server;
	/** 上报拉取设置 */
	private PushParams pushParams;
	/** 客户端设置 */
	private ClientParams clientParams;

	/**
	 * 无参数的构造<br>
	 * 生成空对象
	 */
	public ConfigData() {
		// This constructor guarantees non-null sub-objects. The other constructor stores whatever
		// it is given, null included.
		super();
		server = new ServerUrls();
		pushParams = new PushParams();
		clientParams = new ClientParams();
	}

	/**
	 * 赋值构造方法
	 * 
	 * @param server
	 *            服务器地址配置
	 * @param pushParams
	 *            上报拉取设置
	 * @param clientParams
	 *            客户端设置
	 */
	public ConfigData(ServerUrls server, PushParams pushParams, ClientParams clientParams) {
		super();
		this.server = server;
		this.pushParams = pushParams;
		this.clientParams = clientParams;
	}

	/**
	 * 查询服务器地址
	 * 
	 * @return 服务器地址
	 */
	public ServerUrls getServer() {
		return server;
	}

	/**
	 * 查询上报拉取设置
	 * 
	 * @return 上报拉取设置
	 */
	public PushParams getPushParams() {
		return pushParams;
	}

	/**
	 * 查询客户端设置
	 * 
	 * @return 客户端设置
	 */
	public ClientParams getClientParams() {
		return clientParams;
	}

	/**
	 * 服务器地址-内部类
	 */
	public static class ServerUrls {
		/** 应用注册地址 */
		private String tokenServer;
		/** 用户注册地址 */
		private String clientServer;
		/** 消息拉取地址 */
		private String payloadServer;
		/** 标签上报地址 */
		private String tagServer;

		/**
		 * 不带参数的构造方法，构造空对象
		 */
		public ServerUrls() {
			// All four addresses stay null until set. ConfigManager leaves any address null that
			// is missing from the config file.
			super();
		}

		/**
		 * 赋值构造方法
		 * 
		 * @param tokenServer
		 *            应用注册地址
		 * @param clientServer
		 *            用户注册地址
		 * @param payloadServer
		 *            消息拉取地址
		 * @param tagServer
		 *            标签上报地址
		 */
		public ServerUrls(String tokenServer, String clientServer, String payloadServer, String tagServer) {
			super();
			this.tokenServer = tokenServer;
			this.clientServer = clientServer;
			this.payloadServer = payloadServer;
			this.tagServer = tagServer;
		}

		/**
		 * 查询应用注册地址
		 * 
		 * @return 应用注册地址
		 */
		public String getTokenServer() {
			// Null when the parsed config has no token_server node. Only the built-in default
			// config fills every address.
			return tokenServer;
		}

		/**
		 * 更新应用注册地址
		 * 
		 * @param tokenServer
		 *            应用注册地址
		 */
		public void setTokenServer(String tokenServer) {
			this.tokenServer = tokenServer;
		}

		/**
		 * 查询用户注册地址
		 * 
		 * @return 用户注册地址
		 */
		public String getClientServer() {
			return clientServer;
		}

		/**
		 * 更新用户注册地址
		 * 
		 * @param clientServer
		 *            用户注册地址
		 */
		public void setClientServer(String clientServer) {
			this.clientServer = clientServer;
		}

		/**
		 * 查询消息拉取地址
		 * 
		 * @return 消息拉取地址
		 */
		public String getPayloadServer() {
			return payloadServer;
		}

		/**
		 * 更新消息拉取地址
		 * 
		 * @param payloadServer
		 *            消息拉取地址
		 */
		public void setPayloadServer(String payloadServer) {
			this.payloadServer = payloadServer;
		}

		/**
		 * 查询标签上报地址
		 * 
		 * @return 标签上报地址
		 */
		public String getTagServer() {
			return tagServer;
		}

		/**
		 * 更新标签上报地址
		 * 
		 * @param tagServer
		 *            标签上报地址
		 */
		public void setTagServer(String tagServer) {
			this.tagServer = tagServer;
		}
	}

	/**
	 * 上报拉取设置内部类
	 */
	public static class PushParams {
		/** 静默间隔 */
		private int interval;

		/**
		 * 查询静默间隔
		 * 
		 * @return 静默间隔
		 */
		public int getInterval() {
			// 0 unless set. The built-in default is 600000 (10 minutes), but a config file without
			// a valid push_interval leaves it at 0.
			return interval;
		}

		/**
		 * 设置静默间隔
		 * 
		 * @param pushInterval
		 *            静默间隔
		 */
		public void setInterval(int pushInterval) {
			this.interval = pushInterval;
		}

	}

	/**
	 * 客户端设置
	 */
	public static class ClientParams {
		/** 版本号 */
		private String version;
		/** daemon设置 */
		private int daemon;

		/**
		 * 查询版本号
		 * 
		 * @return 版本号
		 */
		public String getVersion() {
			// "1.0" in the built-in default. Null when a parsed config file has no version node.
			return version;
		}

		/**
		 * 设置版本号
		 * 
		 * @param version
		 *            版本号
		 */
		public void setVersion(String version) {
			this.version = version;
		}

		/**
		 * 设置daemon <br>
		 * 本类暂无get方法
		 * 
		 * @param daemon
		 *            daemon设置
		 */
		public void setDaemon(int daemon) {
			// The value is only stored. There is no accessor, so nothing outside this class can
			// read it.
			this.daemon = daemon;
		}


	}

}
