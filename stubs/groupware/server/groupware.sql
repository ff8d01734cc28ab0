-- STAND-IN: the groupware server's database, for the server stand-in in this folder.
-- The tables that the client names, the users, and each GV_ procedure as a Java function.

-- Presence 55 while the user is signed in, else 51; EmailAddress is the user's mail account on the server's mail host.
CREATE TABLE Users (Code INT PRIMARY KEY, Name VARCHAR(100) UNIQUE, Password VARCHAR(100), Level INT DEFAULT 0,
  Presence SMALLINT DEFAULT 51, EmailAddress VARCHAR(500));

CREATE TABLE User_Properties (UserCode INT, PropertyName VARCHAR(200), PropertyValue VARCHAR(4000));

CREATE TABLE User_MessageSignatures (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, TableRef SMALLINT,
  TableRefCode INT, Description VARCHAR(200), SignatureText VARCHAR(8000), BitFlags SMALLINT, IndexOffset SMALLINT,
  CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP, Status SMALLINT DEFAULT 0);

CREATE TABLE User_MessageTrustedSource (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, Type SMALLINT,
  RecipientType SMALLINT, SourceUserCode INT, EmailAddress VARCHAR(500), Status SMALLINT DEFAULT 0);

-- One row per message per owning user (UserCode). MESSAGE_COLUMNS of MailProcedures are those
-- that MessageData.fromDbRow reads, in its order.
CREATE TABLE User_Messages (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, FromUserCode INT, ToUserCode INT,
  MessageFolder INT DEFAULT 0, FromMessageFolder INT DEFAULT 0, BitFlags SMALLINT DEFAULT 0, BitFlags2 SMALLINT DEFAULT 0,
  LastModifiedDate TIMESTAMP, localLastModifiedDate TIMESTAMP, Command INT DEFAULT 0, SentDate TIMESTAMP, Subject VARCHAR(1000),
  SenderNames VARCHAR(4000), StatusFlags SMALLINT DEFAULT 0, FolderType SMALLINT DEFAULT 0, Priority SMALLINT DEFAULT 0,
  LinkedCode INT DEFAULT 0, SourceReference VARCHAR(1000), CategoryLinks VARCHAR(1000), Extra VARCHAR(4000),
  ThreadCode INT DEFAULT 0, CommandArgument INT DEFAULT 0, ReceivedDate TIMESTAMP, ItemCount INT DEFAULT 0,
  ExpiryDate TIMESTAMP, FollowUpFlags SMALLINT DEFAULT 0, ReferenceText VARCHAR(1000), RecipientFlags SMALLINT DEFAULT 0,
  ExternalReference VARCHAR(1000), DestName VARCHAR(1000), MessageBody CLOB, MessageHeaders CLOB, FollowUpNote VARCHAR(4000), FollowUpDate TIMESTAMP,
  AccountCode INT DEFAULT 0);

-- The recipients of a message (RecipientType 1 to, 2 cc, 3 bcc, 4 from, 5 reply-to).
CREATE TABLE User_Recipients (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, UserMessageCode INT,
  RecipientType SMALLINT DEFAULT 1, ContactCode INT DEFAULT 0, RecipientUserCode INT DEFAULT 0, Name VARCHAR(1000),
  TypeFlags SMALLINT DEFAULT 0, StatusFlags SMALLINT DEFAULT 0, BitFlags INT DEFAULT 0);

CREATE TABLE User_MessageInstance (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, UserMessageCode INT,
  RecipientCode INT, MessageGroupCode INT, BitFlags SMALLINT DEFAULT 0, LastModifiedDate TIMESTAMP, localLastModifiedDate TIMESTAMP);

-- The mails received from an account's folder (FolderCode) on its server (ServerUid), with their message.
CREATE TABLE User_MessageEmailDetails (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, UserMessageCode INT,
  EmailAccountCode INT, FolderCode INT DEFAULT 0, ServerUid VARCHAR(200), Flags INT DEFAULT 0, ReceivedDate TIMESTAMP,
  LastModifiedDate TIMESTAMP);

CREATE TABLE UserMessageFileAttachments (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, UserMessageCode INT,
  Kind INT DEFAULT 100, Description VARCHAR(1000), FileName VARCHAR(1000), FileSize BIGINT DEFAULT 0, Hash VARCHAR(200),
  Flags INT DEFAULT 0, ContentType VARCHAR(200), ContentId VARCHAR(500), LocalPath VARCHAR(2000), VersionStamp VARCHAR(200),
  StorageCode INT DEFAULT 0, LastModifiedDate TIMESTAMP);

