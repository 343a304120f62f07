/**
 * 业务列表中的一项业务 (ServiceListResponse 的 service 节点)。
 */
public class ServiceInfo {
	public String serviceCode;
	public String category;
	public String displayText;
	public String name;
	// 订购短信内容
	public String description;
	public String reason;
	public int rank;
	public int orderStatus;
}
