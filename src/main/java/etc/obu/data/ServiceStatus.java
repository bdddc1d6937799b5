/*
 * Pairs an int result code with an info string; in the tests, code 0 comes back with either the
 * MAC1 query string or the TAC.
 */
package etc.obu.data;

// 服务返回: 状态码和信息
public class ServiceStatus {
	private int serviceCode;
	private String serviceInfo;

	public int getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(int serviceCode) {
		this.serviceCode = serviceCode;
	}

	public String getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(String serviceInfo) {
		this.serviceInfo = serviceInfo;
	}
}
