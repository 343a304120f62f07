/**
 * 全局网络配置：网关模式、网络测试开关、服务器地址表和 JAD 中的产品/业务名称。
 */
public class AppConfig {
	// true 时所有请求经 WAP 网关 (10.0.0.172) 发出
	public static boolean useGateway = false;
	// false 时跳过网络测试，直接用游客号登录
	public static boolean testNetwork = true;
	// 地址表，每项形如 "key=addr1;addr2"；为空时主机名原样使用
	public static String[] serverAddresses = new String[0];
	// JAD PRODUCT
	public static String product = "";
	// JAD SERVICE
	public static String service = "";
}
