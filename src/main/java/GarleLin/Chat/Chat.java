/*
 * Provides one lazily created Chat instance that implements NativeChat; apart from getInstance,
 * every method is declared native, so its work happens in native code.
 */
package GarleLin.Chat;

public class Chat implements NativeChat {
    private static Chat instance = null;

    private Chat(){
    }

    public static Chat getInstance() {
        // The first call builds the instance, and every later call returns that same object.
        if(instance == null) {
            instance = new Chat();
        }
        return instance;
    }

    @Override
    public native int GetConversations();
    @Override
    public native int DeleteConversation(String otherParty);
    @Override
    public native int GetMessages(String otherParty);

    public native int DeleteMessage(long uniqueReference);
    @Override
    public native void SendTextMessage(long uniqueReference, String otherParty, String plainText);
    @Override
    public native void MessageRead(long uniqueReference, String otherParty);
    @Override
    public native int GetUnreadMessageCount();
    @Override
    public native void Cancel(int requestId);
}
