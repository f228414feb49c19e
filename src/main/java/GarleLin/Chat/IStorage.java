package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Message storage the platform provides to the native chat module, per user name; each request
 * carries the system reference of the native request.
 */
public interface IStorage {
	/**
	 * Every request carries the system reference of the native request, and IStorageCancel names a
	 * request by that same reference.
	 */
	public void IStorageGetAllConversations(int iSystemReference, String sUserName);
	public void IStorageDeleteConversation(int iSystemReference, String sUserName, String sOtherParty);
	public void IStorageGetMessage(int iSystemReference, String sUserName, long lMessageReference);
	public void IStorageGetMessages(int iSystemReference, String sUserName, String sOtherParty);
	public void IStorageInsertMessage(int iSystemReference, String sUserName, MessageInfo oMessageInfo, MessageData oMessageData);
	/**
	 * Updates several messages at once to one status and timestamp; iError and sError go with that
	 * status.
	 */
	public void IStorageUpdateMessageStatus(int iSystemReference, String sUserName, long[] ai64UniqueReferences, int iMessageStatus, UtcDate tTimestamp, int iError, String sError);
	public void IStorageDeleteMessage(int iSystemReference, String sUserName, long lMessageReference);
	public void IStorageGetUnreadMessageCount(int iSystemReference, String sUserName);
	/**
	 * Takes only the reference, with no user name, because the reference alone identifies the
	 * request.
	 */
	public void IStorageCancel(int iSystemReference);
}
