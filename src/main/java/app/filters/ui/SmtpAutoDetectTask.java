/*
 * Background job that fills in server settings from an email address. It asks the owner for a
 * known incoming server for the part after '@'. Failing that, it probes the domain, walks the
 * found host's parent domains and asks again. It then picks an SMTP host, preferring smtp. or
 * mail. prefixes that answer, and tests port 465 with SSL, then 587 without if that throws. run
 * edits serverSettings in place and records found and connected for runSwingUpdate.
 */
package app.filters.ui;

import com.uvc.ui.BackgroundTask;
import com.uvc.mail.EmailAccount;
import com.uvc.mail.MailConnection;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

/**
 *  Looks up the incoming server for the domain of an email address and tries to reach its SMTP server
 */
class SmtpAutoDetectTask implements BackgroundTask
{
   final AccountSelection owner;
   final String emailAddress;
   final EmailAccount serverSettings;
   boolean found, connected;


   SmtpAutoDetectTask( AccountSelection _owner, String address,
                       EmailAccount _serverSettings )
/***************************************/
/* constructor                         */
/***************************************/
   {
      this.owner = _owner;
      this.emailAddress = address;
      this.serverSettings = _serverSettings;
      this.found = false;
      this.connected = false;
   }


   public void run()
/***************************************/
/* run the task in a background thread */
/***************************************/
   {
         String probedHost = null, shortDomain = null;
         String useDomain;

         try
         {
            // Without an '@', indexOf gives -1 and substring(0) uses the whole address as the
            // domain.
            int pos = emailAddress.indexOf('@');
            String domain = emailAddress.substring(pos + 1);
            shortDomain = domain;

            useDomain = owner.findServer(domain);
            if (useDomain != null)
            {
               serverSettings.serverName = useDomain;
               // found is true only when applyServerSettings accepts the known server; otherwise
               // the probing path below runs.
               found = owner.applyServerSettings(serverSettings);
            }
            if (!found)
            {
               probedHost = owner.probeHost(domain, true);
               // Without a reachable host the task ends with found false and no SMTP settings.
               if (probedHost == null) return;

               UVCLogger.log(probedHost);

               // Try the parent domains of the found host, shortest first
               String[] parts;

               parts = StringUtils.split(probedHost, '.');

               // A host with no dot has no parent domain to try.
               if (parts.length <= 1)
                  return;

               // Trace for a.b.example.org: nr starts at 1, and example.org is probed, then
               // b.example.org. If neither answers, the loop prepends a and exits, so candidate is
               // the full host. A responding probe stops the walk at that candidate.
               String candidate = parts[parts.length - 2] + '.' + parts[parts.length - 1];
               int nr = parts.length - 3;
               do
               {
                  String rc = owner.probeHost(candidate, false );

                  if (rc != null)
                  {
                     UVCLogger.log(rc);
                     break;
                  }
                  // A two-label host has no parent domain to add.
                  if (nr < 0)
                     break;
                  candidate = parts[nr] + '.' + candidate;
               }
               while (--nr >= 0);

               shortDomain = candidate;

               useDomain = owner.findServer(shortDomain);
               // If no known server exists for the chosen domain, the task ends without touching
               // the SMTP settings.
               if (useDomain == null)
                  return;

               serverSettings.serverName = useDomain;
               found = owner.applyServerSettings(serverSettings);
            }

            // For example.org this tries smtp.example.org, then mail.example.org, then the probed
            // host; if none applies, the domain itself is kept.
            if (owner.probeHost("smtp." + shortDomain, false) != null)
               shortDomain = "smtp." + shortDomain;
            else if (owner.probeHost("mail." + shortDomain, false) != null)
               shortDomain = "mail." + shortDomain;
            else if (probedHost != null)
               shortDomain = probedHost;

            UVCLogger.log(useDomain);
         }
         catch (Throwable e) { UVCLogger.logException(e, null, true); return; }

         if (shortDomain == null || shortDomain.length() == 0) return;

         try
         {
            // First attempt: port 465 with SSL. The connection is opened only to test reachability
            // and is closed at once.
            serverSettings.smtpServer = shortDomain;
            serverSettings.smtpPort = 465;
            serverSettings.smtpSsl = true;

            MailConnection smtpConnection =
               owner.mailTransport.openConnection(
                  "smtp", serverSettings, false);

            // A null connection ends the task here without trying port 587; only an exception
            // falls through to that attempt.
            if (smtpConnection == null) return;
            owner.mailTransport.closeConnection(smtpConnection);
            connected = true;
         }
         catch (Throwable ep) { }

         if (connected) return;

         try
         {
            // Fallback: port 587 without SSL; these values stay in serverSettings even when the
            // attempt fails.
            serverSettings.smtpServer = shortDomain;
            serverSettings.smtpPort = 587;
            serverSettings.smtpSsl = false;

            MailConnection smtpConnection =
               owner.mailTransport.openConnection(
                  "smtp", serverSettings, false);

            if (smtpConnection != null)
            {
               owner.mailTransport.closeConnection(smtpConnection);
               connected = true;
            }
         }
         catch (Throwable ep) { }
   }


   public void runSwingUpdate()
/***************************************/
/* Handle the event on the AWT thread  */
/***************************************/
   {
      owner.progressIndicator.setVisible(false);

      if (found)
      {
         owner.incomingHostField.setText(serverSettings.serverName);
         owner.incomingSslBox.setSelected(serverSettings.ssl);
         owner.incomingPortField.setText(Integer.toString(serverSettings.port));
      }

      // smtpServer is written before each attempt, so these fields are filled even when neither
      // port connected.
      if (serverSettings.smtpServer != null)
      {
         owner.smtpHostField.setText(serverSettings.smtpServer);
         owner.smtpSslBox.setSelected(serverSettings.smtpSsl);
         owner.smtpPortField.setText(Integer.toString(serverSettings.smtpPort));
      }

      // A connection ticks useSmtpBox; otherwise useDefaultSmtpBox is ticked.
      if (connected)
         owner.useSmtpBox.setSelected(connected);
      else
         owner.useDefaultSmtpBox.setSelected(!connected);

      return;
   }
}
