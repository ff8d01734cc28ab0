-- STAND-IN: the groupware server's database, for the server stand-in in this folder.
-- The tables that the client names, the users, and each GV_ procedure as a Java function.

CREATE TABLE Users (Code INT PRIMARY KEY, Name VARCHAR(100) UNIQUE, Password VARCHAR(100), Level INT DEFAULT 0);

CREATE TABLE User_Properties (UserCode INT, PropertyName VARCHAR(200), PropertyValue VARCHAR(4000));

CREATE TABLE User_MessageSignatures (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, TableRef SMALLINT,
  TableRefCode INT, Description VARCHAR(200), SignatureText VARCHAR(8000), BitFlags SMALLINT, IndexOffset SMALLINT,
  CreatedDate TIMESTAMP, LastModifiedDate TIMESTAMP, Status SMALLINT DEFAULT 0);

CREATE TABLE User_MessageTrustedSource (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, Type SMALLINT,
  RecipientType SMALLINT, SourceUserCode INT, EmailAddress VARCHAR(500), Status SMALLINT DEFAULT 0);

CREATE TABLE User_Messages (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, FromUserCode INT, ToUserCode INT,
  MessageFolder INT, FromMessageFolder INT, BitFlags SMALLINT, BitFlags2 SMALLINT, LastModifiedDate TIMESTAMP,
  localLastModifiedDate TIMESTAMP);

CREATE TABLE User_MessageInstance (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, UserMessageCode INT,
  RecipientCode INT, MessageGroupCode INT, BitFlags SMALLINT, LastModifiedDate TIMESTAMP, localLastModifiedDate TIMESTAMP);

CREATE TABLE User_MessageEmailDetails (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, UserMessageCode INT);

CREATE TABLE UserMessageFileAttachments (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, UserMessageCode INT);

CREATE TABLE User_ChatContactPermissions (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, ContactCode INT);

CREATE TABLE Groups (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, Name VARCHAR(200));

CREATE TABLE GroupPermissions (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT, GroupCode INT);

CREATE ALIAS GV_SelectUserMessageSignatures_420 FOR "groupware.server.Procedures.selectUserMessageSignatures";
CREATE ALIAS GV_SelectUserMessageTrustedSource_730 FOR "groupware.server.Procedures.selectUserMessageTrustedSource";
CREATE ALIAS GV_UserMessageSignatures_420 FOR "groupware.server.Procedures.userMessageSignatures";
CREATE ALIAS GV_UserMessageTrustedSource_730 FOR "groupware.server.Procedures.userMessageTrustedSource";
