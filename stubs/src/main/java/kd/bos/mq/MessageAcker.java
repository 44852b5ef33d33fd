// Stand-in for the platform: acknowledges a message to its queue.
package kd.bos.mq;

public interface MessageAcker {

	void ack(String messageId);
}
