/*
 * A single method; ListenerThread implements it by writing a response frame.
 */
package mono.android;

/**
 * Where a MessageListener sends the responses to the messages it processed.
 */
public interface IMessageSink {
	void sendResponse (BinaryMessage response);
}