-- A user's (UserCode) contact (ContactCode) and what the contact may see. Status 0 accepted, 2 asked
-- and waiting for the contact, 3 asked by the contact; Flags 128 = shown offline to the contact.
CREATE TABLE User_ChatContactPermissions (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, ContactCode INT,
  GroupCode INT DEFAULT 0, Name VARCHAR(200), Status SMALLINT DEFAULT 0, ContactPersonalDetailAccess SMALLINT DEFAULT 0,
  ContactHomeDetailAccess SMALLINT DEFAULT 0, ContactBusinessDetailAccess SMALLINT DEFAULT 0, Calendar SMALLINT DEFAULT 0,
  Contacts SMALLINT DEFAULT 0, Tasks SMALLINT DEFAULT 0, Notes SMALLINT DEFAULT 0, Chat SMALLINT DEFAULT 0,
  Projects SMALLINT DEFAULT 0, Inbox SMALLINT DEFAULT 0, Description VARCHAR(4000), LastModifiedDate TIMESTAMP,
  Flags SMALLINT DEFAULT 0);

-- The user's contact groups, and which contact is in which of them.
CREATE TABLE User_ChatGroups (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, Name VARCHAR(200), IndexOffset SMALLINT DEFAULT 0);

CREATE TABLE User_ChatContactGroups (UserCode INT, ContactCode INT, GroupCode INT);

-- The user's folders (TableRef 0: mail folders; Description is an IMAP folder's path, URL its account's URL).
CREATE TABLE Groups (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, Name VARCHAR(200), TableRef SMALLINT DEFAULT 0,
  ParentCode INT DEFAULT 0, Description VARCHAR(1000), BitFlags INT DEFAULT 0, IndexOffset INT DEFAULT 0, URL VARCHAR(1000),
  LastModifiedDate TIMESTAMP);

-- The folder owner's (UserCode) grants of a folder to a user (PermissionUserCode).
CREATE TABLE GroupPermissions (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, GroupCode INT,
  PermissionUserCode INT, PermissionFlags SMALLINT DEFAULT 0, AllowedModifications SMALLINT DEFAULT 0,
  TableRef SMALLINT DEFAULT 0, LastModifiedUserCode INT, CalendarColor VARCHAR(50), LastModifiedDate TIMESTAMP);

-- Columns 1..54 in the order of the parameters 1..54 of GV_UserEmailAccounts_730.
CREATE TABLE User_EmailAccounts (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, Description VARCHAR(200),
  AccountType SMALLINT DEFAULT 0, EmailAddress VARCHAR(500), DisplayName VARCHAR(200), ReplyToAddress VARCHAR(500),
  IncomingHost VARCHAR(200), IncomingPort INT, IncomingUserName VARCHAR(200), IncomingPassword VARCHAR(500),
  IncomingSSL SMALLINT DEFAULT 0, SmtpHost VARCHAR(200), SmtpPort INT, SmtpUserName VARCHAR(200), SmtpPassword VARCHAR(500),
  SmtpSSL SMALLINT DEFAULT 0, SmtpAuthentication SMALLINT DEFAULT 0, LeaveOnServer SMALLINT DEFAULT 0,
  LeaveOnServerDays INT DEFAULT 0, IsDefault SMALLINT DEFAULT 0, Status SMALLINT DEFAULT 0, SignatureCode INT DEFAULT 0,
  PrimaryFolder VARCHAR(1000), PrimaryIndex INT DEFAULT 0, SecondaryFolder VARCHAR(1000), SyncOptions INT DEFAULT 0,
  SyncType SMALLINT DEFAULT 0, BitFlags INT DEFAULT 0, EncryptionKey VARCHAR(200), VacationEnabled SMALLINT DEFAULT 0,
  VacationStartDate TIMESTAMP, VacationEndDate TIMESTAMP, VacationSubject VARCHAR(1000), VacationBody VARCHAR(8000),
  LastSyncDate TIMESTAMP, LastReceiveDate TIMESTAMP, LastFolderSync TIMESTAMP, LastMessageNumber INT DEFAULT 0,
  LastUid VARCHAR(200), CheckInterval INT DEFAULT 0, ImapPathPrefix VARCHAR(200), ImapSeparator VARCHAR(10),
  SentFolder INT DEFAULT 0, DraftsFolder INT DEFAULT 0, TrashFolder INT DEFAULT 0, JunkFolder INT DEFAULT 0,
  DeleteOnServer SMALLINT DEFAULT 0, MaxMessageSize INT DEFAULT 0, OwnerUserCode INT DEFAULT 0,
  LastModifiedUserCode INT DEFAULT 0, CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP, SortOrder INT DEFAULT 0);

