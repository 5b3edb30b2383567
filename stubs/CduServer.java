/*
 * Stand-in for the CDU server, which runs on the PC beside the flight simulator and cannot be had
 * here. It is not that server: it sends the app the screen written in a plain text file, once a
 * second, and prints the keys the app sends back.
 *
 * Run: java stubs/CduServer.java DEVICE_ADDRESS SCREEN_FILE
 *
 * SCREEN_FILE: a first line with the view code (1 redraw, 2 NGX, 4 TPX) and the five lamp digits
 * (EXEC CALL/DSPY FAIL MSG OFST, 0 or 1), e.g. "2 10010"; then up to 14 rows of
 * "text|colours|options": text up to 24 characters, colours one digit 0-5 a cell, options one
 * digit 0-7 a cell (1 small, 2 reversed, 4 grey). A missing digit counts as 0.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class CduServer {
	static final int PORT = 9000;
	static final int COLUMNS = 24, ROWS = 14;

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: java stubs/CduServer.java DEVICE_ADDRESS SCREEN_FILE");
			System.exit(2);
		}
		InetAddress device = InetAddress.getByName(args[0]);
		Path screen = Path.of(args[1]);
		DatagramSocket socket = new DatagramSocket(PORT);
		Thread keys = new Thread(() -> printKeys(socket));
		keys.setDaemon(true);
		keys.start();
		System.out.println("sending " + screen + " to " + device.getHostAddress() + ":" + PORT);
		while (true) {
			try {
				byte[] frame = frame(Files.readAllLines(screen, StandardCharsets.ISO_8859_1));
				socket.send(new DatagramPacket(frame, frame.length, device, PORT));
			} catch (IOException | RuntimeException e) {
				System.out.println("no frame sent: " + e);
			}
			Thread.sleep(1000);
		}
	}

	/** Header 1,1,1; view code in byte 4; cell k, column by column, at 5 + 3k; lamps at 1015-1019. */
	static byte[] frame(List<String> lines) {
		byte[] frame = new byte[1020];
		frame[0] = frame[1] = frame[2] = 1;
		String[] head = lines.isEmpty() ? new String[] { "2" } : lines.get(0).trim().split("\\s+");
		frame[4] = (byte) Integer.parseInt(head[0]);
		for (int lamp = 0; lamp < 5; lamp++) {
			frame[1015 + lamp] = (byte) digit(head.length > 1 ? head[1] : "", lamp);
		}
		for (int row = 0; row < ROWS; row++) {
			String[] part = row + 1 < lines.size() ? lines.get(row + 1).split("\\|", -1) : new String[] { "" };
			for (int column = 0; column < COLUMNS; column++) {
				int cell = 5 + 3 * (column * ROWS + row);
				frame[cell] = (byte) (column < part[0].length() ? part[0].charAt(column) : ' ');
				frame[cell + 1] = (byte) digit(part.length > 1 ? part[1] : "", column);
				frame[cell + 2] = (byte) digit(part.length > 2 ? part[2] : "", column);
			}
		}
		return frame;
	}

	static int digit(String digits, int index) {
		return index < digits.length() && Character.isDigit(digits.charAt(index))
				? digits.charAt(index) - '0' : 0;
	}

	/** A key frame is 1,1,0,2, the view code (2 NGX, 4 TPX) and the key number. */
	static void printKeys(DatagramSocket socket) {
		byte[] buffer = new byte[1500];
		while (true) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				socket.receive(packet);
			} catch (IOException e) {
				System.out.println("receive failed: " + e);
				return;
			}
			if (packet.getLength() == 6 && buffer[0] == 1 && buffer[1] == 1 && buffer[2] == 0
					&& buffer[3] == 2) {
				System.out.println("key " + buffer[5] + " from view " + buffer[4]
						+ (buffer[4] == 2 ? " (NGX)" : buffer[4] == 4 ? " (TPX)" : ""));
			} else {
				System.out.println("ignored a " + packet.getLength() + "-byte packet from "
						+ packet.getAddress().getHostAddress());
			}
		}
	}
}
