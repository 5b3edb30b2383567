/*
 * Bridges a bound activity and a UDP peer on port 9000. A receive thread listens on port 9000,
 * remembers each sender's address and forwards datagrams over 1000 bytes to the activity's
 * Messenger. Arrays the activity sends come in through the bound Messenger. A send thread polls
 * for them every 100 ms and sends 6 bytes of each to port 9000 at the last sender's address. The
 * activity must first send a what 0 message carrying its Messenger, or nothing is forwarded.
 */
package com.jalvora.ihopi.cdudevice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DataConService extends Service {

	private static final int UDP_SERVER_PORT = 9000;
	
	private Messenger mRemote;

	private cUdpThreadRecv mUdpRecvThread;
	private cUdpThreadSend mUdpSendThread;
	private DatagramSocket recvSocket, sendSocket;
	private DatagramPacket recvPacket, sendPacket;
	private byte[] recvBuffer = new byte[1500];
	InetAddress ServerAddress;
	private boolean bHasServer = false;
	/**
	 * Always sent as 6 bytes, so an array from the activity shorter than 6 makes the packet
	 * constructor throw, which the send thread logs.
	 */
	private byte[] sendBuffer = new byte[6];
	private boolean bSend = false;
	
	///////////////////////////////////////////////////////////////
	// Messenger class to pass Data between Activity and Service
	///////////////////////////////////////////////////////////////
	@Override
	public IBinder onBind(Intent intent) {
		return new Messenger(new MessageHandler()).getBinder();
	}
	
	public void remoteSendMessage(byte[] value) {
		if(mRemote != null)
		{
			Message msg = new Message();
			msg.what = 1;
			msg.obj = value;
			// arg1 is the whole array's length, so a 1200-byte datagram reaches the activity with
			// arg1 1500.
			msg.arg1 = value.length;
			try{
				mRemote.send(msg);
			}catch(RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onCreate() {
		try {

			Log.d("UDP", "Datagram Socket Create");
			// If the bind fails, recvSocket stays null and the receive thread ends on its first
			// receive.
			recvSocket = new DatagramSocket(UDP_SERVER_PORT);
			
		} catch (Exception ex) {
			Log.e("UDP", "Receive Socket Creation: Error", ex);
		}
		
		try {

			Log.d("UDP", "Send Datagram Socket Create");
			sendSocket = new DatagramSocket();
			
		} catch (Exception ex) {
			Log.e("UDP", "Send Socket Creation: Error", ex);
		}
		
		mUdpRecvThread = new cUdpThreadRecv();
		mUdpRecvThread.start();
		
		mUdpSendThread = new cUdpThreadSend();
		mUdpSendThread.start();

	}

	@Override
	public void onDestroy() {
		// These calls only clear flags; closing the sockets below is what unblocks a receive
		// waiting for data.
		mUdpRecvThread.threadStop();
		mUdpSendThread.threadStop();
		
		sendSocket.close();
		// Stays null when port 9000 was taken at onCreate.
		if (recvSocket != null) {
			recvSocket.close();
		}
	}
	
	class cUdpThreadRecv extends Thread {
		boolean mContinue = true;
		

		public cUdpThreadRecv() {

		}
		
		public void threadStop() {
			mContinue = false;
		}

		@Override
		public void run() {
			super.run();

			try {
				while (mContinue) {
					// A new array for each packet: the one forwarded stays the activity's frame.
					byte[] buf = new byte[1500];

					Log.d("UDP", "Listen Ready");
					recvPacket = new DatagramPacket(buf, buf.length);

					recvSocket.receive(recvPacket);

					ServerAddress = recvPacket.getAddress();
					
					if (bHasServer == false) {
						bHasServer = true;
					}

					// Shorter datagrams are not forwarded but still set the server address above.
					if (recvPacket.getLength() > 1000) {
						recvBuffer = recvPacket.getData();
						remoteSendMessage(recvBuffer);
					}

				}
				Log.d("UDP", "Receive Thread Shutting Down");

			} catch (Exception ex) {
				Log.e("UDP", "Receive Thread: Error", ex);
			}

		}

	}

	class cUdpThreadSend extends Thread {
		boolean mContinue = true;
		
		public cUdpThreadSend() {

		}
		
		public void threadStop() {
			mContinue = false;
		}

		@Override
		public void run() {
			super.run();

			try {
				while (mContinue) {
					
					// A second array arriving within one 100 ms poll replaces the first, so only
					// the latest is sent.
					if (bSend == true) {
						// Until a server has sent something there is no address to send to.
						if (bHasServer) {
							// A failed send loses this key only; the thread goes on with the next.
							try {
								sendPacket = new DatagramPacket(sendBuffer, 6, ServerAddress, UDP_SERVER_PORT);

								sendSocket.send(sendPacket);
							} catch (Exception ex) {
								Log.e("UDP", "Send: Error", ex);
							}
						}
						
						// Cleared even with no server yet, so arrays sent before the first
						// datagram arrives are dropped.
						bSend = false;
					}

					sleep(100);
				}

			} catch (Exception ex) {
				Log.e("UDP", "Send Thread: Error", ex);
				Log.d("UDP", "Send Thread Shutting Down");
			}

		}

	}
	
	private class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			// Must arrive before frames can reach the activity.
			case 0: //Initialize
				mRemote = (Messenger) msg.obj;
				break;
				
			case 1: //Message from Activity to Service
				sendBuffer = (byte[])msg.obj;
				//send it out using udp
				bSend = true;
				break;
			}
		}
	}


}