CREATE TABLE User_EmailAccountLog (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, EmailAccountCode INT, Kind SMALLINT,
  Result INT, ItemCount INT, LogText VARCHAR(4000), CreatedDate TIMESTAMP);

-- The user's profiles and IM accounts, as GV_SelectUserDomains_730 lists them.
CREATE TABLE User_Domains (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, Kind INT DEFAULT 0, Name VARCHAR(200),
  Quota SMALLINT DEFAULT 0, Mode INT DEFAULT 0, Options SMALLINT DEFAULT 0, NetworkType SMALLINT DEFAULT 0,
  Extra VARCHAR(4000), Alias VARCHAR(200));

-- Filter rules (columns 1..9 in the order of the parameters 1..9 of GV_Filters_470), their
-- conditions and their actions (FilterCode: the rule; TableRef 100: mail).
CREATE TABLE User_Filters (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, Name VARCHAR(500), FilterType SMALLINT DEFAULT 0,
  Enabled SMALLINT DEFAULT 1, Flags INT DEFAULT 0, IndexOffset INT DEFAULT 0, LinkedFolders VARCHAR(4000), Reserved INT DEFAULT 0,
  TableRef SMALLINT DEFAULT 100, LastModifiedDate TIMESTAMP);

CREATE TABLE User_MessageFilters (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, FilterCode INT, TableRef SMALLINT DEFAULT 100,
  FieldType SMALLINT DEFAULT 0, Operator SMALLINT DEFAULT 0, Operand VARCHAR(1000), FilterValue VARCHAR(4000), Status SMALLINT DEFAULT 0);

CREATE TABLE User_MessageFilterActions (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, FilterCode INT, TableRef SMALLINT DEFAULT 100,
  ActionType SMALLINT DEFAULT 0, ActionValue VARCHAR(4000), Status SMALLINT DEFAULT 0);

-- The activity (follow-up flags, note and dates) of an item (ItemCode of table TableRef, 100: a message).
CREATE TABLE User_Activity (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, TableRef SMALLINT, ItemCode INT,
  Activity SMALLINT DEFAULT 0, Note VARCHAR(4000), DueDate VARCHAR(50), Origin SMALLINT DEFAULT 0, SendDate VARCHAR(50),
  LastModifiedDate TIMESTAMP);

-- Stored pictures (BlobType 1: contact pictures) of owners (OwnerCode) in a user's (UserCode) book.
CREATE TABLE User_Blobs (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, OwnerCode INT, BlobType SMALLINT DEFAULT 0,
  RecipientType SMALLINT DEFAULT 0, Blob BLOB, Status SMALLINT DEFAULT 0);

CREATE TABLE User_ChatLineHistory (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, CreatedDate TIMESTAMP,
  LastMessageDate TIMESTAMP, ChatText VARCHAR(1000000));

-- The recipients of a row of another table (TableRef 25: a chat line of User_ChatLineHistory).
CREATE TABLE User_ChatLineRecipients (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, TableRef SMALLINT, TableRefCode INT,
  RecipientCode INT, IconCode SMALLINT DEFAULT 0, Name VARCHAR(500));

CREATE TABLE User_BroadcastInfo (UserCode INT PRIMARY KEY, Host VARCHAR(200), RouterType SMALLINT DEFAULT 0,
  VideoStreams SMALLINT DEFAULT 0, AudioStreams SMALLINT DEFAULT 0);

CREATE TABLE User_PublicIMChatContactSettings (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, GroupCode SMALLINT,
  Name VARCHAR(200), Description VARCHAR(1000), BitFlags SMALLINT DEFAULT 0);

CREATE TABLE AddressBookContacts (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, GroupCode INT DEFAULT 0,
  FirstName VARCHAR(200), LastName VARCHAR(200), EmailAddress VARCHAR(500), Phone VARCHAR(100), ParentCode INT DEFAULT 0,
  LastModifiedDate TIMESTAMP);

