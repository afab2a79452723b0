// Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator lacks: the members the shop calls.
package javax.wireless.messaging;

public interface Message {
	void setAddress(String address);
}
