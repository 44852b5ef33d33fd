// Stand-in for the platform: the current request's user; the host sets it.
package kd.bos.context;

public class RequestContext {
	private static final RequestContext CONTEXT = new RequestContext();
	private String userName;
	private long currUserId;

	public static RequestContext get() {
		return CONTEXT;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}
}