-- The first 18 columns in the order that a request message reads them (RequestDisplayTask; the
-- Status it reads is the invitation's).
CREATE TABLE User_Appointments (Code INT AUTO_INCREMENT PRIMARY KEY, Status INT DEFAULT 0, Subject VARCHAR(1000),
  Location VARCHAR(1000), StartDate TIMESTAMP, EndDate TIMESTAMP, Priority SMALLINT DEFAULT 0, PrivateFlag SMALLINT DEFAULT 0,
  Category SMALLINT DEFAULT 0, TimeZone SMALLINT DEFAULT 0, Notes VARCHAR(8000), RepeatType SMALLINT DEFAULT 0, UserCode INT,
  ParentCode INT DEFAULT 0, InstanceDate TIMESTAMP, CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP, Organizer VARCHAR(200),
  Deleted SMALLINT DEFAULT 0);

-- An appointment (AppointmentCode) to which a user (UserCode) was invited by a request message.
CREATE TABLE User_AppointmentInvitations (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, UserMessageCode INT,
  AppointmentCode INT, Status INT DEFAULT 0);

CREATE ALIAS GV_SelectUserMessageSignatures_420 FOR "groupware.server.Procedures.selectUserMessageSignatures";
CREATE ALIAS GV_SelectUserMessageTrustedSource_730 FOR "groupware.server.Procedures.selectUserMessageTrustedSource";
CREATE ALIAS GV_UserMessageSignatures_420 FOR "groupware.server.Procedures.userMessageSignatures";
CREATE ALIAS GV_UserMessageTrustedSource_730 FOR "groupware.server.Procedures.userMessageTrustedSource";

CREATE ALIAS GV_UserEmailAccounts_730 FOR "groupware.server.AccountProcedures.userEmailAccounts";
CREATE ALIAS GV_SelectUserDomains_730 FOR "groupware.server.AccountProcedures.selectUserDomains";
CREATE ALIAS GV_UserDomains_730 FOR "groupware.server.AccountProcedures.userDomains";
CREATE ALIAS GV_SelectUserEmailAccounts_730 FOR "groupware.server.AccountProcedures.selectUserEmailAccounts";
CREATE ALIAS GV_UserEmailAccountLog_730 FOR "groupware.server.AccountProcedures.userEmailAccountLog";

CREATE ALIAS GV_UpdateUserMessageUID_630 FOR "groupware.server.MailProcedures.updateUserMessageUid";
CREATE ALIAS GV_SelectUserMessageEmailDetails_630 FOR "groupware.server.MailProcedures.selectUserMessageEmailDetails";
CREATE ALIAS GV_SelectUserMessageHistory_420 FOR "groupware.server.MailProcedures.selectUserMessageHistory";
CREATE ALIAS GV_UserMessageEmailDetails_630 FOR "groupware.server.MailProcedures.userMessageEmailDetails";
CREATE ALIAS GV_Filters_470 FOR "groupware.server.MailProcedures.filters";
CREATE ALIAS GV_SelectUserMessages_420 FOR "groupware.server.MailProcedures.selectUserMessages";
CREATE ALIAS GV_SelectUserMessagesByCode_420 FOR "groupware.server.MailProcedures.selectUserMessagesByCode";
CREATE ALIAS GV_SelectUserMessageRecipients_420 FOR "groupware.server.MailProcedures.selectUserMessageRecipients";
CREATE ALIAS GV_SelectUserMessageBody_420 FOR "groupware.server.MailProcedures.selectUserMessageBody";
CREATE ALIAS GV_UpdateUserMessageFlags_420 FOR "groupware.server.MailProcedures.updateUserMessageFlags";
CREATE ALIAS GV_UpdateUserMessageField_420 FOR "groupware.server.MailProcedures.updateUserMessageField";
CREATE ALIAS GV_SearchUserMessages_420 FOR "groupware.server.MailProcedures.searchUserMessages";
CREATE ALIAS GV_SelectUserGroupFolders_550 FOR "groupware.server.MailProcedures.selectUserGroupFolders";
CREATE ALIAS GV_UserGroupFolders_550 FOR "groupware.server.MailProcedures.userGroupFolders";
CREATE ALIAS GV_UserMessages_420 FOR "groupware.server.MailProcedures.userMessages";
CREATE ALIAS GV_MoveUserMessages_420 FOR "groupware.server.MailProcedures.moveUserMessages";
CREATE ALIAS GV_DeleteUserMessages_420 FOR "groupware.server.MailProcedures.deleteUserMessages";
CREATE ALIAS GV_SelectUserMessageFileAttachments_420 FOR "groupware.server.MailProcedures.selectUserMessageFileAttachments";
CREATE ALIAS GV_UserMessageFileAttachments_420 FOR "groupware.server.MailProcedures.userMessageFileAttachments";
CREATE ALIAS GV_SelectUserMessageFilters_420 FOR "groupware.server.MailProcedures.selectUserMessageFilters";
CREATE ALIAS GV_SelectUserMessageFilterActions_420 FOR "groupware.server.MailProcedures.selectUserMessageFilterActions";
CREATE ALIAS GV_SelectUserFilters_470 FOR "groupware.server.MailProcedures.selectUserFilters";
CREATE ALIAS GV_UserMessageFilters_420 FOR "groupware.server.MailProcedures.userMessageFilters";
CREATE ALIAS GV_UserMessageFilterActions_420 FOR "groupware.server.MailProcedures.userMessageFilterActions";
CREATE ALIAS GV_UserActivity_420 FOR "groupware.server.MailProcedures.userActivity";
CREATE ALIAS GV_SelectUserBlobs_420 FOR "groupware.server.ContactProcedures.selectUserBlobs";
CREATE ALIAS GV_ApproveDeclineMessageRequest_380 FOR "groupware.server.RequestProcedures.approveDeclineMessageRequest";
CREATE ALIAS GV_SelectABContactRequest_380 FOR "groupware.server.RequestProcedures.selectAddressBookContactRequest";
CREATE ALIAS GV_CopyAddressBookContact_301 FOR "groupware.server.RequestProcedures.copyAddressBookContact";
CREATE ALIAS GV_SelectAppointmentRequest_550 FOR "groupware.server.RequestProcedures.selectAppointmentRequest";
CREATE ALIAS GV_DeleteUndeleteCalendar_740 FOR "groupware.server.RequestProcedures.deleteUndeleteCalendar";
CREATE ALIAS GV_CopyCalendar_550 FOR "groupware.server.RequestProcedures.copyCalendar";

CREATE ALIAS GV_UserChatLineHistory_320 FOR "groupware.server.ChatProcedures.userChatLineHistory";
CREATE ALIAS GV_Recipients_320 FOR "groupware.server.ChatProcedures.recipients";
CREATE ALIAS GV_SelectChatlineHistory_320 FOR "groupware.server.ChatProcedures.selectChatlineHistory";
CREATE ALIAS GV_SelectChatlineHistoryDetail_320 FOR "groupware.server.ChatProcedures.selectChatlineHistoryDetail";
CREATE ALIAS GV_SelectRecipients_300 FOR "groupware.server.ChatProcedures.selectRecipients";
CREATE ALIAS GV_SearchChatlineHistory_420 FOR "groupware.server.ChatProcedures.searchChatlineHistory";
CREATE ALIAS GV_DeleteChatlineHistory_320 FOR "groupware.server.ChatProcedures.deleteChatlineHistory";
CREATE ALIAS GV_SelectBroadcastInfo_2 FOR "groupware.server.ChatProcedures.selectBroadcastInfo";
CREATE ALIAS GV_UserBroadcastInfo_2 FOR "groupware.server.ChatProcedures.userBroadcastInfo";

CREATE ALIAS GV_SelectUserChatContactPermissions_380 FOR "groupware.server.ContactProcedures.selectUserChatContactPermissions";
CREATE ALIAS GV_UserChatContact_380 FOR "groupware.server.ContactProcedures.userChatContact";
CREATE ALIAS GV_GroupPermissions_550 FOR "groupware.server.ContactProcedures.groupPermissions";
CREATE ALIAS GV_SelectAllGroupPermissions_550 FOR "groupware.server.ContactProcedures.selectAllGroupPermissions";
CREATE ALIAS GV_SelectUserPublicIMChatContactSettings_320 FOR "groupware.server.ContactProcedures.selectUserPublicIMChatContactSettings";
CREATE ALIAS GV_SelectUserChatAccounts_320 FOR "groupware.server.ContactProcedures.selectUserChatAccounts";
CREATE ALIAS GV_SelectUserChatContacts_320 FOR "groupware.server.ContactProcedures.selectUserChatContacts";
CREATE ALIAS GV_SelectUserChatGroups_320 FOR "groupware.server.ContactProcedures.selectUserChatGroups";
CREATE ALIAS GV_SelectUserChatContactGroups_320 FOR "groupware.server.ContactProcedures.selectUserChatContactGroups";
CREATE ALIAS GV_UserChatContact_320 FOR "groupware.server.ContactProcedures.userChatContactEntry";
CREATE ALIAS GV_UserChatContactGroup_320 FOR "groupware.server.ContactProcedures.userChatContactGroup";
CREATE ALIAS GV_UserChatGroup_320 FOR "groupware.server.ContactProcedures.userChatGroup";
CREATE ALIAS GV_SelectUserChatContactDetails_320 FOR "groupware.server.ContactProcedures.selectUserChatContactDetails";
