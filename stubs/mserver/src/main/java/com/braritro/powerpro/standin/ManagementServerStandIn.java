/*
 * Stand-in for the management server, which is not in this project. It accepts the gateway's
 * connection in BaseThread's framing with JBoss serialization and prints each object it receives
 * on one line, "<<< " followed by its class and fields (line breaks in texts shown as \n). Each line typed on its standard input is
 * the path of an XMLDecoder file whose object it sends to the gateway, printing ">>> " and the
 * class. It answers nothing by itself.
 *
 * Usage: java -jar mserver-standin.jar [port [address]]   (default port 9090, all addresses)
 */
package com.braritro.powerpro.standin;

import com.braritro.powerpro.internet.mserver.queue.BaseThread;

import java.beans.XMLDecoder;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jboss.serial.io.JBossObjectOutputStream;

public class ManagementServerStandIn extends BaseThread
{
	private final ServerSocket serverSocket;
	private volatile Socket connection;

	public ManagementServerStandIn(ServerSocket serverSocket)
	{
		super("Management server stand-in");
		this.serverSocket = serverSocket;
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9090;
		InetAddress address = args.length > 1 ? InetAddress.getByName(args[1]) : null;
		ManagementServerStandIn server = new ManagementServerStandIn(new ServerSocket(port, 5, address));
		System.out.println("listening on " + server.serverSocket.getLocalSocketAddress());
		server.start();
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, "utf-8"));
		String line;
		while ((line = commands.readLine()) != null)
		{
			line = line.trim();
			if (line.length() > 0)
				server.sendFile(line);
		}
		// Without standard input the stand-in keeps serving until it is stopped.
		server.join();
	}

	@Override
	public void run()
	{
		while (true)
		{
			try
			{
				Socket socket = serverSocket.accept();
				setInputStream(socket.getInputStream());
				setOutputStream(socket.getOutputStream());
				connection = socket;
				System.out.println("connected " + socket.getRemoteSocketAddress());
				try
				{
					while (true)
					{
						Object received = readObject();
						checkForMore();
						System.out.println("<<< " + describe(received));
					}
				}
				catch (IOException ex)
				{
					System.out.println("disconnected " + ex.getMessage());
				}
				finally
				{
					connection = null;
					socket.close();
				}
			}
			catch (IOException ex)
			{
				System.out.println("accept failed " + ex.getMessage());
				return;
			}
		}
	}

	private void sendFile(String path)
	{
		try
		{
			Object request;
			XMLDecoder decoder = new XMLDecoder(new FileInputStream(path));
			try
			{
				request = decoder.readObject();
			}
			finally
			{
				decoder.close();
			}
			if (connection == null)
			{
				System.out.println("!!! no gateway connected, " + path + " not sent");
				return;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			JBossObjectOutputStream out = new JBossObjectOutputStream(bytes);
			out.writeObject(request);
			out.close();
			writeObject(bytes.toByteArray(), false, false);
			System.out.println(">>> " + describe(request));
		}
		catch (Exception ex)
		{
			System.out.println("!!! " + path + ": " + ex);
		}
	}

	/**
	 * The object's class and fields, with the values of the project's objects, collections and
	 * maps spelled out in the same way.
	 */
	static String describe(Object value)
	{
		if (value instanceof CharSequence)
			return value.toString().replace("\n", "\\n");
		if (value == null || value instanceof Number || value instanceof Boolean || value instanceof Character || value instanceof Enum)
			return String.valueOf(value);
		if (value instanceof Collection)
		{
			List<String> items = new ArrayList<String>();
			for (Object item : (Collection<?>) value)
				items.add(describe(item));
			return items.toString();
		}
		if (value instanceof Map)
		{
			List<String> items = new ArrayList<String>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
				items.add(describe(entry.getKey()) + "=" + describe(entry.getValue()));
			return "{" + String.join(", ", items) + "}";
		}
		if (value.getClass().isArray())
		{
			List<String> items = new ArrayList<String>();
			for (int i = 0; i < Array.getLength(value); i++)
				items.add(describe(Array.get(value, i)));
			return items.toString();
		}
		if (value.getClass().getName().startsWith("java."))
			return value.toString();
		List<String> fields = new ArrayList<String>();
		for (Class<?> type = value.getClass(); type != null && type != Object.class; type = type.getSuperclass())
		{
			for (Field field : type.getDeclaredFields())
			{
				if (Modifier.isStatic(field.getModifiers()))
					continue;
				try
				{
					field.setAccessible(true);
					fields.add(field.getName() + "=" + describe(field.get(value)));
				}
				catch (Exception ex)
				{
					fields.add(field.getName() + "=?");
				}
			}
		}
		return value.getClass().getSimpleName() + "{" + String.join(", ", fields) + "}";
	}
}
