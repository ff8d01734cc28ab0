package app.messenger;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;

import app.im.ChatGroup;

import progress.core.ProgressListener;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Looks up the contact's broadcast host and opens one router port per video and audio stream. On
 * relayed connections it then polls for the mapped ports before sending the port line to the
 * contact.
 */
class RouterConnectTask implements Runnable {
   final Contact contact;
   final AppController panel;

   RouterConnectTask(AppController panel, Contact contact) {
      this.panel = panel;
      this.contact = contact;
   }

   public void run() {
      // Parameter 0 is always 0 and parameter 1 is the contact's user id. Only the first row is
      // read.
      RemoteProcedureInterface procedure = this.panel.client.getRemoteProcedure("GV_SelectBroadcastInfo_2", 2, null);
      procedure.setParamValue(0, (short)0);
      procedure.setParamValue(1, this.contact.getUserId());
      procedure.executeQuery(true);
      String host = null;
      short routerType = 0;
      if(procedure.moveNext()) {
         try {
            host = procedure.getString(0);
            routerType = procedure.getShort(1);
         } catch (Throwable t) {
            UVCLogger.logException(t, "GV_SelectBroadcastInfo_2: " + t, false);
         }
      }

      procedure.close();
      // The cursor is reset on every path, including when no host was found.
      this.panel.frame.setCursor(null);
      if(host != null) {
         int videoStreams = this.contact.getVideoState();
         int audioStreams = this.contact.getAudioState();
         GroupMessageTask task = new GroupMessageTask(this.panel.routers, this.contact, videoStreams + audioStreams, routerType);
         task.notifyFrame(this.panel.frame, false, LocaleUtils.getString("Resources/Messenger/LocaleInfo", "Connecting..."));
         // There is one spec per stream, videos first and then audios, in the same slot order as
         // task.ids and task.values.
         String[] portSpecs = new String[videoStreams + audioStreams];
         int cookie = this.panel.cookieCounter;
         String header = "V1\r" + "ID: " + Integer.toString(this.panel.userCode) + '\r';
         String request = header + "COOKIE: " + Integer.toString(cookie) + '\r';
         // Each connect uses the current cookie and bumps the counter, so replies for different
         // attempts can be told apart.
         this.panel.cookieCounter += 1;
         InetAddress routerAddress = null;
         if(!this.panel.routers.enabled && !host.equals(this.panel.client.getConnection().getSocket().getInetAddress().getHostAddress())) {
            routerAddress = this.panel.client.getConnection().getSocket().getInetAddress();
         }

         // Tracking starts before any port is opened, so replies that arrive early are still
         // collected.
         ArrayList replies = this.panel.client.getConnection().trackCookie(cookie);

         int index;
         for(index = 0; index < videoStreams; ++index) {
            // Video streams use ports 6950, 6952, and so on. Audio streams use 6960, 6962, and so
            // on, with offsets after the video ones: for example, 2 video streams put audio at
            // offsets 4 and 6.
            task.ids[index] = this.panel.routers.findFreePort(host, index * 2, 6950 + index * 2, true, routerAddress, request);
            task.values[index] = 6950 + index * 2;
            portSpecs[index] = host + '/' + Integer.toString(6950 + index * 2) + '/' + Integer.toString(task.ids[index]);
         }

         for(index = 0; index < audioStreams; ++index) {
            task.ids[index + videoStreams] = this.panel.routers.findFreePort(host, index * 2 + videoStreams * 2, 6960 + index * 2, true, routerAddress, request);
            task.values[index + videoStreams] = 6960 + index * 2;
            portSpecs[index + videoStreams] = host + '/' + Integer.toString(6960 + index * 2) + '/' + Integer.toString(task.ids[index + videoStreams]);
         }

         ProgressListener listener = this.panel.routerService.connect(this.panel.client.getConnection().getSessionInfo(), portSpecs, this.panel.frame, task, this.contact.getPreferredName());
         if(listener != null) {
            task.setListener(listener);
            // Only relayed connections wait for mapped ports. The line is sent and the task stored
            // whether or not every port was mapped.
            if(routerAddress != null) {
               int established = 0;

               // Polls up to 20 times, 200 ms apart, for about 4 seconds. It stops early once
               // every slot is mapped or when the sleep is cut short.
               for(int attempt = 0; attempt < 20; ++attempt) {
                  // The list is held while iterating so it cannot change mid-scan.
                  synchronized(replies) {
                     Iterator iterator = replies.iterator();

                     while(iterator.hasNext()) {
                        String reply = (String)iterator.next();
                        // reply line: cookie TAB requested port TAB mapped port, optionally ended by CR
                        int firstTab = reply.indexOf(9);
                        int replyCookie = NumberUtils.parseInt(reply.substring(0, firstTab), 0);
                        int secondTab = reply.indexOf(9, firstTab + 1);
                        int requestedPort = NumberUtils.parseInt(reply.substring(firstTab + 1, secondTab), 0);
                        int lineEnd = reply.indexOf(13, secondTab + 1);
                        int mappedPort;
                        if(lineEnd == -1) {
                           mappedPort = NumberUtils.parseInt(reply.substring(secondTab + 1), 0);
                        } else {
                           mappedPort = NumberUtils.parseInt(reply.substring(secondTab + 1, lineEnd), 0);
                        }

                        // The whole list is rescanned on every poll. Flags keep a reply from
                        // counting twice: it fills only the first unflagged slot with that
                        // requested port. For example, the reply "7 TAB 6950 TAB 40000" with
                        // cookie 7 turns slot value 6950 into 40000.
                        if(cookie == replyCookie) {
                           for(int slot = 0; slot < task.values.length; ++slot) {
                              if(task.values[slot] == requestedPort && !task.flags[slot]) {
                                 ++established;
                                 task.flags[slot] = true;
                                 task.values[slot] = mappedPort;
                                 break;
                              }
                           }
                        }
                     }
                  }

                  if(established == task.values.length) {
                     UVCLogger.log("Router Ports established");
                     break;
                  }

                  if(!SystemUtils.sleep(200L)) {
                     break;
                  }
               }
            }

            this.panel.getActiveClient().sendMessage("", task.buildLine(this.panel.application.getMyPeerAddress(host), routerAddress != null), false, this.contact.getUserId(), 72);
            this.panel.routers.sessionQueue.add(task);
         } else {
            // Without a listener the connect failed, so the opened ids are dropped and the frame
            // is told with empty text.
            task.removeIds();
            task.notifyFrame(this.panel.frame, true, "");
         }

         this.panel.client.getConnection().trackCookie(cookie);
      }

   }
}
