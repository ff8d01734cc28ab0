/*
 * Streams a file over a switchboard as P2P data messages and pauses every ten chunks to wait for
 * acknowledgements. Progress and cancellation go through the transfer's volatile bytesSent and
 * cancelled fields, which FileTransferStatus reads and sets. However the loop ends, a bye message
 * is sent and the stream is closed.
 */
package app.im;

import com.uvc.utils.NumberUtils;
import com.uvc.utils.UVCLogger;

import java.io.FileInputStream;

import net.sf.jml.MsnSwitchboard;
import net.sf.jml.message.p2p.MsnP2PDataMessage;
import net.sf.jml.protocol.incoming.IncomingACK;

class FileSendTask implements Runnable
{
	final FileTransferInfo		transfer;
	final MsnSwitchboard	   			switchboard;
	final MsnEventListener		session;

	FileSendTask(MsnEventListener session, FileTransferInfo transfer, MsnSwitchboard switchboard)
	{
		this.session = session;
		this.transfer = transfer;
		this.switchboard = switchboard;
	}

	public void run()
	{
		int sessionID = NumberUtils.toInt(transfer.getSessionId(), 0);
		FileInputStream input = null;
		try
		{
			int chunkSize = 1202;
			byte[] buffer = new byte[chunkSize];
			int waitCount = 0;
			int id = 0;
			int lastACKID = 0;
			int newACKID = lastACKID;
			long totalSize = transfer.file.length();
			input = new FileInputStream(transfer.file);
			int len = 0;
			int ackWait = 10;
			int ackTimeout = 20;
			int sequence = session.client.nextIdentifier();
			while (!transfer.cancelled && (len = input.read(buffer, 0, buffer.length)) > 0)
			{
				byte[] payload = buffer;
				// The last chunk is usually short, so only the bytes read are copied into a new
				// array. For example, a 3,000-byte file sends 1202, 1202, then 596 bytes.
				if (len != buffer.length)
				{
					payload = new byte[len];
					System.arraycopy(buffer, 0, payload, 0, len);
				}
				MsnP2PDataMessage message = new MsnP2PDataMessage(sessionID,
					sequence, (int) transfer.bytesSent, (int) totalSize, payload, transfer.getRecipient());
				message.setFlag(16777264);
				message.setAppId(2);
				switchboard.sendMessage(message);
				transfer.bytesSent += len;
				if (transfer.bytesSent >= totalSize)
				{
					break;
				}
			
				// Ten chunks, or 12,020 bytes, go out before each pause for acknowledgements.
				if (++waitCount < ackWait)
				{
					continue;
				}
			
				// Wait for the peer to acknowledge the chunks sent so far
				while (!transfer.cancelled)
				{
					newACKID = IncomingACK.lastAckID;
					// Sending resumes once the shared ACK id has moved at least five past the last
					// one seen; otherwise the loop polls every two seconds. Because waitCount
					// carries on from ten, it reaches twenty after ten sleeps, about twenty
					// seconds, and then sending continues anyway.
					if (newACKID != 0 && newACKID >= lastACKID + 5)
					{
						break;
					}
				
					Thread.sleep(2000);
					if (++waitCount < ackTimeout)
					{
						continue;
					}
					System.out.println("ACK timeout: newAckID=" + newACKID + " lastAckID=" + lastACKID);
					break;
				}
			
				lastACKID = newACKID;
				waitCount = 0;
			}
		}
		catch (Throwable t)
		{
			UVCLogger.logError(t, null, true);
		}

		session.client.sendByeMessage(switchboard, transfer);
		if (input != null)
		{
			try
			{
				input.close();
			}
			catch (Throwable ignore)
			{
			}
		}
	}
}
