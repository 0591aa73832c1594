/*
 * Sends one SMS text message through the Wireless Messaging API to the address string given.
 */
package unnamed;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender
{
	public static void sendText(String phone, String text)
	{
		// Any Throwable is caught and discarded, so the caller gets no signal of failure.
		try
		{
			MessageConnection conn = (MessageConnection)Connector.open(phone);
			TextMessage msg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
			msg.setPayloadText(text);
			conn.send(msg);
			conn.close();
		}
		catch (Throwable e)
		{
		}
	}
}
