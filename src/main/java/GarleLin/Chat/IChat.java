package GarleLin.Chat;

import GarleLin.UtcDate;

/**
 * Callbacks of the native chat module: delivery states of sent messages, incoming messages and
 * the results of the requests made through Chat, matched by the user reference.
 */
public interface IChat {
	/**
	 * The delivery callbacks take one boxed Long reference each; only IChatMessageRead takes
	 * several references.
	 */
	public void IChatMessageDeliveryFailed(Long i64UniqueReference, int eError, String sError);
	public void IChatMessageDelivering(Long i64UniqueReference, UtcDate tTimestamp);
	public void IChatMessageDelivered(Long i64UniqueReference, UtcDate tTimestamp);
	/**
	 * One read receipt can cover several messages, so the references come as an array with a
	 * single shared timestamp.
	 */
	public void IChatMessageRead(long[] ai64UniqueReferences, UtcDate tTimestamp);
	public void IChatMessage(MessageInfo oMessageInfo, MessageData oMessageData, boolean bQueueMessage, boolean bQueueFirst);
	public void IChatAllConversations(int iUserReference, Conversation[] aConversations);
	/**
	 * Each message is a MessageInfo with a MessageData, as in IChatMessage; here both come as
	 * arrays.
	 */
	public void IChatMessagesResult(int iUserReference, MessageInfo[] aMessageInfos, MessageData[] aMessageData);
	public void IChatDeleteConverationResult(int iUserReference, boolean bDeleteSucceed);
	public void IChatDeleteMessageResult(int iUserReference, boolean bDeleteSucceed);
	public void IChatGetUnreadMessageCountResult(int iUserReference, boolean bSucceed, int iUnreadMessageCount);
}
