package GarleLin.Chat;

/**
 * Requests to the native chat module; results come back through IChat.
 */
public interface NativeChat {
	/**
	 * Requests that return an int give an id; the ones returning void take a caller-chosen
	 * uniqueReference instead.
	 */
	public int GetConversations();
	public int DeleteConversation(String otherParty);
	public int GetMessages(String otherParty);
	public void SendTextMessage(long uniqueReference, String otherParty, String plainText);
	public void MessageRead(long uniqueReference, String otherParty);
	public int GetUnreadMessageCount();
	public void Cancel(int requestId);
}
