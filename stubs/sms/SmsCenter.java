package sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * STAND-IN for the phone's SMS service (the billing side of an SMS payment), which can't be had:
 * MicroEmulator's own "sms" connection does nothing. Installed into MicroEmulator's connector as
 * the handler of "sms://" addresses, it takes each message the program sends and records where it
 * went and what it said, and prints both. It passes nothing on and pays nothing: no account is ever credited.
 * MicroEmulator installs it when started with the option "--impl sms.SmsCenter".
 */
public final class SmsCenter extends ConnectorAdapter implements ImplementationInitialization
{
    /** One message as it was sent. */
    public static final class Sms
    {
        public final String url, address, text;

        Sms(String url, String address, String text)
        {
            this.url = url;
            this.address = address;
            this.text = text;
        }
    }

    private static final List<Sms> sent = new ArrayList<Sms>();

    /** Makes this centre take every "sms://" connection the program opens. */
    public static void install()
    {
        ImplFactory.registerGCF("sms", new SmsCenter());
    }

    public void registerImplementation(Map parameters)
    {
        install();
    }

    public void notifyMIDletStart()
    {
    }

    public void notifyMIDletDestroyed()
    {
    }

    /** The messages sent so far, oldest first. */
    public static List<Sms> sent()
    {
        synchronized(sent)
        {
            return new ArrayList<Sms>(sent);
        }
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException
    {
        return new Client(name);
    }

    /** A client connection to one address, as Connector.open("sms://number") gives it. */
    private static final class Client implements MessageConnection
    {
        private final String url;
        private boolean closed;

        Client(String url)
        {
            this.url = url;
        }

        public Message newMessage(String type)
        {
            return newMessage(type, url);
        }

        public Message newMessage(String type, String address)
        {
            // Only text messages are made; WMA also gives a binary message for BINARY_MESSAGE,
            // which throws here.
            if(TEXT_MESSAGE.equals(type))
                return new Text(address);
            throw new IllegalArgumentException(type);
        }

        public int numberOfSegments(Message message)
        {
            // Always one here, whatever the length of the text, unlike a WMA connection, which
            // counts the segments the message needs and gives 0 when it can't be sent.
            return 1;
        }

        public Message receive() throws IOException
        {
            throw new IOException("a client connection receives nothing");
        }

        public void send(Message message) throws IOException
        {
            if(closed)
                throw new IOException("closed");
            if(message.getAddress() == null)
                throw new IllegalArgumentException("no address");
            String text = message instanceof TextMessage ? ((TextMessage)message).getPayloadText() : null;
            synchronized(sent)
            {
                sent.add(new Sms(url, message.getAddress(), text));
            }
            System.out.println("SMS to " + message.getAddress() + ": " + text);
        }

        public void setMessageListener(MessageListener listener) throws IOException
        {
            throw new IOException("a client connection receives nothing");
        }

        public void close()
        {
            closed = true;
        }
    }

    private static class Plain implements Message
    {
        private String address;

        Plain(String address)
        {
            this.address = address;
        }

        public String getAddress()
        {
            return address;
        }

        public void setAddress(String address)
        {
            this.address = address;
        }

        public Date getTimestamp()
        {
            return null;
        }
    }

    private static final class Text extends Plain implements TextMessage
    {
        private String text;

        Text(String address)
        {
            super(address);
        }

        public String getPayloadText()
        {
            return text;
        }

        public void setPayloadText(String text)
        {
            this.text = text;
        }
    }
}
