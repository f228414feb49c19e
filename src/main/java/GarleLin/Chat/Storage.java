package GarleLin.Chat;

import java.security.InvalidParameterException;

/**
 * Singleton declaring native callbacks through which stored chat results are returned, each tagged
 * with the request id it answers.
 */
public class Storage {

    private static Storage instance = null;

    private Storage(){
    }

    public static Storage getInstance() {
        if(instance == null) {
            instance = new Storage();
        }
        return instance;
    }

    /**
     * Callback for getting all conversations.
     *
     * @param requestId Id of request
     * @param resultcode Result code of operation. See Result for types.
     * @param conversations The returned array of conversations.
     */
    public native void GetAllConversationsResult( int requestId, int resultcode, Conversation[] conversations);
    /**
     * Callback for deleting a conversation
     *
     * @param requestId Id of request
     * @param resultcode Result code of operation. See Result for types.
     */
    public native void DeleteConversationResult( int requestId, int resultcode);
    /**
     * Callback method for getting messages.
     *
     * @param requestId Id of request
     * @param resultcode Result code of operation. See Result for types.
     * @param messages Messages meta-info messages[x] corresponds to messageDataItems[x]
     * @param messageDataItems The message data
     */

    public native void GetMessagesResult( int requestId, int resultcode,
                                              MessageInfo[] messages, MessageData[] messageDataItems);
    /**
     * Callback method for getting a single message.
     *
     * @param requestId Id of request
     * @param resultcode Result code of operation. See Result for types.
     * @param message Message meta-info
     * @param messageDataItems The message data
     */
    public native void GetMessageResult( int requestId, int resultcode,
                                              MessageInfo message, MessageData messageDataItems);
    /**
     * Callback method for inserting a message.
     *
     * @param requestId Id of request
     * @param resultcode Result code of operation. See Result for types.
     */

    public native void InsertMessageResult( int requestId, int resultcode);
    /**
     * Callback method for updating a message.
     *
     * @param requestId Id of request
     * @param resultcode Result code of operation. See Result for types.
     *
     */
    public native void UpdateMessageResult( int requestId, int resultcode);
    /**
     * Callback method for updating message status of a message.
     *
     * @param requestId Id of request
     * @param resultcode Result code of operation. See Result for types.
     *
     */
    public native void UpdateMessageStatusResult( int requestId, int resultcode);
    /**
     * Callback method for deleting a message.
     *
     * @param requestId Id of request
     * @param resultcode Result code of operation. See Result for types.
     */
    public native void DeleteMessageResult( int requestId, int resultcode);
    /**
     * Callback for getting unread message count
     *
     * @param requestId Id of request
     * @param resultCode Result code of operation. See Result for types.
     * @param unreadMessagesCount The number of unread messages
     *
     */
    public native void GetUnreadMessageCountResult( int requestId, int resultCode, int unreadMessagesCount);

    /**
     * Convenience result codes for storage
     */
    public enum Result
    {
        /**
         * The numeric codes must match the result codes passed to the callbacks above.
         */
        Ok(0),
        NotFound(1),
        Error(2);

        private final int code;
        Result(int value) {
            code = value;
        }

        public int getId() {
            return code;
        }

        /**
         * Maps a numeric code back to its constant; any value other than 0, 1 or 2 throws
         * InvalidParameterException rather than returning null.
         */
        public static Result parse(int id) {
            Result rt;
            switch(id) {
                case 0:
                    rt = Ok;
                    break;
                case 1:
                    rt = NotFound;
                    break;
                case 2:
                    rt = Error;
                    break;
                default:
                    throw new InvalidParameterException();
            }
            return rt;
        }
    }
}
